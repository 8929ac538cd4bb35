// Stand-in for the licence server (its web service is not part of the app): a small HTTP server on
// 127.0.0.1:80, where the app's settings point both licence clients. It answers every request with a refusal.
package licence;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceServerStandIn {
    public static final int PORT = 80;
    /** Each request this server has read: its SOAPAction, a line break, then its body. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static ServerSocket server;

    private LicenceServerStandIn() {
    }

    /** Starts listening, once per JVM; when another process already holds the port, that one answers. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (BindException e) {
            System.out.println("Licence server stand-in: port " + PORT + " is in use; that server answers");
            return;
        }
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread answer = new Thread(() -> answer(socket), "licence-server-request");
                    answer.setDaemon(true);
                    answer.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "licence-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads one request, answers with the refusal for its SOAPAction's method, then waits for the client to close. */
    private static void answer(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            readLine(in);
            String action = "";
            int length = 0;
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? line : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("SOAPAction"))
                    action = value.replace("\"", "");
                else if (name.equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(value);
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            received.add(action + "\n" + new String(body, "UTF-8"));

            String method = action.substring(action.lastIndexOf('/') + 1);
            String namespace = action.substring(0, action.length() - method.length());
            String status = "200 OK";
            String result;
            if (method.equals("Auth_O"))
                result = "<nHash>0</nHash><sError>The authorisation code is not valid.</sError>";
            else if (method.equals("CheckCode"))
                result = "<CheckCodeResult>-3</CheckCodeResult><sMessage>The authorisation code is no longer valid.</sMessage>";
            else if (method.equals("AuthRemoved"))
                result = "<sError>No authorisation of this document is known.</sError>";
            else {
                status = "500 Internal Server Error";
                result = null;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + (result != null
                        ? "<" + method + "Response xmlns=\"" + namespace + "\">" + result + "</" + method + "Response>"
                        : "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown SOAPAction: " + action + "</faultstring></soap:Fault>")
                    + "</soap:Body></soap:Envelope>";
            byte[] reply = xml.getBytes("UTF-8");
            // The socket client finds the length only under this exact spelling.
            String headers = "HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\n"
                    + "Content-Length: " + reply.length + "\r\nConnection: close\r\n\r\n";
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(headers.getBytes("UTF-8"));
            response.write(reply);
            OutputStream out = socket.getOutputStream();
            out.write(response.toByteArray());
            out.flush();
            socket.shutdownOutput();
            while (in.read() != -1) {
                // what the client sends after its request is read and dropped until it closes
            }
        } catch (Exception e) {
            System.out.println("Licence server stand-in: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** One header line without its CR LF (or LF: the socket client ends its lines with println). */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }
}
