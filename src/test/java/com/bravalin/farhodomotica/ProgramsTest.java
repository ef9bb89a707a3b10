/*
 * Robolectric tests of the program screens for several ModuleType values: listing zones, switching
 * a program off and on, editing day blocks, the value screens for loads, blinds and associations,
 * and the validation dialogs. Each test installs against an Idu and opens a programs tab through
 * programs(type). That helper accepts the resynchronisation prompt and waits until the matching
 * General counter equals the Idu's. Robolectric only records started activities, so each child
 * screen is fetched with Flow.open and its result is handed back to the parent with back before
 * the parent is checked. Results are checked three ways: the last D# command the Idu received, the
 * Idu's stored program and the local tables.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.widget.ListView;

import com.bravalin.farhodomotica.programs.ProgAdvancedMenu;
import com.bravalin.farhodomotica.programs.ProgAssocTimetableAdvancedMenu;
import com.bravalin.farhodomotica.programs.ProgDaySelection;
import com.bravalin.farhodomotica.programs.ProgOptionsMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.Idu;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

	private final Idu idu = new Idu();

	@After
	public void stopController() {
		idu.stop();
	}

	@Test
	public void programsListTheZonesAndFollowTheControllersCounter() throws Exception {
		Flow.install(idu);
		ProgramsMain progs = programs(199);
		String shown = Flow.screen(progs);
		assertTrue(shown.contains("Z1\n" + progs.getString(R.string.prog_active)));
		assertTrue(shown.contains("Z2\n" + progs.getString(R.string.not_progrmmed)));
		// Block times are stored as minutes since midnight: 420 is 07:00 and 1320 is 22:00, on the
		// same scale as 360 and 390 for 06:00 and 06:30 in the load test.
		assertEquals(5, Flow.count("SELECT count(*) FROM ProgramDayDB WHERE block1Command=21 AND block1Init=420 AND block2Finish=1320"));
		assertEquals(idu.getProgramSyncId(199), Flow.count("SELECT programsClimaSyncId FROM General"));
		// This first resynchronisation must have sent the Idu 14 R# commands containing *OD.
		assertEquals(14, idu.getReceived("R#").stream().filter(c -> c.contains("*OD")).count());

		// Same counters: no prompt, the list comes from the local copy
		int asked = idu.getReceived("OPS1").size();
		ProgramsMain again = Flow.tab(ProgramsMain.class, 199);
		Flow.waitFor(() -> idu.getReceived("OPS1").size() > asked && Phone.dialog() == null);
		assertFalse(Flow.screen(again).contains(again.getString(R.string.resynchronization_programs_msg)));
		assertTrue(Flow.screen(again).contains(again.getString(R.string.prog_active)));

		// Another phone switched zone 1's program off: the counters differ, the resynchronisation brings it
		idu.handle("D#1#2#0#0*OFF/");
		ProgramsMain changed = programs(199);
		assertTrue(Flow.screen(changed).contains("Z1\n" + changed.getString(R.string.prog_inactive)));
	}

	@Test
	public void optionsMenuDeactivatesAndActivatesTheProgram() throws Exception {
		Flow.install(idu);
		ProgramsMain progs = programs(199);
		ProgOptionsMenu options = row(progs, 0);
		assertTrue(Flow.screen(options).contains(options.getString(R.string.prog_active)));

		options.findViewById(R.id.b_prog_deactivate).performClick();
		Flow.waitFor(() -> Flow.screen(options).contains(options.getString(R.string.prog_inactive)) && Phone.dialog() == null);
		assertEquals("D#1#2#0#0*OFF/", last("D#"));
		assertFalse(idu.isProgramActive(199, 1));
		assertEquals(1, Flow.count("SELECT status FROM Program WHERE associatedZone=1 AND programType=199"));

		options.findViewById(R.id.b_prog_activate).performClick();
		Flow.waitFor(() -> Flow.screen(options).contains(options.getString(R.string.prog_active)) && Phone.dialog() == null);
		assertEquals("D#1#2#0#0*ON/", last("D#"));
		assertTrue(idu.isProgramActive(199, 1));
		// After reactivation the local counter must equal the Idu's again, so no resynchronisation
		// is left pending.
		assertEquals(idu.getProgramSyncId(199), Flow.count("SELECT programsClimaSyncId FROM General"));
	}

	@Test
	public void dayBlocksAreSavedToTheChosenDaysAndReadBack() throws Exception {
		Flow.install(idu);
		ProgramsMain progs = programs(199);
		// Row 1 is zone 2, as the D#2 command below shows; days 5 and 6 are tapped in multiple-day
		// mode and must both receive the same blocks.
		ProgDaySelection days = edit(row(progs, 1));
		days.findViewById(R.id.prog_multiple_days).performClick();
		tap(days, 5);
		tap(days, 6);
		days.findViewById(R.id.b_prog_day_proceed).performClick();
		ProgAdvancedMenu adv = Flow.open(days);

		// Block 1: 07:00-09:00 at 21 ºC; block 2: 18:00-22:30 at 18 ºC
		pickTime(adv, R.id.tv_prog_adv_end_time, 9, 0);
		pickTime(adv, R.id.tv_prog_adv_start_time, 7, 0);
		temperature(adv, 16);
		adv.findViewById(R.id.b_prog_adv_menu_plus).performClick();
		pickTime(adv, R.id.tv_prog_adv_end_time, 22, 30);
		pickTime(adv, R.id.tv_prog_adv_start_time, 18, 0);
		temperature(adv, 13);
		adv.findViewById(R.id.b_prog_adv_save).performClick();
		back(days, adv);
		Flow.waitFor(() -> Phone.dialog() == null && Flow.screen(days).contains(days.getString(R.string.prog_active)));
		// The picked times appear as hour and minute pairs, 7 0 9 0 and 18 0 22 30; each of the
		// four unused blocks repeats #5#24#60#24#60.
		assertEquals("D#2#1#0#0*P#96#21#7#0#9#0#18#18#0#22#30" + "#5#24#60#24#60".repeat(4) + "/", last("D#"));
		// The Idu's stored day equals the command's tail after P#96#: six groups of five numbers.
		int[] expected = { 21, 7, 0, 9, 0, 18, 18, 0, 22, 30, 5, 24, 60, 24, 60, 5, 24, 60, 24, 60, 5, 24, 60, 24, 60, 5, 24, 60, 24, 60 };
		assertArrayEquals(expected, idu.getProgram(199, 2, 5));
		assertArrayEquals(expected, idu.getProgram(199, 2, 6));
		assertEquals(idu.getProgramSyncId(199), Flow.count("SELECT programsClimaSyncId FROM General"));

		// A phone without the local copy reads the blocks back from the controller
		Flow.app().getDb().execSQL("DELETE FROM ProgramDayDB");
		Flow.app().getDb().execSQL("DELETE FROM Program");
		Flow.app().getDb().execSQL("UPDATE General SET programsClimaSyncId=0");
		ProgDaySelection reread = edit(row(programs(199), 1));
		ProgAdvancedMenu sunday = row(reread, 6);
		String shown = Flow.screen(sunday);
		assertTrue(shown.contains("07:00\n09:00"));
		assertTrue(shown.contains("21 ºC\n18 ºC"));
	}

	@Test
	public void loadAndBlindBlocksTakeTheirValueScreens() throws Exception {
		Flow.install(idu);

		// Loads: Monday 06:00-06:30 on
		ProgDaySelection loadDays = edit(row(programs(200), 0));
		ProgAdvancedMenu load = row(loadDays, 0);
		pickTime(load, R.id.tv_prog_adv_end_time, 6, 30);
		pickTime(load, R.id.tv_prog_adv_start_time, 6, 0);
		load.findViewById(R.id.tv_prog_adv_instruction).performClick();
		Activity onOff = Flow.open(load);
		onOff.findViewById(R.id.tb_prog_load).performClick();
		onOff.findViewById(R.id.b_prog_load_made).performClick();
		back(load, onOff);
		assertTrue(Flow.screen(load).contains("ON"));
		load.findViewById(R.id.b_prog_adv_save).performClick();
		back(loadDays, load);
		Flow.waitFor(() -> Phone.dialog() == null && Flow.screen(loadDays).contains(loadDays.getString(R.string.prog_active)));
		// The load day holds six groups: the picked 06:00 to 06:30 block, then five unused ones
		// filled with #253#24#60#24#60 instead of the #5 filler of type 199.
		assertEquals("D#200#1#1#0#0*P#1#1#6#0#6#30" + "#253#24#60#24#60".repeat(5) + "/", last("D#"));
		assertEquals(1, idu.getProgram(200, 1, 0)[0]);
		// dayOfWeek 0 is Monday, the row tapped; 360 and 390 are the picked times in minutes.
		assertEquals(1, Flow.count("SELECT count(*) FROM ProgramLoadDayDB WHERE dayOfWeek=0 AND block1Command=1 AND block1Init=360 AND block1Finish=390"));

		// Blinds: Tuesday from 08:00 to the end of the day at 70 %
		ProgDaySelection blindDays = edit(row(programs(202), 0));
		ProgAdvancedMenu blind = row(blindDays, 1);
		pickTime(blind, R.id.tv_prog_adv_start_time, 8, 0);
		blind.findViewById(R.id.tv_prog_adv_instruction).performClick();
		Activity percentage = Flow.open(blind);
		// Seven taps on plus must show 70 % on the screen.
		for (int i = 0; i < 7; i++)
			percentage.findViewById(R.id.b_prog_plus_perc).performClick();
		assertTrue(Flow.screen(percentage).contains("70 %"));
		percentage.findViewById(R.id.b_prog_made_perc).performClick();
		back(blind, percentage);
		blind.findViewById(R.id.b_prog_adv_save).performClick();
		back(blindDays, blind);
		Flow.waitFor(() -> Phone.dialog() == null && Flow.screen(blindDays).contains(blindDays.getString(R.string.prog_active)));
		// No end was picked, so the 8 0 start is followed by 0 0; the Idu keeps 12 as the day's
		// first value.
		assertEquals("D#202#2#2#0#0*P#2#12#8#0#0#0" + "#253#24#60#24#60".repeat(5) + "/", last("D#"));
		assertEquals(12, idu.getProgram(202, 2, 1)[0]);
	}

	@Test
	public void lightsFollowAnAssociationTimetable() throws Exception {
		Flow.install(idu);
		ProgOptionsMenu options = row(programs(201), 0);
		options.findViewById(R.id.b_prog_assoc_timetable).performClick();
		ProgDaySelection days = Flow.open(options);
		ProgAssocTimetableAdvancedMenu assoc = row(days, 0);

		// After the association, 100 % until 07:00
		assoc.findViewById(R.id.b_prog_assoc_timetable_adv_menu_plus).performClick();
		pickTime(assoc, R.id.tv_prog_assoc_timetable_adv_end_time, 7, 0);
		assoc.findViewById(R.id.tv_prog_assoc_timetable_adv_instruction).performClick();
		Activity percentage = Flow.open(assoc);
		percentage.findViewById(R.id.b_prog_hundred).performClick();
		percentage.findViewById(R.id.b_prog_made_perc).performClick();
		back(assoc, percentage);
		assoc.findViewById(R.id.b_prog_assoc_timetable_adv_save).performClick();
		back(days, assoc);
		Flow.waitFor(() -> Phone.dialog() == null && Flow.screen(days).contains(days.getString(R.string.prog_active)));
		assertEquals("D#201#1#2#0#0*P#1#2#0#0#0#0#1#0#0#7#0" + "#253#24#60#24#60".repeat(4) + "/", last("D#"));
		// Only the first ten values are compared, the two filled groups.
		assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 1, 0, 0, 7, 0 }, java.util.Arrays.copyOf(idu.getProgram(201, 1, 0), 10));

		// Reopening Monday must show the added block from 00:00 to 07:00 at 100 %.
		String monday = Flow.screen(row(days, 0));
		assertTrue(monday.contains("00:00\n07:00"));
		assertTrue(monday.contains("100 %"));
	}

	@Test
	public void mistakesTheScreensCatch() throws Exception {
		Flow.install(idu);
		// Another phone left a Wednesday program on lights zone 3 and a Monday time association on zone 1
		idu.handle("D#201#3#1#0#0*P#4#10#8#0#9#0" + "#253#24#60#24#60".repeat(5) + "/");
		idu.handle("D#201#1#2#0#0*P#1#2#0#0#0#0#1#0#0#7#0" + "#253#24#60#24#60".repeat(4) + "/");
		ProgramsMain progs = programs(201);

		// Modifying days that hold programs or time associations: a warning first
		ProgOptionsMenu zone3 = row(progs, 1);
		zone3.findViewById(R.id.b_prog_assoc_timetable).performClick();
		ProgDaySelection assocDays = Flow.open(zone3);
		assertTrue(Flow.screen(assocDays).contains(assocDays.getString(R.string.if_modify_delete_programs)));
		Flow.press(android.R.id.button1);
		ProgOptionsMenu zone1 = row(progs, 0);
		ProgDaySelection zone1Days = edit(zone1);
		assertTrue(Flow.screen(zone1Days).contains(zone1Days.getString(R.string.if_modify_delete_time_associations)));
		Flow.press(android.R.id.button1);

		// Times: a start after the block's end, a block starting before the previous one could fit
		ProgAdvancedMenu wednesday = row(edit(zone3), 2);
		assertTrue(Flow.screen(wednesday).contains("08:00\n09:00"));
		// 10:00 is after the block's 09:00 end, so it is refused and the block keeps 08:00 to
		// 09:00.
		pickTime(wednesday, R.id.tv_prog_adv_start_time, 10, 0);
		assertTrue(Flow.screen(wednesday).contains(wednesday.getString(R.string.time_not_valid)));
		Flow.press(android.R.id.button1);
		assertTrue(Flow.screen(wednesday).contains("08:00\n09:00"));
		wednesday.findViewById(R.id.b_prog_adv_menu_plus).performClick();
		// In the new block, a 00:00 start and an 08:30 end both fall before the previous block
		// ends at 09:00 and are refused; the block keeps 09:00 to 10:00.
		pickTime(wednesday, R.id.tv_prog_adv_start_time, 0, 0);
		assertTrue(Flow.screen(wednesday).contains(wednesday.getString(R.string.time_not_valid)));
		Flow.press(android.R.id.button1);
		pickTime(wednesday, R.id.tv_prog_adv_end_time, 8, 30);
		assertTrue(Flow.screen(wednesday).contains(wednesday.getString(R.string.time_not_valid)));
		Flow.press(android.R.id.button1);
		assertTrue(Flow.screen(wednesday).contains("09:00\n10:00"));

		// The controller does not answer
		idu.silent = true;
		// Only the tab opened after silent is set gets no reply, and it must show check_conn.
		ProgramsMain silent = Flow.tab(ProgramsMain.class, 201);
		Flow.waitFor(() -> Flow.screen(silent).contains(silent.getString(R.string.check_conn)));
	}

	// ------------------------------------------------------------------ helpers

	private static ProgDaySelection edit(ProgOptionsMenu options) {
		// Flow.open returns the ProgDaySelection this button starts; a warning dialog may still be
		// on top, which the caller then has to accept.
		options.findViewById(R.id.b_prog_edit).performClick();
		return Flow.open(options);
	}

	/** The block's instruction screen: raises the temperature by the given steps and keeps it. */
	private static void temperature(ProgAdvancedMenu adv, int steps) {
		// The tap opens the temperature screen; back must run afterwards, or adv never receives
		// the chosen value.
		adv.findViewById(R.id.tv_prog_adv_instruction).performClick();
		Activity temp = Flow.open(adv);
		for (int i = 0; i < steps; i++)
			temp.findViewById(R.id.b_prog_plus_temp).performClick();
		temp.findViewById(R.id.b_prog_made_temp).performClick();
		back(adv, temp);
	}

	/** Programs tab of TabBar(type); accepts the resynchronisation the first opening after an installation asks. */
	private ProgramsMain programs(int type) {
		ProgramsMain progs = Flow.tab(ProgramsMain.class, type);
		Flow.waitFor(() -> Flow.screen(progs).contains(progs.getString(R.string.resynchronization_programs_msg)));
		Flow.press(android.R.id.button1);
		// Any type other than 199, 200 or 201 falls through to programsPersianasSyncId, as type
		// 202 does.
		String column = type == 199 ? "programsClimaSyncId" : type == 200 ? "programsCargasSyncId" : type == 201 ? "programsLucesSyncId" : "programsPersianasSyncId";
		// Waits for the local counter to equal the Idu's after the accepted resynchronisation, and
		// for the dialog to close.
		Flow.waitFor(() -> Flow.count("SELECT " + column + " FROM General") == idu.getProgramSyncId(type) && Phone.dialog() == null);
		return progs;
	}

	/** Taps a row of a list screen and brings up the screen it starts. */
	private static <T extends Activity> T row(ListActivity list, int position) {
		tap(list, position);
		return Flow.open(list);
	}

	/** Scrolls a list screen to a row and taps it. */
	private static void tap(ListActivity screen, int position) {
		ListView list = screen.getListView();
		list.setSelection(position);
		Phone.waitFor(() -> false, 0);
		// getChildAt takes an index among the visible rows, so the list position is offset by the
		// first visible one; the zero-length wait sits between the scroll and that lookup.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	private static void back(Activity from, Activity child) {
		// Checking isFinishing first ensures the child has ended before its result is read.
		assertTrue(child.isFinishing());
		// Robolectric does not pass results between activities, so receiveResult hands the parent
		// the child's intent, result code and data.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Picks a time in the picker a tap on the view opened. */
	private static void pickTime(Activity screen, int viewId, int hour, int minute) {
		// The click must open a TimePickerDialog, or the cast on the next line fails; button1 then
		// confirms the time.
		screen.findViewById(viewId).performClick();
		((TimePickerDialog) Phone.dialog()).updateTime(hour, minute);
		Flow.press(android.R.id.button1);
	}

	private String last(String prefix) {
		java.util.List<String> l = idu.getReceived(prefix);
		// Null when the Idu received no command with that prefix.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}
}
