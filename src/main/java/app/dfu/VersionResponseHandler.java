/*
 * Parses the reply to the latest-version lookup and shows the result on the screen that asked for
 * it. The reply must have at least two '|'-separated parts, and the version is the second
 * ';'-separated field of the first part. The listener's step decides which activity class its
 * target is cast to. That activity's firmwarePublishId is then compared with the parsed version.
 */
package app.dfu;

import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import app.beacon.ui.UpdateProgressListener;
import app.soap.SoapResponseCallback;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;
import cn.dalbenor.joywaybeacon.Activity_JW1401GW;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;

public final class VersionResponseHandler implements SoapResponseCallback {

	public final int publishId;
	/**
	 * Stored as ResultCallback and cast back to UpdateProgressListener in onResponse.
	 */
	public final ResultCallback callback;

	public VersionResponseHandler(final int publishId, final UpdateProgressListener callback) {
		this.publishId = publishId;
		this.callback = callback;
	}

	@Override
	public final void onResponse(String result) {
		// A null reply, or one with fewer than two '|' parts, is ignored and nothing on screen
		// changes.
		if (result == null)
			return;

		// split takes a regex, so the pipe is escaped; e.g. "a;25|b" gives ["a;25", "b"].
		String[] rets = result.split("\\|");
		if (rets.length < 2)
			return;

		String result1 = rets[0];
		FirmwareInfo firmwareInfo = new FirmwareInfo();
		String[] ret = result1.split(";");
		// String.split always returns at least one element, so this block runs for any first part.
		if (ret.length > 0) {
			try {
				// For "a;25" the version is 25; if there is no ';' or the second field is not an
				// integer, the exception is caught and publishId is used, e.g. publishId 7 gives
				// version 7.
				firmwareInfo.version = Integer.parseInt(ret[1]);
			} catch (Exception e1) {
				firmwareInfo.version = publishId;
			}
		}

		if (callback != null) {
			final UpdateProgressListener listener = (UpdateProgressListener) callback;
			final Object target = listener.target;
			// show the version and underline it when a newer firmware is available
			switch (listener.step) {
				// Steps 1 and 3 each expect their own activity class as target, and any other step
				// expects a third; a target of another type throws ClassCastException.
				case 1: {
					final Activity_JW1401GU activity = (Activity_JW1401GU) target;
					// The parsed info is stored before the comparison, so the activity keeps it
					// even when no update is offered.
					activity.firmwareInfo = firmwareInfo;
					// An update is offered only for a strictly greater version: with
					// firmwarePublishId 20, version 25 shows "20->25" in blue and underlined,
					// while 20 or less shows "20" in black.
					if (firmwareInfo.version > activity.firmwarePublishId) {
						activity.versionText.setText(activity.firmwarePublishId + "->" + activity.firmwareInfo.version + "\r\nFirmware can update.");
						activity.versionText.setTextColor(Color.parseColor("#0000AA"));
						final TextView versionText = activity.versionText;
						versionText.setPaintFlags(versionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						break;
					}
					activity.versionText.setText("" + activity.firmwarePublishId);
					activity.versionText.setTextColor(Color.parseColor("#000000"));
					final TextView versionText = activity.versionText;
					// The underline flag is cleared because an earlier reply may have underlined
					// the same TextView.
					versionText.setPaintFlags(versionText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
					break;
				}
				case 3: {
					final Activity_JW1401GW activity = (Activity_JW1401GW) target;
					activity.firmwareInfo = firmwareInfo;
					// Same comparison and display as step 1, for the step 3 activity.
					if (firmwareInfo.version > activity.firmwarePublishId) {
						activity.versionText.setText(activity.firmwarePublishId + "->" + activity.firmwareInfo.version + "\r\nFirmware can update.");
						activity.versionText.setTextColor(Color.parseColor("#0000AA"));
						final TextView versionText = activity.versionText;
						versionText.setPaintFlags(versionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						break;
					}
					activity.versionText.setText("" + activity.firmwarePublishId);
					activity.versionText.setTextColor(Color.parseColor("#000000"));
					final TextView versionText = activity.versionText;
					versionText.setPaintFlags(versionText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
					break;
				}
				default: {
					final Activity_JWBeacon activity = (Activity_JWBeacon) target;
					activity.firmwareInfo = firmwareInfo;
					// Same comparison and display as step 1, for the activity used by any other
					// step.
					if (firmwareInfo.version > activity.firmwarePublishId) {
						activity.versionText.setText(activity.firmwarePublishId + "->" + activity.firmwareInfo.version + "\r\nFirmware can update.");
						activity.versionText.setTextColor(Color.parseColor("#0000AA"));
						final TextView versionText = activity.versionText;
						versionText.setPaintFlags(versionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						break;
					}
					activity.versionText.setText("" + activity.firmwarePublishId);
					activity.versionText.setTextColor(Color.parseColor("#000000"));
					final TextView versionText = activity.versionText;
					versionText.setPaintFlags(versionText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
					break;
				}
			}
		}
	}
}
