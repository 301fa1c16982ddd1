/*
 * A subclass adding nothing to DfuServiceBase; all behavior is inherited.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import dfu.DfuServiceBase;

public class DfuService extends DfuServiceBase {
 }
