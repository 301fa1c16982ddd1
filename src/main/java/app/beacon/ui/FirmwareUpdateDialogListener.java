/*
 * Dialog-button handler for a JW1401GU screen. Kind 0 shows an updating notice, blocks touch,
 * turns off automatic reconnection for the device and starts a firmware update against the remote
 * service. Progress goes to a step-0 UpdateProgressListener that points back to this listener, and
 * status 10 undoes these steps. Any other kind just finishes the activity.
 */
package app.beacon.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import app.dfu.DfuManager;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;

import update.BleUtils;

public final class FirmwareUpdateDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity_JW1401GU activity;

    public FirmwareUpdateDialogListener(Activity_JW1401GU activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                activity.noticeView.setText("Updating...");
                activity.noticeView.setVisibility(View.VISIBLE);
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                BleUtils.setAutoConnect(activity.mac, false);

                // firmwareInfo must be non-null here; ButtonClickListener offers this dialog only
                // after it has been loaded.
                DfuManager.startDfu(activity, activity, "http://firmware.example/default.asmx?wsdl", activity.mac, activity.firmwarePublishId, activity.firmwareInfo.version, "JW1401GWV002", new UpdateProgressListener(this, 0));
                break;
            default:
                activity.finish();
        }
    }
}
