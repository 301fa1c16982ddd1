package bluetooth;

/**
 * TagTask calls onStateChanged and onTagUpdated; TagEventTask calls onEvent.
 */
public interface  BleListener {
    void onDataReceived(String address,String text, byte[] data);
    void onTagUpdated(String address);
    void onTagRemoved(String address);
    void onStateChanged(String address,int state);
    void onEvent(TagEvent event);
    /** A write to the tag went out; ScanNotifier kind 0 echoes it. */
    default void onDeviceEvent(String address) {
    }

}
