/*
 * Runs a wizard that registers an HD camera in the zone passed as the Intent extra "zones". Two
 * child activities collect the UID and then the password through onActivityResult, and
 * AddHDCameraTask does the camera, controller and database work off the UI thread. The Camera
 * built after the UID step lives in mCamera, survives recreation under the key "Camera", and is
 * filled in place by the task with UID, name, IP and motion state. Failures are published as
 * dialog ids, and each alert's OK finishes the activity. Success or a wrong password comes back as
 * a message code that IncomingHandler routes to handleMessage.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;
import com.daltavia.sdk.FosSdkJNI;
import com.daltavia.sdk.IPInfo;

import java.lang.ref.WeakReference;
import java.util.List;

/*
 * Añade una cámara HD a la zona a partir de su código (UID):
 * UID (CameraTypeQRDialog) -> contraseña (CameraPasswordDialog) -> login por el SDK -> IP de la cámara ->
 * alta en el controlador (OPZI232) -> alta en la DB (puerto 88, webVersion = UID, firmware "HD").
 */
public class camGetQRcode extends Activity {

	private static final String LOG_TAG = "camGetQRcode";

	/**
	 * Request codes for the two child activities; onActivityResult switches on them.
	 */
	private static final int REQUEST_UID = 1;
	private static final int REQUEST_PASSWORD = 2;

	/**
	 * Dialog ids for showDialog. The task also publishes them as progress values, so each one
	 * needs a case in onCreateDialog.
	 */
	private static final int DIALOG_NO_CONNECTION = 0;
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 1;
	private static final int DIALOG_CAMERA_INSTALLED = 2;
	private static final int DIALOG_NO_CAMERA_IP = 3;
	private static final int DIALOG_NEXHONT_FIRMWARE_ERROR = 4;
	private static final int DIALOG_OPER = 5;
	private static final int DIALOG_NO_PASSWORD = 6;

	/**
	 * Message codes that AddHDCameraTask returns and posts to IncomingHandler. A null return means
	 * a dialog id was published instead.
	 */
	private static final int MSG_WRONG_PASSWORD = 20;
	private static final int MSG_CAMERA_ADDED = 22;

	// HD cameras (as MenuSelectSensor declares them)
	private static final int HD_PORT = 88;
	private static final String HD_FIRMWARE = "HD";
	private static final String HD_DEVICE_ID = "FC1608P";

	private BravalinApplication mApplication;
	private IncomingHandler mInHandler;
	/**
	 * Target zone read from the Intent; its code goes into the controller request and the zone's
	 * sensor lookup.
	 */
	private Zone mZoneChoice = null;
	/**
	 * Camera being added: created after the UID step, then completed by the task on its worker
	 * thread.
	 */
	private Camera mCamera = null;
	private TextView mTVstate;

	/**
	 * Holds the activity only weakly, so a message that arrives after the activity is collected is
	 * dropped rather than keeping it alive.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<camGetQRcode> mActivity;
		IncomingHandler(camGetQRcode activity) {
			mActivity = new WeakReference<camGetQRcode>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			camGetQRcode activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_get_qrcode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);

		// Any exit before MSG_CAMERA_ADDED (back, blank UID, an error dialog) leaves the caller
		// with RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		mTVstate = (TextView) findViewById(R.id.tv_qr_camera_uid);

		mZoneChoice = (Zone) getIntent().getSerializableExtra("zones");
		// Without a zone nothing can be registered, so the activity closes at once.
		if (mZoneChoice == null) {
			Log.e(LOG_TAG, "Error al obtener la zona del Intent");
			finish();
			return;
		}

		// On recreation the UID dialog is not started again; the restored camera's UID (held in
		// webVersion) is shown instead.
		if (savedInstanceState != null) {
			mCamera = (Camera) savedInstanceState.getSerializable("Camera");
			if (mCamera != null) mTVstate.setText(mCamera.getWebVersion());
		} else {
			// UID typed by the user (no QR reader)
			startActivityForResult(new Intent(camGetQRcode.this, CameraTypeQRDialog.class), REQUEST_UID);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// makeRestartActivityTask clears the task and relaunches MainActivity, so the wizard is
		// abandoned when the app returns from background.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the partly built camera after recreation.
		if (mCamera != null) outState.putSerializable("Camera", mCamera);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_UID:
			String uid = null;
			if (resultCode == RESULT_OK && data != null) {
				uid = data.getStringExtra("RESULT_STRING");
			}
			// A cancelled dialog, a missing extra or a UID of only spaces ends the wizard.
			if (uid == null || uid.trim().length() == 0) {
				finish();
				return;
			}
			uid = uid.trim();
			// The match ignores case against every stored camera's webVersion: a typed "abc" finds
			// a stored "ABC".
			if (isInstalled(uid)) {
				showDialog(DIALOG_CAMERA_INSTALLED);
				return;
			}
			// IP unknown until the login; the UID is the name until the camera tells its own
			mCamera = new Camera(0L, HD_DEVICE_ID, "", 1, uid, Camera.DEFAULT_PWD_HD,
					HD_PORT, 0, HD_FIRMWARE, uid, mZoneChoice);
			mTVstate.setText(uid);
			askForCameraPassword();
			break;

		case REQUEST_PASSWORD:
			// Only RESULT_FIRST_USER counts as an accepted password; any other code, including
			// back, ends the wizard.
			if (resultCode != RESULT_FIRST_USER) {
				finish();
				return;
			}
			String pwd = getReturnedPassword(data);
			// A reply with no camera or no password shows an error whose OK closes the activity.
			if (pwd == null) {
				showDialog(DIALOG_NO_PASSWORD);
				return;
			}
			mCamera.setPwd(pwd);
			new AddHDCameraTask().execute();
			break;
		}
	}

	/**
	 * La contraseña que devuelve CameraPasswordDialog (su cámara, extra "Camera"), o null.
	 */
	private String getReturnedPassword(Intent data) {
		if (data == null) return null;
		// The password comes back inside a Camera object rather than as a string extra.
		Camera camera = (Camera) data.getSerializableExtra("Camera");
		if (camera == null) return null;
		return camera.getPwd();
	}

	private void askForCameraPassword() {
		Intent intent = new Intent(camGetQRcode.this, CameraPasswordDialog.class);
		// On a retry after MSG_WRONG_PASSWORD this is the same object, still holding the rejected
		// password.
		intent.putExtra("Camera", mCamera);
		startActivityForResult(intent, REQUEST_PASSWORD);
	}

	/**
	 * Comprueba si ya hay una cámara con ese UID.
	 */
	private boolean isInstalled(String uid) {
		// Only UIDs are compared here; the task later checks the IP as well.
		List<Camera> cameras = mApplication.getDbHelper().getAllCameras();
		// A null list is taken as no cameras installed.
		if (cameras == null) return false;
		for (Camera camera : cameras) {
			if (uid.equalsIgnoreCase(camera.getWebVersion())) return true;
		}
		return false;
	}

	/**
	 * Returns a message code for the handler, or null after publishing a dialog id.
	 */
	private class AddHDCameraTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog dialog = new ProgressDialog(camGetQRcode.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			// The user cannot dismiss the spinner; only onPostExecute closes it.
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Login
			HDcamConnect hdcam = new HDcamConnect(mApplication);
			// Every exit after linkToCam calls releaseLink first; keep that on any new early
			// return.
			int loginState = hdcam.linkToCam(mCamera);
			if (loginState == 2) { // contraseña incorrecta
				// A wrong password returns a message, so the handler asks for it again instead of
				// ending with a dialog.
				hdcam.releaseLink();
				return MSG_WRONG_PASSWORD;
			} else if (loginState != 0) {
				Log.d(LOG_TAG, "Login: " + loginState);
				hdcam.releaseLink();
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}

			// Datos de la cámara
			String uid = hdcam.getFromHDcam_UID();
			// null means the read failed; an empty UID keeps the one the user typed.
			if (uid == null) {
				hdcam.releaseLink();
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			if (uid.length() > 0) mCamera.setWebVersion(uid);

			// A non-empty name from the camera replaces the UID set as its name at creation.
			String hdName = hdcam.getFromHDcam_Name();
			if (hdName != null && hdName.length() > 0) mCamera.setName(hdName);

			IPInfo ipInfo = new IPInfo();
			// A non-zero result or a missing ip stops the wizard with the no-IP dialog.
			if (FosSdkJNI.GetIpInfo(hdcam.getCamHandler(), 2000, ipInfo) != 0 || ipInfo.ip == null) {
				hdcam.releaseLink();
				publishProgress(DIALOG_NO_CAMERA_IP);
				return null;
			}
			mCamera.setIpAddress(ipInfo.ip);
			// A negative last IP field is rejected, since that field is what the controller
			// request carries.
			if (mCamera.getLastIPField() < 0) {
				hdcam.releaseLink();
				publishProgress(DIALOG_NO_CAMERA_IP);
				return null;
			}

			int motionState = hdcam.getFromHDcam_motionDetectState();
			// Values other than 0 and 1 are stored as 0; with 0, checkHDcam_securityConfig runs
			// before the state is saved.
			if (motionState < 0 || motionState > 1) {
				motionState = 0;
			}
			if (motionState == 0) {
				hdcam.checkHDcam_securityConfig();
			}
			mCamera.setState(motionState);
			// The link is released before the database and controller steps, which do not use it.
			hdcam.releaseLink();

			final DataBaseHelper dbHelper = mApplication.getDbHelper();
			// Second duplicate check, this time by the IP just read; the earlier check compared
			// only UIDs.
			if (dbHelper.cameraExists(mCamera.getIpAddress(), null)) {
				publishProgress(DIALOG_CAMERA_INSTALLED);
				return null;
			}

			// Alta en el controlador
			String strRequest = "OPZI232," + mZoneChoice.getCode() + "," + mCamera.getLastIPField() + "/";
			String respFromServer = mApplication.getConnection().sendDataAndRcvResp(strRequest, 5, 45000);
			// A null reply means the controller did not answer.
			if (respFromServer == null) {
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}

			Constants.ServerRespCode code = DirectMessage.getRespCode(respFromServer);
			switch (code) {
			// Only OPOK stores the camera; any other reply code shows the firmware error and saves
			// nothing locally.
			case OPOK:
				if (dbHelper.insert(mCamera) < 1) {
					publishProgress(DIALOG_OPER);
					return null;
				}
				// Sensor type 211 is added to the zone only if it has none, so a second camera
				// does not create a second sensor.
				List<Sensor> sensors = dbHelper.getSensors(211, mZoneChoice.getCode());
				if (sensors == null || sensors.size() <= 0) {
					dbHelper.insert(new Sensor(211, Sensor.getSensorTypeAsString(camGetQRcode.this, 211),
							1, mZoneChoice));
				}
				dbHelper.updateSynchronism(1);
				return MSG_CAMERA_ADDED;
			default:
				publishProgress(DIALOG_NEXHONT_FIRMWARE_ERROR);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, where showDialog may be called; values[0] is a single dialog
			// id.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached, for example after the activity was recreated.
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "AddHDCameraTask", e);
			}
			// A null result means an error dialog is already up, so only message codes reach the
			// handler.
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Handles only the two task results; other what values are ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_WRONG_PASSWORD:
			askForCameraPassword();
			break;
		case MSG_CAMERA_ADDED:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id once and then reuses it, so these alerts hold no per-call
		// data.
		int title;
		int message;
		switch (id) {
		case DIALOG_NO_CONNECTION:
			title = R.string.impossible_conn;
			message = R.string.check_conn;
			break;
		case DIALOG_NO_CONNECTION_WITH_CAMERA:
			title = R.string.impossible_conn_camera_title;
			message = R.string.impossible_conn_camera_msg;
			break;
		case DIALOG_CAMERA_INSTALLED:
			title = R.string.op_err;
			message = R.string.camera_qr_already_installed;
			break;
		case DIALOG_NO_CAMERA_IP:
			title = R.string.op_err;
			message = R.string.camera_qr_no_ip;
			break;
		case DIALOG_NEXHONT_FIRMWARE_ERROR:
			title = R.string.error_nexhont_firmware_title;
			message = R.string.error_nexhont_firmware_msg;
			break;
		case DIALOG_OPER:
			title = R.string.op_err;
			message = R.string.impossible_add_mod;
			break;
		case DIALOG_NO_PASSWORD:
			title = R.string.op_err;
			message = R.string.camera_qr_no_password;
			break;
		default:
			return super.onCreateDialog(id);
		}
		try {
			// any error ends the process
			return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
					.create();
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			// If the window token is gone, the default dialog from Activity (null) is returned.
			return super.onCreateDialog(id);
		}
	}
}
