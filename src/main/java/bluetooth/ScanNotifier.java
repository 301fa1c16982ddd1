/*
 * Runnable that delivers one event to every listener in the owner's listener list. Kind 0 reports
 * a device event carrying only the address. Any other kind passes the address, text and bytes as
 * received data.
 */
package bluetooth;

import java.util.ArrayList;

public final class ScanNotifier implements Runnable {
    public final int kind;
    public final byte[] data;
    public final String text;
    public final TagBleController owner;
    public final String address;

    public ScanNotifier(TagBleController tagBleController, String address, byte[] data, String text, int kind) {
        this.kind = kind;
        this.owner = tagBleController;
        this.address = address;
        this.data = data;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                for (BleListener bleListener : (ArrayList<BleListener>) owner.listeners) {
                    bleListener.onDeviceEvent(address);
                }
                break;
            default:
                for (BleListener bleListener : (ArrayList<BleListener>) owner.listeners) {
                    bleListener.onDataReceived(address, this.text, this.data);
                }
                break;
        }
    }
}
