// Stand-in for an IP camera (MJPEG firmware with HTTP CGI commands), served on a loopback address only
// (127.0.0.0/8): one instance is one camera at one address and port, e.g. 127.0.0.N:5000+N, the address the
// app derives from the controller's network data (127.0.0) and its OPJ/ or OPS39/OPS41 replies (N).
// It answers the CGI calls the app's camera code makes (shared/notes/camera.md section 2), in the reply formats
// its parsers read, checks user/password (401 on a wrong one) and keeps its settings in memory, so an order
// changes what a later query reads. videostream.cgi is multipart/x-mixed-replace with small JPEG frames made
// here with javax.imageio. set_network.cgi takes effect at the next reboot (reboot.cgi, restore_factory.cgi):
// the camera then listens on its new address and port.
// Other CGIs can be added with route(). hd(uid, name, password) makes it an HD camera instead (port 88 for the app):
// known to the vendor SDK stand-in (com.daltavia.sdk.FosSdkJNI) under its P2P UID, answering /cgi-bin/CGIProxy.fcgi
// with XML <CGI_Result> replies (camera.md 2.4); that mode needs the SDK stand-in (target/classes) on the class path.
// Plain Java 17, no other dependencies. Run alone: java standins.Camera [N [password]]  (127.0.0.N:5000+N)
package standins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.daltavia.sdk.DevInfo;
import com.daltavia.sdk.FosSdkJNI;
import com.daltavia.sdk.MotionDetectConfig1;
import com.daltavia.sdk.P2PInfo;

public class Camera {

	public static final String ADMIN = "admin";
	public static final int BOUNDARY_FRAME_MS = 100;	// videostream: one frame every 100 ms
	private static final String BOUNDARY = "ipcamera";
	private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

	/** A request as the camera received it: path, decoded query parameters and headers (names in lower case). */
	public static final class Request {
		public final String path, query;
		public final Map<String, String> params;
		public final Map<String, String> headers;

		Request(String path, String query, Map<String, String> params, Map<String, String> headers) {
			this.path = path;
			this.query = query;
			this.params = params;
			this.headers = headers;
		}

		public String get(String name) {
			return params.get(name);
		}

		public int getInt(String name, int otherwise) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return otherwise;
			}
		}
	}

	/** What the camera answers: a status, a body, or a stream written until the client goes away. */
	public static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		final Streamer stream;
		Runnable afterwards;

		private Reply(int status, String contentType, byte[] body, Streamer stream) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
			this.stream = stream;
		}

		public static Reply text(int status, String body) {
			return new Reply(status, "text/plain", body.getBytes(StandardCharsets.ISO_8859_1), null);
		}

		public static Reply ok(String body) {
			return text(200, body);
		}

		public static Reply xml(String body) {
			return new Reply(200, "text/xml", body.getBytes(StandardCharsets.ISO_8859_1), null);
		}

		public static Reply jpeg(byte[] jpeg) {
			return new Reply(200, "image/jpeg", jpeg, null);
		}

		public static Reply stream(String contentType, Streamer s) {
			return new Reply(200, contentType, null, s);
		}

		/** Runs after the reply has been sent and the connection closed (e.g. a reboot). */
		public Reply then(Runnable r) {
			afterwards = r;
			return this;
		}
	}

	public interface Streamer {
		void write(OutputStream out) throws IOException;
	}

	public interface Cgi {
		Reply handle(Request r) throws IOException;
	}

	// ------------------------------------------------------------------ state

	private final String factoryIp;
	private final int factoryPort;
	private final Map<String, Cgi> routes = new ConcurrentHashMap<>();
	private final List<String> received = new ArrayList<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	private String ip;
	private int port;
	private String pendingIp;
	private int pendingPort;
	private String mask = "255.255.255.0", gateway = "", dns = "";

	private final String deviceId;
	public volatile String sysVer = "11.37.2.49", appVer = "2.0.10.7";
	private final String factoryAlias;
	private String alias;
	private final String[] userNames = new String[8], userPwds = new String[8];
	private final int[] userPris = new int[8];

	private int motionArmed, motionSensitivity, motionCompensation, inputArmed, ioLinkage, alarmMail, uploadInterval;
	private int scheduleEnable;
	private final long[] schedule = new long[21];	// sun_0..2, mon_0..2, ... sat_0..2
	private final Map<String, String> mail = new LinkedHashMap<>();
	private final Map<String, String> ftp = new LinkedHashMap<>();
	private final Map<String, String> wifi = new LinkedHashMap<>();
	private final List<String[]> wifiNetworks = new ArrayList<>();	// {ssid, mode, security} the camera sees
	private boolean wifiScanned;
	private int resolution, brightness, contrast, mode, flip, fps;
	private String motion = "stopped";
	private String patrol = "none";
	private boolean irOn;
	private int framesSent, streamsOpen, snapshots, reboots, factoryResets;

	private volatile ServerSocket server;
	private volatile boolean running;
	/** Milliseconds the camera stays unreachable while it reboots. */
	public volatile int bootMs = 0;
	/** Print each request to System.out. */
	public volatile boolean verbose;

	/** A camera at 127.0.0.n:5000+n (its address as the app leaves it after installing it). */
	public Camera(int n) {
		this("127.0.0." + n, 5000 + n);
	}

	/** A camera with this factory address (loopback only) and port. */
	public Camera(String ip, int port) {
		try {
			if (!InetAddress.getByName(ip).isLoopbackAddress())
				throw new IllegalArgumentException("only loopback addresses: " + ip);
		} catch (IOException e) {
			throw new IllegalArgumentException(ip, e);
		}
		factoryIp = ip;
		factoryPort = port;
		String[] o = ip.split("\\.");
		int last = Integer.parseInt(o[o.length - 1]);
		deviceId = String.format("00A0B0C0D0%02X", last & 0xff);
		factoryAlias = "Cam" + last;
		factoryReset();
		wifiNetworks.add(new String[] { "HomeNet", "0", "4" });
		wifiNetworks.add(new String[] { "Guests", "0", "0" });
		wifiNetworks.add(new String[] { "OldRouter", "0", "1" });
		routes();
	}

	private synchronized void factoryReset() {
		ip = factoryIp;
		port = factoryPort;
		pendingIp = null;
		pendingPort = 0;
		alias = factoryAlias;
		for (int i = 0; i < 8; i++) {
			userNames[i] = "";
			userPwds[i] = "";
			userPris[i] = 0;
		}
		userNames[0] = ADMIN;
		userPris[0] = 2;
		motionArmed = 0;
		motionSensitivity = 5;
		motionCompensation = 0;
		inputArmed = 0;
		ioLinkage = 0;
		alarmMail = 0;
		uploadInterval = 0;
		scheduleEnable = 0;
		java.util.Arrays.fill(schedule, 0);
		mail.clear();
		for (String k : new String[] { "svr", "port", "tls", "user", "pwd", "sender", "receiver1", "receiver2", "receiver3",
				"receiver4", "inet_ip" })
			mail.put(k, "");
		ftp.clear();
		for (String k : new String[] { "svr", "port", "user", "pwd", "dir", "mode", "upload_interval" })
			ftp.put(k, "");
		ftp.put("port", "21");
		wifi.clear();
		for (String k : new String[] { "enable", "ssid", "encrypt", "authtype", "keyformat", "defkey", "key1", "key2", "key3",
				"key4", "wpa_psk", "channel", "mode" })
			wifi.put(k, "");
		wifi.put("enable", "0");
		resolution = 32;
		brightness = 96;
		contrast = 4;
		mode = 1;
		flip = 0;
		fps = 0;
		irOn = false;
		motion = "stopped";
		patrol = "none";
	}

	// ------------------------------------------------------------------ server

	/** Starts listening on the camera's current address and port. */
	public synchronized void start() throws IOException {
		running = true;
		listen();
	}

	private synchronized void listen() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try {
			s.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		server = s;
		Thread t = new Thread(() -> accept(s), "Camera-" + ip + ":" + port);
		t.setDaemon(true);
		t.start();
		if (verbose)
			System.out.println("camera listening on " + ip + ":" + port);
	}

	/** Switches the camera off: closes the listening socket and every open connection (streams included). */
	public void stop() {
		synchronized (this) {
			running = false;
		}
		closeAll();
	}

	private void closeAll() {
		ServerSocket s = server;
		server = null;
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
			}
		for (Socket c : clients)
			try {
				c.close();
			} catch (IOException e) {
			}
	}

	/** Reboots: stops answering, applies the network settings set with set_network.cgi, listens again. */
	public void reboot() {
		closeAll();
		synchronized (this) {
			reboots++;
			if (pendingIp != null) {
				ip = pendingIp;
				port = pendingPort;
				pendingIp = null;
			}
		}
		if (bootMs > 0)
			sleep(bootMs);
		for (int i = 0;; i++) {
			synchronized (this) {
				if (!running)
					return;
				try {
					listen();
					return;
				} catch (IOException busy) {
					if (i >= 50) {
						running = false;
						System.out.println("camera " + ip + ":" + port + " could not listen again: " + busy);
						return;
					}
				}
			}
			sleep(100);
		}
	}

	public boolean isRunning() {
		return running && server != null;
	}

	private void accept(ServerSocket s) {
		while (!s.isClosed()) {
			Socket c;
			try {
				c = s.accept();
			} catch (IOException e) {
				break;
			}
			clients.add(c);
			Thread t = new Thread(() -> serve(c), "Camera-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket c) {
		Runnable afterwards = null;
		try (c) {
			c.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return;
			Map<String, String> headers = new LinkedHashMap<>();
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int colon = h.indexOf(':');
				if (colon > 0)
					headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			String[] parts = line.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			String query = q < 0 ? "" : target.substring(q + 1);
			Request r = new Request(path, query, parse(query), headers);
			synchronized (this) {
				received.add(query.isEmpty() ? path : path + "?" + query);
			}
			if (verbose)
				System.out.println("camera " + ip + ":" + port + " < " + target);
			Reply reply;
			Cgi cgi = routes.get(path);
			if (cgi == null)
				reply = Reply.text(404, "404 Not Found");
			else
				reply = cgi.handle(r);
			afterwards = reply.afterwards;
			OutputStream out = c.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n");
			head.append("Server: Camera stand-in\r\nCache-Control: no-cache\r\nConnection: close\r\n");
			head.append("Content-Type: ").append(reply.contentType).append("\r\n");
			if (reply.status == 401)
				head.append("WWW-Authenticate: Basic realm=\"ipcamera\"\r\n");
			if (reply.stream == null)
				head.append("Content-Length: ").append(reply.body.length).append("\r\n");
			head.append("\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (reply.stream == null)
				out.write(reply.body);
			else
				reply.stream.write(out);
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(c);
		}
		if (afterwards != null)
			afterwards.run();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch; (ch = in.read()) >= 0;) {
			if (ch == '\n')
				return b.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
			b.write(ch);
		}
		return b.size() > 0 ? b.toString(StandardCharsets.ISO_8859_1) : null;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : query.split("&")) {
			if (kv.isEmpty())
				continue;
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				m.put(k, v);
			}
		}
		return m;
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 401:
			return "Unauthorized";
		case 404:
			return "Not Found";
		default:
			return "Error";
		}
	}

	// ------------------------------------------------------------------ the CGIs

	/** Adds (or replaces) the handler of a path, e.g. "/cgi-bin/CGIProxy.fcgi". */
	public void route(String path, Cgi cgi) {
		routes.put(path, cgi);
	}

	/** Removes the handler of a path (the camera then answers 404 there). */
	public void unroute(String path) {
		routes.remove(path);
	}

	/** True if the request carries a known user and its password: user/pwd, usr/pwd, cam_user/cam_pwd or Basic auth. */
	public synchronized boolean authorized(Request r) {
		String user, pwd;
		if (r.params.containsKey("cam_user")) {
			user = r.get("cam_user");
			pwd = r.get("cam_pwd");
		} else if (r.params.containsKey("user") || r.params.containsKey("usr")) {
			user = r.params.containsKey("user") ? r.get("user") : r.get("usr");
			pwd = r.get("pwd");
		} else {
			String auth = r.headers.get("authorization");
			if (auth == null || !auth.startsWith("Basic "))
				return false;
			String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = up.indexOf(':');
			if (colon < 0)
				return false;
			user = up.substring(0, colon);
			pwd = up.substring(colon + 1);
		}
		for (int i = 0; i < 8; i++)
			if (!userNames[i].isEmpty() && userNames[i].equals(user) && userPwds[i].equals(pwd == null ? "" : pwd))
				return true;
		return false;
	}

	private void secured(String path, Cgi cgi) {
		route(path, r -> authorized(r) ? cgi.handle(r) : Reply.text(401, "401 Unauthorized"));
	}

	private void routes() {
		secured("/get_params.cgi", r -> Reply.ok(params()));
		secured("/get_camera_params.cgi", r -> Reply.ok(cameraParams()));
		secured("/get_status.cgi", r -> Reply.ok(status()));
		secured("/set_alarm.cgi", r -> {
			setAlarm(r);
			return Reply.ok("ok.\n");
		});
		secured("/set_alias.cgi", r -> {
			synchronized (this) {
				alias = r.params.getOrDefault("alias", alias);
			}
			return Reply.ok("ok.\n");
		});
		secured("/set_users.cgi", r -> {
			synchronized (this) {
				for (int i = 0; i < 8; i++) {
					userNames[i] = r.params.getOrDefault("user" + (i + 1), userNames[i]);
					userPwds[i] = r.params.getOrDefault("pwd" + (i + 1), userPwds[i]);
					userPris[i] = r.getInt("pri" + (i + 1), userPris[i]);
				}
			}
			return Reply.ok("ok.\n");
		});
		secured("/set_mail.cgi", r -> {
			synchronized (this) {
				for (String k : mail.keySet())
					if (r.params.containsKey(k))
						mail.put(k, r.get(k));
				if (r.params.containsKey("mail_inet_ip"))
					mail.put("inet_ip", r.get("mail_inet_ip"));
			}
			return Reply.ok("ok.\n");
		});
		secured("/set_ftp.cgi", r -> {
			synchronized (this) {
				for (String k : ftp.keySet())
					if (r.params.containsKey(k))
						ftp.put(k, r.get(k));
			}
			return Reply.ok("ok.\n");
		});
		secured("/set_network.cgi", r -> {
			synchronized (this) {
				String newIp = r.params.getOrDefault("ip", ip);
				if (!InetAddress.getByName(newIp).isLoopbackAddress())
					newIp = ip;	// stays on loopback
				pendingIp = newIp;
				pendingPort = r.getInt("port", port);
				mask = r.params.getOrDefault("mask", mask);
				gateway = r.params.getOrDefault("gateway", gateway);
				dns = r.params.getOrDefault("dns", dns);
			}
			return Reply.ok("ok.\n");
		});
		secured("/wifi_scan.cgi", r -> {
			synchronized (this) {
				wifiScanned = true;
			}
			return Reply.ok("ok.\n");
		});
		secured("/get_wifi_scan_result.cgi", r -> Reply.ok(wifiScanResult()));
		secured("/set_wifi.cgi", r -> {
			synchronized (this) {
				for (String k : wifi.keySet())
					if (r.params.containsKey(k))
						wifi.put(k, r.get(k));
			}
			return Reply.ok("ok.\n");
		});
		secured("/camera_control.cgi", r -> {
			int value = r.getInt("value", -1);
			synchronized (this) {
				switch (r.getInt("param", -1)) {
				case 0:
					resolution = value;
					break;
				case 1:
					brightness = value;
					break;
				case 2:
					contrast = value;
					break;
				case 3:
					mode = value;
					break;
				case 5:
					flip = value;
					break;
				case 6:
					fps = value;
					break;
				default:
					return Reply.text(200, "error: illegal params.\n");
				}
			}
			return Reply.ok("ok.\n");
		});
		secured("/decoder_control.cgi", r -> {
			decoder(r.getInt("command", -1));
			return Reply.ok("ok.\n");
		});
		secured("/snapshot.cgi", r -> {
			synchronized (this) {
				snapshots++;
			}
			return Reply.jpeg(frame(0));
		});
		secured("/videostream.cgi", r -> Reply.stream("multipart/x-mixed-replace;boundary=" + BOUNDARY, this::stream));
		secured("/reboot.cgi", r -> Reply.ok("<html><body>rebooting</body></html>").then(this::reboot));
		secured("/restore_factory.cgi", r -> Reply.ok("<html><body>restoring</body></html>").then(() -> {
			synchronized (this) {
				factoryResets++;
				factoryReset();
			}
			reboot();
		}));
	}

	private synchronized String params() {
		StringBuilder s = new StringBuilder();
		// "id" must be the first occurrence of those letters: the app looks for it with indexOf("id")
		s.append("var id='").append(deviceId).append("';\n");
		s.append("var sys_ver='").append(sysVer).append("';\n");
		s.append("var app_ver='").append(appVer).append("';\n");
		s.append("var alias='").append(alias).append("';\n");
		s.append("var now=").append(System.currentTimeMillis() / 1000).append(";\nvar tz=0;\nvar ntp_enable=1;\n");
		s.append("var ip='").append(ip).append("';\nvar mask='").append(mask).append("';\n");
		s.append("var gateway='").append(gateway).append("';\nvar dns='").append(dns).append("';\nvar port=").append(port).append(";\n");
		for (int i = 0; i < 8; i++)
			s.append("var user").append(i + 1).append("_name='").append(userNames[i]).append("';var user").append(i + 1)
					.append("_pri=").append(userPris[i]).append(";\n");
		s.append("var wifi_enable=").append(num(wifi.get("enable"))).append(";\nvar wifi_ssid='").append(wifi.get("ssid"))
				.append("';\nvar wifi_encrypt=").append(num(wifi.get("encrypt"))).append(";\n");
		s.append("var mail_inet_ip=").append(num(mail.get("inet_ip"))).append(";\n");
		s.append("var mail_svr='").append(mail.get("svr")).append("';\nvar mail_port=").append(num(mail.get("port")))
				.append(";\nvar mail_tls=").append(num(mail.get("tls"))).append(";\n");
		// the app reads mail_user, mail_pwd, then mail_receiver1..4 in this order
		s.append("var mail_user='").append(mail.get("user")).append("';\n");
		s.append("var mail_pwd='").append(mail.get("pwd")).append("';\n");
		s.append("var mail_sender='").append(mail.get("sender")).append("';\n");
		for (int i = 1; i <= 4; i++)
			s.append("var mail_receiver").append(i).append("='").append(mail.get("receiver" + i)).append("';\n");
		s.append("var ftp_svr='").append(ftp.get("svr")).append("';\nvar ftp_port=").append(num(ftp.get("port"))).append(";\n");
		s.append("var ftp_user='").append(ftp.get("user")).append("';\nvar ftp_dir='").append(ftp.get("dir")).append("';\n");
		s.append("var ftp_mode=").append(num(ftp.get("mode"))).append(";\nvar ftp_upload_interval=")
				.append(num(ftp.get("upload_interval"))).append(";\n");
		s.append("var alarm_motion_armed=").append(motionArmed).append(";\n");
		s.append("var alarm_motion_sensitivity=").append(motionSensitivity).append(";\n");
		s.append("var alarm_motion_compensation=").append(motionCompensation).append(";\n");
		s.append("var alarm_input_armed=").append(inputArmed).append(";\nvar alarm_ioin_level=1;\nvar alarm_iolinkage=")
				.append(ioLinkage).append(";\nvar alarm_mail=").append(alarmMail).append(";\nvar alarm_upload_interval=")
				.append(uploadInterval).append(";\n");
		s.append("var alarm_schedule_enable=").append(scheduleEnable).append(";\n");
		for (int d = 0; d < 7; d++)
			for (int k = 0; k < 3; k++)
				s.append("var alarm_schedule_").append(DAYS[d]).append('_').append(k).append('=').append(schedule[d * 3 + k])
						.append(";\n");
		return s.toString();
	}

	private static String num(String v) {
		return v == null || v.isEmpty() ? "0" : v;
	}

	private synchronized String cameraParams() {
		return "var resolution=" + resolution + ";\nvar brightness=" + brightness + ";\nvar contrast=" + contrast
				+ ";\nvar mode=" + mode + ";\nvar flip=" + flip + ";\nvar fps=" + fps + ";\n";
	}

	private synchronized String status() {
		return "var id='" + deviceId + "';\nvar sys_ver='" + sysVer + "';\nvar app_ver='" + appVer + "';\nvar alias='" + alias
				+ "';\nvar now=" + System.currentTimeMillis() / 1000 + ";\nvar alarm_status=0;\nvar ddns_status=0;\nvar upnp_status=0;\n";
	}

	private synchronized String wifiScanResult() {
		StringBuilder s = new StringBuilder();
		if (!wifiScanned) {
			s.append("var ap_number=0;\n");
			return s.toString();
		}
		s.append("var ap_number=").append(wifiNetworks.size()).append(";\n");
		for (int i = 0; i < wifiNetworks.size(); i++) {
			String[] n = wifiNetworks.get(i);
			s.append("ap_ssid[").append(i).append("]='").append(n[0]).append("';ap_mode[").append(i).append("]=").append(n[1])
					.append(";ap_security[").append(i).append("]=").append(n[2]).append(";\n");
		}
		return s.toString();
	}

	private synchronized void setAlarm(Request r) {
		motionArmed = r.getInt("motion_armed", motionArmed);
		motionSensitivity = r.getInt("motion_sensitivity", motionSensitivity);
		motionCompensation = r.getInt("motion_compensation", motionCompensation);
		inputArmed = r.getInt("input_armed", inputArmed);
		ioLinkage = r.getInt("iolinkage", ioLinkage);
		alarmMail = r.getInt("mail", alarmMail);
		uploadInterval = r.getInt("upload_interval", uploadInterval);
		scheduleEnable = r.getInt("schedule_enable", scheduleEnable);
		for (int d = 0; d < 7; d++)
			for (int k = 0; k < 3; k++) {
				String v = r.get("schedule_" + DAYS[d] + "_" + k);
				if (v != null)
					try {
						schedule[d * 3 + k] = Long.parseLong(v.trim()) & 0xFFFFFFFFL;	// 32 quarter-hours a word
					} catch (NumberFormatException e) {
					}
			}
	}

	private synchronized void decoder(int command) {
		switch (command) {
		case 0:
			motion = "up";
			break;
		case 2:
			motion = "down";
			break;
		case 4:
			motion = "left";
			break;
		case 6:
			motion = "right";
			break;
		case 90:
			motion = "up-left";
			break;
		case 91:
			motion = "up-right";
			break;
		case 92:
			motion = "down-left";
			break;
		case 93:
			motion = "down-right";
			break;
		case 1:
		case 3:
		case 5:
		case 7:
			motion = "stopped";
			break;
		case 25:
			motion = "center";
			break;
		case 26:
			patrol = "vertical";
			break;
		case 28:
			patrol = "horizontal";
			break;
		case 27:
		case 29:
			patrol = "none";
			break;
		case 94:
			irOn = false;
			break;
		case 95:
			irOn = true;
			break;
		default:
			break;
		}
	}

	private void stream(OutputStream out) throws IOException {
		synchronized (this) {
			streamsOpen++;
		}
		try {
			for (int n = 0; running; n++) {
				byte[] jpeg = frame(n);
				String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				synchronized (this) {
					framesSent++;
				}
				sleep(BOUNDARY_FRAME_MS);
			}
		} finally {
			synchronized (this) {
				streamsOpen--;
			}
		}
	}

	// ------------------------------------------------------------------ HD camera: CGIProxy and the vendor SDK

	private volatile String hdUid;	// P2P UID, once this is an HD camera
	private String hdName, hdPassword;	// its factory device name and admin password

	/**
	 * Makes this an HD camera: the vendor SDK stand-in learns it under its P2P UID, at this camera's address, with this
	 * device name and admin password; the MJPEG CGIs go away and /cgi-bin/CGIProxy.fcgi?cmd=...&usr=...&pwd=... answers
	 * with XML <CGI_Result> replies. What the SDK keeps (password, name, UID, motion detection, P2P) is the camera's own
	 * state: each CGIProxy call logs in through the SDK with usr/pwd (result -2 when they are wrong) and reads or changes
	 * it there, so the app's SDK calls and CGIProxy calls see the same camera. Kept here: Wi-Fi (refreshWifiList,
	 * getWifiList, setWifiSetting fills getWifi(): enable, ssid, encrypt, wpa_psk, authtype, keyformat, defkey, key1..4),
	 * rebootSystem and restoreToFactorySetting (back to the name and password given here, Wi-Fi off).
	 * Commands: getDevState, getDevInfo, getP2PInfo, setDevName, changePassword, setP2PPort, setP2PEnable,
	 * refreshWifiList, getWifiList, setWifiSetting, rebootSystem, restoreToFactorySetting; others answer -1.
	 */
	public Camera hd(String uid, String name, String password) {
		synchronized (this) {
			hdUid = uid;
			hdName = name;
			hdPassword = password;
		}
		FosSdkJNI.addCamera(uid, ADMIN, password, name, factoryIp);
		routes.clear();
		route("/cgi-bin/CGIProxy.fcgi", this::cgiProxy);
		return this;
	}

	private Reply cgiProxy(Request r) {
		String uid = hdUid;
		int h = FosSdkJNI.Create(getIp(), uid, r.get("usr"), r.get("pwd"), getPort(), getPort(), 0, 1);
		try {
			int login = FosSdkJNI.Login(h, Integer.valueOf(-1), 1000);
			if (login == 2)
				return cgiResult(-2, "");	// wrong user or password
			if (login != 0)
				return cgiResult(-4, "");
			switch (r.params.getOrDefault("cmd", "")) {
			case "getDevState": {
				MotionDetectConfig1 m = new MotionDetectConfig1();
				int err = FosSdkJNI.GetMotionDetectConfig1(h, 1000, m);
				// motionDetectAlarm: 0 disabled, 1 enabled (no alarm now)
				return cgiResult(err, tag("IOAlarm", "0") + tag("motionDetectAlarm", m.isEnable == 1 ? "1" : "0")
						+ tag("sdState", "0") + tag("infraLedState", "0"));
			}
			case "getDevInfo": {
				DevInfo d = new DevInfo();
				int err = FosSdkJNI.GetDevInfo(h, 1000, d);
				return cgiResult(err, tag("productName", "FC1608P") + tag("devName", d.devName) + tag("firmwareVer", "1.11.1.18"));
			}
			case "getP2PInfo": {
				P2PInfo p = new P2PInfo();
				int err = FosSdkJNI.GetP2PInfo(h, 1000, p);
				return cgiResult(err, tag("uid", p.uid));
			}
			case "setDevName":
				return cgiResult(FosSdkJNI.SetDevName(h, 1000, r.get("devName")), "");
			case "changePassword":
				return cgiResult(FosSdkJNI.ChangePassword(h, 1000, r.get("usrName"), r.get("oldPwd"), r.get("newPwd")), "");
			case "setP2PPort":
				return cgiResult(FosSdkJNI.SetP2PPort(h, 1000, r.getInt("port", -1)), "");
			case "setP2PEnable":
				return cgiResult(FosSdkJNI.SetP2PEnable(h, 1000, r.getInt("enable", 0)), "");
			case "refreshWifiList":
				synchronized (this) {
					wifiScanned = true;
				}
				return cgiResult(0, "");
			case "getWifiList":
				return cgiResult(0, hdWifiList(r.getInt("startNo", 0)));
			case "setWifiSetting":
				synchronized (this) {
					String[][] keys = { { "enable", "isEnable" }, { "ssid", "ssid" }, { "encrypt", "encryptType" },
							{ "wpa_psk", "psk" }, { "authtype", "authMode" }, { "keyformat", "keyFormat" },
							{ "defkey", "defaultKey" }, { "key1", "key1" }, { "key2", "key2" }, { "key3", "key3" },
							{ "key4", "key4" } };
					for (String[] k : keys)
						if (r.params.containsKey(k[1]))
							wifi.put(k[0], r.get(k[1]));
				}
				return cgiResult(0, "");
			case "rebootSystem":
				return cgiResult(0, "").then(this::reboot);
			case "restoreToFactorySetting":
				return cgiResult(0, "").then(() -> {
					synchronized (this) {
						factoryResets++;
						factoryReset();
					}
					FosSdkJNI.addCamera(uid, ADMIN, hdPassword, hdName, factoryIp);	// its settings start over
					reboot();
				});
			default:
				return cgiResult(-1, "");	// unknown command
			}
		} finally {
			FosSdkJNI.Logout(h, 0);
			FosSdkJNI.Release(h);
		}
	}

	/** <CGI_Result>: result 0 ok, -1 bad command or arguments, -2 wrong user or password, -4 failed. SDK codes are mapped. */
	private static Reply cgiResult(int code, String body) {
		int result = code <= 0 ? code : code == 2 ? -2 : code == 7 ? -1 : -4;
		return Reply.xml("<CGI_Result>\n" + tag("result", String.valueOf(result)) + body + "</CGI_Result>\n");
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">\n";
	}

	/** getWifiList: 10 networks a page from startNo, each SSID+MAC+quality+isEncrypt+encryptType, URL-encoded. */
	private synchronized String hdWifiList(int startNo) {
		int total = wifiScanned ? wifiNetworks.size() : 0;
		int cur = Math.max(0, Math.min(10, total - startNo));
		StringBuilder s = new StringBuilder(tag("totalCnt", String.valueOf(total)) + tag("curCnt", String.valueOf(cur)));
		for (int i = 0; i < cur; i++) {
			String[] n = wifiNetworks.get(startNo + i);
			String ap = n[0] + "+" + String.format("00:A0:B0:00:00:%02X", startNo + i) + "+80+" + (n[2].equals("0") ? 0 : 1) + "+" + n[2];
			s.append(tag("ap" + i, URLEncoder.encode(ap, StandardCharsets.UTF_8)));
		}
		return s.toString();
	}

	// ------------------------------------------------------------------ frames

	private static final byte[][] FRAMES = new byte[8][];

	/** A small JPEG (160x120): a colour that changes from frame to frame and a bar that moves. */
	public static synchronized byte[] frame(int n) {
		int i = Math.floorMod(n, FRAMES.length);
		if (FRAMES[i] == null) {
			BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(i / (float) FRAMES.length, 0.5f, 0.8f));
			g.fillRect(0, 0, 160, 120);
			g.setColor(Color.WHITE);
			g.fillRect(i * 20, 50, 20, 20);
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "jpg", b);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			FRAMES[i] = b.toByteArray();
		}
		return FRAMES[i];
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ for tests

	public synchronized String getIp() {
		return ip;
	}

	public synchronized int getPort() {
		return port;
	}

	public synchronized String getPassword() {
		for (int i = 0; i < 8; i++)
			if (ADMIN.equals(userNames[i]))
				return userPwds[i];
		return null;
	}

	/** Sets the admin password (as if someone had set it with set_users.cgi). */
	public synchronized void setPassword(String password) {
		userPwds[0] = password;
	}

	public synchronized String getAlias() {
		return alias;
	}

	public synchronized void setAlias(String alias) {
		this.alias = alias;
	}

	public synchronized boolean isMotionArmed() {
		return motionArmed == 1;
	}

	public synchronized void setMotionArmed(boolean armed) {
		motionArmed = armed ? 1 : 0;
	}

	public synchronized int getMotionSensitivity() {
		return motionSensitivity;
	}

	public synchronized void setMotionSensitivity(int sensitivity) {
		motionSensitivity = sensitivity;
	}

	public synchronized boolean isScheduleEnabled() {
		return scheduleEnable == 1;
	}

	/** Sets a day's alarm schedule (as the camera's own web page would) and enables the schedule. */
	public synchronized void setSchedule(int day, long word0, long word1, long word2) {
		schedule[day * 3] = word0 & 0xFFFFFFFFL;
		schedule[day * 3 + 1] = word1 & 0xFFFFFFFFL;
		schedule[day * 3 + 2] = word2 & 0xFFFFFFFFL;
		scheduleEnable = 1;
	}

	/** The three 32-bit words (96 quarter-hours, bit 0 = 00:00-00:15) of a day: 0 = Sunday ... 6 = Saturday. */
	public synchronized long[] getSchedule(int day) {
		return new long[] { schedule[day * 3], schedule[day * 3 + 1], schedule[day * 3 + 2] };
	}

	/** Mail settings as set with set_mail.cgi: svr, port, tls, user, pwd, sender, receiver1..4, inet_ip. */
	public synchronized Map<String, String> getMail() {
		return new LinkedHashMap<>(mail);
	}

	/** FTP settings as set with set_ftp.cgi: svr, port, user, pwd, dir, mode, upload_interval. */
	public synchronized Map<String, String> getFtp() {
		return new LinkedHashMap<>(ftp);
	}

	/** Wi-Fi settings as set with set_wifi.cgi: enable, ssid, encrypt, wpa_psk, channel, mode, ... */
	public synchronized Map<String, String> getWifi() {
		return new LinkedHashMap<>(wifi);
	}

	/** A network the camera finds when it scans (security: 0 none, 1 WEP, 2..5 WPA/WPA2). */
	public synchronized void addWifiNetwork(String ssid, int security) {
		wifiNetworks.add(new String[] { ssid, "0", String.valueOf(security) });
	}

	/** camera_control.cgi values: 0 resolution, 1 brightness, 2 contrast, 3 mode (1 indoor, 2 outdoor), 5 flip, 6 fps. */
	public synchronized int getControl(int param) {
		switch (param) {
		case 0:
			return resolution;
		case 1:
			return brightness;
		case 2:
			return contrast;
		case 3:
			return mode;
		case 5:
			return flip;
		case 6:
			return fps;
		default:
			return -1;
		}
	}

	/** Pan/tilt as the last decoder_control.cgi commands left it: stopped, up, down, left, right, up-left, ..., center. */
	public synchronized String getMotion() {
		return motion;
	}

	/** none, vertical or horizontal. */
	public synchronized String getPatrol() {
		return patrol;
	}

	public synchronized boolean isIrOn() {
		return irOn;
	}

	public synchronized int getFramesSent() {
		return framesSent;
	}

	/** videostream.cgi connections open now. */
	public synchronized int getStreamsOpen() {
		return streamsOpen;
	}

	public synchronized int getSnapshots() {
		return snapshots;
	}

	public synchronized int getReboots() {
		return reboots;
	}

	public synchronized int getFactoryResets() {
		return factoryResets;
	}

	/** Every request received so far, as path?query (query still encoded). */
	public synchronized List<String> getReceived() {
		return new ArrayList<>(received);
	}

	/** Requests received for one path, e.g. "/set_alarm.cgi". */
	public synchronized List<String> getReceived(String path) {
		List<String> l = new ArrayList<>();
		for (String r : received)
			if (r.equals(path) || r.startsWith(path + "?"))
				l.add(r);
		return Collections.unmodifiableList(l);
	}

	public synchronized void clearReceived() {
		received.clear();
	}

	public static void main(String[] args) throws Exception {
		int n = args.length > 0 ? Integer.parseInt(args[0]) : 7;
		Camera cam = new Camera(n);
		if (args.length > 1)
			cam.setPassword(args[1]);
		cam.verbose = true;
		cam.start();
		System.out.println("camera " + cam.getIp() + ":" + cam.getPort() + " (user admin, password '" + cam.getPassword()
				+ "'): http://" + cam.getIp() + ":" + cam.getPort() + "/videostream.cgi?user=admin&pwd=" + cam.getPassword());
		Thread.currentThread().join();
	}
}
