/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, which no registry here serves.
 * Only the members the app calls: the SOAP version constant and the request and reply bodies.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
