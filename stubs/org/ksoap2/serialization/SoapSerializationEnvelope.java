/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope, which no registry here serves.
 * It holds the request object and hands back the reply that HttpTransportSE stored.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Never read here; in ksoap2 it changes how the request is written.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        // Returns bodyIn as stored, unlike ksoap2, which unwraps the first property of a
        // SoapObject body and throws SoapFault on a fault.
        return bodyIn;
    }
}
