/*
 * Stand-in for the servers that the app talks to and that can't be had here: the app's proxy
 * API (sign-in, login codes, attributes, revoke) and the demo's timetable resource. The
 * institution's sign-in itself is a plain stand-in: whoever opens a sign-in page is the person
 * in the data file. Tokens and codes are issued, checked and revoked for real, in memory.
 *
 * Run with the JDK alone: java stubs/ProxyServer.java [data-file]   (default stubs/user.json)
 * It listens on localhost:8080, the authority in src/main/res/values/strings.xml.
 * The data file: {"attributes": {"name": "value" or ["a", "b"], ...},
 *                 "timetable": [{"time": "...", "description": "..."}, ...]}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer {
	// the same values as strings.xml
	static final String APP_ID = "demo";
	static final String CLIENT_ID = "demo-client";
	static final String API = "/api/";
	static final int PORT = 8080;
	static final long TOKEN_SECONDS = 3600;
	static final long CODE_SECONDS = 600;

	static final SecureRandom random = new SecureRandom();
	// token or code -> expiry in unix seconds; a revoked token or a used code is removed
	static final Map<String, Long> tokens = new ConcurrentHashMap<>();
	static final Map<String, Long> codes = new ConcurrentHashMap<>();
	static Map<String, String> data;

	public static void main(String[] args) throws IOException {
		String file = args.length > 0 ? args[0] : "stubs/user.json";
		data = members(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", ProxyServer::handle);
		server.start();
		System.out.println("Proxy stand-in on http://localhost:" + PORT + API + " serving " + file);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals(API + "signin/" + APP_ID)) {
				signin(ex, params);
			} else if (path.equals(API + "alt/" + APP_ID)) {
				String code = secret(8);
				codes.put(code, now() + CODE_SECONDS);
				send(ex, 200, "text/html", "<html><body><p>Enter this login code in the app: <b>" + code
					+ "</b></p><p>It can be used once, within " + CODE_SECONDS / 60 + " minutes.</p></body></html>");
			} else if (path.equals(API + "access_token") && ex.getRequestMethod().equals("POST")) {
				params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Long expiry = codes.remove(String.valueOf(params.get("code")));
				if ("authorization_code_manual".equals(params.get("grant_type"))
						&& CLIENT_ID.equals(params.get("client_id")) && expiry != null && expiry > now()) {
					String token = issueToken();
					send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires\":" + tokens.get(token) + "}");
				} else {
					send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_code\":9}");
				}
			} else if (path.equals(API + "attributes")) {
				withToken(ex, params, data.get("attributes"));
			} else if (path.equals("/mobile-proxy-resource/api.php")) {
				withToken(ex, params, data.get("timetable"));
			} else if (path.equals(API + "revoke")) {
				tokens.remove(String.valueOf(params.get("access_token")));
				send(ex, 200, "application/json", "{\"status\":\"success\",\"data\":null}");
			} else {
				send(ex, 404, "application/json", error(1, "Not found: " + path));
			}
		} finally {
			ex.close();
		}
	}

	static void signin(HttpExchange ex, Map<String, String> params) throws IOException {
		String redirect = "uniapp://" + APP_ID;
		if (!CLIENT_ID.equals(params.get("client_id")) || !redirect.equals(params.get("redirect_uri"))
				|| !"token".equals(params.get("response_type"))) {
			send(ex, 400, "text/plain", "Unknown client, redirect address or response type");
			return;
		}
		String token = issueToken();
		ex.getResponseHeaders().set("Location", redirect + "?access_token=" + URLEncoder.encode(token, "UTF-8")
			+ "&expires=" + tokens.get(token)
			+ (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), "UTF-8") : ""));
		send(ex, 302, "text/plain", "Signed in");
	}

	/** Answers with the given JSON as JSend data when the request's access token is live. */
	static void withToken(HttpExchange ex, Map<String, String> params, String json) throws IOException {
		Long expiry = tokens.get(String.valueOf(params.get("access_token")));
		if (expiry == null) {
			send(ex, 200, "application/json", error(3, "Access token not found"));
		} else if (expiry <= now()) {
			send(ex, 200, "application/json", error(2, "Access token expired"));
		} else {
			send(ex, 200, "application/json", "{\"status\":\"success\",\"data\":" + json + "}");
		}
	}

	static String issueToken() {
		String token = secret(32);
		tokens.put(token, now() + TOKEN_SECONDS);
		return token;
	}

	static String secret(int length) {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return out.toString();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String error(int code, String message) {
		return "{\"status\":\"error\",\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'") + "\"}";
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads a query string or a form body. */
	static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> out = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) return out;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			out.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return out;
	}

	/** The members of a JSON object, each value as its JSON text. */
	static Map<String, String> members(String json) {
		Map<String, String> out = new HashMap<>();
		int i = space(json, json.indexOf('{') + 1);
		while (json.charAt(i) != '}') {
			int end = skip(json, i);
			String key = json.substring(i + 1, end - 1);
			i = space(json, space(json, end) + 1);
			end = skip(json, i);
			out.put(key, json.substring(i, end));
			i = space(json, end);
			if (json.charAt(i) == ',') i = space(json, i + 1);
		}
		return out;
	}

	/** Returns the index after the JSON value that starts at i. */
	static int skip(String s, int i) {
		char c = s.charAt(i);
		if (c == '"') {
			for (i++; s.charAt(i) != '"'; i++) if (s.charAt(i) == '\\') i++;
			return i + 1;
		}
		if (c == '{' || c == '[') {
			int depth = 0;
			do {
				c = s.charAt(i);
				if (c == '"') { i = skip(s, i); continue; }
				if (c == '{' || c == '[') depth++;
				if (c == '}' || c == ']') depth--;
				i++;
			} while (depth > 0);
			return i;
		}
		while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
		return i;
	}

	static int space(String s, int i) {
		while (Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}
}
