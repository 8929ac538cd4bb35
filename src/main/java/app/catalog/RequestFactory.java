/*
 * Builds the ksoap2 transport and envelope for SOAP calls. The transport connects directly, with
 * no proxy and a timeout in milliseconds given by the caller. The envelope wraps the request
 * object as its outgoing body.
 */
package app.catalog;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.net.Proxy;

import soap.SoapTransport;

public final class RequestFactory {
    public static final SoapTransport createTransport(String url, int timeoutMs) {
        // Proxy.NO_PROXY forces a direct connection even when a system proxy is configured.
        SoapTransport transport = new SoapTransport(Proxy.NO_PROXY, url, timeoutMs);
        transport.debug = true;
        // This exact string is written as the XML declaration in front of the envelope.
        transport.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
        return transport;
    }

    public static final SoapSerializationEnvelope createEnvelope(SoapObject request) {
        // Envelope version 110 with the dotNet and implicitTypes flags set and no adornments in the output.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
        envelope.setOutputSoapObject(request);
        return envelope;
    }
}
