package cn.dalbenor.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, for posting work to the UI thread.
 */
public class Handler_mainLooper extends Handler {
    static Handler_mainLooper _instance;

    Handler_mainLooper() {
        super(Looper.getMainLooper());
    }

    public static synchronized Handler_mainLooper sharedInstance() {
        if (_instance == null) {
            _instance = new Handler_mainLooper();
        }
        return _instance;
    }
}
