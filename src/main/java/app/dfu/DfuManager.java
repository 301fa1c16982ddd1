/*
 * Runs a firmware update for one Bluetooth device. startDfu creates a manager, records it in
 * instances under the device address and makes its listener the shared broadcast receiver's single
 * listener. It then either reuses a cached firmware image or requests one over SOAP;
 * FirmwareDownloadCallback writes the image and calls startDfuService, which launches the DFU
 * service with a fixed set of options. Service events come back through DfuEventListener, which
 * updates state and the callback. requestLatestVersion is a separate lookup whose reply goes to
 * VersionResponseHandler.
 */
package app.dfu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.beacon.ui.DeferredTask;
import app.beacon.ui.UpdateProgressListener;
import app.dfu.service.DfuBroadcastReceiver;
import app.dfu.service.DfuServiceController;
import app.soap.SoapRequest;

import cn.dalbenor.beacon.R;
import cn.dalbenor.lib.bluetooth.dfu.DfuService;

import update.BleUtils;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.io.File;
import java.util.HashMap;

public final class DfuManager {

	/**
	 * Holds the status code last reported for this update, starting at 1; the download and event
	 * handlers set it to the same code they send to the callback (2, 3, 10 or 11).
	 */
	public int state = 1;

	public String serviceUrl;
	/**
	 * Created at the end of startDfuService; DfuEventListener.onError aborts the running update
	 * through it.
	 */
	public DfuServiceController controller;

	public Context context;
	public Activity activity;
	public String deviceAddress;
	public int publishId;
	public int firmwareId;
	public UpdateCallback callback;

	public String firmwarePath;

	public final DfuEventListener listener = new DfuEventListener(this);

	/**
	 * Raw map from device address to the most recent DfuManager started for it; a second startDfu
	 * for the same address replaces the entry.
	 */
	public static final HashMap instances = new HashMap();

	/**
	 * Asks the firmware service for the latest publish info of publishId; VersionResponseHandler
	 * parses the reply, and the listener's step decides which screen shows it.
	 */
	public static void requestLatestVersion(final int publishId, final UpdateProgressListener listener) {
		SoapRequest.invoke("http://firmware-service.example/default.asmx?wsdl", "GetFirmwareLatestPublishInfo", new VersionResponseHandler(publishId, listener), "uid", "demo_user", "pwd", "PASSWORD_PLACEHOLDER", "publishID", publishId + "");
	}

	public static void startDfu(final Context context, final Activity activity, final String serviceUrl, final String deviceAddress, final int publishId, final int firmwareId, final String deviceName, final UpdateCallback callback) {
		final DfuManager dfuManager = new DfuManager();
		instances.put(deviceAddress, dfuManager);

		dfuManager.context = context;
		dfuManager.activity = activity;

		// register the shared DFU broadcast receiver only once
		if (BleUtils.dfuReceiver == null) {
			final DfuBroadcastReceiver receiver = new DfuBroadcastReceiver();
			receiver.listeners = new HashMap<>();
			BleUtils.dfuReceiver = receiver;
			final IntentFilter filter = new IntentFilter();
			filter.addAction(DfuBaseService.BROADCAST_PROGRESS);
			filter.addAction(DfuBaseService.BROADCAST_ERROR);
			LocalBroadcastManager.getInstance(context).registerReceiver(BleUtils.dfuReceiver, filter);
		}
		// Each call makes the newest manager's listener the receiver's single listener, replacing
		// the one attached by the previous call.
		BleUtils.dfuReceiver.singleListener = dfuManager.listener;
		BleUtils.context = dfuManager.context;
		dfuManager.serviceUrl = serviceUrl;
		dfuManager.deviceAddress = deviceAddress;
		dfuManager.publishId = publishId;
		dfuManager.firmwareId = firmwareId;
		dfuManager.callback = callback;
		final String cacheDir = dfuManager.context.getCacheDir().getAbsolutePath();
		// The cached image is named by firmwareId, e.g. firmwareId 12 gives
		// <cacheDir>/FWPID=12.dat.
		dfuManager.firmwarePath = new File(cacheDir, "FWPID=" + firmwareId + ".dat").getPath();
		final File file = new File(dfuManager.firmwarePath);
		// An existing file is taken as a complete image and flashed without contacting the server;
		// FirmwareDownloadCallback deletes the file when a write fails, so a partial image is not
		// reused.
		if (!file.exists()) {
			// The request is keyed by publishId, while the file is named by firmwareId; the
			// callback writes to firmwarePath and then starts the service itself.
			SoapRequest.invoke(serviceUrl, "GetFirmwareIfNewVersionAvaible", new FirmwareDownloadCallback(dfuManager, callback, deviceAddress, cacheDir, deviceName), "uid", "demo_user", "pwd", "PASSWORD_PLACEHOLDER", "publishID", publishId);
		} else {
			dfuManager.startDfuService(deviceAddress, deviceName, dfuManager.firmwarePath);
		}
	}

	/**
	 * Builds the intent that the DFU service reads, starts the service in the foreground on
	 * Android 8 and later or as a plain service before that, then creates the controller and
	 * schedules a deferred task.
	 */
	public final void startDfuService(final String deviceAddress, final String deviceName, final String firmwarePath) {

		final boolean keepBond = false;
		final boolean restoreBond = false;
		final boolean unsafeExperimentalButtonlessServiceInSecureDfuEnabled = true;
		final boolean disableNotification = false;
		final boolean disableResume = false;
		final boolean foregroundService = true;
		final boolean force_dfu = false;

		// The image comes from filePath only: both URIs are null, both resource ids are 0, and no
		// separate init file is given.
		final String filePath = firmwarePath;
		final Uri fileUri = null;
		final String initFilePath = null;
		final Uri initFileUri = null;
		final int fileType = 0;
		final String mimeType = "application/zip";
		final int mbrSize = 4096;

		// Starts from the default 23-byte ATT MTU and asks for 517, the largest the BLE standard
		// allows.
		final int currentMtu = 23;
		final int mtu = 517;

		final int fileResId = 0;
		final int initFileResId = 0;
		// Sent as the attempt limit; after an error, DfuEventListener.onError restarts the whole
		// flow through startDfu.
		final int numberOfRetries = 0;

		final Intent intent = new Intent(context, DfuService.class);

		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceAddress);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", deviceName);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DISABLE_NOTIFICATION", disableNotification);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FOREGROUND_SERVICE", foregroundService);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", mimeType);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", fileType);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", (Parcelable) fileUri);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_RES_ID", fileResId);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_URI", (Parcelable) initFileUri);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH", initFilePath);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_RES_ID", initFileResId);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", keepBond);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_RESTORE_BOND", restoreBond);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FORCE_DFU", force_dfu);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DISABLE_RESUME", disableResume);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MAX_DFU_ATTEMPTS", numberOfRetries);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MBR_SIZE", mbrSize);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MTU", mtu);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_CURRENT_MTU", currentMtu);
		intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU", unsafeExperimentalButtonlessServiceInSecureDfuEnabled);

		// From Android 8 a foreground service must post its notification on a channel, so the
		// library's DFU channel is created first; creating an existing channel again does not
		// reset its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU, context.getString(R.string.dfu_channel_name), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(context.getString(R.string.dfu_channel_description));
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannel(channel);
			}
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
		// Built only after the service has been started, so it stays null while the image is still
		// downloading.
		controller = new DfuServiceController(context);
		// Posts DeferredTask with code 4 to the main looper, to run 180000 ms (three minutes)
		// after the service is started.
		new Handler(Looper.getMainLooper()).postDelayed(new DeferredTask(this, 4), 180000l);
	}
}
