package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.CameraEdition;
import com.bravalin.farhodomotica.camera.CameraSelectionList;
import com.bravalin.farhodomotica.camera.CameraTypeDialog;
import com.bravalin.farhodomotica.camera.EmailList;
import com.bravalin.farhodomotica.camera.MjpegCameraViewer;
import com.bravalin.farhodomotica.camera.MjpegView;
import com.bravalin.farhodomotica.camera.ProgAdvancedMenu;
import com.bravalin.farhodomotica.camera.ProgDaySelection;
import com.bravalin.farhodomotica.camera.WifiSelectionList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standins.Camera;
import standins.Idu;
import standins.Phone;

/** IP cameras (MJPEG, HTTP CGI) in Security (MainActivity > SecondaryTabBar 2111), against the Camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * The controller that every test talks to. It is stopped after each test.
	 */
	private final Idu idu = new Idu();
	private Camera cam, other;
	private final Flow.Security security = new Flow.Security();
	/**
	 * Viewers built by a test, kept so stopDevices can pause them and end their video threads.
	 */
	private final List<ActivityController<MjpegCameraViewer>> viewers = new ArrayList<>();

	@After
	public void stopDevices() {
		// Viewers are paused first so they close their streams while the cameras are still
		// running. The controller and cameras stop afterwards.
		for (ActivityController<MjpegCameraViewer> v : viewers) {
			v.pause();	// the viewer stops its video
		}
		idu.stop();
		for (Camera c : new Camera[] { cam, other }) {
			// A test may leave cam or other unset.
			if (c != null) {
				c.stop();
			}
		}
	}

	/**
	 * Two cameras can be discovered. Only the one with the factory password may be listed, moved
	 * to port 5007 with one reboot, and registered as camera 7 of zone 4 on the controller and in
	 * the DB.
	 */
	@Test
	public void addACameraFoundOnTheLan() throws Exception {
		other = new Camera("127.0.0.6", 8006);	// found first, but its password is not the factory one: skipped
		other.setPassword("s3cret");
		other.start();
		idu.addDiscoverableCamera(6, 8006);
		cam = new Camera("127.0.0.7", 8007);	// factory address; the controller has seen it on the LAN
		cam.start();
		idu.addDiscoverableCamera(7, 8007);
		Flow.install(idu);
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_add).performClick();
		SensorSelectionList types = Flow.open(conf);
		Flow.click(types, types.getString(R.string.sensor_camera));
		SensorZoneSelection zones = Flow.open(types);
		Flow.click(zones, "Z4");
		CameraTypeDialog type = Flow.open(zones);
		type.findViewById(R.id.b_camera_type_lan).performClick();
		// The type dialog's result is handed to the zone list by hand, because Robolectric does
		// not pass results between activities on its own.
		shadowOf(zones).receiveResult(type.getIntent(), shadowOf(type).getResultCode(), null);
		CameraSelectionList found = Flow.open(zones);
		// Waits until Cam7 is listed and no dialog is on top, so the Cam6 check below sees the
		// finished list.
		Flow.waitFor(() -> Flow.screen(found).contains("Cam7") && Phone.dialog() == null);
		assertFalse(Flow.screen(found).contains("Cam6"));

		Flow.click(found, "Cam7");
		Flow.skipWait(CameraSelectionList.class);	// the app waits 20 s for the camera to reboot
		// Uses peek, not get, so the started intent is left for Flow.open below.
		Flow.waitFor(() -> shadowOf(found).peekNextStartedActivity() != null);
		assertEquals("127.0.0.7", cam.getIp());
		assertEquals(5007, cam.getPort());
		assertEquals(1, cam.getReboots());
		assertTrue(cam.getReceived("/set_network.cgi").get(0).contains("&gateway=127.0.0.1&dns=127.0.0.1&port=5007&"));
		List<int[]> installed = idu.getCameras();
		assertEquals(1, installed.size());
		// Each installed entry is {camera, zone}, here camera 7 in zone 4.
		assertEquals(7, installed.get(0)[0]);
		assertEquals(4, installed.get(0)[1]);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE ipAddress='127.0.0.7' AND port=5007 AND associatedZone=4"));

		CameraEdition edit = Flow.open(found);
		Flow.waitFor(() -> !cam.getReceived("/get_params.cgi").isEmpty() && Phone.dialog() == null);
		assertEquals("Cam7", ((TextView) edit.findViewById(R.id.et_camera_name)).getText().toString());
		assertEquals(edit.getString(R.string.camera_activate_button),
				((TextView) edit.findViewById(R.id.b_act_desact_alarm)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// frames and the snapshot decoded as JPEG images
	public void watchLiveVideoMoveFlipInfraredAndSnapshot() throws Exception {
		MenuSelectSensor select = installedCamera();
		Flow.click(select, "Cam7");
		MjpegCameraViewer viewer = viewer(select);
		// At least three frames, exactly one open stream and a running playback thread show that
		// the video is really flowing.
		Flow.waitFor(() -> cam.getFramesSent() >= 3 && cam.getStreamsOpen() == 1 && playing() && Phone.dialog() == null);
		MjpegView video = Flow.find(viewer.getWindow().getDecorView(), MjpegView.class);
		assertTrue(video != null && video.getVisibility() == View.VISIBLE);

		viewer.findViewById(R.id.b_cv_flip).performClick();
		Flow.waitFor(() -> cam.getControl(5) == 1);
		// Each tap waits for the camera's reply to be taken in before the next command goes out.
		settle();
		viewer.findViewById(R.id.b_cv_mirror).performClick();
		Flow.waitFor(() -> cam.getControl(5) == 3);
		settle();
		viewer.findViewById(R.id.b_cv_ir_on).performClick();
		Flow.waitFor(() -> cam.isIrOn());
		settle();

		// Moving: the arrow pressed, then released
		View up = viewer.findViewById(R.id.b_cv_top);
		// The down and up events are sent separately because the move starts on press and stops on
		// release, which a click would not show.
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Flow.waitFor(() -> cam.getMotion().equals("up"));
		settle();
		up.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Flow.waitFor(() -> cam.getMotion().equals("stopped"));
		settle();
		viewer.findViewById(R.id.b_cv_horizontal_patrol).performClick();
		Flow.waitFor(() -> cam.getPatrol().equals("horizontal"));

		// Snapshot (storage permission granted), saved in the phone's storage
		shadowOf(Flow.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		viewer.findViewById(R.id.b_cv_snap_right).performClick();
		Flow.waitFor(() -> viewer.getString(R.string.camera_snapshot_stored).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, cam.getSnapshots());
		File[] saved = new File(Environment.getExternalStorageDirectory(), viewer.getString(R.string.app_name)).listFiles();
		assertTrue(saved.length == 1 && saved[0].getName().startsWith("Cam7") && saved[0].length() > 0);

		// Leaving the viewer closes the stream
		viewers.remove(0).pause();
		// Pausing must both close the camera's stream and end the playback thread.
		Flow.waitFor(() -> cam.getStreamsOpen() == 0 && !playing());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void armTheCameraFromTheViewerWithArmAllAndThroughItsZonesPresenceSensor() throws Exception {
		idu.setSensorState(211, 4, 1);	// the zone's presence sensor disarmed
		other = new Camera(8);	// a second camera in the zone, less sensitive
		other.setMotionSensitivity(3);
		other.start();
		idu.addCamera(8, 4);
		installCamera();
		Flow.ask(R.id.tb_pwd_act_sec);	// arming asks for the security PIN
		MenuSelectSensor select = syncedSelect();
		Flow.waitFor(() -> Flow.screen(select).contains("Cam8"));
		// Unarmed before the tap, so the later check proves that the viewer armed it.
		assertFalse(cam.isMotionArmed());

		// From the viewer: the camera and the zone's presence sensor
		Flow.click(select, "Cam7");
		MjpegCameraViewer viewer = viewer(select);
		Flow.waitFor(() -> cam.getStreamsOpen() == 1 && Phone.dialog() == null);
		TextView toggle = viewer.findViewById(R.id.b_cv_activate_alarm);
		assertEquals(viewer.getString(R.string.on), toggle.getText().toString());
		toggle.performClick();
		assertTrue(Flow.screen(viewer).contains(viewer.getString(R.string.security_pwd)));
		Flow.type("1234");
		Flow.waitFor(() -> cam.isMotionArmed() && idu.getSensorState(211, 4) == 2 && Phone.dialog() == null);
		assertEquals(viewer.getString(R.string.off), toggle.getText().toString());
		assertTrue(other.isMotionArmed());
		// Arming leaves Cam7 at sensitivity 5 while the other camera keeps the 3 it was given.
		assertEquals(5, cam.getMotionSensitivity());
		assertEquals(3, other.getMotionSensitivity());
		// Both cameras of zone 4 are marked as armed in the DB.
		assertEquals(2, Flow.count("SELECT count(*) FROM Camera WHERE alarmActivated=1"));

		// "Deactivate security in all zones" in Select: sensors and cameras
		MenuSelectSensor again = security.select();
		TextView all = again.findViewById(R.id.b_activate_presence_sensor);
		Flow.waitFor(() -> all.getText().toString().equals(again.getString(R.string.deactivate_sec_in_all_zones)));
		all.performClick();
		Flow.type("1234");
		Flow.waitFor(() -> !cam.isMotionArmed() && !other.isMotionArmed() && idu.getSensorState(211, 4) == 1 && Phone.dialog() == null);
		assertEquals(again.getString(R.string.activate_sec_in_all_zones), all.getText().toString());

		// Arming the zone's presence sensor arms its cameras
		Flow.click(again, again.getString(R.string.sensor_presence));
		SensorActivation presence = Flow.open(again);
		presence.findViewById(R.id.b_sensor_activate).performClick();
		Flow.type("1234");
		Flow.waitFor(() -> cam.isMotionArmed() && other.isMotionArmed() && idu.getSensorState(211, 4) == 2 && Phone.dialog() == null);
		assertEquals(2, Flow.count("SELECT count(*) FROM Camera WHERE alarmActivated=1"));
		assertEquals(3, other.getMotionSensitivity());
	}

	@Test
	public void editNameAlarmPasswordModeWifiEmailsAndSchedule() throws Exception {
		other = new Camera(8);	// a second camera in the same zone, less sensitive
		other.setMotionSensitivity(3);
		other.start();
		idu.addCamera(8, 4);
		cam = new Camera(7);
		cam.setSchedule(0, 0, 0, 0xFF000000L);	// set on the camera itself: Sundays 22:00-24:00
		cam.start();
		idu.addCamera(7, 4);
		Flow.install(idu);
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains("Cam7") && Flow.screen(select).contains("Cam8") && Phone.dialog() == null);
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_secod_tabbar_config_edit).performClick();
		SensorEditSelectionList list = Flow.open(conf);
		Flow.click(list, "Cam7");
		CameraEdition edit = Flow.open(list);
		Flow.waitFor(() -> !cam.getReceived("/get_params.cgi").isEmpty() && Phone.dialog() == null);
		assertEquals("127.0.0.1", cam.getFtp().get("svr"));	// the camera's pictures go to the controller
		assertEquals("1033", cam.getFtp().get("port"));

		// Name
		EditText name = edit.findViewById(R.id.et_camera_name);
		name.setText("Porch");
		// Sent as the keyboard's Done key, which is what saves the name.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Flow.waitFor(() -> cam.getAlias().equals("Porch") && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE name='Porch'"));

		// Alarm, with the zone's other camera and presence sensor; the camera keeps its schedule
		TextView alarm = edit.findViewById(R.id.b_act_desact_alarm);
		alarm.performClick();
		Flow.waitFor(() -> cam.isMotionArmed() && idu.getSensorState(211, 4) == 2 && Phone.dialog() == null);
		assertEquals(edit.getString(R.string.camera_deactivate_button), alarm.getText().toString());
		assertTrue(other.isMotionArmed());
		assertEquals(3, other.getMotionSensitivity());
		// Arming did not overwrite the Sunday schedule already set on the camera.
		assertEquals(0xFF000000L, cam.getSchedule(0)[2]);
		assertTrue(cam.isScheduleEnabled());

		// Password: old, new, repeat
		edit.findViewById(R.id.b_pwd).performClick();
		// The old password is typed empty, which matches this camera's current password.
		Flow.type("");
		Flow.type("s3cret");
		Flow.type("s3cret");
		Flow.waitFor(() -> "s3cret".equals(cam.getPassword()) && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE pwd='s3cret'"));

		// Outdoor mode
		edit.findViewById(R.id.b_change).performClick();
		choose(edit.getString(R.string.menu_cam_mode_outdoor));
		Flow.waitFor(() -> cam.getControl(3) == 2 && Phone.dialog() == null);

		// Wi-Fi: the networks the camera finds (WEP ones left out), one picked with its password
		edit.findViewById(R.id.b_wifi).performClick();
		WifiSelectionList wifi = Flow.open(edit);
		Flow.skipWait(WifiSelectionList.class);	// the app gives the camera 20 s to scan
		Flow.waitFor(() -> Flow.screen(wifi).contains("HomeNet") && Phone.dialog() == null);
		assertTrue(Flow.screen(wifi).contains("Guests") && !Flow.screen(wifi).contains("OldRouter"));
		Flow.click(wifi, "HomeNet");
		assertTrue(Flow.screen(wifi).contains(wifi.getString(R.string.camera_wifi_pwd)));
		Flow.type("wifi pass");
		Flow.waitFor(() -> wifi.isFinishing());
		Map<String, String> w = cam.getWifi();
		assertEquals("HomeNet", w.get("ssid"));
		assertEquals("wifi pass", w.get("wpa_psk"));
		assertEquals("4", w.get("encrypt"));
		// Joining the chosen network reboots the camera once.
		assertEquals(1, cam.getReboots());

		// Alert e-mails: Gmail sender and a recipient
		edit.findViewById(R.id.b_email).performClick();
		EmailList emails = Flow.open(edit);
		((EditText) emails.findViewById(R.id.et_sender)).setText("house.alerts@gmail.com");
		((EditText) emails.findViewById(R.id.et_sender_pwd)).setText("mail pwd");
		emails.findViewById(R.id.b_add_email).performClick();
		Flow.type("me@example.com");
		emails.findViewById(R.id.b_save).performClick();
		Flow.waitFor(() -> emails.isFinishing());
		Map<String, String> mail = cam.getMail();
		assertEquals("house.alerts@gmail.com", mail.get("user"));
		assertEquals("mail pwd", mail.get("pwd"));
		assertEquals("me@example.com", mail.get("receiver1"));
		assertEquals("smtp.gmail.com", mail.get("svr"));
		assertEquals(2, Flow.count("SELECT count(*) FROM CameraEmail WHERE associatedCamera='127.0.0.7'"));

		// Alarm schedule on Mondays: 00:00-01:00 and one more hour
		edit.findViewById(R.id.b_cam_schedule).performClick();
		ProgDaySelection days = Flow.open(edit);
		Flow.click(days, days.getString(R.string.monday));
		ProgAdvancedMenu program = Flow.open(days);
		program.findViewById(R.id.b_prog_adv_menu_plus).performClick();
		program.findViewById(R.id.b_prog_adv_save).performClick();
		Flow.waitFor(() -> program.isFinishing());
		assertEquals(0xFF, cam.getSchedule(1)[0]);	// Monday, 8 quarter-hours from 00:00
		assertEquals(0xFF000000L, cam.getSchedule(0)[2]);	// Sunday as it was
		assertTrue(cam.isMotionArmed());
		// Monday is day 0 in the DB but index 1 on the camera. The two one-hour blocks are stored
		// in minutes, 0-60 and 60-120.
		assertEquals(1, Flow.count("SELECT count(*) FROM CameraProgramDay WHERE dayOfWeek=0 AND block1Init=0 AND block1Finish=60"
				+ " AND block2Init=60 AND block2Finish=120"));
		edit.findViewById(R.id.b_cam_schedule).performClick();
		ProgDaySelection again = Flow.open(edit);
		// Reopening the schedule shows Monday as active, read back from what was saved.
		assertEquals(again.getString(R.string.prog_active),
				((TextView) Flow.row(again, again.getString(R.string.monday)).findViewById(R.id.tv_cam_prog_day_status)).getText().toString());
	}

	@Test
	public void deleteTheCameraFromTheControllerTheAppAndItsSettings() throws Exception {
		cam = new Camera(7);
		cam.setAlias("Porch");
		cam.setMotionArmed(true);
		cam.start();
		idu.addCamera(7, 4);
		Flow.install(idu);
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains("Porch") && Phone.dialog() == null);
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_rmv).performClick();
		SensorDeleteSelectionList list = Flow.open(conf);
		Flow.click(list, "Porch");
		Flow.press(android.R.id.button1);	// "Yes"
		// Waits for the factory reset and for the camera to be running again.
		Flow.waitFor(() -> cam.getFactoryResets() == 1 && cam.isRunning() && Phone.dialog() == null);
		assertTrue(idu.getCameras().isEmpty());
		assertEquals(0, Flow.count("SELECT count(*) FROM Camera"));
		assertFalse(Flow.screen(list).contains("Porch"));
		// The zone's presence sensor is still listed after its only camera is gone.
		assertTrue(Flow.screen(list).contains(list.getString(R.string.sensor_presence)));
		assertEquals("Cam7", cam.getAlias());	// factory settings
		assertFalse(cam.isMotionArmed());
	}

	@Test
	public void aWrongCameraPasswordIsAskedForAgain() throws Exception {
		cam = new Camera(7);
		cam.setPassword("s3cret");	// the app does not know it yet
		cam.start();
		idu.addCamera(7, 4);
		Flow.install(idu);

		// Select reads the new camera: wrong password, asked again, right one
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains(select.getString(R.string.camera_pwd)));
		Flow.type("wrong");
		// Two parameter reads so far, the second with "wrong", and the password prompt is showing
		// again.
		Flow.waitFor(() -> cam.getReceived("/get_params.cgi").size() == 2 && Flow.screen(select).contains(select.getString(R.string.camera_pwd)));
		Flow.type("s3cret");
		Flow.waitFor(() -> Flow.screen(select).contains("Cam7") && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE pwd='s3cret'"));

		// Changed on the camera since: the viewer asks for it, then shows the video
		cam.setPassword("n3w");
		Flow.click(select, "Cam7");
		MjpegCameraViewer viewer = viewer(select);
		Flow.waitFor(() -> Flow.screen(viewer).contains(viewer.getString(R.string.camera_pwd)));
		Flow.type("n3w");
		Flow.waitFor(() -> cam.getStreamsOpen() == 1 && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE pwd='n3w'"));

		// Changing the password in the edition: a wrong current password is asked again; new and repeat must match
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_secod_tabbar_config_edit).performClick();
		SensorEditSelectionList list = Flow.open(conf);
		Flow.click(list, "Cam7");
		CameraEdition edit = Flow.open(list);
		Flow.waitFor(() -> Phone.dialog() == null);
		edit.findViewById(R.id.b_pwd).performClick();
		// The current password is now n3w, so s3cret is refused and asked for again.
		Flow.type("s3cret");
		assertTrue(Flow.screen(edit).contains(edit.getString(R.string.camera_pwd)));
		Flow.type("n3w");
		Flow.type("one");
		Flow.type("other");
		// New and repeat differ. An error is shown, the camera keeps n3w, and no set_users request
		// is sent.
		assertTrue(Flow.screen(edit).contains(edit.getString(R.string.wrong_camera_pwd_msg)));
		assertEquals("n3w", cam.getPassword());
		assertTrue(cam.getReceived("/set_users.cgi").isEmpty());
	}

	@Test
	public void aCameraThatDoesNotAnswerCannotBeReached() throws Exception {
		cam = new Camera(7);	// switched off
		idu.addCamera(7, 4);
		Flow.install(idu);
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains(select.getString(R.string.impossible_conn_camera_msg)));
		// A camera that has not been read is listed as "[?]" followed by its address.
		assertTrue(Flow.screen(select).contains("[?] 127.0.0.7"));
		Flow.press(android.R.id.button1);

		// Read once it is on, then switched off: the viewer and the edition cannot reach it
		cam.start();
		MenuSelectSensor on = syncedSelect();
		// Stopped after Select has read it, so the viewer and the edition find a stored camera
		// they cannot reach.
		cam.stop();
		Flow.click(on, "Cam7");
		MjpegCameraViewer viewer = viewer(on);
		Flow.waitFor(() -> Flow.screen(viewer).contains(viewer.getString(R.string.impossible_conn_camera_msg)));
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_secod_tabbar_config_edit).performClick();
		SensorEditSelectionList list = Flow.open(conf);
		Flow.click(list, "Cam7");
		CameraEdition edit = Flow.open(list);
		Flow.waitFor(() -> Flow.screen(edit).contains(edit.getString(R.string.impossible_conn_camera_msg)));
	}

	// ------------------------------------------------------------------ helpers

	/** A camera installed in zone 4 (127.0.0.7:5007), the installation, then the Select tab once it has synced it. */
	private MenuSelectSensor installedCamera() throws Exception {
		installCamera();
		return syncedSelect();
	}

	/** A camera the controller has installed in zone 4, at 127.0.0.7:5007; then the app's installation. */
	private void installCamera() throws Exception {
		cam = new Camera(7);
		cam.start();
		idu.addCamera(7, 4);
		Flow.install(idu);
	}

	/** The Select tab once it has read the camera (name, state...) from the camera itself. */
	private MenuSelectSensor syncedSelect() throws Exception {
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains("Cam7") && Phone.dialog() == null);
		return select;
	}

	/** The viewer that a tap on a camera in Select started (kept to leave it at the end). */
	private MjpegCameraViewer viewer(MenuSelectSensor select) {
		// getNextStartedActivity consumes the started intent, so each tap's viewer can be built
		// only once.
		ActivityController<MjpegCameraViewer> c = Robolectric.buildActivity(MjpegCameraViewer.class,
				shadowOf(select).getNextStartedActivity()).setup();
		viewers.add(c);
		return c.get();
	}

	/** True while a video view's playback thread runs (reading and drawing the camera's frames). */
	private static boolean playing() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Any live thread with this name counts as playback.
			if (t.getName().equals("MjpegView") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/** A moment for the app to take in the camera's reply before the next tap. */
	private static void settle() {
		// The condition never holds, so this always waits the full 200.
		Phone.waitFor(() -> false, 200);
	}

	/** Picks an item of the menu (a list dialog) on top of the screen. */
	private static void choose(String item) {
		ListView items = ((AlertDialog) Phone.dialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(items).performItemClick(i);
				Phone.waitFor(() -> false, 50);
				return;
			}
		}
		// Fails the test when the menu lacks the item, instead of going on silently.
		throw new AssertionError("no item " + item);
	}

}
