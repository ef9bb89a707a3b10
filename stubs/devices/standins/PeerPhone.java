// Stands in for a second phone running the Bravalin app, on loopback (its own address, 127.0.0.6 by default).
// It shares the configuration (zone, load zone, sensor and scene names, heating programs) with the app as the
// app's Settings > Communications "send" and "receive" do (SettingsCommunications.WantToSendTask/SendDataAsyncTask,
// WantToReceiveTask, CloningManager.cloneInfoFromAnotherApp, utils/ParseXMLHandler): the handshake through the
// controller (OPBS/ = send, OPBR/ = receive, OPBI/ = end, on UDP 6653; "OPOK" = wait for the other phone,
// "OPOK,<ip>" = the other phone waits at <ip>; the receiver tells a waiting sender RCVR_READY on UDP 6654), then the
// XML in blocks ",,<i>,<last>,,<at most 1400 characters>" sent to the receiver's UDP 6654, and "ACK" back to the
// sender's UDP 6654 once the blocks are in. Plain Java 17, no other dependencies.
//
// One host, one port: every phone takes UDP 6654 for itself (the app binds it on all addresses, without address
// reuse), so the two phones here cannot hold it at the same time.
// - Receiving: the app, as sender, binds 6654 for the ACK before it sends its last block; this phone gives the port up
//   once it holds every block but the last one (the last one then lands in the app's own socket), and ACKs as soon
//   as the app listens. So a configuration that fits in one block cannot reach it, and the last block is never seen.
// - Sending: the app, as receiver, sends its ACK to this phone's 6654 while it still holds that port itself, so the
//   ACK cannot arrive here; this phone does not wait for it.
package standins;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerPhone {

	public static final int PORT = 6654;
	public static final String RCVR_READY = "RCVR_READY";
	public static final int BLOCK = 1400;

	private final InetAddress self;
	private final InetSocketAddress idu;

	/** Blocks received so far (block number, text), for the receiving side. */
	private final TreeMap<Integer, String> blocks = new TreeMap<>();

	public PeerPhone() throws IOException {
		this("127.0.0.6", "127.0.0.1", Idu.DEFAULT_PORT);
	}

	public PeerPhone(String selfIp, String iduHost, int iduPort) throws IOException {
		self = InetAddress.getByName(selfIp);
		idu = new InetSocketAddress(InetAddress.getByName(iduHost), iduPort);
		if (!self.isLoopbackAddress() || !idu.getAddress().isLoopbackAddress())
			throw new IllegalArgumentException("loopback addresses only");
	}

	// ------------------------------------------------------------------ the configuration, as the app writes it

	/** A configuration built from the data given, written in the app's XML (SettingsCommunications.SendDataAsyncTask). */
	public static final class Config {
		private final StringBuilder zones = new StringBuilder(), loads = new StringBuilder(),
				sensors = new StringBuilder(), scenes = new StringBuilder(), heating = new StringBuilder();

		public Config zone(int id, String name) {
			zones.append("<zone><identifier>").append(id).append("</identifier><zonename>").append(esc(name))
					.append("</zonename></zone>");
			return this;
		}

		public Config loadZone(int id, String name) {
			loads.append("<zoneload><zoneloadidentifier>").append(id).append("</zoneloadidentifier><zoneloadname>")
					.append(esc(name)).append("</zoneloadname></zoneload>");
			return this;
		}

		public Config sensor(int type, int zone, String name) {
			sensors.append("<securitymodule><type>").append(type).append("</type><associatedzoneid>").append(zone)
					.append("</associatedzoneid><sensorname>").append(esc(name)).append("</sensorname></securitymodule>");
			return this;
		}

		public Config scene(int generalScene, String name) {
			scenes.append("<scene><sceneidentifier>").append(generalScene).append("</sceneidentifier><scenename>")
					.append(esc(name)).append("</scenename></scene>");
			return this;
		}

		/**
		 * One day (0 = Monday) of a zone's heating program (status 1 = active): up to 6 blocks, each
		 * {first minute of the day, last minute, degrees}.
		 */
		public Config heatingDay(int zone, int status, int day, int[]... dayBlocks) {
			if (dayBlocks.length > 6)
				throw new IllegalArgumentException("at most 6 blocks");
			heating.append("<heatingprogram><associatedheatingzoneid>").append(zone)
					.append("</associatedheatingzoneid><heatingprogramstatus>").append(status)
					.append("</heatingprogramstatus><dayofweek>").append(day).append("</dayofweek>");
			for (int b = 1; b <= 6; b++) {
				int[] k = b <= dayBlocks.length ? dayBlocks[b - 1] : null;
				heating.append("<block").append(b).append("init>").append(k == null ? "" : time(k[0]))
						.append("</block").append(b).append("init>");
				heating.append("<block").append(b).append("finish>").append(k == null ? "" : time(k[1]))
						.append("</block").append(b).append("finish>");
				heating.append("<block").append(b).append("command>").append(k == null ? "" : k[2] + "°C")
						.append("</block").append(b).append("command>");
			}
			heating.append("</heatingprogram>");
			return this;
		}

		public String toXml() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
					+ "<zones>" + zones + "</zones>"
					+ "<zoneloads>" + loads + "</zoneloads>"
					+ "<securitymodules>" + sensors + "</securitymodules>"
					+ "<scenes>" + scenes + "</scenes>"
					+ "<heatingprograms>" + heating + "</heatingprograms>"
					+ "</configuration>";
		}

		private static String time(int minutes) {
			return String.format("%02d:%02d:00", minutes / 60, minutes % 60);
		}

		private static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

	/** The texts of every {@code <tag>} element in an XML text (also in an incomplete one). */
	public static List<String> values(String xml, String tag) {
		List<String> l = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		while (m.find())
			l.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		return l;
	}

	// ------------------------------------------------------------------ sending side

	/**
	 * Sends a configuration to the phone that receives (the app): OPBS/ to the controller; on "OPOK,<ip>" the
	 * receiver waits there, on "OPOK" this phone waits (up to 30 s) for the receiver's RCVR_READY. Then the XML in
	 * blocks to the receiver's 6654, and OPBI/ to the controller. Returns the number of blocks sent.
	 */
	public int send(String xml) throws IOException {
		InetAddress to;
		// the port for RCVR_READY is taken before asking, so that a receiver told at once finds it
		try (DatagramSocket ready = tryBindPort()) {
			String answer = askController("OPBS/");
			if (answer.startsWith("OPOK,"))
				to = InetAddress.getByName(answer.substring(5));
			else if (answer.equals("OPOK"))
				to = waitForReceiver(ready != null ? ready : bindPort(30000), 30000);
			else
				throw new IOException("the controller answered " + answer + " to OPBS/");
		}
		if (!to.isLoopbackAddress())
			throw new IOException("not a loopback address: " + to);

		int last = xml.length() / BLOCK;
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(self, 0))) {
			s.connect(to, PORT);
			// the receiver takes its port a moment after the handshake: block 0 until it is not refused
			if (!deliver(s, chunk(xml, 0, last), 15000))
				throw new IOException("the receiver does not listen at " + to.getHostAddress() + ":" + PORT);
			for (int i = 1; i <= last; i++) {
				byte[] b = chunk(xml, i, last);
				s.send(new DatagramPacket(b, b.length));
			}
		}
		askController("OPBI/");
		return last + 1;
	}

	private static byte[] chunk(String xml, int i, int last) {
		String text = i < last ? xml.substring(i * BLOCK, i * BLOCK + BLOCK) : xml.substring(i * BLOCK);
		return (",," + i + "," + last + ",," + text).getBytes(StandardCharsets.UTF_8);
	}

	private static InetAddress waitForReceiver(DatagramSocket port, int timeoutMs) throws IOException {
		try (DatagramSocket s = port) {
			s.setSoTimeout(timeoutMs);
			byte[] buf = new byte[64];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith(RCVR_READY))
					return p.getAddress();
			}
		}
	}

	// ------------------------------------------------------------------ receiving side

	/** What the receiving side got: the text of the blocks in order, how many came and how many the sender sent. */
	public static final class Received {
		public final String xml;
		public final int blocks, total;
		public final boolean acked;

		Received(String xml, int blocks, int total, boolean acked) {
			this.xml = xml;
			this.blocks = blocks;
			this.total = total;
			this.acked = acked;
		}
	}

	/**
	 * Receives a configuration from the phone that sends (the app): OPBR/ to the controller; on "OPOK,<ip>" the
	 * sender waits there for RCVR_READY, on "OPOK" the sender will learn this phone's address from the controller.
	 * Then collects the blocks on this phone's 6654 and ACKs (see the header for what one host allows).
	 */
	public Received receive(int timeoutMs) throws IOException {
		String answer = askController("OPBR/");
		if (answer.startsWith("OPOK,")) {
			InetAddress sender = InetAddress.getByName(answer.substring(5));
			if (!sender.isLoopbackAddress())
				throw new IOException("not a loopback address: " + sender);
			try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(self, 0))) {
				s.connect(sender, PORT);
				if (!deliver(s, RCVR_READY.getBytes(StandardCharsets.UTF_8), 15000))
					throw new IOException("the sender does not listen at " + sender.getHostAddress() + ":" + PORT);
			}
		} else if (!answer.equals("OPOK")) {
			throw new IOException("the controller answered " + answer + " to OPBR/");
		}

		synchronized (blocks) {
			blocks.clear();
		}
		int last = -1;
		InetAddress sender = null;
		try (DatagramSocket s = bindPort(timeoutMs)) {
			s.setSoTimeout(timeoutMs);
			byte[] buf = new byte[1500];
			while (last < 0 || blockCount() < last) {	// all but the last one (header)
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				String[] data = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(",", 6);
				if (data.length < 6 || !data[0].isEmpty() || !data[1].isEmpty() || !data[4].isEmpty())
					throw new IOException("not a configuration block: " + data[0]);
				int i = Integer.parseInt(data[2]);
				last = Integer.parseInt(data[3]);
				sender = p.getAddress();
				synchronized (blocks) {
					blocks.putIfAbsent(i, data[5]);
				}
				s.setSoTimeout(5000);
			}
		}
		// the port is free now: the sender binds it for the ACK and sends its last block
		boolean acked;
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(self, 0))) {
			s.connect(sender, PORT);
			acked = deliver(s, "ACK".getBytes(StandardCharsets.UTF_8), 10000);
		}
		StringBuilder xml = new StringBuilder();
		synchronized (blocks) {
			for (String b : blocks.values())
				xml.append(b);
			return new Received(xml.toString(), blocks.size(), last + 1, acked);
		}
	}

	private int blockCount() {
		synchronized (blocks) {
			return blocks.size();
		}
	}

	// ------------------------------------------------------------------ network

	/** One command to the controller (3 tries, 2 s each); the reply without its terminator byte. */
	private String askController(String command) throws IOException {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(self, 0))) {
			s.setSoTimeout(2000);
			byte[] out = command.getBytes(StandardCharsets.ISO_8859_1);
			byte[] buf = new byte[1024];
			for (int t = 0; t < 3; t++) {
				s.send(new DatagramPacket(out, out.length, idu));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					return new String(p.getData(), 0, Math.max(p.getLength() - 1, 0), StandardCharsets.ISO_8859_1);
				} catch (SocketTimeoutException e) {
					// again
				}
			}
			throw new SocketTimeoutException("no answer to " + command);
		}
	}

	/**
	 * Sends one datagram on a connected socket again and again until it is not refused (someone holds the port);
	 * on loopback a refusal comes back at once. False if still refused after timeoutMs.
	 */
	private static boolean deliver(DatagramSocket s, byte[] b, int timeoutMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		s.setSoTimeout(20);
		byte[] in = new byte[64];
		while (System.currentTimeMillis() < end) {
			s.send(new DatagramPacket(b, b.length));
			try {
				s.receive(new DatagramPacket(in, in.length));
				return true;	// an answer: someone is there
			} catch (PortUnreachableException refused) {
				sleep(20);
			} catch (SocketTimeoutException taken) {
				return true;
			}
		}
		return false;
	}

	/** This phone's 6654, as soon as the other phone (on the same host) has let it go. */
	private DatagramSocket bindPort(int timeoutMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			DatagramSocket s = tryBindPort();
			if (s != null)
				return s;
			if (System.currentTimeMillis() > end)
				throw new IOException(self.getHostAddress() + ":" + PORT + " is busy");
			sleep(10);
		}
	}

	/** This phone's 6654, or null while it is busy. */
	private DatagramSocket tryBindPort() throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		try {
			s.bind(new InetSocketAddress(self, PORT));
			return s;
		} catch (IOException busy) {
			s.close();
			return null;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
