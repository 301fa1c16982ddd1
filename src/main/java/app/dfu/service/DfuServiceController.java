/*
 * Offers two ways to end an update. abort sends the DFU library's abort action as a local
 * broadcast for the running service to act on; stop ends DfuService through the context without
 * that broadcast.
 */
package app.dfu.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dalbenor.lib.bluetooth.dfu.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Controls the running DFU service: abort asks it to stop the transfer, stop ends the service.
 */
public final class DfuServiceController {
    public final Context context;

    public DfuServiceController(Context context) {
        this.context = context;
    }

    public void abort() {
        Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
        // A local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void stop() {
        context.stopService(new Intent(context, DfuService.class));
    }
}
