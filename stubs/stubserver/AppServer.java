/*
 * Serves files under stubs/data by request path for any request that is not a POST. POSTs are
 * answered by the last path segment: device registration hands out sequential ids, mailing-list
 * and login/logout calls record state, and login checks the password against users.json in the
 * request's folder. Unknown paths, missing files and JSON errors get a 404 with no body.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here: it serves the files under stubs/data
 * (the app JSON, the promo, an image) and answers the app's POSTs: device registration, the
 * mailing list, the Facebook profile, login against the app's users.json, and logout.
 */
public class AppServer implements HttpHandler {
	private static final File DATA = new File("stubs/data");

	private final HttpServer server;
	/** Registered devices: the id handed out, and the model they sent. */
	public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	public final List<String> emails = new CopyOnWriteArrayList<String>();
	private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

	public AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				JSONObject answer = post(path, form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
				body = (answer == null) ? null : answer.toString().getBytes("UTF-8");
			} else if (new File(DATA, path).isFile()) {
				body = Files.readAllBytes(new File(DATA, path).toPath());
			}
		} catch (JSONException e) {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Null for a path it has no answer for. */
	private JSONObject post(String path, Map<String, String> form) throws IOException, JSONException {
		File app = new File(DATA, path).getParentFile();
		switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "device":
				String id = String.valueOf(devices.size() + 1);
				devices.put(id, String.valueOf(form.get("model")));
				return new JSONObject().put("id", id);
			case "mailing_list":
				emails.add(form.get("email"));
				return new JSONObject().put("success", true);
			case "facebook":
				String token = form.get("token");
				return new JSONObject().put("user_profile", new JSONObject().put("id", Integer.toHexString(token.hashCode())).put("name", "Facebook user " + token.substring(0, 4)));
			case "login":
				JSONObject users = new JSONObject(new String(Files.readAllBytes(new File(app, "users.json").toPath()), "UTF-8"));
				String password = form.get("password");
				if ((password != null) && password.equals(users.optString(form.get("email"), null))) {
					loggedIn.add(form.get("id"));
					return new JSONObject().put("success", true);
				}
				return new JSONObject().put("success", false).put("message", "Wrong email or password.");
			case "logout":
				return new JSONObject().put("success", loggedIn.remove(form.get("id")));
			default:
				return null;
		}
	}
}
