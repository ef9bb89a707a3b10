/*
 * The start command: MainActivity launched under Robolectric (the app's host here) as the launcher would,
 * with the controller stand-in on 127.0.0.1. It prints what each screen shows and saves PNGs of them in target/.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setWifi(RuntimeEnvironment.getApplication(), "127.0.0.5");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		MainActivity main = controller.get();
		show(main, "1-disclaimer");

		// First run: accept the disclaimer
		((CheckBox) Phone.dialog().findViewById(R.id.checkBox)).performClick();
		((Button) Phone.dialog().findViewById(R.id.bAccept)).performClick();
		Phone.waitFor(() -> Phone.dialog() != null, 20000);
		show(main, "2-main");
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
