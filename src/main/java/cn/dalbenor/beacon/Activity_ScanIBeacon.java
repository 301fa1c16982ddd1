/*
 * Scans for iBeacons and lists those whose average RSSI is above a threshold set on a seek bar.
 * The scan button toggles on its label: "Scan" loads the saved filter settings into BT and starts
 * scanning, and "Stop" halts scanning and empties the list. Beacon events are received only
 * between onResume and onPause. Each scanned beacon is added, updated or removed by the RSSI test,
 * and a beacon reported as not scanned is removed. The other two buttons open the filter settings
 * and clipboard copy screens, and the copy screen reads the list through the static adapter.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OniBeaconEventHandler;
import cn.dalbenor.lib.bluetooth.iBeacon;
import cn.dalbenor.lib.bluetooth.iBeaconFilter;

public class Activity_ScanIBeacon extends Activity implements OniBeaconEventHandler, View.OnClickListener
{
    /**
     * This is static so Activity_CopyIBeaconData can read the beacons, and it is replaced on each
     * onCreate.
     */
    public static Adapter_iBeaconList _adapterBeaconList;

    Button _bnScan;
    Button _bnFilter;
    Button _bnCopyAll;
    TextView _tvTotal;
    TextView _tvRssiFilter;
    SeekBar _sbRssiFilter;
    ListView _lvBeacons;
    // iBeacon filter
    EditText _etBeaconFilter_uuid;
    EditText _etBeaconFilterMajor;
    EditText _etBeaconFilterMinor_min;
    EditText _etBeaconFilterMinor_max;

    SeekBar.OnSeekBarChangeListener _onSeekBarChanged = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
        {
            updateRssiFilterValue();
        }

        public void onStartTrackingTouch( SeekBar seekBar ) {}
        public void onStopTrackingTouch( SeekBar seekBar ) {}
    };

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_scan_ibeacon );

        _bnScan = (Button) findViewById( R.id.bn_scan_ibeacon_scan );
        _bnFilter = (Button) findViewById( R.id.bn_scan_ibeacon_filter );
        _bnCopyAll = (Button) findViewById( R.id.bn_scan_ibeacon_copy_all_ibeacon_info );
        _tvTotal = (TextView) findViewById( R.id.tv_scan_ibeacon_total );
        _tvRssiFilter = (TextView) findViewById( R.id.tv_rssiFilter );
        _sbRssiFilter = (SeekBar) findViewById( R.id.seekbar_rssiFilter );

        _bnScan.setOnClickListener( this );
        _bnFilter.setOnClickListener( this );
        _bnCopyAll.setOnClickListener( this );
        _sbRssiFilter.setOnSeekBarChangeListener( _onSeekBarChanged );

        _adapterBeaconList = new Adapter_iBeaconList( this );

        _lvBeacons = (ListView) findViewById( R.id.lv_beacons );
        _lvBeacons.setAdapter( _adapterBeaconList );
        _lvBeacons.setBackgroundColor( Color.parseColor( "#ffffff" ) );

        updateRssiFilterValue();
        // Runs onClick's scan branch once at start, so scanning begins if the layout's label for
        // the button is "Scan".
        _bnScan.performClick();
    }

    /**
     * Progress is stored as a positive magnitude: progress 80 gives -80 dB.
     */
    int getRssiFilter()
    {
        return 0 - _sbRssiFilter.getProgress();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listening is paired with onPause, so events reach this screen only while it is in the
        // foreground.
        BT.listenBeaconEvent( this, true );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        BT.listenBeaconEvent( this, false );
    }

    void updateRssiFilterValue()
    {
        String s = String.format( "%d db", getRssiFilter() );
        _tvRssiFilter.setText( s );

        _adapterBeaconList.filterBeacons( 0 - _sbRssiFilter.getProgress() );
    }

    @Override
    public void onBeaconScanned( String mac, iBeacon beacon )
    {
        // The test is strict: at a -80 dB threshold, an average of -79 is kept and -80 is removed.
        if( beacon.getAverageRssi() > getRssiFilter() )
        {
            _adapterBeaconList.add_or_update_beacon( beacon );
        }
        else
        {
            _adapterBeaconList.remove_beacon( mac );
        }

        _tvTotal.setText( Integer.toString( _adapterBeaconList._beacons.size() ) );
    }

    @Override
    public void onBeaconNotScanned( String mac )
    {
        _adapterBeaconList.remove_beacon( mac );
    }

    @Override
    public void onClick( View v )
    {
        if( v.getId() == R.id.bn_scan_ibeacon_scan )
        {
            // The label is the only scan state; a label other than "Scan" or "Stop" makes the
            // click do nothing.
            if( _bnScan.getText().equals( "Scan" ) )
            {
                // The previous beacon filter is cleared before the saved one is added. A null from
                // genBeaconFilter leaves no beacon filter added.
                BT.clearBeaconScanFilter();
                BeaconScanFilterSetting.sharedInstance().loadFromCache( this );
                iBeaconFilter bf = BeaconScanFilterSetting.sharedInstance().genBeaconFilter();
                if( bf != null )
                {
                    BT.addScanFilter_beaconFilter( bf );
                }

                BT.setNeedScan_withInterval( true, 1000, 0 );
                BT.setTagBeaconNotScannedTimeoutTimeLength( 2000 );

                _bnScan.setText( "Stop" );
            }
            else if( _bnScan.getText().equals( "Stop" ) )
            {
                BT.setNeedScan_withInterval( false, 1000, 0 );
                _bnScan.setText( "Scan" );
                // Stopping also empties the list, so the next scan starts from nothing.
                _adapterBeaconList.clear_beacons();
            }
        }
        else if( v.getId() == R.id.bn_scan_ibeacon_filter )
        {
            // The filter screen applies its filter to BT and saves it, and the Scan branch reloads
            // the saved filter on its next start.
            Intent intent = new Intent( this, Activity_ScanIbeaconFilterSettings.class );
            startActivity( intent );
        }
        else if( v.getId() == R.id.bn_scan_ibeacon_copy_all_ibeacon_info )
        {
            Intent intent = new Intent( this, Activity_CopyIBeaconData.class );
            startActivity( intent );
        }
    }
}
