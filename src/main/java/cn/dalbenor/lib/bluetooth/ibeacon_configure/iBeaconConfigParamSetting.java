/*
 * Holds one set of beacon settings as public fields, shared through a lazily created single
 * instance, and copies them to and from a private SharedPreferences file. loadFromCache overwrites
 * every field, falling back to the same defaults as the field initialisers when a key is missing.
 * saveToCache writes all nine fields in one edit.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The iBeacon settings to configure beacons with, kept in the "BEACON_PARAM_SETTING" preferences
 * under the same keys and types as Activity_iBeacon keeps them: one store for both programs.
 */
public class iBeaconConfigParamSetting {
    public String _tagName = "DALBENOR";
    public String _uuid = "E2996584A507D240858F7FF47DC3E1CE";
    /**
     * The major and minor bounds are read and written with getLong and putLong, so a key stored
     * under this name with another type makes SharedPreferences throw ClassCastException on load.
     */
    public long _majorMin = 0;
    public long _majorMax = 0;
    public long _minorMin = 0;
    public long _minorMax = 0;
    public int _txPower = 0;
    public int _interval = 1000;
    public boolean _useBuzzer = true;

    static iBeaconConfigParamSetting _instance;

    public static iBeaconConfigParamSetting sharedInstance() {
        if (_instance == null) {
            _instance = new iBeaconConfigParamSetting();
        }
        return _instance;
    }

    /**
     * A key that was never saved falls back to the value its field starts with, so on a first run
     * the fields end up the same as on a new instance.
     */
    public void loadFromCache(Context c) {
        SharedPreferences sp = c.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE);
        _tagName = sp.getString("_tagName", "DALBENOR");
        _uuid = sp.getString("_uuid", "E2996584A507D240858F7FF47DC3E1CE");
        _majorMin = sp.getLong("_majorMin", 0L);
        _majorMax = sp.getLong("_majorMax", 0L);
        _minorMin = sp.getLong("_minorMin", 0L);
        _minorMax = sp.getLong("_minorMax", 0L);
        _txPower = sp.getInt("_txPower", 0);
        _interval = sp.getInt("_interval", 1000);
        _useBuzzer = sp.getBoolean("_useBuzzer", true);
    }

    public void saveToCache(Context c) {
        // commit writes the values to storage before returning, so it blocks the calling thread
        // until the write is done.
        c.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE).edit()
                .putString("_tagName", _tagName)
                .putString("_uuid", _uuid)
                .putLong("_majorMin", _majorMin)
                .putLong("_majorMax", _majorMax)
                .putLong("_minorMin", _minorMin)
                .putLong("_minorMax", _minorMax)
                .putInt("_txPower", _txPower)
                .putInt("_interval", _interval)
                .putBoolean("_useBuzzer", _useBuzzer)
                .commit();
    }
}
