/*
 * Stand-in for the NMS, the push-token server with which the app registers its push token. It runs on 127.0.0.1
 * (loopback addresses only; the tests use 127.0.0.30:4001).
 *
 * Wire format, as the app's comms/NMS_Handler speaks it (see LineServer):
 * request {"id": idU, "ms": command, "vl": value, "ps": password}; reply {"id", "ms", "vl"}; one reply for each line.
 *   AAT,BRAVALIN,<locale>,<token>/  (vl = token)      registers the token      -> AAT_OK (AAT_ERROR without a token)
 *   DAT,BRAVALIN/                   (vl = old token)  removes the token        -> AAT_DEL, or NODATA if it was not there
 *   a wrong password -> ERROR_PASSWORD; any other command -> ERROR_COMMAND (the app's handler turns ERROR* into null)
 *
 * Run alone: java standins.Nms [host port] (defaults 127.0.0.30 4001).
 */
package standins;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class Nms extends LineServer {

	/** The AES key and the request password the app's NMS_Handler uses (both placeholders in the app's code). */
	public static final String KEY = "PLACEHOLDER_NMS_AES_KEY_32_BYTES";
	public static final String PASSWORD = "<NMS_REQUEST_PASS>";

	/** Registered tokens, in registration order. */
	private final Set<String> tokens = Collections.synchronizedSet(new LinkedHashSet<>());
	private volatile String lastId;
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	public Nms(String host, int port) throws IOException {
		super(host, port, KEY);
	}

	/** The registered tokens, in registration order. */
	public Set<String> getTokens() {
		synchronized (tokens) {
			return new LinkedHashSet<>(tokens);
		}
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

	@Override
	protected Function<JsonObject, JsonObject> connection() {
		return this::answer;
	}

	private JsonObject answer(JsonObject req) {
		if (req == null) {
			return reply(null, "ERROR_DECRYPT", null);
		}
		String id = field(req, "id");
		String ms = field(req, "ms");
		String vl = field(req, "vl");
		lastId = id;
		commands.add(String.valueOf(ms));
		if (!PASSWORD.equals(field(req, "ps"))) {
			return reply(id, "ERROR_PASSWORD", null);
		}
		if (ms != null && ms.startsWith("AAT,")) {
			// AAT,<app>,<locale>,<token>/
			String[] f = ms.split(",", 4);
			String token = vl != null && !vl.isEmpty() ? vl : (f.length > 3 ? f[3].replace("/", "") : "");
			if (token.isEmpty() || "null".equals(token)) {
				return reply(id, "AAT_ERROR", null);
			}
			tokens.add(token);
			return reply(id, "AAT_OK", token);
		}
		if (ms != null && ms.startsWith("DAT,")) {
			boolean removed = vl != null && tokens.remove(vl);
			return reply(id, removed ? "AAT_DEL" : "NODATA", vl);
		}
		return reply(id, "ERROR_COMMAND", null);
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
