/*
 * Progress callback for firmware updates, where step decides both which screen to drive and what
 * type target must be: a FirmwareUpdateDialogListener for step 0, a GwUpdateDialogListener for
 * step 2, and an UpdateClickListener for any other step. Only statuses 7 and 10 have an effect.
 * Status 7 shows the percentage and keeps touch blocked, while status 10 hides the notice,
 * re-enables touch and auto-connect for the device, and shows a success dialog. Every other status
 * is ignored.
 */
package app.beacon.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import app.dfu.ResultCallback;
import app.dfu.UpdateCallback;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;
import cn.dalbenor.joywaybeacon.Activity_JW1401GW;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;

import update.BleUtils;

public final class UpdateProgressListener implements UpdateCallback, ResultCallback {
    public final int step;
    public final Object target;

    public UpdateProgressListener(Object target, int step) {
        this.step = step;
        this.target = target;
    }

    @Override
    public final void onUpdateStatus(int status, int percent) {
        switch (step) {
            case 0:
                // Status 7 may arrive many times, and each call rewrites the text; percent 42, for
                // instance, shows Updating(42%)... and reapplies the touch block.
                if (status == 7) {
                    FirmwareUpdateDialogListener listener = (FirmwareUpdateDialogListener) target;
                    listener.activity.noticeView.setText("Updating(" + percent + "%)...");
                    Activity_JW1401GU activity = listener.activity;
                    activity.noticeView.setVisibility(View.VISIBLE);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                // Reverses what the dialog listener set up before the update: the notice, the
                // touch block and the disabled auto-connect.
                if (status == 10) {
                    FirmwareUpdateDialogListener listener = (FirmwareUpdateDialogListener) target;
                    listener.activity.noticeView.setText("Update done.");
                    Activity_JW1401GU activity = listener.activity;
                    activity.noticeView.setVisibility(View.GONE);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    BleUtils.setAutoConnect(activity.mac, true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Firmware updated successfully!");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
                break;
            case 2:
                // Same handling as step 0, applied to the gateway screen.
                if (status == 7) {
                    GwUpdateDialogListener listener = (GwUpdateDialogListener) target;
                    listener.activity.noticeView.setText("Updating(" + percent + "%)...");
                    Activity_JW1401GW activity = listener.activity;
                    activity.noticeView.setVisibility(View.VISIBLE);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                if (status == 10) {
                    GwUpdateDialogListener listener = (GwUpdateDialogListener) target;
                    listener.activity.noticeView.setText("Update done.");
                    Activity_JW1401GW activity = listener.activity;
                    activity.noticeView.setVisibility(View.GONE);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    BleUtils.setAutoConnect(activity.mac, true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Firmware updated successfully!");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
                break;
            // The beacon screen keeps its notice in noticeText and its address in macAddress
            // rather than in noticeView and mac.
            default:
                if (status == 7) {
                    UpdateClickListener listener = (UpdateClickListener) target;
                    listener.activity.noticeText.setText("Updating(" + percent + "%)...");
                    Activity_JWBeacon activity = listener.activity;
                    activity.noticeText.setVisibility(View.VISIBLE);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                if (status == 10) {
                    UpdateClickListener listener = (UpdateClickListener) target;
                    listener.activity.noticeText.setText("Update done.");
                    Activity_JWBeacon activity = listener.activity;
                    activity.noticeText.setVisibility(View.GONE);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    BleUtils.setAutoConnect(activity.macAddress, true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Firmware updated successfully!");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
        }
    }
}
