package cn.dalbenor.lib.bluetooth.ibeacon_configure;

/**
 * A cursor over every major in majorMin..majorMax with every minor in minorMin..minorMax, minor
 * first; it holds only the bounds and the current pair.
 */
public class iBeaconConfigParamList {
    iBeaconConfigParam _current;
    long _majorMin;
    long _majorMax;
    long _minorMin;
    long _minorMax;

    /**
     * Takes a copy of the settings and puts the cursor on the first pair.
     */
    public void update(iBeaconConfigParamSetting setting) {
        _majorMin = setting._majorMin;
        _majorMax = setting._majorMax;
        _minorMin = setting._minorMin;
        _minorMax = setting._minorMax;
        _current = null;
        if (_majorMin <= _majorMax && _minorMin <= _minorMax) {
            _current = new iBeaconConfigParam();
            _current._tagName = setting._tagName;
            _current._uuid = setting._uuid;
            _current._major = _majorMin;
            _current._minor = _minorMin;
            _current._txPower = setting._txPower;
            _current._interval = setting._interval;
            _current._useBuzzer = setting._useBuzzer;
        }
    }

    /**
     * The pair under the cursor, or null while the list is empty.
     */
    public iBeaconConfigParam getCurrentParam() {
        return _current;
    }

    public boolean haveNext() {
        return _current != null && (_current._major < _majorMax || _current._minor < _minorMax);
    }

    public boolean havePrev() {
        return _current != null && (_current._major > _majorMin || _current._minor > _minorMin);
    }

    public boolean moveCursorToNext() {
        if (!haveNext()) {
            return false;
        }
        if (++_current._minor > _minorMax) {
            _current._minor = _minorMin;
            _current._major++;
        }
        return true;
    }

    public boolean moveCursorToPrev() {
        if (!havePrev()) {
            return false;
        }
        if (--_current._minor < _minorMin) {
            _current._minor = _minorMax;
            _current._major--;
        }
        return true;
    }
}
