/*
 * Runs when OK is pressed on the password dialog. It stops any scan through BleUtils and resets
 * MainActivity's scanning flag and button. It then adds the device MAC and the trimmed password as
 * extras and starts the activity chosen by DeviceClickListener.
 */
package app.beacon.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import cn.dalbenor.joywaybeacon.MainActivity;

import update.BleUtils;

public final class PasswordDialogListener implements DialogInterface.OnClickListener
{
    public final DeviceClickListener owner;
    
    public final EditText input;
    public final Intent intent;
    
    public PasswordDialogListener(DeviceClickListener listener, EditText input, Intent intent)
    {
        owner = listener;
        
        this.input = input;
        this.intent = intent;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // 停止搜索
        MainActivity activity = MainActivity.instance;
        
        BleUtils.scan(0L);
        activity.scanning = false;
        activity.scanButton.setText("SCAN");
        
        // Trimming drops spaces around the entry. An empty entry is still sent, as an empty
        // string.
        String password = input.getText().toString().trim();
        
        intent.putExtra("MAC", owner.device.address);
        intent.putExtra("PASSWORD", password);
        
        owner.adapter.context.startActivity(intent);
    }
}
