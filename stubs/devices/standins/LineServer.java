/*
 * What the cloud gateway and push-token server stand-ins share: a TCP server on a loopback address that speaks
 * the app's framing (comms/NodeJsGwHandler, NMS_Handler): one message a line, a line being
 * Base64(AES/CBC/PKCS5Padding(64 spaces + JSON)) with a 32-char ASCII key and an IV of 16 zero bytes;
 * one reply for each line read.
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
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class LineServer {

	private static final String PAD = " ".repeat(64);
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	protected final InetAddress host;
	private final int port;
	private final String key;
	private ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	LineServer(String host, int port, String key) throws IOException {
		this.host = loopback(host);
		this.port = port;
		this.key = key;
	}

	/** A handler for one client connection: the reply to each request (null when the line could not be read). */
	protected abstract Function<JsonObject, JsonObject> connection();

	/** Starts listening; connections are accepted as soon as this returns. */
	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(host, port));
		server = s;
		daemon("accept", () -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					clients.add(c);
					daemon("connection", () -> serve(c));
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

	private void serve(Socket socket) {
		Function<JsonObject, JsonObject> handler = connection();
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = readMessage(in)) != null) {
				if (line.isBlank()) {
					continue;
				}
				JsonObject reply = handler.apply(decode(line));
				out.write((encrypt(GSON.toJson(reply)) + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
			// connection closed
		} finally {
			clients.remove(socket);
		}
	}

	static String field(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private JsonObject decode(String line) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(line.trim());
			return JsonParser.parseString(new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8).trim())
					.getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
	}

	private String encrypt(String json) throws Exception {
		byte[] plain = (PAD + json).getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
		return c;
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
}
