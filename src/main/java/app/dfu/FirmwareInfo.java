/*
 * Holds the firmware version parsed from the version lookup reply.
 */
package app.dfu;

public final class FirmwareInfo {

	public int version;
}
