package androidx.appcompat.app;

import no.nordicsemi.android.dfu.DfuBaseService;

public abstract class c_2 {
    /**
     * The notification channel the DFU service posts its progress to.
     */
    public static String l() {
        return DfuBaseService.NOTIFICATION_CHANNEL_DFU;
    }
}
