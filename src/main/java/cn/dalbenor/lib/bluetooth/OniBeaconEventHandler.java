/*
 * Sightings pass BT's beacon filters first; onBeaconNotScanned comes for every removed tag, with
 * no filter.
 */
package cn.dalbenor.lib.bluetooth;

public interface OniBeaconEventHandler {
    void onBeaconScanned(String mac, iBeacon beacon);

    void onBeaconNotScanned(String mac);
}
