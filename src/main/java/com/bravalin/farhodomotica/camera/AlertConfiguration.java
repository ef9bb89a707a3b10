/*
 * Lets the user set a camera count and an alert lapse in seconds, each between 1 and 100. Each
 * time the activity starts, it reads the current values from the module through three queries. On
 * Save, it writes them back through three commands and closes once all three are acknowledged. The
 * background tasks and the UI share mCurrentNumber and mCurrentLapse. View updates and finishing
 * are posted through IncomingHandler, and errors travel as dialog ids through publishProgress to
 * showDialog.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

public class AlertConfiguration extends Activity {
	
	private String LOG_TAG = "CameraEdition";	
	
	private TextView mTVcamNum, mTVlapse;
	/**
	 * The buttons keep both values within 1..100, and values read from the module are clamped to
	 * that range on the UI thread before display.
	 */
	private int mCurrentNumber = 1, mCurrentLapse = 1;
	
	
	private Button mBsave;
	private BravalinApplication mApplication;
	
	/**
	 * These ids are published as progress values and passed to showDialog, so they must match the
	 * cases in onCreateDialog.
	 */
	private final int DIALOG_OPERATION_ERROR  = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;
	
	// Handler messages.
	private final int MESSAGE_UPDATE_NUMBER = 1;
	/**
	 * Message codes for IncomingHandler; background tasks post them so that view updates and
	 * finish run on the main thread.
	 */
	private final int MESSAGE_UPDATE_LAPSE = 2;
	private final int MESSAGE_FINISH = 3;
	private IncomingHandler mInHandler;
	
	/**
	 * Each plus or minus press moves its value by one within 1..100, refreshes its text and
	 * enables Save; a press at a limit changes nothing. Save starts a WriteStateTask with the
	 * current values.
	 */
	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.b_less_lapse:
				if (mCurrentLapse > 1) {
					mCurrentLapse--;
					mTVlapse.setText(String.valueOf(mCurrentLapse));
					if (!mBsave.isEnabled())
						mBsave.setEnabled(true);
				}
				break;
			case R.id.b_plus_lapse:
				if (mCurrentLapse < 100) {
					mCurrentLapse++;
					mTVlapse.setText(String.valueOf(mCurrentLapse));
					if (!mBsave.isEnabled())
						mBsave.setEnabled(true);
				}
				break;
			case R.id.b_less_number_cam:
				if (mCurrentNumber > 1) {
					mCurrentNumber--;				
					mTVcamNum.setText(String.valueOf(mCurrentNumber));
					if (!mBsave.isEnabled())
						mBsave.setEnabled(true);
				}
				break;
			case R.id.b_plus_number_cam:
				if (mCurrentNumber < 100) {
					mCurrentNumber++;
					mTVcamNum.setText(String.valueOf(mCurrentNumber));
					if (!mBsave.isEnabled())
						mBsave.setEnabled(true);
				}
				break;
			case R.id.b_save:
				new WriteStateTask().execute();
				break;

			default:
				break;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView; the title layout set
		// below provides textTitle.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_alert_config);
		
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);		
		Zone.setModuleTypeString(232, (TextView) findViewById(R.id.textTitle));
		
		((Button) findViewById(R.id.b_plus_number_cam)).setOnClickListener(mListener);
		((Button) findViewById(R.id.b_plus_lapse)).setOnClickListener(mListener);
		((Button) findViewById(R.id.b_less_number_cam)).setOnClickListener(mListener);
		((Button) findViewById(R.id.b_less_lapse)).setOnClickListener(mListener);
		// Kept as a field so that both the listener and setup can change whether Save is enabled.
		mBsave = ((Button) findViewById(R.id.b_save));
		mBsave.setOnClickListener(mListener);
		
		mTVcamNum = ((TextView) findViewById(R.id.tv_number_of_cams));
		mTVlapse = ((TextView) findViewById(R.id.tv_lapse));
	}
	
	@Override
	protected void onStart() {
		// Runs on every start, so returning to the activity resets both values to 1, disables Save
		// and reads the module again.
		setup();
		super.onStart();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		
		try {
			// Dialogs are built only while the activity is not finishing; unknown ids and a
			// BadTokenException fall back to the default implementation.
			if (!isFinishing()) {
				if (id == DIALOG_OPERATION_ERROR) {
					builder = new AlertDialog.Builder(AlertConfiguration.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.op_err)
						.setMessage(R.string.op_err)					
						.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}
							});
						
					return builder.create();
				
				}
							
				else if (id == DIALOG_COMMAND_ERROR) {
					builder = new AlertDialog.Builder(AlertConfiguration.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.command_error_title)
						.setMessage(R.string.command_error_msg)					
						.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}
							});
						
					return builder.create();					
				} else if (id == DIALOG_NEXHONT_NO_CONNECTION) {
					builder = new AlertDialog.Builder(AlertConfiguration.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.impossible_conn)
						.setMessage(R.string.check_conn)
						.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}	
							});						
					return builder.create();							
				}
				else
					
					return super.onCreateDialog(id);
			
			}
			else
				return super.onCreateDialog(id);
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			return super.onCreateDialog(id);
		}
		
	}
	
	private void setup() {
		
		mCurrentNumber = 1;
		mCurrentLapse = 1;
		mTVcamNum.setText(String.valueOf(mCurrentNumber));
		mTVlapse.setText(String.valueOf(mCurrentLapse));
		mBsave.setEnabled(false);
		new ReadStateTask().execute();		
	}
	
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_UPDATE_NUMBER:
			// The read task stores raw parsed values, so clamping here keeps the display within
			// the button range; for example, a read lapse of 150 is shown as 100.
			if (mCurrentNumber > 100)
				mCurrentNumber = 100;
			else if (mCurrentNumber < 1)
				mCurrentNumber = 1;
			mTVcamNum.setText(String.valueOf(mCurrentNumber));
			break;
		case MESSAGE_UPDATE_LAPSE:
			if (mCurrentLapse > 100)
				mCurrentLapse = 100;
			else if (mCurrentLapse < 1)
				mCurrentLapse = 1;
			mTVlapse.setText(String.valueOf(mCurrentLapse));
			break;
		case MESSAGE_FINISH:
			// Posted only after all three writes succeed.
			if (!isFinishing())
				finish();
			break;
		}
	}
	
	/**
	 * Reads the camera count and then the lapse while a non-cancelable progress dialog is shown;
	 * each failure is reported by publishing a dialog id.
	 */
	private class ReadStateTask extends AsyncTask<Void, Integer, Void> {
		
		private ProgressDialog dialog = new ProgressDialog(AlertConfiguration.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			/*
			 * Query number of cameras
			 */
			String strTxCmd ="OPMR4385/";
			String strRxData = mApplication.getConnection().sendDataAndRcvResp(strTxCmd, 5, 5000);
			// A null reply is shown as the no-connection dialog and stops all further queries.
			if (strRxData == null) {
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				return null;
			}
			
			// The value is taken from the second comma-separated field of the reply.
			String list[] = strRxData.split(",");
			switch (DirectMessage.getRespCode(strRxData)) {
			// An error here only shows a dialog and breaks, so the lapse query below still runs;
			// from the lapse query on, every error ends the task.
			case OPER:
				publishProgress(DIALOG_OPERATION_ERROR);					
				break;
			case OK_PARAM:
				try {
					// Written from the background thread; the handler message then displays it on
					// the main thread.
					mCurrentNumber = Integer.parseInt(list[1]);
				} catch (NumberFormatException e) {
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}
				mInHandler.sendEmptyMessage(MESSAGE_UPDATE_NUMBER);
				break;
			default:
				publishProgress(DIALOG_OPERATION_ERROR);
				break;			
			}
			
			/*
			 * Query lapse time (seconds, then minutes)
			 */			
			strTxCmd ="OPMR4386/";
			strRxData = mApplication.getConnection().sendDataAndRcvResp(strTxCmd, 5, 5000);
			if (strRxData == null) {
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				return null;
			}
			
			list = strRxData.split(",");
			int seconds, minutes;
			switch (DirectMessage.getRespCode(strRxData)) {
			case OPER:
				publishProgress(DIALOG_OPERATION_ERROR);					
				return null;
			case OK_PARAM:
				try {
					seconds = Integer.parseInt(list[1]);
				} catch (NumberFormatException e) {
					publishProgress(DIALOG_OPERATION_ERROR);
					return null;
				}
				// Now we query for minutes
				strTxCmd ="OPMR4387/";
				// Minutes are queried only after the seconds value has parsed.
				strRxData = mApplication.getConnection().sendDataAndRcvResp(strTxCmd, 5, 5000);
				if (strRxData == null) {
					publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
					return null;
				}
				
				list = strRxData.split(",");
				switch (DirectMessage.getRespCode(strRxData)) {
				case OPER:
					publishProgress(DIALOG_OPERATION_ERROR);					
					return null;
				case OK_PARAM:
					try {
						minutes = Integer.parseInt(list[1]);
					} catch (NumberFormatException e) {
						publishProgress(DIALOG_OPERATION_ERROR);
						return null;
					}
					// Finally update the value
					mCurrentLapse = seconds + 60*minutes;
					mInHandler.sendEmptyMessage(MESSAGE_UPDATE_LAPSE);
					break;
				default:
					publishProgress(DIALOG_OPERATION_ERROR);
					return null;
				}				
				break;
			default:
				publishProgress(DIALOG_OPERATION_ERROR);
				return null;							
			}			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// onProgressUpdate is delivered on the main thread, so the dialog can be shown from
			// here.
			AlertConfiguration.this.showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is dismissed whether the task completed or stopped on an error;
			// an IllegalArgumentException from dismiss is only logged.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ReadStateTask", e);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Writes the camera count, then the lapse seconds, then the minutes, stopping at the first
	 * failed or missing reply; the activity closes only when all three replies are OPOK.
	 */
	private class WriteStateTask extends AsyncTask<Void, Integer, Void> {
		
		private ProgressDialog dialog = new ProgressDialog(AlertConfiguration.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.connecting_bravalin));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			/*
			 * Write number of cams.
			 */
			String strTxCmd ="OPMW4385," + mCurrentNumber + "/";
			String strRxData = mApplication.getConnection().sendDataAndRcvResp(strTxCmd, 5, 5000);
			if (strRxData == null) {
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				return null;
			}		
			
			switch (DirectMessage.getRespCode(strRxData)) {
			case OPER:
				publishProgress(DIALOG_OPERATION_ERROR);					
				return null;
			case OPOK:
				// Called after each acknowledged write.
				mApplication.getDbHelper().updateSynchronism(1);
				break;
			default:
				publishProgress(DIALOG_OPERATION_ERROR);					
				return null;
			}
			
			/*
			 * Write seconds & minutes lapse.
			 */
			// First seconds.
			int minutes = mCurrentLapse/60;
			// Splits the lapse into whole minutes and leftover seconds; for example, 95 gives
			// minutes 1 and seconds 35, and the read task adds them back together.
			int seconds = mCurrentLapse - 60*minutes;
			strTxCmd ="OPMW4386," + seconds + "/";
			strRxData = mApplication.getConnection().sendDataAndRcvResp(strTxCmd, 5, 5000);
			if (strRxData == null) {
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				return null;
			}
			
			switch (DirectMessage.getRespCode(strRxData)) {
			case OPER:
				publishProgress(DIALOG_OPERATION_ERROR);					
				return null;
			case OPOK:
				mApplication.getDbHelper().updateSynchronism(1);
				// Now minutes
				strTxCmd ="OPMW4387," + minutes + "/";
				// Minutes are written only after the seconds write is acknowledged.
				strRxData = mApplication.getConnection().sendDataAndRcvResp(strTxCmd, 5, 5000);
				if (strRxData == null) {
					publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
					return null;
				}
				
				switch (DirectMessage.getRespCode(strRxData)) {
				case OPER:
					publishProgress(DIALOG_OPERATION_ERROR);					
					return null;
				case OPOK:
					mApplication.getDbHelper().updateSynchronism(1);
					// Finishing is posted through the handler so that it runs on the main thread.
					mInHandler.sendEmptyMessage(MESSAGE_FINISH);
					break;
				default:
					publishProgress(DIALOG_OPERATION_ERROR);					
					return null;
				}
				break;
			default:
				publishProgress(DIALOG_OPERATION_ERROR);					
				return null;							
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			AlertConfiguration.this.showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "WriteStateTask", e);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Static and holding a WeakReference, so queued messages do not keep the activity alive; a
	 * message that arrives after the activity has been collected is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<AlertConfiguration> mActivity; 
		IncomingHandler(AlertConfiguration activity) {
			mActivity = new WeakReference<AlertConfiguration>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AlertConfiguration activity = mActivity.get(); 
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
