package com.fennotia.javelin3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A local HTTP server on 127.0.0.1 (a free port) for the download tests: each path answers the status,
 * content type and body that the test puts there; any other path answers 404.
 */
public class TestHttpServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, Object[]> replies = new HashMap<>();

	public TestHttpServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Object[] reply = replies.get(exchange.getRequestURI().getPath());
			if(reply == null) {
				reply = new Object[] { 404, "text/plain", "Not Found".getBytes() };
			}
			byte[] body = (byte[])reply[2];
			exchange.getResponseHeaders().set("Content-Type", (String)reply[1]);
			// An empty body gives length 0, which HttpServer sends chunked rather than as no body.
			exchange.sendResponseHeaders((Integer)reply[0], body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public TestHttpServer put(String path, int status, String contentType, byte[] body) {
		replies.put(path, new Object[] { status, contentType, body });
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges still running.
		server.stop(0);
	}
}
