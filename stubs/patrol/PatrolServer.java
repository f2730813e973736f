/*
 * Stand-in for the patrol web server, which can't be had: a JDK HttpServer on
 * loopback, at a port of its choosing, serving scan_offline_tag.php and
 * get_performance.php from the check-ins it records.
 */
package patrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolServer {

	private final HttpServer server;
	private final List<Map<String, String>> checkins = new CopyOnWriteArrayList<>();

	public PatrolServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":"
				+ server.getAddress().getPort() + "/";
	}

	public List<Map<String, String>> getCheckins() {
		return checkins;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length < 2 ? "" : URLDecoder.decode(
							nameValue[1], StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject answer = new JSONObject();
		try {
			if (path.endsWith("/scan_offline_tag.php")) {
				answer = scanOfflineTag(form);
			} else if (path.endsWith("/get_performance.php")) {
				answer = getPerformance(form.get("site"), form.get("badge"));
			} else {
				answer.put("error", "no such page: " + path);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] answerBytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answerBytes.length);
		exchange.getResponseBody().write(answerBytes);
		exchange.close();
	}

	private JSONObject scanOfflineTag(Map<String, String> form)
			throws JSONException {
		for (String field : new String[] { "serial", "badge", "deviceDate",
				"deviceTime" }) {
			if (form.getOrDefault(field, "").isEmpty()) {
				return new JSONObject().put("error", field + " is missing");
			}
		}
		checkins.add(form);
		return new JSONObject().put("result", "check-in " + checkins.size()
				+ " recorded");
	}

	private JSONObject getPerformance(String site, String badge)
			throws JSONException {
		int scans = 0;
		String last = null;
		for (Map<String, String> checkin : checkins) {
			String when = checkin.get("deviceDate") + " "
					+ checkin.get("deviceTime");
			if (checkin.get("badge").equals(badge)) {
				scans++;
				last = last == null || when.compareTo(last) > 0 ? when : last;
			}
		}
		return new JSONObject().put("message", "Badge " + badge + " at site "
				+ site + ": " + scans + " tags scanned"
				+ (last == null ? "" : ", last at " + last));
	}
}
