/*
 * Copies details of the beacons currently listed on the iBeacon scan screen to the clipboard. Four
 * checkboxes choose which fields are copied. Their choice is kept in static flags, so it is
 * remembered the next time this screen opens within the same process. The beacon list is read from
 * Activity_ScanIBeacon's static adapter, so that screen must have been created first.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.dalbenor.lib.bluetooth.iBeacon;

public class Activity_CopyIBeaconData extends Activity implements View.OnClickListener
{
    /**
     * These flags are shared by all instances and start true, so every field is selected on first
     * use.
     */
    public static boolean _bCopyMac = true;
    public static boolean _bCopyUUID = true;
    public static boolean _bCopyMajor = true;
    public static boolean _bCopyMinor = true;

    CheckBox _cbMac;
    CheckBox _cbUUID;
    CheckBox _cbMajor;
    CheckBox _cbMinor;

    Button _bnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_copy_ibeacon_data );

        _cbMac = (CheckBox) findViewById( R.id.cb_copy_ibeacon_data_mac );
        _cbUUID = (CheckBox) findViewById( R.id.cb_copy_ibeacon_data_uuid );
        _cbMajor = (CheckBox) findViewById( R.id.cb_copy_ibeacon_data_major );
        _cbMinor = (CheckBox) findViewById( R.id.cb_copy_ibeacon_data_minor );

        _bnOK = (Button) findViewById( R.id.bn_copy_ibeacon_data_copy );
        _bnOK.setOnClickListener( this );

        _cbMac.setChecked( _bCopyMac );
        _cbUUID.setChecked( _bCopyUUID );
        _cbMajor.setChecked( _bCopyMajor );
        _cbMinor.setChecked( _bCopyMinor );
    }

    public void onClick( View v )
    {
        if( v.getId() == R.id.bn_copy_ibeacon_data_copy )
        {
            // The flags are stored before the text is built, so the choice persists even though
            // the screen closes right after.
            _bCopyMac = _cbMac.isChecked();
            _bCopyUUID = _cbUUID.isChecked();
            _bCopyMajor = _cbMajor.isChecked();
            _bCopyMinor = _cbMinor.isChecked();

            // mac, uuid, major, minor
            String s = "";
            // This counts beacons, not non-empty lines: with every box cleared, each beacon still
            // adds an empty line and is counted.
            int counter = 0;
            for( iBeacon beacon : Activity_ScanIBeacon._adapterBeaconList._beacons.values() )
            {
                counter++;

                if( _bCopyMac == true )
                {
                    s += beacon._mac;
                    s += "   ";
                }
                if( _bCopyUUID == true )
                {
                    s += beacon._uuid;
                    s += "   ";
                }
                if( _bCopyMajor == true )
                {
                    s += beacon._major;
                    s += "   ";
                }
                if( _bCopyMinor == true )
                {
                    s += beacon._minor;
                    s += "   ";
                }

                // With only MAC and major checked, a beacon gives its mac, three spaces, its
                // major, three spaces, then CR LF.
                s += "\r\n";
            }

            ClipboardManager clipboard = (ClipboardManager) getSystemService( CLIPBOARD_SERVICE );
            ClipData clip = ClipData.newPlainText( null, s );
            clipboard.setPrimaryClip( clip );

            // With no beacons listed, an empty string is copied and the toast reports 0.
            Toast.makeText( this, counter + " iBeacon info are copied, you can paste them into another app.", Toast.LENGTH_SHORT ).show();
            finish();
        }
    }
}
