package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.Prefs;

import java.util.Map;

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
		// Both settings are in place before the activity is built, so its first onCreate already
		// sees them. commit() writes the preference synchronously, where apply() would not.
		Phone.setWifi(app(), "127.0.0.5");
		Prefs.get(app()).edit().putBoolean("disclaimerAccepted", true).commit();
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** The screen that the last tap on {@code from} started, brought up with the intent it was given. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen can be opened once only. A second call for the same tap finds nothing and fails.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		try {
			// The cast is unchecked. If the caller's declared type differs from the started
			// component, the ClassCastException surfaces at the caller's assignment.
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			// The screen is built with the very intent it was started with, so its extras and the
			// request intent that back() matches are the real ones.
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
		// The condition is never true and the result is ignored. This only gives the click's
		// background work about 50 ms to run.
		Phone.waitFor(() -> false, 50);
	}

	static void waitFor(java.util.function.BooleanSupplier condition) {
		// Sixty seconds at most, then the test fails with "timed out".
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
		// The installation counts as done only when the database holds the controller's counter
		// and no progress or error dialog is left.
		waitFor(() -> synchronizedWith(idu) && Phone.dialog() == null);
		return comm;
	}

	/** True once the app's database holds the controller's synchronisation counter. */
	static boolean synchronizedWith(Idu idu) {
		try (Cursor c = app().getDb().rawQuery("SELECT synchronizationId FROM General", null)) {
			// An empty General table gives false; only the first row is compared.
			return c.moveToFirst() && c.getInt(0) == idu.getSyncId();
		}
	}

	static int count(String sql) {
		try (Cursor c = app().getDb().rawQuery(sql, null)) {
			// The result of moveToFirst is ignored, so an empty result makes getInt throw. This
			// suits aggregates like count(*), which always give one row.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** Types into the field of the dialog on top of the screen and presses its positive button. */
	static void type(String text) {
		// This throws if no dialog is showing. The field used is the first EditText in depth-first
		// order.
		find(Phone.dialog().getWindow().getDecorView(), EditText.class).setText(text);
		press(android.R.id.button1);
	}

	/** The first view of a type in a view's tree, or null. */
	static <T extends View> T find(View v, Class<T> type) {
		// Pre-order depth-first: the view itself is checked before its children, and the first
		// match wins.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** MainActivity > Settings > Passwords: switches one "ask for the password" toggle. */
	static void ask(int toggle) throws Exception {
		MainActivity main = start();
		waitFor(() -> Phone.dialog() == null);
		// Position 6 of MainActivity's list is taken as Settings; a reordered menu breaks this
		// step.
		shadowOf(main.getListView()).performItemClick(6);
		Settings settings = open(main);
		settings.findViewById(R.id.b_settinsg_pwd).performClick();
		SettingsPasswords passwords = open(settings);
		passwords.findViewById(toggle).performClick();
	}

	/** Taps the row of a list that shows the text. */
	static void click(ListActivity a, String text) {
		ListView list = a.getListView();
		// getPositionForView turns the laid-out child back into its adapter position, which
		// differs from the child index once the list scrolls.
		shadowOf(list).performItemClick(list.getPositionForView(row(a, text)));
		Phone.waitFor(() -> false, 50);
	}

	static View row(ListActivity a, String text) {
		ListView list = a.getListView();
		// Only rows currently laid out are searched; a row scrolled out of view is reported as
		// missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			// The trailing "\n" anchors the match to the end of one TextView's text, so "Z1" does
			// not match a row showing "Z10".
			if (texts(list.getChildAt(i)).contains(text + "\n")) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + screen(a));
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			// Each TextView's text is followed by a newline, in tree order. For example, a row
			// with "Garden" and "Z4" gives "Garden\nZ4\n".
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Cuts short a fixed wait (Thread.sleep) of the app's background work in the given class. */
	static void skipWait(Class<?> in) {
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] st = t.getValue();
				// Only threads blocked in Thread.sleep are taken, and they need a caller frame
				// below it. startsWith also catches nested and anonymous classes such as
				// WifiSelectionList$1.
				if (st.length > 1 && st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().equals("sleep")) {
					for (StackTraceElement f : st) {
						if (f.getClassName().startsWith(in.getName())) {
							// Only the first matching thread is interrupted. The wait repeats
							// until one is found, so calling this before the app starts sleeping
							// is fine.
							t.getKey().interrupt();
							return true;
						}
					}
				}
			}
			return false;
		});
	}

	/** MainActivity > Security, opened once: the SecondaryTabBar with ModuleType 2111, and its tabs as it gives them. */
	static final class Security {

		private SecondaryTabBar bar;

		/**
		 * The bar is opened and checked once per Security; later tabs reuse it, so MainActivity is
		 * not started again.
		 */
		private SecondaryTabBar bar() throws Exception {
			if (bar == null) {
				MainActivity main = start();
				waitFor(() -> Phone.dialog() == null);
				shadowOf(main.getListView()).performItemClick(5);
				bar = open(main);
				assertEquals(2111, bar.getIntent().getIntExtra("ModuleType", -1));
				assertEquals(bar.getString(R.string.security_title), text(bar, R.id.textTitle));
			}
			return bar;
		}

		/** The Select tab (no extras). */
		MenuSelectSensor select() throws Exception {
			// The Select tab gets the bar as its context and no ModuleType extra.
			return Robolectric.buildActivity(MenuSelectSensor.class, new Intent(bar(), MenuSelectSensor.class)).setup().get();
		}

		/** The Configure tab. */
		SecTabBarConfigureMenu configure() throws Exception {
			// Called only so the bar is opened and checked first. The tab itself is built apart
			// from it.
			bar();
			return tab(SecTabBarConfigureMenu.class, 2111);
		}
	}
}
