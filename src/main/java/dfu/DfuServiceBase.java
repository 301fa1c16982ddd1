package dfu;

import android.app.Activity;

import cn.dalbenor.joywaybeacon.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service; its notification opens the device list.
 */
public abstract class DfuServiceBase extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
