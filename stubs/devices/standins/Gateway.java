/*
 * Stand-in for the cloud gateway (the NodeJS "PnP" server) through which the app reaches the controller (IDU) when
 * away from home. It runs on 127.0.0.1 (loopback addresses only; the tests use 127.0.0.10:4001) and relays each
 * command over UDP to the controller stand-in (e.g. 127.0.0.1:6653).
 *
 * Wire format, as the app's comms/NodeJsGwHandler speaks it: TCP, one message a line; a line is
 * Base64(AES/CBC/PKCS5Padding(64 spaces + JSON)) with a 32-char ASCII key and an IV of 16 zero bytes.
 * Request {"id": idU, "ms": command, "ps": password}; reply {"id", "ms", "sn", "rc"}.
 * The client sends the same request again and again on one socket and reads one reply for each send:
 * the first one starts the relay, and each reply is DELIVERED while the controller's answer is pending, then
 * RETURN (sn = the command, rc = the answer without its last byte), or TIMEOUT if the controller stays silent.
 * A wrong password or an unknown idU gets ERROR_PASSWORD / ERROR_IDU.
 *
 * Run alone: java standins.Gateway [host port iduHost iduPort] (defaults 127.0.0.10 4001 127.0.0.1 6653).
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Gateway {

	/** The AES key and the request password the app's NodeJsGwHandler uses. */
	public static final String KEY = "12345678901234567890123456789012";
	public static final String PASSWORD = "Clave1";

	/** How long the first reply to a new command waits for the controller, so a quick answer comes back at once. */
	private static final int FIRST_WAIT_MS = 300;
	private static final String PAD = " ".repeat(64);
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final InetAddress host;
	private final int port;
	private final InetAddress iduHost;
	private final int iduPort;

	private volatile boolean silent;
	private volatile int iduTimeoutMillis = 5000;
	private final Set<String> knownIdus = ConcurrentHashMap.newKeySet();

	private volatile String lastIdu;
	private volatile String lastPassword;
	private final AtomicInteger requests = new AtomicInteger();
	private final AtomicInteger connections = new AtomicInteger();
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	private ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public Gateway(String host, int port, String iduHost, int iduPort) throws IOException {
		this.host = loopback(host);
		this.port = port;
		this.iduHost = loopback(iduHost);
		this.iduPort = iduPort;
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
		daemon("gateway-accept", () -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					connections.incrementAndGet();
					clients.add(c);
					daemon("gateway-conn", () -> serve(c));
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

	/** Silent: connections are accepted and requests read (and recorded), but never answered. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** How long the gateway waits for the controller's answer before it replies TIMEOUT (default 5000 ms). */
	public void setIduTimeoutMillis(int millis) {
		iduTimeoutMillis = millis;
	}

	/** Registers an idU the gateway knows. While none is registered, any non-empty idU is accepted. */
	public void addIdu(String idU) {
		knownIdus.add(idU);
	}

	/** The idU of the last request read (null if it had none, or before any request). */
	public String getLastIdu() {
		return lastIdu;
	}

	/** The password of the last request read. */
	public String getLastPassword() {
		return lastPassword;
	}

	/** The commands relayed to the controller, in order (a repeated poll of the same command counts once). */
	public List<String> getCommands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** Request lines read, polls included. */
	public int getRequestCount() {
		return requests.get();
	}

	public int getConnectionCount() {
		return connections.get();
	}

	/** Forgets what was received. */
	public void clear() {
		commands.clear();
		requests.set(0);
		connections.set(0);
		lastIdu = null;
		lastPassword = null;
	}

	private void serve(Socket socket) {
		String command = null;
		CompletableFuture<String> answer = null;
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = readMessage(in)) != null) {
				if (line.isBlank()) {
					continue;
				}
				requests.incrementAndGet();
				JsonObject req = decode(line, KEY);
				String id = field(req, "id");
				String ms = field(req, "ms");
				if (req != null) {
					lastIdu = id;
					lastPassword = field(req, "ps");
				}
				if (silent) {
					continue;
				}
				JsonObject reply;
				if (req == null) {
					reply = reply(null, "ERROR_DECRYPT", null, null);
				} else if (!PASSWORD.equals(lastPassword)) {
					reply = reply(id, "ERROR_PASSWORD", ms, null);
				} else if (id == null || id.isEmpty() || (!knownIdus.isEmpty() && !knownIdus.contains(id))) {
					reply = reply(id, "ERROR_IDU", ms, null);
				} else if (ms == null || ms.isEmpty()) {
					reply = reply(id, "ERROR_COMMAND", ms, null);
				} else {
					if (answer == null || !ms.equals(command)) {
						// A new command: relay it, and give a quick controller the chance to answer this very poll
						command = ms;
						answer = relay(ms);
						try {
							answer.get(FIRST_WAIT_MS, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
						}
					}
					if (!answer.isDone()) {
						reply = reply(id, "DELIVERED", ms, null);
					} else {
						String rc = answer.getNow(null);
						reply = reply(id, rc != null ? "RETURN" : "TIMEOUT", ms, rc);
						answer = null;
						command = null;
					}
				}
				out.write((encrypt(GSON.toJson(reply), KEY) + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
			// connection closed
		} finally {
			clients.remove(socket);
		}
	}

	/** Sends the command to the controller in one datagram; completes with its answer (last byte dropped) or null. */
	private CompletableFuture<String> relay(String command) {
		commands.add(command);
		CompletableFuture<String> answer = new CompletableFuture<>();
		int timeout = iduTimeoutMillis;
		daemon("gateway-relay", () -> {
			String rc = null;
			try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, 0))) {
				udp.setSoTimeout(timeout);
				byte[] data = command.getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(data, data.length, iduHost, iduPort));
				DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
				udp.receive(p);
				rc = new String(p.getData(), 0, Math.max(0, p.getLength() - 1), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// no answer in time
			}
			answer.complete(rc);
		});
		return answer;
	}

	private static JsonObject reply(String id, String ms, String sn, String rc) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("ms", ms);
		o.addProperty("sn", sn);
		o.addProperty("rc", rc);
		return o;
	}

	static String field(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static JsonObject decode(String line, String key) {
		try {
			return JsonParser.parseString(decrypt(line, key)).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads one message: text up to '\n'. A line break right after '\r' is taken as a break inside the Base64
	 * text (some Base64 encoders wrap lines with "\r\n"), not as the end of the message. Null at end of stream.
	 */
	static String readMessage(InputStream in) throws IOException {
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

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	static String encrypt(String json, String key) throws Exception {
		byte[] plain = (PAD + json).getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain));
	}

	private static String decrypt(String text, String key) throws Exception {
		byte[] data = Base64.getMimeDecoder().decode(text.trim());
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8).trim();
	}

	static InetAddress loopback(String name) throws IOException {
		InetAddress a = InetAddress.getByName(name);
		if (!a.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + name);
		}
		return a;
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.10";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
		String iduHost = args.length > 2 ? args[2] : "127.0.0.1";
		int iduPort = args.length > 3 ? Integer.parseInt(args[3]) : 6653;
		Gateway g = new Gateway(host, port, iduHost, iduPort);
		g.start();
		System.out.println("Gateway on " + host + ":" + port + ", relaying to the controller at " + iduHost + ":" + iduPort);
		Thread.currentThread().join();
	}
}
