/*
 * Turns DFU service events for one DfuManager into user feedback: an error shows a toast and
 * restarts the update, while progress, completion and abort reach the callback as status codes 7,
 * 10 and 11. Error, completion and abort each cancel the DFU notification 200 ms later.
 */
package app.dfu;

import android.os.Handler;
import android.widget.Toast;

import app.beacon.ui.UpdateProgressListener;
import app.dfu.service.DfuEventAdapter;

import update.BleUtils;

public final class DfuEventListener extends DfuEventAdapter {

	public final DfuManager manager;

	public DfuEventListener(final DfuManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onError(final String deviceAddress, final String message) {
		Toast.makeText(manager.context, deviceAddress + " " + message, Toast.LENGTH_LONG).show();
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one.
		new Handler().postDelayed(new NotificationCanceler(this, 2), 200l);

		// abort and restart the update on the device
		final DfuManager dfuManager = (DfuManager) DfuManager.instances.get(deviceAddress);
		if (dfuManager != null) {
			dfuManager.controller.abort();
			BleUtils.removeDevice(deviceAddress);
			// startDfu builds a fresh manager that replaces this address's entry, reusing the
			// failed one's settings but naming the device DfuTarg.
			DfuManager.startDfu(dfuManager.context, dfuManager.activity, dfuManager.serviceUrl, dfuManager.deviceAddress, dfuManager.publishId, dfuManager.firmwareId, "DfuTarg", dfuManager.callback);
		}
	}

	/**
	 * Progress is forwarded as status 7 with the percent, and state is left unchanged.
	 */
	@Override
	public final void onProgressChanged(final String deviceAddress, final int percent) {
		((UpdateProgressListener) manager.callback).onUpdateStatus(7, percent);
	}

	@Override
	public final void onDfuCompleted(final String deviceAddress) {
		manager.state = 10;
		((UpdateProgressListener) manager.callback).onUpdateStatus(10, 100);
		new Handler().postDelayed(new NotificationCanceler(this, 0), 200l);
	}

	@Override
	public final void onDfuAborted(final String deviceAddress) {
		manager.state = 11;
		((UpdateProgressListener) manager.callback).onUpdateStatus(11, 0);
		new Handler().postDelayed(new NotificationCanceler(this, 1), 200l);
	}
}
