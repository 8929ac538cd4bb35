/*
 * Builds a SOAP envelope from a method name, a namespace and ordered name/value parameters, and
 * writes it as an HTTP/1.1 POST over a raw socket. Reading the reply is left to subclasses through
 * parseResponse. Subclasses set host, port, webPath, soapAction, methodName and namespace, and
 * callers add parameters with addParam. send or sendRequest then opens the socket, writes the
 * headers and body, and calls parseResponse, which reads from the shared socket field.
 * parseHeaders helps subclasses find where the headers end and what Content-Length declares.
 */
package app.catalog;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Base class for sending SOAP HTTP POST.
 */
public abstract class ResponseReader2
{
    protected String host = "";
    protected int port = 80;
    protected String webPath = "";
    protected String soapAction = "";
    protected String methodName = "";
    protected String namespace = "";
    protected Socket socket = null;
    protected ScanListener listener = null;
    /**
     * Parallel lists: a value belongs to the name at the same index, and insertion order is the
     * element order in the body.
     */
    protected Vector<String> paramNames = new Vector<String>();
    protected Vector<String> paramValues = new Vector<String>();

    private boolean busy = false;
    private boolean gzipEnabled = false;

    private String logFilePath = null;

    /**
     * Filled by parseHeaders: end is the byte offset just past the blank line, and contentLength
     * is the declared body size.
     */
    protected class ResponseHeader
    {
        public int end = 0;
        public int contentLength = 0;
    }

    /**
     * Called only after the whole request is written; its result becomes the return value of
     * sendRequest.
     */
    protected abstract String parseResponse(int timeoutSeconds);

    protected Context context = null;

    /**
     * Extract digits from the beginning of a string.
     */
    private String leadingDigits(String str)
    {
        // e.g. "1234\r\nServer" gives "1234", and a string starting with a non-digit gives an
        // empty string.
        int pos = str.length();
        for (int i=0; i<str.length(); i++)
        {
            char c = str.charAt(i);
            if (c < '0' || c > '9')
            {
                pos = i;
                break;
            }
        }
        return str.substring(0, pos);
    }

    /**
     * Add a string argument to the request.
     */
    public void addParam(String name, String value)
    {
        paramNames.addElement(name);
        paramValues.addElement(value);
    }

    /**
     * If enabled, the request announces that gzip content is accepted.
     */
    public boolean isGzipEnabled()
    {
        return gzipEnabled;
    }

    /**
     * Extract HTTP response header info such as content length and end of headers position.
     */
    protected boolean parseHeaders(byte[] data, ResponseHeader result)
    {
        result.end = 0;
        result.contentLength = 0;
        // Finds the first CRLF CRLF, e.g. for "HTTP/1.1 200 OK\r\n\r\n" the match starts at index
        // 15, so end is 19.
        for (int i=0; i+3<data.length; i++)
        {
            if (data[i] == '\r'  &&
                data[i+1] == '\n' &&
                data[i+2] == '\r' &&
                data[i+3] == '\n')
            {
                result.end = i + 4;
                break;
            }
        }
        if (result.end == 0)
            return false;

        String headers = new String(data, 0, result.end);
        int delim = "Content-Length: ".length();
        // Only the exact spelling "Content-Length: " is found; without it the method returns false
        // even though end was set.
        int pos = headers.indexOf("Content-Length: ");
        if (pos > 0)
        {
            // Takes everything from the value up to the blank line, then keeps the leading digits,
            // e.g. "512\r\nServer: x" yields 512.
            String value = headers.substring(pos + delim, result.end - 4);
            value = leadingDigits(value);
            try
            {
                result.contentLength = Integer.parseInt(value);
            }
            catch(Exception e)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Send the request.
     */
    public String send()
    {
        // The 180-second timeout is passed on to parseResponse.
        return sendRequest(180);
    }

    /**
     * Send the request.
     */
    public String sendRequest(int timeoutSeconds)
    {
        try
        {
            // Each call opens a new socket into the field; a connect failure returns text starting
            // with "Error: " instead of throwing.
            socket = new Socket(host, port);
        }
        catch(Exception e)
        {
            return "Error: " + e.getLocalizedMessage();
        }

        String line = "";
        String contents = "";
        contents += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        contents += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        contents += "<soap:Body>\n";
        line = String.format("<%s xmlns=\"%s\">\n", methodName, namespace);
        contents += line;
        for (int i=0; i<paramNames.size(); i++)
        {
            String name = paramNames.elementAt(i);
            // & is replaced first so the entities added for < and > are not escaped again; a null
            // value becomes the text "null" through String.valueOf, and names are inserted
            // unescaped.
            String value = String.valueOf(paramValues.elementAt(i)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            line = String.format("<%s>%s</%s>\n", name, value, name);
            contents += line;
        }
        line = String.format("</%s>\n", methodName);
        contents += line;
        contents += "</soap:Body>\n";
        contents += "</soap:Envelope>\n";

        // UTF-8 bytes of the body as sent: the envelope and the two line ends that println adds after it
        int lenCont = (contents + System.lineSeparator() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8).length;

        BufferedWriter out = null;
        // Logging the request is best effort: any failure opening the file leaves out null, and
        // the request is still sent.
        if (logFilePath != null)
        {
            try
            {
                File f = new File(logFilePath);
                if (!f.exists())
                    f.createNewFile();
                FileWriter fw = new FileWriter(f.getAbsoluteFile());
                out = new BufferedWriter(fw);
            }
            catch(Exception e)
            { }
        }

        try
        {
            // With autoflush on, each println pushes its line to the socket and ends it with
            // System.lineSeparator, which is why the length above counts two separators after the
            // envelope.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            line = "POST " + webPath + " HTTP/1.1";
            writer.println(line);
            if (out != null)
                out.write(line + "\n");
            line = "Host: " + host + ":" + port;
            writer.println(line);
            if (out != null)
                out.write(line + "\n");
            if (isGzipEnabled())
            {
                writer.println("Accept-Encoding: gzip");
                if (out != null)
                    out.write("Accept-Encoding: gzip" + "\n");
            }
            writer.println("Content-Type: text/xml; charset=utf-8");
            if (out != null)
                out.write("Content-Type: text/xml; charset=utf-8" + "\n");
            line = "Content-Length: " + String.valueOf(lenCont);
            writer.println(line);
            if (out != null)
                out.write(line + "\n");
            line = "SOAPAction: \"" + soapAction + "\"";
            writer.println(line);
            if (out != null)
                out.write(line + "\n");
            // This empty line ends the headers, and the body starts right after it.
            writer.println();
            writer.println(contents);
            if (out != null)
            {
                out.write("\n");
                out.write(contents);
            }
            writer.println();
            if (out != null)
                out.close();

            return parseResponse(timeoutSeconds);
        }
        catch (Exception e)
        {
            // Failures while writing or parsing return a newline followed by "Error: ", unlike the
            // connect failure.
            return "\nError: " + e.getLocalizedMessage();
        }
    }

    public void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String toString()
    {
        // Lists the parameters with CRLF line ends but skips the one named sPassword, so its value
        // never appears in this text.
        String str = String.format("===\r\nServer:%s\r\nPort:%d\r\nWebPath:%s\r\nSoapAction:%s\r\nMethod:%s\r\n", host, port, webPath, soapAction, methodName);
        for (int i=0; i<paramNames.size(); i++)
        {
        	if (paramNames.elementAt(i).equals("sPassword"))
        		continue;
            str += String.format("%s = %s\r\n", paramNames.elementAt(i), paramValues.elementAt(i));
        }
        str += "===";
        return str;
    }
}
