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
import com.google.gson.JsonObject;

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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Nms {

	/** The AES key and the request password the app's NMS_Handler uses (both placeholders in the app's code). */
	public static final String KEY = "PLACEHOLDER_NMS_AES_KEY_32_BYTES";
	public static final String PASSWORD = "<NMS_REQUEST_PASS>";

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
		this.host = Gateway.loopback(host);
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
		Gateway.daemon("nms-accept", () -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					clients.add(c);
					Gateway.daemon("nms-conn", () -> serve(c));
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
			while ((line = Gateway.readMessage(in)) != null) {
				if (line.isBlank()) {
					continue;
				}
				requests.incrementAndGet();
				JsonObject req = Gateway.decode(line, KEY);
				if (req != null) {
					lastId = Gateway.field(req, "id");
					commands.add(String.valueOf(Gateway.field(req, "ms")));
				}
				if (silent) {
					continue;
				}
				JsonObject reply = answer(req);
				out.write((Gateway.encrypt(GSON.toJson(reply), KEY) + "\n").getBytes(StandardCharsets.US_ASCII));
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
		String id = Gateway.field(req, "id");
		String ms = Gateway.field(req, "ms");
		String vl = Gateway.field(req, "vl");
		if (!PASSWORD.equals(Gateway.field(req, "ps"))) {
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

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.30";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
		new Nms(host, port).start();
		System.out.println("NMS on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
