/*
 * Stand-in for the ksoap2-android SOAP client, which the registries here do not serve: only the
 * members app.soap.SoapCallTask calls. HttpTransportSE posts a real SOAP 1.2 envelope over HTTP
 * and parses the answer.
 */
package org.ksoap2;

/**
 * A SOAP message: bodyOut is what is sent, bodyIn what came back (the result or a SoapFault).
 */
public class SoapEnvelope {
    public static final int VER12 = 120;
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
