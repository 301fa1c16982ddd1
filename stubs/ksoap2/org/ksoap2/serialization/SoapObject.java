/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): a method call with its parameters.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    public final String namespace;
    public final String name;
    public final List<String> propertyNames = new ArrayList<>();
    public final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Keeps only name and value; ksoap2 stores a typed PropertyInfo.
     */
    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }
}
