// Stand-in for the game's web servers (game pages, frame menus, service pages, user pages, beacon,
// leaderboard API, coin purchases, chat stamps and faces, the Unity scripts, animation and file
// index under /unity/): a plain HTTP server on this machine with small fixed pages, and scores and
// coin balances kept in memory. Stamps: /stamp/<game id>/index.json lists two stamps, s1 and s2;
// every .png under /stamp/ and /face/ is a small one-colour placeholder image made from its path.
// It records every request it gets and gzips a response when the client asks for it.
// Run alone: java -cp target/classes standin.GameWebServer [port]   (the settings use 18080)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javax.imageio.ImageIO;

public final class GameWebServer {
	public static final int PORT = 18080;
	/** The app key the app signs its API requests with (ggee_config app_key). */
	public static final String APP_KEY = "local-app-key";
	private static final String SCORE_API = "/jacket/1.0.0/api/me/score.";

	private final HttpServer mServer;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mFramePages = new ConcurrentHashMap<String, String>();
	/** Each leaderboard ("gadget/category"): each user's best score. */
	private final Map<String, Map<String, Long>> mBoards = new ConcurrentHashMap<String, Map<String, Long>>();
	/** The coins each product gives. */
	private static final Map<String, Integer> PRODUCT_COINS = Map.of("coin100", 100, "coin500", 500);
	/** Each user's coin balance, the receipts taken and each purchase. */
	private final Map<String, Long> mCoins = new ConcurrentHashMap<String, Long>();
	private final Set<String> mReceipts = ConcurrentHashMap.newKeySet();
	private final List<String> mPurchases = Collections.synchronizedList(new ArrayList<String>());

	private GameWebServer(int port) throws IOException {
		mFramePages.put("/frame/footer.html", framePage("footer",
				button("Menu", "showSubMenu", null) + button("Top", "loadGameViewUrl", "{url:'http://127.0.0.1:" + port + "/game/35'}")
				+ button("Back", "backGameView", null) + button("Reload", "reloadGameView", null)));
		mFramePages.put("/frame/submenu.html", framePage("submenu",
				button("My page", "showSns", "{url:'mypage'}") + button("Circle", "showSns", "{url:'circle'}")
				+ button("Settings", "showSettings", null) + button("Close", "hideSubMenu", null)));
		String unity = "http://127.0.0.1:" + port + "/unity/";
		// The Unity scripts: exec.js drives the app's vividruntime._command, scene.js defines,
		// fetches and plays one animation, anim.js makes its JSON from the property.
		mFramePages.put("/unity/exec.js", "var unity_exec = {\n"
				+ " scene: null,\n"
				+ " _command: function(command, data) { vividruntime._command(JSON.stringify(['', JSON.stringify({command: command, data: data})])); },\n"
				+ " _onInitialize: function(property) { unity_exec.scene.start(property); },\n"
				+ " _onFetch: function(key) { unity_exec._command('playUnity', {key: key}); },\n"
				+ " _onSelect: function(key, value) { unity_exec._command('loadGameViewUrl', {url: value}); },\n"
				+ " _onComplete: function(key) { unity_exec._command('quit', {}); },\n"
				+ " _onError: function(key) { unity_exec._command('quit', {}); }\n};\n");
		mFramePages.put("/unity/scene.js", "unity_exec.scene = { start: function(property) {\n"
				+ " unity_exec._command('defineUnity', {key: 'scene', property: JSON.stringify(property), anim_url: '" + unity + "anim.js'});\n"
				+ " unity_exec._command('fetchUnity', {key: 'scene'});\n} };\n");
		mFramePages.put("/unity/anim.js", "function(property) {\n"
				+ " return JSON.stringify({scene: 'summon', power: property.power, bundle: 'fetch:" + unity + "chara.unity3d'});\n}");
		mFramePages.put("/unity/chara.unity3d_a46", "UnityFS placeholder bundle");
		mFramePages.put("/unity/index.txt", "unity/chara.unity3d_a46 2\nunity/scene.js 5\nunity/chara.unity3d_i46 9\n");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static GameWebServer start(int port) throws IOException {
		return new GameWebServer(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Serves html at path from now on ("" serves an empty page). */
	public void setFramePage(String path, String html) {
		mFramePages.put(path, html);
	}

	/** Each request's path and query, oldest first. */
	public List<String> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	/** Each coin purchase taken: "user payment_id product_id receipt_id", oldest first. */
	public List<String> getPurchases() {
		synchronized (mPurchases) {
			return new ArrayList<String>(mPurchases);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		mRequests.add(query == null ? path : path + "?" + query);

		if (path.equals("/beacon")) {
			send(exchange, 204, null);
		} else if (mFramePages.containsKey(path)) {
			send(exchange, 200, mFramePages.get(path));
		} else if (path.startsWith(SCORE_API)) {
			score(exchange, path);
		} else if (path.equals("/game/") && exchange.getRequestMethod().equals("POST")) {
			coinPurchase(exchange);
		} else if (path.startsWith("/game/")) {
			send(exchange, 200, page("Game " + path.substring("/game/".length()), "<p>The game's top page.</p>"));
		} else if (path.startsWith("/stamp/") && path.endsWith("/index.json")) {
			String id = path.substring("/stamp/".length(), path.length() - "/index.json".length());
			send(exchange, 200, "application/json", ("{\"id\":\"" + id + "\",\"data\":["
					+ "{\"id\":\"s1\",\"desc\":\"Hello\",\"width\":64,\"height\":64},"
					+ "{\"id\":\"s2\",\"desc\":\"Thanks\",\"width\":64,\"height\":48}]}").getBytes(StandardCharsets.UTF_8));
		} else if ((path.startsWith("/stamp/") || path.startsWith("/face/")) && path.endsWith(".png")) {
			send(exchange, 200, "image/png", png(path.hashCode()));
		} else if (path.startsWith("/user/")) {
			send(exchange, 200, page("User " + path.substring("/user/".length()), "<p>A user's page.</p>"));
		} else if (path.equals("/mypage") || path.equals("/circle") || path.startsWith("/dialog/")) {
			send(exchange, 200, page(path.substring(1), "<p>A page of the service.</p>"));
		} else {
			send(exchange, 404, page("Not found", ""));
		}
	}

	/**
	 * The leaderboard API. The request is the header X-Session-Key:
	 * user=..&amp;gadget=..&amp;category=..[&amp;score=..]&amp;sig=.. (values URL-encoded), sig being the
	 * hex HMAC-SHA256 of "path?everything before &amp;sig" under the user's key, which is the hex
	 * HMAC-SHA256 of the user id under APP_KEY. score.storeScore keeps the user's best score;
	 * score.getRanking answers the user's rank among the board's users, 404 if the user has none.
	 */
	private void score(HttpExchange exchange, String path) throws IOException {
		String session = exchange.getRequestHeaders().getFirst("X-Session-Key");
		int sig = session == null ? -1 : session.lastIndexOf("&sig=");
		if (sig < 0) {
			send(exchange, 401, null);
			return;
		}
		Map<String, String> params = form(session.substring(0, sig));
		String user = params.get("user");
		if (user == null || !hmac(hmac(APP_KEY, user), path + "?" + session.substring(0, sig)).equals(session.substring(sig + 5))) {
			send(exchange, 403, null);
			return;
		}
		Map<String, Long> board = mBoards.computeIfAbsent(params.get("gadget") + "/" + params.get("category"),
				k -> new ConcurrentHashMap<String, Long>());
		if (path.equals(SCORE_API + "storeScore") && params.containsKey("score")) {
			board.merge(user, Long.parseLong(params.get("score")), Math::max);
			send(exchange, 200, "<response><status>ok</status></response>");
		} else if (path.equals(SCORE_API + "getRanking") && board.containsKey(user)) {
			long mine = board.get(user);
			int rank = 1;
			for (long other : board.values()) {
				rank += other > mine ? 1 : 0;
			}
			send(exchange, 200, "<response><all>" + board.size() + "</all><rank>" + rank + "</rank><displayScore>"
					+ mine + "</displayScore><userNo>" + user + "</userNo></response>");
		} else {
			send(exchange, 404, null);
		}
	}

	/**
	 * A coin purchase (POST /game/, a form): the service request app_id, user_id, t and sig (signed
	 * as in score, over "/game/?everything before &amp;sig"), then payment_id, product_id, receipt_id
	 * and amazon_user_id. A known product with a new receipt adds its coins to the user's balance
	 * and answers {"coin_balance":..,"callback_url":..}, the callback being the game's page
	 * /game/&lt;app_id&gt;/purchased?payment_id=..; 403 for a bad signature, 400 for an unknown
	 * product or a missing value, 409 for a receipt already taken.
	 */
	private void coinPurchase(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int sig = body.indexOf("&sig=");
		Map<String, String> p = form(body);
		String user = p.get("user_id");
		if (sig < 0 || user == null || !hmac(hmac(APP_KEY, user), "/game/?" + body.substring(0, sig)).equals(p.get("sig"))) {
			send(exchange, 403, null);
			return;
		}
		Integer coins = PRODUCT_COINS.get(p.get("product_id"));
		if (coins == null || p.get("receipt_id") == null || p.get("payment_id") == null || p.get("app_id") == null) {
			send(exchange, 400, null);
		} else if (!mReceipts.add(p.get("receipt_id"))) {
			send(exchange, 409, null);
		} else {
			long balance = mCoins.merge(user, (long) coins, Long::sum);
			mPurchases.add(user + " " + p.get("payment_id") + " " + p.get("product_id") + " " + p.get("receipt_id"));
			String callback = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/game/"
					+ URLEncoder.encode(p.get("app_id"), StandardCharsets.UTF_8) + "/purchased?payment_id="
					+ URLEncoder.encode(p.get("payment_id"), StandardCharsets.UTF_8);
			send(exchange, 200, "{\"coin_balance\":\"" + balance + "\",\"callback_url\":\"" + callback + "\"}");
		}
	}

	/** The values of a form or query, URL-decoded. */
	private static Map<String, String> form(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static String hmac(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A frame menu page: its buttons call the app's com_norratro_menu._exec, it reports that it
	 * loaded, and it takes the menu data the app sends to updateProperties.
	 */
	private static String framePage(String name, String buttons) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>"
				+ "function exec(command, data) { com_norratro_menu._exec(JSON.stringify({command: command, data: data})); }"
				+ "function updateProperties(b64) { document.getElementById('data').textContent = atob(b64); }"
				+ "var menu = { refresh: function() {} };"
				+ "</script></head><body onload=\"exec('onload', {error: 0})\" style=\"margin:0;background:#203050\">"
				+ "<div id=\"" + name + "\">" + buttons + "</div><div id=\"data\" hidden></div></body></html>";
	}

	private static String button(String label, String command, String data) {
		return "<button onclick=\"exec('" + command + "', " + data + ")\">" + label + "</button>";
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	/** An 8x8 PNG of one colour. */
	private static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			image.setRGB(i % 8, i / 8, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		send(exchange, status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("game web server on 127.0.0.1:" + port);
	}
}
