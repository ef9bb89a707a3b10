package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/**
 * Activity for setting the heating power in watts.
 */
public class HeatingPowerControl extends Activity {

	private String LOG_TAG = "HeatingPowerControl";
	private Button mBplus, mBless, mBsave;
	private TextView mTVvalue;
	private ToggleButton mTBstatus;
	private BravalinApplication mApplication;
	private IncomingHandler mInHandler;
	/**
	 * setup() overwrites this with MIN_POWER on every onStart.
	 */
	private int mCurrentValue = DEFAULT_POWER;

	/**
	 * Values are in watts. The device works in tens of watts, so the range 1100 to 15000 travels
	 * as 110 to 1500.
	 */
	public static final int MIN_POWER = 1100;
	public static final int DEFAULT_POWER = 3300;
	public static final int MAX_POWER = 15000;
	public static final int STEP = 100;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private final int DIALOG_OPERATION_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;

	// Handler messages and arguments
	private final int MESSAGE_UPDATE_VALUE_AND_STATUS = 1;
	/**
	 * Handler codes share numeric values with the dialog ids, but the two never meet: one goes
	 * through the handler, the other through showDialog.
	 */
	private final int MESSAGE_STATUS_SAVED = 2;

	/** LIFECYCLE ZONE **/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.temp_power_config);
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		Zone.setModuleTypeString(199,
				((TextView) findViewById(R.id.textTitle)));

		mBplus = (Button) findViewById(R.id.b_plus);
		mBplus.setOnClickListener(mListener);

		mBless = (Button) findViewById(R.id.b_less);
		mBless.setOnClickListener(mListener);

		mBsave = (Button) findViewById(R.id.b_save);
		mBsave.setOnClickListener(mListener);

		mTVvalue = (TextView) findViewById(R.id.tv_lapse);
		mTBstatus = (ToggleButton) findViewById(R.id.tb_pwr_status);
		mTBstatus.setOnClickListener(mListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the App comes back from background, restart it from the
		// MainActivity
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(new Intent(
					getApplicationContext(), MainActivity.class).getComponent()));
		}

	}

	@Override
	protected void onStart() {
		// Running setup on every start re-reads the device status whenever the activity becomes
		// visible, discarding unsaved changes.
		setup();
		super.onStart();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			// No dialog is built while finishing. That case and unknown ids fall through to super,
			// which yields null.
			if (!isFinishing()) {
				if (id == DIALOG_OPERATION_ERROR) {
					return new AlertDialog.Builder(this, R.style.MyDialogTheme)
							.setCancelable(false)
							.setTitle(R.string.op_err)
							.setMessage(R.string.op_err)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// CLOSE THIS DIALOG
										}
									}).create();
				} else if (id == DIALOG_COMMAND_ERROR) {
					return new AlertDialog.Builder(this, R.style.MyDialogTheme)
							.setCancelable(false)
							.setTitle(R.string.command_error_title)
							.setMessage(R.string.command_error_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// CLOSE THIS DIALOG
										}
									}).create();
				} else if (id == DIALOG_NEXHONT_NO_CONNECTION) {
					return new AlertDialog.Builder(this, R.style.MyDialogTheme)
							.setCancelable(false)
							.setTitle(R.string.impossible_conn)
							.setMessage(R.string.check_conn)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// CLOSE THIS DIALOG
										}
									}).create();
				}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}

		return super.onCreateDialog(id);
	}

	/** FUNCTION ZONE **/

	/** Method for setting up all fields just after going to the activity. **/
	private void setup() {

		// MIN_POWER is shown until ReadStatusTask reports. Save stays disabled until the user
		// touches a control.
		mCurrentValue = MIN_POWER;
		mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
		mBsave.setEnabled(false);

		new ReadStatusTask().execute();

	}

	/** HANDLER ZONE **/

	static class IncomingHandler extends Handler {

		// We use a WeakReference to the Activity to avoid possible memory leaks
		private final WeakReference<HeatingPowerControl> mActivity;

		IncomingHandler(HeatingPowerControl activity) {
			mActivity = new WeakReference<HeatingPowerControl>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HeatingPowerControl activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		// The value comes from the device (tens of watts times 10) or from preferences, so it is
		// clamped here. A device value of 2000 reads as 20000 W and shows as 15000 W.
		case MESSAGE_UPDATE_VALUE_AND_STATUS:

			// Above the maximum limit, set the maximum limit
			if (mCurrentValue > MAX_POWER)
				mCurrentValue = MAX_POWER;

			// Below the minimum limit, set the minimum limit
			else if (mCurrentValue < MIN_POWER)
				mCurrentValue = MIN_POWER;

			mTVvalue.setText(String.valueOf(mCurrentValue) + " W");

			// Update the state of the toggle button
			if (msg.obj != null)
				mTBstatus.setChecked((Boolean) msg.obj);

			// Disable the buttons if the power has been inhibited
			if (mTBstatus.isChecked()) {
				mTBstatus.setChecked(true);
			} else {
				mTBstatus.setChecked(false);
				mBplus.setEnabled(false);
				mBless.setEnabled(false);
			}
			break;
		case MESSAGE_STATUS_SAVED:
			mBsave.setEnabled(false);
			break;
		}
	}

	/** LISTENER ZONE **/

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Any click, including on the toggle, counts as a change and enables save.
			if (!mBsave.isEnabled())
				mBsave.setEnabled(true);

			/**
			 * This section looks for the pushed button and performs the
			 * corresponding operation
			 **/
			switch (v.getId()) {
			case R.id.b_plus:
				// In case the value is under MAX_POWER, increase it by a lapse
				if (mCurrentValue < MAX_POWER) {
					mCurrentValue += STEP;
					mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
				}
				break;
			case R.id.b_less:
				// In case the value is over MIN_POWER, decrease it by a lapse
				if (mCurrentValue > MIN_POWER) {
					mCurrentValue -= STEP;
					mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
				}
				break;
			case R.id.b_save:
				// Save the user selection
				new WriteStatusTask().execute();
				break;
			case R.id.tb_pwr_status:
				if (((ToggleButton) v).isChecked()) { // Set ON (power control
														// enabled)
					mBless.setEnabled(true);
					mBplus.setEnabled(true);
				} else { // Set OFF (power control disabled)
					mBless.setEnabled(false);
					mBplus.setEnabled(false);
				}
				break;
			}
		}
	};

	/** ASYNTASK ZONE **/

	/**
	 * Class for reading the latest power selected and the status of the
	 * thermoregulation (enable/disable) to reflect those values at the GUI.
	 */
	private class ReadStatusTask extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog dialog = new ProgressDialog(
				HeatingPowerControl.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false); // Prevent the user to cancel the
											// dialog
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A null answer means no socket connection.
			String response = mApplication.getConnection().sendDataAndRcvResp(
					"OPMPR/",
					5,
					5000);

			// This becomes the toggle state in MESSAGE_UPDATE_VALUE_AND_STATUS, not the save
			// button's state.
			Boolean saveEnabled = false;

			// No socket connection established, impossible to read the status
			if (response == null) {
				// Even without a connection the UI is refreshed with the toggle off. This disables
				// plus and minus and keeps the value set by setup.
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				// Send the message to update the value and the toggle status
				Message msg = mInHandler.obtainMessage(
						MESSAGE_UPDATE_VALUE_AND_STATUS, saveEnabled);
				msg.sendToTarget();
				return null;
			}

			// Separate the response in fields
			String[] r = response.split(",");

			// Look at the message and drive the action based on that
			switch (DirectMessage.getRespCode(response)) {
			case OK_PARAM:
				// In case of error at the server
				if (r.length < 5) {
					// OPERATION ERROR DIALOG
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}
				// r[1] == 0 means control is disabled. Otherwise r[3] is tens of watts, so 330
				// becomes 3300 W.
				try {
					// Retrieve the status (enabled/disabled) of the heating
					if (Integer.parseInt(r[1]) == 0) {
						// If heating control is disabled
						int pow = Prefs.get(HeatingPowerControl.this).getInt(
								"heating_current_power",
								DEFAULT_POWER);

						// While control is disabled the last saved power is shown, or 3300 W if
						// none was saved.
						mCurrentValue = pow;
					} else { // If heating control is enabled
						// Update the value to display it at the proper handler
						mCurrentValue = (Integer.parseInt(r[3]) * 10);
						// Update the UI ToggleButton
						saveEnabled = true;
					}
					// Send the message to update the value and the toggle status
					Message msg = mInHandler.obtainMessage(
							MESSAGE_UPDATE_VALUE_AND_STATUS, saveEnabled);
					msg.sendToTarget();
				} catch (NumberFormatException e) {
					// OPERATION ERROR DIALOG
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}
				break;
			case OPER:
				// OPERATION ERROR DIALOG
				publishProgress(DIALOG_OPERATION_ERROR);
				break;
			default:
				// OPERATION ERROR DIALOG
				publishProgress(DIALOG_OPERATION_ERROR);
				break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// values[0] is a dialog id. Publishing it from the background makes showDialog run on
			// the UI thread.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ReadStatusTask", e);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Class for writting the current power selected and the status of the
	 * thermoregulation (enable/disable).
	 */
	private class WriteStatusTask extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog dialog = new ProgressDialog(
				HeatingPowerControl.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.connecting_bravalin));
			dialog.setCancelable(false); // Prevent the user to cancel the
											// dialog
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			String message;
			// With the toggle off, 0 is sent instead of a power. With the toggle on at 3300 W,
			// "OPMPW330/" is sent.
			if (mTBstatus.isChecked())
				// Power in tens of watts (i.e. 150 = 1500 watts)
				message = "OPMPW"
						+ (mCurrentValue / 10) + "/";
			else
				message = "OPMPW0/";

			String response = mApplication.getConnection().sendDataAndRcvResp(
					message, 5,
					5000);

			// No socket connection established, impossible to store the
			// status
			if (response == null) {
				// Nothing is stored on failure, and save stays enabled for a retry.
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				return null;
			}

			// Look at the message and drive the action based on that
			switch (DirectMessage.getRespCode(response)) {
			case OPOK:
				/** UPDATE BRAVALIN LAST KNOWN SYNCHRONISM **/
				mApplication.getDbHelper()
						.updateSynchronism(1);
				// Store the desired power as last known power
				SharedPreferences.Editor editor = Prefs.get(
						HeatingPowerControl.this).edit();
				// Stored even when 0 was sent, so a later read with control disabled still shows
				// the last selected power.
				editor.putInt("heating_current_power", mCurrentValue);
				editor.commit();
				mInHandler.sendEmptyMessage(MESSAGE_STATUS_SAVED);
				break;
			case OPER:
				publishProgress(DIALOG_OPERATION_ERROR);
				break;
			default:
				publishProgress(DIALOG_OPERATION_ERROR);
				break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "WriteStatusTask", e);
			}

			super.onPostExecute(result);
		}
	}
}
