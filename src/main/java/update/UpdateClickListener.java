/*
 * Button handler for the update dialogs, its action fixed by the kind it was built with. Kind 0
 * swaps the prompt for a progress dialog and starts a DownloadThread. That thread reads the
 * dialog, progress bar and cancel flag this class stores on the shared UpdateManager.
 */
package update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    // 0 starts the download, 1 only closes the dialog, any other value cancels a running download
    public final int kind;
    public final UpdateManager manager;

    public UpdateClickListener(UpdateManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
                builder.setTitle(manager.downloadTitle);
                View inflate = LayoutInflater.from(manager.context).inflate(manager.dialogLayoutRes, null);
                // Must be set before the thread starts, since the download loop writes progress to
                // it.
                manager.progressBar = (ProgressBar) inflate.findViewById(manager.progressId);
                builder.setView(inflate);
                // Kind 2 sets the cancelled flag that the download loop polls.
                builder.setNegativeButton(manager.cancelText, new UpdateClickListener(manager, 2));
                manager.dialog = builder.create();
                manager.dialog.show();
                // Not cancelable, so the Cancel button is the only way to stop the download from
                // the dialog.
                manager.dialog.setCancelable(false);
                manager.dialog.setCanceledOnTouchOutside(false);
                String apkUrl = manager.remoteInfo.apkUrl;
                // remoteInfo must already be filled. For example, apkName "app" is saved as
                // "app.apk".
                String fileName = manager.remoteInfo.apkName + ".apk";
                new DownloadThread(manager, apkUrl, fileName).start();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                manager.cancelled = true;
                break;
        }
    }
}
