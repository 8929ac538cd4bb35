// Stand-in for ksoap2-android's HttpTransportSE (the library is not on Maven Central), under the name the
// app gives it: posts the SOAP 1.1 envelope with its SOAPAction over HttpURLConnection and reads the reply.
package soap;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class SoapTransport {
    public boolean debug;
    private final Proxy proxy;
    private final String url;
    private final int timeout;
    private String xmlVersionTag = "";

    public SoapTransport(Proxy proxy, String url, int timeout) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
    }

    /** Text sent before the envelope. */
    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /** Posts the envelope's request and parses the server's reply into it; an HTTP error status throws. */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        byte[] request = (xmlVersionTag + envelope.toXml()).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            // Any error status throws an IOException here, whereas HttpTransportSE parses a 500
            // reply's body as a SOAP fault.
            InputStream in = connection.getInputStream();
            try {
                envelope.parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
