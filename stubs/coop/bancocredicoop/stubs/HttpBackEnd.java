/*
 * Stand-in for the bank's HTTP services (ESB, CrecerXXI, eForms, XML services), which can't be had
 * here: an HTTP server on 127.0.0.1. It reads each request as "<path>[?<query>][ <form body>]",
 * decoded, and answers with a body computed from it: by default the XML that XStreamSerializer
 * writes for a ResponseTO holding that text. A path that ends in /status/<code> is answered with
 * that status. It can also stand in for an HTTP proxy that asks for Basic credentials.
 */
package coop.bancocredicoop.stubs;

import coop.bancocredicoop.crecerxxi.server.XStreamSerializer;
import coop.bancocredicoop.crecerxxi.server.exposicion.ResponseTO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

public class HttpBackEnd implements AutoCloseable {

	private final HttpServer server;
	private final Function<String, String> reply;
	private String proxyAuthorization;
	private volatile String lastRawQuery;

	public HttpBackEnd() throws IOException {
		this(0, HttpBackEnd::responseTO);
	}

	public HttpBackEnd(Function<String, String> reply) throws IOException {
		this(0, reply);
	}

	public HttpBackEnd(int port, Function<String, String> reply) throws IOException {
		this.reply = reply;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static String responseTO(String request) {
		return XStreamSerializer.getInstance().serializeResponse(new ResponseTO(request));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The query string of the last request, as it came, undecoded. */
	public String getLastRawQuery() {
		return lastRawQuery;
	}

	/** From now on requests pass only with these proxy credentials. */
	public void requireProxyCredentials(String user, String password) {
		proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (proxyAuthorization != null && !proxyAuthorization.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
			exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			answer(exchange, 407, "Proxy Authentication Required");
			return;
		}
		URI uri = exchange.getRequestURI();
		lastRawQuery = uri.getRawQuery();
		String request = uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + decode(uri.getRawQuery()));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!body.isEmpty()) {
			request += " " + decode(body);
		}
		int status = uri.getPath().matches(".*/status/\\d{3}") ? Integer.parseInt(uri.getPath().substring(uri.getPath().length() - 3)) : 200;
		answer(exchange, status, status == 200 ? reply.apply(request) : "status " + status);
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.ISO_8859_1);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void close() {
		server.stop(0);
	}
}
