/*
 * Robolectric tests of the start screen: the first run's disclaimer, the screen and ModuleType
 * extra each menu row starts, and the upgrade of a first-version database. Both tests build
 * MainActivity with setup() and then poll Phone.screenText until the initial installation message
 * shows, since no Idu runs here and nothing has been installed.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bravalin.farhodomotica.utils.Prefs;

import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstRunShowsDisclaimerThenMenuOpensEachScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.screenText(main).contains(main.getString(R.string.disclaimer_title)));
		((CheckBox) Phone.dialog().findViewById(R.id.checkBox)).performClick();
		((Button) Phone.dialog().findViewById(R.id.bAccept)).performClick();

		// No installation yet: the start leads to Settings > Communications
		assertTrue(Phone.waitFor(() -> Phone.screenText(main).contains(main.getString(R.string.initial_installation_msg)), 10000));
		// The positive button should start Settings > Communications; the wait on a condition that
		// never holds is a fixed 50 ms pause before the started activity is read.
		Phone.dialog().findViewById(android.R.id.button1).performClick();
		Phone.waitFor(() -> false, 50);
		assertEquals(SettingsCommunications.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Class<?>[] screens = { TabBar.class, TabBar.class, TabBar.class, TabBar.class, SecondaryTabBar.class,
				SecondaryTabBar.class, Settings.class, HelpActivity.class };
		// Expected extras for menu rows 0 to 7 in order; -1 is also the getIntExtra default, so
		// Settings and Help may carry no extra at all.
		int[] types = { 201, 202, 199, 200, 203, 2111, -1, -1 };
		ListView list = main.getListView();
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(types[i], started.getIntExtra("ModuleType", -1));
		}

		// The disclaimer is not shown again
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.waitFor(() -> false, 100);
		// A dialog may still be up on the second start, so the check only requires that it is not
		// the disclaimer.
		assertTrue(Phone.dialog() == null || !Phone.screenText(again).contains(main.getString(R.string.disclaimer_title)));
	}

	@Test
	public void aDatabaseOfTheFirstVersionIsUpgraded() {
		BravalinApplication app = (BravalinApplication) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getDb();
		// Rebuilds a first-version layout: six tables and three General columns are dropped and
		// the version set to 1. The database is then closed, so the start must reopen and upgrade
		// it.
		for (String table : new String[] { "Camera", "CameraEmail", "CameraProgram", "CameraProgramDay", "RejectedCamera", "NotifDB" })
			db.execSQL("DROP TABLE " + table);
		for (String column : new String[] { "mainGateway", "mainMask", "nodeServerToUse" })
			db.execSQL("ALTER TABLE General DROP COLUMN " + column);
		db.setVersion(1);
		db.close();

		// The start reads the installation from the database, which upgrades it
		Prefs.get(app).edit().putBoolean("disclaimerAccepted", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.waitFor(() -> Phone.screenText(main).contains(main.getString(R.string.initial_installation_msg)), 10000));
		assertTrue(app.openDatabase());
		// The upgrade must take the version from 1 to 6.
		assertEquals(6, app.getDb().getVersion());
		// The query throws if CameraEmail or its type and password columns are missing, so closing
		// it without error shows the upgrade recreated them.
		app.getDb().query("CameraEmail", new String[] { "type", "password" }, null, null, null, null, null).close();
	}
}
