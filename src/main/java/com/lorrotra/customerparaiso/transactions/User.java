/*
 * Sends a user's status and client data to a remote SOAP service and reports the outcome as a
 * string. It returns "OK" when the call completes without an exception, and "0|" plus the
 * exception message when any step throws. The call blocks the calling thread until the service
 * answers or fails.
 */
package com.lorrotra.customerparaiso.transactions;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class User {
	
	public static String ChangeStatus(String SesionActive, String ClientData, String IdUsers) {
		String SOAP_ACTION = "http://rides.example/WS/V3/UpdateStatus";
		String METHOD_NAME = "UpdateStatus";
		String NAMESPACE = "http://rides.example/WS/V3/";
		String URL = "https://rides.example/WS/V3/WS_Customer.asmx";
		
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
		request.addProperty("UserID", IdUsers);
		request.addProperty("Status", SesionActive);
		request.addProperty("ClientData", ClientData);

		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(request);

		HttpTransportSE aht = new HttpTransportSE(URL);
		
		try
		{
			aht.call(SOAP_ACTION, soapEnvelope);
			// The response is fetched but never inspected, so any answer that does not throw
			// counts as success.
			SoapPrimitive response = (SoapPrimitive)soapEnvelope.getResponse();
			return "OK";
		}
		catch (Exception e)
		{
			return "0|" + e.getMessage();
		}
	}
}
