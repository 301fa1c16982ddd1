/*
 * Click handler whose kind selects one of three actions on the activity it holds. Kind 0 sends the
 * password typed on a JW1401GU screen to the device as a 72-byte parameter block and locks the
 * screen. Kind 1 runs the firmware-update check for a JW1401GU, and any other kind runs the same
 * check for a JW1401GW. The check does one of three things: it reports that the server was
 * unreachable and requests the latest version again, it reports that the firmware is current, or
 * it asks for confirmation and hands off to a dialog listener that starts the update.
 */
package app.beacon.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.dfu.DfuManager;
import app.dfu.FirmwareInfo;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;
import cn.dalbenor.joywaybeacon.Activity_JW1401GW;

import update.BleUtils;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;

    public ButtonClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Although it is written first, a default label matches only kinds other than 0 and 1.
            default:
                Activity_JW1401GW gateway = (Activity_JW1401GW) activity;
                FirmwareInfo gatewayFirmware = gateway.firmwareInfo;
                // A null firmwareInfo means no version info has been received. The user is told to
                // retry, and the request is sent again with a step-3 UpdateProgressListener as its
                // callback.
                if (gatewayFirmware == null) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(gateway);
                    builder1.setTitle("Can not connect server, please retry later.");
                    builder1.setPositiveButton("OK", null);
                    builder1.show();

                    DfuManager.requestLatestVersion(gateway.firmwarePublishId, new UpdateProgressListener(gateway, 3));
                } else {
                    // No update is offered when the published id is at or above the server
                    // version; for example, id 5 against version 5 shows the latest-firmware
                    // message.
                    if (gateway.firmwarePublishId >= gatewayFirmware.version) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(gateway);
                        builder1.setTitle("It's already using the latest firmware.");
                        builder1.setPositiveButton("OK", null);
                        builder1.show();
                        break;
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(gateway);
                    builder1.setTitle("Update firmware?");
                    // Confirming hands off to the kind-0 GwUpdateDialogListener, which starts the
                    // gateway update.
                    builder1.setPositiveButton("YES", new GwUpdateDialogListener(gateway, 0));
                    builder1.setNegativeButton("NO", null);
                    builder1.show();
                }
                break;
            case 1:
                Activity_JW1401GU device = (Activity_JW1401GU) activity;
                FirmwareInfo firmwareInfo = device.firmwareInfo;
                if (firmwareInfo == null) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(device);
                    builder2.setTitle("Can not connect server, please retry later.");
                    builder2.setPositiveButton("OK", null);
                    builder2.show();

                    // Same retry path as the gateway branch, but with a step-1 callback.
                    DfuManager.requestLatestVersion(device.firmwarePublishId, new UpdateProgressListener(device, 1));
                } else {
                    if (device.firmwarePublishId >= firmwareInfo.version) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(device);
                        builder2.setTitle("It's already using the latest firmware.");
                        builder2.setPositiveButton("OK", null);
                        builder2.show();
                        break;
                    }

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(device);
                    builder2.setTitle("Update firmware?");
                    builder2.setPositiveButton("YES", new FirmwareUpdateDialogListener(device, 0));
                    builder2.setNegativeButton("NO", null);
                    builder2.show();
                }
                break;
            case 0:
                device = (Activity_JW1401GU) activity;

                BleUtils.hideKeyboard(device);

                // The password fills the front of this block and the rest stays zero. A password
                // longer than 72 bytes makes arraycopy throw.
                byte[] parameter = new byte[72];
                byte[] password = BleUtils.stringToBytes(device.et_password.getText().toString().trim());
                System.arraycopy(password, 0, parameter, 0, password.length);

                byte[] buffer;
                int i = 0;
                // Sends four 20-byte frames. Each is a 4-byte header whose last byte is the chunk
                // index, followed by 16 parameter bytes taken from offset index*16, so together
                // they cover bytes 0 to 63.
                for (; i < 4; i++) {
                    buffer = new byte[] {
                            0x00, 0x05, 0x11,
                            (byte) i,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                    };

                    System.arraycopy(parameter, i * 16, buffer, 4, 16);

                    BleUtils.sendCommand(device.mac, buffer);
                }

                // After the loop i is 4, so this 12-byte frame carries index 4 and bytes 64 to 71,
                // which completes the 72-byte block.
                buffer = new byte[] {
                        0x00, 0x05, 0x09,
                        (byte) i,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                };

                System.arraycopy(parameter, i * 16, buffer, 4, 8);

                BleUtils.sendCommand(device.mac, buffer);

                device.noticeView.setText("Saving parameters...");
                device.noticeView.setVisibility(View.VISIBLE);
                // Touch stays blocked until the flag is cleared; DeferredTask kind 0 clears it and
                // finishes this activity.
                device.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
