/*
 * Handles the two buttons of a firmware update dialog on Activity_JWBeacon. Mode 0 shows an
 * updating notice, blocks touch input on the window, turns off auto-connect for the device and
 * starts a DFU through DfuManager with an UpdateProgressListener. Any other mode closes the
 * activity.
 */
package app.beacon.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import cn.dalbenor.joywaybeacon.Activity_JWBeacon;

import app.dfu.DfuManager;
import update.BleUtils;

public final class UpdateClickListener implements DialogInterface.OnClickListener
{
    public final Activity_JWBeacon activity;
    
    public final int mode;
    
    public UpdateClickListener(Activity_JWBeacon activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(mode)
        {
            case 0:
                
                activity.noticeText.setText("Updating...");
                activity.noticeText.setVisibility(View.VISIBLE);
                
                // 升级期间屏蔽触摸操作
                activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                
                BleUtils.setAutoConnect(activity.macAddress, false);
                
                // The progress listener is given this listener and mode 5, which gives it a way
                // back to the activity through the activity field.
                DfuManager.startDfu(activity, activity, "http://firmware.example/default.asmx?wsdl", activity.macAddress, activity.firmwarePublishId, activity.firmwareInfo.version, "JW1401GWV002", new UpdateProgressListener(this, 5));
                
                break;
                
            default:
                
                activity.finish();
                
                break;
        }
    }
}
