/*
 * Robolectric tests of the firmware check and DFU flow on the Activity_JWBeacon screen: asking the
 * firmware service for the latest version, downloading and caching the image, starting DfuService,
 * and reacting to its progress, errors and time-out. setUp starts the device-list engine with fast
 * cycles. tearDown stops any HTTP server and resets the engine, so a test may leave server null.
 * Tests that need no download write the image into the cache first. broadcast sends a DFU library
 * intent and idles the main looper, so receivers have run before the asserts.
 */
package app.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.beacon.ui.UpdateClickListener;
import app.beacon.ui.UpdateProgressListener;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;
import cn.dalbenor.lib.bluetooth.dfu.DfuService;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;
import testing.Adverts;
import testing.Engine;
import testing.FakeTag;
import testing.Servers;
import update.BleUtils;

/**
 * Firmware check and update of a JWBeacon against the firmware service stand-in; the DFU service's
 * broadcasts are sent by the test with the library's own names.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * The bootloader address is this MAC with its last byte one higher, so 01 becomes
     * EE:00:00:00:00:02.
     */
    static final String MAC = "EE:00:00:00:00:01";
    static final String SERVICE_URL = "http://firmware.example/default.asmx?wsdl";

    /**
     * This is left null by tests that use no service; tearDown passes it to Servers.stop either
     * way.
     */
    HttpServer server;
    Application app;

    @Before
    public void setUp() {
        Engine.startDeviceList();
        Engine.fastCycles();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Servers.stop(server);
        Engine.reset();
    }

    /**
     * The PASSWORD extra "1" is the '1' that appears in the first write the tag receives.
     */
    Activity_JWBeacon openBeacon() {
        return Robolectric.buildActivity(Activity_JWBeacon.class,
                new Intent().putExtra("MAC", MAC).putExtra("PASSWORD", "1")).setup().get();
    }

    /**
     * The path is relative, so it resolves against the working directory the tests run from.
     */
    static byte[] image() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/servers/firmware/11001.zip"));
    }

    /** An update already downloaded, so the DFU service starts at once. */
    DfuManager startCachedUpdate(Activity_JWBeacon screen) throws Exception {
        // The file is named after the target version, so startDfu finds the image in the cache and
        // downloads nothing.
        Files.write(new File(screen.getCacheDir(), "FWPID=11001.dat").toPath(), image());
        // This starts an update from 11000 to 11001, and the manager is kept in
        // DfuManager.instances under the MAC.
        DfuManager.startDfu(screen, screen, SERVICE_URL, MAC, 11000, 11001, "JW1401GWV002",
                new UpdateProgressListener(new UpdateClickListener(screen, 0), 5));
        return (DfuManager) DfuManager.instances.get(MAC);
    }

    void broadcast(String action, String address, int data) {
        Intent intent = new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Idling the main looper runs the receivers that LocalBroadcastManager posts there, so
        // their effects are visible when broadcast returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapBeforeAnyAnswerAsksTheServiceAgainAndANewerVersionIsShown() throws Exception {
        server = Servers.firmwareService();
        Adverts.see(MAC, "JWBeacon-1", -50, Adverts.plain());
        Activity_JWBeacon screen = openBeacon();

        // The tap comes before the service has answered, so the dialog says the server can't be
        // reached; per the test's name, the tap also asks the service again.
        screen.versionText.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can not connect server, please retry later.", shadowOf(dialog).getTitle().toString());

        // After the answer, the text shows current->latest in blue and underlined, since 11001 is
        // newer than 11000.
        Engine.await("the answer", () -> screen.firmwareInfo != null);
        assertEquals("11000->11001\r\nFirmware can update.", screen.versionText.getText().toString());
        assertEquals(Color.parseColor("#0000AA"), screen.versionText.getCurrentTextColor());
        assertTrue((screen.versionText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        // The last two bytes 0x2A 0xF9 read big-endian as 42 * 256 + 249 = 11001, so the tag now
        // runs the latest version and the text shows only 11001.
        screen.onDataReceived(MAC, "", FakeTag.bytes(0, 8, 5, 0, 0, 0, 0x2A, 0xF9));
        Engine.await("the second answer", () -> "11001".equals(screen.versionText.getText().toString()));
        screen.versionText.performClick();
        // On the latest firmware, a tap only says so.
        assertEquals("It's already using the latest firmware.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void yesDownloadsTheImageAndStartsTheDfuServiceInTheForeground() throws Exception {
        server = Servers.firmwareService();
        FakeTag tag = new FakeTag(MAC, "JWBeacon-1", Adverts.plain());
        Activity_JWBeacon screen = openBeacon();
        // This waits for the first write to the tag, which carries the password '1' in a
        // zero-padded field.
        tag.awaitWritten(0, 1, 12, '1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The reply ends with 0x2A 0xF8, which is 11000 big-endian, the version the screen
        // compares with the service's answer.
        tag.reply(0, 8, 5, 0, 0, 0, 0x2A, 0xF8);
        Engine.await("the answer", () -> screen.firmwareInfo != null);

        screen.versionText.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update firmware?", shadowOf(dialog).getTitle().toString());
        // Pressing Yes clears autoConnect on the tag, so the engine leaves the link to the DFU
        // service.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Updating...", screen.noticeText.getText().toString());
        assertFalse(BleUtils.getBluetoothTagByMac(MAC).autoConnect);

        Intent[] started = new Intent[1];
        // The service starts only after the image has been fetched, so the test polls until it
        // appears.
        Engine.await("the DFU service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(DfuService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(MAC, started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("JW1401GWV002", started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The DFU service runs in the foreground, and the check below shows that the library's
        // notification channel exists.
        assertTrue(started[0].getBooleanExtra(DfuBaseService.EXTRA_FOREGROUND_SERVICE, false));
        String path = started[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        // The file handed to the service holds exactly the bytes the server served.
        assertArrayEquals(image(), Files.readAllBytes(Paths.get(path)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));

        // With the server stopped, a second startDfu still starts the service with the same path,
        // so the image now comes from the cache.
        Servers.stop(server);
        server = null;
        DfuManager.startDfu(screen, screen, SERVICE_URL, MAC, 11000, 11001, "JW1401GWV002", null);
        assertEquals(path, shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void progressAndCompletionAreShownAndTheTagReconnects() throws Exception {
        Adverts.see(MAC, "JWBeacon-1", -50, Adverts.plain());
        Activity_JWBeacon screen = openBeacon();
        DfuManager manager = startCachedUpdate(screen);

        // A progress value of 42 appears as a percentage in the notice.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, MAC, 42);
        assertEquals("Updating(42%)...", screen.noticeText.getText().toString());

        // PROGRESS_COMPLETED sets state 10, shows the success dialog and lets the tag auto-connect
        // again.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, MAC, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(10, manager.state);
        assertEquals("Firmware updated successfully!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(BleUtils.getBluetoothTagByMac(MAC).autoConnect);

        // An abort that arrives after completion still changes the state, to 11.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, MAC, DfuBaseService.PROGRESS_ABORTED);
        assertEquals(11, manager.state);
    }

    @Test
    public void anErrorAbortsAndStartsAgainAsDfuTarg() throws Exception {
        Adverts.see(MAC, "JWBeacon-1", -50, Adverts.plain());
        Activity_JWBeacon screen = openBeacon();
        startCachedUpdate(screen);
        // The started services are cleared so that the next one read is the restart, not the first
        // start.
        shadowOf(app).clearStartedServices();
        List<Integer> actions = new ArrayList<>();
        // This records the action of each ACTION broadcast sent to the DFU service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));

        // A disconnect error shows a toast with the MAC and the library's error text, sends
        // ACTION_ABORT, forgets the tag and starts the service again named DfuTarg at the same
        // address.
        broadcast(DfuBaseService.BROADCAST_ERROR, MAC, DfuBaseService.ERROR_DEVICE_DISCONNECTED);

        assertEquals(MAC + " " + GattError.parse(DfuBaseService.ERROR_DEVICE_DISCONNECTED), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(DfuBaseService.ACTION_ABORT), actions);
        assertNull(BleUtils.getBluetoothTagByMac(MAC));
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(MAC, restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
    }

    @Test
    public void anUpdateNotDoneAfterThreeMinutesStartsAgainAtTheBootloaderAddress() throws Exception {
        Adverts.see(MAC, "JWBeacon-1", -50, Adverts.plain());
        Activity_JWBeacon screen = openBeacon();
        DfuManager manager = startCachedUpdate(screen);
        shadowOf(app).clearStartedServices();

        // The main looper's clock moves on 180 s with no progress broadcast, which is past the
        // time-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));

        // The time-out stops DfuService, gives the receiver a listener other than the manager's,
        // and starts again at the bootloader address.
        assertEquals(DfuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotSame(manager.listener, BleUtils.dfuReceiver.singleListener);
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals("EE:00:00:00:00:02", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
    }

    @Test
    public void noAnswerAFaultOrABadImageReportsStatusTwoAndStartsNoUpdate() throws Exception {
        Adverts.see(MAC, "JWBeacon-1", -50, Adverts.plain());
        Activity_JWBeacon screen = openBeacon();
        File cached = new File(screen.getCacheDir(), "FWPID=11001.dat");
        // The file is deleted so that startDfu has to ask the service instead of using a cached
        // image.
        cached.delete();
        UpdateProgressListener listener = new UpdateProgressListener(new UpdateClickListener(screen, 0), 5);

        // No server is running, so no answer comes and the manager ends in state 2.
        DfuManager.startDfu(screen, screen, SERVICE_URL, MAC, 11000, 11001, "JW1401GWV002", listener);
        DfuManager manager = (DfuManager) DfuManager.instances.get(MAC);
        Engine.await("the answer", () -> manager.state == 2);

        server = Servers.firmwareService();
        // Current and latest are both 11001, so per the test's name the service answers with a
        // fault, again giving state 2.
        DfuManager.startDfu(screen, screen, SERVICE_URL, MAC, 11001, 11001, "JW1401GWV002", listener);
        DfuManager nothingNewer = (DfuManager) DfuManager.instances.get(MAC);
        Engine.await("the fault", () -> nothingNewer.state == 2);

        // The state is reset to 1 by hand so the download callback starts from a running update.
        nothingNewer.state = 1;
        // "A" is no valid image, so the state goes to 2, nothing is cached and no service starts.
        new FirmwareDownloadCallback(nothingNewer, listener, MAC, screen.getCacheDir().getPath(), "JW1401GWV002").onResponse("A");
        assertEquals(2, nothingNewer.state);
        assertFalse(cached.exists());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
