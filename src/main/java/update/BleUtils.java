package update;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.beacon.ui.ScanTask;
import app.dfu.service.DfuBroadcastReceiver;

import bluetooth.BleListener;
import bluetooth.BleScanCallback;
import bluetooth.BleSession;
import bluetooth.BleTag;
import bluetooth.EmptyGattServerCallback;
import bluetooth.ScanStateTask;
import bluetooth.TagBleController;
import bluetooth.TagEvent;
import bluetooth.TagGattCallback;
import bluetooth.QueuedWrite;
import bluetooth.SendQueue;
import bluetooth.TagRegistry;

import cn.dalbenor.lib.ConvertEx;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static front of the BLE engine in bluetooth.* for the device-list program: it starts the engine
 * once, marks tags to connect, queues data for them and holds the byte and text helpers.
 */
public final class BleUtils {
    public static String key;
    public static Context context;
    public static Context applicationContext;
    public static TagBleController controller;
    public static DfuBroadcastReceiver dfuReceiver;

    /**
     * Creates and starts the BLE controller on the first call; later calls leave it as it is. A
     * false enabled creates it closed, so it drops what it scans.
     */
    public static void setup(Activity activity, boolean enabled) {
       // Create and start the BLE controller on first launch
       if (BleUtils.controller == null) {
          TagBleController controller = new TagBleController();
          controller.listeners = new ArrayList<>();
          BleSession monitor = new BleSession();
          TagRegistry registry = new TagRegistry();
          registry.tags = new ConcurrentHashMap<>();
          monitor.registry = registry;
          monitor.controller = controller;
          if (monitor.timer == null) {
             (monitor.timer = new Timer()).scheduleAtFixedRate(new ScanTask(monitor, 2), 0L, 3000L);
          }
          controller.session = monitor;
          controller.minRssi = -99;
          controller.includedNames = new ArrayList<>();
          controller.excludedNames = new ArrayList<>();
          controller.scanning = false;
          controller.rssiSmoothing = new TagEvent(0);
          controller.timer = new Timer();
          controller.closed = !enabled;
          controller.expiryMs = 3000;
          controller.gattCallback = new TagGattCallback(controller, 0);
          controller.scanCallback = new BleScanCallback(controller);
          controller.gattServerCallback = new EmptyGattServerCallback();
          BleUtils.controller = controller;
          // This overrides the 3000 set above, so the period in effect is 3,600,000 ms, which is
          // one hour.
          BleUtils.controller.expiryMs = 3600000;
          TagBleController activeController = BleUtils.controller;
          if (activeController.activity == null) {
             try {
                // The context is assigned before anything that can throw, so this block is not
                // entered again after a failure.
                activeController.activity = activity;
                // Any other key runs the library in trial mode
                if (!BleUtils.key.equals("YOUR_APP_KEY")) {
                   activeController.timer.schedule(new ScanTask(activeController, 1), 0L, 3600000L);
                   Log.v("AcmeLib", "---------AcmeLib Trail Version-------");
                   Toast.makeText(activeController.activity, "AcmeLib Trail Version.", Toast.LENGTH_LONG).show();
                }
                // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
                BluetoothManager bluetoothManager = (BluetoothManager) activeController.activity.getApplicationContext()
                        .getSystemService("bluetooth");
                activeController.bluetoothManager = bluetoothManager;
                // Without a manager or an adapter, no ScanStateTask is created, and the scan
                // settings below are skipped.
                if (bluetoothManager == null) {
                   Toast.makeText(activeController.activity,
                           "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                           Toast.LENGTH_LONG).show();
                } else if ((activeController.adapter = bluetoothManager.getAdapter()) == null) {
                   Toast.makeText(activeController.activity,
                           "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                           Toast.LENGTH_LONG).show();
                } else if (activeController.scanConfig == null) {
                   ScanStateTask scanState = new ScanStateTask();
                   activeController.scanConfig = scanState;
                   scanState.scanRemaining = 10000;
                   scanState.controller = activeController;
                   scanState.state = 2;
                   if (scanState.timer == null) {
                      (scanState.timer = new Timer()).scheduleAtFixedRate(scanState, 0L, 50L);
                   }
                }
             } catch (Exception ex) {
                // getMessage can be null, and Log.d needs a message string.
                Log.d("AcmeLib", ex.getMessage() != null ? ex.getMessage() : "");
                Toast.makeText(activeController.activity,
                        "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                        Toast.LENGTH_LONG).show();
             }
          }
       }
    }

    /**
     * Asks the current activity for one permission; nothing happens while no activity is set.
     */
    public static void requestPermission(int requestCode, String permission) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        }
    }

    /**
     * Sets the scan time the state machine has left: -1 scans without limit, 0 stops at its next
     * tick.
     */
    public static void scan(long duration) {
        if (controller != null && controller.scanConfig != null) {
            controller.scanConfig.scanRemaining = duration;
        }
    }

    /**
     * After delay ms, opens one scan window of the configured length unless a scan is running.
     */
    public static void startScanAfter(long delay) {
        controller.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (controller.scanConfig.scanRemaining == 0) {
                    scan(controller.scanConfig.scanDuration);
                }
            }
        }, delay);
    }

    public static String getDownloadDir() {
        return applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static BleTag getBluetoothTagByMac(String mac) {
        return controller != null ? controller.session.registry.getTag(mac) : null;
    }

    /**
     * True lets the state machine connect the tag; false releases it and drops its link.
     */
    public static void setAutoConnect(String mac, boolean autoConnect) {
        BleTag tag = getBluetoothTagByMac(mac);
        if (tag == null) {
            return;
        }
        tag.autoConnect = autoConnect;
        if (!autoConnect && tag.gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                return;
            }
            tag.gatt.disconnect();
        }
    }

    /**
     * Releases the tag and forgets it, so the next sighting starts it afresh.
     */
    public static void removeDevice(String mac) {
        setAutoConnect(mac, false);
        BleTag tag = (BleTag) controller.session.registry.tags.remove(mac);
        if (tag != null && tag.gatt != null) {
            tag.gatt.close();
            tag.gatt = null;
        }
    }

    public static void setListenerEnabled(BleListener listener, boolean enabled) {
        ArrayList listeners = controller.listeners;
        listeners.remove(listener);
        if (enabled) {
            listeners.add(listener);
        }
    }

    /**
     * Queues the bytes for the tag; the state machine writes them once the tag is connected.
     */
    public static void sendCommand(String mac, byte[] data) {
        QueuedWrite write = new QueuedWrite();
        write.address = mac;
        write.value = data;
        SendQueue.getInstance().queue.add(write);
    }

    /**
     * The DFU bootloader advertises at the device's MAC with the last byte one higher.
     */
    public static String toDeviceAddress(String mac) {
        int last = (Integer.parseInt(mac.substring(15), 16) + 1) & 0xFF;
        return mac.substring(0, 15) + String.format("%02X", last);
    }

    public static String formatNumber(int value) {
        return String.valueOf(value);
    }

    /**
     * Text that is no number gives Integer.MIN_VALUE, which lies outside every range the screens
     * accept.
     */
    public static Integer parseNumber(String text) {
        Integer number = ConvertEx.stringToInt(text);
        return number != null ? number : Integer.MIN_VALUE;
    }

    /**
     * Big-endian, as the tags send it.
     */
    public static int readUInt16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] toByteArray(Byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i];
        }
        return result;
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    /**
     * UTF-8 text of a zero-padded field; the padding is dropped.
     */
    public static String bytesToString(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Upper-case hex digits, with the separator between bytes when it is not null.
     */
    public static String bytesToHex(byte[] data, int offset, int length, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (separator != null && i > offset) {
                hex.append(separator);
            }
            hex.append(String.format("%02X", data[i]));
        }
        return hex.toString();
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
