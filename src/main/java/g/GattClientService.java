package g;

import android.util.Log;

/**
 * A GATT client that runs one operation at a time; TagGattCallback's mode 1 reports to it. A
 * thread waiting on lock is woken after each connection or discovery step.
 */
public class GattClientService {
    public static final String TAG = "GattClient";

    public final Object lock = new Object();
    public String deviceAddress;
    public volatile GattOperation operation;
    /**
     * 0 disconnected, -2 connected, -3 services discovered.
     */
    public volatile int connectionState;
    public volatile int error;

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public void log(int level, String message) {
        Log.d(TAG, level + ": " + message);
    }

    public void waitFor(long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
