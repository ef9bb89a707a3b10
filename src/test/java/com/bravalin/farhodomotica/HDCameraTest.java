package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.CameraEdition;
import com.bravalin.farhodomotica.camera.CameraPasswordDialog;
import com.bravalin.farhodomotica.camera.CameraTypeDialog;
import com.bravalin.farhodomotica.camera.CameraTypeQRDialog;
import com.bravalin.farhodomotica.camera.HDCameraViewer;
import com.bravalin.farhodomotica.camera.WifiSelectionList;
import com.bravalin.farhodomotica.camera.camGetQRcode;
import com.bravalin.farhodomotica.fos_playview.VideoSurfaceView;
import com.bravalin.farhodomotica.fos_utils.Global;
import com.daltavia.sdk.DevInfo;
import com.daltavia.sdk.DevSystemTime;
import com.daltavia.sdk.FTPConfig;
import com.daltavia.sdk.FosSdkJNI;
import com.daltavia.sdk.IPInfo;
import com.daltavia.sdk.MotionDetectConfig1;
import com.daltavia.sdk.PushConfig;
import com.daltavia.sdk.SnapConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * HD cameras in Security (MainActivity > SecondaryTabBar 2111): the vendor SDK stand-in (FosSdkJNI) and the Camera
 * stand-in answering CGIProxy at 127.0.0.9:88, one camera behind both.
 */
@RunWith(RobolectricTestRunner.class)
public class HDCameraTest {

	private static final String UID = "FCHDCAM9ABCDEFGHIJKLMNOP";	// 24 characters, as printed on the camera
	/**
	 * Same length as UID, so it is a well-formed code, but no running camera has it unless one is
	 * created for it.
	 */
	private static final String UID10 = "FCHDCAM0ABCDEFGHIJKLMNOP";

	private final Idu idu = new Idu();
	private Camera cam, other;
	private final Flow.Security security = new Flow.Security();
	/**
	 * Set by byUid; back(zones, add) hands camGetQRcode's result to this screen.
	 */
	private SensorZoneSelection zones;	// where the camera is being added
	private final List<ActivityController<HDCameraViewer>> viewers = new ArrayList<>();

	@After
	public void stopDevices() {
		for (ActivityController<HDCameraViewer> v : viewers) {
			// Viewers are paused before the devices stop, so they leave the camera while it still
			// answers.
			v.pause();	// the viewer stops its video and leaves the camera
		}
		idu.stop();
		for (Camera c : new Camera[] { cam, other }) {
			if (c != null) {
				c.stop();
			}
		}
		FosSdkJNI.clearCameras();
	}

	@Test
	public void addAnHdCameraByItsUid() throws Exception {
		cam = hdCamera("127.0.0.9", UID, "Garden", "s3cret!");	// on the LAN, not known to the controller yet
		Flow.install(idu);
		camGetQRcode add = byUid();
		uid(add, UID);
		CameraPasswordDialog password = password(add, "s3cret!");
		assertTrue(Flow.screen(password).contains(password.getString(R.string.camera_pwd) + " [" + UID + "]"));
		// camGetQRcode finishes by itself once the password is accepted. Its result is then
		// delivered by hand.
		Flow.waitFor(() -> add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		back(zones, add);
		assertEquals(zones.getString(R.string.op_success), ShadowToast.getTextOfLatestToast());

		// The controller and the app have it in zone 4, as an HD camera (port 88, UID, firmware "HD")
		List<int[]> installed = idu.getCameras();
		assertEquals(1, installed.size());
		assertEquals(9, installed.get(0)[0]);
		assertEquals(4, installed.get(0)[1]);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE name='Garden' AND ipAddress='127.0.0.9' AND port=88"
				+ " AND webVersion='" + UID + "' AND systemFirmware='HD' AND deviceId='FC1608P' AND pwd='s3cret!'"
				+ " AND associatedZone=4 AND alarmActivated=0"));
		// The camera now sends its alarm pictures to the controller by FTP; the vendor's push is off
		FTPConfig ftp = new FTPConfig();
		PushConfig push = new PushConfig();
		// This is false if the login or any of the calls fails, so the configs below are filled
		// only when it is true.
		assertTrue(sdk(UID, "s3cret!", h -> FosSdkJNI.GetFtpConfig(h, 0, ftp), h -> FosSdkJNI.GetPushConfig(h, 0, push)));
		// ftpAddr comes URL-encoded and is decoded before comparison.
		assertEquals("ftp://127.0.0.1/", URLDecoder.decode(ftp.ftpAddr, "UTF-8"));
		assertEquals(1033, ftp.ftpPort);
		assertEquals(0, push.isEnable);

		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains("Garden") && Phone.dialog() == null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// frames and the snapshot as images
	public void watchLiveVideoAndTakeASnapshot() throws Exception {
		installHdCamera();
		MenuSelectSensor select = syncedSelect();
		Flow.click(select, "Garden");
		HDCameraViewer viewer = viewer(select);
		VideoSurfaceView video = viewer.findViewById(R.id.live_surface_view);
		Flow.waitFor(() -> frame(video) != null && Phone.dialog() == null);
		Bitmap frame = frame(video);
		assertEquals(160, frame.getWidth());	// the SDK's blank frames, drawn by the view's thread
		assertEquals(90, frame.getHeight());
		// (80, 45) is the centre pixel of the 160 × 90 frame.
		assertEquals(Color.BLACK, frame.getPixel(80, 45));
		assertTrue(drawing() && Global.isReceiveData && Global.OPEN_VIDEO_STATE == 0);
		assertTrue(viewer.findViewById(R.id.btn_snapshot).isEnabled());
		assertEquals(viewer.getString(R.string.activate), Flow.text(viewer, R.id.btn_togglesecurity));

		// Snapshot, saved in the phone's storage; the first one also sets the camera up for the installation
		shadowOf(Flow.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		viewer.findViewById(R.id.btn_snapshot).performClick();
		Flow.waitFor(() -> ShadowToast.showedToast(viewer.getString(R.string.camera_snapshot_stored))
				&& viewer.findViewById(R.id.btn_snapshot).isEnabled());
		File[] saved = new File(Environment.getExternalStorageDirectory(), viewer.getString(R.string.app_name)).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("Garden"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// Bytes are signed in Java, so they are masked before being compared with the JPEG start
		// marker FF D8.
		assertTrue((jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
		assertEquals(160, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());	// a picture, though 512 KiB long
		assertFalse(ShadowToast.showedToast(viewer.getString(R.string.camera_snapshot_error)));
		FTPConfig ftp = new FTPConfig();
		SnapConfig snap = new SnapConfig();
		DevSystemTime time = new DevSystemTime();
		// The password is empty because installHdCamera creates the camera with no password.
		assertTrue(sdk(UID, "", h -> FosSdkJNI.GetFtpConfig(h, 0, ftp), h -> FosSdkJNI.GetSnapConfig(h, 0, snap),
				h -> FosSdkJNI.GetSystemTime(h, 0, time)));
		assertEquals("ftp://127.0.0.1/", URLDecoder.decode(ftp.ftpAddr, "UTF-8"));
		assertEquals(2, snap.saveLocation);
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1. The check fails if the test runs across
		// midnight.
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
				time.year + "-" + time.mon + "-" + time.day);	// the camera's clock set to today

		// Leaving the viewer stops the video
		viewers.remove(0).pause();
		Flow.waitFor(() -> !drawing() && !Global.isReceiveData);
	}

	@Test
	public void armTheHdCameraFromTheViewerAndDisarmAll() throws Exception {
		idu.setSensorState(211, 4, 1);	// the zone's presence sensor disarmed
		installHdCamera();
		Flow.ask(R.id.tb_pwd_act_sec);	// arming asks for the security PIN
		MenuSelectSensor select = syncedSelect();

		Flow.click(select, "Garden");
		HDCameraViewer viewer = viewer(select);
		Flow.waitFor(() -> drawing() && Phone.dialog() == null);
		viewer.findViewById(R.id.btn_togglesecurity).performClick();
		assertTrue(Flow.screen(viewer).contains(viewer.getString(R.string.security_pwd)));
		Flow.type("1234");
		// clock(50) runs first on every poll and moves the main looper 50 ms on, so the app's
		// delayed arming of the zone can run. It always returns true.
		until(viewer, () -> clock(50) && motion(UID, "").isEnable == 1 && idu.getSensorState(211, 4) == 2 && Phone.dialog() == null);
		assertEquals(viewer.getString(R.string.deactivate), Flow.text(viewer, R.id.btn_togglesecurity));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.iv_segstate).getVisibility());
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE alarmActivated=1"));
		// Removed so @After does not pause it again.
		viewers.remove(0).pause();

		// "Deactivate security in all zones" in Select: the zone's sensor and the HD camera
		MenuSelectSensor again = security.select();
		TextView all = again.findViewById(R.id.b_activate_presence_sensor);
		// The label changes only once Select has read that something is armed, so the tap waits
		// for it.
		Flow.waitFor(() -> all.getText().toString().equals(again.getString(R.string.deactivate_sec_in_all_zones)));
		all.performClick();
		Flow.type("1234");
		Flow.waitFor(() -> motion(UID, "").isEnable == 0 && idu.getSensorState(211, 4) == 1 && Phone.dialog() == null);
		assertEquals(again.getString(R.string.activate_sec_in_all_zones), all.getText().toString());
		assertEquals(0, Flow.count("SELECT count(*) FROM Camera WHERE alarmActivated=1"));
	}

	@Test
	public void editNameRingInfoPasswordAndWifiThenDelete() throws Exception {
		installHdCamera();
		syncedSelect();
		CameraEdition edit = edition("Garden");
		View ring = edit.findViewById(R.id.b_ring);
		Flow.waitFor(() -> ring.getVisibility() == View.VISIBLE && Phone.dialog() == null);	// it does not ring yet
		for (int hidden : new int[] { R.id.b_email, R.id.b_change, R.id.b_cam_schedule, R.id.b_ringno }) {
			assertEquals(View.GONE, edit.findViewById(hidden).getVisibility());
		}

		// Name (CGIProxy setDevName)
		EditText name = edit.findViewById(R.id.et_camera_name);
		name.setText("Porch");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		DevInfo dev = new DevInfo();
		Flow.waitFor(() -> sdk(UID, "", h -> FosSdkJNI.GetDevInfo(h, 0, dev)) && dev.devName.equals("Porch") && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE name='Porch'"));

		// Ring on alarms (SDK motion detection linkage)
		ring.performClick();
		assertEquals("[*] RING ON", ShadowToast.getTextOfLatestToast());
		// Only the lowest bit of linkage is checked, as the ring flag; the other bits are left as
		// the camera has them.
		assertEquals(1, motion(UID, "").linkage % 2);
		Flow.waitFor(() -> edit.findViewById(R.id.b_ringno).getVisibility() == View.VISIBLE);

		// Info: the camera set up for the installation, with a fixed IP and the controller's gateway
		edit.findViewById(R.id.b_info).performClick();
		assertEquals("Updated!", ShadowToast.getTextOfLatestToast());
		assertTrue(Flow.screen(edit).contains(String.format(edit.getString(R.string.camera_info_data), "127.0.0.9", 88)));
		IPInfo ip = new IPInfo();
		assertTrue(sdk(UID, "", h -> FosSdkJNI.GetIpInfo(h, 0, ip)));
		assertEquals(0, ip.isDHCP);
		assertEquals("127.0.0.1", ip.gate);
		assertEquals("127.0.0.9", ip.ip);
		Flow.press(android.R.id.button1);

		// Password (CGIProxy changePassword): old, new, repeat; the SDK logs in with the new one
		edit.findViewById(R.id.b_pwd).performClick();
		// The old password is empty, as the camera was created with none.
		Flow.type("");
		Flow.type("n3wpass");
		Flow.type("n3wpass");
		Flow.waitFor(() -> sdk(UID, "n3wpass") && Phone.dialog() == null);
		// The old, empty password must no longer log in.
		assertFalse(sdk(UID, ""));
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE pwd='n3wpass'"));

		// Wi-Fi (CGIProxy refreshWifiList, getWifiList, setWifiSetting, rebootSystem)
		edit.findViewById(R.id.b_wifi).performClick();
		WifiSelectionList wifi = Flow.open(edit);
		Flow.skipWait(WifiSelectionList.class);	// the app gives the camera 20 s to scan
		Flow.waitFor(() -> Flow.screen(wifi).contains("HomeNet") && Phone.dialog() == null);
		assertTrue(Flow.screen(wifi).contains("Guests"));
		Flow.click(wifi, "HomeNet");
		assertTrue(Flow.screen(wifi).contains(wifi.getString(R.string.camera_wifi_pwd)));
		Flow.type("wifi pass");
		Flow.waitFor(() -> wifi.isFinishing());
		Map<String, String> w = cam.getWifi();
		assertEquals("HomeNet", w.get("ssid"));
		assertEquals("wifi pass", w.get("wpa_psk"));
		assertEquals("4", w.get("encrypt"));
		assertEquals("1", w.get("enable"));
		assertEquals(1, cam.getReboots());

		// Delete: the controller and the app forget it; the camera goes back to its factory settings (CGIProxy)
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_rmv).performClick();
		SensorDeleteSelectionList list = Flow.open(conf);
		Flow.click(list, "Porch");
		Flow.press(android.R.id.button1);	// "Yes"
		Flow.waitFor(() -> cam.getFactoryResets() == 1 && cam.isRunning() && Phone.dialog() == null);
		assertTrue(idu.getCameras().isEmpty());
		assertEquals(0, Flow.count("SELECT count(*) FROM Camera"));
		assertFalse(Flow.screen(list).contains("Porch"));
		DevInfo factory = new DevInfo();
		assertTrue(sdk(UID, "", h -> FosSdkJNI.GetDevInfo(h, 0, factory)));
		// After the reset the camera has the name and Wi-Fi off it was created with, not the
		// "Porch" the app set.
		assertEquals("Garden", factory.devName);
		assertEquals("0", cam.getWifi().get("enable"));
	}

	@Test
	public void aWrongCameraPasswordIsAskedForAgain() throws Exception {
		other = hdCamera("127.0.0.10", UID10, "Porch", "0ther!");	// the controller has it; the app reads it first
		// The camera at .10 is known to the controller but not to the app, so Select reads it and
		// asks for its password.
		idu.addCamera(10, 4);
		cam = hdCamera("127.0.0.9", UID, "Garden", "s3cret!");
		Flow.install(idu);

		// Select reads the new camera: it is HD, its password is asked, wrong, asked again
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains(select.getString(R.string.camera_pwd)));
		Dialog asked = Phone.dialog();
		Flow.type("wrong");
		// Comparing with the first dialog makes sure the password was asked a second time, not
		// that the first dialog is still open.
		Flow.waitFor(() -> Phone.dialog() != asked && Flow.screen(select).contains(select.getString(R.string.camera_pwd)));
		Flow.type("0ther!");
		Flow.waitFor(() -> Flow.screen(select).contains("Porch") && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE pwd='0ther!' AND port=88 AND webVersion='" + UID10 + "'"));

		// Adding one by its UID: a wrong password is asked again
		camGetQRcode add = byUid();
		uid(add, UID);
		password(add, "wrong!");
		password(add, "s3cret!");	// asked again
		Flow.waitFor(() -> add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE pwd='s3cret!' AND webVersion='" + UID + "'"));

		// Deleting it once its password was changed on the camera itself: the factory reset asks for it
		assertTrue(sdk(UID, "s3cret!", h -> FosSdkJNI.ChangePassword(h, 0, "admin", "s3cret!", "changed")));
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_rmv).performClick();
		SensorDeleteSelectionList list = Flow.open(conf);
		Flow.click(list, "Garden");
		Flow.press(android.R.id.button1);	// "Yes"
		Flow.waitFor(() -> Flow.screen(list).contains(list.getString(R.string.camera_pwd)));
		assertEquals(0, cam.getFactoryResets());
		Flow.type("changed");
		Flow.waitFor(() -> cam.getFactoryResets() == 1 && cam.isRunning() && Phone.dialog() == null);
		// After the reset the camera has the password it was created with.
		assertTrue(sdk(UID, "s3cret!"));	// its factory password
		// Only the camera at .10 is left with the controller.
		assertEquals(1, idu.getCameras().size());
	}

	@Test
	public void aUidOfTheWrongLengthOrACameraThatDoesNotAnswer() throws Exception {
		installHdCamera();
		MenuSelectSensor select = syncedSelect();

		// The code must have 24 characters; a camera that does not answer is not added
		camGetQRcode add = byUid();
		CameraTypeQRDialog code = Flow.open(add);
		EditText uid = code.findViewById(R.id.et_uid);
		View ok = code.findViewById(R.id.btn_ok);
		uid.setText(UID.substring(1));
		assertFalse(ok.isEnabled());
		uid.setText(UID + "Q");
		assertFalse(ok.isEnabled());
		// A well-formed code, but no camera with it is running.
		uid.setText(UID10);	// no such camera here
		assertTrue(ok.isEnabled());
		ok.performClick();
		back(add, code);
		password(add, "whatever");
		Flow.waitFor(() -> Flow.screen(add).contains(add.getString(R.string.impossible_conn_camera_msg)));
		Flow.press(android.R.id.button1);
		assertTrue(add.isFinishing());
		// A camera that does not answer is added neither to the controller nor to the database.
		assertEquals(1, idu.getCameras().size());
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera"));

		// The installed camera switched off: neither the viewer nor the edition reach it
		cam.stop();
		FosSdkJNI.clearCameras();
		Flow.click(select, "Garden");
		HDCameraViewer viewer = viewer(select);
		Flow.waitFor(() -> Flow.screen(viewer).contains(viewer.getString(R.string.camera_no_conex_body)));
		assertFalse(viewer.findViewById(R.id.btn_snapshot).isEnabled());
		CameraEdition edit = edition("Garden");
		Flow.waitFor(() -> Phone.dialog() == null);
		EditText name = edit.findViewById(R.id.et_camera_name);
		name.setText("Porch");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Flow.waitFor(() -> Flow.screen(edit).contains(edit.getString(R.string.impossible_conn_camera_msg)));
		// The name stays unchanged in the database when the camera cannot be reached.
		assertEquals(0, Flow.count("SELECT count(*) FROM Camera WHERE name='Porch'"));
	}

	// ------------------------------------------------------------------ helpers

	/** An HD camera switched on at this address, port 88 (CGIProxy), known to the vendor SDK by its UID. */
	private static Camera hdCamera(String ip, String uid, String name, String password) throws Exception {
		Camera c = new Camera(ip, 88).hd(uid, name, password);
		c.start();
		return c;
	}

	/** An HD camera (factory password: none) that the controller has in zone 4 as camera 9; then the installation. */
	private void installHdCamera() throws Exception {
		cam = hdCamera("127.0.0.9", UID, "Garden", "");
		idu.addCamera(9, 4);
		Flow.install(idu);
	}

	/** The Select tab once it has read the camera: nothing answers at 127.0.0.9:5009, so it is HD, read by the SDK. */
	private MenuSelectSensor syncedSelect() throws Exception {
		MenuSelectSensor select = security.select();
		Flow.waitFor(() -> Flow.screen(select).contains("Garden") && Phone.dialog() == null);
		assertEquals(1, Flow.count("SELECT count(*) FROM Camera WHERE port=88 AND webVersion='" + UID + "' AND systemFirmware='HD'"));
		return select;
	}

	/** Configure > Add > camera > zone Z4 > "HD camera (code)": the screen that adds a camera by its UID. */
	private camGetQRcode byUid() throws Exception {
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_second_tabbar_config_add).performClick();
		SensorSelectionList types = Flow.open(conf);
		Flow.click(types, types.getString(R.string.sensor_camera));
		zones = Flow.open(types);
		Flow.click(zones, "Z4");
		CameraTypeDialog type = Flow.open(zones);
		type.findViewById(R.id.b_camera_type_qr).performClick();
		back(zones, type);
		return Flow.open(zones);
	}

	/** The code typed in camGetQRcode's UID screen, confirmed and handed back. */
	private static void uid(camGetQRcode add, String uid) {
		CameraTypeQRDialog code = Flow.open(add);
		((EditText) code.findViewById(R.id.et_uid)).setText(uid);
		code.findViewById(R.id.btn_ok).performClick();
		back(add, code);
	}

	/** The camera password screen camGetQRcode opens: the password typed, confirmed and handed back. */
	private static CameraPasswordDialog password(camGetQRcode add, String typed) {
		// peek leaves the intent in the queue for Flow.open. The password screen is started only
		// after camGetQRcode's background work, hence the wait.
		Flow.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
		CameraPasswordDialog password = Flow.open(add);
		((EditText) password.findViewById(R.id.et_password)).setText(typed);
		password.findViewById(R.id.btn_ok).performClick();
		back(add, password);
		return password;
	}

	/** Configure > Edit > the camera. */
	private CameraEdition edition(String name) throws Exception {
		SecTabBarConfigureMenu conf = security.configure();
		conf.findViewById(R.id.b_secod_tabbar_config_edit).performClick();
		SensorEditSelectionList list = Flow.open(conf);
		Flow.click(list, name);
		return Flow.open(list);
	}

	interface SdkCall {
		int run(int handle);
	}

	/** Logs in to a camera through the vendor SDK, as any SDK client would, and makes the calls: true if all answer 0. */
	private static boolean sdk(String uid, String password, SdkCall... calls) {
		// The handle is released in finally, so a failed login or call does not leave it open.
		int h = FosSdkJNI.Create("", uid, "admin", password, 88, 88, 0, 0);
		try {
			if (FosSdkJNI.Login(h, -1, 0) != 0) {
				return false;
			}
			for (SdkCall c : calls) {
				// The calls stop at the first non-zero answer; the later calls are not made.
				if (c.run(h) != 0) {
					return false;
				}
			}
			return true;
		} finally {
			FosSdkJNI.Release(h);
		}
	}

	/** The camera's motion detection settings as the SDK gives them. */
	private static MotionDetectConfig1 motion(String uid, String password) {
		MotionDetectConfig1 m = new MotionDetectConfig1();
		assertTrue(sdk(uid, password, h -> FosSdkJNI.GetMotionDetectConfig1(h, 0, m)));
		return m;
	}

	/** The last video frame the view took from the SDK (Robolectric's surfaces give no canvas to draw on). */
	private static Bitmap frame(VideoSurfaceView view) {
		try {
			// mVideoBitmap is read by reflection, so renaming that private field breaks this
			// helper.
			Field f = VideoSurfaceView.class.getDeclaredField("mVideoBitmap");
			f.setAccessible(true);
			return (Bitmap) f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** True while the video view's thread runs. */
	private static boolean drawing() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The view's thread is found by its name "VideoSurfaceView".
			if (t.getName().equals("VideoSurfaceView") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/** Lets the phone's clock run on (the app arms the zone 100 ms after the camera): true, to use inside a wait. */
	private static boolean clock(long millis) {
		// Tasks posted to the main looper that fall due within the span run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return true;
	}

	/** Flow.waitFor, telling what the screen shows when it times out. */
	private static void until(Activity screen, java.util.function.BooleanSupplier condition) {
		assertTrue("timed out on: " + Flow.screen(screen), Phone.waitFor(condition, 60000));
	}

	/** Hands a finished screen's result to the screen that started it for a result, as Android does. */
	private static void back(Activity to, Activity from) {
		// The screen must have finished itself first; its result code and intent are read from the
		// shadow.
		assertTrue(from.isFinishing());
		// The request is matched by the intent the screen was started with, which Flow.open gave
		// to it.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The viewer that a tap on a camera in Select started (kept to leave it at the end). */
	private HDCameraViewer viewer(MenuSelectSensor select) {
		Intent next = shadowOf(select).getNextStartedActivity();
		assertNotNull(next);
		// The controller is kept so @After can pause the viewer.
		ActivityController<HDCameraViewer> c = Robolectric.buildActivity(HDCameraViewer.class, next).setup();
		viewers.add(c);
		return c.get();
	}

}
