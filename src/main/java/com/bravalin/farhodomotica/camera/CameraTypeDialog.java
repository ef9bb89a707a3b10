/*
 * Small choice screen started for a result: each of its three buttons sets a result code and
 * finishes, so the caller learns whether to add a LAN camera, add one by code, or do nothing. When
 * the app is brought back from the background, it restarts the task at MainActivity.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;

/*
 * Elección del tipo de cámara a añadir: cámara de la red local (lista de cámaras encontradas)
 * o cámara HD por su código (UID / QR).
 */
public class CameraTypeDialog extends Activity {
	private static final String LOG_TAG = "CameraTypeDialog";

	// results read by SensorZoneSelection
	private static final int RESULT_CAMERA_LAN = RESULT_FIRST_USER;		// 1
	/**
	 * Both results are offset from RESULT_FIRST_USER, so they cannot clash with RESULT_OK or
	 * RESULT_CANCELED.
	 */
	private static final int RESULT_CAMERA_BY_QR = RESULT_FIRST_USER + 1;	// 2

	private Button mBtn_LAN, mBtn_QR, mBtn_CANCEL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_type_dialog);

		// Set as the default so that leaving with the back key also returns a cancel.
		setResult(RESULT_CANCELED);

		mBtn_LAN    = (Button) findViewById(R.id.b_camera_type_lan);
		mBtn_QR     = (Button) findViewById(R.id.b_camera_type_qr);
		mBtn_CANCEL = (Button) findViewById(R.id.b_camera_type_cancel);

		setElementsActions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent startMain = new Intent(getApplicationContext(), MainActivity.class);
			// makeRestartActivityTask clears the task and makes MainActivity its root, so the user
			// starts again from the main menu.
			startActivity(Intent.makeRestartActivityTask(startMain.getComponent()));
		}
	}

	private void setElementsActions() {
		mBtn_LAN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CAMERA_LAN);
				finish();
			}
		});

		mBtn_QR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CAMERA_BY_QR);
				finish();
			}
		});

		mBtn_CANCEL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
