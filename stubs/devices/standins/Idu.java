// Stand-in for the Bravalin IDU controller (home-automation gateway), run on 127.0.0.1 only.
// It answers the app's UDP commands (default port 6653) from a small installation held in memory,
// following shared/notes/protocol.md section 2. Plain Java 17, no other dependencies.
// Run alone: java standins.Idu [announce]
package standins;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Idu {

	public static final int DEFAULT_PORT = 6653;

	// Memory map, as the app addresses it. Zone slot k (1..120) holds its zone id at ZONES + k;
	// the following 120-wide blocks hold, for the same slot: heating, lights and blinds module counts
	// (blocks 1..3), then the load zones (block 4 = load zone ids, block 5 = load module counts) and
	// the states of the ten sensor types (blocks 6..15, 0 none, 1 disarmed, 2 armed, 3 armed and raised).
	public static final int ZONES = 8;
	public static final int BLOCK = 120;
	public static final int LOAD_ZONES = ZONES + 4 * BLOCK;	// 488: load zone id of load slot k at 488 + k
	public static final int SCENES = 1929;	// 20 scenes × 96 values: sensor scenes 211..230, then general 1..10
	public static final int NETWORK = 3849;	// OPS38 fields [2..35]: IP, gateway, mask, ..., photo FTP IP at 3877
	public static final int EXT_SERVER = 3898;	// "send data to external server" flag
	public static final int CAM_ALERTS = 4385;	// 4385 photos, 4386 seconds, 4387 minutes; 4388/4389 FTP port halves
	public static final int CLOUD = 4412;	// OPS43 fields [2..18]: 4416 flag, 4417..4420 cloud IP, ...
	public static final int MEM_SIZE = 4500;
	public static final int[] SENSOR_TYPES = { 211, 212, 213, 214, 225, 226, 227, 228, 229, 230 };
	public static final int[] PROGRAM_TYPES = { 199, 201, 202, 200 };	// order of the program sync ids in OPS1

	private final int port;
	private final int[] mem = new int[MEM_SIZE];
	private int syncId = 1;
	private final int[] programSync = { 1, 1, 1, 1 };
	private int idA = 12, idB = 34;
	private final int[] idU = { 1, 0, 0 };
	private String pin = "1234";
	private int units = 39;	// °C
	private boolean heatingPowerOn = true;
	private int heatingPower = 150;	// tens of watts
	private final int[] clock = new int[7];	// h, m, s, day of week (Mon=0), day, month, year
	private final int[] roomTemp = new int[121], setPoint = new int[121];
	private final int[] lightLevel = new int[121], blindLevel = new int[121];
	private final boolean[] loadOn = new boolean[121];
	private final int[][][][] programs = new int[4][121][7][];	// [type][zone][day] = 30 values, null = empty
	private final boolean[][] programOn = new boolean[4][121];
	private final List<int[]> cameras = new ArrayList<>();	// {last IP octet, zone, http port}
	private final List<int[]> discoverable = new ArrayList<>();	// {last IP octet, http port}
	private final Map<Integer, String> associations = new TreeMap<>();
	private int nextAssociation = 1;
	private final List<String> received = new ArrayList<>();
	private volatile InetAddress from;	// sender of the command being handled
	private InetAddress transferPhone;	// phone waiting for a phone-to-phone transfer (OPBS/OPBR), or null
	private boolean transferSends;

	/** Print each command and reply to System.out. */
	public volatile boolean verbose;
	/** Receive (and record) but never answer. */
	public volatile boolean silent;
	/** Refuse configuration: OPS1 answers OPER. */
	public volatile boolean refuseConfig;
	/** Learn mode (OPZI, OPZA...,1): wait this long for the "module" and answer OPER if learnFails. */
	public volatile int learnDelayMs;
	public volatile boolean learnFails;
	public volatile String firmware = "200315";

	private volatile DatagramSocket socket, announcer;
	private volatile boolean stopped;
	private Thread thread;

	public Idu() {
		this(DEFAULT_PORT);
	}

	public Idu(int port) {
		this.port = port;
		install();
	}

	// The installation it starts with.
	private void install() {
		// Zones (slot: id, heating, lights, blinds modules). Zone 4 is the security zone.
		int[][] zones = { { 1, 2, 2, 0 }, { 2, 1, 0, 2 }, { 3, 0, 1, 1 }, { 4, 0, 0, 0 } };
		for (int k = 1; k <= zones.length; k++)
			for (int b = 0; b < 4; b++)
				mem[ZONES + k + b * BLOCK] = zones[k - 1][b];
		// Load zones (load slot: id, modules)
		mem[LOAD_ZONES + 1] = 1;
		mem[LOAD_ZONES + 1 + BLOCK] = 1;
		mem[LOAD_ZONES + 2] = 2;
		mem[LOAD_ZONES + 2 + BLOCK] = 2;
		// Sensors in zone 4: presence armed, flood disarmed
		mem[sensorAddress(211, 4)] = 2;
		mem[sensorAddress(212, 4)] = 1;
		Arrays.fill(roomTemp, 20);
		roomTemp[1] = 21; setPoint[1] = 22;
		roomTemp[2] = 19; setPoint[2] = 20;
		lightLevel[1] = 0; lightLevel[3] = 50;
		blindLevel[2] = 100; blindLevel[3] = 0;
		loadOn[1] = true; loadOn[2] = false;
		// Presence scene: lights of zone 1 at 100 %, load zone 1 on
		int[] presence = new int[96];
		item(presence, 8, 1, 1, 1);
		item(presence, 16, 1, 2, 1);
		System.arraycopy(presence, 0, mem, sceneAddress(0), 96);
		// General scene 1: heating zone 1 at 23°, load zone 2 on, lights zone 3 at 50 %, blinds zone 2 at 0 %
		int[] general = new int[96];
		item(general, 0, 1, 2, 23);
		item(general, 8, 2, 2, 1);
		item(general, 16, 3, 1, 10);
		item(general, 24, 2, 2, 5);
		System.arraycopy(general, 0, mem, sceneAddress(10), 96);
		// Network (OPS38): own IP, gateway, mask, photo FTP server
		setBytes(NETWORK, 127, 0, 0, 1);
		setBytes(NETWORK + 4, 127, 0, 0, 1);
		setBytes(NETWORK + 8, 255, 0, 0, 0);
		setBytes(3877, 203, 0, 113, 10);
		// Cameras: alerts and FTP port "10" + "33" = 1033
		setBytes(CAM_ALERTS, 1, 0, 1, 10, 33);
		// Cloud servers (OPS43)
		setBytes(4416, 1, 203, 0, 113, 20, 40, 3, 203, 0, 113, 30, 40, 3);
		// Heating zone 1 program, Monday to Friday: 21° 7:00-9:00, 22° 18:00-22:00
		for (int d = 0; d < 5; d++) {
			int[] day = emptyDay(199);
			System.arraycopy(new int[] { 21, 7, 0, 9, 0, 22, 18, 0, 22, 0 }, 0, day, 0, 10);
			programs[0][1][d] = day;
		}
		programOn[0][1] = true;
	}

	private static void item(int[] scene, int entry, int zone, int slaves, int value) {
		scene[entry * 3] = zone;
		scene[entry * 3 + 1] = slaves;
		scene[entry * 3 + 2] = value;
	}

	private void setBytes(int address, int... values) {
		System.arraycopy(values, 0, mem, address, values.length);
	}

	// ------------------------------------------------------------------ network

	/** Binds 127.0.0.1:port (retrying while it is busy) and serves in a daemon thread. */
	public synchronized void start() throws IOException {
		stopped = false;
		DatagramSocket s = null;
		for (int i = 0; s == null; i++) {
			s = tryBind();
			if (s == null) {
				if (i >= 100)
					throw new BindException("127.0.0.1:" + port + " is busy");
				sleep(100);
			}
		}
		socket = s;
		thread = new Thread(() -> serve(socket), "Idu-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * For the app's initial installation: sends OPNT,idA,idB/ to 127.0.0.1:port from an ephemeral port
	 * every 200 ms until one is not refused (the app's listener took it), then binds 127.0.0.1:port as soon as
	 * the app's listener has closed, and serves there.
	 * Returns at once; see isBound().
	 */
	public synchronized void announce() {
		stopped = false;
		thread = new Thread(this::announceAndServe, "Idu-announce-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void announceAndServe() {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		boolean delivered = false;
		try (DatagramSocket a = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
			announcer = a;
			a.connect(loopback, port);	// connected, so a refused datagram shows up as PortUnreachableException
			a.setSoTimeout(5);	// on loopback a refusal comes back at once
			byte[] buf = new byte[64];
			while (!stopped) {
				if (!delivered) {
					byte[] msg;
					synchronized (this) {
						msg = ("OPNT," + idA + "," + idB + "/").getBytes(StandardCharsets.ISO_8859_1);
					}
					try {
						a.send(new DatagramPacket(msg, msg.length));
						a.receive(new DatagramPacket(buf, buf.length));
						delivered = true;	// something answered: a listener is there
					} catch (PortUnreachableException nobodyListening) {
						sleep(200);
						continue;
					} catch (SocketTimeoutException taken) {
						delivered = true;	// not refused: the app's listener has it
					}
				}
				// the app closes its listener right after the first datagram; take the port as soon as it is free
				DatagramSocket s = tryBind();
				if (s != null) {
					socket = s;
					break;
				}
				sleep(5);
			}
		} catch (IOException e) {
			if (!stopped)
				e.printStackTrace();
		}
		announcer = null;
		DatagramSocket s = socket;
		if (s == null)
			return;
		if (stopped) {
			s.close();
			return;
		}
		if (verbose)
			System.out.println("IDU serving on 127.0.0.1:" + port);
		serve(s);
	}

	private DatagramSocket tryBind() {
		DatagramSocket s = null;
		try {
			s = new DatagramSocket(null);
			s.setReuseAddress(false);
			s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			return s;
		} catch (IOException e) {
			if (s != null)
				s.close();
			return null;
		}
	}

	public boolean isBound() {
		DatagramSocket s = socket;
		return s != null && !s.isClosed();
	}

	public void stop() {
		stopped = true;
		DatagramSocket s = socket, a = announcer;
		if (s != null)
			s.close();
		if (a != null)
			a.close();
		socket = null;
		Thread t = thread;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void serve(DatagramSocket s) {
		byte[] buf = new byte[2048];
		while (!stopped && !s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				continue;
			}
			String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).trim();
			from = p.getAddress();
			String reply;
			if (silent) {
				synchronized (this) {
					received.add(cmd);
				}
				reply = null;
			} else {
				reply = handle(cmd) + "/";
			}
			if (verbose)
				System.out.println("IDU < " + cmd + (reply == null ? "   (silent)" : "\nIDU > " + reply));
			if (reply == null)
				continue;
			byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
			try {
				s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (verbose)
					System.out.println("IDU reply failed: " + e);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ commands

	/** Answers one command (without the terminator byte). */
	public synchronized String handle(String cmd) {
		received.add(cmd);
		String c = cmd.endsWith("/") ? cmd.substring(0, cmd.length() - 1) : cmd;
		try {
			if (c.startsWith("D#") || c.startsWith("R#"))
				return direct(c);
			if (c.startsWith("OPS"))
				return sync(Integer.parseInt(c.substring(3)));
			if (c.startsWith("OPMPR"))
				return heatingPowerOn ? "OPOK,1,0," + heatingPower + ",0" : "OPOK,0,0,0,0";
			if (c.startsWith("OPMPW")) {
				heatingPower = Integer.parseInt(c.substring(5));
				heatingPowerOn = heatingPower > 0;
				syncId++;
				return "OPOK";
			}
			if (c.startsWith("OPMR"))
				return "OPOK," + mem[Integer.parseInt(c.substring(4))];
			if (c.startsWith("OPMW")) {
				int[] v = ints(c.substring(4));
				if (v.length != 2)
					return "OPER";
				if (received.size() > 1 && received.get(received.size() - 2).equals(cmd))
					mem[v[0]] = v[1];	// the same write again right after itself (as a re-sent datagram): one change
				else
					writeMemory(v[0], v[1]);
				return "OPOK";
			}
			if (c.startsWith("OPW"))
				return writeBlock(ints(c.substring(3)));
			if (c.startsWith("OPH"))
				return setClock(c.substring(3));
			if (c.equals("OPF"))
				return "OPOK," + firmware + "," + idA + "/" + idB + "," + idUValue();
			if (c.startsWith("OPE"))
				return activateScene(Integer.parseInt(c.substring(3)));
			if (c.startsWith("OPZI"))
				return addModule(ints(c.substring(4)));
			if (c.startsWith("OPZD"))
				return deleteCamera(ints(c.substring(4)));
			if (c.startsWith("OPZA"))
				return associate(c.substring(4).split(","));
			if (c.equals("OPJ"))
				return discover();
			if (c.startsWith("OPKT"))
				return String.join("", c.substring(4).split(",")).equals(pin) ? "OPOK" : "OPER";
			if (c.startsWith("OPKW"))
				return changePin(c.substring(4).split(","));
			if (c.equals("OPIP"))
				return "127.0.0.1";
			if (c.equals("OPBS") || c.equals("OPBR"))
				return transfer(c.equals("OPBS"));
			if (c.equals("OPBI"))
				transferPhone = null;
			if (c.equals("OPBI") || c.equals("OPNE") || c.equals("OPNZ"))
				return "OPOK";
		} catch (RuntimeException e) {
			// malformed numbers, address out of range...
		}
		return "OPER";
	}

	private static int[] ints(String csv) {
		if (csv.isEmpty())
			return new int[0];
		return Arrays.stream(csv.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
	}

	// OPS1..OPS43, all derived from memory and state
	private String sync(int n) {
		StringBuilder r = new StringBuilder("OPOK,OPS" + n + ",");
		List<Integer> v = new ArrayList<>();
		int zones = lastSlot(ZONES), loads = lastSlot(LOAD_ZONES);
		if (n == 1) {
			if (refuseConfig)
				return "OPER";
			v.add(syncId);
			for (int p : programSync)
				v.add(p);
			v.addAll(List.of(idA, idB, idU[0], idU[1], idU[2]));
		} else if (n == 2 || (n >= 3 && n <= 5) || (n >= 8 && n <= 17)) {
			int base = ZONES + (n == 2 ? 0 : (n - 2) * BLOCK);
			for (int k = 1; k <= zones; k++)
				v.add(mem[base + k]);
		} else if (n == 6 || n == 7) {
			for (int k = 1; k <= loads; k++)
				v.add(mem[LOAD_ZONES + k + (n - 6) * BLOCK]);
		} else if (n >= 18 && n <= 37) {
			int a = sceneAddress(n - 18);
			if (sceneDefined(a))
				for (int i = 0; i < 96; i++)
					v.add(mem[a + i]);
		} else if (n == 38) {
			for (int i = 0; i < 34; i++)
				v.add(mem[NETWORK + i]);
		} else if (n >= 39 && n <= 42) {
			int from = (n == 39 || n == 41) ? 0 : 120;
			for (int i = from; i < Math.min(cameras.size(), from + 120); i++)
				v.add(cameras.get(i)[n <= 40 ? 0 : 1]);
		} else if (n == 43) {
			for (int i = 0; i < 17; i++)
				v.add(mem[CLOUD + i]);
		} else {
			return "OPER";
		}
		for (int i = 0; i < v.size(); i++)
			r.append(i == 0 ? "" : ",").append(v.get(i));
		return r.toString();
	}

	// OPBS (send) / OPBR (receive settings to/from another phone): the first phone to ask waits for the other (OPOK);
	// the other one gets its address (OPOK,<ip>) and they talk on UDP 6654. OPBI ends the transfer.
	private String transfer(boolean sends) {
		if (transferPhone != null && transferSends != sends) {
			String ip = transferPhone.getHostAddress();
			transferPhone = null;
			return "OPOK," + ip;
		}
		transferPhone = from;
		transferSends = sends;
		return "OPOK";
	}

	// OPMW: plain memory write. Zone and module-count slots are configuration (the sync id moves, as the
	// app counts it); sensor slots are state (arm/disarm) and do not move it; nor do the cloud/FTP/flag ones.
	private void writeMemory(int address, int value) {
		if (address < 0 || address >= MEM_SIZE)
			throw new IllegalArgumentException("address " + address);
		mem[address] = value;
		if ((address > ZONES && address <= LOAD_ZONES + 2 * BLOCK) || (address >= CAM_ALERTS && address <= CAM_ALERTS + 2))
			syncId++;
	}

	// OPW<start>,<endExclusive>[,values]: no values clears the range
	private String writeBlock(int[] v) {
		if (v.length < 2)
			return "OPER";
		int start = v[0], end = v[1];
		if (start < 0 || end > MEM_SIZE || end <= start || (v.length != 2 && v.length - 2 != end - start))
			return "OPER";
		for (int a = start; a < end; a++)
			mem[a] = v.length == 2 ? 0 : v[a - start + 2];
		if (start < SCENES + 20 * 96 && end > SCENES)
			syncId++;	// a scene saved or deleted
		return "OPOK";
	}

	// OPH<hhmmss><dow>/<dd>,<mm>,<yy>
	private String setClock(String s) {
		int slash = s.indexOf('/');
		int[] date = ints(s.substring(slash + 1));
		if (slash != 7 || date.length != 3)
			return "OPER";
		int[] t = { Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)),
				Integer.parseInt(s.substring(4, 6)), Integer.parseInt(s.substring(6, 7)), date[0], date[1], date[2] };
		if (t[0] > 23 || t[1] > 59 || t[2] > 59 || t[3] > 6)
			return "OPER";
		System.arraycopy(t, 0, clock, 0, 7);
		return "OPOK";
	}

	// OPE<n>: activate general scene n
	private String activateScene(int n) {
		if (n < 1 || n > 10 || !sceneDefined(sceneAddress(9 + n)))
			return "OPER";
		applyScene(sceneAddress(9 + n));
		return "OPOK";
	}

	private void applyScene(int a) {
		for (int e = 0; e < 32; e++) {
			int zone = mem[a + e * 3], value = mem[a + e * 3 + 2];
			if (zone <= 0 || zone > 120)
				continue;
			if (e < 8)
				setPoint[zone] = value;
			else if (e < 16)
				loadOn[zone] = value == 1;
			else if (codeToPercentage(value) >= 0) {
				if (e < 24)
					lightLevel[zone] = codeToPercentage(value);
				else
					blindLevel[zone] = codeToPercentage(value);
			}
		}
	}

	private boolean sceneDefined(int a) {
		for (int e = 0; e < 32; e++)
			if (mem[a + e * 3] != 0)
				return true;
		return false;
	}

	// DirectMessage's level codes
	private static int codeToPercentage(int code) {
		if (code == 2 || code == 5)
			return 0;
		if (code == 1 || code == 15)
			return 100;
		if (code >= 6 && code <= 14)
			return (code - 5) * 10;
		return -1;
	}

	private boolean learn() {
		if (learnDelayMs > 0)
			sleep(learnDelayMs);
		return !learnFails;
	}

	// OPZI<type>,<zone>,<index|camera IP last octet>: add a module, a sensor or a camera
	private String addModule(int[] v) {
		if (v.length != 3)
			return "OPER";
		int type = v[0], zone = v[1];
		if (!learn())
			return "OPER";
		if (type == 232) {
			if (slotOf(zone) == 0 || cameraIndex(v[2]) >= 0)
				return "OPER";
			int httpPort = 80;
			for (int[] d : discoverable)
				if (d[0] == v[2])
					httpPort = d[1];
			discoverable.removeIf(d -> d[0] == v[2]);
			cameras.add(new int[] { v[2], zone, httpPort });
			if (mem[sensorAddress(211, zone)] == 0)
				mem[sensorAddress(211, zone)] = 1;	// a camera counts as the zone's presence sensor
		} else if (type == 199 || type == 200 || type == 201 || type == 202) {
			int a = countAddress(type, zone);
			if (a < 0)
				return "OPER";
			mem[a]++;
		} else if (sensorIndex(type) >= 0) {
			if (slotOf(zone) == 0)
				return "OPER";
			if (mem[sensorAddress(type, zone)] == 0)
				mem[sensorAddress(type, zone)] = 1;
		} else {
			return "OPER";
		}
		syncId++;
		return "OPOK";
	}

	// OPZD232,<zone>,<IP last octet>
	private String deleteCamera(int[] v) {
		if (v.length != 3 || v[0] != 232)
			return "OPER";
		int i = cameraIndex(v[2]);
		if (i < 0 || cameras.get(i)[1] != v[1])
			return "OPER";
		int[] cam = cameras.remove(i);
		discoverable.add(new int[] { cam[0], cam[2] });
		syncId++;
		return "OPOK";
	}

	private int cameraIndex(int ipLast) {
		for (int i = 0; i < cameras.size(); i++)
			if (cameras.get(i)[0] == ipLast)
				return i;
		return -1;
	}

	private String discover() {
		StringBuilder r = new StringBuilder("OPOK");
		for (int[] d : discoverable)
			r.append(',').append(d[0]).append(',').append(d[1]);
		return r.toString();
	}

	// OPZA<type>,<zone>,<nMod>,1 starts an association (7-field reply);
	// OPZA<type>,<zone>,<nMod>,2,<id>,<letter>,<n>,<n pairs> stores it
	private String associate(String[] p) {
		if (p.length < 4)
			return "OPER";
		int type = Integer.parseInt(p[0]), zone = Integer.parseInt(p[1]);
		if (p[3].equals("1") && p.length == 4) {
			if (type != 203 && (type == 200 ? loadSlotOf(zone) : slotOf(zone)) == 0)
				return "OPER";
			if (!learn())
				return "OPER";
			return "OPOK," + nextAssociation++ + "," + type + "," + zone + "," + p[2] + "," + (type == 203 ? "K" : "A") + ",4";
		}
		if (p[3].equals("2") && p.length >= 7 && p.length == 7 + 2 * Integer.parseInt(p[6])) {
			for (int i = 7; i < p.length; i++)
				Integer.parseInt(p[i]);
			associations.put(Integer.parseInt(p[4]), "OPZA" + String.join(",", p));
			return "OPOK";
		}
		return "OPER";
	}

	private String changePin(String[] p) {
		if (p.length != 8)
			return "OPER";
		if (!String.join("", Arrays.copyOfRange(p, 0, 4)).equals(pin))
			return "OPER";
		pin = String.join("", Arrays.copyOfRange(p, 4, 8));
		syncId++;
		return "OPOK";
	}

	// D#[type#]zone#n#0#0*order and R#[type#]zone#i#0#0*order (no type field means 199)
	private String direct(String c) {
		int star = c.indexOf('*');
		if (star < 0)
			return "OPER";
		String[] h = c.substring(2, star).split("#");
		String order = c.substring(star + 1);
		if (h.length != 4 && h.length != 5)
			return "OPER";
		int off = h.length - 4;
		int type = off == 1 ? Integer.parseInt(h[0]) : 199;
		int zone = Integer.parseInt(h[off]), n = Integer.parseInt(h[off + 1]);
		int t = programIndex(type);
		if (t < 0 || zone < 1 || zone > 120)
			return "OPER";
		int have = modules(type, zone);
		StringBuilder failed = new StringBuilder("ER");
		for (int i = Math.max(have, 0) + 1; i <= n; i++)
			failed.append(',').append(i);
		if (have <= 0)
			return failed.toString();
		String ok = failed.length() > 2 ? failed.toString() : "OK";
		if (order.equals("?T") && type == 199)
			return failed.length() > 2 ? ok : "OK," + roomTemp[zone] + "," + setPoint[zone];
		if (order.startsWith("T") && type == 199) {
			setPoint[zone] = Integer.parseInt(order.substring(1));
			return ok;
		}
		if (order.equals("?N") && type != 199) {
			int value = type == 200 ? (loadOn[zone] ? 1 : 2) : type == 201 ? lightLevel[zone] : blindLevel[zone];
			return failed.length() > 2 ? ok : "OK," + value;
		}
		if (order.startsWith("Q#") && type == 200) {
			int q = Integer.parseInt(order.substring(2));
			if (q != 1 && q != 2)
				return "OPER";
			loadOn[zone] = q == 1;
			return ok;
		}
		if ((order.startsWith("L#") && type == 201) || (order.startsWith("M#") && type == 202)) {
			int level = codeToPercentage(Integer.parseInt(order.substring(2)));
			if (level < 0)
				return "OPER";
			if (type == 201)
				lightLevel[zone] = level;
			else
				blindLevel[zone] = level;
			return ok;
		}
		if (order.equals("ON") || order.equals("OFF")) {
			programOn[t][zone] = order.equals("ON");
			programSync[t]++;
			return ok;
		}
		if (order.startsWith("P#"))
			return writeProgram(t, type, zone, order.substring(2).split("#"), ok);
		if (order.equals("?E#1#224") && type == 199)
			return failed.length() > 2 ? ok : "OK," + units;
		if (order.startsWith("OD")) {
			int day = Integer.parseInt(order.substring(2));
			if (day < 0 || day > 6)
				return "OPER";
			if (failed.length() > 2)
				return ok;
			int[] blocks = programs[t][zone][day] != null ? programs[t][zone][day] : emptyDay(type);
			StringBuilder r = new StringBuilder("OK");
			for (int b : blocks)
				r.append(',').append(b);
			return r.append(",0,0,0,").append(programOn[t][zone] ? 1 : 0).toString();	// 35 fields
		}
		return "OPER";
	}

	// P#<dayMask>#6 × (cmd#h1#m1#h2#m2)
	private String writeProgram(int t, int type, int zone, String[] p, String ok) {
		if (p.length != 31)
			return "OPER";
		int mask = Integer.parseInt(p[0]);
		int[] blocks = new int[30];
		for (int i = 0; i < 30; i++)
			blocks[i] = Integer.parseInt(p[i + 1]);
		boolean empty = Arrays.equals(blocks, emptyDay(type));
		for (int d = 0; d < 7; d++)
			if ((mask & (1 << d)) != 0)
				programs[t][zone][d] = empty ? null : blocks.clone();
		boolean any = false;
		for (int d = 0; d < 7; d++)
			any |= programs[t][zone][d] != null;
		programOn[t][zone] = any;
		programSync[t]++;
		return ok;
	}

	private static int[] emptyDay(int type) {
		int[] day = new int[30];
		for (int b = 0; b < 6; b++)
			System.arraycopy(new int[] { type == 199 ? 5 : 253, 24, 60, 24, 60 }, 0, day, b * 5, 5);
		return day;
	}

	// ------------------------------------------------------------------ addressing

	private int lastSlot(int base) {
		for (int k = BLOCK; k >= 1; k--)
			if (mem[base + k] != 0)
				return k;
		return 0;
	}

	private int slotOf(int zone) {
		for (int k = 1; k <= BLOCK; k++)
			if (zone != 0 && mem[ZONES + k] == zone)
				return k;
		return 0;
	}

	private int loadSlotOf(int zone) {
		for (int k = 1; k <= BLOCK; k++)
			if (zone != 0 && mem[LOAD_ZONES + k] == zone)
				return k;
		return 0;
	}

	private int countAddress(int type, int zone) {
		if (type == 200) {
			int k = loadSlotOf(zone);
			return k == 0 ? -1 : LOAD_ZONES + BLOCK + k;
		}
		int block = type == 199 ? 1 : type == 201 ? 2 : type == 202 ? 3 : 0;
		int k = slotOf(zone);
		return block == 0 || k == 0 ? -1 : ZONES + block * BLOCK + k;
	}

	private int modules(int type, int zone) {
		int a = countAddress(type, zone);
		return a < 0 ? 0 : mem[a];
	}

	private static int sensorIndex(int type) {
		for (int i = 0; i < SENSOR_TYPES.length; i++)
			if (SENSOR_TYPES[i] == type)
				return i;
		return -1;
	}

	private static int programIndex(int type) {
		for (int i = 0; i < PROGRAM_TYPES.length; i++)
			if (PROGRAM_TYPES[i] == type)
				return i;
		return -1;
	}

	/** Memory address of a sensor's state (what the app reads with OPMR and writes with OPMW), -1 if none. */
	public synchronized int sensorAddress(int type, int zone) {
		int k = slotOf(zone), i = sensorIndex(type);
		return k == 0 || i < 0 ? -1 : ZONES + k + (6 + i) * BLOCK;
	}

	/** First address of scene i: 0..9 sensor scenes 211..230, 10..19 general scenes 1..10. */
	public static int sceneAddress(int i) {
		return SCENES + 96 * i;
	}

	private int idUValue() {
		return (idU[2] << 16) + (idU[1] << 8) + idU[0];
	}

	// ------------------------------------------------------------------ for tests

	public synchronized void setIds(int idA, int idB) {
		this.idA = idA;
		this.idB = idB;
	}

	public synchronized void setIdU(int b0, int b1, int b2) {
		idU[0] = b0;
		idU[1] = b1;
		idU[2] = b2;
	}

	public synchronized int getIdA() {
		return idA;
	}

	public synchronized int getIdB() {
		return idB;
	}

	public synchronized int getSyncId() {
		return syncId;
	}

	/** Program sync id for 199, 200, 201 or 202. */
	public synchronized int getProgramSyncId(int type) {
		return programSync[programIndex(type)];
	}

	public synchronized int getMemory(int address) {
		return mem[address];
	}

	/** Raw memory write; does not move the sync id. */
	public synchronized void setMemory(int address, int value) {
		mem[address] = value;
	}

	/** Adds a zone in the next free slot (as another installer would); returns the slot. */
	public synchronized int addZone(int zone, int heating, int lights, int blinds) {
		int k = lastSlot(ZONES) + 1;
		int[] v = { zone, heating, lights, blinds };
		for (int b = 0; b < 4; b++)
			mem[ZONES + k + b * BLOCK] = v[b];
		syncId++;
		return k;
	}

	public synchronized int addLoadZone(int zone, int modules) {
		int k = lastSlot(LOAD_ZONES) + 1;
		mem[LOAD_ZONES + k] = zone;
		mem[LOAD_ZONES + k + BLOCK] = modules;
		syncId++;
		return k;
	}

	/** Zone ids as OPS2 lists them (slot order). */
	public synchronized List<Integer> getZones() {
		List<Integer> z = new ArrayList<>();
		for (int k = 1; k <= lastSlot(ZONES); k++)
			z.add(mem[ZONES + k]);
		return z;
	}

	public synchronized List<Integer> getLoadZones() {
		List<Integer> z = new ArrayList<>();
		for (int k = 1; k <= lastSlot(LOAD_ZONES); k++)
			z.add(mem[LOAD_ZONES + k]);
		return z;
	}

	public synchronized int getModules(int type, int zone) {
		return modules(type, zone);
	}

	public synchronized void setModules(int type, int zone, int count) {
		mem[countAddress(type, zone)] = count;
		syncId++;
	}

	/** 0 none, 1 disarmed, 2 armed, 3 armed and raised; -1 if the zone is unknown. */
	public synchronized int getSensorState(int type, int zone) {
		int a = sensorAddress(type, zone);
		return a < 0 ? -1 : mem[a];
	}

	/** Sets a sensor's state; adding or removing a sensor (0 to or from non-0) moves the sync id. */
	public synchronized void setSensorState(int type, int zone, int state) {
		int a = sensorAddress(type, zone);
		if ((mem[a] == 0) != (state == 0))
			syncId++;
		mem[a] = state;
	}

	public synchronized boolean isLoadOn(int zone) {
		return loadOn[zone];
	}

	public synchronized void setLoadOn(int zone, boolean on) {
		loadOn[zone] = on;
	}

	/** Level 0..100 of a lights (201) or blinds (202) zone. */
	public synchronized int getLevel(int type, int zone) {
		return type == 201 ? lightLevel[zone] : blindLevel[zone];
	}

	public synchronized void setLevel(int type, int zone, int percent) {
		if (type == 201)
			lightLevel[zone] = percent;
		else
			blindLevel[zone] = percent;
	}

	public synchronized int getRoomTemperature(int zone) {
		return roomTemp[zone];
	}

	public synchronized int getSetPoint(int zone) {
		return setPoint[zone];
	}

	public synchronized void setTemperatures(int zone, int room, int setPoint) {
		roomTemp[zone] = room;
		this.setPoint[zone] = setPoint;
	}

	/** Heating units the modules report (R#...*?E#1#224): 39/139 °C, 36/136 °F. */
	public synchronized void setUnits(int units) {
		this.units = units;
	}

	public synchronized String getPin() {
		return pin;
	}

	public synchronized void setPin(String pin) {
		this.pin = pin;
	}

	/** Last clock set with OPH: h, m, s, day of week (Mon=0), day, month, year (2 digits). */
	public synchronized int[] getClock() {
		return clock.clone();
	}

	public synchronized boolean isExternalServerOn() {
		return mem[EXT_SERVER] == 1;
	}

	/** Heating power in tens of watts, 0 when the power control is off. */
	public synchronized int getHeatingPower() {
		return heatingPowerOn ? heatingPower : 0;
	}

	/** The 96 values of a scene: sensorType 211..230, or 0 with a general scene number 1..10. */
	public synchronized int[] getScene(int sensorType, int generalScene) {
		int i = sensorType == 0 ? 9 + generalScene : sensorIndex(sensorType);
		return Arrays.copyOfRange(mem, sceneAddress(i), sceneAddress(i) + 96);
	}

	/** Applies a sensor scene, as the controller does when that sensor fires. */
	public synchronized void fireSensorScene(int sensorType) {
		applyScene(sceneAddress(sensorIndex(sensorType)));
	}

	/** Installed cameras: {last IP octet, zone, http port}. */
	public synchronized List<int[]> getCameras() {
		List<int[]> l = new ArrayList<>();
		for (int[] c : cameras)
			l.add(c.clone());
		return l;
	}

	/** A camera OPJ reports as found on the network (not installed yet). */
	public synchronized void addDiscoverableCamera(int ipLast, int httpPort) {
		discoverable.add(new int[] { ipLast, httpPort });
	}

	/** A camera already installed in a zone (as OPZI232 leaves it; OPS39..OPS42 report it), at its port 5000 + ipLast. */
	public synchronized void addCamera(int ipLast, int zone) {
		int a = sensorAddress(211, zone);
		if (a < 0)
			throw new IllegalArgumentException("no zone " + zone);
		cameras.add(new int[] { ipLast, zone, 5000 + ipLast });
		if (mem[a] == 0)
			mem[a] = 1;	// a camera counts as the zone's presence sensor
		syncId++;
	}

	/** Stored associations by id: the OPZA...,2 command that stored each one. */
	public synchronized Map<Integer, String> getAssociations() {
		return new TreeMap<>(associations);
	}

	/** The 30 block values of a day program (day 0..6), empty blocks included. */
	public synchronized int[] getProgram(int type, int zone, int day) {
		int[] d = programs[programIndex(type)][zone][day];
		return d != null ? d.clone() : emptyDay(type);
	}

	public synchronized boolean isProgramActive(int type, int zone) {
		return programOn[programIndex(type)][zone];
	}

	/** Every command received so far (as sent, terminator included). */
	public synchronized List<String> getReceived() {
		return new ArrayList<>(received);
	}

	/** Commands received that start with the given prefix. */
	public synchronized List<String> getReceived(String prefix) {
		List<String> l = new ArrayList<>();
		for (String r : received)
			if (r.startsWith(prefix))
				l.add(r);
		return l;
	}

	public synchronized void clearReceived() {
		received.clear();
	}

	public static void main(String[] args) throws Exception {
		Idu idu = new Idu(DEFAULT_PORT);
		idu.verbose = true;
		if (args.length > 0 && args[0].equals("announce")) {
			System.out.println("IDU announcing OPNT," + idu.getIdA() + "," + idu.getIdB() + "/ to 127.0.0.1:" + DEFAULT_PORT);
			idu.announce();
		} else {
			idu.start();
			System.out.println("IDU serving on 127.0.0.1:" + DEFAULT_PORT);
		}
		Thread.currentThread().join();
	}
}
