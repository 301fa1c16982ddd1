/*
 * Runnable that DfuEventListener posts 200 ms after an error, completion or abort. It removes the
 * DFU service's notification through the manager's context.
 */
package app.dfu;

import android.app.NotificationManager;
import android.content.Context;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class NotificationCanceler implements Runnable {

	public final int action;
	public final DfuEventListener listener;

	public NotificationCanceler(final DfuEventListener listener, final int action)  {
		this.action = action;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Every action value, whether 0, 1 or any other, cancels the same notification id; the
		// action only records which event posted it.
		switch (action) {
			case 0:
				((NotificationManager) listener.manager.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuBaseService.NOTIFICATION_ID);
				break;
			case 1:
				((NotificationManager) listener.manager.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuBaseService.NOTIFICATION_ID);
				break;
			default:
				((NotificationManager) listener.manager.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuBaseService.NOTIFICATION_ID);
				break;
		}
	}
}
