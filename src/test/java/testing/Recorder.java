/*
 * Records each BleListener callback as one string in calls, in call order, so tests can compare
 * the engine's notifications as a list.
 */
package testing;

import java.util.ArrayList;
import java.util.List;

import bluetooth.BleListener;
import bluetooth.TagEvent;

/**
 * A BleListener that writes down what the engine tells it, one "call:address" line each.
 */
public final class Recorder implements BleListener {
    public final List<String> calls = new ArrayList<>();

    public void onDataReceived(String address, String name, byte[] data) {
        // Name and data are dropped; only the address is kept.
        calls.add("data:" + address);
    }

    public void onTagUpdated(String address) {
        calls.add("updated:" + address);
    }

    public void onTagRemoved(String address) {
        calls.add("removed:" + address);
    }

    public void onStateChanged(String address, int state) {
        // The state number comes before the colon: state 2 for AA gives state2:AA.
        calls.add("state" + state + ":" + address);
    }

    public void onEvent(TagEvent event) {
        calls.add("event:" + event.payload);
    }
}
