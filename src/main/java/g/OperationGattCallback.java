package g;

import android.bluetooth.BluetoothGattCallback;

/**
 * The GATT callback of one operation, with the link state it waits on.
 */
public class OperationGattCallback extends BluetoothGattCallback {
    public final OperationState state = new OperationState();
}
