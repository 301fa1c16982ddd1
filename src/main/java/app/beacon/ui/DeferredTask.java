/*
 * Runnable that finishes work started elsewhere, chosen by kind. Kinds 0 to 2 hide the saving
 * notice, re-enable touch and close the matching device activity. Kind 3 refreshes the main device
 * list and its count. Kind 4 tears down an unfinished firmware update and starts it again. The
 * default kind waits five seconds and, if the scan callback has found nothing, ends the search
 * with no address and wakes the threads waiting on its lock. A five-second sleep would freeze the
 * interface, so tasks that sleep need a background thread.
 */
package app.beacon.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dfu.DfuEventListener;
import app.dfu.DfuManager;
import app.dfu.UpdateCallback;
import app.dfu.service.DfuBroadcastReceiver;
import app.scan.DeviceScanCallback;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;
import cn.dalbenor.joywaybeacon.Activity_JW1401GW;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;
import cn.dalbenor.joywaybeacon.MainActivity;

import update.BleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Undoes the notice and touch block set up before saving by ButtonClickListener kind
            // 0.
            case 0:
                Activity_JW1401GU gu = (Activity_JW1401GU) target;
                gu.noticeView.setText("Saving done.");
                gu.noticeView.setVisibility(View.GONE);
                gu.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                gu.finish();
                break;
            case 1:
                Activity_JW1401GW gw = (Activity_JW1401GW) target;
                gw.noticeView.setText("Saving done.");
                gw.noticeView.setVisibility(View.GONE);
                gw.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                gw.finish();
                break;
            case 2:
                Activity_JWBeacon beacon = (Activity_JWBeacon) target;
                beacon.noticeText.setText("Saving done.");
                beacon.noticeText.setVisibility(View.GONE);
                beacon.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                beacon.finish();
                break;
            case 3:
                // Any exception is swallowed, so a failed refresh leaves the old list and count on
                // screen.
                try {
                    MainActivity activity = (MainActivity) target;
                    activity.deviceAdapter.notifyDataSetChanged();
                    activity.deviceCountText.setText("" + activity.deviceAdapter.devices.size());
                } catch (Exception ignored) {

                }
                break;
            case 4:
                DfuManager manager = (DfuManager) target;
                // Nothing is done once state is 10; any other state restarts the transfer.
                if (manager.state != 10) {
                    // 更新未完成时，以DfuTarg重新开始。
                    Context context = manager.context;
                    Activity activity1 = manager.activity;
                    String url = manager.serviceUrl;
                    String deviceAddress = manager.deviceAddress;
                    int id = manager.publishId;
                    int versionCode = manager.firmwareId;
                    UpdateCallback callback = manager.callback;
                    manager.controller.stop();

                    // 从DFU广播接收器中移除本次的监听器。
                    Context ctx = manager.context;
                    DfuEventListener listener = manager.listener;
                    DfuBroadcastReceiver dfuReceiver = BleUtils.dfuReceiver;
                    if (dfuReceiver != null) {
                        if (dfuReceiver.singleListener == listener) {
                            dfuReceiver.singleListener = null;
                        }

                        HashMap listeners = dfuReceiver.listeners;
                        // break follows the remove because iterating a HashMap further after a
                        // direct remove throws ConcurrentModificationException.
                        for (Map.Entry item : (Set<Map.Entry>) listeners.entrySet()) {
                            if (item.getValue() == listener) {
                                listeners.remove(item.getKey());
                                break;
                            }
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) listeners.entrySet()) {
                            if (entry.getValue() == listener) {
                                listeners.remove(entry.getKey());
                                break;
                            }
                        }

                        // The shared receiver is unregistered and the static reference dropped
                        // only when no listener is left, so other registered listeners keep
                        // receiving events.
                        if (dfuReceiver.singleListener == null && listeners.isEmpty()) {
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ctx);
                            broadcastManager.unregisterReceiver(BleUtils.dfuReceiver);
                            BleUtils.dfuReceiver = null;
                        }
                    }

                    manager.context = null;

                    // The stored address is converted with BleUtils.toDeviceAddress before being
                    // passed to the restart.
                    DfuManager.startDfu(context, activity1, url, BleUtils.toDeviceAddress(deviceAddress), id, versionCode, "DfuTarg", callback);
                }
                break;
            case 5:
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {

                }
                Objects.requireNonNull(target);
                throw null;
            default:
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {

                }
                // 5秒后仍未找到设备时结束等待。
                DeviceScanCallback scanCallback = (DeviceScanCallback) target;
                // found is set to true with a null address, so a waiter sees the search as over
                // but empty. If the scan already succeeded, the result and the waiters are left
                // alone.
                if (!scanCallback.found) {
                    scanCallback.foundAddress = null;
                    scanCallback.found = true;
                    // notifyAll has to run while holding the same lock object, or it throws
                    // IllegalMonitorStateException.
                    synchronized (scanCallback.lock) {
                        scanCallback.lock.notifyAll();
                    }
                }
        }
    }
}
