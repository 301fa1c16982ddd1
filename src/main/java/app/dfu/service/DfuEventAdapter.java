package app.dfu.service;

/**
 * What DfuBroadcastReceiver hands on from the DFU service of one device; each method does nothing
 * until a listener overrides it.
 */
public abstract class DfuEventAdapter {
    public void onProgressChanged(String deviceAddress, int percent) {
    }

    public void onDfuCompleted(String deviceAddress) {
    }

    public void onDfuAborted(String deviceAddress) {
    }

    public void onError(String deviceAddress, String message) {
    }
}
