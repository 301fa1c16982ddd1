/*
 * Wraps one Eddystone sighting; _mac repeats the Eddystone's own MAC.
 */
package cn.dalbenor.lib.bluetooth;

public class EddystoneScanEvent {
    public final String _mac;
    public final Eddystone _eddystone;

    EddystoneScanEvent(Eddystone eddystone) {
        _mac = eddystone._mac;
        _eddystone = eddystone;
    }
}
