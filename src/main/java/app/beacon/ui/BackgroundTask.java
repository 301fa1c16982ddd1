/*
 * Runnable whose work is picked by kind. Kinds 0 to 2 put a device password into a 15-byte command
 * and send it to the address held in data. Kind 3 fetches remote and local version info and may
 * show an update dialog. Any other kind builds a dialog from an AlertDialog.Builder, shows it and
 * makes it non-cancelable. target and data are cast according to kind, so the caller must pass the
 * matching types, or run throws ClassCastException.
 */
package app.beacon.ui;

import android.app.AlertDialog;
import android.app.Dialog;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;
import cn.dalbenor.joywaybeacon.Activity_JW1401GW;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;

import update.BleUtils;
import update.UpdateManager;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object data;

    public BackgroundTask(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The password is copied in from offset 3, which leaves 12 bytes for it; a longer
                // password makes arraycopy throw IndexOutOfBoundsException. Shorter passwords
                // leave the remaining bytes at zero.
                byte[] buffer = new byte[] {
                        0x00, 0x01, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                };
                Activity_JW1401GU gu = (Activity_JW1401GU) target;
                byte[] password = BleUtils.stringToBytes(gu.password);

                System.arraycopy(password, 0, buffer, 3, password.length);

                BleUtils.sendCommand((String) data, buffer);
                break;
            case 1:
                buffer = new byte[] {
                        0x00, 0x01, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                };
                // Same frame and password rule as kind 0, but the password is read from the
                // gateway activity.
                Activity_JW1401GW gw = (Activity_JW1401GW) target;
                password = BleUtils.stringToBytes(gw.password);

                System.arraycopy(password, 0, buffer, 3, password.length);

                BleUtils.sendCommand((String) data, buffer);
                break;
            case 2:
                // Same frame and password rule as kind 0, but the password is read from the beacon
                // activity.
                Activity_JWBeacon beacon = (Activity_JWBeacon) target;
                buffer = new byte[] {
                        0x00, 0x01, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                };
                password = BleUtils.stringToBytes(beacon.password);

                System.arraycopy(password, 0, buffer, 3, password.length);

                BleUtils.sendCommand((String) data, buffer);
                break;
            case 3:
                // data receives the fetched info, while target supplies the context and is the one
                // the dialog is shown for.
                UpdateManager updateManager = (UpdateManager) data;
                try {
                    // 获取最新版本信息。
                    updateManager.remoteInfo = UpdateManager.fetchRemoteInfo(updateManager);
                    // 获取当前应用版本信息。
                    updateManager.localInfo = UpdateManager.getLocalInfo(updateManager, ((UpdateManager) target).context);

                    // The dialog is offered only when the remote versionCode is strictly greater,
                    // so equal versions do nothing. Any failure while fetching is swallowed, so
                    // neither a dialog nor an error appears.
                    if (updateManager.remoteInfo.versionCode > updateManager.localInfo.versionCode) {
                        // 弹出更新对话框。
                        UpdateManager.showUpdateDialog((UpdateManager) target);
                    }
                } catch (Exception ignored) {

                }
                break;
            default:
                Dialog dialog = ((AlertDialog.Builder) data).create();
                dialog.show();
                // Once set, back presses and taps outside no longer dismiss the dialog.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
        }
    }
}
