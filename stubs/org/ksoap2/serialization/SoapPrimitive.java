// Stand-in for ksoap2-android's SoapPrimitive (the library is not on Maven Central): the text of a reply
// element that holds text only.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
