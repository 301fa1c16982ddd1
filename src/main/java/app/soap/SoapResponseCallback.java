package app.soap;

/**
 * Gets the result text of a SOAP call on the main thread; null when there was no answer.
 */
public interface SoapResponseCallback {
    void onResponse(String result);
}
