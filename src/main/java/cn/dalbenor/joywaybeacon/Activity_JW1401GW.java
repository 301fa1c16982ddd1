/*
 * Drives one gateway through a fixed exchange. When the tag reaches state 2, BackgroundTask kind 1
 * is posted, and the answer 00 02 01 00 triggers the parameter read with 00 03. Five parts then
 * fill parameterBuffer, and the last one fills the form, unlocks the screen and sends 00 07. Save
 * writes the block back, which 00 06 01 00 confirms.
 */
package cn.dalbenor.joywaybeacon;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.beacon.ui.BackgroundTask;
import app.beacon.ui.ButtonClickListener;
import app.beacon.ui.DeferredTask;
import app.beacon.ui.GwUpdateDialogListener;
import app.beacon.ui.MqttSpinnerListener;
import app.beacon.ui.UpdateProgressListener;

import app.dfu.DfuManager;
import app.dfu.FirmwareInfo;

import bluetooth.BleListener;
import bluetooth.BleTag;
import bluetooth.TagEvent;

import cn.dalbenor.beacon.R;
import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import update.BleUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Wi-Fi gateway screen, on the same protocol as Activity_JW1401GU: password check, the
 * 72-byte parameter block in 15-byte parts (the mode byte at 0x30 says whether the gateway only
 * speaks MQTT), Save in five parts, and the firmware publish id.
 */
public class Activity_JW1401GW extends AppCompatActivity implements BleListener, View.OnClickListener {

    // MAC and password
    public String mac;
    public String password;
    public FirmwareInfo firmwareInfo;

    // view references
    public TextView tv_title;
    public TextView tv_mac;
    public TextView versionText;
    public TextView tv_connectStatus;
    public Button bn_save;
    public EditText et_password;
    public Spinner mqttSpinner;
    public TextView noticeView;

    // parameters read from the gateway; empty until the first part arrives
    public final ArrayList<Byte> parameterBuffer = new ArrayList<>();

    /**
     * Shown until the gateway reports an id in a 00 08 05 answer.
     */
    public int firmwarePublishId = 5000;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_jw1401gw);

        tv_title = (TextView) this.findViewById(R.id.tv_jw1401gw_title);
        tv_mac = (TextView) this.findViewById(R.id.tv_jw1401gw_mac);
        versionText = (TextView) this.findViewById(R.id.tv_jw1401gw_fwpid_value);
        tv_connectStatus = (TextView) this.findViewById(R.id.tv_jw1401gw_connect_status);
        bn_save = (Button) this.findViewById(R.id.bn_jw1401gw_save);
        et_password = (EditText) this.findViewById(R.id.et_jw1401gw_password_for_mobile_to_connect_gateway);
        mqttSpinner = (Spinner) this.findViewById(R.id.spin_jw1401gw_protocol);
        noticeView = (TextView) this.findViewById(R.id.tv_jw1401gw_notice_for_waiting);

        // Notice for waiting, block touches until reading is done
        noticeView.setText("Reading parameters...");
        noticeView.setVisibility(View.VISIBLE);
        // This flag is cleared only when part 4 of the parameter block arrives in onDataReceived.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        bn_save.setOnClickListener(this);
        versionText.setOnClickListener(new ButtonClickListener(this, 2));
        mqttSpinner.setOnItemSelectedListener(new MqttSpinnerListener(this));

        Intent intent = getIntent();
        mac = intent.getStringExtra("MAC");
        password = intent.getStringExtra("PASSWORD");

        BleTag tag = BleUtils.getBluetoothTagByMac(mac);

        // A tag the engine no longer tracks shows no name, disconnected.
        tv_title.setText(tag != null ? tag.getDeviceName() : "");
        tv_mac.setText(mac);
        // 4 is none of 1, 2 or 3, so TagConnectStatus.of maps it to Disconnected.
        showConnectStatus(tag != null ? tag.state : 4);

        BleUtils.setListenerEnabled(this, true);
        BleUtils.setAutoConnect(mac, true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BleUtils.setAutoConnect(mac, false);
        BleUtils.setListenerEnabled(this, false);
    }

    public final void showConnectStatus(int status) {
        tv_connectStatus.setText(TagConnectStatus.of(status).name().toUpperCase());
        // Only 2 (Connected) is green; connecting and disconnecting show red, the same as
        // disconnected.
        if (status == 2) {
            tv_connectStatus.setTextColor(Color.parseColor("#00AA00"));
        } else {
            tv_connectStatus.setTextColor(Color.parseColor("#DD0000"));
        }
    }

    /**
     * Save: the block as read, with the edited password in its first 12 bytes and the chosen
     * protocol at 0x30, in five parts.
     */
    @Override
    public final void onClick(View v) {
        BleUtils.hideKeyboard(this);

        // copyOf pads with zeros to 72 bytes, so a Save made before the whole block was read still
        // sends five full parts, with the unread bytes sent as 0.
        byte[] parameter = Arrays.copyOf(ConvertEx.ByteListTobyteArray(parameterBuffer), 72);
        byte[] pwd = BleUtils.stringToBytes(et_password.getText().toString().trim());
        // The whole password field is cleared first, so a shorter new password leaves no bytes of
        // the old one; the copy below cuts a longer one to 12 bytes.
        Arrays.fill(parameter, 0, 12, (byte) 0);
        System.arraycopy(pwd, 0, parameter, 0, Math.min(pwd.length, 12));
        // The spinner position is stored as the mode byte as it is, the inverse of setSelection in
        // the read path.
        parameter[0x30] = (byte) mqttSpinner.getSelectedItemPosition();

        int i = 0;
        // Parts 0..3 carry 16 bytes each (block bytes 0..63) in 20-byte packets: 0, 0x05, 0x11,
        // the part id, then the data. Writes use 16-byte parts, although reads arrive in 15-byte
        // parts.
        for (; i < 4; i++) {
            byte[] buffer = new byte[20];
            buffer[1] = 0x05;
            buffer[2] = 0x11;
            buffer[3] = (byte) i;
            System.arraycopy(parameter, i * 16, buffer, 4, 16);
            BleUtils.sendCommand(mac, buffer);
        }
        // i is 4 after the loop, so the last packet is part 4: the remaining 8 bytes, 64..71, in a
        // 12-byte packet headed 0, 0x05, 0x09, 4.
        byte[] buffer = new byte[12];
        buffer[1] = 0x05;
        buffer[2] = 0x09;
        buffer[3] = (byte) i;
        System.arraycopy(parameter, i * 16, buffer, 4, 8);
        BleUtils.sendCommand(mac, buffer);

        noticeView.setText("Saving parameters...");
        noticeView.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public final void onDataReceived(String mac, String text, byte[] data) {
        // Answers from every tag reach this listener, so they are filtered by MAC.
        if (!mac.equals(this.mac)) {
            return;
        }
        // Every check below reads bytes 0..3, so shorter packets are ignored.
        if (data == null || data.length < 4) {
            return;
        }
        if (data[0] == 0x00 && data[1] == 0x02 && data[2] == 0x01 && data[3] == 0x00) {
            // password is correct: read parameters
            BleUtils.sendCommand(this.mac, new byte[]{0x00, 0x03});
        }
        // 00 02 01 01 means the password was rejected; what happens after OK is up to
        // GwUpdateDialogListener kind 1.
        if (data[0] == 0x00 && data[1] == 0x02 && data[2] == 0x01 && data[3] == 0x01) {
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect password !")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new GwUpdateDialogListener(this, 1))
                    .show();
        }
        // Parameter part: byte 4 is the part id, 15 bytes of the 72-byte block from byte 5.
        if (data.length > 4 && data[0] == 0x00 && data[1] == 0x04 && data[3] == 0x00) {
            int partId = data[4];
            int offset = partId * 15;
            // Rejects ids outside 0..4: id 5 would start at 75, past the block, and a negative
            // byte such as 0x80 gives a negative offset.
            if (partId < 0 || offset >= 72) {
                return;
            }
            // Example: a 20-byte part 2 gives min(15, 42) = 15 bytes at 30..44; a 20-byte part 4
            // gives min(15, 12) = 12 bytes at 60..71, and its last three bytes are ignored.
            int length = Math.min(data.length - 5, 72 - offset);
            // Pads with zeros so that parts may arrive in any order; after part 4 the list holds
            // at least 60 entries, so index 0x30 below exists.
            while (parameterBuffer.size() < offset + length) {
                parameterBuffer.add((byte) 0);
            }
            for (int i = 0; i < length; i++) {
                parameterBuffer.set(offset + i, data[5 + i]);
            }
            // the last part, id 4, holds bytes 60..71
            if (partId == 4) {
                et_password.setText(BleUtils.bytesToString(ConvertEx.ByteListTobyteArray(parameterBuffer), 0, 12));
                mqttSpinner.setSelection(parameterBuffer.get(0x30) & 0xFF);
                noticeView.setText("Reading done.");
                noticeView.setVisibility(View.GONE);
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                BleUtils.sendCommand(this.mac, new byte[]{0x00, 0x07});
            }
        }
        if (data[0] == 0x00 && data[1] == 0x06 && data[2] == 0x01 && data[3] == 0x00) {
            Toast.makeText(this, "Save successfully!", Toast.LENGTH_LONG).show();
            // DeferredTask kind 1 runs on the main looper 2000 ms later, while the toast is still
            // showing.
            new Handler(Looper.getMainLooper()).postDelayed(new DeferredTask(this, 1), 2000);
        }
        if (data.length >= 8 && data[0] == 0x00 && data[1] == 0x08 && data[2] == 0x05) {
            if (data[3] == 0x00) {
                // big-endian in bytes 4..7
                firmwarePublishId = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                versionText.setText("" + firmwarePublishId);
                DfuManager.requestLatestVersion(firmwarePublishId, new UpdateProgressListener(this, 3));
            } else if (data[3] == 0x01) {
                Toast.makeText(this, "Gateway rejects to provide firmware publish id.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onStateChanged(String mac, int state) {
        if (!mac.equals(this.mac)) {
            return;
        }
        BleTag tag = BleUtils.getBluetoothTagByMac(mac);
        if (tag != null) {
            // Shows the engine's tag state rather than the state argument, and keeps the old label
            // if the tag is no longer tracked.
            showConnectStatus(tag.state);
        }
        // Only a change to 2 (Connected) starts BackgroundTask kind 1, which is posted to the main
        // looper rather than run inline.
        if (state == 2) {
            new Handler(Looper.getMainLooper()).post(new BackgroundTask(1, this, mac));
        }
    }

    @Override
    public final void onEvent(TagEvent event) {
    }

    @Override
    public final void onTagUpdated(String mac) {
    }

    @Override
    public final void onTagRemoved(String mac) {
    }
}
