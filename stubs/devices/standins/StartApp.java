/*
 * The start command: MainActivity launched under Robolectric (the app's host here) as the launcher would,
 * with the controller stand-in (Idu) on 127.0.0.1. It prints what each screen shows and saves PNGs of them in
 * target/: the first run (disclaimer, main menu, the offer to install), the initial installation from
 * Settings > Communications, and a second start that finds the installation.
 * Run it with the README's start command (mvn test -Dtest=StartApp).
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.SettingsCommunications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Idu idu = new Idu();
		try {
			Phone.setWifi(RuntimeEnvironment.getApplication(), "127.0.0.5");
			MainActivity main = launch();
			show(main, "1-disclaimer");

			// First run: accept the disclaimer; with no installation the app offers to install
			((CheckBox) Phone.dialog().findViewById(R.id.checkBox)).performClick();
			((Button) Phone.dialog().findViewById(R.id.bAccept)).performClick();
			Phone.waitFor(() -> Phone.dialog() != null, 20000);
			show(main, "2-main");

			// Settings > Communications > initial installation, with the controller announcing itself
			Phone.dialog().findViewById(android.R.id.button1).performClick();
			Phone.waitFor(() -> false, 50);
			Intent next = shadowOf(main).getNextStartedActivity();
			SettingsCommunications comm = Robolectric.buildActivity(SettingsCommunications.class, next).setup().get();
			idu.announce();
			shadowOf(comm).clickMenuItem(R.id.menu_initial_installation);
			Phone.waitFor(() -> idu.getReceived("OPS43").size() > 0 && Phone.dialog() == null, 60000);
			show(comm, "3-installed");

			// Second start: the connection is restored from the installation and checked with the controller
			MainActivity again = launch();
			Phone.waitFor(() -> !Phone.screenText(again).contains(again.getString(R.string.connecting_bravalin)), 30000);
			show(again, "4-main-installed");
		} finally {
			idu.stop();
		}
	}

	private static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private static void show(Activity activity, String name) throws Exception {
		Phone.waitFor(() -> false, 200);
		System.out.println("===== screen " + name + " =====");
		System.out.print(Phone.screenText(activity));
		Phone.savePng(activity.getWindow().getDecorView(), new File("target/screen-" + name + ".png"));
		if (Phone.dialog() != null) {
			Phone.savePng(Phone.dialog().getWindow().getDecorView(), new File("target/screen-" + name + "-dialog.png"));
		}
		System.out.println("(saved target/screen-" + name + "*.png)");
	}
}
