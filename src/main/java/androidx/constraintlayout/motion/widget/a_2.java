package androidx.constraintlayout.motion.widget;

import java.util.ArrayList;

import bluetooth.BleListener;
import update.BleUtils;

/**
 * Posted on the main thread by ScanTask for a tag that was not seen for the controller's expiry
 * time: tells every listener it is gone.
 */
public final class a_2 implements Runnable {
    public final int kind;
    public final Object source;
    public final String address;

    public a_2(int kind, Object source, String address) {
        this.kind = kind;
        this.source = source;
        this.address = address;
    }

    @Override
    public final void run() {
        for (BleListener listener : new ArrayList<BleListener>(BleUtils.controller.listeners)) {
            listener.onTagRemoved(address);
        }
    }
}
