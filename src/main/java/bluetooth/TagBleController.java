/*
 * Holds the shared state of a BLE tag scanner: adapter, GATT server, the current session with its
 * tag registry, scan callback, scan-state task, name filters and the owning activity. Received
 * characteristic bytes are posted to the main thread as a ScanNotifier. Stopping a scan checks the
 * scan permission first on Android 12 and later. A failed connect to an unknown tag schedules a
 * new scan through BleUtils.
 */
package bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import update.BleUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;

public final class TagBleController {
    public BluetoothAdapter adapter;
    public BluetoothGattServer gattServer;
    public ArrayList listeners;
    public BluetoothManager bluetoothManager;
    public EmptyGattServerCallback gattServerCallback;
    public volatile BleSession session;
    public BleScanCallback scanCallback;
    public boolean scanning;
    public TagGattCallback gattCallback;
    public volatile ArrayList excludedNames;
    public volatile ArrayList includedNames;
    public Activity activity;
    public boolean closed;
    public ScanStateTask scanConfig;
    public Timer timer;
    public TagEvent rssiSmoothing;
    public long expiryMs;
    public int minRssi;

    /**
     * Posts both the raw bytes and their UTF-8 text to the main looper, with 1 as the last
     * argument; the write path in TagGattCallback passes 0 instead.
     */
    public final void onDataReceived(String address, byte[] value) {
        if (value == null) {
            return;
        }
        try {
            String str = new String(value, "UTF-8");
            new Handler(Looper.getMainLooper()).post(new ScanNotifier(this, address, value, str, 1));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void stopScan() {
        if (this.scanning && this.adapter != null) {
            // Without BLUETOOTH_SCAN on API 31 and later, the scan is left running and scanning
            // stays true, so a later call attempts the stop again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_SCAN);
                return;
            }
            this.adapter.stopLeScan(this.scanCallback);
            this.scanning = false;
        }
    }

    public final void handleConnectFailure(String tagAddress) {
        Log.w("DalbenorLib", "BT连接失败XXX，因为还没有扫描到过此设备，没有对应的gatt，SDK里自动申请一个扫描周期 => " + tagAddress);
        ScanStateTask scanStateTask = this.scanConfig;
        if (scanStateTask != null) {
            // For example, scanDuration 3000 and cycleDuration 2000 give (3000+2000)*2 = 10000 as
            // the delay.
            BleUtils.startScanAfter((scanStateTask.scanDuration + scanStateTask.cycleDuration) * 2L);
            if (BleUtils.controller != null) {
                ScanStateTask globalScanState = BleUtils.controller.scanConfig;
                if (globalScanState != null) {
                    // This sets state 4 on the scan task of the global BleUtils.controller, which
                    // need not be this instance.
                    globalScanState.setState(4, true);
                }
            }
        }
    }
}
