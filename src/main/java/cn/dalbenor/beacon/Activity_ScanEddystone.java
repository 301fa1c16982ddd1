/*
 * Shows Eddystone devices found by BT in a list, filtered by a minimum RSSI chosen on a seek bar.
 * Scan events arrive in onEddystoneScanStatusChanged. It adds or updates a device whose average
 * RSSI is above the threshold, removes it otherwise, then refreshes the total count. The screen
 * listens for events from onCreate until onDestroy, while scanning is switched off in onPause and
 * back on in onResume.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.EddystoneScanEvent;
import cn.dalbenor.lib.bluetooth.OnEddystoneEventHandler;

public class Activity_ScanEddystone extends Activity implements View.OnClickListener, OnEddystoneEventHandler
{
    /**
     * This is static, and each onCreate replaces it with a new adapter.
     */
    public static Adapter_EddystoneList _adapterEddystoneList;

    Button _bnClearList;
    ListView _lvEddystones;
    TextView _tvTotal;
    TextView _tvRssiFilter;
    SeekBar _sbRssiFilter;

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
        setContentView( R.layout.activity_scan_eddystone );

        _bnClearList = (Button) findViewById( R.id.bn_scan_eddystone_clear_list );
        _tvTotal = (TextView) findViewById( R.id.tv_scan_eddystone_total );
        _tvRssiFilter = (TextView) findViewById( R.id.tv_rssiFilter );
        _sbRssiFilter = (SeekBar) findViewById( R.id.seekbar_rssiFilter );

        _bnClearList.setOnClickListener( this );
        _sbRssiFilter.setOnSeekBarChangeListener( _onSeekBarChanged );

        // The adapter must exist before updateRssiFilterValue below, which passes the threshold to
        // it.
        _adapterEddystoneList = new Adapter_EddystoneList( this );

        _lvEddystones = (ListView) findViewById( R.id.lv_eddystones );
        _lvEddystones.setAdapter( _adapterEddystoneList );
        _lvEddystones.setBackgroundColor( Color.parseColor( "#ffffff" ) );

        updateRssiFilterValue();
        BT.listenEddystoneEvent( this, true );
        // onResume follows onCreate and makes this call again with 1000 as the interval argument.
        BT.setNeedScan_withInterval( true, 2000, 0 );
    }

    /**
     * The seek bar holds the magnitude and the sign is flipped: progress 70 gives a threshold of
     * -70 dB.
     */
    int getRssiFilter()
    {
        return 0 - _sbRssiFilter.getProgress();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        BT.setNeedScan_withInterval( false, 1000, 0 );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BT.setNeedScan_withInterval( true, 1000, 0 );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        BT.listenEddystoneEvent( this, false );
    }

    void updateRssiFilterValue()
    {
        String s = String.format( "%d db", getRssiFilter() );
        _tvRssiFilter.setText( s );

        // The adapter receives the same threshold that incoming scan events are compared against.
        _adapterEddystoneList.filter( 0 - _sbRssiFilter.getProgress() );
    }

    @Override
    public void onClick( View view )
    {
        if( view == _bnClearList )
        {
            // Clears the adapter's item list directly, then updates the count to match.
            _adapterEddystoneList._items.clear();
            updateTotalDisplay();
        }
    }

    @Override
    public void onEddystoneScanStatusChanged( EddystoneScanEvent eddystoneScanEvent )
    {
        // The comparison is strict: with a -70 dB threshold, an average of -65 is added and one of
        // exactly -70 is removed.
        if( eddystoneScanEvent._eddystone.getAverageRssi() > getRssiFilter() )
        {
            _adapterEddystoneList.add_or_update( eddystoneScanEvent._eddystone );
        }
        else
        {
            _adapterEddystoneList.remove( eddystoneScanEvent._mac );
        }

        updateTotalDisplay();
    }

    @Override
    public void onEddystoneRssiChanged( String mac, int major, int minor )
    {

    }

    void updateTotalDisplay()
    {
        _tvTotal.setText( Integer.toString( _adapterEddystoneList._items.size() ) );
    }
}
