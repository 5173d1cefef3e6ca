// Stands in for the app's servers and the web pages it opens: app-server.example (search.php, new_err_log*.php),
// wordshare.example / translation.example (trancelation/word_list.php, word_edit.php), upgrade-keys.example
// (key_write.php), the image search pages (Google, Yahoo! JAPAN, Baidu) and the picture files they show.
// One JDK HTTP server on 127.0.0.1, reached as the HTTP proxy (http.proxyHost/Port), seeded from web_data.txt.
package tk2013.mp3_tag_convert_comp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebServer {
	private static final List<String[]> sets = new ArrayList<>();     // title, artist, album, era, track, genre, image url
	private static final List<String[]> words = new ArrayList<>();    // app, id, text
	private static final Map<String, String[]> images = new LinkedHashMap<>(); // url -> width, height, colour, keywords
	private static final Map<String, String> translations = new HashMap<>();  // app/lang/id -> text
	private static final Map<String, List<Map<String, String>>> posts = new HashMap<>(); // endpoint -> forms

	/** Starts the server once per JVM and points the JVM's HTTP proxy at it. */
	public static synchronized void start() {
		if (System.getProperty("web.stub.port") != null) return;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					WebServer.class.getResourceAsStream("web_data.txt"), StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split("\t");
				if (f[0].equals("set")) sets.add(Arrays.copyOfRange(f, 1, 8));
				else if (f[0].equals("word")) words.add(Arrays.copyOfRange(f, 1, 4));
				else if (f[0].equals("image")) images.put(f[1], Arrays.copyOfRange(f, 2, 6));
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", WebServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(run -> {
				Thread t = new Thread(run, "web-stub");
				t.setDaemon(true);
				return t;
			}));
			Thread starter = new Thread(server::start); // its dispatcher thread inherits daemon
			starter.setDaemon(true);
			starter.start();
			starter.join();
			String port = String.valueOf(server.getAddress().getPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("web.stub.port", port);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The forms posted to an endpoint (for example "new_err_log.php"), oldest first. */
	public static synchronized List<Map<String, String>> posted(String endpoint) {
		return new ArrayList<>(posts.getOrDefault(endpoint, new ArrayList<>()));
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String url = "http://" + host + uri.getRawPath();
		String path = uri.getPath();
		Map<String, String> form = parse(uri.getRawQuery());
		form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] body = null;
		String type = "text/plain; charset=UTF-8", text = null;
		synchronized (WebServer.class) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (images.containsKey(url)) {
				type = name.endsWith(".png") ? "image/png" : "image/jpeg";
				body = picture(images.get(url), type.substring(6));
			} else if (path.equals("/search.php")) {
				text = suggestions(form);
			} else if (path.equals("/trancelation/word_list.php")) {
				text = wordList(form.get("app"), form.get("lang"));
			} else if (path.equals("/trancelation/word_edit.php")) {
				translations.put(form.get("app") + "/" + form.get("lang") + "/" + form.get("name"), form.get("new_trance"));
				text = "ok";
			} else if (name.matches("key_write\\.php|new_err_log\\.php|new_err_log_convst\\.php")) {
				posts.computeIfAbsent(name, k -> new ArrayList<>()).add(form);
				text = "ok";
			} else if (path.startsWith("/search")) { // the image search pages
				type = "text/html; charset=UTF-8";
				// The real search engines return full result pages; this one gives bare img tags
				// for held pictures whose keywords share a word with the query, read from q, p or
				// word.
				text = imagePage(form.getOrDefault("q", form.getOrDefault("p", form.getOrDefault("word", ""))));
			}
		}
		if (text != null) body = text.getBytes(StandardCharsets.UTF_8);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	// Tag sets whose title, artist, album or genre holds every key sent (key1..key4); all of them when none is sent.
	private static String suggestions(Map<String, String> form) {
		StringBuilder sb = new StringBuilder();
		for (String[] s : sets) {
			String text = (s[0] + " " + s[1] + " " + s[2] + " " + s[5]).toLowerCase();
			boolean match = true;
			for (int k = 1; k <= 4; k++) {
				String key = form.get("key" + k);
				if (key != null && !key.isEmpty() && !text.contains(key.toLowerCase())) match = false;
			}
			if (match) sb.append(String.join("--//--", s)).append("--/item/--");
		}
		return sb.toString();
	}

	// id--//--base--//--title: base is the stored translation for the lang, else the word itself. The reader
	// drops the piece after the last --/item/--, so the list ends with "end".
	private static String wordList(String app, String lang) {
		StringBuilder sb = new StringBuilder();
		for (String[] w : words) {
			if (!w[0].equals(app)) continue;
			String done = translations.get(app + "/" + lang + "/" + w[1]);
			sb.append(w[1]).append("--//--").append(done != null ? done : w[2]).append("--//--").append(w[2]).append("--/item/--");
		}
		return sb.append("end").toString();
	}

	// A results page: each held picture whose keywords share a word with the query, one per row.
	private static String imagePage(String q) {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (Map.Entry<String, String[]> e : images.entrySet()) {
			for (String w : q.toLowerCase().split("[\\s+]+")) {
				if (!w.isEmpty() && (" " + e.getValue()[3] + " ").contains(" " + w + " ")) {
					sb.append("<div><img src=\"").append(e.getKey()).append("\" height=\"").append(ShadowWebPage.ROW)
							.append("\"></div>\n");
					break;
				}
			}
		}
		return sb.append("</body></html>\n").toString();
	}

	private static byte[] picture(String[] img, String format) throws IOException {
		int w = Integer.parseInt(img[0]), h = Integer.parseInt(img[1]);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Color c = Color.decode("#" + img[2]);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each picture is generated as a checkerboard of 16-pixel squares in the listed
				// colour and its darker shade, not the picture the real address holds.
				bi.setRGB(x, y, ((x / 16 + y / 16) % 2 == 0 ? c : c.darker()).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, format, out);
		return out.toByteArray();
	}
}
