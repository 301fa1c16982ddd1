/*
 * BT.Events calls onEddystoneScanStatusChanged for each Eddystone sighting, with no filter.
 */
package cn.dalbenor.lib.bluetooth;

public interface OnEddystoneEventHandler {
    void onEddystoneScanStatusChanged(EddystoneScanEvent eddystoneScanEvent);

    void onEddystoneRssiChanged(String mac, int rssi, int averageRssi);
}
