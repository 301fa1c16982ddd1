/*
 * Holds one shared iBeacon scan filter setting, made of a UUID, major and minor ranges and an
 * on/off switch, and persists it in the "BEACON_SCAN_SETTING" preferences. genBeaconFilter turns
 * the setting into an iBeaconFilter for scanning. loadFromCache and saveToCache use the same file
 * and keys, so the next load reads back whatever was saved.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.dalbenor.lib.bluetooth.iBeaconFilter;

public class BeaconScanFilterSetting {
    /**
     * When false, genBeaconFilter returns null instead of a filter.
     */
    public boolean _enabled = false;

    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    /**
     * The range bounds are longs and are copied unchanged into the filter.
     */
    public long _majorMin = 0;
    public long _majorMax = 0;
    public long _minorMin = 0;
    public long _minorMax = 0;

    static BeaconScanFilterSetting _instance;
    /**
     * Created lazily on the first call; after that every caller shares and changes the same
     * object.
     */
    public static BeaconScanFilterSetting sharedInstance() {
        if (_instance == null) {
            _instance = new BeaconScanFilterSetting();
        }

        return _instance;
    }

    public iBeaconFilter genBeaconFilter() {
        if(_enabled) {
            // A new filter is built on each call, so later edits to this setting do not change
            // filters already handed out.
            iBeaconFilter f = new iBeaconFilter ();
            f._uuid = _uuid;
            f._majorMin = _majorMin;
            f._majorMax = _majorMax;
            f._minorMin = _minorMin;
            f._minorMax = _minorMax;

            return f;
        } else {
            return null;
        }
    }

    public void loadFromCache (Context c) {
        SharedPreferences sp = c.getSharedPreferences("BEACON_SCAN_SETTING", Activity.MODE_PRIVATE);

        _enabled = sp.getBoolean("_beacon_scan_filter_enabled", false);
        // The defaults match the field initializers, so with no saved data a load gives the same
        // values as a new object.
        _uuid = sp.getString("_beacon_scan_filter_uuid", "E2C56DB5DFFB48D2B060D0F5A71096E0");

        _majorMin = sp.getLong("_beacon_scan_filter_majorMin", 0);
        _majorMax = sp.getLong("_beacon_scan_filter_majorMax", 0);
        _minorMin = sp.getLong("_beacon_scan_filter_minorMin", 0);
        _minorMax = sp.getLong("_beacon_scan_filter_minorMax", 0);
    }

    public void saveToCache (Context c) {
        SharedPreferences sp = c.getSharedPreferences("BEACON_SCAN_SETTING", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("_beacon_scan_filter_enabled", _enabled);
        editor.putString("_beacon_scan_filter_uuid", _uuid);

        editor.putLong("_beacon_scan_filter_majorMin", _majorMin);
        editor.putLong("_beacon_scan_filter_majorMax", _majorMax);
        editor.putLong("_beacon_scan_filter_minorMin", _minorMin);
        editor.putLong("_beacon_scan_filter_minorMax", _minorMax);

        // commit writes synchronously, and its boolean result is not checked here.
        editor.commit();
    }
}
