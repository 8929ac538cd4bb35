// Stand-in for ksoap2-android's SoapObject (the library is not on Maven Central): a named SOAP element with
// its properties in order, as the app builds its requests and as SoapSerializationEnvelope reads replies.
package org.ksoap2.serialization;

import java.util.Vector;

public class SoapObject {
    final String namespace;
    final String name;
    final Vector<String> propertyNames = new Vector<String>();
    final Vector<Object> propertyValues = new Vector<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }
}
