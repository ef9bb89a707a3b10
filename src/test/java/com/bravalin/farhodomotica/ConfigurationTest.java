/*
 * Drives the installer's Configuration screens through Robolectric against an Idu controller
 * object. After each action it checks three things together: the commands the controller received,
 * the controller's memory read back through idu getters, and the app's SQLite tables and zone
 * lists. Each test starts with Flow.install(idu), opens the tab for a module type (199, 200, 201
 * or 202 here), clicks buttons, and picks up each screen a click starts with Flow.open. Results of
 * finished child screens reach their parents only through back. Most steps wait until
 * Phone.dialog() is null before asserting, and Flow.synchronizedWith(idu) is the closing check
 * that app and controller agree.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.Idu;
import standins.Phone;

/** Installer configuration (TabBar > Configuration tab) against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * JUnit builds a new instance for every test method, so every test gets its own controller;
	 * stopController releases it after each one, whether the test passed or failed.
	 */
	private final Idu idu = new Idu();

	@After
	public void stopController() {
		idu.stop();
	}

	@Test
	public void addZoneLearnAModuleAndDeleteItsModules() throws Exception {
		Flow.install(idu);
		Configuration conf = Flow.tab(Configuration.class, 201);
		conf.findViewById(R.id.b_config_add).performClick();
		// Flow.open returns the screen the previous click started; the add button leads to a
		// ConfigZone for a zone that does not exist yet.
		ConfigZone zone = Flow.open(conf);

		name(zone, "Kitchen");
		// The new zone must get identifier 5, the next one after the four zones already installed,
		// and the controller's list becomes 1 to 5. The wait also requires the dialog to be gone,
		// so the assertion on the controller runs after the exchange has closed.
		Flow.waitFor(() -> Flow.count("SELECT count(*) FROM Zone WHERE identifier = 5 AND name = 'Kitchen'") == 1 && Phone.dialog() == null);
		assertEquals(List.of(1, 2, 3, 4, 5), idu.getZones());

		// A 300 ms learn delay keeps learn mode running long enough for the "waiting for module"
		// text to still be on screen when the next line reads it.
		idu.learnDelayMs = 300;
		zone.findViewById(R.id.b_add_mod).performClick();
		assertTrue(Flow.screen(zone).contains(zone.getString(R.string.waiting_for_module)));
		Flow.waitFor(() -> Phone.dialog() == null);
		assertEquals("1", Flow.text(zone, R.id.tv_n_inst_mod));
		// The first learn command must carry module type 201 and zone 5, the same pair the Module
		// row below is checked against.
		assertEquals("OPZI201,5,1/", idu.getReceived("OPZI").get(0));
		assertEquals(1, idu.getModules(201, 5));
		assertEquals(1, Flow.count("SELECT count(*) FROM Module WHERE moduleType = 201 AND associatedZone = 5"));
		assertTrue(Flow.synchronizedWith(idu));
		// Kitchen appears in the lights Zones tab only once it holds a module; after all its
		// modules are deleted further down, it must be gone again.
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 201)).contains("Kitchen"));

		zone.findViewById(R.id.b_del_all_mod).performClick();
		// button1 is the positive button of the confirmation dialog that delete-all opens.
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> Phone.dialog() == null);
		assertEquals("0", Flow.text(zone, R.id.tv_n_inst_mod));
		assertEquals(0, idu.getModules(201, 5));
		assertEquals(0, Flow.count("SELECT count(*) FROM Module WHERE associatedZone = 5"));
		assertTrue(Flow.synchronizedWith(idu));
		assertTrue(!Flow.screen(Flow.tab(MenuSelectZone.class, 201)).contains("Kitchen"));
	}

	@Test
	public void editZoneRenameItAndAssociateActionsToAlerts() throws Exception {
		Flow.install(idu);
		Configuration conf = Flow.tab(Configuration.class, 201);
		conf.findViewById(R.id.b_config_edit).performClick();
		ConfigEditZone edit = Flow.open(conf);
		String lights = conf.getString(R.string.ligths);
		// The edit list puts zones under two header rows, so the positions are 0 "with" header, 1
		// Z1, 2 Z3, 3 "without" header, 4 Z2, 5 Z4. The resource name ligths is spelt that way in
		// the app.
		assertTrue(Flow.screen(edit).contains("Zones with " + lights + "\nZ1\nZ3\nZones without " + lights + "\nZ2\nZ4\n"));

		// Position 1 is therefore Z1, which already holds two modules, as the next assertions
		// check.
		shadowOf(edit.getListView()).performItemClick(1);
		ConfigZone zone = Flow.open(edit);
		assertEquals("Z1", Flow.text(zone, R.id.et_zone_name));
		assertEquals("2", Flow.text(zone, R.id.tv_n_inst_mod));
		// No wait follows the rename: the Zone row must already hold the new name when the Done
		// action returns.
		name(zone, "Living");
		assertEquals(1, Flow.count("SELECT count(*) FROM Zone WHERE identifier = 1 AND name = 'Living'"));
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 201)).contains("Living"));

		// Associating first runs the controller's learn mode, and the alert list opens only after
		// its dialog closes.
		zone.findViewById(R.id.b_assoc_act).performClick();
		Flow.waitFor(() -> Phone.dialog() == null);
		ConfigAssocActList alerts = Flow.open(zone);
		// An alert that has not been set reads "(not defined)". Alert 4 is checked because this
		// test leaves it untouched.
		assertTrue(Flow.screen(alerts).contains("4 -> (" + zone.getString(R.string.not_defined) + ")"));

		// alert 1: lights at 30 % after 30 s; alert 2: lights +10 % (spinner "Increase / decrease")
		shadowOf(alerts.getListView()).performItemClick(0);
		ConfigPercentageAlert value = Flow.open(alerts);
		// Three presses must show 30 % and two delay presses must show 00:30, so each press adds
		// 10 % or 15 s. The load screen further down reaches 01:00 with four presses, the same 15
		// s step.
		for (int i = 0; i < 3; i++)
			value.findViewById(R.id.ib_alert_plus_perc).performClick();
		for (int i = 0; i < 2; i++)
			value.findViewById(R.id.ib_alert_plus_delay).performClick();
		assertEquals("30 %", Flow.text(value, R.id.tv_alert_perc));
		assertEquals("00:30", Flow.text(value, R.id.tv_perc_delay));
		value.findViewById(R.id.b_alert_perc_made).performClick();
		back(value, alerts);

		shadowOf(alerts.getListView()).performItemClick(1);
		ConfigPercentageAlert step = Flow.open(alerts);
		((Spinner) step.findViewById(R.id.spin_ligths_command_type)).setSelection(1);
		Phone.waitFor(() -> false, 50);
		assertEquals("+10 %", Flow.text(step, R.id.tv_alert_perc));
		step.findViewById(R.id.b_alert_perc_made).performClick();
		back(step, alerts);
		String list = Flow.screen(alerts);
		// Value and delay are joined with " - ". Alert 2 shows no delay part because none was set.
		assertTrue(list, list.contains("1 -> " + String.format(zone.getString(R.string.ligths_to_string_value), "30 %") + " - 00:30"));
		assertTrue(list, list.contains("2 -> " + String.format(zone.getString(R.string.ligths_to_string_value), "+10 %")));

		alerts.findViewById(R.id.b_associate_made).performClick();
		back(alerts, zone);
		// The association is sent only after Done on the list and after its result has reached the
		// zone screen. The controller must then hold exactly one association.
		Flow.waitFor(() -> Phone.dialog() == null && idu.getAssociations().size() == 1);
		assertEquals("OPZA201,1,2,1/", idu.getReceived("OPZA").get(0));
		assertEquals("OPZA201,1,2,2,1,A,4,8,2,3,253,253,253,253,253", idu.getAssociations().get(1));
	}

	@Test
	public void heatingAndLoadAlertsTakeATemperatureOrOnOffWithADelay() throws Exception {
		Flow.install(idu);
		// In the heating edit list, position 2 is Z2, as the next line checks.
		ConfigZone heating = editZone(199, 2);
		assertEquals("Z2", Flow.text(heating, R.id.et_zone_name));
		ConfigAssocActList alerts = associate(heating);

		// alert 1: set 21 ºC; alert 2: spinner "Increase / decrease", -1 ºC
		ConfigTemperatureAlert set = alert(alerts, 0);
		// Exactly sixteen presses must land on 21 ºC, so changing the starting temperature or the
		// step size breaks this count.
		for (int i = 0; i < 16; i++)
			set.findViewById(R.id.ib_alert_plus_temp).performClick();
		assertEquals("21 ºC", Flow.text(set, R.id.tv_alert_temp));
		set.findViewById(R.id.b_alert_temp_made).performClick();
		back(set, alerts);
		ConfigTemperatureAlert step = alert(alerts, 1);
		((Spinner) step.findViewById(R.id.spin_command_type)).setSelection(1);
		Phone.waitFor(() -> false, 50);
		step.findViewById(R.id.ib_alert_less_temp).performClick();
		assertEquals("-1 ºC", Flow.text(step, R.id.tv_alert_temp));
		step.findViewById(R.id.b_alert_temp_made).performClick();
		back(step, alerts);
		String temp = heating.getString(R.string.temp_to_string_value_no_c);
		// The format string temp_to_string_value_no_c carries no unit, so the test appends " ºC"
		// after each formatted value. Both rows must appear in this order.
		assertTrue(Flow.screen(alerts).contains("1 -> " + String.format(temp, "21") + " ºC\n2 -> " + String.format(temp, "-1") + " ºC\n"));
		alerts.findViewById(R.id.b_associate_made).performClick();
		back(alerts, heating);
		// The count reaches 1 because each test has a fresh controller. The load association below
		// raises it to 2 and is read back with get(2).
		Flow.waitFor(() -> Phone.dialog() == null && idu.getAssociations().size() == 1);
		assertEquals("OPZA199,2,1,2,1,A,4,21,253,4,253,253,253,253,253", idu.getAssociations().get(1));

		// a load zone: alert 1 switches it on after one minute
		ConfigZone load = editZone(200, 1);
		// In the loads edit list, position 1 is C1.
		assertEquals("C1", Flow.text(load, R.id.et_zone_name));
		alerts = associate(load);
		ConfigLoadAlert onOff = alert(alerts, 0);
		// Ticking the box makes alert 1 switch the load on, so its row later reads the "on" text
		// followed by " - 01:00".
		onOff.findViewById(R.id.chkbox_conf_alert_load).performClick();
		for (int i = 0; i < 4; i++)
			onOff.findViewById(R.id.ib_alert_plus_delay_load).performClick();
		assertEquals("01:00", Flow.text(onOff, R.id.tv_load_delay));
		onOff.findViewById(R.id.b_alert_load_made).performClick();
		back(onOff, alerts);
		assertTrue(Flow.screen(alerts).contains("1 -> " + load.getString(R.string.on) + " - 01:00"));
		alerts.findViewById(R.id.b_associate_made).performClick();
		back(alerts, load);
		Flow.waitFor(() -> Phone.dialog() == null && idu.getAssociations().size() == 2);
		assertEquals("OPZA200,1,1,2,2,A,4,1,4,253,253,253,253,253,253", idu.getAssociations().get(2));
	}

	@Test
	public void deleteZoneLeavesTheControllerTheDatabaseAndTheZonesTab() throws Exception {
		Flow.install(idu);
		// Favorites: lights' first in Z3, blinds' first in Z1; loads' first in C1, second in C2
		Flow.app().getDb().execSQL("INSERT INTO Favorites (command, favoriteNumber, moduleType, multipleZones, associatedZone)"
				+ " VALUES (1, 1, 201, 0, 3), (1, 1, 202, 0, 1)");
		Flow.app().getDb().execSQL("INSERT INTO FavoritesLoad (command, favoriteNumber, multipleZones, associatedZone)"
				+ " VALUES (1, 1, 0, 1), (0, 2, 0, 2)");
		Configuration conf = Flow.tab(Configuration.class, 201);
		conf.findViewById(R.id.b_config_rmv).performClick();
		ConfigDeleteZone delete = Flow.open(conf);
		// The delete list shows only the zones holding type 201 modules, Z1 and Z3, and position 1
		// is Z3.
		assertTrue(Flow.screen(delete).contains(conf.getString(R.string.select_zone_to_delete) + "\nZ1\nZ3\n"));

		shadowOf(delete.getListView()).performItemClick(1);
		assertTrue(Flow.screen(delete).contains(conf.getString(R.string.want_to_delete)));
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> Phone.dialog() == null && !Flow.screen(delete).contains("Z3"));
		assertTrue(Flow.screen(delete).contains("Z1"));
		// Deleting must end with exactly these two commands, in this order, as the last ones the
		// controller received.
		assertEquals(List.of("OPS2/", "OPMW251,0"), idu.getReceived().subList(idu.getReceived().size() - 2, idu.getReceived().size()));
		assertEquals(0, idu.getModules(201, 3));
		// The blinds module (type 202) in zone 3 survives. Deleting from the lights tab removes
		// only that type's modules, so zone 3 stays listed in the blinds tab.
		assertEquals(1, idu.getModules(202, 3));
		assertEquals(0, Flow.count("SELECT count(*) FROM Module WHERE moduleType = 201 AND associatedZone = 3"));
		// The lights favorite in Z3 goes with the zone, while the blinds favorite in Z1 stays.
		assertEquals(0, Flow.count("SELECT count(*) FROM Favorites WHERE moduleType = 201"));
		assertEquals(1, Flow.count("SELECT count(*) FROM Favorites WHERE moduleType = 202"));
		assertTrue(Flow.synchronizedWith(idu));
		String lights = Flow.screen(Flow.tab(MenuSelectZone.class, 201));
		assertTrue(lights.contains("Z1") && !lights.contains("Z3"));
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 202)).contains("Z3"));

		// A load zone: the other one keeps its favorite, and the app and the controller stay in step
		Configuration loads = Flow.tab(Configuration.class, 200);
		loads.findViewById(R.id.b_config_rmv).performClick();
		ConfigDeleteZone deleteLoad = Flow.open(loads);
		// Position 1 of the loads delete list is C2, as the wait for C2 to vanish confirms.
		shadowOf(deleteLoad.getListView()).performItemClick(1);
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> Phone.dialog() == null && !Flow.screen(deleteLoad).contains("C2"));
		// C1's favorite must still be there after C2 has been deleted.
		assertEquals(1, Flow.count("SELECT count(*) FROM FavoritesLoad WHERE associatedZone = 1"));
		assertTrue(Flow.synchronizedWith(idu));
	}

	@Test
	public void heatingPowerLimitAndThermoregulation() throws Exception {
		Flow.install(idu);
		// The power control button is hidden on the lights tab and shown only on the heating tab,
		// type 199.
		assertEquals(View.GONE, Flow.tab(Configuration.class, 201).findViewById(R.id.b_power_control).getVisibility());
		Configuration conf = Flow.tab(Configuration.class, 199);
		conf.findViewById(R.id.b_power_control).performClick();
		HeatingPowerControl power = Flow.open(conf);
		Flow.waitFor(() -> Phone.dialog() == null);
		// The screen opens with the controller's current limit, 1500 W, and with thermoregulation
		// on.
		assertEquals("1500 W", Flow.text(power, R.id.tv_lapse));
		ToggleButton regulation = power.findViewById(R.id.tb_pwr_status);
		assertTrue(regulation.isChecked());

		// Three presses raise 1500 W to 1800 W, which is 100 W per press. The controller receives
		// 180, the value divided by ten, as the next two assertions check.
		for (int i = 0; i < 3; i++)
			power.findViewById(R.id.b_plus).performClick();
		power.findViewById(R.id.b_save).performClick();
		// The save button is disabled once the change has been stored, so the wait needs that as
		// well as the closed dialog.
		Flow.waitFor(() -> Phone.dialog() == null && !power.findViewById(R.id.b_save).isEnabled());
		assertEquals("OPMPW180/", idu.getReceived("OPMPW").get(0));
		assertEquals(180, idu.getHeatingPower());
		assertTrue(Flow.synchronizedWith(idu));

		// thermoregulation off: the controller forgets the limit, the screen shows the last one saved
		regulation.performClick();
		// With regulation off, the plus button is disabled and the limit can no longer change.
		assertTrue(!power.findViewById(R.id.b_plus).isEnabled());
		power.findViewById(R.id.b_save).performClick();
		Flow.waitFor(() -> Phone.dialog() == null && !power.findViewById(R.id.b_save).isEnabled());
		assertEquals(0, idu.getHeatingPower());
		// A freshly opened screen reads the state back: its toggle must be off and its plus button
		// disabled, matching what was just saved.
		HeatingPowerControl again = Flow.tab(HeatingPowerControl.class, 199);
		Flow.waitFor(() -> Phone.dialog() == null);
		assertEquals("1800 W", Flow.text(again, R.id.tv_lapse));
		assertTrue(!((ToggleButton) again.findViewById(R.id.tb_pwr_status)).isChecked());
		assertTrue(!again.findViewById(R.id.b_plus).isEnabled());
		assertTrue(Flow.synchronizedWith(idu));
	}

	@Test
	public void modulePasswordAndResynchronisation() throws Exception {
		Flow.install(idu);

		// Settings > Passwords: ask for the password in module configuration
		MainActivity main = Flow.start();
		Flow.waitFor(() -> Phone.dialog() == null);
		// Position 6 of the main menu list opens Settings.
		shadowOf(main.getListView()).performItemClick(6);
		Settings settings = Flow.open(main);
		settings.findViewById(R.id.b_settinsg_pwd).performClick();
		SettingsPasswords passwords = Flow.open(settings);
		passwords.findViewById(R.id.tb_pwd_mod).performClick();
		// Clicking the module toggle must store 1 in General.requestPasswdInModuleConf at once.
		assertEquals(1, Flow.count("SELECT requestPasswdInModuleConf FROM General"));

		Configuration conf = Flow.tab(Configuration.class, 201);
		// From now on, opening the Configuration tab asks for the installation password before it
		// shows its options.
		assertTrue(Flow.screen(conf).contains(conf.getString(R.string.config_pwd)));
		Flow.type("bravalin");
		// A wrong password keeps the dialog up with the wrong-password message. The right one
		// closes it and leaves the buttons visible.
		assertTrue(Flow.screen(conf).contains(conf.getString(R.string.wrong_pwd)));
		Flow.type("INSTALLATION_PASSWORD");
		assertEquals(null, Phone.dialog());
		assertEquals(View.VISIBLE, conf.findViewById(R.id.b_config_add).getVisibility());
		Configuration cancelled = Flow.tab(Configuration.class, 201);
		Flow.press(android.R.id.button2);
		// Pressing the negative button on a new tab hides the add button, so a cancelled password
		// leaves the screen without its options.
		assertEquals(View.GONE, cancelled.findViewById(R.id.b_config_add).getVisibility());

		// Another installer added a zone: the controller's counter differs, a new zone is refused until a resync
		idu.addZone(6, 0, 1, 0);
		// Clearing the log lets the exact list check below see only what the refused add sends.
		idu.clearReceived();
		conf.findViewById(R.id.b_config_add).performClick();
		ConfigZone zone = Flow.open(conf);
		name(zone, "Garage");
		// After the name is typed, the app asks for a resynchronisation instead of creating the
		// zone.
		Flow.waitFor(() -> Flow.screen(zone).contains(zone.getString(R.string.resynchronization_msg)));
		Flow.press(android.R.id.button1);
		zone.findViewById(R.id.b_add_mod).performClick();
		assertTrue(Flow.screen(zone).contains(zone.getString(R.string.resynchronization_msg)));
		// Only OPS1/ goes out during the whole attempt, so no zone or learn command reaches the
		// controller, and the app gains no Garage row.
		assertEquals(List.of("OPS1/"), idu.getReceived());
		assertEquals(0, Flow.count("SELECT count(*) FROM Zone WHERE name = 'Garage'"));
	}

	@Test
	public void refusalsOfTheControllerAndOfTheScreens() throws Exception {
		Flow.install(idu);

		// The module does not answer the learn mode: nothing is added
		ConfigZone zone = editZone(201, 2);
		// Position 2 of the lights edit list is Z3, counting the header and Z1 before it.
		assertEquals("Z3", Flow.text(zone, R.id.et_zone_name));
		// With learnFails set, learn mode fails, and the module count stays 1 on screen, in the
		// controller and in the database.
		idu.learnFails = true;
		zone.findViewById(R.id.b_add_mod).performClick();
		Flow.waitFor(() -> Flow.screen(zone).contains(zone.getString(R.string.impossible_add_mod)));
		Flow.press(android.R.id.button1);
		assertEquals("1", Flow.text(zone, R.id.tv_n_inst_mod));
		assertEquals(1, idu.getModules(201, 3));
		assertEquals(1, Flow.count("SELECT count(*) FROM Module WHERE moduleType = 201 AND associatedZone = 3"));

		// ... nor the association's learn mode
		zone.findViewById(R.id.b_assoc_act).performClick();
		Flow.waitFor(() -> Flow.screen(zone).contains(zone.getString(R.string.op_err)));
		Flow.press(android.R.id.button1);
		// learnFails is reset here because the association below needs learn mode to succeed.
		idu.learnFails = false;

		// An association with no alert defined is not sent
		ConfigAssocActList alerts = associate(zone);
		alerts.findViewById(R.id.b_associate_made).performClick();
		// Done with every alert still undefined shows define_assoc, and the list screen stays open
		// instead of finishing.
		assertTrue(Flow.screen(alerts).contains(zone.getString(R.string.define_assoc)));
		assertTrue(!alerts.isFinishing());

		// The controller no longer has the zone: deleting it is refused and the app keeps it
		idu.setMemory(Idu.ZONES + 3, 9);
		idu.clearReceived();
		Configuration conf = Flow.tab(Configuration.class, 201);
		conf.findViewById(R.id.b_config_rmv).performClick();
		ConfigDeleteZone delete = Flow.open(conf);
		shadowOf(delete.getListView()).performItemClick(1);
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> Flow.screen(delete).contains(conf.getString(R.string.command_error_msg)));
		assertEquals(1, Flow.count("SELECT count(*) FROM Module WHERE moduleType = 201 AND associatedZone = 3"));
		// The refused delete sends only OPS2/, and the app keeps the zone's module row.
		assertEquals(List.of("OPS2/"), idu.getReceived());
		assertTrue(Flow.screen(delete).contains(conf.getString(R.string.cancel_alertbox)));
		Flow.press(android.R.id.button2);
		assertNull(Phone.dialog());
		// Cancelling the error dialog leaves without a retry, so the received list is unchanged
		// afterwards.
		assertEquals(List.of("OPS2/"), idu.getReceived());

		// No answer from the controller: the power screen says so
		idu.silent = true;
		HeatingPowerControl power = Flow.tab(HeatingPowerControl.class, 199);
		// With idu.silent set, nothing answers, and the check_conn message can take long to
		// appear, so this wait gets a 40000 budget. The toggle stays off because no state was
		// read.
		assertTrue(Phone.waitFor(() -> Flow.screen(power).contains(conf.getString(R.string.check_conn)), 40000));
		assertTrue(!((ToggleButton) power.findViewById(R.id.tb_pwr_status)).isChecked());
	}

	/** Configuration tab > Edit zone > the zone in that row of the list. */
	private static ConfigZone editZone(int moduleType, int row) {
		Configuration conf = Flow.tab(Configuration.class, moduleType);
		conf.findViewById(R.id.b_config_edit).performClick();
		ConfigEditZone edit = Flow.open(conf);
		// The row index counts any header rows the list shows, so the same row number picks
		// different zones in different module types' lists.
		shadowOf(edit.getListView()).performItemClick(row);
		return Flow.open(edit);
	}

	/** Associate actuators: the controller's learn mode, then the list of its alerts. */
	private static ConfigAssocActList associate(ConfigZone zone) {
		zone.findViewById(R.id.b_assoc_act).performClick();
		// The alert list opens only after the learn-mode dialog has closed, so the wait comes
		// before Flow.open.
		Flow.waitFor(() -> Phone.dialog() == null);
		return Flow.open(zone);
	}

	/**
	 * The screen type is taken from the variable the caller assigns, so asking for the wrong type
	 * fails at that assignment.
	 */
	private static <T extends Activity> T alert(ConfigAssocActList alerts, int row) {
		shadowOf(alerts.getListView()).performItemClick(row);
		return Flow.open(alerts);
	}

	/** Types a zone name and presses the keyboard's Done. */
	private static void name(ConfigZone zone, String name) {
		EditText et = zone.findViewById(R.id.et_zone_name);
		et.setText(name);
		// The name is saved on the Done editor action, not on setText, so both steps are needed.
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	private static void back(Activity child, Activity parent) {
		// The child must have called finish, otherwise its result code and data are not final.
		assertTrue(child.isFinishing());
		// Robolectric does not deliver a finished activity's result to the screen that started it,
		// so the parent receives here the child's starting intent, its result code and its result
		// data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// The never-true condition turns waitFor into a 50 ms pause, so work posted by the
		// parent's result handling runs before the caller goes on.
		Phone.waitFor(() -> false, 50);
	}

}
