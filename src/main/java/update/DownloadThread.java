/*
 * Background thread that downloads the update from url into the manager's download directory under
 * fileName. It moves the progress bar as bytes arrive, and when the stream ends it hands the file
 * to UpdateManager.installApk. The copy stops early when UpdateClickListener sets the manager's
 * cancelled flag. The dialog is dismissed after the copy ends, is cancelled, or fails with an I/O
 * error.
 */
package update;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class DownloadThread extends Thread {
    public final String url;
    public final UpdateManager manager;
    public final String fileName;

    public DownloadThread(UpdateManager manager, String url, String fileName) {
        this.manager = manager;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        try {
            // Nothing is downloaded unless external storage is mounted. In that case the thread
            // goes straight to dismissing the dialog.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                manager.downloadDir = BleUtils.getDownloadDir();
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
                httpURLConnection.connect();
                int contentLength = httpURLConnection.getContentLength();
                InputStream inputStream = httpURLConnection.getInputStream();
                File file = new File(manager.downloadDir);
                if (!file.exists()) {
                    // Creates only the last directory level; missing parents are not made.
                    file.mkdir();
                }
                File apkFile = new File(manager.downloadDir, this.fileName);
                try (InputStream in = inputStream; FileOutputStream fileOutputStream = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    // Copy until the stream ends (then install) or the user cancels
                    do {
                        int read = in.read(buffer);
                        length += read;
                        // Percentage of the reported content length. For example, 512000 of
                        // 1024000 bytes gives 50.
                        manager.progressBar.setProgress((int) (((float) length / ((float) contentLength)) * 100.0f));
                        if (read <= 0) {
                            UpdateManager.installApk(manager, apkFile.getPath());
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    } while (!manager.cancelled);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        manager.dialog.dismiss();
    }
}
