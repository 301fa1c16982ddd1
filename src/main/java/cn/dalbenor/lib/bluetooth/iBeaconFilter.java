package cn.dalbenor.lib.bluetooth;

/**
 * Lets through the iBeacons of one UUID whose major and minor lie in the ranges, bounds included.
 */
public class iBeaconFilter {
    public String _uuid;
    public long _majorMin;
    public long _majorMax;
    public long _minorMin;
    public long _minorMax;

    boolean matches(iBeacon beacon) {
        return UUIDHelper.formatNormal(_uuid).equals(UUIDHelper.formatNormal(beacon._uuid))
                && beacon._major >= _majorMin && beacon._major <= _majorMax
                && beacon._minor >= _minorMin && beacon._minor <= _minorMax;
    }
}
