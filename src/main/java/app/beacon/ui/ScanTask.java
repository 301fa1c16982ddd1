/*
 * A timer task whose target type depends on mode. Mode 1 marks a TagBleController closed. Mode 0
 * posts a DeferredTask with argument 3 for a MainActivity. Any other mode sweeps a BleSession's
 * registry for expired tags. Because run executes on the timer's thread, UI work is handed to the
 * main looper through a Handler instead of being done here.
 */
package app.beacon.ui;

import android.os.Handler;
import android.os.Looper;

import cn.dalbenor.joywaybeacon.MainActivity;

import bluetooth.BleSession;
import bluetooth.BleTag;
import bluetooth.TagBleController;
import bluetooth.TagRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public final class ScanTask extends TimerTask
{
    /**
     * Equal to 0, so it selects the MainActivity branch, not the default sweep.
     */
    public static final int DEFAULT_MODE = 0;
    
    public final Object target;
    
    public final int mode;
    
    public ScanTask(Object target, int mode)
    {
        this.mode = mode;
        this.target = target;
    }
    
    @Override
    public final void run()
    {
        // Each branch casts the target to the type its mode expects, and a target of another type
        // throws ClassCastException.
        switch(mode)
        {
            case 1:
                
                ((TagBleController) target).closed = true;
                
                break;
                
            default:
                
                TagRegistry registry = ((BleSession) target).registry;
                
                // The loop runs over a copy of the values, so the registry can change during the
                // sweep without affecting it.
                List<BleTag> tags = new ArrayList<BleTag>(registry.tags.values());
                
                for(BleTag tag : tags)
                {
                    // 失效超时的标签通知到主线程
                    if(4 == tag.state && System.currentTimeMillis() - tag.lastSeenAt >= ((BleSession) target).controller.expiryMs)
                    {
                        final String address = tag.address;
                        
                        // Only a TagRemovedTask carrying the address is posted; this loop does not
                        // touch the registry entry itself.
                        new Handler(Looper.getMainLooper()).post(new TagRemovedTask(address));
                    }
                }
                
                break;
                
            case 0:
                
                MainActivity activity = (MainActivity) target;
                new Handler(Looper.getMainLooper()).post(new DeferredTask(activity, 3));
            
                break;
        }
    }
}
