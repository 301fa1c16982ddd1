/*
 * Android screen that reads and saves settings on one BLE gateway tag, whose MAC and password come
 * from the launching intent. onCreate registers this activity as a listener, turns on auto-connect
 * and blocks touches. onDestroy turns both off again. Each time the tag reports state 2, a
 * BackgroundTask is posted. Replies arrive in onDataReceived: an accepted password triggers the
 * parameter read. The parameter parts fill a 72-byte buffer, and the final part shows the
 * password, unblocks the screen and requests the firmware publish id. That id is then passed to
 * DfuManager.
 */
package cn.dalbenor.joywaybeacon;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.beacon.ui.ButtonClickListener;
import app.beacon.ui.BackgroundTask;
import app.beacon.ui.DeferredTask;
import app.beacon.ui.FirmwareUpdateDialogListener;
import app.beacon.ui.UpdateProgressListener;

import app.dfu.DfuManager;
import app.dfu.FirmwareInfo;

import bluetooth.BleListener;
import bluetooth.BleTag;
import bluetooth.TagEvent;

import cn.dalbenor.beacon.R;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import update.BleUtils;

public class Activity_JW1401GU extends AppCompatActivity implements BleListener {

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
    public TextView noticeView;

    // parameters read from the gateway, received in parts of 15 bytes
    public final byte[] parameters = new byte[72];

    /**
     * Stays 5000 until a successful 0x00 0x08 reply overwrites it.
     */
    public int firmwarePublishId = 5000;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_jw1401gu);

        // Get reference for views
        tv_title = (TextView) this.findViewById(R.id.tv_jw1401gu_title);
        tv_mac = (TextView) this.findViewById(R.id.tv_jw1401gu_mac);
        versionText = (TextView) this.findViewById(R.id.tv_jw1401gu_fwpid_value);
        tv_connectStatus = (TextView) this.findViewById(R.id.tv_jw1401gu_connect_status);
        bn_save = (Button) this.findViewById(R.id.bn_jw1401gu_save);
        et_password = (EditText) this.findViewById(R.id.et_jw1401gu_password_for_mobile_to_connect_gateway);
        CheckBox cb_show_password = (CheckBox) this.findViewById(R.id.cb_jw1401gu_show_password_for_mobile_to_connect_gateway);
        noticeView = (TextView) this.findViewById(R.id.tv_jw1401gu_notice_for_waiting);

        // Notice for waiting, block touches until reading is done
        noticeView.setText("Reading parameters...");
        noticeView.setVisibility(View.VISIBLE);
        // The flag is cleared only in onDataReceived, once the final parameter part has arrived.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // save button
        bn_save.setOnClickListener(new ButtonClickListener(Activity_JW1401GU.this, 0));

        // [Firmware Publish Id] click
        versionText.setOnClickListener(new ButtonClickListener(Activity_JW1401GU.this, 1));

        // Get parameters
        Intent intent = getIntent();
        mac = intent.getStringExtra("MAC");
        password = intent.getStringExtra("PASSWORD");

        // Get tag
        BleTag tag = BleUtils.getBluetoothTagByMac(mac);

        // Show general information; a tag the engine no longer tracks shows no name, disconnected
        tv_title.setText(tag != null ? tag.getDeviceName() : "");
        tv_mac.setText(mac);
        // Since showConnectStatus paints only state 2 green, the fallback 4 shows in red.
        showConnectStatus(tag != null ? tag.state : 4);

        // Initialize
        BleUtils.setListenerEnabled(this, true);
        BleUtils.setAutoConnect(mac, true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BleUtils.setAutoConnect(mac, false);
        BleUtils.setListenerEnabled(this, false);
    }

    public final void showConnectStatus(int status){
        // The label is the TagConnectStatus constant name in upper case.
        tv_connectStatus.setText(TagConnectStatus.of(status).name().toUpperCase());
        if (status == 2) {
            tv_connectStatus.setTextColor(Color.parseColor("#00AA00"));
        } else {
            tv_connectStatus.setTextColor(Color.parseColor("#DD0000"));
        }
    }

    @Override
    public final void onDataReceived(String mac, String text, byte[] data) {
        // The listener gets replies for every tracked tag, so those from other MACs are dropped
        // here.
        if(!mac.equals(this.mac)){
            return;
        }

        // Every reply check below reads bytes 0 to 3, so shorter packets are ignored.
        if(data == null || data.length < 4){
            return;
        }

        // The checks are separate ifs, not an else chain, so each one tests the same packet on its
        // own.
        if(data[0] == 0x00 && data[1] == 0x02 && data[2] == 0x01 && data[3] == 0x00){
            // password is correct
            // read parameters
            BleUtils.sendCommand(this.mac, new byte[]{0x00, 0x03});
        }
        if(data[0] == 0x00 && data[1] == 0x02 && data[2] == 0x01 && data[3] == 0x01){
            // Wrong password!
            FirmwareUpdateDialogListener listener = new FirmwareUpdateDialogListener(this, 1);
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect password !")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", listener)
                    .show();
        }
        // In a parameter part, byte 4 is the part index and the payload starts at byte 5. Because
        // byte is signed, an index above 127 gives a negative offset and is rejected. For example,
        // part 4 gives offset 60, and a 20-byte packet copies min(15, 12) = 12 bytes into
        // positions 60 to 71.
        if(data.length > 4 && data[0] == 0x00 && data[1] == 0x04 && data[3] == 0x00){
            byte currentPartId = data[4];
            int offset = currentPartId * 15;
            if(offset < 0 || offset >= parameters.length){
                return;
            }
            int numOfValidBytes = Math.min(data.length - 5, parameters.length - offset);
            System.arraycopy(data, 5, parameters, offset, numOfValidBytes);
            Log.d("Dalbenor Beacon", "current_part_id = " + currentPartId);
            // last part reached
            if(currentPartId == ((parameters.length / 15.0 > ((int) (parameters.length / 15.0))) ? ((int) (parameters.length / 15.0)) : (((int) (parameters.length / 15.0)) - 1))){
                // The first 12 bytes of the buffer hold the password.
                String pwd = BleUtils.bytesToString(parameters, 0, 12);
                et_password.setText(pwd);
                noticeView.setText("Reading done.");
                noticeView.setVisibility(View.GONE);
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Finally Read the Firmware-publish-id
                BleUtils.sendCommand(this.mac, new byte[]{0x00, 0x07});
            }
        }

        if(data[0] == 0x00 && data[1] == 0x06 && data[2] == 0x01 && data[3] == 0x00){
            // Successfully saved
            // Prompt
            Toast.makeText(this, "Save successfully!", Toast.LENGTH_LONG).show();

            Handler handler = new Handler(Looper.getMainLooper());
            // DeferredTask 0 runs on the main thread 2000 ms after the save acknowledgement.
            handler.postDelayed(new DeferredTask(this, 0), 2000);
        }

        if(data.length >= 8 && data[0] == 0x00 && data[1] == 0x08 && data[2] == 0x05){
            byte errorCode = data[3];
            if(errorCode == 0x00){
                // Bytes 4 to 7 form a big-endian int, and each byte is masked with 0xFF to stop
                // sign extension. For example, 00 00 13 88 gives 5000.
                firmwarePublishId = (0x00FF & data[7]) | ((0x00FF & data[6]) << 8) | ((0x00FF & data[5]) << 16) | ((0x00FF & data[4]) << 24);
                versionText.setText("" + firmwarePublishId);
                // The id just read is used to ask for the latest firmware version, with progress
                // going to UpdateProgressListener 1.
                DfuManager.requestLatestVersion(firmwarePublishId, new UpdateProgressListener(this, 1));
            }else if(errorCode == 0x01){
                Toast.makeText(this, "Gateway rejects to provide firmware publish id.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onEvent(TagEvent event) {
        if(((String)event.payload).equals(mac)){
            return;
        }
    }

    @Override
    public final void onStateChanged(String mac, int state) {
        if(!mac.equals(this.mac)){
            return;
        }

        // The label is refreshed from the tag's own state rather than the state argument. If the
        // tag is no longer tracked, the label keeps its previous value.
        BleTag tag = BleUtils.getBluetoothTagByMac(mac);
        if(tag != null) {
            showConnectStatus(tag.state);
        }

        if(state == 2) {
            // With a delay of 0, the BackgroundTask runs on the main looper after this callback
            // returns, not inside it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new BackgroundTask(0, this, mac), 0);
        }
    }

    @Override
    public final void onTagUpdated(String mac) {
        if(mac.equals(this.mac)){
        }
    }

    @Override
    public final void onTagRemoved(String mac) {
        if(mac.equals(this.mac)){
        }
    }

}
