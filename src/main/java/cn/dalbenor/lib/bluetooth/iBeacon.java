/*
 * A copy of one iBeacon sighting, taken by BT.Events from the engine tag; iBeaconFilter tests its
 * UUID, major and minor.
 */
package cn.dalbenor.lib.bluetooth;

import bluetooth.BleTag;

/**
 * What a sighting of an iBeacon carried.
 */
public class iBeacon {
    public final String _mac;
    public final String _uuid;
    public final int _major;
    public final int _minor;
    final int _averageRssi;
    final long _interval;

    iBeacon(BleTag tag) {
        _mac = tag.address;
        _uuid = tag.uuid;
        _major = tag.major;
        _minor = tag.minor;
        // Copied once; a later sighting builds a new iBeacon instead of changing this one.
        _averageRssi = tag.reportedRssi;
        _interval = tag.txInterval;
    }

    public int getAverageRssi() {
        return _averageRssi;
    }

    /**
     * The shortest advertising interval seen.
     */
    public long getInterval_ms() {
        return _interval;
    }
}
