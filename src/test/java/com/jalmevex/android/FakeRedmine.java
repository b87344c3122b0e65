/*
 * Runs an in-process HTTP server whose answers come from a route table that tests fill with on or
 * onFile, and logs each request as a Request for later assertions. handle records the request
 * first and only then picks the route, so refused requests are counted too. Routes and requests
 * live in concurrent collections because handle runs on the server's thread while the test thread
 * writes routes and reads the log.
 */
package com.jalmevex.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Redmine-shaped HTTP server on 127.0.0.1 for the tests: answers each "METHOD /path" (or
 * "METHOD /path?query") with what the test gave it, mostly the XML that a real Redmine 5 sent
 * (src/test/resources/redmine), and records every request. A wrong API key gets 401, as from
 * Redmine; an unknown path 404.
 */
public class FakeRedmine {

	/**
	 * The only API key handle accepts. Any other value in the header turns every route into 401.
	 */
	public static final String KEY = "KEY";

	public static class Request {
		public String method;
		public String path;
		public String query;
		public String body;
		/**
		 * HttpServer's Headers, whose lookups ignore the case of the header name.
		 */
		public Map<String, List<String>> headers;

		public String header(String _name) {
			List<String> values = headers.get(_name);
			// Only the first value of a repeated header is returned. The result is null when the
			// header is absent.
			return values == null ? null : values.get(0);
		}
	}

	private final HttpServer http;
	/**
	 * The key is "METHOD /path" or "METHOD /path?query" and the value is {status as Integer, body
	 * as String}. on replaces an existing entry, which lets a test turn a working route into a
	 * failing one mid-test.
	 */
	private final Map<String, Object[]> routes = new ConcurrentHashMap<String, Object[]>();
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();

	public FakeRedmine() throws IOException {
		// Port 0 lets the system pick a free port, so url reads the actual port back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * Returns this so that several routes can be chained on one server.
	 */
	public FakeRedmine on(String _methodAndPath, int _status, String _body) {
		routes.put(_methodAndPath, new Object[] { _status, _body });
		return this;
	}

	/**
	 * Answers the route with the named file of src/test/resources/redmine.
	 */
	public FakeRedmine onFile(String _methodAndPath, String _file) {
		return on(_methodAndPath, 200, file(_file));
	}

	public static String file(String _name) {
		try (InputStream in = FakeRedmine.class.getResourceAsStream("/redmine/" + _name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The requests made as "METHOD /path", e.g. "PUT /issues/1.xml".
	 */
	public Request last(String _methodAndPath) {
		Request found = null;
		for (Request request : requests) {
			// The query is not compared, and the loop keeps the latest match. So last returns the
			// most recent request to that path, or null when there was none.
			if ((request.method + " " + request.path).equals(_methodAndPath)) {
				found = request;
			}
		}
		return found;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange _exchange) throws IOException {
		Request request = new Request();
		request.method = _exchange.getRequestMethod();
		request.path = _exchange.getRequestURI().getPath();
		// The raw query stays percent-encoded, so route keys must be written encoded. It is null
		// when the URL has no query: the first lookup then ends in "?null" and only the plain path
		// route can match.
		request.query = _exchange.getRequestURI().getRawQuery();
		request.headers = _exchange.getRequestHeaders();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		_exchange.getRequestBody().transferTo(body);
		request.body = body.toString(StandardCharsets.UTF_8);
		requests.add(request);

		String key = request.header("X-Redmine-API-Key");
		Object[] route = routes.get(request.method + " " + request.path + "?" + request.query);
		if (route == null) {
			route = routes.get(request.method + " " + request.path);
		}
		// A request without the header is never refused. The key check takes precedence over any
		// registered route, including an exact-query one.
		if (key != null && !KEY.equals(key)) {
			route = new Object[] { 401, "" };
		} else if (route == null) {
			route = new Object[] { 404, "" };
		}
		byte[] answer = ((String) route[1]).getBytes(StandardCharsets.UTF_8);
		_exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
		int status = (Integer) route[0];
		// -1 tells HttpServer that no body follows, which is needed for 204 and for empty answers.
		// Otherwise the exact byte length is sent, e.g. 3 for "abc".
		_exchange.sendResponseHeaders(status, status == 204 || answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = _exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
