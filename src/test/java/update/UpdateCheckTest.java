package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import app.beacon.ui.BackgroundTask;
import cn.dalbenor.beacon.R;
import cn.dalbenor.joywaybeacon.MainActivity;
import stub.UpdateServer;
import testing.Engine;

/**
 * The app's self-update check against the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    HttpServer server;
    MainActivity activity;
    String base;

    @Before
    public void setUp() throws Exception {
        activity = Engine.startDeviceList();
        // Port 0 asks the OS for a free port; base records the one chosen.
        server = UpdateServer.start(0, Paths.get("stubs/servers/update"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the dialog record so getLatestAlertDialog returns only dialogs from this test;
        // the tests asserting null rely on it.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Engine.reset();
        // Locale.setDefault is process-wide, so the Chinese locale test would otherwise leak into
        // later tests.
        Locale.setDefault(Locale.US);
    }

    /** Runs the check onStart starts, against the given XML URL. */
    void check(String url) throws InterruptedException {
        UpdateManager manager = activity.updateChecker;
        manager.xmlDataUrl = url;
        // Runs the BackgroundTask the activity starts, on a fresh thread. join makes the HTTP work
        // finish before the looper runs.
        Thread thread = new Thread(new BackgroundTask(3, manager, manager));
        thread.start();
        thread.join();
        // Results the task posted to the main looper, such as the offer dialog, run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server folder holding one version file. */
    static Path folderWith(String xml) throws Exception {
        // A new temporary folder for each call, left behind after the test.
        Path folder = Files.createTempDirectory("update");
        Files.writeString(folder.resolve("v.xml"), xml);
        return folder;
    }

    static String xml(int versionCode, String apkUrl) {
        // Only version_code and apk_url vary; the other elements are fixed.
        return "<update><apk_name>BeaconApp</apk_name><version_code>" + versionCode + "</version_code><version_name>x</version_name>"
                + "<apk_url>" + apkUrl + "</apk_url><description_en>en</description_en><description_cn>cn</description_cn></update>";
    }

    @Test
    public void aNewerVersionIsOfferedAndLaterClosesTheDialog() throws Exception {
        check(base + "/BeaconApp.xml");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.auto_update_app_dlg_title), shadowOf(dialog).getTitle().toString());
        // The message shows versions as name(code): installed 1.0(1), offered 1.1(2).
        assertEquals(String.format(activity.getString(R.string.auto_update_app_dlg_msg), "1.0(1)", "1.1(2)", "Faster scanning."),
                shadowOf(dialog).getMessage().toString());
        // The negative button is the later choice; after idle the dialog must be gone.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSameVersionOffersNothing() throws Exception {
        server.stop(0);
        // Code 1 equals the installed 1.0(1), so no dialog is expected and the APK URL is never
        // fetched.
        server = UpdateServer.start(0, folderWith(xml(1, "none")));
        check("http://127.0.0.1:" + server.getAddress().getPort() + "/v.xml");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsTheApkAndAsksAndroidToInstallIt() throws Exception {
        check(base + "/BeaconApp.xml");
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.auto_update_app_dlg_updating_progress_title), shadowOf(progress).getTitle().toString());
        assertNotNull(progress.findViewById(R.id.update_progress));

        Intent[] install = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, since each
        // getNextStartedActivity call consumes one.
        Engine.await("the install request", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is handed over as a content URI under the app's file provider, not as a file
        // path.
        assertEquals("content://cn.dalbenor.beacon.fileprovider/download/BeaconApp.apk", install[0].getData().toString());
        // The file in the download folder must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/servers/update/BeaconApp.apk")),
                Files.readAllBytes(new File(BleUtils.getDownloadDir(), "BeaconApp.apk").toPath()));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Announces 4096 bytes but sends 1024, then blocks on the latch, so the download is caught
        // midway.
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                cancelled.await();
                out.write(new byte[3072]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The folder under target is reused between runs; writeString overwrites the old file.
        Files.writeString(Files.createDirectories(Paths.get("target/update-slow")).resolve("v.xml"), xml(2, base + "/slow.apk"));
        HttpServer versions = UpdateServer.start(0, Paths.get("target/update-slow"));
        check("http://127.0.0.1:" + versions.getAddress().getPort() + "/v.xml");
        // This server only served the version file; the APK comes from base.
        versions.stop(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File apk = new File(BleUtils.getDownloadDir(), "BeaconApp.apk");
        // Waits until the first kilobyte is on disk, so the cancel hits a running download.
        Engine.await("the first bytes", () -> apk.length() > 0);

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel click, so the handler can finish; the file must still
        // stay short of 4096 bytes.
        cancelled.countDown();

        Engine.await("the download to stop", () -> !((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).isShowing());
        // No install intent may follow a cancelled download.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(apk.length() < 4096);
    }

    @Test
    public void anUnreachableServerOrABadFileOffersNothingAndTheScreenGoesOn() throws Exception {
        // Port 1 refuses the connection; the test pins the toast text that follows.
        check("http://127.0.0.1:1/BeaconApp.xml");
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Need to add android:usesCleartextTraffic"));
        server.stop(0);
        // A truncated version file must neither crash the check nor offer anything.
        server = UpdateServer.start(0, folderWith("<update><version_code>"));
        check("http://127.0.0.1:" + server.getAddress().getPort() + "/v.xml");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.scanButton.performClick();
        // The scan button still responds, so the screen kept working after both failures.
        assertEquals("STOP", activity.scanButton.getText().toString());
    }

    @Test
    public void onlyChineseChinaGetsTheChineseDescription() throws Exception {
        // SIMPLIFIED_CHINESE is zh_CN and TRADITIONAL_CHINESE is zh_TW, which gets English, so the
        // country decides and not only the language.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        check(base + "/BeaconApp.xml");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("扫描更快。"));

        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        check(base + "/BeaconApp.xml");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Faster scanning."));
    }
}
