/*
 * Shows the current iBeacon UUID, major and minor from a static iBeaconConfigParamList with a
 * cursor, and lets the user step that cursor with Prev/Next. It also runs 5-second scans and
 * queues the current param's bytes for a device. generateParamListFromSavedParamSetting refreshes
 * the list from the cached iBeaconConfigParamSetting. displayCurrentParam and
 * updatePrevNextButtonEnable keep the text and button states in step with the cursor. Scan
 * callbacks from BT keep the adapter's tag collection filtered by the RSSI seek bar, and a
 * one-second timer redraws the list on the main looper.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.lib.Handler_mainLooper;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParam;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamList;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamSetting;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_ConfigIBeacon extends Activity implements View.OnClickListener,OnTagEventHandler{
    /**
     * Set in onCreate after the layout, for other screens to reach; it holds the last created
     * instance.
     */
    static Activity_ConfigIBeacon _instance;
    public static Activity_ConfigIBeacon getInstance(){
        return _instance;
    }


    ListView _lvTags;
    Adapter_iBeaconTagList _adapterTagList;
    Timer _timerRefreshList;

    Button _bnScan;
    Button _bnParam;
    Button _bnNext;
    Button _bnPrev;

    TextView _tvUUID;
    TextView _tvMajor;
    TextView _tvMinor;

    SeekBar _seekbarRssiFilter;
    TextView _tvRssiFilterValue;


    /**
     * Static, so the list and its cursor are shared by all instances of this activity and last as
     * long as the process; onCreate refreshes it from the saved settings.
     */
    public static iBeaconConfigParamList _beaconParamList = new iBeaconConfigParamList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_ibeacon);
        _instance=this;

        _adapterTagList = new Adapter_iBeaconTagList(this);
        _lvTags = (ListView)findViewById(R.id.lv_tags);
        _lvTags.setAdapter(_adapterTagList);
        _lvTags.setBackgroundColor(Color.parseColor("#ffffff"));

        _bnScan = (Button)findViewById(R.id.bn_config_ibeacon_scan);
        _bnParam = (Button)findViewById(R.id.bn_config_ibeacon_params_settings);

        _bnPrev = (Button)findViewById(R.id.bn_previous_major_minor);
        _bnNext = (Button)findViewById(R.id.bn_next_major_minor);

        findViewById(R.id.bn_config_ibeacon_params_settings).setOnClickListener(this);
        findViewById(R.id.bn_config_ibeacon_scan).setOnClickListener(this);

        findViewById(R.id.bn_previous_major_minor).setOnClickListener(this);
        findViewById(R.id.bn_next_major_minor).setOnClickListener(this);

        _tvUUID = (TextView)findViewById(R.id.tv_config_ibeacon_current_uuid);
        _tvMajor = (TextView)findViewById(R.id.et_major_to_use);
        _tvMinor = (TextView)findViewById(R.id.et_minor_to_use);

        // This runs before the list is refreshed, so it reflects whatever the static list already
        // held; displayCurrentParam updates the buttons again further down.
        updatePrevNextButtonEnable();


        _tvRssiFilterValue = (TextView)findViewById(R.id.tv_rssiFilter);
        _seekbarRssiFilter = (SeekBar)findViewById(R.id.seekbar_rssiFilter);

        _seekbarRssiFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRssiFilterValue();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        updateRssiFilterValue();


        generateParamListFromSavedParamSetting();
        displayCurrentParam();


        //刷新滚动条的数据
        _timerRefreshList = new Timer();
        // Work from the timer thread is posted to the main looper so the adapter is only notified
        // on the UI thread. The first run is after 1000 ms, then it repeats every 1000 ms until
        // onDestroy cancels it.
        _timerRefreshList.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler_mainLooper.sharedInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        _adapterTagList.notifyDataSetChanged();
                    }
                });
            }
        },1000,1000);



        BT.listenTagEvent(this,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _timerRefreshList.cancel();
        BT.listenTagEvent(this,false);
    }

    /**
     * The negative of the seek bar progress, so progress 60 means a -60 dB filter.
     */
    int getRssiFilterValue(){
        return 0-_seekbarRssiFilter.getProgress();
    }

    void updateRssiFilterValue(){
        String s = String.format("%d db",getRssiFilterValue());
        _tvRssiFilterValue.setText(s);
    }


    @Override
    public void onTagScanStatusChanged(TagScanEvent tagScanEvent) {
        //正在扫描中，且RSSI高于设置的值，才加入到列表中。
        if (tagScanEvent.isScanned && tagScanEvent.tag.getRssiAverageNew()>getRssiFilterValue()){
            _adapterTagList._tags.add_or_update(tagScanEvent.tag);
        }
        else{
            _adapterTagList._tags.remove(tagScanEvent.tagMac);
        }
    }
    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldConnectStatus, TagConnectStatus newConnectStatus) {
        if (newConnectStatus==TagConnectStatus.Disconnected){
        }
        else if (newConnectStatus==TagConnectStatus.Connecting){
        }
        else if(newConnectStatus==TagConnectStatus.Connected){
        }
        else if(newConnectStatus==TagConnectStatus.Disconnecting){
        }
    }
    @Override
    public void onTagData(String tagMac, byte[] bytes, String s) {

    }
    @Override
    public void onTagRssiChanged(String s, int i, int i1) {

    }
    @Override
    public void onDataSentToTag(String s, byte[] bytes, String s1) {

    }


    /**
     * Queues each byte array of the list's current param for deviceMac, in order, through
     * BT.appendDataToSend.
     */
    void setConfigureTask(String deviceMac){
        for (byte[] bs:_beaconParamList.getCurrentParam().getBytesDataListToSend()){
            BT.appendDataToSend(deviceMac,bs);
        }
    }

    /**
     * Drops pending data from BT's sending buffer, the counterpart of setConfigureTask's queuing.
     */
    void cancelConfigureTask(){
        BT.clearSendingBuffer();
    }

    /**
     * The button is disabled for the 5000 ms of scanning, so a second scan can't be started from
     * it. Afterwards scanning is turned off and the button is restored.
     */
    void scan_5_seconds(){
        //扫描5秒钟，停止扫描
        _bnScan.setText("Scanning");
        _bnScan.setEnabled(false);

        BT.setNeedScan_withInterval(true,1000,0);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                _bnScan.setText("Scan");
                _bnScan.setEnabled(true);

                BT.setNeedScan_withInterval(false,0,0);
            }
        },5000);
    }


    /**
     * Reloads the saved settings from cache and has the list rebuild itself from them.
     */
    public void generateParamListFromSavedParamSetting(){
        iBeaconConfigParamSetting ps = iBeaconConfigParamSetting.sharedInstance();
        ps.loadFromCache(this);

        _beaconParamList.update(ps);
    }


    /**
     * With no current param it shows a toast and leaves the previous text in place, but it still
     * refreshes the button states.
     */
    public void displayCurrentParam(){
        iBeaconConfigParam p = _beaconParamList.getCurrentParam();
        if (p!=null){
            _tvUUID.setText(p._uuid);
            _tvMajor.setText(String.valueOf(p._major));
            _tvMinor.setText(String.valueOf(p._minor));
        }
        else{
            Toast.makeText(this,"ERR: No param to use.",Toast.LENGTH_SHORT).show();
        }

        updatePrevNextButtonEnable();
    }

    void updatePrevNextButtonEnable(){
        _bnNext.setEnabled(_beaconParamList.haveNext());
        _bnPrev.setEnabled(_beaconParamList.havePrev());
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference against the stored buttons rather than by id.
        if (view==_bnParam){
            startActivity(new Intent(this, Activity_ConfigIBeacon_ParamSettings.class));
        }
        else if(view==_bnScan){
            // Before a new scan, every listed tag is marked as not needing a connection and
            // removed from BT, and then the list is cleared.
            for(Tag t:_adapterTagList._tags.getAll()){
                BT.setNeedConnect(t._mac,false);
                BT.removeTag(t._mac);
            }
            _adapterTagList._tags.clear();
            scan_5_seconds();
        }
        else if(view==_bnPrev){
            // This acts only when the cursor actually moved: it redisplays, and it shows a toast
            // when the cursor is now at the first param. Next below mirrors this for the last
            // param.
            if (_beaconParamList.moveCursorToPrev()){
                displayCurrentParam();

                if (_beaconParamList.havePrev()==false){
                    Toast.makeText(this,"FIRST one.",Toast.LENGTH_SHORT).show();
                }

                updatePrevNextButtonEnable();
            }
        }
        else if(view==_bnNext){
            if (_beaconParamList.moveCursorToNext()){
                displayCurrentParam();

                if (_beaconParamList.haveNext()==false){
                    Toast.makeText(this,"LAST one.",Toast.LENGTH_SHORT).show();
                }

                updatePrevNextButtonEnable();
            }
        }

    }
}
