/*
 * Routes each DFU broadcast to one DfuEventAdapter. The listener kept for the address is used
 * first, the single listener otherwise, and with neither the broadcast is dropped. Errors are
 * checked before progress, because an error broadcast carries its code in the same data extra that
 * otherwise holds a percentage or a state.
 */
package app.dfu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

/**
 * Receives the DFU service's progress and error broadcasts and hands each to the listener kept
 * for its device address, else to the single listener. An error is named by its type.
 */
public final class DfuBroadcastReceiver extends BroadcastReceiver {
    public DfuEventAdapter singleListener;
    /**
     * Keyed by device address; the map is raw, so each value is cast to DfuEventAdapter when read.
     */
    public HashMap listeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        DfuEventAdapter listener = (DfuEventAdapter) listeners.get(address);
        if (listener == null) {
            listener = singleListener;
        }
        if (listener == null) {
            return;
        }
        // Defaults to 0 when the extra is missing, which a progress broadcast then reports as 0
        // percent.
        int data = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
        if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction())) {
            int type = intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
            listener.onError(address, type == DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE ? GattError.parseConnectionError(data)
                    : type == DfuBaseService.ERROR_TYPE_DFU_REMOTE ? GattError.parseDfuRemoteError(data) : GattError.parse(data));
        } else if (data == DfuBaseService.PROGRESS_COMPLETED) {
            listener.onDfuCompleted(address);
        } else if (data == DfuBaseService.PROGRESS_ABORTED) {
            listener.onDfuAborted(address);
        } else if (data >= 0) {
            listener.onProgressChanged(address, data);
        }
    }
}
