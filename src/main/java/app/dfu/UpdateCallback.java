package app.dfu;

/**
 * Told of each step of a firmware update: status 2 no image, 3 image stored, 7 progress in
 * percent, 10 done, 11 aborted.
 */
public interface UpdateCallback {
    void onUpdateStatus(int status, int percent);
}
