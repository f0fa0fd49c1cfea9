/*
 * Stand-in for the remote e-mail API server, which can't be had here. It listens on localhost,
 * answers POSTs under /api/<service> and /ebm/<service> (form fields or multipart) and keeps its
 * data in memory. It serves only the services that APIClient and APIClientExamples call.
 * Start it with the arguments: port username password (the one account it accepts).
 */
package com.garvavex.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Dispatches each request by the path after its /api/ or /ebm/ prefix, once the body is parsed as
 * url-encoded fields or multipart parts, and answers in plain text: 404 for a non-POST or unlisted
 * service, otherwise 200 with "OK", data or an "err:" line. login1 checks the one account and sets
 * an SID cookie whose random id joins the sessions set, and every service except ok1 and login1
 * requires that cookie. setuser and unsub write into per-email field maps created on first use,
 * getuser prints such a map as key=value lines, and ebmtrigger appends a line to the public
 * triggered list.
 */
public class ApiServerStub implements HttpHandler {
	private static final List<String> SERVICES = Arrays.asList("ok1", "login1", "setuser1", "getuser1", "ebmtrigger1", "unsub1");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	public HttpServer server;
	public List<String> triggered = new ArrayList<String>();
	private String username;
	private String password;
	private Set<String> sessions = new HashSet<String>();
	private Map<String, Map<String, String>> subscribers = new HashMap<String, Map<String, String>>();

	public ApiServerStub(int port, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ApiServerStub stub = new ApiServerStub(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("API server stand-in listening on localhost:" + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// The server's single dispatcher thread calls this, one request at a time.
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String service = path.replaceFirst("^/(api|ebm)/", "");
		if (!ex.getRequestMethod().equals("POST") || service.equals(path) || !SERVICES.contains(service)) {
			send(ex, 404, "no such service: " + path);
			return;
		}
		// ISO-8859-1 keeps one character for each byte, so an upload's length is its byte count.
		String body = new String(IOUtils.toByteArray(ex.getRequestBody()), "ISO-8859-1");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String upload = null;
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			upload = readParts(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields);
		} else {
			readForm(body, fields);
		}

		String answer;
		if (service.equals("ok1")) {
			answer = "OK";
		} else if (service.equals("login1")) {
			answer = login(ex, fields);
		} else if (!hasSession(ex)) {
			answer = "err:auth: not logged in";
		} else if (service.equals("setuser1")) {
			answer = setuser(fields);
		} else if (service.equals("getuser1")) {
			answer = getuser(fields.get("email"));
		} else if (service.equals("ebmtrigger1")) {
			answer = ebmtrigger(fields);
		} else {
			answer = unsub(fields, upload);
		}
		send(ex, 200, answer);
	}

	private String login(HttpExchange ex, Map<String, String> fields) {
		if (!username.equals(fields.get("name")) || !password.equals(fields.get("cleartext"))) {
			return "err:auth: wrong name or password";
		}
		String sid = UUID.randomUUID().toString();
		sessions.add(sid);
		String cookie = "SID=" + sid + "; Path=/";
		// Reached as app.<domain> (through a proxy), the cookie is set for .<domain>, so that
		// ebm.<domain> gets the session too.
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host != null && host.startsWith("app.")) {
			cookie += "; Domain=" + host.substring(3).replaceFirst(":.*", "");
		}
		ex.getResponseHeaders().add("Set-Cookie", cookie);
		return "OK";
	}

	private boolean hasSession(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return false;
		for (String header : headers) {
			for (String cookie : header.split("[;,]")) {
				cookie = cookie.trim();
				if (cookie.startsWith("SID=") && sessions.contains(cookie.substring(4))) return true;
			}
		}
		return false;
	}

	private String setuser(Map<String, String> fields) {
		if (fields.get("email") == null) return "err:param:email is required";
		subscriber(fields.get("email")).putAll(fields);
		return "OK";
	}

	private String getuser(String email) {
		Map<String, String> user = subscribers.get(email);
		if (user == null) return "err:email:noexist";
		StringBuffer sb = new StringBuffer();
		for (Iterator<Map.Entry<String, String>> i = user.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> field = i.next();
			sb.append(field.getKey()).append('=').append(field.getValue()).append('\n');
		}
		return sb.toString();
	}

	private String ebmtrigger(Map<String, String> fields) {
		String email = fields.remove("email");
		String eid = fields.remove("eid");
		if (email == null || eid == null) return "err:param:email and eid are required";
		String message = "triggered eid " + eid + " to " + email + " with " + fields;
		System.out.println(message);
		triggered.add(message);
		return "OK";
	}

	private String unsub(Map<String, String> fields, String upload) {
		String emailCol = fields.get("email_col");
		if (upload == null || emailCol == null || !emailCol.matches("[1-9][0-9]*")) {
			return "err:param:file and email_col are required";
		}
		int col = Integer.parseInt(emailCol) - 1;
		for (String row : upload.split("\r?\n")) {
			String[] cells = row.split(",");
			if (col < cells.length && cells[col].trim().length() > 0) {
				subscriber(cells[col].trim()).put("unsub", "1");
			}
		}
		return "OK " + upload.length();
	}

	private Map<String, String> subscriber(String email) {
		Map<String, String> user = subscribers.get(email);
		if (user == null) {
			user = new LinkedHashMap<String, String>();
			user.put("email", email);
			subscribers.put(email, user);
		}
		return user;
	}

	private static void readForm(String body, Map<String, String> fields) throws IOException {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
	}

	// Puts each part into fields and returns the content of the part named "file", if any.
	private static String readParts(String body, String boundary, Map<String, String> fields) {
		String upload = null;
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (!name.find()) continue;
			String content = part.substring(head + 4, part.length() - 2);
			if (name.group(1).equals("file")) {
				upload = content;
			} else {
				fields.put(name.group(1), content);
			}
		}
		return upload;
	}

	private static void send(HttpExchange ex, int status, String answer) throws IOException {
		byte[] bytes = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
