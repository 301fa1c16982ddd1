/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): a simple result value.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    public final String namespace;
    public final String name;
    public final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
