// Replacement of the app's backend: a small HTTP server on loopback (JDK com.sun.net.httpserver +
// Gson, data in memory). It serves exactly the paths the app calls under Params.URLHEAD, the web
// pages built from the same root (share page, terms, download page), the WeChat token exchange,
// generated pictures, uploaded head pictures and the programme audio (with HTTP Range).
// Operator content (rooms, programmes, hosts, labels, block words) comes from data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {
	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private final HttpServer server;
	private final ExecutorService pool;
	private final Api api;
	private final Map<String, byte[]> audio = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

	private BackendServer(int port) throws IOException {
		api = new Api(Content.load());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newFixedThreadPool(4);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on loopback; port 0 picks any free port. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("backend cannot start on port " + port, e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		BackendServer s = start(Integer.parseInt(System.getProperty("breath.port", "18080")));
		System.out.println("backend at http://127.0.0.1:" + s.port());
	}

	/** One request as the handlers see it: query, JSON body and multipart fields/files. */
	static final class Req {
		String method, path, base;
		Map<String, String> query = new HashMap<String, String>();
		JsonObject body;
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();

		String p(String name) {
			String v = query.get(name);
			if (v == null && body != null && body.has(name) && !body.get(name).isJsonNull()) {
				JsonElement e = body.get(name);
				v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
			}
			if (v == null) {
				v = fields.get(name);
			}
			return v == null ? "" : v;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
			parseQuery(ex.getRequestURI().getRawQuery(), r.query);
			byte[] raw = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				parseMultipart(type, raw, r);
			} else if (raw.length > 0) {
				try {
					JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
					if (e.isJsonObject()) {
						r.body = e.getAsJsonObject();
					}
				} catch (RuntimeException notJson) {
					parseQuery(new String(raw, StandardCharsets.UTF_8), r.query);
				}
			}
			if (r.path.startsWith("/audio/")) {
				sendAudio(ex, r.path.substring(7));
			} else if (r.path.startsWith("/img/")) {
				sendPicture(ex, r.path.substring(5));
			} else if (r.path.startsWith("/upload/")) {
				byte[] b = api.upload(r.path.substring(8));
				send(ex, b == null ? 404 : 200, "image/jpeg", b == null ? new byte[0] : b);
			} else if (r.path.startsWith("/web/")) {
				String html = api.page(r);
				send(ex, html == null ? 404 : 200, "text/html;charset=utf-8",
						(html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8));
			} else if (r.path.equals("/sns/oauth2/access_token")) {
				sendJson(ex, api.wechatToken(r));
			} else {
				Api.Route route = api.route(r.method, r.path);
				if (route == null) {
					send(ex, api.known(r.path) ? 405 : 404, "text/plain", r.path.getBytes(StandardCharsets.UTF_8));
				} else {
					sendJson(ex, api.call(route, r));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception bad) {
				into.put(k, v);
			}
		}
	}

	/** multipart/form-data as Apache's MultipartEntity writes it; text parts are UTF-8. */
	static void parseMultipart(String type, byte[] raw, Req r) {
		String body = new String(raw, StandardCharsets.ISO_8859_1);
		int b = type.indexOf("boundary=");
		String boundary = b >= 0 ? type.substring(b + 9).replace("\"", "").split(";")[0].trim()
				: body.substring(2, Math.max(2, body.indexOf("\r\n")));
		String sep = "--" + boundary;
		int at = body.indexOf(sep);
		while (at >= 0) {
			int start = at + sep.length();
			if (body.startsWith("--", start)) {
				break;
			}
			int next = body.indexOf("\r\n" + sep, start);
			if (next < 0) {
				break;
			}
			String part = body.substring(start + 2, next);
			int split = part.indexOf("\r\n\r\n");
			if (split >= 0) {
				String headers = part.substring(0, split);
				byte[] value = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
				String name = attr(headers, "name"), file = attr(headers, "filename");
				if (name != null) {
					if (file != null) {
						r.files.put(name, value);
						r.fileNames.put(name, file);
					} else {
						r.fields.put(name, new String(value, StandardCharsets.UTF_8));
					}
				}
			}
			at = next + 2;
		}
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 3;
		return headers.substring(s, headers.indexOf('"', s));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
		send(ex, 200, "application/json;charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Audio of one programme, /audio/{programmeId}.wav, with Range support (206 + Content-Range). */
	private void sendAudio(HttpExchange ex, String name) throws IOException {
		String id = name.endsWith(".wav") ? name.substring(0, name.length() - 4) : name;
		Content.Programme p = api.content.programme(id);
		if (p == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] data = audio.computeIfAbsent(id, k -> wav(p));
		int len = data.length, from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String spec = range.substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, len - Integer.parseInt(spec.substring(1)));
				} else {
					from = Integer.parseInt(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						to = Math.min(len - 1, Integer.parseInt(spec.substring(dash + 1)));
					}
				}
			} catch (NumberFormatException bad) {
				from = 0;
				to = len - 1;
			}
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			byte[] part = new byte[to - from + 1];
			System.arraycopy(data, from, part, 0, part.length);
			stream(ex, 206, part);
		} else {
			stream(ex, 200, data);
		}
	}

	/** Audio goes out at AUDIO_BYTES_PER_SECOND, as over a real network, so a transfer takes a while. */
	static final int AUDIO_BYTES_PER_SECOND = 20000;

	private static void stream(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (head) {
			return;
		}
		int chunk = AUDIO_BYTES_PER_SECOND / 10;
		OutputStream out = ex.getResponseBody();
		try {
			for (int at = 0; at < body.length; at += chunk) {
				out.write(body, at, Math.min(chunk, body.length - at));
				out.flush();
				Thread.sleep(100);
			}
			out.close();
		} catch (IOException gone) {
			// The client stopped reading (a paused download); handle() closes the exchange.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A few seconds of tone, 8 kHz 16-bit mono; the pitch depends on the programme. */
	static byte[] wav(Content.Programme p) {
		int rate = 8000, samples = rate * Content.AUDIO_SECONDS;
		double freq = 220 + Math.floorMod(p.id.hashCode(), 12) * 40;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
		}
		return b.array();
	}

	/** Placeholder picture for operator content, /img/{name}.png: one solid colour per name. */
	private void sendPicture(HttpExchange ex, String name) throws IOException {
		byte[] png = pictures.computeIfAbsent(name, k -> {
			BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
			int h = k.replace("_head", "").hashCode();
			Color c = Color.getHSBColor(Math.floorMod(h, 360) / 360f, 0.45f, 0.85f);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(c);
			g.fillRect(0, 0, 160, 160);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		});
		send(ex, 200, "image/png", png);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
