/*
 * Robolectric tests of two firmware rules: which answers from the firmware service
 * VersionResponseHandler accepts, and how DfuBroadcastReceiver names an error broadcast. Each test
 * starts the device-list engine through the test helpers, and tearDown resets it so that no engine
 * state carries into the next test.
 */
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

        // A null answer is not accepted, and neither is one that has the name but only one field
        // after it, so firmwareInfo stays unset after both calls.
        handler.onResponse(null);
        handler.onResponse("JWBeacon;11001");
        assertNull(screen.firmwareInfo);

        // With 11001 in the first field, the version text becomes underlined.
        handler.onResponse("JWBeacon;11001|11000|OK");
        assertTrue((screen.versionText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        // x is no number, so the version falls back to 11000, the publish id the handler was made
        // with; that matches the screen's 11000, so the text shows 11000 and is not underlined.
        handler.onResponse("JWBeacon;x|11000|OK");
        assertEquals(11000, screen.firmwareInfo.version);
        assertEquals("11000", screen.versionText.getText().toString());
        assertEquals(0, screen.versionText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
    }

    @Test
    public void theReceiverNamesAnErrorByItsType() {
        List<String> log = new ArrayList<>();
        DfuBroadcastReceiver receiver = new DfuBroadcastReceiver();
        // The receiver is built by hand with an empty listener map and one single listener that
        // records each error message it is given.
        receiver.listeners = new HashMap<>();
        receiver.singleListener = new DfuEventAdapter() {
            public void onError(String address, String message) {
                log.add(message);
            }
        };
        // Each row holds an error type and its code: a communication-state error 8, a remote error
        // with the secure bit and code 5, and a communication error 8.
        int[][] errors = {{DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE, 8},
                {DfuBaseService.ERROR_TYPE_DFU_REMOTE, DfuBaseService.ERROR_REMOTE_TYPE_SECURE | 5}, {DfuBaseService.ERROR_TYPE_COMMUNICATION, 8}};
        for (int[] error : errors) {
            receiver.onReceive(null, new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "A")
                    .putExtra(DfuBaseService.EXTRA_DATA, error[1]).putExtra(DfuBaseService.EXTRA_ERROR_TYPE, error[0]));
        }

        // The same code 8 gives a different name depending on the error type it comes with.
        assertEquals(List.of("GATT CONN TIMEOUT", "INVALID OBJECT", "GATT INSUF AUTHORIZATION"), log);
    }
}
