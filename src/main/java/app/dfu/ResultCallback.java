package app.dfu;

/**
 * Receives the answer of a latest-version request (VersionResponseHandler).
 */
public interface ResultCallback {
}
