/*
 * Routes Android GATT client events to one of two owners, chosen by mode. With mode 0 the owner is
 * a TagBleController. Connecting starts service discovery, and discovery enables notifications on
 * one tag characteristic by writing its descriptor. Notifications and reads of that characteristic
 * then reach onDataReceived, while disconnects and failures post a TagTask and set tag state 4.
 * For other modes the owner is a GattClientService. Characteristic events, and for mode 1 also
 * descriptor, MTU and PHY events, are forwarded to the current GattOperation's callback.
 * Connection and discovery results update the service's connectionState or error and wake threads
 * waiting on its lock.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import update.BleUtils;
import g.GattClientService;
import g.GattOperation;
import g.OperationGattCallback;
import g.OperationState;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public final class TagGattCallback extends BluetoothGattCallback {
    public final int mode;
    public final Object owner;

    /**
     * The owner must match the mode: a TagBleController for mode 0, a GattClientService otherwise.
     * Every handler casts without checking, so a mismatch throws ClassCastException.
     */
    public TagGattCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are passed on only while the controller is open, and only for the
        // characteristic whose notifications onServicesDiscovered enables; other characteristics
        // are ignored.
        switch (mode) {
            case 0:
                TagBleController tagBleController = (TagBleController) owner;
                if (!tagBleController.closed) {
                    String tagAddress = gatt.getDevice().getAddress();
                    if (characteristic.getUuid().equals(UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')))) {
                        tagBleController.onDataReceived(tagAddress, characteristic.getValue());
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any non-zero mode lands here; if no operation is current, the event is dropped
                // rather than queued.
                GattOperation operation = ((GattClientService) owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (mode) {
            case 0:
                TagBleController tagBleController = (TagBleController) owner;
                if (!tagBleController.closed) {
                    String tagAddress = gatt.getDevice().getAddress();
                    // A failed read is only logged; no retry is started.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic.getUuid().equals(UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')))) {
                            tagBleController.onDataReceived(gatt.getDevice().getAddress(), characteristic.getValue());
                            return;
                        }
                        return;
                    }
                    Log.d("DalbenorLib", "失败：手机主动读取Tag数据失败：Tag(" + tagAddress + ")");
                    return;
                }
                return;
            default:
                GattOperation operation = ((GattClientService) owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onCharacteristicRead(gatt, characteristic, status);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (mode) {
            case 0:
                TagBleController tagBleController = (TagBleController) owner;
                if (!tagBleController.closed) {
                    // Insufficient authentication is only logged; the write is not retried here.
                    if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                        Log.d("DalbenorLib", "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");
                        return;
                    } else if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().toString().equals(UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')).toString())) {
                        String tagAddress = gatt.getDevice().getAddress();
                        byte[] data = characteristic.getValue();
                        if (data != null) {
                            try {
                                new Handler(Looper.getMainLooper()).post(new ScanNotifier(tagBleController, tagAddress, data, new String(data, "UTF-8"), 0));
                                return;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                GattOperation operation = ((GattClientService) owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onCharacteristicWrite(gatt, characteristic, status);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (this.mode) {
            case 0:
                String tagAddress = gatt.getDevice().getAddress();
                // In tag mode a connect only starts service discovery; the rest of the setup
                // continues in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Without BLUETOOTH_CONNECT on API 31 and later, the method returns before
                    // discovery and also skips the status check below, so no rescan is scheduled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(((TagBleController) this.owner).activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                        return;
                    }
                    if (!gatt.discoverServices()) {
                        Log.d("DalbenorLib", "调用gatt.discoverServices()返回失败");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The TagTask is posted 100 ms ahead, and setState(4) is called right after
                    // posting, before the delayed task runs.
                    BleTag tag = ((TagBleController) this.owner).session.registry.getTag(tagAddress);
                    if (tag != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(new TagTask(tag, 0), 100);
                        tag.setState(4);
                    }
                    Log.d("DalbenorLib", "tag断开了，BTClass.onConnectionStateChange");
                }
                // Any non-success status, whatever newState is, schedules a rescan after twice the
                // scan plus cycle durations. This check follows the state handling, so one event
                // can do both.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ScanStateTask scanConfig = ((TagBleController) this.owner).scanConfig;
                    BleUtils.startScanAfter((scanConfig.scanDuration + scanConfig.cycleDuration) * 2L);
                }
                return;
            default:
                GattClientService service;
                String str;
                // In service mode this handler updates the service's own fields instead of
                // forwarding. Every path that does not return early ends with notifyAll on the
                // service lock, which wakes threads waiting for the connection result.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        GattClientService.logInfo("Connected to GATT server");
                        ((GattClientService) this.owner).log(5, "Connected to " + ((GattClientService) this.owner).deviceAddress);
                        ((GattClientService) this.owner).connectionState = -2;
                        // For a bonded device the callback waits 1600 (the log calls it ms) before
                        // discovering services, so a Service Changed indication can arrive first.
                        if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            GattClientService.logInfo("Waiting 1600 ms for a possible Service Changed indication...");
                            ((GattClientService) this.owner).waitFor(1600);
                        }
                        ((GattClientService) this.owner).log(1, "Discovering services...");
                        ((GattClientService) this.owner).log(0, "gatt.discoverServices()");
                        boolean started = gatt.discoverServices();
                        if (started) {
                            str = "succeed";
                        } else {
                            str = "failed";
                        }
                        GattClientService.logInfo("Attempting to start service discovery... ".concat(str));
                        // When discovery starts, the method returns without notifying the lock,
                        // and onServicesDiscovered wakes the waiters instead. If discovery fails
                        // to start, error becomes 4101 and the lock is notified below.
                        if (started) {
                            return;
                        }
                        ((GattClientService) this.owner).error = 4101;
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        GattClientService.logInfo("Disconnected from GATT server");
                        service = (GattClientService) this.owner;
                        service.connectionState = 0;
                        // The current operation's state is marked not connected and
                        // notifyStateChanged is called, so an operation in progress sees the link
                        // loss.
                        GattOperation bleTask = service.operation;
                        if (bleTask != null) {
                            OperationState state = ((OperationGattCallback) bleTask.getGattCallback()).state;
                            state.connected = false;
                            state.notifyStateChanged();
                        }
                    }
                } else {
                    // Statuses 8 and 19 are logged as a warning and all others as an error; both
                    // paths then store the status in error.
                    if (status == 8 || status == 19) {
                        GattClientService.logWarning("Target device disconnected with status: " + status);
                    } else {
                        GattClientService.logError("Connection state change error: " + status + " newState: " + newState);
                    }
                    service = (GattClientService) this.owner;
                    // OR-ing with 0x8000 sets a different bit from the 0x4000 used for discovery
                    // errors. For example, status 133 (0x85) becomes 0x8085, which is 32901.
                    service.error = status | 0x8000;
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        service.connectionState = 0;
                        GattOperation bleTask2 = service.operation;
                        if (bleTask2 != null) {
                            OperationState state = ((OperationGattCallback) bleTask2.getGattCallback()).state;
                            state.connected = false;
                            state.notifyStateChanged();
                        }
                    }
                }
                synchronized (((GattClientService) this.owner).lock) {
                    ((GattClientService) this.owner).lock.notifyAll();
                }
                return;
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor, MTU and PHY events are forwarded only when mode is 1; mode 0 and any other
        // value fall through to the framework default.
        switch (this.mode) {
            case 1:
                GattOperation operation = ((GattClientService) this.owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onDescriptorRead(gatt, descriptor, status);
                    return;
                }
                return;
            default:
                super.onDescriptorRead(gatt, descriptor, status);
                return;
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (this.mode) {
            case 1:
                GattOperation operation = ((GattClientService) this.owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onDescriptorWrite(gatt, descriptor, status);
                    return;
                }
                return;
            default:
                super.onDescriptorWrite(gatt, descriptor, status);
                return;
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        switch (this.mode) {
            case 1:
                GattOperation operation = ((GattClientService) this.owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onMtuChanged(gatt, mtu, status);
                    return;
                }
                return;
            default:
                super.onMtuChanged(gatt, mtu, status);
                return;
        }
    }

    @Override
    public final void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        switch (this.mode) {
            case 1:
                GattOperation operation = ((GattClientService) this.owner).operation;
                if (operation != null) {
                    operation.getGattCallback().onPhyUpdate(gatt, txPhy, rxPhy, status);
                    return;
                }
                return;
            default:
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                return;
        }
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The RSSI value goes to the registry tag through updateRssi; the status argument is not
        // consulted in tag mode.
        switch (this.mode) {
            case 0:
                if (!((TagBleController) this.owner).closed) {
                    BleTag tag = ((TagBleController) this.owner).session.registry.getTag(gatt.getDevice().getAddress());
                    if (tag != null) {
                        tag.updateRssi(rssi);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onReadRemoteRssi(gatt, rssi, status);
                return;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        switch (mode) {
            case 0:
                String tagAddress = gatt.getDevice().getAddress();
                // Discovery results matter only for tags already in the session registry. tag.gatt
                // is set before the status check, so the tag keeps this gatt even when discovery
                // failed.
                BleTag tag = ((TagBleController) owner).session.registry.getTag(tagAddress);
                if (tag != null) {
                    tag.gatt = gatt;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        TagBleController tagBleController = (TagBleController) owner;
                        boolean enabled;
                        // Enable notifications on the tag's UART TX characteristic
                        try {
                            // The tag is looked up again and its stored gatt is used; any
                            // exception in this block counts as failure.
                            BleTag tag2 = tagBleController.session.registry.getTag(tagAddress);
                            if (tag2 == null) {
                                Log.d("DalbenorLib", "tag 对象为空！！！");
                                enabled = false;
                            } else {
                                BluetoothGattService tagUartService = tag2.gatt.getService(UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')));
                                if (tagUartService == null) {
                                    Log.d("DalbenorLib", "tagUartService 为空！！！");
                                    enabled = false;
                                } else {
                                    BluetoothGattCharacteristic txChar = tagUartService.getCharacteristic(UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a')));
                                    if (txChar == null) {
                                        Log.d("DalbenorLib", "TxChar 为空！！！");
                                        enabled = false;
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(tagBleController.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                        BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                                        enabled = false;
                                    } else {
                                        // Notifications are enabled locally, then
                                        // ENABLE_NOTIFICATION_VALUE is written to the descriptor.
                                        // enabled reflects only whether the write was started; its
                                        // result arrives in onDescriptorWrite, which goes to super
                                        // in mode 0.
                                        tag2.gatt.setCharacteristicNotification(txChar, true);
                                        BluetoothGattDescriptor desc = txChar.getDescriptor(UUID.fromString("00002a02-0000-1000-8000-00805fab34fb".replace('a', '9')));
                                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        enabled = tag2.gatt.writeDescriptor(desc);
                                        if (!enabled) {
                                            Log.d("DalbenorLib", "tag._gatt.writeDescriptor(desc); 初始化写失败");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            enabled = false;
                        }
                        // On success the tag gets state 2. On failure the same disconnect handling
                        // as in onConnectionStateChange runs: a delayed TagTask and state 4.
                        if (enabled) {
                            BleTag connectedTag = ((TagBleController) owner).session.registry.getTag(tagAddress);
                            if (connectedTag != null) {
                                connectedTag.gatt = gatt;
                                connectedTag.setState(2);
                                return;
                            }
                            return;
                        }
                        BleTag tag1 = ((TagBleController) owner).session.registry.getTag(tagAddress);
                        if (tag1 != null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new TagTask(tag1, 0), 100);
                            tag1.setState(4);
                        }
                        Log.d("DalbenorLib", "Tag断开了，enableTagTXNotification 失败");
                        return;
                    }
                    Log.d("DalbenorLib", "Tag断开了，onServicesDiscovered返回失败");
                    BleTag failedTag = ((TagBleController) owner).session.registry.getTag(tagAddress);
                    if (failedTag != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(new TagTask(failedTag, 0), 100);
                        failedTag.setState(4);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Success stores -3; failure stores status OR 0x4000, so status 129 (0x81) gives
                // 0x4081, which is 16513. Both paths then wake waiters on the lock, completing the
                // wait left open after discovery started.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    GattClientService.logInfo("Services discovered");
                    ((GattClientService) this.owner).connectionState = -3;
                } else {
                    GattClientService.logError("Service discovery error: " + status);
                    ((GattClientService) this.owner).error = status | 0x4000;
                }
                synchronized (((GattClientService) this.owner).lock) {
                    ((GattClientService) this.owner).lock.notifyAll();
                    return;
                }
        }
    }
}
