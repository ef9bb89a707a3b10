package com.bravalin.farhodomotica;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.bravalin.farhodomotica.utils.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standins.Idu;
import standins.Phone;

/** Steps the tests share: start the app as the launcher does, open the screen a tap started, install. */
final class Flow {

	static BravalinApplication app() {
		return (BravalinApplication) RuntimeEnvironment.getApplication();
	}

	/** MainActivity launched as the launcher does, on the home Wi-Fi, with the disclaimer already accepted. */
	static MainActivity start() throws Exception {
		Phone.setWifi(app(), "127.0.0.5");
		Prefs.get(app()).edit().putBoolean("disclaimerAccepted", true).commit();
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** The screen that the last tap on {@code from} started, brought up with the intent it was given. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		try {
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Brings up a screen with the intent a tab bar gives it. */
	static <T extends Activity> T tab(Class<T> type, int moduleType) {
		return Robolectric.buildActivity(type, new Intent(app(), type).putExtra("ModuleType", moduleType)).setup().get();
	}

	/** Presses a button of the dialog on top of the screen (android.R.id.button1 = positive). */
	static void press(int button) {
		assertNotNull("no dialog", Phone.dialog());
		Phone.dialog().findViewById(button).performClick();
		Phone.waitFor(() -> false, 50);
	}

	static void waitFor(java.util.function.BooleanSupplier condition) {
		assertTrue("timed out", Phone.waitFor(condition, 60000));
	}

	static String screen(Activity a) {
		return Phone.screenText(a);
	}

	/** First run with the controller stand-in announcing itself: MainActivity > Settings > Communications > install. */
	static SettingsCommunications install(Idu idu) throws Exception {
		MainActivity main = start();
		waitFor(() -> screen(main).contains(main.getString(R.string.initial_installation_msg)));
		press(android.R.id.button1);
		SettingsCommunications comm = open(main);
		idu.announce();
		shadowOf(comm).clickMenuItem(R.id.menu_initial_installation);
		waitFor(() -> synchronizedWith(idu) && Phone.dialog() == null);
		return comm;
	}

	/** True once the app's database holds the controller's synchronisation counter. */
	static boolean synchronizedWith(Idu idu) {
		try (Cursor c = app().getDb().rawQuery("SELECT synchronizationId FROM General", null)) {
			return c.moveToFirst() && c.getInt(0) == idu.getSyncId();
		}
	}

	static int count(String sql) {
		try (Cursor c = app().getDb().rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
