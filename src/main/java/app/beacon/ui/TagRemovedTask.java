package app.beacon.ui;

import java.util.ArrayList;

import bluetooth.BleListener;
import update.BleUtils;

/**
 * Posted on the main thread by ScanTask for a tag that was not seen for the controller's expiry
 * time: tells every listener it is gone.
 */
public final class TagRemovedTask implements Runnable {
    public final String address;

    public TagRemovedTask(String address) {
        this.address = address;
    }

    @Override
    public final void run() {
        for (BleListener listener : new ArrayList<BleListener>(BleUtils.controller.listeners)) {
            listener.onTagRemoved(address);
        }
    }
}
