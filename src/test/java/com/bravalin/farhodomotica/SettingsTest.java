/*
 * Covers the Settings screens: exchanging the configuration with a PeerPhone over UDP, sending the
 * clock, the external server toggle, the passwords screen, and what Settings refuses while the
 * installation does not match. Each test installs against its own Idu controller and reaches
 * Settings through position 6 of MainActivity's list via the settings, communications and
 * passwords helpers. The peer runs on a daemon thread through inBackground while the test polls
 * the app's dialogs. Both phones share one host and port, so
 * holdTheAppWhileTheOtherPhoneHoldsItsPort hooks Robolectric's log stream to delay the app, and
 * stopController removes that hook before stopping the controller.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standins.Idu;
import standins.PeerPhone;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit creates a new instance per test, so every test has its own controller.
	 */
	private final Idu idu = new Idu();

	@After
	public void stopController() {
		// Dropping the stream here keeps one test's println hook from holding up later tests.
		ShadowLog.stream = null;
		idu.stop();
	}

	@Test
	public void configurationComesFromAndGoesToAnotherPhone() throws Exception {
		Flow.install(idu);
		SettingsCommunications comm = communications();
		PeerPhone peer = new PeerPhone();
		PeerPhone.Config config = new PeerPhone.Config()
				.zone(1, "Living room").zone(2, "Kitchen, office").zone(3, "Bedroom").zone(4, "Hall")
				.loadZone(1, "Garden watering").loadZone(2, "Pool pump")
				.sensor(211, 4, "Hall presence").sensor(212, 4, "Laundry flood")
				.scene(1, "Coming home");
		// Each of the seven days gets two blocks given in minutes from midnight with a command.
		// 390 to 480 is 06:30 to 08:00 with 21, and 1140 to 1380 is 19:00 to 23:00 with 22.
		for (int day = 0; day < 7; day++)
			config.heatingDay(2, 1, day, new int[] { 390, 480, 21 }, new int[] { 1140, 1380, 22 });

		// Receive: the other phone asks to send first, this one asks to receive
		FutureTask<Integer> sent = inBackground(() -> peer.send(config.toXml()));
		// The receive button is pressed only after the controller has seen an OPBS command from
		// the peer's side.
		Flow.waitFor(() -> !idu.getReceived("OPBS").isEmpty());
		comm.findViewById(R.id.b_settings_comm_recv_data).performClick();
		// The exchange is over when the peer's send has returned and no progress dialog remains.
		Flow.waitFor(() -> sent.isDone() && !(Phone.dialog() instanceof ProgressDialog));
		// The value returned by the peer's send must be greater than 1.
		assertTrue(sent.get() > 1);
		assertNull(Flow.screen(comm), Phone.dialog());
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 201)).contains("Living room"));
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 202)).contains("Kitchen, office"));
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 200)).contains("Pool pump"));
		assertEquals("Hall presence", text("SELECT name FROM SecurityModule WHERE moduleType=211"));
		assertEquals("Coming home", text("SELECT name FROM Scene WHERE identifierGeneralScene=1"));
		// All seven days must be in ProgramDayDB for zone 2 with both blocks intact, and with
		// block3Init at -1 because no third block was sent.
		assertEquals(7, Flow.count("SELECT count(*) FROM ProgramDayDB d JOIN Program p ON d.associatedProgram=p.id"
				+ " WHERE p.associatedZone=2 AND d.block1Init=390 AND d.block1Finish=480 AND d.block1Command=21"
				+ " AND d.block2Init=1140 AND d.block2Command=22 AND d.block3Init=-1"));

		// Send: this phone asks to send first, the other one answers that it is ready
		idu.clearReceived();
		// The hook is installed before the send click so it is in place when the app first tries
		// to bind.
		holdTheAppWhileTheOtherPhoneHoldsItsPort();
		comm.findViewById(R.id.b_settinsg_comm_send_data).performClick();
		Flow.waitFor(() -> !idu.getReceived("OPBS").isEmpty());
		// The peer waits up to 30000 for the data.
		FutureTask<PeerPhone.Received> got = inBackground(() -> peer.receive(30000));
		Flow.waitFor(() -> got.isDone() && !(Phone.dialog() instanceof ProgressDialog) && !idu.getReceived("OPBI").isEmpty());
		assertNull(Flow.screen(comm), Phone.dialog());
		PeerPhone.Received r = got.get();
		assertTrue(r.acked);
		assertEquals(r.total - 1, r.blocks);	// one host: the last block cannot reach it (PeerPhone's header)
		assertTrue(PeerPhone.values(r.xml, "zonename").containsAll(List.of("Living room", "Kitchen, office", "Bedroom", "Hall")));
		assertTrue(PeerPhone.values(r.xml, "zoneloadname").containsAll(List.of("Garden watering", "Pool pump")));
		assertTrue(PeerPhone.values(r.xml, "sensorname").containsAll(List.of("Hall presence", "Laundry flood")));
		assertEquals(List.of("Coming home"), PeerPhone.values(r.xml, "scenename"));
		assertEquals("2", PeerPhone.values(r.xml, "associatedheatingzoneid").get(0));
		// 390 minutes comes back as 06:30:00 and 1380 minutes as 23:00:00 in the XML.
		assertEquals("06:30:00", PeerPhone.values(r.xml, "block1init").get(0));
		assertEquals("23:00:00", PeerPhone.values(r.xml, "block2finish").get(0));
	}

	@Test
	public void sendingToAnotherPhoneStopsAtAnotherInstallation() throws Exception {
		Flow.install(idu);
		SettingsCommunications comm = communications();
		// The controller now reports identifiers that differ from the installed ones.
		idu.setIds(56, 78);
		idu.clearReceived();
		comm.findViewById(R.id.b_settinsg_comm_send_data).performClick();
		Flow.waitFor(() -> !idu.getReceived("OPS1").isEmpty() && !(Phone.dialog() instanceof ProgressDialog));
		assertTrue(Flow.screen(comm).contains(comm.getString(R.string.wrong_installation_msg)));
		// The mismatch found through OPS1 stops the send before any OPBS goes out.
		assertTrue(idu.getReceived("OPBS").isEmpty());
	}

	@Test
	public void sendTimeSetsTheControllersClock() throws Exception {
		Flow.install(idu);
		SettingsCommunications comm = communications();
		Calendar now = Calendar.getInstance();
		comm.findViewById(R.id.b_settings_comm_send_time).performClick();
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		assertNull(Flow.screen(comm), Phone.dialog());
		int[] clock = idu.getClock();	// h, m, s, day of week (Mon=0), day, month, year
		// Both times are reduced to seconds since midnight. The sent clock may be 0 to 5 s later
		// than the reading taken before the click.
		int sent = clock[0] * 3600 + clock[1] * 60 + clock[2];
		int phone = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		assertTrue(sent - phone >= 0 && sent - phone <= 5);
		// Calendar counts Sunday as 1 through Saturday as 7, and the controller counts from Monday
		// as 0. So Monday is (2+5)%7 = 0 and Sunday is (1+5)%7 = 6.
		assertEquals((now.get(Calendar.DAY_OF_WEEK) + 5) % 7, clock[3]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[4]);
		// Calendar months start at 0, so January is sent as 1. The year is sent as its offset from
		// 2000.
		assertEquals(now.get(Calendar.MONTH) + 1, clock[5]);
		assertEquals(now.get(Calendar.YEAR) - 2000, clock[6]);
	}

	@Test
	public void externalServerToggleAllowsAndForbidsConnectivityData() throws Exception {
		Flow.install(idu);
		SettingsCommunications comm = communications();
		ToggleButton toggle = comm.findViewById(R.id.tb_settings_comm);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		assertTrue(idu.isExternalServerOn());
		assertTrue(toggle.isChecked());
		toggle.performClick();
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		assertFalse(idu.isExternalServerOn());
		assertFalse(toggle.isChecked());
		assertNull(Flow.screen(comm), Phone.dialog());
		// Each press writes to the same cell, 1 then 0, and each frame ends in a slash.
		assertEquals(List.of("OPMW3898,1/", "OPMW3898,0/"), idu.getReceived("OPMW3898"));
	}

	@Test
	public void passwordsChooseWhatAsksAndChangeBothPasswords() throws Exception {
		Flow.install(idu);
		SettingsPasswords pwd = passwords();

		// The modules' and the scenes' configuration ask for the installation password from now on
		Flow.tab(Configuration.class, 201);
		// Before the module toggle is set, the Configuration tab opens with no dialog.
		assertNull(Phone.dialog());
		pwd.findViewById(R.id.tb_pwd_mod).performClick();
		pwd.findViewById(R.id.tb_pwd_scenes).performClick();
		// Only the module toggle has a column check here. The scenes toggle is checked by tab 203
		// asking for the password.
		assertEquals(1, Flow.count("SELECT requestPasswdInModuleConf FROM General"));
		SecTabBarConfigureMenu scenes = Flow.tab(SecTabBarConfigureMenu.class, 203);
		assertTrue(Flow.screen(scenes).contains(scenes.getString(R.string.config_pwd)));
		Flow.press(android.R.id.button2);

		// New installation password, after the current one
		pwd.findViewById(R.id.b_change_config_pwd).performClick();
		// The current password has to be given first, and then the new one twice. It is stored in
		// General.instalationPassword, spelt that way in the schema.
		Flow.type("INSTALLATION_PASSWORD");
		assertTrue(Flow.screen(pwd).contains(pwd.getString(R.string.new_pass)));
		Flow.type("secret77");
		assertTrue(Flow.screen(pwd).contains(pwd.getString(R.string.repeat_new_pass)));
		Flow.type("secret77");
		assertEquals("secret77", text("SELECT instalationPassword FROM General"));

		Configuration conf = Flow.tab(Configuration.class, 201);
		assertTrue(Flow.screen(conf).contains(conf.getString(R.string.config_pwd)));
		// The new password is now the one that opens the Configuration tab.
		Flow.type("secret77");
		assertNull(Phone.dialog());

		// With "General" on, the main menu's Settings asks for it too; a wrong one is asked again
		pwd.findViewById(R.id.tb_pwd_general).performClick();
		MainActivity main = Flow.start();
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		shadowOf(main.getListView()).performItemClick(6);
		assertTrue(Flow.screen(main).contains(main.getString(R.string.config_pwd)));
		Flow.type("wrong");
		assertTrue(Flow.screen(main).contains(main.getString(R.string.wrong_pwd)));
		// A wrong password starts no activity, and the right one opens Settings.
		assertNull(shadowOf(main).peekNextStartedActivity());
		Flow.type("secret77");
		Settings settings = Flow.open(main);
		assertFalse(settings.isFinishing());

		// New security PIN, after the controller has checked the current one
		pwd.findViewById(R.id.b_change_sec_pwd).performClick();
		// The current PIN is sent for checking before the new one is asked for.
		Flow.type("1234");
		Flow.waitFor(() -> Flow.screen(pwd).contains(pwd.getString(R.string.new_pass)));
		Flow.type("5678");
		Flow.type("5678");
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		assertEquals(List.of("OPKT1,2,3,4/"), idu.getReceived("OPKT"));
		// OPKW carries the current PIN's digits and then the new PIN's digits: 1,2,3,4 then
		// 5,6,7,8.
		assertEquals(List.of("OPKW1,2,3,4,5,6,7,8/"), idu.getReceived("OPKW"));
		assertEquals("5678", idu.getPin());
		assertTrue(Flow.synchronizedWith(idu));
	}

	@Test
	public void passwordsScreenRefusesWrongPasswordsAndPins() throws Exception {
		Flow.install(idu);
		SettingsPasswords pwd = passwords();

		// Wrong installation password: asked again, nothing changes
		pwd.findViewById(R.id.b_change_config_pwd).performClick();
		Flow.type("bravalin");
		assertTrue(Flow.screen(pwd).contains(pwd.getString(R.string.wrong_pwd)));
		Flow.press(android.R.id.button2);
		// A wrong password followed by cancel leaves the stored password unchanged.
		assertEquals("INSTALLATION_PASSWORD", text("SELECT instalationPassword FROM General"));

		// Wrong current PIN: the controller refuses it, asked again
		pwd.findViewById(R.id.b_change_sec_pwd).performClick();
		Flow.type("9999");
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		assertTrue(Flow.screen(pwd).contains(pwd.getString(R.string.wrong_pwd)));
		// contains is used because other OPKT frames may be in the log.
		assertTrue(idu.getReceived("OPKT").contains("OPKT9,9,9,9/"));

		// A PIN of the wrong length, current or new: refused before anything is sent
		Flow.type("123");
		// Three digits are refused with pass_4_characters, and five digits for the new PIN are
		// refused too.
		assertTrue(Flow.screen(pwd).contains(pwd.getString(R.string.pass_4_characters)));
		Flow.press(android.R.id.button1);
		pwd.findViewById(R.id.b_change_sec_pwd).performClick();
		Flow.type("1234");
		Flow.waitFor(() -> Flow.screen(pwd).contains(pwd.getString(R.string.new_pass)));
		Flow.type("56789");
		assertTrue(Flow.screen(pwd).contains(pwd.getString(R.string.pass_4_characters)));
		Flow.press(android.R.id.button1);
		assertTrue(idu.getReceived("OPKW").isEmpty());
		// With no OPKW sent, the controller's PIN is still 1234.
		assertEquals("1234", idu.getPin());

		// No controller: the PIN cannot be checked, and the screen says so
		idu.stop();
		pwd.findViewById(R.id.b_change_sec_pwd).performClick();
		Flow.type("1234");
		// Once the controller is stopped nothing answers, so the check_conn message can take long
		// and this wait gets a 40000 budget.
		assertTrue(Phone.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog), 40000));
		assertTrue(Flow.screen(pwd), Flow.screen(pwd).contains(pwd.getString(R.string.check_conn)));
	}

	@Test
	public void settingsRefusesPasswordsAndNotificationsWhileTheInstallationIsWrong() throws Exception {
		Flow.install(idu);
		idu.setIds(56, 78);
		MainActivity main = Flow.start();
		Flow.waitFor(() -> Flow.screen(main).contains(main.getString(R.string.wrong_installation_msg)));
		Flow.press(android.R.id.button1);
		// The activities started so far are cleared so the checks below see only what Settings
		// starts.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main.getListView()).performItemClick(6);
		Settings settings = Flow.open(main);
		settings.findViewById(R.id.b_settinsg_pwd).performClick();
		// While the identifiers do not match, the passwords and notifications buttons start
		// nothing, but communications still opens.
		assertNull(shadowOf(settings).getNextStartedActivity());
		settings.findViewById(R.id.b_settings_notif).performClick();
		assertNull(shadowOf(settings).getNextStartedActivity());
		settings.findViewById(R.id.b_settings_comm).performClick();
		assertEquals(SettingsCommunications.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ helpers

	/** MainActivity > Settings, once the start has checked the connection. */
	private static Settings settings() throws Exception {
		MainActivity main = Flow.start();
		Flow.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
		// The helper refuses to go on if the start left any dialog up. The message passed is the
		// screen text, which helps when the check fails.
		assertNull(Flow.screen(main), Phone.dialog());
		shadowOf(main.getListView()).performItemClick(6);
		return Flow.open(main);
	}

	private static SettingsCommunications communications() throws Exception {
		Settings settings = settings();
		settings.findViewById(R.id.b_settings_comm).performClick();
		return Flow.open(settings);
	}

	private static SettingsPasswords passwords() throws Exception {
		Settings settings = settings();
		settings.findViewById(R.id.b_settinsg_pwd).performClick();
		return Flow.open(settings);
	}

	private static String text(String sql) {
		try (Cursor c = Flow.app().getDb().rawQuery(sql, null)) {
			// Returns the first column of the first row as text, or null when the query returns no
			// row. The cursor is closed either way.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * One host, one port 6654 (PeerPhone's header): the app binds 6654 for the ACK right after sending its blocks; if the
	 * other phone has not let the port go yet, the bind fails, the app logs it and starts again at once, and gives up after
	 * 6 rounds. On that log line, hold the app until the other phone's port is free, which two hosts never need.
	 */
	private static void holdTheAppWhileTheOtherPhoneHoldsItsPort() {
		// Robolectric prints its log lines to ShadowLog.stream. This stream writes nothing, and
		// only its println(String) does anything.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// Each hold lasts at most 10 s after the log line, so a port that never frees
				// cannot hang the test.
				long end = System.currentTimeMillis() + 10000;
				// Only the exact line logged when the bind fails starts a hold, and any other line
				// returns at once.
				while (line.equals("E/SettingsCommunications: SendDataAsyncTask") && System.currentTimeMillis() < end) {
					// Binding the peer's address and port shows whether the port has been
					// released. Try-with-resources closes the probe at once, so the app can bind
					// right after.
					try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.6", PeerPhone.PORT))) {
						return;
					} catch (IOException busy) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							// An interrupt ends the hold early.
							return;
						}
					}
				}
			}
		};
	}

	private static <T> FutureTask<T> inBackground(Callable<T> work) {
		// A FutureTask lets the test poll isDone, and its get rethrows any exception from the
		// peer's work.
		FutureTask<T> task = new FutureTask<>(work);
		Thread t = new Thread(task, "other-phone");
		// The thread is a daemon so a peer still blocked after a test cannot keep the JVM from
		// exiting.
		t.setDaemon(true);
		t.start();
		return task;
	}
}
