/*
 * Runs tag work that BleTag posts to the main looper. Kind 0 closes and drops the tag's GATT, kind
 * 1 reports the tag's current state, and any other kind, such as the 2 sent after an RSSI change,
 * reports the tag as updated.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import update.BleUtils;

/**
 * 在主线程处理Tag的Gatt关闭和状态通知
 */

public final class TagTask implements Runnable {
    public final BleTag tag;
    public final int kind;

    public TagTask(BleTag tag, int _k){
        this.kind=_k;
        this.tag=tag;
    }
    @Override
    public final void run() {

        // With no controller, the empty list turns kinds 1 and 2 into no-ops.
        ArrayList<BleListener> listeners = BleUtils.controller != null
                ? (ArrayList<BleListener>) BleUtils.controller.listeners
                : new ArrayList<BleListener>();
        switch (this.kind) {
            case 0:
                // A tag in state 1, set right after connectGatt, keeps its GATT. Without
                // BLUETOOTH_CONNECT on Android 12 and later, the permission is requested and
                // nothing is closed.
                if (tag.gatt != null && 1 != tag.state) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if (ContextCompat.checkSelfPermission(BleUtils.controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { // 没申请GRANT以前，不要执行这个
                            BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                            break ;
                        }
                    }

                    BluetoothGatt gatt = tag.gatt;
                    if (null != gatt) {
                        gatt.close();
                        tag.gatt = null;
                    }
                }
                break;
            case 1:
                // The state is read when this task runs, so it may differ from the value that
                // caused the post.
                for (BleListener listener : listeners) listener.onStateChanged(tag.address, tag.state);
                break;
            default:
                for (BleListener listener : listeners) listener.onTagUpdated(tag.address);
        }


    }

}
