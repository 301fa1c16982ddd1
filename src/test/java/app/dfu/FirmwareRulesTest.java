package app.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.beacon.ui.UpdateProgressListener;
import app.dfu.service.DfuBroadcastReceiver;
import app.dfu.service.DfuEventAdapter;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;
import no.nordicsemi.android.dfu.DfuBaseService;
import testing.Adverts;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {
    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void theServiceAnswerNeedsTwoFieldsAndABadNumberFallsBackToThePublishId() {
        Engine.startDeviceList();
        Adverts.see("EE:00:00:00:00:01", "JWBeacon-1", -50, Adverts.plain());
        Activity_JWBeacon screen = Robolectric.buildActivity(Activity_JWBeacon.class,
                new Intent().putExtra("MAC", "EE:00:00:00:00:01")).setup().get();
        screen.firmwarePublishId = 11000;
        VersionResponseHandler handler = new VersionResponseHandler(11000, new UpdateProgressListener(screen, 4));

        handler.onResponse(null);
        handler.onResponse("JWBeacon;11001");
        assertNull(screen.firmwareInfo);

        handler.onResponse("JWBeacon;11001|11000|OK");
        assertTrue((screen.versionText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        handler.onResponse("JWBeacon;x|11000|OK");
        assertEquals(11000, screen.firmwareInfo.version);
        assertEquals("11000", screen.versionText.getText().toString());
        assertEquals(0, screen.versionText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
    }

    /** Writes down what the receiver hands on. */
    static final class Events extends DfuEventAdapter {
        final String name;
        final List<String> log;

        Events(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        public void onProgressChanged(String address, int percent) {
            log.add(name + " progress " + percent);
        }

        public void onDfuCompleted(String address) {
            log.add(name + " completed");
        }

        public void onDfuAborted(String address) {
            log.add(name + " aborted");
        }

        public void onError(String address, String message) {
            log.add(name + " error");
        }
    }

    static Intent intent(String action, String address, int data) {
        return new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, data);
    }

    @Test
    public void theReceiverPicksTheListenerByAddressAndTheEventByState() {
        List<String> log = new ArrayList<>();
        DfuBroadcastReceiver receiver = new DfuBroadcastReceiver();
        receiver.listeners = new HashMap<>();
        receiver.listeners.put("A", new Events("a", log));
        receiver.singleListener = new Events("single", log);
        String progress = DfuBaseService.BROADCAST_PROGRESS;

        receiver.onReceive(null, intent(progress, "A", 30));
        receiver.onReceive(null, intent(progress, "B", 40));
        receiver.onReceive(null, intent(progress, "B", DfuBaseService.PROGRESS_CONNECTING));
        receiver.onReceive(null, intent(progress, "B", DfuBaseService.PROGRESS_COMPLETED));
        receiver.onReceive(null, intent(progress, "A", DfuBaseService.PROGRESS_ABORTED));
        receiver.onReceive(null, intent(DfuBaseService.BROADCAST_ERROR, "B", DfuBaseService.ERROR_FILE_NOT_FOUND));
        receiver.singleListener = null;
        receiver.onReceive(null, intent(progress, "B", 50));

        assertEquals(List.of("a progress 30", "single progress 40", "single completed", "a aborted", "single error"), log);
    }
}
