// Stand-in for ksoap2-android's SoapSerializationEnvelope (the library is not on Maven Central): writes the
// SOAP 1.1 request envelope and reads the reply's body element, as soap.SoapTransport sends and receives them.
package org.ksoap2.serialization;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope {
    /** The request's parameters are written in the method's namespace. */
    public boolean dotNet;
    /** The parameters are written without an xsi:type. */
    public boolean implicitTypes;
    private boolean addAdornments = true;
    private SoapObject bodyOut;
    private SoapObject bodyIn;

    /** The app asks only for version 110, SOAP 1.1, the one this envelope writes. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The reply element's children: null for none, the child itself for one, else a Vector of them. */
    public Object getResponse() {
        // A SOAP Fault in the body arrives here as a plain SoapObject, so its children are
        // returned, whereas ksoap2 throws it as a SoapFault.
        Vector<Object> results = bodyIn.propertyValues;
        if (results.isEmpty())
            return null;
        return results.size() == 1 ? results.get(0) : new Vector<Object>(results);
    }

    /** The request envelope, with the request's properties as string parameters. */
    public String toXml() {
        String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"");
        xml.append(" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xml.append("<v:Header /><v:Body><").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append('"');
        if (addAdornments)
            xml.append(" id=\"o0\" c:root=\"1\"");
        xml.append('>');
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            // Every value is written as d:string here, whereas ksoap2 types integers, longs and
            // booleans by their Java class.
            xml.append('<').append(name).append(implicitTypes ? "" : " i:type=\"d:string\"").append('>');
            xml.append(escape(String.valueOf(bodyOut.propertyValues.get(i)))).append("</").append(name).append('>');
        }
        xml.append("</").append(tag).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** Reads the reply envelope: the first element in its Body becomes the response. */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element body = firstElement(envelope, "Body");
        bodyIn = (SoapObject) read(firstElement(body, null));
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element && (localName == null || localName.equals(child.getLocalName())))
                return (Element) child;
        throw new IllegalStateException("No " + (localName == null ? "element" : localName) + " in " + parent.getLocalName());
    }

    /** An element with text only is a SoapPrimitive; one with child elements, or empty, a SoapObject. */
    private static Object read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                object.addProperty(child.getLocalName(), read((Element) child));
        String text = element.getTextContent();
        return object.propertyValues.isEmpty() && text.length() > 0 ? new SoapPrimitive(text) : object;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
