package cn.dalbenor.lib.bluetooth;

import bluetooth.BleTag;

/**
 * A tag the engine has seen; it reads the engine's live values.
 */
public class Tag {
    public final String _mac;
    final BleTag _tag;

    Tag(BleTag tag) {
        _tag = tag;
        _mac = tag.address;
    }

    public String getDeviceAdvertisingName() {
        return _tag.getDeviceName();
    }

    public TagConnectStatus getConnectStatus() {
        return TagConnectStatus.of(_tag.state);
    }

    public int getRssiAverageNew() {
        return _tag.reportedRssi;
    }
}
