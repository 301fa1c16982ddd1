package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dfu.DfuManager;
import bluetooth.TagBleController;
import cn.dalbenor.beacon.Activity_ConfigEddystone;
import cn.dalbenor.beacon.Activity_ConfigIBeacon;
import cn.dalbenor.beacon.Activity_Main;
import cn.dalbenor.beacon.BeaconScanFilterSetting;
import cn.dalbenor.beacon.EddystoneConfigParamSettings;
import cn.dalbenor.joywaybeacon.MainActivity;
import cn.dalbenor.lib.CrashHandler;
import cn.dalbenor.lib.Handler_mainLooper;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamSetting;
import bluetooth.SendQueue;
import update.BleUtils;

/**
 * Test helpers: grants what the app asks for, waits on the engine's own timer threads while
 * running the main looper, and drops the static engine between tests.
 */
public final class Engine {
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.INTERNET);
    }

    /** Runs the main looper, its clock keeping pace with the engine's threads, until the condition holds; fails after twenty seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the device list, as its launcher entry does, and waits for the engine's scan. */
    public static MainActivity startDeviceList() {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the engine's scan", () -> BleUtils.controller.scanning);
        return activity;
    }

    /** Shortens the state machine's scan window, so it connects and sends within a fraction of a second. */
    public static void fastCycles() {
        BleUtils.controller.scanConfig.scanDuration = 100;
    }

    /** Starts the beacon tool, as its launcher entry does, and waits for the engine's scan. */
    public static Activity_Main startBeaconTool() {
        grantPermissions();
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
        await("the engine's scan", () -> BleUtils.controller.scanning);
        return activity;
    }

    public static void reset() {
        TagBleController controller = BleUtils.controller;
        if (controller != null) {
            controller.timer.cancel();
            controller.session.timer.cancel();
            if (controller.scanConfig != null) {
                controller.scanConfig.timer.cancel();
            }
        }
        if (MainActivity.instance != null) {
            MainActivity.instance.timer.cancel();
            MainActivity.instance = null;
        }
        if (BleUtils.dfuReceiver != null) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(BleUtils.dfuReceiver);
        }
        DfuManager.instances.clear();
        BleUtils.controller = null;
        BleUtils.dfuReceiver = null;
        resetBeaconTool();
        SendQueue.instance = null;
    }

    /** The beacon tool keeps its handlers, settings and crash handler in statics. */
    static void resetBeaconTool() {
        try {
            for (String list : new String[]{"_tagHandlers", "_beaconHandlers", "_eddystoneHandlers", "_tagNames", "_beaconFilters"}) {
                ((java.util.List<?>) field(BT.class, list).get(null)).clear();
            }
            Object crash = field(CrashHandler.class, "_instance").get(null);
            if (crash != null) {
                Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) field(CrashHandler.class, "_previous").get(crash));
            }
            // A config screen a test left open would go on redrawing its list into later tests.
            for (Class<?> screen : new Class<?>[]{Activity_ConfigIBeacon.class, Activity_ConfigEddystone.class}) {
                Object open = field(screen, "_instance").get(null);
                if (open != null) {
                    ((java.util.Timer) field(screen, "_timerRefreshList").get(open)).cancel();
                }
            }
            for (Class<?> single : new Class<?>[]{CrashHandler.class, Handler_mainLooper.class, iBeaconConfigParamSetting.class,
                    EddystoneConfigParamSettings.class, BeaconScanFilterSetting.class}) {
                field(single, "_instance").set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
