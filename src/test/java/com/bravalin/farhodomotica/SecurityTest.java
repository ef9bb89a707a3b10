/*
 * Exercises the security screens against an Idu controller object: reading and setting sensor
 * states, arming with a four-digit PIN that the controller checks, adding, renaming and deleting
 * sensors, and the camera alert settings. install gives every test a fresh installation, and the
 * Flow.Security field opens the Select and Configure tabs. The assertions identify 211 as the
 * presence sensor, 212 as the flood sensor and 213 as the fire sensor. Their states read 0 for
 * none, 1 for Inactive, 2 for Active and 3 for Active with an alarm raised. Controller state is
 * checked through getSensorState and raw memory cells, app state through the SecurityModule and
 * Zone tables.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.AlertConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.Idu;
import standins.Phone;

/** Security (MainActivity > SecondaryTabBar 2111): sensor states, arming with the PIN, sensor configuration, alert settings. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	/**
	 * JUnit creates a new instance per test, so every test has its own controller, and
	 * stopController stops it.
	 */
	private final Idu idu = new Idu();
	private final Flow.Security security = new Flow.Security();

	@Before
	public void install() throws Exception {
		Flow.install(idu);
	}

	@After
	public void stopController() {
		idu.stop();
	}

	@Test
	public void selectShowsTheControllersStatesAndArmsEverythingWithThePin() throws Exception {
		// Passing the activation toggle id makes arming ask for the PIN. Without it, as in the
		// next test, arming asks nothing.
		Flow.ask(R.id.tb_pwd_act_sec);
		idu.setSensorState(211, 4, 1);	// disarmed at the panel
		idu.setSensorState(212, 4, 3);	// flood raised
		MenuSelectSensor select = select();
		// State 1 reads Inactive and state 3 reads Active with an alarm raised. Arming below moves
		// sensor 211 to state 2, which reads Active.
		assertEquals("Inactive", status(select, "Presence sensor"));
		assertEquals("Active - alarm raised", status(select, "Flood sensor"));
		TextView all = select.findViewById(R.id.b_activate_presence_sensor);
		assertFalse(all.getText().toString().startsWith(select.getString(R.string.deactivate)));	// nothing armed to deactivate

		all.performClick();
		assertTrue(Flow.screen(select).contains(select.getString(R.string.security_pwd)));
		idu.clearReceived();
		Flow.type("12");	// too short: refused without asking the controller
		Flow.waitFor(() -> Flow.screen(select).contains(select.getString(R.string.wrong_pwd)));
		// The length check happens in the app, so no OPKT frame reaches the controller.
		assertTrue(idu.getReceived("OPKT").isEmpty());
		Flow.type("9999");	// the controller refuses it
		Flow.waitFor(() -> !idu.getReceived("OPKT").isEmpty() && Flow.screen(select).contains(select.getString(R.string.wrong_pwd)));
		// The PIN goes out one digit per field. Comparing as a set lets the same frame be sent
		// more than once.
		assertEquals(Set.of("OPKT9,9,9,9/"), new HashSet<>(idu.getReceived("OPKT")));
		// A refused PIN leaves the presence sensor disarmed.
		assertEquals(1, idu.getSensorState(211, 4));
		Flow.type("1234");
		Flow.waitFor(() -> idu.getSensorState(211, 4) == 2 && Phone.dialog() == null);
		assertEquals("Active", status(select, "Presence sensor"));
		assertEquals(select.getString(R.string.deactivate_sec_in_all_zones), all.getText().toString());
		assertEquals(3, idu.getSensorState(212, 4));	// only presence sensors are armed
	}

	@Test
	public void sensorActivationArmsAndDisarmsOneSensor() throws Exception {
		MenuSelectSensor select = select();
		// Flow.click picks the list row that shows this text.
		Flow.click(select, "Flood sensor");
		SensorActivation one = Flow.open(select);
		TextView state = one.findViewById(R.id.tv_activate_sensor_state);
		TextView button = one.findViewById(R.id.b_sensor_activate);
		assertEquals("Inactive", state.getText().toString());
		button.performClick();	// no PIN: "ask in security activation" is off after the installation
		Flow.waitFor(() -> idu.getSensorState(212, 4) == 2 && Phone.dialog() == null);
		assertEquals("Active", state.getText().toString());
		assertEquals(one.getString(R.string.deactivate), button.getText().toString());
		// Arming is also written to the app's SecurityModule row as state 2.
		assertEquals(1, Flow.count("SELECT count(*) FROM SecurityModule WHERE moduleType=212 AND state=2"));
		button.performClick();
		Flow.waitFor(() -> idu.getSensorState(212, 4) == 1 && Phone.dialog() == null);
		assertEquals("Inactive", state.getText().toString());
		// The presence sensor starts the test armed and is still 2, so only the chosen sensor
		// changed.
		assertEquals(2, idu.getSensorState(211, 4));
	}

	@Test
	public void addASensorInANewZone() throws Exception {
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_add).performClick();
		SensorSelectionList types = Flow.open(conf);
		Flow.click(types, "Fire sensor");
		SensorZoneSelection zones = Flow.open(types);

		// The controller does not learn the sensor: refused
		idu.learnFails = true;
		// Picking an existing zone starts learn mode. With learnFails set, the app shows
		// impossible_add_mod and sensor 213 stays at 0 in zone 4.
		Flow.click(zones, "Z4");
		Flow.waitFor(() -> Flow.screen(zones).contains(zones.getString(R.string.impossible_add_mod)));
		Flow.press(android.R.id.button1);
		assertEquals(0, idu.getSensorState(213, 4));
		idu.learnFails = false;

		zones.findViewById(R.id.b_sensor_zone_selection_new_zone).performClick();
		SensorAddNewZone name = Flow.open(zones);
		((EditText) name.findViewById(R.id.et_new_zone_name)).setText("Garage");
		// A state cell sits at Idu.ZONES plus the zone plus its block times Idu.BLOCK. Planting 2
		// in block 6 of slot 5 makes the clearing of that block visible below through
		// getSensorState(211, 5).
		idu.setMemory(Idu.ZONES + 5 + 6 * Idu.BLOCK, 2);	// left over in the free slot 5: a presence state
		idu.clearReceived();
		name.findViewById(R.id.b_new_zone_save).performClick();
		// The name screen's result has to be handed to the zone list by hand, as back does in
		// ConfigurationTest.
		shadowOf(zones).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		Flow.waitFor(() -> Flow.screen(zones).contains("Garage") && Phone.dialog() == null);
		assertEquals(List.of(1, 2, 3, 4, 5), idu.getZones());
		// zone id into slot 5 (address 13), then its three module counts and ten sensor states cleared
		List<String> writes = new ArrayList<>(List.of("OPMW13,5"));
		// Blocks 1 to 3 and 6 to 15 are cleared, which gives 13 writes after the identifier write,
		// 14 in all. Blocks 4 and 5 are not written.
		for (int block = 1; block <= 15; block++) {
			if (block <= 3 || block >= 6) {
				writes.add("OPMW" + (13 + block * Idu.BLOCK) + ",0");
			}
		}
		assertEquals(writes, idu.getReceived("OPMW"));
		assertEquals(0, idu.getSensorState(211, 5));

		// Picking the new zone learns the fire sensor there, state 1, and closes the zone list.
		Flow.click(zones, "Garage");
		Flow.waitFor(zones::isFinishing);
		assertEquals(1, idu.getSensorState(213, 5));
		assertEquals(1, Flow.count("SELECT count(*) FROM SecurityModule WHERE moduleType=213 AND associatedZone=5"));
		assertEquals(1, Flow.count("SELECT count(*) FROM Zone WHERE identifier=5 AND name='Garage'"));
		assertTrue(Flow.synchronizedWith(idu));
		MenuSelectSensor select = select();
		assertEquals("Inactive", status(select, "Fire sensor"));
	}

	@Test
	public void renameASensor() throws Exception {
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_secod_tabbar_config_edit).performClick();
		SensorEditSelectionList list = Flow.open(conf);
		Flow.click(list, "Presence sensor");
		SensorActivation edit = Flow.open(list);
		EditText field = edit.findViewById(R.id.et_sensor_activate_name);
		assertEquals("Presence sensor", field.getText().toString());
		idu.clearReceived();
		field.setText("Hall, door");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The comma in the typed name is stored as a space, so "Hall, door" becomes "Hall  door"
		// with two spaces.
		assertEquals(1, Flow.count("SELECT count(*) FROM SecurityModule WHERE moduleType=211 AND name='Hall  door'"));
		assertTrue(idu.getReceived().isEmpty());	// names live in the phone
		assertEquals("Active", status(select(), "Hall  door"));
	}

	@Test
	public void deleteASensor() throws Exception {
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_rmv).performClick();
		SensorDeleteSelectionList list = Flow.open(conf);
		Flow.click(list, "Flood sensor");
		assertTrue(Flow.screen(list).contains(list.getString(R.string.want_to_delete)));
		idu.clearReceived();
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> idu.getSensorState(212, 4) == 0 && Phone.dialog() == null);
		// The delete sends OPS2/ and then clears the flood sensor's state cell, Idu.ZONES + 4 + 7
		// * Idu.BLOCK, which is block 7 of zone 4.
		assertEquals(List.of("OPS2/", "OPMW" + (Idu.ZONES + 4 + 7 * Idu.BLOCK) + ",0/"), idu.getReceived());
		assertEquals(0, Flow.count("SELECT count(*) FROM SecurityModule WHERE moduleType=212"));
		assertFalse(Flow.screen(list).contains("Flood sensor"));
		assertTrue(Flow.synchronizedWith(idu));
		assertFalse(Flow.screen(select()).contains("Flood sensor"));

		// The controller no longer has the sensor's zone: the refusal can be left without another attempt
		idu.setMemory(Idu.ZONES + 4, 9);
		idu.clearReceived();
		Flow.click(list, "Presence sensor");
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> Flow.screen(list).contains(list.getString(R.string.command_error_msg)));
		assertTrue(Flow.screen(list).contains(list.getString(R.string.cancel_alertbox)));
		Flow.press(android.R.id.button2);
		assertNull(Phone.dialog());
		// Only the first command was sent, and cancelling does not resend it.
		assertEquals(List.of("OPS2/"), idu.getReceived());
	}

	@Test
	public void cameraAlertSettingsAreReadFromAndWrittenToTheController() throws Exception {
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_edit_alerts).performClick();
		AlertConfiguration alerts = Flow.open(conf);
		TextView photos = alerts.findViewById(R.id.tv_number_of_cams), lapse = alerts.findViewById(R.id.tv_lapse);
		Flow.waitFor(() -> Phone.dialog() == null);
		assertEquals("1", photos.getText().toString());
		// Two presses raise the photo count from 1 to 3, and one lapse press follows. Saving
		// closes the screen and writes three cells from Idu.CAM_ALERTS on, which must read 3, 1
		// and 1.
		assertEquals("60", lapse.getText().toString());	// 0 s + 1 min
		alerts.findViewById(R.id.b_plus_number_cam).performClick();
		alerts.findViewById(R.id.b_plus_number_cam).performClick();
		alerts.findViewById(R.id.b_plus_lapse).performClick();
		alerts.findViewById(R.id.b_save).performClick();
		Flow.waitFor(alerts::isFinishing);
		assertEquals(3, idu.getMemory(Idu.CAM_ALERTS));
		assertEquals(1, idu.getMemory(Idu.CAM_ALERTS + 1));
		assertEquals(1, idu.getMemory(Idu.CAM_ALERTS + 2));
		assertTrue(Flow.synchronizedWith(idu));
	}

	@Test
	public void configurationAsksForTheInstallationPasswordAndActivationForThePin() throws Exception {
		// Both options are turned on: the installation password for sensor configuration and the
		// PIN for arming.
		Flow.ask(R.id.tb_pwd_sec);
		Flow.ask(R.id.tb_pwd_act_sec);

		// Installation password for sensor configuration: cancelled, the options go
		SecTabBarConfigureMenu cancelled = security.configure();
		assertTrue(Flow.screen(cancelled).contains(cancelled.getString(R.string.config_pwd)));
		Flow.press(android.R.id.button2);
		assertEquals(View.GONE, cancelled.findViewById(R.id.b_second_tabbar_config_add).getVisibility());
		// wrong, asked again; right, the options stay
		SecTabBarConfigureMenu conf = security.configure();
		Flow.type("bravalin");
		assertTrue(Flow.screen(conf).contains(conf.getString(R.string.wrong_pwd)));
		Flow.type("INSTALLATION_PASSWORD");
		assertNull(Phone.dialog());
		assertEquals(View.VISIBLE, conf.findViewById(R.id.b_second_tabbar_config_add).getVisibility());

		// PIN for arming one sensor: wrong, asked again; right, disarmed
		MenuSelectSensor select = select();
		Flow.click(select, "Presence sensor");
		SensorActivation one = Flow.open(select);
		one.findViewById(R.id.b_sensor_activate).performClick();
		assertTrue(Flow.screen(one).contains(one.getString(R.string.security_pwd)));
		idu.clearReceived();
		Flow.type("4321");
		Flow.waitFor(() -> !idu.getReceived().isEmpty() && Flow.screen(one).contains(one.getString(R.string.wrong_pwd)));
		// The wrong PIN goes out as one frame of its digits and is refused, so the presence sensor
		// stays armed at 2.
		assertEquals(Set.of("OPKT4,3,2,1/"), new HashSet<>(idu.getReceived()));
		assertEquals(2, idu.getSensorState(211, 4));
		Flow.type("1234");
		// Once 1234 is accepted, the button disarms the armed sensor to state 1.
		Flow.waitFor(() -> idu.getSensorState(211, 4) == 1 && Phone.dialog() == null);
		assertEquals("Inactive", ((TextView) one.findViewById(R.id.tv_activate_sensor_state)).getText().toString());
	}

	@Test
	public void pinCheckWithoutAnAnswerSaysSo() throws Exception {
		Flow.ask(R.id.tb_pwd_act_sec);
		MenuSelectSensor select = select();
		Flow.click(select, "Presence sensor");
		SensorActivation one = Flow.open(select);
		one.findViewById(R.id.b_sensor_activate).performClick();
		// silent is set after the click but before the PIN, so it is the PIN check itself that
		// gets no answer.
		idu.silent = true;
		Flow.type("1234");
		Flow.waitFor(() -> Flow.screen(one).contains(one.getString(R.string.check_conn)));
		Flow.press(android.R.id.button1);
		Phone.waitFor(() -> false, 500);
		// After the message is dismissed, every dialog shown during the test must be closed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("a dialog stays up", d.isShowing());	// e.g. the "waiting for the module" one
		}
		// Without an answer the sensor keeps its armed state.
		assertEquals(2, idu.getSensorState(211, 4));
	}

	// ------------------------------------------------------------------ helpers

	/** The Select tab, as SecondaryTabBar gives it (no extras), once it has read the states. */
	private MenuSelectSensor select() throws Exception {
		MenuSelectSensor s = security.select();
		// The tab reads the states from the controller, and waiting for its dialog to close
		// ensures the rows already show them.
		Flow.waitFor(() -> Phone.dialog() == null);
		return s;
	}

	/** The status text of the row showing a sensor's name. */
	private static String status(ListActivity a, String name) {
		// Flow.row finds the row that shows the name, and the status sits in that row's
		// tv_sensor_status_row.
		return ((TextView) Flow.row(a, name).findViewById(R.id.tv_sensor_status_row)).getText().toString();
	}

}
