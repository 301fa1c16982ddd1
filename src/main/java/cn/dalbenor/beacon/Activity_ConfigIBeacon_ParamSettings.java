/*
 * Edits the iBeacon configuration parameters held by the shared iBeaconConfigParamSetting
 * instance. onCreate loads the cached values into that instance and copies them into the form.
 * Pressing save runs checkInputValid, writes the form back into the instance and saves it to the
 * cache. It then asks the running Activity_ConfigIBeacon to rebuild and redisplay its parameters,
 * and closes. The form and the shared instance are synchronised only at these two points, so edits
 * are lost if the screen is left without a valid save.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.lib.bluetooth.UUIDHelper;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamSetting;

import update.BleUtils;

public class Activity_ConfigIBeacon_ParamSettings extends Activity implements View.OnClickListener
{
    EditText _edName;
    EditText _edUUID;
    EditText _edMajorMin;
    EditText _edMajorMax;
    EditText _edMinorMin;
    EditText _edMinorMax;
    EditText _etTxPower;
    EditText _etInterval;
    CheckBox _cbBuzzer;
    TextView _tvConnection;
    Button _bnSave;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_config_ibeacon_param_settings );

        _edName = (EditText) findViewById( R.id.ed_Name );
        _edUUID = (EditText) findViewById( R.id.ed_UUID );
        _edMajorMin = (EditText) findViewById( R.id.edMajorID_Min );
        _edMajorMax = (EditText) findViewById( R.id.edMajorId_Max );
        _edMinorMin = (EditText) findViewById( R.id.edMinorId_Min );
        _edMinorMax = (EditText) findViewById( R.id.edMinorId_Max );
        _etTxPower = (EditText) findViewById( R.id.ed_txPower );
        _etInterval = (EditText) findViewById( R.id.ed_Interval );
        _cbBuzzer = (CheckBox) findViewById( R.id.cb_Buzzer );
        _tvConnection = (TextView) findViewById( R.id.tv_connection );
        _bnSave = (Button) findViewById( R.id.btn_save );

        // Loading comes before the fields are filled so that they show what loadFromCache put into
        // the shared instance.
        iBeaconConfigParamSetting.sharedInstance().loadFromCache( this );

        _edName.setText( iBeaconConfigParamSetting.sharedInstance()._tagName );
        _edUUID.setText( iBeaconConfigParamSetting.sharedInstance()._uuid );
        _edMajorMin.setText( String.valueOf(iBeaconConfigParamSetting.sharedInstance()._majorMin) );
        _edMajorMax.setText( String.valueOf(iBeaconConfigParamSetting.sharedInstance()._majorMax) );
        _edMinorMin.setText( String.valueOf(iBeaconConfigParamSetting.sharedInstance()._minorMin) );
        _edMinorMax.setText( String.valueOf(iBeaconConfigParamSetting.sharedInstance()._minorMax) );
        _etTxPower.setText( String.valueOf(iBeaconConfigParamSetting.sharedInstance()._txPower) );
        _etInterval.setText( String.valueOf(iBeaconConfigParamSetting.sharedInstance()._interval) );
        _cbBuzzer.setChecked( iBeaconConfigParamSetting.sharedInstance()._useBuzzer );
        // The connection text starts empty, and nothing in this screen sets it afterwards.
        _tvConnection.setText( "" );

        _bnSave.setOnClickListener( this );
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing a long toast and
     * returning false; true means every check passed. The UUID and name are checked as text, the
     * rest after parsing with BleUtils.parseNumber.
     */
    boolean checkInputValid()
    {
        if( UUIDHelper.isValidUUID( _edUUID.getText().toString() ) == false )
        {
            Toast.makeText( this, "_uuid not valid, please check!", Toast.LENGTH_LONG ).show();
            return false;
        }

        // A length above 7 fails, so at most 7 characters pass: "BEACON1" is accepted and
        // "BEACON12" is rejected.
        if( _edName.getText().toString().length() > 7 )
        {
            Toast.makeText( this, "Name must be less than 8 characters!", Toast.LENGTH_LONG ).show();
            return false;
        }

        // A field with no number is read as Integer.MIN_VALUE, so its range rule below fails.
        int majorMin = BleUtils.parseNumber( _edMajorMin.getText().toString() );
        int majorMax = BleUtils.parseNumber( _edMajorMax.getText().toString() );
        int minorMin = BleUtils.parseNumber( _edMinorMin.getText().toString() );
        int minorMax = BleUtils.parseNumber( _edMinorMax.getText().toString() );
        int txPower = BleUtils.parseNumber( _etTxPower.getText().toString() );
        int txInterval = BleUtils.parseNumber( _etInterval.getText().toString() );
        boolean useBuzzer = _cbBuzzer.isChecked();

        // Each of the four values must lie in 0 to 65532 inclusive. This runs before the min/max
        // order check, so an out-of-range value is reported first.
        if( majorMin < 0 || majorMin > 65532
                || majorMax < 0 || majorMax > 65532
                || minorMin < 0 || minorMin > 65532
                || minorMax < 0 || minorMax > 65532 )
        {
            Toast.makeText( this, "_major and minor should be in range 0~65532 !", Toast.LENGTH_LONG ).show();
            return false;
        }

        // A range may be a single value, with min equal to max. Major 100 to 50 passes the range
        // check above but fails here.
        if( majorMin > majorMax || minorMin > minorMax )
        {
            Toast.makeText( this, "For _major and minor, Min value should be less or equal to Max", Toast.LENGTH_LONG ).show();
            return false;
        }

        // Only these eight exact values pass; -10 lies between them but is rejected.
        if( txPower != -30 && txPower != -20 && txPower != -16 && txPower != -12 && txPower != -8 && txPower != -4 && txPower != 0 && txPower != 4 )
        {
            Toast.makeText( this, "Tx power should be -30, -20, -16, -12, -8, -4, 0 or +4.", Toast.LENGTH_LONG ).show();
            return false;
        }

        // The bounds are inclusive, so 30 and 10000 both pass while 29 fails.
        if( txInterval < 30 || txInterval > 10000 )
        {
            Toast.makeText( this, "_txInterval should be in range 30ms~10000ms", Toast.LENGTH_LONG ).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick( View view )
    {
        if( view.getId() == R.id.btn_save )
        {
            // Only a valid form is stored; the fields are parsed again with Integer.parseInt
            // rather than reusing the values checked above.
            if( checkInputValid() )
            {
                iBeaconConfigParamSetting.sharedInstance()._tagName = _edName.getText().toString();
                iBeaconConfigParamSetting.sharedInstance()._uuid = _edUUID.getText().toString();
                iBeaconConfigParamSetting.sharedInstance()._majorMin = Integer.parseInt( _edMajorMin.getText().toString() );
                iBeaconConfigParamSetting.sharedInstance()._majorMax = Integer.parseInt( _edMajorMax.getText().toString() );
                iBeaconConfigParamSetting.sharedInstance()._minorMin = Integer.parseInt( _edMinorMin.getText().toString() );
                iBeaconConfigParamSetting.sharedInstance()._minorMax = Integer.parseInt( _edMinorMax.getText().toString() );
                iBeaconConfigParamSetting.sharedInstance()._txPower = Integer.parseInt( _etTxPower.getText().toString() );
                iBeaconConfigParamSetting.sharedInstance()._interval = Integer.parseInt( _etInterval.getText().toString() );
                iBeaconConfigParamSetting.sharedInstance()._useBuzzer = _cbBuzzer.isChecked();
                // The shared instance and its cache both hold the new values before the config
                // screen is told to rebuild, so its refresh sees this save.
                iBeaconConfigParamSetting.sharedInstance().saveToCache( this );
                // getInstance() is used without a null check, so this screen relies on
                // Activity_ConfigIBeacon having been created first.
                Activity_ConfigIBeacon.getInstance().generateParamListFromSavedParamSetting();
                Activity_ConfigIBeacon.getInstance().displayCurrentParam();

                finish();
            }
        }
    }
}
