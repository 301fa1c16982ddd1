/*
 * Watches BLE scan results for either of two addresses; on a match it records the address, sets
 * found and wakes threads waiting on lock.
 */
package app.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class DeviceScanCallback extends ScanCallback {

    public boolean found = false;

    public String targetAddress;
    public String alternateAddress;

    public String foundAddress;
    public final Object lock = new Object();

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        String address = result.getDevice().getAddress();
        // targetAddress must be non-null before results arrive.
        if (targetAddress.equals(address) || alternateAddress.equals(address)) {
            foundAddress = address;
            found = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

}
