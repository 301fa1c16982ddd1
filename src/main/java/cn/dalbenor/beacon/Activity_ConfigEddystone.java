/*
 * Lets the user step through Eddystone URL settings built from the saved parameter settings, scan
 * for nearby tags, and queue the selected settings' bytes for a device.
 * generateParamListFromSavedParamSetting fills _params and resets _currentParamIndex, and both
 * displayCurrentParam and setConfigureTask read those two fields; the settings screen calls the
 * first two through the static getInstance after saving. Scan callbacks from BT arrive in
 * onTagScanStatusChanged, which keeps the adapter's tag collection filtered by the RSSI seek bar,
 * while a once-per-second timer redraws the list on the main looper. onCreate must have run so
 * that _instance and the views exist.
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

import cn.dalbenor.lib.Handler_mainLooper;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_ConfigEddystone extends Activity implements View.OnClickListener,OnTagEventHandler{
    /**
     * Set in onCreate and read by the settings screen to rebuild and redisplay the list; it keeps
     * pointing at the last created instance.
     */
    static Activity_ConfigEddystone _instance;
    public static Activity_ConfigEddystone getInstance(){
        return _instance;
    }

    ListView _lvTags;
    Adapter_EddystoneTagList _adapterTagList;
    Timer _timerRefreshList;
    Button _bnScan;

    TextView _tvUrl;
    SeekBar _seekbarRssiFilter;
    TextView _tvRssiFilterValue;


    /**
     * Param sets to offer, replaced wholesale from saved settings; _currentParamIndex selects the
     * one shown and sent, and the prev/next handlers keep it within 0..size-1.
     */
    ArrayList<EddystoneConfigParam> _params = new ArrayList<>();
    int _currentParamIndex = 0;

    /**
     * Reloads saved settings from cache and replaces _params. With both postfix bounds 0 it makes
     * one param whose URL is the bare prefix. Otherwise it makes one param per number from
     * _urlPostfix_from up to but not including _urlPostfix_to: prefix "x" with from 1 and to 4
     * gives x/1, x/2 and x/3. If from is not below to, and the two are not both 0, the list ends
     * up empty.
     */
    public void generateParamListFromSavedParamSetting(){
        EddystoneConfigParamSettings ps = EddystoneConfigParamSettings.sharedInstance();
        ps.loadFromCache(this);

        _params.clear();

        if (ps._urlPostfix_from==0 && ps._urlPostfix_to==0){ //生成1个参数
            EddystoneConfigParam  p = new EddystoneConfigParam();
            p._uidNamespace = ps._uidNamespace;
            p._uidInstance = ps._uidInstance;
            p._txPower = ps._txPower;
            p._txInterval = ps._txInterval;
            p._https_or_http = ps._https_or_http;
            p._url = ps._urlPrefix;

            _params.add(p);
        }
        else{ //生成多个参数
            for(int i=ps._urlPostfix_from;i<ps._urlPostfix_to;++i){
                EddystoneConfigParam  p = new EddystoneConfigParam();
                p._uidNamespace = ps._uidNamespace;
                p._uidInstance = ps._uidInstance;
                p._txPower = ps._txPower;
                p._txInterval = ps._txInterval;
                p._https_or_http = ps._https_or_http;
                p._url = ps._urlPrefix+"/"+String.valueOf(i);

                _params.add(p);
            }
        }

        // Restart at the first param, since the old index may not exist in the new list.
        _currentParamIndex=0;
    }

    /**
     * Shows the selected param's URL, or clears the text when the index is out of range, which is
     * what happens with an empty list.
     */
    public void displayCurrentParam(){
        if(_currentParamIndex>=0 && _currentParamIndex<_params.size()){
            EddystoneConfigParam p = _params.get(_currentParamIndex);
            _tvUrl.setText(p._url);
        }
        else{
            _tvUrl.setText(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _instance = this;

        // This only fills _params and touches no views, so it can run before the layout is set;
        // displayCurrentParam waits until _tvUrl has been found, at the end of onCreate.
        generateParamListFromSavedParamSetting();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_eddystone);

        _adapterTagList = new Adapter_EddystoneTagList(this);
        _lvTags = (ListView)findViewById(R.id.lv_tags);
        _lvTags.setAdapter(_adapterTagList);
        _lvTags.setBackgroundColor(Color.parseColor("#ffffff"));

        _tvUrl = (TextView)findViewById(R.id.tv_config_eddystone_url_to_use);
        _seekbarRssiFilter = (SeekBar)findViewById(R.id.sb_config_eddystone_rssi_filter);
        _tvRssiFilterValue = (TextView)findViewById(R.id.tv_rssiFilter);


        findViewById(R.id.bn_config_eddystone_scan).setOnClickListener(this);
        findViewById(R.id.bn_config_eddystone_prev_url).setOnClickListener(this);
        findViewById(R.id.bn_config_eddystone_next_url).setOnClickListener(this);
        findViewById(R.id.bn_config_eddystone_params_settings).setOnClickListener(this);

        _bnScan = (Button)findViewById(R.id.bn_config_eddystone_scan);

        _seekbarRssiFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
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


        // Registers this activity for tag callbacks; onDestroy unregisters it after cancelling the
        // timer.
        BT.listenTagEvent(this,true);

        //刷新滚动条的数据
        _timerRefreshList = new Timer();
        // The TimerTask runs on the timer's own thread, so the adapter refresh is posted to the
        // main looper. It first runs after 1000 ms and then every 1000 ms until onDestroy cancels
        // it.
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

        displayCurrentParam();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _timerRefreshList.cancel();
        BT.listenTagEvent(this,false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.bn_config_eddystone_params_settings){
            startActivity(new Intent(this,Activity_ConfigEddystoneParamsSettings.class));
        }
        else if (view.getId()==R.id.bn_config_eddystone_prev_url){
            // Prev and Next only move the index within 0..size-1 and do nothing at either end.
            if (_currentParamIndex>0){
                _currentParamIndex--;
                displayCurrentParam();
            }
        }
        else if (view.getId()==R.id.bn_config_eddystone_next_url){
            if (_currentParamIndex<(_params.size()-1)){
                _currentParamIndex++;
                displayCurrentParam();
            }
        }
        else if (view.getId()==R.id.bn_config_eddystone_scan){
            // Starts scanning, then drops every tag currently listed. Each is marked as not
            // needing a connection and removed from BT before the list is cleared, so the new scan
            // starts from an empty list.
            BT.setNeedScan_withInterval(true,7000,0);

            _bnScan.setEnabled(false);
            _bnScan.setText("Scanning");

            for (Tag t:_adapterTagList._tags.getAll()){
                BT.setNeedConnect(t._mac,false);
                BT.removeTag(t._mac);
            }
            _adapterTagList._tags.clear();

            // After 5000 ms scanning is turned off and the button is restored; while the button is
            // disabled, a second scan can't be started from it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BT.setNeedScan_withInterval(false,0,0);

                    _bnScan.setText("Scan");
                    _bnScan.setEnabled(true);
                }
            },5000);
        }

    }

    /**
     * The seek bar holds the magnitude and the filter is its negative: progress 70 gives -70,
     * shown as "-70 db".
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

            BT.setNeedConnect(tagScanEvent.tagMac,false);
            BT.removeTag(tagScanEvent.tagMac);
        }
    }
    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldConnectStatus, TagConnectStatus newConnectStatus) {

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
     * Queues each byte array of the selected param for deviceMac through BT.appendDataToSend, in
     * list order; with no valid selection, such as an empty _params, nothing is queued.
     */
    public void setConfigureTask(String deviceMac){
        if (_currentParamIndex>=0 && _currentParamIndex<_params.size()){
            EddystoneConfigParam p = _params.get(_currentParamIndex);

            for (byte[] bs:p.getBytesDataListToSend()){
                BT.appendDataToSend(deviceMac,bs);
            }
        }
    }

}
