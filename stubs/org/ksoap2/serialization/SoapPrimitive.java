/*
 * Stand-in for ksoap2-android's SoapPrimitive, which no registry here serves: the text of a
 * simple reply element.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    /**
     * Only the text, unlike ksoap2, whose SoapPrimitive also takes a namespace and a name.
     */
    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
