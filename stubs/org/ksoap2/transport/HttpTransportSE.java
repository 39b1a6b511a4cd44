/*
 * Stand-in for ksoap2-android's HttpTransportSE, which no registry here serves. call() POSTs a
 * SOAP 1.1 envelope with java.net's HttpURLConnection and stores, as a SoapPrimitive, the text of
 * the first child of the first element in the reply's Body. A SOAP fault or a status other than
 * 200 throws.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Always writes SOAP 1.1 and ignores the envelope's version and dotNet flag, while ksoap2 has
     * the envelope serialize itself.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\"><soap:Body>");
        xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            xml.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString()))
                    .append("</").append(name).append('>');
        }
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        OutputStream out = con.getOutputStream();
        out.write(xml.toString().getBytes("UTF-8"));
        out.close();

        // A plain IOException here, unlike ksoap2, which reads the body of an error reply as a
        // SOAP fault.
        int status = con.getResponseCode();
        if (status != 200) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        Element body;
        InputStream in = con.getInputStream();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document reply = factory.newDocumentBuilder().parse(in);
            body = firstElement(firstElement(reply.getDocumentElement()));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
        } finally {
            in.close();
        }
        if (body == null) {
            throw new IOException("Empty SOAP reply");
        }
        // A fault throws here, while ksoap2 stores it as a SoapFault in bodyIn for getResponse to
        // throw.
        if ("Fault".equals(body.getLocalName())) {
            throw new IOException(body.getTextContent());
        }
        Element result = firstElement(body);
        envelope.bodyIn = result == null ? null
                : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
