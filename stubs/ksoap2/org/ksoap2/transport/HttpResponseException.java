/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): an HTTP error status with no SOAP
 * answer.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    public final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
