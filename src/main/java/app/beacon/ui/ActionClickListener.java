/*
 * Handles the two buttons of the scan screen, chosen by mode. Mode 0 re-reads the name filter and
 * RSSI threshold from the activity's fields and toggles scanning. Any other mode clears the
 * displayed list and prunes the shared tag registry. All state lives on the passed activity and in
 * BleUtils, which this listener only reads and writes.
 */
package app.beacon.ui;

import android.view.View;

import cn.dalbenor.joywaybeacon.MainActivity;

import update.BleUtils;
import bluetooth.BleTag;

import java.util.Iterator;

public final class ActionClickListener implements View.OnClickListener
{
    /**
     * Only 0 is special: it selects the scan toggle, and every other value selects the reset
     * branch.
     */
    public final int mode; // 同一触发事件，不同控件（或对象）的操作模式
    
    public final MainActivity activity;
    
    public ActionClickListener(MainActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v)
    {
        switch(mode)
        {
            case 0: // onScanClick(v);
                {
                    // 每次点击操作都刷新过滤条件
                    activity.nameFilter = activity.nameFilterEdit.getText().toString().toLowerCase();
                    // The text comes from the field that SeekBarListener fills with the negated
                    // progress, e.g. progress 70 gives "-70". Text that is not an integer makes
                    // parseInt throw NumberFormatException out of the click.
                    activity.rssiThreshold = Integer.parseInt(activity.rssiValueText.getText().toString().trim());
                    
                    // Both branches flip the scanning flag and the button label together, so the
                    // label keeps naming the next action.
                    if(!activity.scanning)
                    {
                        // 开始搜索
                        BleUtils.scan(-1L);
                        
                        activity.scanning = true;
                        
                        activity.scanButton.setText("STOP");
                    }
                    else
                    {
                        // 停止搜索
                        BleUtils.scan(0L);
                        
                        activity.scanning = false;
                        
                        activity.scanButton.setText("SCAN");
                    }
                }
                
                break;
                
            default: // onResetClick(v);
                {
                    // Clearing the key list empties the view, but tags stay in the registry unless
                    // their state is 4.
                    activity.deviceAdapter.devices.clear();
                    
                    if(BleUtils.controller != null) // TODO: 多线程下访问、枚举可能存在状态不一致问题。
                    {
                        // Entries are removed through the iterator so the values view can shrink
                        // during this walk without this loop hitting
                        // ConcurrentModificationException.
                        Iterator<BleTag> it = BleUtils.controller.session.registry.tags.values().iterator();
                        
                        while(it.hasNext())
                        {
                            BleTag tag = it.next();
                            
                            if(4 == tag.state)
                                it.remove();
                        }
                    }
                }
                
                break;
        }
    }
}
