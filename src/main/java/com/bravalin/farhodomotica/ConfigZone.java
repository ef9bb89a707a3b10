/*
 * Lets the user create a zone or edit an existing one for a given module type. It can also add
 * modules, delete all modules and run actuator association. Each step sends a text command over
 * the UDP connection and mirrors the outcome in the SQLite database. In add mode, confirming a
 * name runs CheckSyncAsyncTask, whose code 15 reaches IncomingHandler, which starts
 * AddZoneAsyncTask to register the zone on the server and in the database. Module and association
 * actions go through ServerCommAsyncTask, which records the running action in mActionCode so that
 * onPostExecute can update the counter, buttons or dialogs. Background tasks fill in the shared
 * mAlertBox builder's title and message, and the UI thread shows it afterwards.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.Constants.ServerRespCode;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/**
 * Requires an int "ModuleType" extra, and finishes at once without it; an optional serializable
 * "Zone" extra selects edit mode, and its absence selects add mode.
 */
public class ConfigZone extends Activity {

	// LOG
	private static final String LOG_TAG = "ConfigZone";
	
	// Application
	private BravalinApplication mApplication = null;

	// Global
	private int mCurrentMod = 0;
	/**
	 * Null in add mode until AddZoneAsyncTask builds it from the chosen identifier and name;
	 * onPause returns it to the caller.
	 */
	private Zone mZone;
	/**
	 * Module type 200 switches every table name to its "Load" variant and uses its own memory base
	 * and zone query; 199, 201 and 202 pick the icon and the single slot that is cleared on
	 * delete.
	 */
	private int mModuleType;
	private String mName = null;
	/**
	 * Set only when AddZoneAsyncTask fully succeeds; in add mode, adding a module is refused until
	 * then, and later name confirmations rename the zone instead of creating another.
	 */
	private boolean mZoneAlreadyCreated = false;
	/**
	 * Cleared by CheckSyncAsyncTask when the local synchronizationId differs from the server's;
	 * while false, the add-module button only shows the resynchronization alert.
	 */
	private boolean mSyncFlag = true;
	private boolean mAddZoneCase;
	/**
	 * Server memory position of the zone being created, set by AddZoneAsyncTask; in add mode
	 * cleanModulePositions uses it instead of asking the server for the zone list.
	 */
	private int mNewZonePosition;
	/**
	 * Written by each ServerCommAsyncTask at the start of doInBackground and read back in its
	 * onPostExecute to pick the UI reaction.
	 */
	private ActionCode mActionCode;

	// Handler
	private IncomingHandler mInHandler;

	// UI
	private ImageView mIVicon;
	private EditText mETzoneName;
	private TextView mTVnumOfMod;

	private Button mBaddMod;
	private Button mBassocActuators;
	private Button mBdelAllMod;

	// Dialogs
	private AlertDialog.Builder mAlertBox;
	/**
	 * Confirmation for deleting all modules; only its positive button launches the DEL_ALL_MOD
	 * task.
	 */
	private AlertDialog.Builder mDeleteModulesAlertBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_zone);

		// Asignación del objeto de la aplicación
		mApplication = (BravalinApplication) getApplication();

		// Created before any task can start, because every background task reports its result
		// through this handler.
		mInHandler = new IncomingHandler(this);

		// Configurar AlertBox
		createAlertBox();

		// Obtener los parametros pasados a la Activity
		Intent intent = getIntent();

		// -1 is the default when the extra is missing, so an absent module type closes the
		// activity.
		mModuleType = intent.getIntExtra("ModuleType", -1);

		if (mModuleType == -1) {
			finish();
			return;
		}

		mZone = (Zone) intent.getSerializableExtra("Zone");

		if (mZone == null) {
			mAddZoneCase = true;
		} else {
			mAddZoneCase = false;
		}

		// Crear t’tulo de la ventana
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);

		displayTitle(mModuleType, title);

		// Asignación de las variables con los objetos de la vista

		// mIVicon
		mIVicon = (ImageView) findViewById(R.id.iv_conf_add_zone_icon);

		// mETzoneName
		mETzoneName = (EditText) findViewById(R.id.et_zone_name);

		// mTVnumOfMod
		mTVnumOfMod = (TextView) findViewById(R.id.tv_n_inst_mod);

		// mBaddMod
		mBaddMod = (Button) findViewById(R.id.b_add_mod);

		// mBassocActuators
		mBassocActuators = (Button) findViewById(R.id.b_assoc_act);

		// mBdelAllMod
		mBdelAllMod = (Button) findViewById(R.id.b_del_all_mod);

		// Chequear el tipo de mIVICON y cargar la imagen correspondientes
		setIcon();

		// Asignar "onClick" a los botones
		setButtonsActions();

		// In add mode, adding a module waits for a confirmed name; association and delete-all stay
		// disabled until a first module exists.
		if (mAddZoneCase) {
			mBaddMod.setEnabled(false);
			mBaddMod.setFocusable(false);
			resetButtons(false);
		} else {
			mBaddMod.setEnabled(true);
			mBaddMod.setFocusable(true);
			mETzoneName.setText(mZone.getName());
			// A negative count signals that the database lookup failed, and the activity closes
			// instead of showing a wrong number.
			mCurrentMod = mZone.getNumberOfModules(mApplication.getDb(), mModuleType);
			if (mCurrentMod < 0) {
				finish();
				return;
			}

			mTVnumOfMod.setText("" + mCurrentMod);
			if (mCurrentMod == 0) {
				resetButtons(false);
			}
		}
	}

	/**
	 * Add mode shows the keyboard for typing the name; edit mode hides it and puts the cursor
	 * after the existing name.
	 */
	protected void onResume() {
		if (mAddZoneCase) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mETzoneName, InputMethodManager.SHOW_IMPLICIT);
		}
		else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mETzoneName.setSelection(mETzoneName.getText().length());
		}
		super.onResume();

		// When the lifecycle tracker reports that the app is returning from the background, the
		// whole task is restarted at MainActivity.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mStartActivity = new Intent(this.getApplicationContext(), MainActivity.class);
			ComponentName componentName = mStartActivity.getComponent();
			Intent restartIntent = Intent.makeRestartActivityTask(componentName);
			startActivity(restartIntent);
		}

	}

	/**
	 * The result is refreshed on every pause, so the caller always receives the latest mZone,
	 * including a zone created in this session.
	 */
	protected void onPause() {
		Intent intent = new Intent();
		intent.putExtra("Zone", mZone);
		setResult (RESULT_OK, intent);

		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // See which child activity is calling us back.
	  switch (requestCode) {
	    // Request code 1 is the ConfigAssocActList screen started after ASSOC_ACT_START; its "Msg"
	    // string is sent to the server unchanged by finishAssoc.
	    case 1:
	      if (resultCode == RESULT_OK) {
	    	 mAssocMsgToSend = data.getStringExtra("Msg");
	 		  
	 	    new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_END);
	      }
	      break;
	    default:
	      break;
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}

	//
	// UTILS
	//

	private boolean addZoneInDB(String name) {
		// Asignar nombre de la tabla a partir del tipo de m—dulo
		String tableName;

		// Module type 200 stores its zones in ZoneLoad; every other type uses Zone.
		if (mModuleType == 200) {
			tableName = "ZoneLoad";
		} else {
			tableName = "Zone";
		}

		boolean res = false;
		try {
			ContentValues values = new ContentValues();
			values.put("identifier", mZone.getCode());
			values.put("name", name);

			// insertOrThrow makes a failed insert raise SQLiteException, which becomes a false
			// return.
			mApplication.getDb().insertOrThrow(tableName, null, values);

			res = true;
		} catch (SQLiteException e) {
			e.printStackTrace();

			res = false;
		}

		return res;
	}

	private boolean addModuleInDB() {
		String tableName;

		if (mModuleType == 200)
			tableName = "ModuleLoad";
		else
			tableName = "Module";

		boolean res = false;
		try {
			// Links a new module row of the current type to the zone through the zone code.
			String query = "INSERT INTO " + tableName + " (moduleType, associatedZone) values ( " + mModuleType + ", " + mZone.getCode() + ")";
			mApplication.getDb().execSQL(query);

			res = true;
		} catch (SQLiteException e) {
			e.printStackTrace();

			res = false;
		}

		return res;
	}

	/**
	 * Writes 0 to the server memory slots of the zone's modules. The zone position is either
	 * mNewZonePosition in add mode or derived from the 1-based index of mZone's code in the
	 * server's zone list. A null reply returns CONN_ERR, a rejected or unexpected reply returns
	 * OPER, and full success resets mCurrentMod to 0 and returns OPOK.
	 */
	private ServerRespCode cleanModulePositions(boolean addingOneZone) {
		ServerRespCode res;
		UDPConnection connection = mApplication.getConnection();
		if (mModuleType == 200) {

			int loadsMemPos;

			if (mAddZoneCase)
				loadsMemPos = mNewZonePosition;
			else {
				// Enviar orden OPS6/
				String command = "OPS6/";
				// A null reply means no answer from the server and is reported as CONN_ERR.
				String response = connection.sendDataAndRcvResp(command, 5, 5000);

				if (response == null) {
					res = ServerRespCode.CONN_ERR;

					return res;
				} else if (isSuccesfulOperation(response)) {
					// Extraer id de zona a partir de la respuesta
					if (!response.startsWith("OPOK,OPS6,")) {
						res = ServerRespCode.OPER;

						return res;
					}

					// The prefix "OPOK,OPS6," is 10 characters long, so the remainder is the
					// comma-separated list of zone codes.
					String responsePayload = response.substring(10);
					String[] zones = responsePayload.split(",");

					int zoneIdFindCount;
					// The loop leaves a 1-based index of the zone; when no code matches, it ends
					// at length + 1, which the next check catches.
					for (zoneIdFindCount = 1; zoneIdFindCount <= zones.length; zoneIdFindCount++) {
						if (Integer.parseInt(zones[zoneIdFindCount - 1]) == mZone.getCode()) {
							break;
						}
					}

					if (zoneIdFindCount > zones.length) {
						res = ServerRespCode.OPER;

						return res;
					}

					// For example, a zone third in the list gives 488 + 3 = 491;
					// AddZoneAsyncTask's numberOfZones + 489 gives the same slot for a zone
					// appended at the end.
					loadsMemPos = 488 + zoneIdFindCount;
				} else {
					res = ServerRespCode.OPER;

					return res;
				}
			}

			// Adds one stride of 120 to get the module slot: 491 becomes 611, and the command sent
			// is "OPMW611,0".
			loadsMemPos += (1 * 120);

			// Enviar orden OPMWid,0 para eliminar los m—dulos
			// Modulo
			String command = "OPMW" + loadsMemPos + ",0";
			String response = connection.sendDataAndRcvResp(command, 5, 5000);

			if (response == null) {
				res = ServerRespCode.CONN_ERR;

				return res;
			} else if (isSuccesfulOperation(response)) {
			} else {
				res = ServerRespCode.OPER;

				return res;
			}
		} else {
			int memPosZone;
			String command = "";

			if (mAddZoneCase) {

				memPosZone = mNewZonePosition;

			} else {
				// Enviar orden OPS2/
				command = "OPS2/";
				String response = connection.sendDataAndRcvResp(command, 5, 5000);

				if (response == null) {
					res = ServerRespCode.CONN_ERR;

					return res;
				} else if (isSuccesfulOperation(response)) {
				} else {
					res = ServerRespCode.OPER;

					return res;
				}

				// Extraer id de zona a partir de la respuesta
				if (!response.startsWith("OPOK,OPS2,")) {
					res = ServerRespCode.OPER;

					return res;
				}

				String responsePayload = response.substring(10);
				String[] zones = responsePayload.split(",");

				int zoneIdFindCount;
				for (zoneIdFindCount = 1; zoneIdFindCount <= zones.length; zoneIdFindCount++) {
					if (Integer.parseInt(zones[zoneIdFindCount - 1]) == mZone.getCode()) {
						break;
					}
				}

				if (zoneIdFindCount > zones.length) {
					res = ServerRespCode.OPER;

					return res;
				}

				// The third zone in the list gives 8 + 3 = 11, matching AddZoneAsyncTask's
				// numberOfZones + 9 for a newly appended zone.
				memPosZone = 8 + zoneIdFindCount;
			}
			
			// A new zone clears three slots at 120, 240 and 360 above its position, then ten more
			// starting 720 above it. For position 10 the writes go to 130, 250 and 370, then 730,
			// 850 and so on up to 1810. The first failed write aborts the rest.
			if (addingOneZone) {
				for (int i = 1; i <= 3; i++) {
					// Calcular la posicion de memoria y enviar el orden
					int memPos = memPosZone + (i * 120);
					command = "OPMW" + memPos + ",0";
					String response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

					if (response == null) {
						res = ServerRespCode.CONN_ERR;

						return res;
					} else if (isSuccesfulOperation(response)) {
					} else {
						res = ServerRespCode.OPER;

						return res;
					}

				}
				
				// Actuador direcci—n
				memPosZone += (5 * 120);
				for (int i = 1; i <= 10; i++) {
					// Calcular la posici—n en memoria
					int memPos = memPosZone + (i * 120);
					command = "OPMW" + memPos + ",0";
					String response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

					if (response == null) {
						res = ServerRespCode.CONN_ERR;

						return res;
					} else if (isSuccesfulOperation(response)) {
					} else {
						res = ServerRespCode.OPER;

						return res;
					}
				}
			} else {
				// Deleting clears only the one slot of this module type: 199 uses +120, 201 uses
				// +240 and 202 uses +360.
				switch (mModuleType) {
				case 199:
					memPosZone += 1 * 120;
					command = "OPMW" + memPosZone + ",0";
					break;
				case 201:
					memPosZone += 2 * 120;
					command = "OPMW" + memPosZone + ",0";
					break;
				case 202:
					memPosZone += 3 * 120;
					command = "OPMW" + memPosZone + ",0";
					break;
				}
				
				// Enviar orden generada
				String response = connection.sendDataAndRcvResp(command, 5, 5000);

				if (response == null) {
					res = ServerRespCode.CONN_ERR;

					return res;
				} else if (isSuccesfulOperation(response)) {
				} else {
					res = ServerRespCode.OPER;

					return res;
				}
			}
		}
		
		// A successful clear leaves the zone with no modules of this type.
		mCurrentMod = 0;

		return ServerRespCode.OPOK;
	}

	/**
	 * Both builders are reused, so each show() creates a dialog with whatever title and message
	 * were set last.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		mDeleteModulesAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mDeleteModulesAlertBox.setTitle(R.string.delete);
		mDeleteModulesAlertBox.setMessage(R.string.want_to_delete);

		mDeleteModulesAlertBox.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		mDeleteModulesAlertBox.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ServerCommAsyncTask().execute(ActionCode.DEL_ALL_MOD);
			}
		});
	}

	/**
	 * Sends "OPZI<type>,<zone>,<next index>/". For example, type 201, zone 5 and 2 existing
	 * modules give "OPZI201,5,3/", and this command waits longer (45000) than the others. On OPOK
	 * the counter advances, a module row is inserted (the activity finishes if that fails), and
	 * synchronizationId is increased. For type 199, a missing "heating_units" preference is set
	 * and programsClimaSyncId is reset to 0.
	 */
	private ServerRespCode createNewModule() {
		// Componer string con el orden a enviar al servidor
		String moduletype = mModuleType + "";
		int zoneCode = mZone.getCode();
		int lastModuleIndex = mCurrentMod + 1;
		String comand = "OPZI" + moduletype + "," + zoneCode + "," + (lastModuleIndex) + "/";

		// Enviar orden
		String response = mApplication.getConnection().sendDataAndRcvResp(comand, 5, 45000);

		if (response == null) {
			return ServerRespCode.CONN_ERR;
		} else if (isSuccesfulOperation(response)) {
			mCurrentMod = lastModuleIndex;

			if (!addModuleInDB()) {
				finish();
			}
			
			if (mModuleType == 199) {
				SharedPreferences settings = Prefs.get(ConfigZone.this);
				// The preference is written only when the key is absent, so an existing value is
				// never overwritten.
				if (settings.getInt("heating_units", -1) == -1) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("heating_units", 1 + 38);
					editor.commit();
				}
			}
			
			mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");

			if (mModuleType == 199) {
				// Resincronizar las programaciones de climatizaci—n
				ContentValues updateEntry = new ContentValues();
				updateEntry.put("programsClimaSyncId", 0);
				mApplication.getDb().update("General", updateEntry, null, null);
			}

			return ServerRespCode.OPOK;
		} else {
			return ServerRespCode.OPER;
		}
	}

	/**
	 * Funci—n que modifica el t’tulo
	 * @param mtype - Tipo de m—dulo
	 * @param title - TextView que almacena el t’tulo
	 */
	private void displayTitle(int mtype, TextView title) {
		// The title is always the edit-zone string, whatever module type is passed.
		title.setText(R.string.edit_zone);
	}

	/**
	 * Walks the identifiers in ascending order to find the smallest positive one not in use. Ids
	 * 1, 2 and 4 give 3, ids 1, 2 and 3 give 4, and an empty table gives 1. A duplicate or a
	 * smaller value is skipped because neither branch matches it. Any exception returns 0, which
	 * the caller rejects.
	 */
	private int getFirstAvailableID() {
		// Asignar nombre de la tabla a partir del tipo de m—dulo
		String tableName;

		if (mModuleType == 200) {
			tableName = "ZoneLoad";
		} else {
			tableName = "Zone";
		}

		Cursor cursor = null;
		try {
			String[] columns = { "identifier" };
			cursor = mApplication.getDb().query(tableName, columns, null, null, null, null, "identifier ASC");

			if (cursor == null) {
				return 1;
			}

			int id = 1;
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (cursor.getInt(0) == id) {
						id++;
					} else if (cursor.getInt(0) > id) {
						return id;
					}

					cursor.moveToNext();
				}
			}

			return id;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Success is judged only by the "OPOK" prefix; the reply's content is not otherwise used.
	 */
	private ServerRespCode finishAssoc(String msg) {
		String response = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

		if (response == null)
			return ServerRespCode.CONN_ERR;
		else if (!response.startsWith("OPOK")) {
			return ServerRespCode.OPER;
		} else {	
			return ServerRespCode.OPOK;
		}
	}

	// Chequear si la operación realizada con éxito.
	private boolean isSuccesfulOperation(String respuesta) {
		// A null reply would throw here, so each caller checks for null first.
		if (respuesta.startsWith("OPOK")) {
			return true;
		} else
			return false;
	}

	/**
	 * Toggles association and delete-all together; the add-module button is managed separately.
	 */
	private void resetButtons(boolean enabled) {
		mBassocActuators.setEnabled(enabled);
		mBassocActuators.setFocusable(enabled);
		mBdelAllMod.setEnabled(enabled);
		mBdelAllMod.setFocusable(enabled);
	}

	private void setButtonsActions() {
		// In add mode, an out-of-sync state is reported first, then a zone that has not been
		// created yet; only after both checks does a module get added.
		mBaddMod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAddZoneCase) {
					if (!mSyncFlag) {
						mAlertBox.setTitle(R.string.resynchronization_title);
						mAlertBox.setMessage(R.string.resynchronization_msg);
						mAlertBox.show();
					} else {
						if (!mZoneAlreadyCreated) {
							mAlertBox.setTitle(R.string.check_name);
							mAlertBox.setMessage(R.string.please_first_name);	
							mAlertBox.show();
						} else {
							new ServerCommAsyncTask().execute(ActionCode.ADD_MODULE);
						}
					}
				} else {
					new ServerCommAsyncTask().execute(ActionCode.ADD_MODULE);
				}
			}
		});

		// Any editor event disables adding a module; it is re-enabled only after a non-blank name
		// is confirmed with Done, or released Enter or 9 keys.
		mETzoneName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(android.widget.TextView textView, int action, KeyEvent keyEvent) {
				
				mBaddMod.setEnabled(false);
				mBaddMod.setFocusable(false);
				
				if ((action == EditorInfo.IME_ACTION_DONE) || (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_9) && keyEvent.getAction() == KeyEvent.ACTION_UP )) {
					
					// Desactivar teclado
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mETzoneName.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// Extraer el nombre introducido
					mName = mETzoneName.getText().toString();
					
					// The name is trimmed in place, and a blank result shows the name alert and
					// leaves the action unhandled.
					if (mName == null || (mName = mName.trim()).equals("")) {
						mAlertBox.setTitle(R.string.check_name);
						mAlertBox.setMessage(R.string.please_first_name);				
						mAlertBox.show();
						return false;
					} else {
						// Commas, angle brackets and ampersands become spaces, so "a,b" is stored
						// as "a b", and the field is rewritten to show the cleaned text.
						mName = mName.replace(',', ' ');
						mName = mName.replace('<', ' ');
						mName = mName.replace('>', ' ');
						mName = mName.replace('&', ' ');
						
						mETzoneName.setText(mName);
						mETzoneName.setSelection(mETzoneName.getText().length());
						
						mBaddMod.setEnabled(true);
						mBaddMod.setFocusable(true);
						
						// The first confirmation in add mode runs the sync check that leads to
						// zone creation; later ones only rename the zone locally, and only when
						// the name changed.
						if (mAddZoneCase && !mZoneAlreadyCreated) {
							new CheckSyncAsyncTask().execute();
						} else {
							if (mZone.getName().compareTo(mName) != 0) {
								updateZoneName(mName);
							}
						}
					}

					// Indicamos que la acci—n ha sido gestionada exitosamente.
					return true;
				}

				return true;
			};
		});

		mBassocActuators.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_START);
			}
		});

		mBdelAllMod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing a dialog on a finishing activity can fail, so the confirmation is
				// skipped in that case.
				if (!ConfigZone.this.isFinishing()) {
					mDeleteModulesAlertBox.show();
				}
			}
		});
	}

	/**
	 * Funci—n que coloca el icono del dispositivo
	 */
	private void setIcon() {
		// Type 200 and any unlisted type fall back to the generic icon.
		switch (mModuleType) {
		case 201:
			mIVicon.setImageResource(R.drawable.img_luces);
			break;
		case 199:
			mIVicon.setImageResource(R.drawable.img_climatizacion);
			break;
		case 202:
			mIVicon.setImageResource(R.drawable.img_persianas);
			break;
		default:
			mIVicon.setImageResource(R.drawable.img_otros_equipos);
			break;
		}
	}
	
	/**
	 * mAssocMsgToSend is set by onActivityResult and consumed by finishAssoc; mAssocRecvResp holds
	 * the OPZA reply that is handed to ConfigAssocActList as "AssocResp".
	 */
	private String mAssocMsgToSend, mAssocRecvResp;

	/**
	 * Uses the current module count as the index, not count + 1. For example, 3 modules in zone 5
	 * of type 201 send "OPZA201,5,3,1/", and only an OPOK reply is kept for the list screen.
	 */
	private ServerRespCode startAssoc() {
		// Componer string con el orden a enviar al servidor
		String moduletype = mModuleType + "";
		int zoneCode = mZone.getCode();
		int lastModuleIndex = mCurrentMod + 0;
		String comand = "OPZA" + moduletype + "," + zoneCode + "," + (lastModuleIndex) + ",1/";

		// Enviar orden
		String response = mApplication.getConnection().sendDataAndRcvResp(comand, 5, 45000);

		if (response == null) {
			return ServerRespCode.CONN_ERR;
		} else if (isSuccesfulOperation(response)) {
			mAssocRecvResp = response;
			return ServerRespCode.OPOK;
		} else {
			return ServerRespCode.OPER;
		}
	}

	/**
	 * The row is matched by zone identifier, and mZone is renamed only if the update did not
	 * throw, keeping the object and the row in step.
	 */
	private void updateZoneName(String name) {
		// Asignar nombre de la tabla a partir del tipo de m—dulo
		String tableName;

		if (mModuleType == 200) {
			tableName = "ZoneLoad";
		} else {
			tableName = "Zone";
		}

		int zoneID = mZone.getCode();

		ContentValues updateEntry = new ContentValues();
		updateEntry.put("name", name);
		try {
			mApplication.getDb().update(tableName, updateEntry, "identifier=" + zoneID, null);
			mZone.setName(name);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the server's synchronization id (from "OPS1/") with General.synchronizationId
	 * before a zone is added. Result codes go to the handler: 2 means no reply, 0 means show the
	 * alert prepared here, 15 means in sync and starts zone creation, and 21 means a local
	 * database problem.
	 */
	private class CheckSyncAsyncTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.connecting_bravalin));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// Enviar orden OPS1/
			String command = "OPS1/";

			String response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

			if (response == null) {
				return 2;
				
			} else {

				// In a reply "OPOK,OPS1,<id>,...", field 2 of the split is the server's
				// synchronization id.
				String[] response_split = response.split(",");

				if (response.startsWith("OPOK,OPS1,")) {

					switch (DirectMessage.getRespCode(response)) {
					case OK_PARAM:
						int serverSyncId = Integer.parseInt(response_split[2]);

						Cursor cursor = null;

						try {
							String[] columnsToReturn = { "synchronizationId" };
							cursor = mApplication.getDb().query("General", columnsToReturn, null, null, null, null, null);

							if (!cursor.moveToFirst()) {
								return 21;
							} else {
								if (cursor.getInt(0) != serverSyncId) {
									mSyncFlag = false;

									// The alert is only prepared on this thread; handleMessage
									// shows it on the UI thread after code 0.
									mAlertBox.setTitle(R.string.resynchronization_title);
									mAlertBox.setMessage(R.string.resynchronization_msg);

									return 0;
								}
								else {
									mSyncFlag = true;
									return 15;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							return 21;
						} finally {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						}
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);

						return 0;
					}
				} else {
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					
					// A reply without the expected prefix also blocks communications for the whole
					// application.
					mApplication.setCommunicationsBlocked(true);
					
					return 0;
				}
				
			}
			
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute()
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissal is guarded because the activity may already be gone when the task ends.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ChecSyncAsyncTask.onPostExecute()", e);
			}

			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Takes the zone name and returns null on full success, or a handler code. It rejects a failed
	 * count (21) or 120 or more zones (0), computes the server position, and picks an identifier
	 * between 1 and 120. It then writes "OPMW<position>,<id>", creates mZone, inserts the row,
	 * raises the synchronization id and clears the new zone's module slots.
	 */
	private class AddZoneAsyncTask extends AsyncTask<String, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.creating_zone));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// Establecer el nombre de la nueva zona
			String zoneName = params[0];
			
			int numberOfZones = Zone.getNumberOfZones(mModuleType, mApplication.getDb());
			
			if (numberOfZones < 0) {				
				return 21;
			} else if (numberOfZones >= 120) {
				mAlertBox.setTitle(R.string.max_number_of_zones_title);
				mAlertBox.setMessage(R.string.max_number_of_zones_msg);
				
				return 0;
			} else {
				if (mModuleType == 200) {
					// Three existing zones give 492 for type 200 and 12 otherwise, the positions
					// cleanModulePositions later derives from a list index.
					mNewZonePosition = numberOfZones + 489;
				}
				else {
					mNewZonePosition = numberOfZones + 9;
				}
				
			}
			
			// Comprobar si hay huecos libres
			int id = getFirstAvailableID();

			// 0 signals a lookup failure in getFirstAvailableID, and values above 120 exceed the
			// zone limit checked above.
			if (id <= 0 || id > 120) {
				Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a a\u00f1adir");

				return 21;
			}

			// For example, position 12 and identifier 4 give "OPMW12,4".
			String command = "OPMW" + mNewZonePosition + "," + id;

			String response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

			if (response == null) {
				return 2;
			} else if (isSuccesfulOperation(response)) {
				// Crear zona y actualizarla en la base de datos
				mZone = new Zone(id, zoneName);

				if (!addZoneInDB(zoneName)) {
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);

					return 0;
				}
				
				// The local synchronization id grows by 4 for most types and by 2 for type 200.
				int syncId = 4;
				
				if (mModuleType == 200) {
					syncId = 2;
				}
				
				mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + " + syncId);
				
				ServerRespCode cleanRes = cleanModulePositions(true);

				if (cleanRes == ServerRespCode.CONN_ERR) {
					return 2;
				} else if (cleanRes != ServerRespCode.OPOK) {
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);

					return 0;
				}

				// Null is the success value, so onPostExecute sends no handler message and marks
				// the zone as created instead.
				return null;
			} else {

				mAlertBox.setTitle(R.string.op_err);
				mAlertBox.setMessage(R.string.op_err);

				return 0;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute()
		 */
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "AddZoneAzyncTask.onPostExecute()", e);
			}
			
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
				
			} else {
				// From here, adding a module is allowed and further name confirmations only rename
				// the zone.
				mCurrentMod = 0;
				mZoneAlreadyCreated = true;
				mTVnumOfMod.setText("" + mCurrentMod);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * 
	 * ASYNCHRONOUS USER TASK
	 * 
	 */
	private class ServerCommAsyncTask extends AsyncTask<ActionCode, ActionCode, ServerRespCode> {

		private ProgressDialog dialog;

		public ServerCommAsyncTask() {
			// Built in the constructor, which runs on the thread that creates the task, before
			// execute shows it.
			dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected ServerRespCode doInBackground(ActionCode... params) {
			mActionCode = params[0];

			switch (mActionCode) {
			case ADD_MODULE:
				return createNewModule();
			case DEL_ALL_MOD:
				// Only after the server slots are cleared does the synchronization id rise and the
				// zone's rows get removed through deleteZoneInDB; a database failure there reports
				// OPER.
				ServerRespCode tmp_res = cleanModulePositions(false);
				if (tmp_res == Constants.ServerRespCode.OPOK) {
					mCurrentMod = 0;
					
					// Generar un nuevo id de sincronizacion si no ha habido problemas en el borrado.
					mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");					
					
					if (!mZone.deleteZoneInDB(mApplication.getDb(), ConfigZone.this.mModuleType)) {
						return Constants.ServerRespCode.OPER;
					} else {
						return Constants.ServerRespCode.OPOK;
					}
				}
				return tmp_res;
			case ASSOC_ACT_START:
				return startAssoc();
			case ASSOC_ACT_END:
				return finishAssoc(mAssocMsgToSend);
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute()
		 */
		@Override
		protected void onPostExecute(ServerRespCode result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ServerCommAsyncTask.onPostExecute()", e);
			}

			try {
				// OPOK updates the counter and buttons, or opens the association list. OPER and
				// CONN_ERR show action-specific alerts, and any other code shows the last prepared
				// alert.
				switch (result) {
				case OPOK:
					switch (mActionCode) {
					case ADD_MODULE:

						mTVnumOfMod.setText(String.valueOf(mCurrentMod));

						// El caso de que mCurrentMod = 1 es cuando no habia
						// ningun modulo de ese tipo en esa zona anteriormente
						// el cual debe ser inicializado.
						if (mCurrentMod == 1) {
							resetButtons(true);
						}
						break;
					case ASSOC_ACT_START:
						Intent intent = new Intent(ConfigZone.this, ConfigAssocActList.class);
						intent.putExtra("AssocResp", mAssocRecvResp);
						// Request code 1 ties the returned message to the ASSOC_ACT_END step in
						// onActivityResult.
						startActivityForResult(intent, 1);
						break;
					case DEL_ALL_MOD:
						mTVnumOfMod.setText(String.valueOf(mCurrentMod));

						// El caso de que mCurrentmod = 0 es cuando no habia
						// ningun modulo de ese tipo en esa zona.
						if (mCurrentMod == 0) {
							// After deletion, adding modules is allowed again and association and
							// delete-all are disabled.
							mBaddMod.setEnabled(true);
							mBaddMod.setFocusable(true);
							resetButtons(false);
						}
						break;
					}
					break;
				case OPER:
					mAlertBox.setTitle(R.string.op_err);
					switch (mActionCode) {
					case ADD_MODULE:
						mAlertBox.setMessage(R.string.impossible_add_mod);
						mAlertBox.show();
						break;
					case ASSOC_ACT_END:
						mAlertBox.setMessage(R.string.assoc_err);
						mAlertBox.show();
						break;
					default:
						mAlertBox.setMessage(R.string.op_err);
						mAlertBox.show();
						break;
					}
					break;
				case CONN_ERR:
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					mAlertBox.show();
					break;
				default:
					mAlertBox.show();
					break;
				}
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());

			}

			super.onPostExecute(result);
		}
	}

	// Códigos: 0 mostrar el aviso preparado, 2 error de conexión, 15 crear la zona
	private void handleMessage(Message inMessage) {
		switch (inMessage.what) {
		case 0:
			if (!ConfigZone.this.isFinishing()) {
				mAlertBox.show();
			}
			break;
		case 2:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);

			if (!ConfigZone.this.isFinishing()) {
				mAlertBox.show();
			}
			break;
		case 15:
			// Code 15 comes only from a successful sync check, and mName holds the trimmed,
			// cleaned name at that point.
			new AddZoneAsyncTask().execute(mName);
		}
	}

	//
	// CLASSES
	//

	static class IncomingHandler extends Handler {
		/**
		 * The weak reference stops a pending message from keeping a destroyed activity alive;
		 * messages arriving after collection are dropped.
		 */
		private final WeakReference<ConfigZone> mActivity;

		IncomingHandler(ConfigZone activity) {
			mActivity = new WeakReference<ConfigZone>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ConfigZone activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private enum ActionCode {
		ADD_ZONE, ADD_MODULE, ASSOC_ACT_START, ASSOC_ACT_END, DEL_ALL_MOD
	}
}
