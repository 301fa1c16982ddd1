package bluetooth;

import java.util.ArrayList;

public final class ScanNotifier implements Runnable {
    public final int kind;
    public final byte[] data;
    public final String name;
    public final TagBleController owner;
    public final String address;

    public ScanNotifier(TagBleController tagBleController, String address, byte[] data, String name, int kind) {
        this.kind = kind;
        this.owner = tagBleController;
        this.address = address;
        this.data = data;
        this.name = name;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String address = this.address;
        TagBleController tagBleController = this.owner;
        switch (kind) {
            case 0:
                for (BleListener bleListener : (ArrayList<BleListener>) tagBleController.listeners) {
                    bleListener.onDeviceEvent(address);
                }
                break;
            default:
                for (BleListener bleListener : (ArrayList<BleListener>) tagBleController.listeners) {
                    bleListener.onDataReceived(address, this.name, this.data);
                }
                break;
        }
    }
}
