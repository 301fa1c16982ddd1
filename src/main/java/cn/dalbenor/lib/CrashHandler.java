package cn.dalbenor.lib;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to a file in the app's files folder, then hands
 * the exception to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    static CrashHandler _instance;

    final Context _context;
    Thread.UncaughtExceptionHandler _previous;

    CrashHandler(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (_instance == null) {
            _instance = new CrashHandler(context);
        }
        return _instance;
    }

    public void register() {
        // Registering twice would make this handler its own predecessor.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            _previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        File file = new File(_context.getFilesDir(), "crash-" + System.currentTimeMillis() + ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("Thread: " + thread.getName());
            e.printStackTrace(out);
        } catch (IOException ignored) {
        }
        if (_previous != null) {
            _previous.uncaughtException(thread, e);
        }
    }
}
