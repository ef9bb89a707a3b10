/*
 * Runs the program options screen for one module type and a group of zones, both taken from the
 * starting intent: it lists the zone names, shows the stored program status when only one zone is
 * given, and wires activate, deactivate, edit and timetable buttons. Activate and deactivate run
 * OrderAsyncTask, which sends a D# command for each zone with a nonzero stored status, writes the
 * new status to the database on success, then sends OPS1/ and stores the returned sync id. Results
 * return to the UI thread as message codes through IncomingHandler into handleMessage. The task
 * fills in the shared alert builder's title and message, and handleMessage shows it.
 */
package com.bravalin.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class ProgOptionsMenu extends Activity {
	private static final int ACTIVATE = 1;
	private static final int DEACTIVATE = 2;
	private static final String LOG_TAG = "ProgOptionsMenu";
	/**
	 * The shown code compares this with 199, 200, 201 and 202; -1 means the extra was missing.
	 */
	private int mModuleType; //Dimmer, Luces, Climatizacion, Cargas Electricas
	private List<Zone> mZoneList;
	//widgets:
	private TextView  mTVzones, mTVstatus;
	private Button mBactivate, mBdeactivate, mBedit, mBassociationsTimetable;	
	//Alert box:
	private AlertDialog.Builder mAlertBox;
	/**
	 * Created before any task can start, because OrderAsyncTask posts its results through it.
	 */
	private IncomingHandler mInHandler;
	private BravalinApplication mApplication = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_options);
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		this.createAlertBox();
		// Must run before the title and the zone list read mModuleType and mZoneList.
		this.getExtras(); //Get info from intent --> first activity (start)
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, title);
		// ---------------get the widgets and button and setAction Listeners
		mTVzones = (TextView) findViewById(R.id.tv_zones_to_be_prog);
		mTVstatus = (TextView) findViewById(R.id.tv_zone_is_prog);
		mBactivate = (Button) findViewById(R.id.b_prog_activate);
		mBdeactivate = (Button) findViewById(R.id.b_prog_deactivate);
		mBedit = (Button) findViewById(R.id.b_prog_edit);
		mBassociationsTimetable = (Button) findViewById(R.id.b_prog_assoc_timetable);
		this.setButtonsActions();
		// Builds a comma-separated list of names, e.g. zones Hall and Kitchen give "Hall,
		// Kitchen"; an empty list gives an empty text.
		String str = "";
		boolean first = true;
		for (Zone zone : mZoneList) {
			if (first) {
				str += zone.getName();
				first = false;
			} else {
				str += ", " + zone.getName();
			}
		}
		mTVzones.setText(str);		
		// Only module type 201 keeps the associations timetable button.
		if (mModuleType != 201) { // Luces
			mBassociationsTimetable.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After a return from the background, the whole task restarts at MainActivity instead of
		// resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
		   MyLifecycleHandler.setApplicationIsInForeground();
		   Intent startActivity = new Intent(getApplicationContext(), MainActivity.class);
		   startActivity(Intent.makeRestartActivityTask(startActivity.getComponent())); 
		}
	}
	

	@Override
	protected void onStart() {
		// set the status (active/inactive) to the associated zone
			if (mZoneList.size() == 1) {
				mTVstatus.setText(this.getProgramStatus(mZoneList.get(0).getCode()));
			}		
		super.onStart();
	}



	/**
	 * Creates an Alert box which has to be showed in case of error
	 */
	private void createAlertBox() {
		// One builder is shared: the background task sets its title and message, and handleMessage
		// shows it. The OK button only closes the dialog.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	/**
	 * Get info from the intent which started the activity
	 */
	protected void getExtras() {
		Intent i = this.getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		// Unchecked cast, so it relies on the sender putting a List of Zone under "zones".
		mZoneList = (List<Zone>) i.getSerializableExtra("zones");
		if (mModuleType == -1 || mZoneList == null) {
			finish();
		}
	}

	/**
	 * Get ProgramStatus (Active, Inactive..) for one Zone
	 */
	private String getProgramStatus(int zone) {
		String where, table;
		// Type 200 stores programs in ProgramLoad keyed by associatedZoneLoad; the other types
		// share Program, filtered by programType.
		if (mModuleType == 200) { // Cargas
			where = "associatedZoneLoad=" + zone;
			table = "ProgramLoad";
		} else {
			where = "associatedZone=" + zone +" AND programType="+mModuleType;
			table = "Program";
		}

		// Used when no row matches and when the query throws.
		Constants.PROGRAM_STATUS status = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
		Cursor cursor = null;
		try {
			cursor = mApplication.getDb().query(table,
					new String[] { "status" }, where, null, null, null, null);
			// Only the first matching row's status is used.
			if (!cursor.moveToFirst()) {
				// Not Programmed
				return Zone.getProgramStatusAsString(this, status);
			} else {
				return Zone.getProgramStatusAsString(this, cursor.getInt(0));
			}
		}catch (Exception e) {
			e.printStackTrace();
			return Zone.getProgramStatusAsString(this, status);
		} finally {
			// Closes the cursor on every path, including the early returns above.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/*
	 * SETTING ACTIONS FOR EACH BUTTON
	 */
	private void setButtonsActions() {
		this.mBactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is built on each click because an AsyncTask instance can run only
				// once.
				new OrderAsyncTask().execute(ACTIVATE);
			}
		});
		this.mBdeactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OrderAsyncTask().execute(DEACTIVATE);
			}
		});
		this.mBedit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProgOptionsMenu.this, ProgDaySelection.class);
				i.putExtra("ModuleType", mModuleType);
				// The cast is needed to pick the Serializable overload of putExtra, so the list
				// must be serializable.
				i.putExtra("zones", (Serializable) mZoneList);
				startActivity(i);
				
			}
		});
		this.mBassociationsTimetable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProgOptionsMenu.this, ProgDaySelection.class);
				// Same extras as the edit button plus the AssocTimetable flag.
				i.putExtra("AssocTimetable", true);
				i.putExtra("ModuleType", mModuleType);
				i.putExtra("zones", (Serializable) mZoneList);
				startActivity(i);
				
			}
		});
	}

	/**
	 * Send Command MODULE TYPE, ASOC ZONE --> Make the modules ACTIVATE/DEACTIVATE
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(ProgOptionsMenu.this, R.style.MyDialogTheme);

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consingment));
			// Not cancelable, so the user cannot dismiss it while commands are pending.
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String where, table;
			int order;
			order = params[0];
			// Set once any zone gets an OK or ER reply; only then is the OPS1/ sync sent.
			boolean fullUpload = false;
			/*The command is sent for each programmed zone*/
			for (Zone zone : mZoneList) {
				if (mModuleType == 200) { // Cargas
					where = "associatedZoneLoad=" + zone.getCode();
					table = "ProgramLoad";
				} else {
					where = "programType=" + mModuleType + " AND associatedZone ="+ zone.getCode();
					table = "Program";
				}
				String[] columns = { "status" };
				Cursor cursor = mApplication.getDb().query(table, columns, where, null, null,null, null);
				long programStatus = 0;
				if (cursor != null && cursor.moveToFirst()) {
					programStatus = cursor.getLong(0);
				}
				//If zone is programmed
				if (programStatus != 0) { 
					int moduleCode = zone.getCode(); //Code of a module or a zone
					// A count of zero or less ends the whole loop with code 21, so later zones get
					// no command.
					int moduleNumber = mApplication.getDbHelper().getNumberOfModules(mModuleType, moduleCode);
					if (moduleNumber <=0 ) {
						return 21; //No modules in the zone
					}
					
					String commd;
					// Type 199 leaves the module type out of the command.
					if (mModuleType == 199) { // Climatizacion
						commd = "D#";
					} else {
						commd = "D#" + mModuleType + "#";
					}
					
					switch (order) {
					case DEACTIVATE:
						// E.g. type 201, zone 5 with 3 modules gives "D#201#5#3#0#0*OFF/";
						// ACTIVATE gives the same with "*ON/".
						commd = commd + moduleCode + "#" + moduleNumber + "#0#0*OFF/";
						break;
					case ACTIVATE:
						commd = commd + moduleCode + "#" + moduleNumber + "#0#0*ON/";
						break;
					}

					final String datarx = mApplication.getConnection().sendDataAndRcvResp(commd, 5, 5000);
					// A null reply returns 2, so handleMessage shows the connection alert.
					if (datarx == null) {
						mAlertBox.setTitle(R.string.impossible_conn);
						mAlertBox.setMessage(R.string.check_conn);
						return 2; // Not connected or server switched off.
					} else { // The conection is Ok. Hay respuesta
						String[] chain = datarx.split(",");
						switch (DirectMessage.getRespCode(datarx)) {
						case OK:
							// Status 2 is written after ON and 1 after OFF, and handleMessage
							// shows them as active (7) or inactive (8).
							if(commd.endsWith("ON/")){
								ContentValues values = new ContentValues();
								values.put("status", 2);
								/*Actualiza el estado de la zona programada en la base de datos*/
								long affected = mApplication.getDb().update(table, values, where, null);
								if (affected > 0) {
									mInHandler.sendEmptyMessage(7); //Notificación de Activación
								}
							} else {
								ContentValues values = new ContentValues();
								values.put("status", 1);
								long affected = mApplication.getDb().update(table, values, where, null);
								if (affected > 0) {
									mInHandler.sendEmptyMessage(8); //Notificación de Desactivación
								}
								
							}
							fullUpload = true;
							break;
						case ER:
							// The number of comma-separated fields after the first one is passed
							// as the first format argument, with the module count and zone name.
							mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
									(chain.length - 1), moduleNumber, zone.getName())); //The answer doesn't contain OK, so it contains errors
							// Message 0 shows the alert while the loop goes on with the remaining
							// zones.
							mInHandler.sendEmptyMessage(0);
							fullUpload = true;
							break;
						default: // Comando error
							mAlertBox.setTitle(R.string.command_error_title);
							mAlertBox.setMessage(R.string.command_error_msg);
							// Any other reply ends the loop at once, so no sync is sent.
							return 2;
						}

					}
				}

			} //Fin di For grouped-zones
			/* Full synchronization */
			if (fullUpload) {				
				// Sent once for the whole group, after every zone has been handled.
				final String datarx = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 5, 5000);
				if (datarx == null) {
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return 2; // Not connected or server switched off.
				} else { 
					// The sync id is read by position: field index 3 for 199, 4 for 201, 5 for 202
					// and 6 for 200, e.g. for 201 the fifth comma-separated field.
					if (datarx.startsWith("OPOK,OPS1")) {
						/*Actualizando mProgramsSyncId*/
						String[] chain = datarx.split(",");
						// Module types outside the switch keep this field and a sync id of 0.
						String field = "programsClimaSyncId";
						int syncId = 0;
						switch (mModuleType) {
						case 199: // Climatizacion
							field = "programsClimaSyncId";
							syncId = Integer.parseInt(chain[3]);
							break;
						case 201: // Luces
							field = "programsLucesSyncId";
							syncId = Integer.parseInt(chain[4]);
							break;
						case 202: // Persianas
							field = "programsPersianasSyncId";
							syncId = Integer.parseInt(chain[5]);
							break;
						case 200: // Cargas
							field = "programsCargasSyncId";
							syncId = Integer.parseInt(chain[6]);
							break;
						}
						// The UPDATE has no WHERE clause, so every row of General gets the value.
						mApplication.getDb().execSQL("UPDATE General SET " + field + " = " + syncId);
						// Null means success; onPostExecute then posts no message.
						return null;
					} else { // Comando error
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return 2;
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread; dismiss can throw IllegalArgumentException if the dialog's window
		 * is already gone, so that is only logged.
		 */
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}
			// Error codes are posted as message codes: 2 shows the alert, and 21 has no case in
			// handleMessage.
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Incoming Handler to receive messages from the order task on the Ui Thread.
	 */
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued; those
		 * messages are then dropped.
		 */
		private final WeakReference<ProgOptionsMenu> mActivity;
		IncomingHandler(ProgOptionsMenu activity) {
			mActivity = new WeakReference<ProgOptionsMenu>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ProgOptionsMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Possible messages posted by the order task.
	 */
	private void handleMessage(Message msg) {
		// Codes 0 and 2 both show the builder with the title and message the task set last.
		switch (msg.what) {
		case 0: // Command sending error. Command ER received.
			mAlertBox.show();
			break;
		case 2: // Alert box -> internet is broken and connection is impossible
			mAlertBox.show();
			break;
		case 7: // Program has been successfully activated
			// Only a single-zone screen shows a status line, matching onStart.
			if (mZoneList.size() == 1) {
				mTVstatus.setText(getString(R.string.prog_active));
			}
			break;
		case 8: // Program has been successfully deactivated
			if (mZoneList.size() == 1) {
				mTVstatus.setText(getString(R.string.prog_inactive));
			}
			break;
		default:
			break;
		}

	}
}
