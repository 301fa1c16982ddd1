/*
 * BT.Events calls onTagScanStatusChanged for tags that pass the name filter, and
 * onTagConnectStatusChanged and onTagData for every tag.
 */
package cn.dalbenor.lib.bluetooth;

public interface OnTagEventHandler {
    void onTagScanStatusChanged(TagScanEvent tagScanEvent);

    void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldConnectStatus, TagConnectStatus newConnectStatus);

    void onTagData(String tagMac, byte[] data, String text);

    void onTagRssiChanged(String tagMac, int rssi, int averageRssi);

    void onDataSentToTag(String tagMac, byte[] data, String text);
}
