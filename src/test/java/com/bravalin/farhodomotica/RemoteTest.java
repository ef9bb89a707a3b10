/*
 * Robolectric tests of remote access and push notifications. They cover reaching an Idu only
 * through a Gateway, switching notifications on and off against an Nms push-token server,
 * replacing a refreshed Firebase token, and showing and clearing alert notifications.
 * openNotifications walks Main > Settings > Notifications. runService takes the service the screen
 * started, runs it synchronously and waits for the toggle to be enabled again. All of these
 * objects are fields stopped after every test.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravalin.farhodomotica.comms.UDPConnection.ConnType;
import com.bravalin.farhodomotica.utils.Prefs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Set;

import standins.Gateway;
import standins.Idu;
import standins.Nms;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

	private final Idu idu = new Idu();
	/**
	 * Only the gateway test creates away and gateway, hence the null checks when stopping.
	 */
	private Idu away;
	private Gateway gateway;
	private final Nms nms = new Nms("127.0.0.30", 4001);

	/**
	 * Java requires every constructor to declare any checked exception that a field initializer
	 * may throw.
	 */
	public RemoteTest() throws Exception {
	}

	@After
	public void stopStandIns() {
		idu.stop();
		if (away != null) {
			away.stop();
		}
		if (gateway != null) {
			gateway.stop();
		}
		nms.stop();
	}

	@Test
	public void awayFromHomeTheAppGoesThroughTheGateway() throws Exception {
		Flow.install(idu);
		// Away from home: nothing answers on the LAN address (127.0.0.1:6653); the same controller is reached
		// only through the cloud gateway
		idu.stop();
		away = new Idu(6663);
		away.start();
		gateway = new Gateway("127.0.0.10", 4001, "127.0.0.1", 6663);
		gateway.start();

		MainActivity main = Flow.start();
		Flow.waitFor(() -> !Flow.screen(main).contains(main.getString(R.string.connecting_bravalin)));
		assertNull(Phone.dialog());
		// The start must send only OPS1 through the Gateway, with the stored Idu identifier and
		// the gateway's own password.
		assertEquals(ConnType.GATEWAY_NODE_JS, Flow.app().getConnection().getConnectionType());
		assertEquals(List.of("OPS1/"), gateway.getCommands());
		assertNotNull(gateway.getLastIdu());
		assertEquals(Prefs.getIdu(Flow.app()), gateway.getLastIdu());
		assertEquals(Gateway.PASSWORD, gateway.getLastPassword());

		// Others > load zone C2 (off) > on
		MenuSelectZone zones = Flow.tab(MenuSelectZone.class, 200);
		shadowOf(zones.getListView()).performItemClick(1);
		LoadMenu load = Flow.open(zones);
		TextView state = load.findViewById(R.id.tv_load_current_state);
		// Waiting for OFF first means the click switches the load on; the next wait ends when the
		// away Idu reports load 2 on.
		Flow.waitFor(() -> "OFF".equals(state.getText().toString()) && Phone.dialog() == null);
		load.findViewById(R.id.tb_on_off_loads).performClick();
		Flow.waitFor(() -> away.isLoadOn(2) && Phone.dialog() == null);
		assertEquals("ON", state.getText().toString());

		// Settings > Communications > resync, through the gateway
		away.addZone(5, 0, 1, 0);
		// Menu position 6 is Settings.
		shadowOf(main.getListView()).performItemClick(6);
		Settings settings = Flow.open(main);
		settings.findViewById(R.id.b_settings_comm).performClick();
		SettingsCommunications comm = Flow.open(settings);
		comm.findViewById(R.id.b_settings_comm_resync).performClick();
		Flow.waitFor(() -> Flow.synchronizedWith(away) && Phone.dialog() == null);
		assertEquals(5, Flow.count("SELECT count(*) FROM Zone"));
		assertTrue(gateway.getCommands().contains("OPS43/"));

		// Help: the controller's firmware, read through the gateway, and the gateway mode
		shadowOf(main.getListView()).performItemClick(7);
		HelpActivity help = Flow.open(main);
		TextView firmware = help.findViewById(R.id.tv_help_firmware);
		Flow.waitFor(() -> firmware.getText().toString().contains(away.firmware));
		assertTrue(gateway.getCommands().contains("OPF/"));
		// Help shows the gateway's port 4001, and the [L] suffix seen on the LAN connection is
		// missing.
		assertEquals("4001", ((TextView) help.findViewById(R.id.tv_help_port)).getText().toString());
		assertFalse(((TextView) help.findViewById(R.id.tv_help_ip)).getText().toString().contains("[L]"));
		// Every command the gateway saw must also have reached the away Idu.
		assertTrue(away.getReceived().containsAll(gateway.getCommands()));
	}

	@Test
	public void notificationsAreSwitchedOnAndOffWithThePushTokenServer() throws Exception {
		nms.start();
		Flow.install(idu);
		SettingsNotifications notif = openNotifications();
		ToggleButton toggle = notif.findViewById(R.id.tb_notifications);
		assertFalse(toggle.isChecked());

		// Each click must be followed by runService, because the click only records a service
		// start that Robolectric does not run.
		toggle.performClick();
		runService(notif);
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(Set.of(token), nms.getTokens());
		assertEquals(Prefs.getIdu(Flow.app()), nms.getLastId());
		assertTrue(toggle.isChecked());
		// Success leaves one token on the Nms under the stored Idu identifier, the switch on, a
		// toast, the sent flag set and the token saved in the default preferences.
		assertEquals(notif.getString(R.string.gcm_send_message), ShadowToast.getTextOfLatestToast());
		assertTrue(defaultPrefs().getBoolean(bravalinGCMPreferences.SENT_TOKEN_TO_SERVER, false));
		assertEquals(token, defaultPrefs().getString(bravalinGCMPreferences.TOKEN_VALUE, null));

		toggle.performClick();
		runService(notif);
		assertEquals(Set.of(), nms.getTokens());
		// Switching off empties the Nms, ends with its deletion command and stores an empty token
		// value.
		assertEquals("DAT,BRAVALIN/", last(nms.getCommands()));
		assertFalse(toggle.isChecked());
		assertEquals(notif.getString(R.string.notif_deactivate_title), ShadowToast.getTextOfLatestToast());
		assertEquals("", defaultPrefs().getString(bravalinGCMPreferences.TOKEN_VALUE, null));

		// The push-token server does not answer: the switch stays off and the screen says so
		nms.stop();
		ShadowToast.reset();
		toggle.performClick();
		runService(notif);
		assertFalse(toggle.isChecked());
		assertEquals(notif.getString(R.string.notif_deactivate_title), ShadowToast.getTextOfLatestToast());
		// Reading the sent flag with a default of true proves false was actually written, not
		// merely left absent.
		assertFalse(defaultPrefs().getBoolean(bravalinGCMPreferences.SENT_TOKEN_TO_SERVER, true));
	}

	@Test
	public void tokenRefreshReplacesTheOldTokenOnTheServer() throws Exception {
		nms.start();
		Flow.install(idu);
		SettingsNotifications notif = openNotifications();
		notif.findViewById(R.id.tb_notifications).performClick();
		runService(notif);
		String old = FirebaseInstanceId.getInstance().getToken();
		assertEquals(Set.of(old), nms.getTokens());

		// Firebase hands out a new token and tells the app
		FirebaseInstanceId.getInstance().deleteInstanceId();
		String token = FirebaseInstanceId.getInstance().getToken();
		Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
		assertEquals(Set.of(token), nms.getTokens());
		List<String> commands = nms.getCommands();
		// The old token is removed before the new one is added: the command before last is the
		// deletion command, and the last one ends with the new token.
		assertEquals("DAT,BRAVALIN/", commands.get(commands.size() - 2));
		assertTrue(last(commands).startsWith("AAT,BRAVALIN,") && last(commands).endsWith("," + token + "/"));
		assertEquals(token, defaultPrefs().getString(bravalinGCMPreferences.TOKEN_VALUE, null));

		// Switching off afterwards removes the new token
		notif.findViewById(R.id.tb_notifications).performClick();
		runService(notif);
		assertEquals(Set.of(), nms.getTokens());
	}

	@Test
	public void pushAlertShowsANotificationThatOpensTheApp() throws Exception {
		Flow.install(idu);
		MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage("nms", Map.of("contenido", "Presence Z4", "sensor", "211", "zona", "4")));
		NotificationManager nm = (NotificationManager) Flow.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each alert is read as notification id 1, and later reads show the newer title, so each
		// alert replaces the one before.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Presence Z4", shadowOf(n).getContentTitle().toString());
		assertTrue(Prefs.get(Flow.app()).getBoolean("alertRaisedFlag", false));

		// Wind: the app's own text
		fcm.onMessageReceived(new RemoteMessage("nms", Map.of("contenido", "225", "sensor", "225", "zona", "4")));
		n = shadowOf(nm).getNotification(1);
		assertEquals(fcm.getString(R.string.gcmalert_viento), shadowOf(n).getContentTitle().toString());

		// A message without a sensor shows its text
		fcm.onMessageReceived(new RemoteMessage("nms", Map.of("contenido", "Door open", "zona", "4")));
		assertEquals("Door open", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());

		// The tap opens the app's start, which checks the installation with the controller
		n.contentIntent.send();
		Intent tapped = shadowOf(Flow.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		Flow.waitFor(() -> !Flow.screen(main).contains(main.getString(R.string.connecting_bravalin)));
		assertNull(Phone.dialog());
		assertTrue(Flow.screen(main).contains(main.getString(R.string.security_title)));
		// The last command the Idu received must be OPS1, sent by the start's installation check.
		assertEquals("OPS1/", last(idu.getReceived()));
	}

	@Test
	public void clearingNotificationsAsksForTheInstallationPassword() throws Exception {
		Flow.install(idu);
		Robolectric.buildService(MyFcmListenerService.class).create().get()
				.onMessageReceived(new RemoteMessage("nms", Map.of("contenido", "Presence Z4", "sensor", "211", "zona", "4")));
		NotificationManager nm = (NotificationManager) Flow.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		SettingsNotifications notif = openNotifications();
		shadowOf(notif).clickMenuItem(R.id.menu_clear_notifs);
		assertTrue(Flow.screen(notif).contains(notif.getString(R.string.config_pwd)));
		Flow.type("wrong");
		// A wrong password closes the dialog without clearing anything, so the menu item must be
		// clicked again.
		assertNull(Phone.dialog());

		shadowOf(notif).clickMenuItem(R.id.menu_clear_notifs);
		Flow.type("INSTALLATION_PASSWORD");
		assertTrue(Flow.screen(notif).contains(notif.getString(R.string.clear_notifs_msg)));
		Flow.press(android.R.id.button1);
		assertNull(Phone.dialog());
		// Confirming removes every notification; reading alertRaisedFlag with a default of true
		// proves false was written.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertFalse(Prefs.get(Flow.app()).getBoolean("alertRaisedFlag", true));
	}

	/** Main menu > Settings > Notifications. */
	private static SettingsNotifications openNotifications() throws Exception {
		MainActivity main = Flow.start();
		Flow.waitFor(() -> Phone.dialog() == null);
		// Menu position 6 is Settings, as in the main menu order checked in MainActivityTest.
		shadowOf(main.getListView()).performItemClick(6);
		Settings settings = Flow.open(main);
		settings.findViewById(R.id.b_settings_notif).performClick();
		return Flow.open(settings);
	}

	/** The system runs the service the screen started; its broadcast then updates the screen. */
	@SuppressWarnings("unchecked")
	private static void runService(SettingsNotifications from) throws Exception {
		// The click only records the service start; peek waits for it without consuming it, then
		// get takes it.
		Flow.waitFor(() -> shadowOf(Flow.app()).peekNextStartedService() != null);
		Intent intent = shadowOf(Flow.app()).getNextStartedService();
		// The intent names the service class, which is loaded by name and cast to an IntentService
		// type.
		Class<? extends android.app.IntentService> type = (Class<? extends android.app.IntentService>) Class
				.forName(intent.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread before the screen is checked.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		Flow.waitFor(() -> from.findViewById(R.id.tb_notifications).isEnabled());
	}

	private static android.content.SharedPreferences defaultPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(Flow.app());
	}

	private static String last(List<String> list) {
		// Throws IndexOutOfBoundsException on an empty list.
		return list.get(list.size() - 1);
	}

}
