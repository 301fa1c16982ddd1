/*
 * Edits the beacon scan filter kept in the shared BeaconScanFilterSetting instance and applies it
 * to BT. onCreate loads the cached settings into the form. OK first checks that the four range
 * fields are numbers. It then replaces BT's beacon filter with one built from the form when the
 * enabled box is ticked. Finally it saves every field to the shared instance and its cache. The
 * scan screen reloads this cached setting each time it starts scanning.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.UUIDHelper;
import cn.dalbenor.lib.bluetooth.iBeaconFilter;

public class Activity_ScanIbeaconFilterSettings extends Activity implements View.OnClickListener
{
    Button _bnOK;
    CheckBox _cbEnabled;
    EditText _etUUID;
    EditText _etMajorMin;
    EditText _etMajorMax;
    EditText _etMinorMin;
    EditText _etMinorMax;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_scan_ibeacon_filter_settings );

        _cbEnabled = (CheckBox) findViewById( R.id.cb_scan_ibeacon_filter_enabled );
        _etUUID = (EditText) findViewById( R.id.et_scan_ibeacon_filter_uuid );
        _etMajorMin = (EditText) findViewById( R.id.et_scan_ibeacon_filter_major_min );
        _etMajorMax = (EditText) findViewById( R.id.et_scan_ibeacon_filter_major_max );
        _etMinorMin = (EditText) findViewById( R.id.et_scan_ibeacon_filter_minor_min );
        _etMinorMax = (EditText) findViewById( R.id.et_scan_ibeacon_filter_minor_max );
        _bnOK = (Button) findViewById( R.id.bn_scan_ibeacon_filter_settings_ok );
        _bnOK.setOnClickListener( this );

        BeaconScanFilterSetting bsf = BeaconScanFilterSetting.sharedInstance();
        bsf.loadFromCache( this );
        _cbEnabled.setChecked( bsf._enabled );
        _etUUID.setText( bsf._uuid );
        _etMajorMin.setText( Long.toString( bsf._majorMin ) );
        _etMajorMax.setText( Long.toString( bsf._majorMax ) );
        _etMinorMin.setText( Long.toString( bsf._minorMin ) );
        _etMinorMax.setText( Long.toString( bsf._minorMax ) );
    }

    @Override
    public void onClick( View v )
    {
        if( v.getId() == R.id.bn_scan_ibeacon_filter_settings_ok )
        {
            // A range field with no number keeps the old filter.
            for( EditText field : new EditText[]{ _etMajorMin, _etMajorMax, _etMinorMin, _etMinorMax } )
            {
                // A null from stringToInt marks a field that did not convert. The first such field
                // shows a toast and returns before BT or the saved setting change.
                if( ConvertEx.stringToInt( field.getText().toString() ) == null )
                {
                    Toast.makeText( this, "Major and minor must be numbers!", Toast.LENGTH_LONG ).show();
                    return;
                }
            }

            // Clearing happens whether or not the filter is enabled, so unticking the box removes
            // the beacon filter from BT.
            BT.clearBeaconScanFilter();

            // This looks up the same checkbox as _cbEnabled by its id.
            if( ((CheckBox) findViewById( R.id.cb_scan_ibeacon_filter_enabled )).isChecked() == true )
            {
                iBeaconFilter bf = new iBeaconFilter();
                // Both the BT filter and the saved setting store the UUID as normalised by
                // UUIDHelper.formatNormal.
                bf._uuid = UUIDHelper.formatNormal( _etUUID.getText().toString() );
                bf._majorMin = Integer.parseInt( _etMajorMin.getText().toString() );
                bf._majorMax = Integer.parseInt( _etMajorMax.getText().toString() );
                bf._minorMin = Integer.parseInt( _etMinorMin.getText().toString() );
                bf._minorMax = Integer.parseInt( _etMinorMax.getText().toString() );
                BT.addScanFilter_beaconFilter( bf );
            }

            // The setting is saved even when the filter is disabled, so the UUID and range values
            // reappear in the form next time.
            BeaconScanFilterSetting bsf = BeaconScanFilterSetting.sharedInstance();
            bsf._enabled = _cbEnabled.isChecked();
            bsf._uuid = UUIDHelper.formatNormal( _etUUID.getText().toString() );
            bsf._majorMin = Integer.parseInt( _etMajorMin.getText().toString() );
            bsf._majorMax = Integer.parseInt( _etMajorMax.getText().toString() );
            bsf._minorMin = Integer.parseInt( _etMinorMin.getText().toString() );
            bsf._minorMax = Integer.parseInt( _etMinorMax.getText().toString() );
            bsf.saveToCache( this );
            finish();
        }
    }
}
