/*
 * Exercises MainActivity, the device list, together with the shared BleUtils controller.
 * Engine.startDeviceList opens the list and Adverts.see feeds sightings to the controller. Rows
 * appear asynchronously, so tests wait for them with Engine.await. The row helper renders a row
 * through the adapter so its views can be read. The tests cover starting and leaving the list, the
 * scan button, the RSSI and name filters, clearing, expiry of unseen tags, and how the connect
 * button's password dialog picks a screen from the name prefix.
 */
package cn.dalbenor.joywaybeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimerTask;

import cn.dalbenor.beacon.R;
import testing.Adverts;
import testing.Engine;
import testing.Recorder;
import update.BleUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void startShowsTheDeviceListAndStartsTheEngine() {
        MainActivity activity = Engine.startDeviceList();

        assertEquals(View.VISIBLE, activity.deviceList.getVisibility());
        assertEquals("0", activity.deviceCountText.getText().toString());
        assertEquals("SCAN", activity.scanButton.getText().toString());
        // After start the controller has a scan config and the activity is one of its listeners.
        assertNotNull(BleUtils.controller.scanConfig);
        assertTrue(BleUtils.controller.listeners.contains(activity));
    }

    @Test
    public void leavingTheListStopsItsRefreshAndItsEvents() {
        // Permissions are granted before the activity is built by hand here.
        Engine.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.pause().stop().destroy();

        assertFalse(BleUtils.controller.listeners.contains(controller.get()));
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // this shows destroy cancelled the refresh timer.
        assertThrows(IllegalStateException.class, () -> controller.get().timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void scanStartsTheStateMachineScanAndStopEndsIt() {
        MainActivity activity = Engine.startDeviceList();

        activity.scanButton.performClick();
        assertEquals("STOP", activity.scanButton.getText().toString());
        // Scanning sets scanRemaining to -1, and the adapter's LE callback list must then hold the
        // controller's callback. Stop empties that list once scanning has ended.
        assertEquals(-1L, BleUtils.controller.scanConfig.scanRemaining);
        Engine.await("scan", () -> shadowOf(BleUtils.controller.adapter).getLeScanCallbacks().contains(BleUtils.controller.scanCallback));

        activity.scanButton.performClick();
        assertEquals("SCAN", activity.scanButton.getText().toString());
        Engine.await("stop", () -> !BleUtils.controller.scanning);
        assertTrue(shadowOf(BleUtils.controller.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void sightingsAreListedWithTheirModelAndBeaconData() {
        MainActivity activity = Engine.startDeviceList();

        // A plain advert, an iBeacon and an Eddystone URL; rows follow the order of sighting.
        Adverts.see("AA:00:00:00:00:01", "JW1400A-7", -50, Adverts.plain());
        Adverts.see("AA:00:00:00:00:02", "DALBENOR", -60, Adverts.iBeacon(5, 1000, 2000, -59));
        Adverts.see("AA:00:00:00:00:03", "EDDY", -70, Adverts.eddystoneUrl(3, new byte[]{'a', 'b', 7}));
        Engine.await("three rows", () -> "3".equals(activity.deviceCountText.getText().toString()));

        View plain = row(activity, 0);
        assertEquals("JW1400A-7", text(plain, R.id.tv_basic_name));
        assertEquals("AA:00:00:00:00:01", text(plain, R.id.tv_basic_mac));
        assertEquals("-50 dBm", text(plain, R.id.tv_basic_rssi));
        // Only the " ms" suffix of the interval text is checked.
        assertTrue(text(plain, R.id.tv_basic_txInterval).endsWith(" ms"));
        assertEquals("Anti-lost alarm tag.", text(plain, R.id.tv_basic_model));
        assertEquals(View.GONE, plain.findViewById(R.id.rl_ibeacon_info).getVisibility());

        View beacon = row(activity, 1);
        // A DALBENOR name with an iBeacon advert shows the beacon details; the plain and Eddystone
        // rows hide them.
        assertEquals("iBeacon in configure mode.", text(beacon, R.id.tv_basic_model));
        assertEquals(View.VISIBLE, beacon.findViewById(R.id.rl_ibeacon_info).getVisibility());
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", text(beacon, R.id.tv_ibeacon_uuid_value));
        assertEquals("1000", text(beacon, R.id.tv_ibeacon_major_value));
        assertEquals("2000", text(beacon, R.id.tv_ibeacon_minor_value));
        assertEquals("-59 dBm", text(beacon, R.id.tv_ibeacon_rssi_at_one_meter_value));

        View eddystone = row(activity, 2);
        assertEquals("EDDY", text(eddystone, R.id.tv_basic_name));
        assertEquals(View.GONE, eddystone.findViewById(R.id.rl_ibeacon_info).getVisibility());
    }

    @Test
    public void filtersKeepOnlyStrongAndMatchingNames() {
        MainActivity activity = Engine.startDeviceList();

        // Progress 70 becomes a -70 dBm floor.
        activity.rssiSeekBar.setProgress(70);
        assertEquals("-70", activity.rssiValueText.getText().toString());
        activity.nameFilterEdit.setText("ab");
        // XAB1 matches "ab" ignoring case but -80 is under the floor. xab2 passes both checks, ZZZ
        // fails the name check, and the nameless tag has no name to match. Only 02 is listed, yet
        // the registry holds all four, so the filters shape the list, not the tracking.
        Adverts.see("AA:00:00:00:00:01", "XAB1", -80, Adverts.plain());
        Adverts.see("AA:00:00:00:00:02", "xab2", -60, Adverts.plain());
        Adverts.see("AA:00:00:00:00:03", "ZZZ", -60, Adverts.plain());
        Adverts.see("AA:00:00:00:00:04", null, -60, Adverts.plain());
        Engine.await("sightings", () -> BleUtils.controller.session.registry.tags.size() == 4);
        assertEquals(List.of("AA:00:00:00:00:02"), activity.deviceAdapter.devices);

        // Checking no-name disables the text filter. Re-sighting then gives the nameless 04 a row
        // after 02, while ZZZ still gets none.
        activity.noNameFilterBox.setChecked(true);
        assertFalse(activity.nameFilterEdit.isEnabled());
        Adverts.see("AA:00:00:00:00:03", "ZZZ", -60, Adverts.plain());
        Adverts.see("AA:00:00:00:00:04", null, -60, Adverts.plain());
        Engine.await("no-name sighting", () -> activity.deviceAdapter.devices.size() == 2);
        assertEquals("AA:00:00:00:00:04", activity.deviceAdapter.devices.get(1));
    }

    @Test
    public void clearEmptiesTheListAndDropsDisconnectedTags() {
        MainActivity activity = Engine.startDeviceList();
        Adverts.see("AA:00:00:00:00:01", "JW1405B", -50, Adverts.plain());
        Engine.await("one row", () -> "1".equals(activity.deviceCountText.getText().toString()));

        // Clear also drops the tags from the registry; none of them is connected here.
        activity.clearButton.performClick();

        assertTrue(activity.deviceAdapter.devices.isEmpty());
        assertTrue(BleUtils.controller.session.registry.tags.isEmpty());
        Engine.await("counter", () -> "0".equals(activity.deviceCountText.getText().toString()));
    }

    @Test
    public void aTagUnseenForTheExpiryTimeIsReportedRemoved() {
        Engine.startDeviceList();
        Recorder recorder = new Recorder();
        BleUtils.setListenerEnabled(recorder, true);
        // A 100 ms expiry lets a single sighting be reported as removed to the listener registered
        // through setListenerEnabled.
        BleUtils.controller.expiryMs = 100;

        Adverts.see("AA:00:00:00:00:09", "JW1409B", -50, Adverts.plain());

        Engine.await("removal", () -> recorder.calls.contains("removed:AA:00:00:00:00:09"));
    }

    @Test
    public void connectAsksThePasswordAndOpensTheScreenForTheModel() {
        MainActivity activity = Engine.startDeviceList();
        // Scanning is switched on so the test can check that connecting stops it.
        activity.scanButton.performClick();
        Adverts.see("AA:00:00:00:00:05", "JWBeacon-5", -50, Adverts.plain());
        Engine.await("one row", () -> activity.deviceAdapter.getCount() == 1);

        row(activity, 0).findViewById(R.id.bn_basic_connect).performClick();
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancel starts no screen and leaves scanning on.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("STOP", activity.scanButton.getText().toString());

        row(activity, 0).findViewById(R.id.bn_basic_connect).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Password:", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(" 123456 ");
        // The " 123456 " typed here reaches the screen as "123456", so the password is trimmed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_JWBeacon.class.getName(), intent.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:05", intent.getStringExtra("MAC"));
        assertEquals("123456", intent.getStringExtra("PASSWORD"));
        // Opening the screen stops the scan: the button reads SCAN again and scanRemaining is 0.
        assertEquals("SCAN", activity.scanButton.getText().toString());
        assertEquals(0L, BleUtils.controller.scanConfig.scanRemaining);
    }

    @Test
    public void theNamePrefixPicksTheDeviceScreen() {
        MainActivity activity = Engine.startDeviceList();
        // Names pick screens by prefix. T-Sensor, G-Sensor and JW1600G2 get no dialog at all,
        // while STGBLE and an unknown name like "Other" go to the JWBeacon screen.
        String[][] cases = {
                {"JW1401GW-1", Activity_JW1401GW.class.getName()}, {"JW1401GU-1", Activity_JW1401GU.class.getName()},
                {"DALBENOR", Activity_iBeacon.class.getName()}, {"STGBLE-3", Activity_JWBeacon.class.getName()},
                {"Other", Activity_JWBeacon.class.getName()}, {"T-Sensor", null}, {"G-Sensor", null}, {"JW1600G2", null}};
        for (int i = 0; i < cases.length; i++) {
            // i runs 0..7, so the last MAC group stays two characters long.
            String mac = "AA:00:00:00:01:0" + i;
            Adverts.see(mac, cases[i][0], -50, Adverts.plain());
            int index = i;
            Engine.await(cases[i][0], () -> activity.deviceAdapter.getCount() == index + 1);
            // Clearing earlier dialogs makes a missing dialog read as null instead of the previous
            // case's dialog.
            ShadowAlertDialog.reset();
            row(activity, i).findViewById(R.id.bn_basic_connect).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (cases[i][1] == null) {
                assertNull(cases[i][0], dialog);
                continue;
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(cases[i][0], cases[i][1], intent.getComponent().getClassName());
            assertEquals(mac, intent.getStringExtra("MAC"));
        }
    }

    static View row(MainActivity activity, int position) {
        // A fresh FrameLayout parent and a null convertView make getView inflate a new row on
        // every call.
        ViewGroup parent = new FrameLayout(activity);
        return activity.deviceAdapter.getView(position, null, parent);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
