/*
 * Exercises the beacon tool's activities end to end. Engine.startBeaconTool starts the app and its
 * engine, Adverts.see injects advertisements, and FakeTag gives a connectable tag that records the
 * writes it receives. The tests read adapters, buttons, toasts, preferences and the clipboard.
 * Posted work and timers run on the Robolectric main looper, so idle and idleFor decide when they
 * happen. Engine.reset after each test clears the engine, which every screen reaches through
 * static BleUtils members.
 */
package cn.dalbenor.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bluetooth.TagBleController;
import cn.dalbenor.lib.CrashHandler;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;
import testing.Adverts;
import testing.Engine;
import testing.FakeTag;
import update.BleUtils;

/**
 * The beacon tool's screens on the engine, with Robolectric's Bluetooth shadows for beacons and
 * tags.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconToolTest {
    /**
     * A is the device each test acts on, and B is the one it is set against.
     */
    static final String A = "AB:00:00:00:00:01";
    static final String B = "AB:00:00:00:00:02";

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist before it is returned.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Records the scan events of tags. */
    static final class TagScans implements OnTagEventHandler {
        /**
         * Holds MACs in the order their scan events arrive; the other callbacks ignore their
         * events.
         */
        final List<String> seen = new ArrayList<>();

        public void onTagScanStatusChanged(TagScanEvent event) {
            seen.add(event.tagMac);
        }

        public void onTagConnectStatusChanged(String mac, TagConnectStatus before, TagConnectStatus now) {
        }

        public void onTagData(String mac, byte[] data, String text) {
        }

        public void onTagRssiChanged(String mac, int rssi, int average) {
        }

        public void onDataSentToTag(String mac, byte[] data, String text) {
        }
    }

    @Test
    public void theStartScreenOpensItsScreensStartsTheEngineOnceAndKeepsCrashes() throws Exception {
        // Installed before the app starts, so the crash handler the app sets up has an earlier
        // handler to pass crashes on to.
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Activity_Main main = Engine.startBeaconTool();
        TagBleController engine = BleUtils.controller;
        int[] buttons = {R.id.bn_scan_ibeacon, R.id.bn_config_ibeacon, R.id.bn_scan_eddystone, R.id.bn_config_eddystone};
        Class<?>[] screens = {Activity_ScanIBeacon.class, Activity_ConfigIBeacon.class, Activity_ScanEddystone.class, Activity_ConfigEddystone.class};
        // Each button must be visible and must start the matching screen, checked through the next
        // started intent.
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(main.findViewById(buttons[i]).isShown());
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // A second start screen must reuse the running engine rather than create another one.
        Robolectric.buildActivity(Activity_Main.class).setup();
        assertSame(engine, BleUtils.controller);
        TagScans scans = new TagScans();
        BT.listenTagEvent(scans, true);
        // Only A, named DALBENOR, reaches the listener; B's name OTHER is not reported.
        Adverts.see(A, "DALBENOR", -50, Adverts.plain());
        Adverts.see(B, "OTHER", -50, Adverts.plain());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(A), scans.seen);

        RuntimeException crash = new RuntimeException("boom");
        // Calling the current default handler directly writes one crash- file with the stack trace
        // into the files directory. It also hands the exception on to the earlier handler and
        // leaves the crash handler installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        File[] files = main.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, files.length);
        assertTrue(Files.readString(files[0].toPath()).contains("java.lang.RuntimeException: boom"));
        assertEquals(List.of(crash), handedOn);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void scanIBeaconListsStrongBeaconsDropsWeakAndLostOnesAndStopClears() {
        Engine.startBeaconTool();
        Activity_ScanIBeacon screen = open(Activity_ScanIBeacon.class);
        // Opening the screen starts a scan at once: the button reads Stop and scanRemaining is -1,
        // against 0 after Stop is pressed.
        assertEquals("Stop", screen._bnScan.getText().toString());
        assertEquals(-1L, BleUtils.controller.scanConfig.scanRemaining);
        // Progress 70 sets the filter to -70 dB, so B at -80 is left out and only A at -60 is
        // listed.
        screen._sbRssiFilter.setProgress(70);
        assertEquals("-70 db", screen._tvRssiFilter.getText().toString());

        Adverts.see(A, "B1", -60, Adverts.iBeacon(5, 1000, 2000, -59));
        Adverts.see(B, "B2", -80, Adverts.iBeacon(5, 1001, 2001, -59));
        Engine.await("the beacon", () -> screen._adapterBeaconList.getCount() == 1);
        assertEquals("1", screen._tvTotal.getText().toString());
        View row = screen._adapterBeaconList.getView(0, null, new FrameLayout(screen));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", text(row, R.id.tv_uuid));
        assertEquals("1000", text(row, R.id.tv_major));
        assertEquals("2000", text(row, R.id.tv_minor));
        assertEquals("-60", text(row, R.id.tv_tag_rssiValue));
        assertTrue(text(row, R.id.tv_interval).endsWith(" ms"));
        assertEquals(A, text(row, R.id.tv_mac));

        // A weaker sighting of A at -75 removes it and a -60 one brings it back. With no further
        // sightings, it drops out again after a while.
        Adverts.see(A, "B1", -75, Adverts.iBeacon(5, 1000, 2000, -59));
        Engine.await("the weaker beacon gone", () -> screen._adapterBeaconList.getCount() == 0);
        Adverts.see(A, "B1", -60, Adverts.iBeacon(5, 1000, 2000, -59));
        Engine.await("the beacon back", () -> screen._adapterBeaconList.getCount() == 1);
        Engine.await("the unseen beacon gone", () -> screen._adapterBeaconList.getCount() == 0);

        Adverts.see(A, "B1", -60, Adverts.iBeacon(5, 1000, 2000, -59));
        Engine.await("the beacon back", () -> screen._adapterBeaconList.getCount() == 1);
        screen._bnScan.performClick();
        assertEquals("Scan", screen._bnScan.getText().toString());
        assertEquals(0, screen._adapterBeaconList.getCount());
        assertEquals(0L, BleUtils.controller.scanConfig.scanRemaining);
    }

    @Test
    public void theFilterScreenLoadsAndSavesTheFilterAndOnlyBeaconsInsideItAreReported() {
        Engine.startBeaconTool();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Written before the screen opens, to show that the screen loads stored values into its
        // fields.
        app.getSharedPreferences("BEACON_SCAN_SETTING", 0).edit().putLong("_beacon_scan_filter_majorMax", 9).commit();
        Activity_ScanIbeaconFilterSettings filter = open(Activity_ScanIbeaconFilterSettings.class);
        assertEquals("9", filter._etMajorMax.getText().toString());

        filter._cbEnabled.setChecked(true);
        filter._etUUID.setText("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        filter._etMajorMin.setText("1000");
        filter._etMajorMax.setText("1000");
        filter._etMinorMin.setText("1");
        // An empty minor max fails the number check, so a toast appears and the screen stays open.
        filter._etMinorMax.setText("");
        filter._bnOK.performClick();
        assertEquals("Major and minor must be numbers!", ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());
        filter._etMinorMax.setText("5");
        filter._bnOK.performClick();
        assertTrue(filter.isFinishing());
        // The lowercase UUID typed in is saved as Adverts.UUID.
        assertEquals(Adverts.UUID, app.getSharedPreferences("BEACON_SCAN_SETTING", 0).getString("_beacon_scan_filter_uuid", null));

        Activity_ScanIBeacon scan = open(Activity_ScanIBeacon.class);
        // The filter keeps major 1000 with minors 1 to 5, so minor 5 is reported and minor 6 is
        // not. The extra 100 ms checks that B does not arrive late.
        Adverts.see(A, "IN", -50, Adverts.iBeacon(5, 1000, 5, -59));
        Adverts.see(B, "OUT", -50, Adverts.iBeacon(5, 1000, 6, -59));
        Engine.await("the beacon inside", () -> scan._adapterBeaconList.getCount() == 1);
        idleFor(100);
        assertEquals(A, ((cn.dalbenor.lib.bluetooth.iBeacon) scan._adapterBeaconList.getItem(0))._mac);
    }

    @Test
    public void copyPutsTheChosenFieldsOfEveryBeaconOnTheClipboard() {
        Engine.startBeaconTool();
        Activity_ScanIBeacon scan = open(Activity_ScanIBeacon.class);
        Adverts.see(A, "B1", -50, Adverts.iBeacon(5, 1, 2, -59));
        Adverts.see(B, "B2", -50, Adverts.iBeacon(5, 3, 4, -59));
        Engine.await("two beacons", () -> scan._adapterBeaconList.getCount() == 2);

        Activity_CopyIBeaconData copy = open(Activity_CopyIBeaconData.class);
        // With the UUID box unchecked, each line is the MAC, major and minor, each followed by
        // three spaces and the line ended by CRLF.
        copy._cbUUID.setChecked(false);
        copy._bnOK.performClick();

        String clip = copy.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains(A + "   1   2   \r\n"));
        assertTrue(clip, clip.contains(B + "   3   4   \r\n"));
        assertEquals(2, clip.split("\r\n").length);
        assertEquals("2 iBeacon info are copied, you can paste them into another app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanEddystoneListsTheFramesOfADeviceAndClearEmptiesTheList() {
        Engine.startBeaconTool();
        Activity_ScanEddystone screen = open(Activity_ScanEddystone.class);
        // The UID and URL frames of A merge into one row, while B at -110 is not counted.
        Adverts.see(A, null, -60, Adverts.eddystoneUid("00010203040506070809", "0A0B0C0D0E0F"));
        Adverts.see(A, null, -60, Adverts.eddystoneUrl(3, new byte[]{'g', 'o', 7}));
        Adverts.see(B, null, -110, Adverts.eddystoneUrl(3, new byte[]{'x', 7}));
        Engine.await("the device", () -> "1".equals(screen._tvTotal.getText().toString()));

        View row = screen._adapterEddystoneList.getView(0, null, new FrameLayout(screen));
        assertEquals("00010203040506070809", text(row, R.id.tv_uid_namespace));
        assertEquals("0A0B0C0D0E0F", text(row, R.id.tv_uid_instance));
        assertEquals("https://go.com", text(row, R.id.tv_url));
        assertEquals("RSSI = -60", text(row, R.id.tv_rssi));
        assertTrue(text(row, R.id.tv_interval).startsWith("Interval = "));

        screen._bnClearList.performClick();
        assertEquals("0", screen._tvTotal.getText().toString());
        assertEquals(0, screen._adapterEddystoneList.getCount());
    }

    /**
     * Writes the ranges the iBeacon config screen reads on open, with tx power -4 and the UUID
     * from Adverts.
     */
    static void saveIBeaconSettings(long majorMin, long majorMax, long minorMin, long minorMax) {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("BEACON_PARAM_SETTING", 0).edit()
                .putString("_uuid", Adverts.UUID).putLong("_majorMin", majorMin).putLong("_majorMax", majorMax)
                .putLong("_minorMin", minorMin).putLong("_minorMax", minorMax).putInt("_txPower", -4).commit();
    }

    /** Disconnect is tapped on A's row, which shows B before the delay ends: A is the tag released. */
    static void disconnectAsTheRowShowsAnotherTag(Activity screen, BaseAdapter tags, View row) {
        // B's sighting adds a second row, so the adapter can rebind the row to it.
        Adverts.see(B, "DALBENOR", -50, Adverts.plain());
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(R.id.bn_disconnect).performClick();
        // Passing row as the convertView rebinds that same view to B before the 5000 ms delay
        // ends.
        tags.getView(1, row, new FrameLayout(screen));
        idleFor(5000);
        assertFalse(BleUtils.getBluetoothTagByMac(A).autoConnect);
    }

    @Test
    public void configIBeaconScansConnectsConfiguresAndReleasesATag() {
        Engine.startBeaconTool();
        Engine.fastCycles();
        saveIBeaconSettings(1, 1, 5, 5);
        Activity_ConfigIBeacon screen = open(Activity_ConfigIBeacon.class);

        // The button stays disabled and reads Scanning until the 5000 ms below have passed.
        screen._bnScan.performClick();
        assertEquals("Scanning", screen._bnScan.getText().toString());
        assertFalse(screen._bnScan.isEnabled());
        FakeTag tag = new FakeTag(A, "DALBENOR", Adverts.plain());
        // B at -110 is not listed, so the list holds only A.
        Adverts.see(B, "DALBENOR", -110, Adverts.plain());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen._adapterTagList.getCount());
        idleFor(5000);
        assertEquals("Scan", screen._bnScan.getText().toString());
        assertTrue(screen._bnScan.isEnabled());

        View row = screen._adapterTagList.getView(0, null, new FrameLayout(screen));
        row.findViewById(R.id.bn_connect).performClick();
        Engine.await("the connection", tag::connected);
        row.findViewById(R.id.bn_config).performClick();
        // The range packet carries major 1 and minor 5 as two bytes each, and the tx power packet
        // carries -4 as 01 then 04. Seven writes in all reach the tag for one configuration.
        tag.awaitWritten(Adverts.hex("4D414A4F524D494E4F522B" + "00010005"));
        tag.awaitWritten(Adverts.hex("5458504F5745522B" + "0104"));
        assertEquals(7, tag.written.size());

        disconnectAsTheRowShowsAnotherTag(screen, screen._adapterTagList, row);
        Engine.await("the release", () -> !tag.connected());
    }

    @Test
    public void prevAndNextWalkTheMajorsAndMinorsOfTheSettings() {
        Engine.startBeaconTool();
        saveIBeaconSettings(1, 2, 5, 6);
        Activity_ConfigIBeacon screen = open(Activity_ConfigIBeacon.class);
        // The screen opens on the first pair. Next steps the minor first and then the major, from
        // 1/5 to 2/6, then shows LAST one. and disables Next at the end.
        assertEquals("1/5", screen._tvMajor.getText() + "/" + screen._tvMinor.getText());
        assertFalse(screen._bnPrev.isEnabled());
        String[] walk = {"1/6", "2/5", "2/6"};
        for (String step : walk) {
            screen._bnNext.performClick();
            assertEquals(step, screen._tvMajor.getText() + "/" + screen._tvMinor.getText());
        }
        assertEquals("LAST one.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen._bnNext.isEnabled());
        // Three Prev presses walk back to 1/5, show FIRST one. and disable Prev again.
        for (int i = 0; i < 3; i++) {
            screen._bnPrev.performClick();
        }
        assertEquals("1/5", screen._tvMajor.getText() + "/" + screen._tvMinor.getText());
        assertEquals("FIRST one.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen._bnNext.isEnabled());
        assertFalse(screen._bnPrev.isEnabled());
    }

    @Test
    public void configEddystoneWalksTheUrlsAndQueuesTheSixPackets() {
        Engine.startBeaconTool();
        Engine.fastCycles();
        Activity_ConfigEddystone screen = open(Activity_ConfigEddystone.class);
        // The first URL is beacon.example/0, and a second Prev at the first URL leaves it there.
        assertEquals("beacon.example/0", screen._tvUrl.getText().toString());
        screen.findViewById(R.id.bn_config_eddystone_next_url).performClick();
        assertEquals("beacon.example/1", screen._tvUrl.getText().toString());
        screen.findViewById(R.id.bn_config_eddystone_prev_url).performClick();
        screen.findViewById(R.id.bn_config_eddystone_prev_url).performClick();
        assertEquals("beacon.example/0", screen._tvUrl.getText().toString());

        screen._bnScan.performClick();
        FakeTag tag = new FakeTag(A, "DALBENOR", Adverts.plain());
        shadowOf(Looper.getMainLooper()).idle();
        View row = screen._adapterTagList.getView(0, null, new FrameLayout(screen));
        row.findViewById(R.id.bn_connect).performClick();
        Engine.await("the connection", tag::connected);
        row.findViewById(R.id.bn_config).performClick();
        // Config sends six packets to the tag, with the namespace first and the URL of the current
        // entry among them.
        tag.awaitWritten(Adverts.hex("55524C2B" + "626561636F6E2E6578616D706C652F30"));
        assertEquals(6, tag.written.size());
        assertArrayEquals(Adverts.hex("5549444E2B" + "00010203040506070809"), tag.written.get(0));
        disconnectAsTheRowShowsAnotherTag(screen, screen._adapterTagList, row);
    }

    @Test
    public void leavingAScreenStopsItsRefreshAndItsEvents() {
        Engine.startBeaconTool();
        ActivityController<Activity_ConfigIBeacon> iBeacons = Robolectric.buildActivity(Activity_ConfigIBeacon.class).setup();
        ActivityController<Activity_ConfigEddystone> eddystones = Robolectric.buildActivity(Activity_ConfigEddystone.class).setup();
        ActivityController<Activity_ScanEddystone> scan = Robolectric.buildActivity(Activity_ScanEddystone.class).setup();
        // Destroying each screen must remove its event listener and cancel its refresh timer.
        iBeacons.pause().stop().destroy();
        eddystones.pause().stop().destroy();
        scan.pause().stop().destroy();

        Adverts.see(A, "DALBENOR", -50, Adverts.plain());
        Adverts.see(B, null, -50, Adverts.eddystoneUrl(3, new byte[]{'g', 'o', 7}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, iBeacons.get()._adapterTagList.getCount());
        assertEquals(0, eddystones.get()._adapterTagList.getCount());
        // The Eddystone scan list is a static field, so it is read from the class after the
        // activity is gone.
        assertEquals(0, Activity_ScanEddystone._adapterEddystoneList.getCount());
        // java.util.Timer throws IllegalStateException when a task is scheduled after cancel,
        // which shows that each refresh timer was cancelled.
        for (java.util.Timer timer : new java.util.Timer[]{iBeacons.get()._timerRefreshList, eddystones.get()._timerRefreshList}) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0));
        }
    }
}
