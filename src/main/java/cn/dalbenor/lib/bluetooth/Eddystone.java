/*
 * A copy of one device's Eddystone values, taken when BT.Events builds it from the engine tag;
 * unlike Tag, it does not follow later sightings.
 */
package cn.dalbenor.lib.bluetooth;

import bluetooth.BleTag;

/**
 * What the Eddystone UID and URL frames of one device carried.
 */
public class Eddystone {
    public final String _mac;
    public final String _uidNamespace;
    public final String _uidInstance;
    public final String _url;
    final int _averageRssi;
    final long _interval;

    Eddystone(BleTag tag) {
        _mac = tag.address;
        _uidNamespace = tag.uidNamespace;
        _uidInstance = tag.uidInstance;
        _url = tag.url;
        // The engine's reportedRssi at the time of this sighting.
        _averageRssi = tag.reportedRssi;
        _interval = tag.txInterval;
    }

    public int getAverageRssi() {
        return _averageRssi;
    }

    public long getInterval_ms() {
        return _interval;
    }
}
