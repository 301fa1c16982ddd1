/*
 * Handles the SOAP reply that carries a firmware image. It decodes the Base64 text into the
 * manager's firmwarePath, reports status 3 and starts the DFU service; when the reply is null or
 * any step fails, it reports status 2 instead.
 */
package app.dfu;

import android.util.Base64;

import app.beacon.ui.UpdateProgressListener;
import app.soap.SoapResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FirmwareDownloadCallback implements SoapResponseCallback {

	public final DfuManager manager;
	public final UpdateCallback callback;
	public final String deviceAddress;
	public final String cacheDir;
	public final String deviceName;

	public FirmwareDownloadCallback(final DfuManager manager, final UpdateCallback callback, final String deviceAddress, final String cacheDir, final String deviceName) {
		this.manager = manager;
		this.callback = callback;
		this.deviceAddress = deviceAddress;
		this.cacheDir = cacheDir;
		this.deviceName = deviceName;
	}

	@Override
	public final void onResponse(String data) {
		// A null reply means no image came back: status 2 at 0 percent.
		if (data == null) {
			manager.state = 2;
			((UpdateProgressListener) callback).onUpdateStatus(2, 0);
		} else {
			final File fw_dir = new File(cacheDir);
			fw_dir.mkdirs();
			final File file = new File(manager.firmwarePath);
			try {
				// The file is deleted and recreated so nothing from an earlier image stays; an
				// IOException here is only printed, and the write below still runs.
				file.delete();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// An invalid Base64 string throws IllegalArgumentException, which lands in the
				// catch below.
				final byte[] decode = Base64.decode(data, Base64.DEFAULT);
				try (FileOutputStream outputStream = new FileOutputStream(file)) {
					outputStream.write(decode);
				}

				manager.state = 3;
				((UpdateProgressListener) callback).onUpdateStatus(3, 100);

				// An exception from starting the service is caught below as well, so status 2 can
				// follow the 3 already reported and the image is deleted.
				manager.startDfuService(deviceAddress, deviceName, manager.firmwarePath);
			} catch (final Exception e) {
				e.printStackTrace();
				// no image is kept, so the next attempt downloads it again
				file.delete();
				manager.state = 2;
				((UpdateProgressListener) callback).onUpdateStatus(2, 0);
			}
		}
	}
}
