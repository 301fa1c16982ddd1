/*
 * Supplies a GATT server callback whose handlers for characteristic and descriptor read and write
 * requests, connection changes, execute-write and service-added events all have empty bodies.
 * Events that reach it are dropped, and no response is sent back from here. Both the class and
 * every handler are final, so no subclass can add behaviour. TagBleController holds an instance of
 * this type in its gattServerCallback field.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

// Gatt Server Callback 的实现
public final class EmptyGattServerCallback extends BluetoothGattServerCallback {
    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
    }

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
    }

    /**
     * Execute-write is ignored as well, so this callback neither commits nor cancels queued
     * prepared writes.
     */
    @Override
    public final void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
    }

    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {
    }
}
