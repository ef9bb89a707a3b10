package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standins.Idu;
import standins.Phone;

/** Commanding the house: loads, lights, blinds, heating and favorites, from MainActivity against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HouseTest {

	private final Idu idu = new Idu();

	@After
	public void stopController() {
		idu.stop();
	}

	@Test
	public void loadsShowTheirStateAndSwitchOneSeveralAndAll() throws Exception {
		Flow.install(idu);
		MenuSelectZone zones = tab(200, MenuSelectZone.class);

		// One zone: C1 is on; switch it off
		LoadMenu one = tapZone(zones, 0);
		assertEquals("ON", Flow.text(one, R.id.tv_load_current_state));
		// Cleared so only the messages of the next order are compared.
		idu.clearReceived();
		act(one, R.id.tb_on_off_loads);
		assertEquals("OFF", Flow.text(one, R.id.tv_load_current_state));
		assertEquals(List.of("D#200#1#1#0#0*Q#2/"), idu.getReceived());
		assertFalse(idu.isLoadOn(1));

		// Several zones: C1 and C2 ticked, both switched on; C2's state read by tapping it
		zones.findViewById(R.id.some_zones).performClick();
		// In several-zones mode the taps tick C1 and C2, at positions 0 and 1, instead of opening
		// a screen.
		shadowOf(zones.getListView()).performItemClick(0);
		shadowOf(zones.getListView()).performItemClick(1);
		zones.findViewById(R.id.modify).performClick();
		LoadMenu several = wait(Flow.open(zones));
		act(several, R.id.tb_on_off_loads);
		assertTrue(idu.isLoadOn(1) && idu.isLoadOn(2));
		assertTrue(idu.getReceived().contains("D#200#2#2#0#0*Q#1/"));
		// Changed on the controller only, so the "OFF" below can come only from the screen reading
		// C2 again.
		idu.setLoadOn(2, false);
		shadowOf(several.getListView()).performItemClick(1);
		wait(several);
		assertEquals("OFF", Flow.text(several, R.id.tv_load_current_state));

		// All zones: both off
		zones.findViewById(R.id.one_zone).performClick();
		zones.findViewById(R.id.all_zones).performClick();
		LoadMenu all = wait(Flow.open(zones));
		assertTrue(Flow.screen(all).contains("C1\nC2"));
		// C2 is turned on first so that "all off" has something to switch.
		idu.setLoadOn(2, true);
		act(all, R.id.tb_on_off_loads);
		assertEquals("OFF", Flow.text(all, R.id.tv_load_current_state));
		assertFalse(idu.isLoadOn(1) || idu.isLoadOn(2));
	}

	@Test
	public void lightsAndBlindsReadAndSetTheirLevel() throws Exception {
		Flow.install(idu);

		// Lights of Z1: off; + three times and modify = 30 %, then 100 % and 0 %
		PercentageMenu lights = tapZone(tab(201, MenuSelectZone.class), 0);
		assertEquals("OFF", Flow.text(lights, R.id.tv_room_ligths));
		// Each press adds 10 %: three make 30 %.
		for (int i = 0; i < 3; i++)
			lights.findViewById(R.id.plus_button_ligths).performClick();
		assertEquals("30 %", Flow.text(lights, R.id.tv_module_ligths));
		idu.clearReceived();
		act(lights, R.id.modify_ligths);
		assertEquals("D#201#1#2#0#0*L#8/", idu.getReceived().get(0));
		assertEquals(30, idu.getLevel(201, 1));
		assertEquals("30 %", Flow.text(lights, R.id.tv_room_ligths));
		act(lights, R.id.b_cien_ligths);
		assertEquals(100, idu.getLevel(201, 1));
		act(lights, R.id.b_cero_ligths);
		assertEquals(0, idu.getLevel(201, 1));
		assertEquals("OFF", Flow.text(lights, R.id.tv_room_ligths));
		// Index 0 is the 30 % order. The next two are the 100 % and 0 % orders.
		assertEquals(List.of("D#201#1#2#0#0*L#1/", "D#201#1#2#0#0*L#2/"), idu.getReceived().subList(1, 3));

		// Blinds, all zones (Z2 open, Z3 closed): - and modify = 90 % both, then 0 %; the level of Z3 is read back
		MenuSelectZone blindZones = tab(202, MenuSelectZone.class);
		blindZones.findViewById(R.id.all_zones).performClick();
		PercentageMenu blinds = wait(Flow.open(blindZones));
		assertEquals("100 %", Flow.text(blinds, R.id.tv_room_ligths));
		// One step down from 100 % gives 90 %.
		blinds.findViewById(R.id.less_button_ligths).performClick();
		idu.clearReceived();
		act(blinds, R.id.modify_ligths);
		assertEquals(List.of("D#202#2#2#0#0*M#14/", "D#202#3#1#0#0*M#14/"), idu.getReceived());
		assertEquals(90, idu.getLevel(202, 2));
		shadowOf(blinds.getListView()).performItemClick(1);
		wait(blinds);
		assertEquals("90 %", Flow.text(blinds, R.id.tv_room_ligths));
		act(blinds, R.id.b_cero_ligths);
		assertEquals(0, idu.getLevel(202, 2) + idu.getLevel(202, 3));
		assertEquals("0 %", Flow.text(blinds, R.id.tv_room_ligths));
	}

	@Test
	public void heatingReadsAndSetsTheSetPointInTheInstallationsUnits() throws Exception {
		idu.setUnits(36);	// °F
		idu.setTemperatures(1, 70, 72);
		Flow.install(idu);
		TemperatureMenu heating = tapZone(tab(199, MenuSelectZone.class), 0);
		assertEquals("70 \u00baF", Flow.text(heating, R.id.tv_room_temp));
		assertEquals("72 \u00baF", Flow.text(heating, R.id.tv_module_temp));
		// One press raises the set point one degree: 72 to 73 °F.
		heating.findViewById(R.id.plus_button_temp).performClick();
		idu.clearReceived();
		act(heating, R.id.modify_temp);
		assertEquals(List.of("D#1#2#0#0*T73/"), idu.getReceived());
		assertEquals(73, idu.getSetPoint(1));
		assertEquals("73 \u00baF", Flow.text(heating, R.id.tv_module_temp));
	}

	@Test
	public void favoritesKeepTheLastFiveOrdersOfEachTypeAndReplayOne() throws Exception {
		Flow.install(idu);

		// Five blinds orders on Z2: 90, 80, 70, 60, 50 %
		PercentageMenu blinds = tapZone(tab(202, MenuSelectZone.class), 0);
		// Five steps down from 100 %: 90, 80, 70, 60 and 50 %, each sent as its own order.
		for (int i = 0; i < 5; i++) {
			blinds.findViewById(R.id.less_button_ligths).performClick();
			act(blinds, R.id.modify_ligths);
		}
		// Then a lights order (Z1 at 30 %) and a loads order (C1 off)
		PercentageMenu lights = tapZone(tab(201, MenuSelectZone.class), 0);
		for (int i = 0; i < 3; i++)
			lights.findViewById(R.id.plus_button_ligths).performClick();
		act(lights, R.id.modify_ligths);
		act(tapZone(tab(200, MenuSelectZone.class), 0), R.id.tb_on_off_loads);

		// The blinds keep their five, newest first
		FavoritesMenu blindFavorites = tab(202, FavoritesMenu.class);
		assertEquals(5, blindFavorites.getListView().getCount());
		String shown = Flow.screen(blindFavorites);
		// Newest first: 50 % at the top and 90 % last.
		assertTrue(shown, shown.contains("Blinds: 50 %\nZ2\nBlinds: 60 %") && shown.endsWith("Blinds: 90 %\nZ2\n"));

		// Lights and loads list their own; tapping one sends the same order again
		FavoritesMenu lightFavorites = tab(201, FavoritesMenu.class);
		assertEquals(1, lightFavorites.getListView().getCount());
		assertTrue(Flow.screen(lightFavorites).endsWith("\nLights: 30 %\nZ1\n"));
		// The level is reset to 0 so that replaying the favorite shows as a change back to 30.
		idu.setLevel(201, 1, 0);
		idu.clearReceived();
		shadowOf(lightFavorites.getListView()).performItemClick(0);
		wait(lightFavorites);
		assertEquals(List.of("D#201#1#2#0#0*L#8/"), idu.getReceived());
		assertEquals(30, idu.getLevel(201, 1));

		FavoritesMenu loadFavorites = tab(200, FavoritesMenu.class);
		assertEquals(1, loadFavorites.getListView().getCount());
		assertTrue(Flow.screen(loadFavorites).endsWith("\nSwitch off\nC1\n"));
		// The load is turned on again so that replaying "Switch off" has an effect.
		idu.setLoadOn(1, true);
		shadowOf(loadFavorites.getListView()).performItemClick(0);
		wait(loadFavorites);
		assertFalse(idu.isLoadOn(1));
	}

	@Test
	public void controllerErrorsAndSilenceAreShown() throws Exception {
		Flow.install(idu);
		MenuSelectZone zones = tab(201, MenuSelectZone.class);
		zones.findViewById(R.id.all_zones).performClick();
		PercentageMenu lights = wait(Flow.open(zones));

		// The controller lost one of Z1's two modules: the order reports it
		idu.setModules(201, 1, 1);
		lights.findViewById(R.id.b_cien_ligths).performClick();
		Flow.waitFor(() -> Flow.screen(lights).contains(lights.getString(R.string.impossible_to_comm_with, 1, 2, "Z1")));
		Flow.press(android.R.id.button1);

		// Z3's module does not answer: the query reports it and the room level is unknown
		idu.setModules(201, 3, 0);
		shadowOf(lights.getListView()).performItemClick(1);
		Flow.waitFor(() -> Flow.screen(lights).contains(lights.getString(R.string.impossible_to_comm_with, 1, 1, "Z3")));
		assertEquals("? %", Flow.text(lights, R.id.tv_room_ligths));
		Flow.press(android.R.id.button1);

		// The controller does not answer at all
		idu.silent = true;
		lights.findViewById(R.id.b_cero_ligths).performClick();
		Flow.waitFor(() -> Flow.screen(lights).contains(lights.getString(R.string.check_conn)));
		assertTrue(Flow.screen(lights).contains(lights.getString(R.string.impossible_conn)));
	}

	// ------------------------------------------------------------------ steps

	private static final int[] MENU_TYPES = { 201, 202, 199, 200 };

	/** MainActivity > the module type's row > TabBar, then the tab's screen with the intent TabBar gives it. */
	private static <T extends Activity> T tab(int moduleType, Class<T> screen) throws Exception {
		MainActivity main = Flow.start();
		Flow.waitFor(() -> Phone.dialog() == null);
		int row = 0;
		// There is no bound check: a type missing from MENU_TYPES throws
		// ArrayIndexOutOfBoundsException.
		while (MENU_TYPES[row] != moduleType)
			row++;
		shadowOf(main.getListView()).performItemClick(row);
		// TabBar itself is never built. Its intent is only checked, then the tab screen is built
		// with the intent TabBar would give.
		Intent bar = shadowOf(main).getNextStartedActivity();
		assertEquals(TabBar.class.getName(), bar.getComponent().getClassName());
		assertEquals(moduleType, bar.getIntExtra("ModuleType", -1));
		return Flow.tab(screen, moduleType);
	}

	/** Taps a zone of the zone screen (one-zone mode) and waits for the screen it opens to read the zone. */
	private static <T extends Activity> T tapZone(MenuSelectZone zones, int position) {
		shadowOf(zones.getListView()).performItemClick(position);
		return wait(Flow.open(zones));
	}

	/** Presses a button and waits until the order has gone. */
	private static void act(Activity screen, int button) {
		screen.findViewById(button).performClick();
		wait(screen);
	}

	private static <T extends Activity> T wait(T screen) {
		// No dialog showing is taken as the sign the screen has finished its work. An error dialog
		// left open makes this time out.
		Flow.waitFor(() -> Phone.dialog() == null);
		return screen;
	}

}
