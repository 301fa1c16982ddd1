/*
 * Keeps one shared, editable set of Eddystone configuration defaults and stores it in the
 * "EddystoneConfigParamSettings" preferences. saveToCache and loadFromCache use matching keys.
 * Loading falls back to what the object already holds for any key that was never saved.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class EddystoneConfigParamSettings {
    public String _uidNamespace = "00010203040506070809";
    public String _uidInstance = "000102030405";
    public byte _txPower = 0;
    public int _txInterval = 1000; //millisecond
    /**
     * True selects https and false selects http.
     */
    public boolean _https_or_http = true; //https, http
    public String _urlPrefix = "beacon.example";
    public int _urlPostfix_from = 0;
    public int _urlPostfix_to = 999;

    static EddystoneConfigParamSettings _instance;
    /**
     * Created on the first call; all callers then share and change the same instance.
     */
    public static EddystoneConfigParamSettings sharedInstance() {
        if (_instance == null) {
            _instance = new EddystoneConfigParamSettings();
        }

        return _instance;
    }

    public void saveToCache (Context c) {
        SharedPreferences sp = c.getSharedPreferences("EddystoneConfigParamSettings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString ("_uidNamespace", this._uidNamespace);
        editor.putString ("_uidInstance", this._uidInstance);
        // Widened to int because SharedPreferences has no byte type; loading narrows it back, so
        // -20 round-trips as -20.
        int iTmp = _txPower;
        editor.putInt ("_txPower", iTmp);
        editor.putInt ("_txInterval", this._txInterval);
        editor.putBoolean("_https_or_http", this._https_or_http);
        editor.putString ("_urlPrefix", this._urlPrefix);
        editor.putInt ("_urlPostfix_from", this._urlPostfix_from);
        editor.putInt ("_urlPostfix_to", this._urlPostfix_to);

        // commit writes synchronously before returning.
        editor.commit();
    }

    public void loadFromCache (Context c) {
        SharedPreferences sp = c.getSharedPreferences("EddystoneConfigParamSettings", Activity.MODE_PRIVATE);

        // Each read defaults to the current field, so a missing key leaves the in-memory value
        // unchanged.
        _uidNamespace = sp.getString("_uidNamespace", _uidNamespace);
        _uidInstance = sp.getString("_uidInstance", _uidInstance);
        _txPower = (byte)sp.getInt("_txPower", _txPower);
        _txInterval = sp.getInt("_txInterval", _txInterval);
        _https_or_http = sp.getBoolean("_https_or_http", _https_or_http);
        _urlPrefix = sp.getString("_urlPrefix", _urlPrefix);
        _urlPostfix_from = sp.getInt("_urlPostfix_from", _urlPostfix_from);
        _urlPostfix_to = sp.getInt("_urlPostfix_to", _urlPostfix_to);
    }
}
