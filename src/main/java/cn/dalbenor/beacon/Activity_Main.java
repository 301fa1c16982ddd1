/*
 * Entry screen that sends each of its four buttons to the iBeacon or Eddystone configure and scan
 * screens. onCreate also sets the library key, starts BT with a tag-name scan filter and registers
 * the crash handler. All of this runs before any button can be pressed.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dalbenor.lib.CrashHandler;
import cn.dalbenor.lib.bluetooth.BT;
import update.BleUtils;

public class Activity_Main extends Activity implements View.OnClickListener
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        findViewById( R.id.bn_config_ibeacon ).setOnClickListener( this );
        findViewById( R.id.bn_scan_ibeacon ).setOnClickListener( this );
        findViewById( R.id.bn_config_eddystone ).setOnClickListener( this );
        findViewById( R.id.bn_scan_eddystone ).setOnClickListener( this );

        // BT is initialised here, before any scan or config screen can be opened, because those
        // screens call BT directly.
        // The app's library key, the same the device list sets.
        BleUtils.key = "YOUR_APP_KEY";
        BT.init( this, true, 12000 );
        // The tag-name filter is added once, at startup, right after the init call it depends on.
        BT.addScanFilter_tagNameEqual( "DALBENOR" );

        CrashHandler.getInstance( this ).register();
    }

    @Override
    public void onClick( View view )
    {
        if( view.getId() == R.id.bn_config_ibeacon )
        {
            startActivity( new Intent( this, Activity_ConfigIBeacon.class ) );
        }
        else if( view.getId() == R.id.bn_scan_ibeacon )
        {
            startActivity( new Intent( this, Activity_ScanIBeacon.class ) );
        }
        else if( view.getId() == R.id.bn_config_eddystone )
        {
            startActivity( new Intent( this, Activity_ConfigEddystone.class ) );
        }
        else if( view.getId() == R.id.bn_scan_eddystone )
        {
            startActivity( new Intent( this, Activity_ScanEddystone.class ) );
        }
    }
}
