/*
 * Drives the scene screens end to end against an Idu controller, checking three things: what each
 * screen shows, what the controller receives and stores, and which rows the phone's database
 * keeps. Each test calls Flow.install(idu) first. It then reaches a screen from the main menu
 * through scenesTabBar, selectTab or configureTab, opens each following activity with Flow.open,
 * and passes each finished screen's result to its parent with back. The expectations rest on the
 * installed setup already holding a General scene and a Presence sensor scene. Asynchronous steps
 * are polled with Flow.waitFor, usually until the controller has received a command and no dialog
 * is showing.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravalin.farhodomotica.programs.ProgAdvancedMenuLoad;
import com.bravalin.farhodomotica.programs.ProgAdvancedMenuPercentage;
import com.bravalin.farhodomotica.programs.ProgAdvancedMenuTemp;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standins.Idu;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")	// a tall phone: the scene screens show every item
public class ScenesTest {

	/**
	 * JUnit builds a new test instance for every test method, so each test gets its own
	 * controller, and stopController stops it after the test whether it passed or not.
	 */
	private final Idu idu = new Idu();

	@After
	public void stopController() {
		idu.stop();
	}

	@Test
	public void runningAGeneralSceneShowsItsItemsAndAppliesThem() throws Exception {
		Flow.install(idu);
		// Sets this level to 0 before the scene runs, so reading 50 afterwards can only come from
		// the activation.
		idu.setLevel(201, 3, 0);
		MenuSelectScene select = selectTab(scenesTabBar());
		assertTrue(Flow.screen(select).contains("General"));

		shadowOf(select.getListView()).performItemClick(0);
		SceneActivation activation = Flow.open(select);
		String shown = Flow.screen(activation);
		// Each expected string is checked on its own, and the failure message carries the whole
		// screen text so a mismatch is easy to read.
		for (String s : new String[] { "General", "Z1", "Temperature: 23 ºC", "C2", "Switch on", "Z3", "Lights: 50 %", "Z2", "Blinds: 0 %" })
			assertTrue(s + " in " + shown, shown.contains(s));

		activation.findViewById(R.id.b_scene_activation).performClick();
		// Waits for both the activation command and the progress dialog to go, so the controller
		// values checked below are final.
		Flow.waitFor(() -> !idu.getReceived("OPE").isEmpty() && Phone.dialog() == null);
		// Exactly one activation command must arrive, carrying this scene's number.
		assertEquals(List.of("OPE1/"), idu.getReceived("OPE"));
		assertEquals(23, idu.getSetPoint(1));
		assertTrue(idu.isLoadOn(2));
		assertEquals(50, idu.getLevel(201, 3));
		assertEquals(0, idu.getLevel(202, 2));
	}

	@Test
	public void creatingAGeneralSceneSavesItAndAResyncReadsItBack() throws Exception {
		SettingsCommunications comm = Flow.install(idu);
		SecondaryTabBar bar = scenesTabBar();
		SecTabBarConfigureMenu configure = configureTab();
		configure.findViewById(R.id.b_second_tabbar_config_add).performClick();
		SceneSelectionList types = Flow.open(configure);
		assertFalse(Flow.screen(types).contains("Presence sensor"));	// it has one already
		shadowOf(types.getListView()).performItemClick(0);	// General
		SceneItemsConfigurationMenu menu = Flow.open(types);
		((EditText) menu.findViewById(R.id.et_scene_edition_mod_type)).setText("Evening");

		// Position 1 of the heating zone list must be Z2; addItem asserts that before clicking the
		// row.
		addItem(menu, R.id.b_config_scene_heating, "Z2", 1, temp -> {	// 5 ºC + 1
			assertTrue(temp instanceof ProgAdvancedMenuTemp);
			temp.findViewById(R.id.b_prog_plus_temp).performClick();
			temp.findViewById(R.id.b_prog_made_temp).performClick();
		});
		addItem(menu, R.id.b_config_scene_ligthing, "Z1", 0, perc -> {	// OFF + 3 × 10 %
			assertTrue(perc instanceof ProgAdvancedMenuPercentage);
			for (int i = 0; i < 3; i++)
				perc.findViewById(R.id.b_prog_plus_perc).performClick();
			perc.findViewById(R.id.b_prog_made_perc).performClick();
		});
		addItem(menu, R.id.b_config_scene_others, "C1", 0, load -> {	// on
			assertTrue(load instanceof ProgAdvancedMenuLoad);
			load.findViewById(R.id.tb_prog_load).performClick();
			load.findViewById(R.id.b_prog_load_made).performClick();
		});
		String shown = Flow.screen(menu);
		for (String s : new String[] { "Z2", "Temperature: 6 ºC", "Z1", "Lights: 30 %", "C1", "Switch on" })
			assertTrue(s + " in " + shown, shown.contains(s));

		menu.findViewById(R.id.b_save_scene_edition).performClick();
		// Saving is asynchronous; the menu finishes only once the controller has taken the scene.
		Flow.waitFor(menu::isFinishing);
		// The scene table has 96 entries in four groups of 24, and each item fills three of them
		// in a group. With no blinds item here, the group at 72 stays all zeros, like every other
		// unused entry.
		int[] expected = new int[96];
		System.arraycopy(new int[] { 2, 1, 6 }, 0, expected, 0, 3);	// heating zone 2, 1 module, 6°
		System.arraycopy(new int[] { 1, 1, 1 }, 0, expected, 24, 3);	// load zone 1, 1 module, on
		System.arraycopy(new int[] { 1, 2, 8 }, 0, expected, 48, 3);	// lights zone 1, 2 modules, 30 %
		// The first argument matches the sceneType used in the queries and the second matches
		// identifierGeneralScene, so this reads general scene 2, the new Evening.
		assertArrayEquals(expected, idu.getScene(0, 2));
		// The save finished the items menu; handing its result to the type list makes that list
		// finish too, which the next line checks.
		back(types, menu);
		assertTrue(types.isFinishing());
		assertTrue(Flow.screen(selectTab(bar)).contains("Evening"));

		// %1$s appears twice, so the single format argument fills both subqueries.
		String items = "SELECT moduleType||','||associatedZone||','||value FROM SceneItem WHERE associatedScene=%1$s"
				+ " UNION ALL SELECT moduleType||','||associatedZone||','||value FROM SceneItemLoad WHERE associatedScene=%1$s";
		String evening = String.format(items, "(SELECT id FROM Scene WHERE name='Evening' AND identifierGeneralScene=2)");
		List<String> saved = rows(evening);
		// UNION ALL lists SceneItem rows before SceneItemLoad rows, so the load item comes last
		// even though it was added second. The stored values 6 and 8 match the controller's
		// heating and lights entries.
		assertEquals(List.of("199,2,6", "201,1,8", "200,1,1"), saved);
		assertTrue(Flow.synchronizedWith(idu));

		// A resync rereads the scenes from the controller, so equal rows below show they survive a
		// full read back.
		comm.findViewById(R.id.b_settings_comm_resync).performClick();
		Flow.waitFor(() -> Flow.synchronizedWith(idu) && Phone.dialog() == null);
		assertEquals(saved, rows(evening));
		// Two general scenes are expected, the installed General and Evening, so the resync has
		// not duplicated either one.
		assertEquals(2, Flow.count("SELECT count(*) FROM Scene WHERE sceneType=0"));
	}

	@Test
	public void editingAndDeletingScenes() throws Exception {
		SettingsCommunications comm = Flow.install(idu);
		SecTabBarConfigureMenu configure = configureTab();

		// Edit the general scene: drop its lights item and rename it
		configure.findViewById(R.id.b_secod_tabbar_config_edit).performClick();
		SceneEditSelectionList edit = Flow.open(configure);
		assertTrue(Flow.screen(edit).contains("General") && Flow.screen(edit).contains("Presence sensor"));
		shadowOf(edit.getListView()).performItemClick(0);
		SceneItemsConfigurationMenu menu = Flow.open(edit);
		assertEquals("General", ((EditText) menu.findViewById(R.id.et_scene_edition_mod_type)).getText().toString());
		assertTrue(Flow.screen(menu).contains("Lights: 50 %"));
		// Clicking an item asks whether to remove it, and button1, the positive button, confirms.
		shadowOf(menu.getListView()).performItemClick(1);	// Z3, lights 50 %
		Flow.press(android.R.id.button1);
		assertFalse(Flow.screen(menu).contains("Lights: 50 %"));
		((EditText) menu.findViewById(R.id.et_scene_edition_mod_type)).setText("Morning");
		menu.findViewById(R.id.b_save_scene_edition).performClick();
		Flow.waitFor(menu::isFinishing);
		// General is general scene 1 on the controller: heating at 0 and load at 24 keep their
		// values, and the removed lights group at 48 is zeroed.
		int[] scene = idu.getScene(0, 1);
		assertArrayEquals(new int[] { 1, 2, 23 }, Arrays.copyOfRange(scene, 0, 3));
		assertArrayEquals(new int[] { 2, 2, 1 }, Arrays.copyOfRange(scene, 24, 27));
		assertArrayEquals(new int[] { 0, 0, 0 }, Arrays.copyOfRange(scene, 48, 51));
		assertArrayEquals(new int[] { 2, 2, 5 }, Arrays.copyOfRange(scene, 72, 75));
		assertEquals(1, Flow.count("SELECT count(*) FROM Scene WHERE name='Morning' AND identifierGeneralScene=1"));
		// Only one scene has sceneType 0 at this point, so the subquery returns the renamed
		// General scene; no lights rows may remain for it.
		assertEquals(0, Flow.count("SELECT count(*) FROM SceneItem WHERE moduleType=201 AND associatedScene="
				+ "(SELECT id FROM Scene WHERE sceneType=0)"));
		assertTrue(Flow.synchronizedWith(idu));

		// Delete the presence scene
		configure.findViewById(R.id.b_second_tabbar_config_rmv).performClick();
		SceneEditSelectionList delete = Flow.open(configure);
		shadowOf(delete.getListView()).performItemClick(1);	// Presence sensor
		Flow.press(android.R.id.button1);
		// Deleting a sensor scene sends one OPW1929 command; the wait also lets the progress
		// dialog close.
		Flow.waitFor(() -> !idu.getReceived("OPW1929").isEmpty() && Phone.dialog() == null);
		assertEquals(List.of("OPW1929,2025/"), idu.getReceived("OPW1929"));
		// Every one of the 96 entries of the presence scene is cleared on the controller.
		assertArrayEquals(new int[96], idu.getScene(211, 0));
		assertEquals(0, Flow.count("SELECT count(*) FROM Scene WHERE sceneType=211"));
		// The presence scene's load item rows go with the scene.
		assertEquals(0, Flow.count("SELECT count(*) FROM SceneItemLoad WHERE associatedZone=1"));
		assertFalse(Flow.screen(delete).contains("Presence sensor"));
		assertTrue(Flow.synchronizedWith(idu));

		// A resync (no sensor scene left) reads the edited scene back once
		String items = "SELECT count(*) FROM %s WHERE associatedScene=(SELECT id FROM Scene WHERE name='Morning')";
		comm.findViewById(R.id.b_settings_comm_resync).performClick();
		Flow.waitFor(() -> Flow.synchronizedWith(idu) && Phone.dialog() == null);
		// Two SceneItem rows (heating and the group at 72) and one SceneItemLoad row match the
		// three groups left on the controller, with no duplicates from the resync.
		assertEquals(2, Flow.count(String.format(items, "SceneItem")));
		assertEquals(1, Flow.count(String.format(items, "SceneItemLoad")));
	}

	@Test
	public void associatingAGeneralSceneToAnInput() throws Exception {
		Flow.install(idu);
		SecTabBarConfigureMenu configure = configureTab();
		configure.findViewById(R.id.b_second_tabbar_config_assoc).performClick();
		// The association button first reads the input's associations from the controller (the
		// OPZA command checked below), so the next screen starts only after that answer.
		Flow.waitFor(() -> shadowOf(configure).peekNextStartedActivity() != null);
		SceneAssociation assoc = Flow.open(configure);
		assertEquals(List.of("OPZA203,0,0,1/"), idu.getReceived("OPZA"));
		assertTrue(Flow.screen(assoc).contains("4 -> (not defined)"));

		// Row 1 opens the scene picker; picking General and handing the result back fills that
		// row.
		shadowOf(assoc.getListView()).performItemClick(1);
		MenuSelectScene pick = Flow.open(assoc);
		assertTrue(pick.getIntent().getBooleanExtra("AssociationFlag", false));
		shadowOf(pick.getListView()).performItemClick(0);	// General
		back(assoc, pick);
		String shown = Flow.screen(assoc);
		// The whole screen text is the failure message so a wrong row is visible.
		assertTrue(shown, shown.contains("General") && shown.contains("1 -> (not defined)") && !shown.contains("2 -> (not defined)"));

		assoc.findViewById(R.id.b_associate_made).performClick();
		Flow.waitFor(assoc::isFinishing);
		// Saving writes the full association line for this input to the controller's association
		// list at index 1.
		assertEquals("OPZA203,0,0,2,1,K,4,0,0,1,0,0,0,0,0", idu.getAssociations().get(1));
	}

	@Test
	public void passwordPinAndSilentControllerAreHandled() throws Exception {
		Flow.install(idu);
		// Switches both password requests on directly in the database, without going through the
		// settings screen.
		Flow.app().getDb().execSQL("UPDATE General SET requestPasswdInSceneConf=1, requestPasswdInSensorConf=1");

		// Installation password: a wrong one is refused, the right one opens the menu
		SecTabBarConfigureMenu configure = configureTab();
		assertTrue(Flow.screen(configure).contains("Configuration password"));
		// A wrong installation password leaves the dialog up with an error, and the next right one
		// closes it.
		Flow.type("bravalin");
		assertTrue(Flow.screen(configure).contains("Wrong password, try again"));
		Flow.type("INSTALLATION_PASSWORD");
		assertTrue(Phone.dialog() == null);
		assertEquals(View.VISIBLE, configure.findViewById(R.id.b_second_tabbar_config_add).getVisibility());

		// Security PIN for a sensor scene: the controller refuses a wrong one
		configure.findViewById(R.id.b_second_tabbar_config_add).performClick();
		SceneSelectionList types = Flow.open(configure);
		shadowOf(types.getListView()).performItemClick(1);	// Flood sensor
		assertTrue(Flow.screen(types).contains("Security PIN"));
		// The PIN is checked by the controller: each attempt sends OPKT with its digits separated
		// by commas.
		Flow.type("9999");
		Flow.waitFor(() -> Flow.screen(types).contains("Wrong password, try again"));
		Flow.type("1234");
		Flow.waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
		// The PIN command can be sent more than once, so repeats are dropped while keeping the
		// order of first sightings: the wrong PIN, then the right one.
		assertEquals(List.of("OPKT9,9,9,9/", "OPKT1,2,3,4/"), distinct(idu.getReceived("OPKT")));
		SceneItemsConfigurationMenu menu = Flow.open(types);
		assertTrue(Flow.screen(menu).contains("Flood sensor"));
		addItem(menu, R.id.b_config_scene_blinds, "Z2", 0, perc -> {	// 0 % -> 100 %
			perc.findViewById(R.id.b_prog_hundred).performClick();
			perc.findViewById(R.id.b_prog_made_perc).performClick();
		});

		// The controller does not answer: nothing is saved
		idu.silent = true;
		menu.findViewById(R.id.b_save_scene_edition).performClick();
		assertTrue(Phone.waitFor(() -> Flow.screen(menu).contains("Connection not possible"), 40000));
		assertEquals(0, Flow.count("SELECT count(*) FROM Scene WHERE sceneType=212"));
		assertFalse(menu.isFinishing());

		// It answers again: the flood scene is saved at its own place
		idu.silent = false;
		// Closes the error dialog before trying again.
		Flow.press(android.R.id.button1);
		menu.findViewById(R.id.b_save_scene_edition).performClick();
		Flow.waitFor(menu::isFinishing);
		int[] flood = idu.getScene(212, 0);
		// The blinds item of the flood scene fills the group at 72 with zone 2 and the value 15,
		// the same value the database row holds below.
		assertArrayEquals(new int[] { 2, 2, 15 }, Arrays.copyOfRange(flood, 72, 75));
		assertEquals(1, Flow.count("SELECT count(*) FROM Scene WHERE sceneType=212 AND name='Flood sensor'"));
		assertEquals(1, Flow.count("SELECT count(*) FROM SceneItem WHERE moduleType=202 AND value=15 AND associatedZone=2"));
	}

	// ------------------------------------------------------------------ helpers

	/** Main menu > Scenes. */
	private static SecondaryTabBar scenesTabBar() throws Exception {
		MainActivity main = Flow.start();
		// Waits until the first connection has finished and its dialog is gone, so the click below
		// is not swallowed by it.
		Flow.waitFor(() -> Phone.dialog() == null && !Flow.screen(main).contains(main.getString(R.string.connecting_bravalin)));
		// Item 4 of the main list is Scenes, and the bar it opens must carry module type 203.
		shadowOf(main.getListView()).performItemClick(4);
		SecondaryTabBar bar = Flow.open(main);
		assertEquals(203, bar.getIntent().getIntExtra("ModuleType", -1));
		return bar;
	}

	/** The Select tab, with the intent SecondaryTabBar gives it (no extras). */
	private static MenuSelectScene selectTab(SecondaryTabBar bar) {
		// setup() runs the activity through create, start and resume so its list is filled before
		// the test reads it.
		return Robolectric.buildActivity(MenuSelectScene.class, new Intent(bar, MenuSelectScene.class)).setup().get();
	}

	/** Main menu > Scenes > Configure tab. */
	private static SecTabBarConfigureMenu configureTab() throws Exception {
		// The returned bar is not needed; the call starts the main screen and opens the bar before
		// Flow.tab builds the Configure tab for module type 203.
		scenesTabBar();
		return Flow.tab(SecTabBarConfigureMenu.class, 203);
	}

	/** Adds a scene item: type button, the zone `zone` at `position` in the list, its value screen set by `set`. */
	private static void addItem(SceneItemsConfigurationMenu menu, int typeButton, String zone, int position, Consumer<Activity> set) {
		menu.findViewById(typeButton).performClick();
		SceneItemsZoneSelectionList zones = Flow.open(menu);
		// Checks the zone name before clicking, so a reordered zone list fails here instead of
		// silently picking another zone.
		assertTrue(((Zone) zones.getListView().getItemAtPosition(position)).getName().equals(zone));
		shadowOf(zones.getListView()).performItemClick(position);
		Activity value = Flow.open(zones);
		// Results travel in order: first the value screen's to the zone list, then the zone list's
		// to the items menu, as each finished screen would return them.
		set.accept(value);
		back(zones, value);
		back(menu, zones);
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		// Only a finished child has a result to hand back.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// The condition never holds, so this only waits out its 50 ms limit, giving the work
		// started by the result time to run.
		Phone.waitFor(() -> false, 50);
	}

	/**
	 * Keeps the first occurrence of each string in its original order.
	 */
	private static List<String> distinct(List<String> l) {
		List<String> d = new ArrayList<>();
		for (String s : l)
			if (!d.contains(s))
				d.add(s);
		return d;
	}

	private static List<String> rows(String sql) {
		List<String> l = new ArrayList<>();
		// try-with-resources closes the cursor; each row contributes its first column as a string.
		try (Cursor c = Flow.app().getDb().rawQuery(sql, null)) {
			while (c.moveToNext())
				l.add(c.getString(0));
		}
		return l;
	}
}
