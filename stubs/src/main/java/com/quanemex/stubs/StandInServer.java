// Stand-in for the game's servers (not rebuilt): the GameConnect API, the Kujira ad network and the
// Cobub analytics collector, in one plain HTTP/1.1 server on 127.0.0.1 with its state in memory.
// Header names are written in lower case, as the SDK looks them up.
package com.quanemex.stubs;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInServer {
	private static final String TAG = "StandInServer";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String[]> users = new HashMap<String, String[]>(); // id: token, secret, friend code
	private final Map<String, String> emailOwners = new HashMap<String, String>();
	private final Map<String, String[]> registerCodes = new HashMap<String, String[]>(); // user id: email, code
	private final Map<String, String> restoreCodes = new HashMap<String, String>();
	private final Map<String, String> mails = new HashMap<String, String>();
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private ServerSocket socket;

	public StandInServer start() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try (Socket client = socket.accept()) {
						serve(client);
					} catch (IOException e) {
						if (!socket.isClosed()) Log.e(TAG, "connection failed: " + e);
					}
				}
			}
		}, TAG);
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** The last code mailed to this address, as the player reads it. */
	public synchronized String mailedCode(String email) {
		return mails.get(email);
	}

	public List<String> reports() {
		return reports;
	}

	/** Kujira's conversions and clicks: the path's last part under "request", then the fields. */
	public List<Map<String, String>> adRequests() {
		return adRequests;
	}

	private void serve(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		String[] requestLine = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
		}
		int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			int n = in.read(body, read, length - read);
			if (n < 0) break;
			read += n;
		}
		Response response;
		try {
			response = handle(requestLine[0], requestLine[1], headers, new String(body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			response = new Response(400, "{}").header("x-gameconnect-error-code", "INVALID_BODY");
		}
		byte[] content = response.body.getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + (response.status < 300 ? "OK" : "Error") + "\r\n");
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("content-type: application/json\r\ncontent-length: ").append(content.length).append("\r\nconnection: close\r\n\r\n");
		OutputStream out = client.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.flush();
	}

	private synchronized Response handle(String method, String path, Map<String, String> headers, String body) throws JSONException {
		if (path.endsWith("/register/") || path.endsWith("/adclick/")) {
			return adNetwork(path, body);
		}
		if (!path.contains("/auth/")) {
			reports.add(body);
			Log.i(TAG, "analytics report " + body);
			return new Response(200, "{}");
		}
		JSONObject json = body.trim().length() > 0 ? new JSONObject(body) : new JSONObject();
		String caller = caller(headers.get("authentication"));
		if (path.endsWith("/auth/create")) {
			String id = "user" + (users.size() + 1);
			users.put(id, new String[] {token(), token(), String.valueOf(10000000 + random.nextInt(90000000))});
			return credentials(id);
		} else if (path.endsWith("/auth/login")) {
			String[] user = users.get(json.optString("userId"));
			if (user == null || !user[0].equals(json.optString("mobileAccessToken"))
					|| !user[1].equals(json.optString("mobileAccessTokenSecret"))) {
				return error(401, "API_INVALID_USER");
			}
			String grade = emailOwners.containsValue(json.optString("userId")) ? "1" : "0";
			return new Response(200, "{\"status\": 200}").header("x-friend-code", user[2]).header("x-user-grade", grade);
		} else if (path.endsWith("/auth/requestRegister")) {
			String email = json.getString("email");
			if (caller == null) return error(401, "API_INVALID_USER");
			if (emailOwners.containsKey(email)) return result("0", "EMAIL_EXISTS");
			registerCodes.put(caller, new String[] {email, mail(email)});
			return result("1", "OK");
		} else if (path.endsWith("/auth/verifyRegister")) {
			String[] pending = registerCodes.get(caller);
			if (!json.has("email")) {
				if (pending == null) return error(400, "CODE_NOT_FOUND");
				if (!pending[1].equals(json.optString("code"))) return error(400, "MISMATCHING_CODE");
			} else if (pending == null || !pending[0].equals(json.getString("email"))) {
				return result("0", "PASS_CODE_NOT_FOUND");
			} else if (!pending[1].equals(json.optString("code"))) {
				return result("0", "INVALID_PASSCODE");
			}
			registerCodes.remove(caller);
			emailOwners.put(pending[0], caller);
			return result("1", "OK");
		} else if (path.endsWith("/auth/requestRestore")) {
			String email = json.getString("email");
			if (!emailOwners.containsKey(email)) return error(404, "EMAIL_NOT_REGISTERED");
			restoreCodes.put(email, mail(email));
			return result("1", "OK");
		} else if (path.endsWith("/auth/verifyRestore")) {
			String email = json.getString("email");
			String code = restoreCodes.get(email);
			if (code == null || !code.equals(json.optString("code"))) return error(400, "MISMATCHING_CODE");
			restoreCodes.remove(email);
			Response restored = credentials(emailOwners.get(email));
			restored.body = new JSONObject(restored.body).put("email", email).toString();
			return restored;
		}
		return error(404, "NOT_FOUND");
	}

	private Response adNetwork(String path, String body) throws JSONException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("request", path.substring(path.lastIndexOf('/', path.length() - 2) + 1, path.length() - 1));
		for (String pair : body.split("&")) {
			if (pair.length() == 0) continue;
			String[] nameValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String uid = fields.get("uid");
		if (uid == null || uid.length() == 0) uid = "kujira-" + token().substring(0, 8);
		adRequests.add(fields);
		Log.i(TAG, "ad network " + fields + " -> uid " + uid);
		return new Response(200, new JSONObject().put("uid", uid).toString());
	}

	private String caller(String authentication) {
		if (authentication == null) return null;
		for (String part : authentication.split(",")) {
			if (part.startsWith("mobileAccessToken=")) {
				String token = part.substring("mobileAccessToken=".length());
				for (Map.Entry<String, String[]> user : users.entrySet()) {
					if (user.getValue()[0].equals(token)) return user.getKey();
				}
			}
		}
		return null;
	}

	private String mail(String email) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		mails.put(email, code);
		Log.i(TAG, "mail to " + email + ": your code is " + code);
		return code;
	}

	private Response credentials(String id) throws JSONException {
		String[] user = users.get(id);
		return new Response(200, new JSONObject().put("userId", id).put("mobileAccessToken", user[0])
				.put("mobileAccessTokenSecret", user[1]).toString());
	}

	private static Response result(String code, String message) throws JSONException {
		return new Response(200, new JSONObject().put("code", code).put("message", message).toString());
	}

	private static Response error(int status, String errorCode) {
		return new Response(status, "{}").header("x-gameconnect-error-code", errorCode);
	}

	private String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c >= 0; c = in.read()) {
			if (c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static class Response {
		final int status;
		String body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
}
