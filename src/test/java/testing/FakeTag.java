/*
 * Plays one GATT peripheral for the engine. The constructor shows it once to the scan callback and
 * registers it as connection interceptor, so the engine's connect reaches onNewGattConnection.
 * That method copies the phone's published UART service, logs writes to its first characteristic
 * and raises the link on the main looper. awaitWritten waits for packets. reply sends
 * notifications, and works only once the engine has looked up a missing characteristic.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import update.BleUtils;

/**
 * A tag for the engine to connect, on Robolectric's GATT shadows: it is seen once, answers the
 * connection with the same UART service the engine publishes on the phone, records every packet
 * written to it and notifies replies.
 */
public final class FakeTag implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final String mac;
    public final BluetoothDevice device;
    /**
     * Filled from setValue on whatever thread the engine writes from. It is never cleared, so
     * every packet since connection stays matchable.
     */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set in onNewGattConnection and read by connected() on the test thread. It is null until the
     * engine connects.
     */
    public volatile BluetoothGatt gatt;
    /**
     * Null until the engine asks the service for a characteristic it lacks; a reply before then
     * throws NullPointerException.
     */
    BluetoothGattCharacteristic notifying;

    public FakeTag(String mac, String name, byte[] record) {
        this.mac = mac;
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        // Needs BleUtils.controller to exist; the tag is seen at a fixed RSSI of -50.
        BleUtils.controller.scanCallback.onLeScan(device, -50, record);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        // Takes the first service of the engine's own GATT server, which must have one, and below
        // its first characteristic as the write target.
        BluetoothGattService phone = BleUtils.controller.gattServer.getServices().get(0);
        BluetoothGattService uart = new BluetoothGattService(phone.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
                // Any unknown UUID creates a notify characteristic on demand and enables it in the
                // shadow, so the engine finds whatever it asks for. Each new UUID replaces
                // notifying.
                if (super.getCharacteristic(uuid) == null) {
                    notifying = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                    addCharacteristic(notifying);
                    shadowOf(gatt).allowCharacteristicNotification(notifying);
                }
                return super.getCharacteristic(uuid);
            }
        };
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(phone.getCharacteristics().get(0).getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Every value the engine sets on this characteristic is logged, in order.
                written.add(value);
                return super.setValue(value);
            }
        };
        uart.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(uart);
        // A real link comes up after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        // Its getDescriptor likewise creates any descriptor asked for, so the engine's descriptor
        // lookup never returns null.
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public BluetoothGattDescriptor getDescriptor(UUID descriptor) {
                if (super.getDescriptor(descriptor) == null) {
                    addDescriptor(new BluetoothGattDescriptor(descriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                return super.getDescriptor(descriptor);
            }
        };
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public void reply(int... data) {
        reply(bytes(data));
    }

    public void awaitWritten(int... packet) {
        awaitWritten(bytes(packet));
    }

    /** The tag sends a notification on the characteristic the engine enabled. */
    public void reply(byte[] data) {
        notifying.setValue(data);
        // Calls the callback directly on the test thread. The always-true await then runs the main
        // looper once for 20 ms, so work the callback posted is done before reply returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        Engine.await("the reply", () -> true);
    }

    /** Waits until the engine has written exactly this packet to the tag. */
    public void awaitWritten(byte[] packet) {
        // The lock is held while streaming, since a synchronized list is not locked during
        // iteration.
        Engine.await("a write of " + Arrays.toString(packet), () -> {
            synchronized (written) {
                return written.stream().anyMatch(w -> Arrays.equals(w, packet));
            }
        });
    }

    public boolean connected() {
        // False until the engine has opened a connection to this device.
        return gatt != null && shadowOf(gatt).isConnected();
    }
}
