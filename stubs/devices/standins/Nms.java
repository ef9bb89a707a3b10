/*
 * Stand-in for the NMS, the push-token server with which the app registers its push token. It runs on 127.0.0.1
 * (loopback addresses only; the tests use 127.0.0.30:4001).
 *
 * Wire format, as the app's comms/NMS_Handler speaks it: TCP, one message a line; a line is
 * Base64(AES/CBC/PKCS5Padding(64 spaces + JSON)) with a 32-char ASCII key and an IV of 16 zero bytes.
 * Request {"id": idU, "ms": command, "vl": value, "ps": password}; reply {"id", "ms", "vl"}; one reply for each line.
 *   AAT,BRAVALIN,<locale>,<token>/  (vl = token)      registers the token      -> AAT_OK (AAT_ERROR without a token)
 *   DAT,BRAVALIN/                   (vl = old token)  removes the token        -> AAT_DEL, or NODATA if it was not there
 *   a wrong password -> ERROR_PASSWORD; any other command -> ERROR_COMMAND (the app's handler turns ERROR* into null)
 *
 * Run alone: java standins.Nms [host port] (defaults 127.0.0.30 4001).
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Nms {

	/** The AES key and the request password the app's NMS_Handler uses (both placeholders in the app's code). */
	public static final String KEY = "PLACEHOLDER_NMS_AES_KEY_32_BYTES";
	public static final String PASSWORD = "<NMS_REQUEST_PASS>";

	private static final String PAD = " ".repeat(64);
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final InetAddress host;
	private final int port;
	private volatile boolean silent;

	/** Registered tokens and the locale each was registered with. */
	private final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<>());
	private volatile String lastId;
	private final AtomicInteger requests = new AtomicInteger();
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	private ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public Nms(String host, int port) throws IOException {
		this.host = InetAddress.getByName(host);
		if (!this.host.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + host);
		}
		this.port = port;
	}

	/** Starts listening; connections are accepted as soon as this returns. */
	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(host, port));
		server = s;
		daemon("nms-accept", () -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					clients.add(c);
					daemon("nms-conn", () -> serve(c));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** Stops listening and closes the open connections (a client blocked in read() then sees the end of stream). */
	public synchronized void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			server = null;
		}
		for (Socket c : clients) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		clients.clear();
	}

	/** Silent: connections are accepted and requests read (and recorded), but never answered nor acted on. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** The registered tokens, in registration order. */
	public Set<String> getTokens() {
		synchronized (tokens) {
			return new LinkedHashSet<>(tokens.keySet());
		}
	}

	/** The locale a token was registered with, or null. */
	public String getLocale(String token) {
		return tokens.get(token);
	}

	/** Registers a token as if the app had (to set up a test). */
	public void addToken(String token, String locale) {
		tokens.put(token, locale);
	}

	/** The id (idU) of the last request read; null if it had none. */
	public String getLastId() {
		return lastId;
	}

	/** The commands (ms) read, in order, each send counted (the app may send a request up to 3 times). */
	public List<String> getCommands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	public int getRequestCount() {
		return requests.get();
	}

	/** Forgets the tokens and what was received. */
	public void clear() {
		tokens.clear();
		commands.clear();
		requests.set(0);
		lastId = null;
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = readMessage(in)) != null) {
				if (line.isBlank()) {
					continue;
				}
				requests.incrementAndGet();
				JsonObject req = decode(line);
				if (req != null) {
					lastId = field(req, "id");
					commands.add(String.valueOf(field(req, "ms")));
				}
				if (silent) {
					continue;
				}
				JsonObject reply = answer(req);
				out.write((encrypt(GSON.toJson(reply)) + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
			// connection closed
		} finally {
			clients.remove(socket);
		}
	}

	private JsonObject answer(JsonObject req) {
		if (req == null) {
			return reply(null, "ERROR_DECRYPT", null);
		}
		String id = field(req, "id");
		String ms = field(req, "ms");
		String vl = field(req, "vl");
		if (!PASSWORD.equals(field(req, "ps"))) {
			return reply(id, "ERROR_PASSWORD", null);
		}
		if (ms != null && ms.startsWith("AAT,")) {
			// AAT,<app>,<locale>,<token>/
			String[] f = strip(ms).split(",", 4);
			String token = vl != null && !vl.isEmpty() ? vl : (f.length > 3 ? f[3] : "");
			if (token.isEmpty() || "null".equals(token)) {
				return reply(id, "AAT_ERROR", null);
			}
			tokens.put(token, f.length > 2 ? f[2] : null);
			return reply(id, "AAT_OK", token);
		}
		if (ms != null && ms.startsWith("DAT,")) {
			boolean removed = vl != null && tokens.remove(vl) != null;
			return reply(id, removed ? "AAT_DEL" : "NODATA", vl);
		}
		return reply(id, "ERROR_COMMAND", null);
	}

	private static String strip(String ms) {
		return ms.endsWith("/") ? ms.substring(0, ms.length() - 1) : ms;
	}

	private static JsonObject reply(String id, String ms, String vl) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("ms", ms);
		o.addProperty("vl", vl);
		return o;
	}

	private static String field(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonObject decode(String line) {
		try {
			return JsonParser.parseString(decrypt(line)).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads one message: text up to '\n'. A line break right after '\r' is taken as a break inside the Base64
	 * text (some Base64 encoders wrap lines with "\r\n"), not as the end of the message. Null at end of stream.
	 */
	private static String readMessage(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') {
					sb.setLength(sb.length() - 1);
					continue;
				}
				return sb.toString();
			}
			sb.append((char) b);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	private static String encrypt(String json) throws Exception {
		byte[] plain = (PAD + json).getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
	}

	private static String decrypt(String text) throws Exception {
		byte[] data = Base64.getMimeDecoder().decode(text.trim());
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8).trim();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.30";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
		new Nms(host, port).start();
		System.out.println("NMS on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
