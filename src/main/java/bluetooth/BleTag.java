/*
 * Holds one scanned tag: its address, cached name, Android device and GATT handles, connection
 * state and signal readings. State changes and changes in reported RSSI are posted to the main
 * looper as TagTask runs, kind 1 for state and kind 2 for RSSI, so listeners hear of them on the
 * UI thread. Optional smoothing keeps each address's reading history in the controller's shared
 * rssiSmoothing event, and compareTo orders tags by the reported value.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import update.BleUtils;

/**
 * 扫描到的Tag对象
 */
public final class BleTag implements Comparable {

    public String address = null;

    public String deviceName=null;

    public byte[] lastData = null;

    /**
     * The measured power at one meter an iBeacon advertises.
     */
    public byte measuredPower = 60;

    /**
     * A call with the current state returns early, so listeners hear only of real changes.
     * stateChangedAt feeds ScanStateTask's rule that RSSI is read only after more than three
     * seconds in state 2.
     */
    public final void setState(int _state){
        if(_state==state) return;
        state = _state;
        // 记录变化的时间
        this.stateChangedAt=System.currentTimeMillis();

        // 上传到到应用层
        Handler mhandler = new Handler(Looper.getMainLooper());   // 需要切换到UI线程
        mhandler.post(new TagTask(this, 1));

    }

    /**
     * Starts at 4, a state that ScanStateTask connects when autoConnect is set. It sets 1 right
     * after connectGatt, and sends and RSSI reads need 2.
     */
    public volatile int state = 4;
    /**
     * rssi keeps the last raw reading and reportedRssi the last value posted. Both start at -255,
     * so the first reading that differs from it gets posted.
     */
    public int rssi=-255;
    public int reportedRssi = -255;
    public volatile boolean autoConnect = false;
    public long stateChangedAt = 0;

    // 系统引用
    public BluetoothDevice device=null;
    public BluetoothGatt gatt=null;

    public int major;

    public final ArrayList adStructures = new ArrayList();
    public int minor;
    public String uuid;
    public long lastSeenAt = System.currentTimeMillis();
    public long txInterval = 1000000;
    public boolean isIBeacon = false;
    public boolean isEddystone = false;
    // What the last Eddystone URL and UID frames carried
    public String url;
    public String uidNamespace;
    public String uidInstance;


    /**
     * On Android 12 and later without BLUETOOTH_CONNECT, it requests the permission and returns an
     * empty string, leaving the cache untouched. Otherwise a non-null system name refreshes the
     * cache, and the result falls back to the cached name or an empty string, never null.
     */
    public final String getDeviceName() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (ContextCompat.checkSelfPermission(BleUtils.controller.activity , Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { // 没申请GRANT以前，不要执行这个
                BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                return "";
            }
        }
        if(null!=this.device) {
            String str = this.device.getName();
            if(null!=str&&str!=this.deviceName) {
                this.deviceName=str;
            }
        }

        return this.deviceName!=null?this.deviceName:"";
    }

    public final void updateRssi(int rssi){
        this.rssi=rssi;

        int result=rssi;
        // Without active RSSI smoothing the raw reading is reported unchanged.
        if(null!=BleUtils.controller&&null!=BleUtils.controller.rssiSmoothing&&BleUtils.controller.rssiSmoothing.active) {
            TagEvent session = BleUtils.controller.rssiSmoothing;
            if (this.address != null) {
                // 按地址保存最近的RSSI，降序排序后按权重加权平均
                HashMap history = (HashMap) session.payload;
                if (!history.containsKey(this.address)) {
                    history.put(this.address, new ArrayList());
                }
                ArrayList samples = (ArrayList) history.get(this.address);
                samples.add(Integer.valueOf(rssi));
                // 平滑时tag字段里存放的是权重数组
                float[] weights = (float[]) (Object) session.tag;
                // The history is trimmed from its oldest end, then padded with the current
                // reading, so it always holds one entry per weight. With three weights, a first
                // reading of -70 becomes -70, -70, -70 and yields -70. An empty weights array
                // empties the history and yields 0.
                while (samples.size() > weights.length) {
                    samples.remove(0);
                }
                while (samples.size() < weights.length) {
                    samples.add(Integer.valueOf(rssi));
                }
                ArrayList sorted = (ArrayList) samples.clone();
                // The strongest reading gets weights[0], e.g. weights 0.5, 0.3, 0.2 and -60, -70,
                // -80 sum to -67, which rounds to -67.
                Collections.sort(sorted, new DescendingIntComparator());
                float sum = 0.0F;
                for (int i = 0; i < sorted.size(); i++) {
                    sum += ((Integer) sorted.get(i)).intValue() * weights[i];
                }
                result = Math.round(sum);
            }
        }

        // Only a change in the reported value is posted, as a kind 2 TagTask that listeners
        // receive as onTagUpdated.
        if (result!=reportedRssi) {
            this.reportedRssi = result;

            Handler mhandler = new Handler(Looper.getMainLooper());  // 需要切换到UI线程
            mhandler.post(new TagTask(this, 2));
        }
    }

    public BleTag(String address) {
        this.address = address;
    }

    // 按上报的RSSI升序
    @Override
    public final int compareTo(Object o) {
        // Subtracts the reported values: -60 against -80 gives 20, so the stronger tag sorts after
        // the weaker one.
        BleTag rhs = (BleTag) o;
        return this.reportedRssi - rhs.reportedRssi;
    }

}
