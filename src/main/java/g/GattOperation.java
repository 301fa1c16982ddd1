package g;

import android.bluetooth.BluetoothGattCallback;

/**
 * One GATT operation of a GattClientService, with the callback that receives its events.
 */
public class GattOperation {
    public final OperationGattCallback gattCallback;

    public GattOperation(OperationGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }
}
