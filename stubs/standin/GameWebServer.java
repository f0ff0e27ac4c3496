// Stand-in for the game's web servers (game pages, frame menus, service pages, user pages, chat
// stamps and faces, beacon): a plain HTTP server on this machine with small fixed pages. Stamps:
// /stamp/<game id>/index.json lists two stamps, s1 and s2; every .png under /stamp/ and /face/ is a
// small one-colour placeholder image made from its path. It records every request it gets.
// Run alone: java -cp target/classes standin.GameWebServer [port]   (the settings use 18080)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class GameWebServer {
	public static final int PORT = 18080;

	private final HttpServer mServer;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mFramePages = new ConcurrentHashMap<String, String>();

	private GameWebServer(int port) throws IOException {
		mFramePages.put("/frame/footer.html", framePage("footer",
				button("Menu", "showSubMenu", null) + button("Top", "loadGameViewUrl", "{url:'http://127.0.0.1:" + port + "/game/35'}")
				+ button("Back", "backGameView", null) + button("Reload", "reloadGameView", null)));
		mFramePages.put("/frame/submenu.html", framePage("submenu",
				button("My page", "showSns", "{url:'mypage'}") + button("Circle", "showSns", "{url:'circle'}")
				+ button("Settings", "showSettings", null) + button("Close", "hideSubMenu", null)));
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

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		mRequests.add(query == null ? path : path + "?" + query);

		if (path.equals("/beacon")) {
			send(exchange, 204, null);
		} else if (mFramePages.containsKey(path)) {
			send(exchange, 200, mFramePages.get(path));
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

	private static String page(String title, String body) {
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
