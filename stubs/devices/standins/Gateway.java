/*
 * Stand-in for the cloud gateway (the NodeJS "PnP" server) through which the app reaches the controller (IDU) when
 * away from home. It runs on 127.0.0.1 (loopback addresses only; the tests use 127.0.0.10:4001) and relays each
 * command over UDP to the controller stand-in (e.g. 127.0.0.1:6653).
 *
 * Wire format, as the app's comms/NodeJsGwHandler speaks it (see LineServer):
 * request {"id": idU, "ms": command, "ps": password}; reply {"id", "ms", "sn", "rc"}.
 * The client sends the same request again and again on one socket and reads one reply for each send:
 * the first one starts the relay, and each reply is DELIVERED while the controller's answer is pending, then
 * RETURN (sn = the command, rc = the answer without its last byte), or TIMEOUT if the controller stays silent.
 * A wrong password or a missing idU gets ERROR_PASSWORD / ERROR_IDU.
 *
 * Run alone: java standins.Gateway [host port iduHost iduPort] (defaults 127.0.0.10 4001 127.0.0.1 6653).
 */
package standins;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class Gateway extends LineServer {

	/** The AES key and the request password the app's NodeJsGwHandler uses. */
	public static final String KEY = "12345678901234567890123456789012";
	public static final String PASSWORD = "Clave1";

	/** How long the first reply to a new command waits for the controller, so a quick answer comes back at once. */
	private static final int FIRST_WAIT_MS = 300;
	/** How long the gateway waits for the controller's answer before it replies TIMEOUT. */
	private static final int IDU_TIMEOUT_MS = 5000;

	private final InetAddress iduHost;
	private final int iduPort;

	private volatile String lastIdu;
	private volatile String lastPassword;
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	public Gateway(String host, int port, String iduHost, int iduPort) throws IOException {
		super(host, port, KEY);
		this.iduHost = loopback(iduHost);
		this.iduPort = iduPort;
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

	@Override
	protected Function<JsonObject, JsonObject> connection() {
		return new Function<JsonObject, JsonObject>() {
			private String command;
			private CompletableFuture<String> answer;

			@Override
			public JsonObject apply(JsonObject req) {
				if (req == null) {
					return reply(null, "ERROR_DECRYPT", null, null);
				}
				String id = field(req, "id");
				String ms = field(req, "ms");
				lastIdu = id;
				lastPassword = field(req, "ps");
				if (!PASSWORD.equals(lastPassword)) {
					return reply(id, "ERROR_PASSWORD", ms, null);
				} else if (id == null || id.isEmpty()) {
					return reply(id, "ERROR_IDU", ms, null);
				} else if (ms == null || ms.isEmpty()) {
					return reply(id, "ERROR_COMMAND", ms, null);
				}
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
					return reply(id, "DELIVERED", ms, null);
				}
				String rc = answer.getNow(null);
				answer = null;
				command = null;
				return reply(id, rc != null ? "RETURN" : "TIMEOUT", ms, rc);
			}
		};
	}

	/** Sends the command to the controller in one datagram; completes with its answer (last byte dropped) or null. */
	private CompletableFuture<String> relay(String command) {
		commands.add(command);
		CompletableFuture<String> answer = new CompletableFuture<>();
		daemon("gateway-relay", () -> {
			String rc = null;
			try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, 0))) {
				udp.setSoTimeout(IDU_TIMEOUT_MS);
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

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.10";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
		String iduHost = args.length > 2 ? args[2] : "127.0.0.1";
		int iduPort = args.length > 3 ? Integer.parseInt(args[3]) : 6653;
		new Gateway(host, port, iduHost, iduPort).start();
		System.out.println("Gateway on " + host + ":" + port + ", relaying to the controller at " + iduHost + ":" + iduPort);
		Thread.currentThread().join();
	}
}
