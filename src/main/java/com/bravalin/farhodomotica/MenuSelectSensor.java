/*
 * Lists the home system's security sensors and IP cameras, lets the user arm or disarm all of them
 * at once, and opens the matching viewer or activation screen for a tapped item. On creation the
 * list is read from the local database. A background task then asks the module over the
 * application connection for each sensor's state and, when cameras exist, chains a second task
 * that probes each camera over HTTP or the HD link. Background tasks report back by posting
 * numeric codes to a handler whose switch updates the button, the list adapter or a shared alert
 * dialog. The sensor list, the arm/disarm flag and the alert builder are shared between the UI
 * thread and these tasks.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.CameraConnection;
import com.bravalin.farhodomotica.camera.CameraProgram;
import com.bravalin.farhodomotica.camera.CameraProgramDay;
import com.bravalin.farhodomotica.camera.DefaultCameraConnection;
import com.bravalin.farhodomotica.camera.HDCameraViewer;
import com.bravalin.farhodomotica.camera.HDcamConnect;
import com.bravalin.farhodomotica.camera.MjpegCameraViewer;
import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class MenuSelectSensor extends ListActivity {

	private static final String LOG_TAG = "MenuSelectSensor";
	
	private BravalinApplication mApplication = null;
	private UDPConnection.ConnType connectionType = UDPConnection.ConnType.LAN;
	/**
	 * Last result of linking to an HD camera, written by the background tasks. The camera sync
	 * treats 0 as success, 2 as a wrong password and -3 as a camera that must be reached locally.
	 */
	public int LOGIN_STATE=-3;//inicializance the state when connecting to HD camera
	
	private IncomingHandler mInHandler;
	/**
	 * A null task result; the onPostExecute methods check for null first and post nothing to the
	 * handler for it.
	 */
	private static final Integer NOTHING_TO_DO = null;
	/**
	 * Order codes passed to OrderAsyncTask; ACTIVATE is also reused as the request code when
	 * starting the screens opened from the list.
	 */
	private static final int ACTIVATE = 1;
	private static final int DEACTIVATE = 2;
	
	/**
	 * Single reusable alert builder. Background tasks set its title and message first and then
	 * post code 0 or 2, so handleMessage shows whatever text was set last.
	 */
	private AlertDialog.Builder mAlertBox;	
	private Button mBactivateSec;
	/**
	 * True when at least one presence sensor or camera is known to be armed, which makes the
	 * shared button disarm everything instead of arming. It is only assigned through handler
	 * message 13.
	 */
	private boolean mDeactivateFlag = false;
	/**
	 * Sensors first, then cameras. The adapter, the sync tasks and the camera password dialog all
	 * index into this same list, so positions must stay stable while a camera sync runs.
	 */
	private List<Sensor> mTotalSensorList = null;
	/**
	 * Cameras read from the database; a non-empty list is what starts the camera sync after the
	 * sensor sync.
	 */
	private List<Camera> mCameraList = null;
	private SensorAdapter mAdapter;

	// Dialogs
	private static final int DIALOG_CAMERA_LOCAL_ACCESS_NEEDED = 6;
	/**
	 * Sub-codes carried in arg1 of handler message 0 to choose the alert text; the value 4 is
	 * instead used as the progress value that opens the camera password prompt.
	 */
	private static final int DIALOG_EMAIL_RECONFIGURATION_REQUIRED = 5;
	private final int DIALOG_CAMERA_ERROR = 1;
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 2;
	private final int DIALOG_REQUEST_PWD = 4;
	
	/**
	 * Scroll state saved in onPause and restored in onResume: the first visible row and that row's
	 * pixel offset from the top of the list.
	 */
	private int mCurrentPosition = 0; //used in onPause and onResume
	private int topOffset = 0;
	/**
	 * Screen size class from Utils.screenType; statusTextSize picks larger fonts for types 3 and
	 * 4.
	 */
	private int mScreenType = 0;
	
	//*************************************************************
	//Acciones de ciclo de vida
	//*************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_select_sensor);
		
		mApplication = (BravalinApplication) getApplication();
		// The handler must exist before any task starts, since every task posts its results
		// through it.
		mInHandler = new IncomingHandler(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Configurar el alertbox
		createAlertBox();
		
		//Configurar el boton de arme/desarme
		mBactivateSec = (Button)findViewById(R.id.b_activate_presence_sensor);

		mBactivateSec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the General table says no password is needed, the order goes straight to
				// the module. Otherwise the password dialog runs first, and handler code 20 later
				// makes the same arm or disarm choice.
				if(!requestPassword()) {
					if (mDeactivateFlag) { //desarmar todo
						new OrderAsyncTask().execute(DEACTIVATE);
					} else { //armar todo
						new OrderAsyncTask().execute(ACTIVATE);
					}
				} else {
					askForSecurityPassword(true);
				}
			}
		});

		// The list is shown from the database first, so the user sees entries while the module
		// sync below updates their states.
		mTotalSensorList = getSensors();
		mScreenType = Utils.screenType(this);
		showSensors();		
	
		//obtener los sensores
		new SyncSensorsStateAsyncTask().execute();
	}

	@Override
	protected void onRestart() {
		//called when the current activity is being re-displayed to the user (the user has navigated back to it)
		super.onRestart();
		//Update the list in case that an alarm has been done until now
		mTotalSensorList = getSensors();
		// Reloading from the database picks up states changed by the screens opened from this
		// list.
		showSensors();

		// Armed here means a presence sensor in state 2 or 3 or a camera in state 1; message 13
		// stores the result in mDeactivateFlag and sets the button label.
		boolean activeSensor = false;
		for (Sensor sensor : mTotalSensorList) {
			if(sensor.getType() == 211) { //sensor presencia
				if(sensor.getState() == 2 || sensor.getState() == 3) {
					activeSensor = true;
					break;
				}
			} else if(sensor.getType() == 232) { //camara ip
				if(sensor.getState() == 1) {
					activeSensor = true;
					break;
				}
			}
		}
		
		if (activeSensor) {
			mInHandler.obtainMessage(13, true).sendToTarget();
		} else {
			mInHandler.obtainMessage(13, false).sendToTarget();
		}

	}
	
	@Override
	protected void onResume() {
		// Restores the scroll captured in onPause; with the initial values of 0 and 0 the list
		// opens at the top.
		getListView().setSelectionFromTop(mCurrentPosition, topOffset);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mCurrentPosition = getListView().getFirstVisiblePosition();
		
		// getChildAt(0) is null when no row is laid out, so the offset falls back to 0.
		View view = getListView().getChildAt(0);
		topOffset = (view == null) ? 0 : view.getTop();
		
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mCurrentPosition = position;
		Sensor sensor = (Sensor)l.getItemAtPosition(position);
		
		// Non-camera sensors open the activation screen with editing off. Cameras open a viewer
		// only once a sync has filled their web version, so a tap on an unprobed camera does
		// nothing.
		if (sensor.getType() != 232) { //sensor infrarrojo o magnetico
			Intent intent = new Intent(this, SensorActivation.class);
			intent.putExtra("Sensor", sensor);
			intent.putExtra("EditionFlag", false);
			this.startActivityForResult(intent, ACTIVATE);
		} else { //camara IP
			Camera tempCamera = (Camera)sensor;
			Intent intent;
			if (tempCamera.getWebVersion() != null) {
				// Port 88 marks the HD camera kind here and throughout this class; any other port
				// uses the MJPEG viewer.
				if(tempCamera.getPort()!=88){
					intent = new Intent(this, MjpegCameraViewer.class);
					intent.putExtra("Camera", sensor);
					this.startActivityForResult(intent, ACTIVATE);
					
				}else{
					intent = new Intent(this, HDCameraViewer.class);
					intent.putExtra("Camera", sensor);
					this.startActivityForResult(intent, ACTIVATE);
				}	
			}
		}
	}

	/**
	 * Prompt shown when a camera rejects its credentials during the camera sync. That sync stopped
	 * at tempCameraPos, so both buttons start a new SyncCameraStateTask that continues the scan.
	 */
	private void askForCameraPassword(final int tempCameraPos) {
		AlertDialog.Builder pwdBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		final EditText input = new EditText(this);
		input.setInputType(524464);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());

		final String title = mTotalSensorList.get(tempCameraPos).getName() + " - " +
				mTotalSensorList.get(tempCameraPos).getAssociatedZone().getName();
		
		pwdBox.setView(input);
		pwdBox.setTitle(title);
		pwdBox.setMessage(R.string.camera_pwd);
		// Cancel leaves this camera as it is and resumes the scan at the next list position.
		pwdBox.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					new SyncCameraStateTask().execute(tempCameraPos+1);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
		// Accept retries the same position with the typed password, which the task applies only to
		// that first camera.
		pwdBox.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					final String userPwd = input.getText().toString();
					SyncCameraStateTask cameraState = new SyncCameraStateTask();
					cameraState.setPwd(userPwd);
					cameraState.execute(tempCameraPos);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		});
		
		// Showing a dialog on a finishing activity fails with a window token error, so the prompt
		// is skipped then.
		if (!isFinishing()) {
			pwdBox.show();
		}
	}
	
	/**
	 * Asks for the numeric security code before an arm or disarm order. firstTime is false after
	 * the module rejected a code, and that only changes the title.
	 */
	private void askForSecurityPassword(boolean firstTime) {
		
		final EditText input = new EditText(this);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setKeyListener(new DigitsKeyListener());
		
		AlertDialog.Builder pwdBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// Back and outside touches cannot close it; the Cancel button just closes it and no order
		// is sent.
		pwdBox.setCancelable(false);
		if (firstTime) {
			pwdBox.setTitle(R.string.security_pwd);
		} else {
			pwdBox.setTitle(R.string.wrong_pwd);
		}
		pwdBox.setView(input);
		pwdBox.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		pwdBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				String tempPass = input.getText().toString();
				char[] tempPassChar = tempPass.toCharArray();
				int charNum = tempPassChar.length;
				// Builds the module command: the prefix, then each digit separated by commas, then
				// a slash. For code 1234 the message is OPKT1,2,3,4/, which is 12 characters.
				String message = "OP" + "KT";

				for (int i=0; i<charNum; i++) {
					if (i == 0) {						
						message += tempPassChar[0];
					} else {
						message += "," + tempPassChar[i];
					}
				}
				message += "/";				
				Message msg = new Message();
				msg.obj = message;
				// The Message only carries the string to the task. CheckSecurityPassTask rejects
				// anything shorter than 11 characters without contacting the module.
				new CheckSecurityPassTask().execute(msg);
			}
		});
		pwdBox.show();
	}

	/**
	 * Sets up the shared builder with an OK button that only closes the dialog; the title and
	 * message are set later for each use.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);		
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		mAlertBox.setCancelable(true);
	}

	/**
	 * Combines database sensors and cameras into one list, sensors first. A null sensor result
	 * becomes an empty list so cameras can still be appended. As a side effect it refreshes
	 * mCameraList.
	 */
	private List<Sensor> getSensors() {
		//Recuperar la lista de sensores de la BBDD
		List<Sensor> totalSensorList = mApplication.getDbHelper().getSensors(); 

		List<Camera> listaCameras = mApplication.getDbHelper().getAllCameras();
		mCameraList = listaCameras;
		if(totalSensorList == null) {
			totalSensorList = new ArrayList<Sensor>();
		}		

		if(listaCameras != null) {
			totalSensorList.addAll(listaCameras);
		}
		
		return totalSensorList;
	}
	
	/**
	 * Reads the flag from the first General row and returns false only when it is 0. A missing row
	 * or null cursor leaves the default of true, so a password is asked. A query exception
	 * finishes the activity.
	 */
	private boolean requestPassword() {
		Cursor c = null;
		try {

			String columns[] = {"requestPasswdInSecurityActivation"};
			c = mApplication.getDb().query("General", columns, null, null, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					int requested = c.getInt(0);
					// The cursor is closed early here; the finally block checks isClosed so it is
					// not closed twice.
					c.close();

					if (requested == 0) {
						return false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		} finally {
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The arm/disarm button is hidden unless some presence sensor has a non-zero state or some
	 * camera has a state other than 2. For example, one presence sensor in state 0 plus one camera
	 * in state 2 hides it.
	 */
	private void showSensors() {		
		
		boolean sensorActivado = false;
		for (Sensor sensor2 : mTotalSensorList) {
			if (sensor2.getType()== 211 && sensor2.getState() != 0 ||
					(sensor2.getType()== 232 && sensor2.getState() != 2)) {
				sensorActivado = true;
				break;
			}
		}

		if (!sensorActivado) {
			mBactivateSec.setVisibility(View.GONE);	
		} else {
			mBactivateSec.setVisibility(View.VISIBLE);
		}

		if(mTotalSensorList==null) {
			mTotalSensorList = getSensors();
		}
		
		// A new adapter wraps the current list each time, so OrderAsyncTask, which reads the
		// adapter's list, always sees the list shown last.
		if (mTotalSensorList != null) {
			mAdapter = new SensorAdapter(this, mTotalSensorList);
			setListAdapter(mAdapter);
		} else {
			mTotalSensorList = new ArrayList<Sensor>();
		}
	}

	/**
	 * Dispatches the codes posted by the background tasks and by onRestart, always on the UI
	 * thread through IncomingHandler. Task results share these codes, so a task returning 31 or 0
	 * lands here too.
	 */
	private void handleMessage(Message msg) {
		
		switch (msg.what) {
		case 2: //error de comunicaciones
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);

			try {
				mAlertBox.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			break;
		// With a camera name in obj, arg1 picks the text. With no name, the alert keeps whatever
		// title and message a task set before posting 0.
		case 0: //error con una camara o error generico
			String sensName = (String) msg.obj;
			if (sensName != null) {
				switch (msg.arg1) {
				case 1:
					mAlertBox.setTitle(sensName);
					mAlertBox.setMessage(R.string.camera_conn_error_msg);
					break;
				case 2:
					mAlertBox.setTitle(sensName);
					mAlertBox.setMessage(R.string.impossible_conn_camera_msg);
					break;
				case DIALOG_CAMERA_LOCAL_ACCESS_NEEDED:
					mAlertBox.setTitle(getString(R.string.attention) + " - " +sensName);
					mAlertBox.setMessage(R.string.camera_se_gotolocal);
					break;
				case DIALOG_EMAIL_RECONFIGURATION_REQUIRED:
					mAlertBox.setTitle(getString(R.string.attention) + " - " +sensName);
					mAlertBox.setMessage(R.string.camera_emails_reconfiguration_required);
					break;
				}
			}
			if (!isFinishing()) {
				try {
					mAlertBox.show();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				}
			}
			break;
		// Codes 20 and 19 come from CheckSecurityPassTask; a rejected code reopens the prompt with
		// the wrong-password title.
		case 20: //contraseña de seguridad correcta
			if (mDeactivateFlag) {
				new OrderAsyncTask().execute(DEACTIVATE);
			} else {
				new OrderAsyncTask().execute(ACTIVATE);
			}
			break;
		case 19: //contraseña de seguridad incorrecta
			askForSecurityPassword(false);
			break;
		// Only redraws rows; the tasks have already changed the list objects in place.
		case 16: //sincronizacion correcta
			mAdapter.notifyDataSetChanged();
			break;
		case 36: //camara no valida
			mAdapter.notifyDataSetChanged();
			mAlertBox.setMessage(R.string.camera_not_valid);
			try {
				mAlertBox.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			break;			
		// 7 and 8 are the final results of OrderAsyncTask and overwrite any label set by earlier
		// 13 messages.
		case 7: //armado de todo correcto
			mBactivateSec.setText(R.string.deactivate_sec_in_all_zones);
			mAdapter.notifyDataSetChanged();			
			break;			
		case 8: //desarmado de todo correcto
			mBactivateSec.setText(R.string.activate_sec_in_all_zones);
			mAdapter.notifyDataSetChanged();
			break;
		case 13: //hay algun sensor activo
			// obj carries a Boolean here, posted by onRestart and the tasks.
			mDeactivateFlag = (Boolean) msg.obj;
			if (mDeactivateFlag) {
				mBactivateSec.setText(R.string.deactivate_sec_in_all_zones);
			} else {			
				mBactivateSec.setText(R.string.activate_sec_in_all_zones);
			}
			break;
		// Rebuilds the adapter and recomputes the button visibility from the in-memory list,
		// without reloading from the database.
		case 31: //refrescar la lista de sensores
			showSensors();
			break;
		default:
			break;
		}		
	}
	
	/**
	 *	Tarea que comprueba el estado en el que se encuentran las cámaras
	 **/
	private class SyncCameraStateTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Each task instance owns its progress dialog, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);
		/**
		 * Password typed in the camera prompt; it is applied only to the camera at the start
		 * position.
		 */
		private String userPwd = null;
		
		public void setPwd(String pwd) {
			userPwd = pwd;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			
			// No permitimos Cancelar el progress
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * Walks the list from the given position, probes each camera whose web version is still
		 * null, and writes what it learns to the database. It stops early when a camera needs a
		 * password and hands that position to the UI through publishProgress. i is declared
		 * outside the loop so the final check can tell a full pass from an early stop.
		 */
		@Override
		protected Integer doInBackground(Integer... pos) {
			Integer result = null;
			
			int num = pos[0];
			// Works on the shared list object, so the state and name changes below show in the
			// rows once the adapter is refreshed.
			final List<Sensor> localSensors = mTotalSensorList;
			int i;
			for (i = num; i < localSensors.size(); i++) {
				Sensor sensor = localSensors.get(i);
				if (sensor.getType() == 232) {					
					Camera tempCamera = (Camera)sensor;
					if (userPwd != null && i == num) {
						tempCamera.setPwd(userPwd);
					}
					// A camera that already has a web version counts as identified; only
					// unidentified ones are contacted.
					if (tempCamera.getWebVersion() == null) {
						DefaultCameraConnection camConnection = null;
						HttpResponse response = null;
						// si la camara MJPEG no responde se intenta como camara HD
						boolean isHDCamera = true;
						
						// A camera still named with the unknown marker is renamed to [?] followed
						// by its IP address so the row can be recognised.
						if (tempCamera.getName().contains("Unknown")) {
							String auxCameraName = "[?] " + tempCamera.getIpAddress();
							tempCamera.setName(auxCameraName);
						}						
											
						// Ports other than 88 are tried as MJPEG first, using an address resolved
						// through the application connection. A null address or null CGI response
						// falls through to the HD path. Port 88 goes straight to HD.
						if(tempCamera.getPort()!=88){
							String newIP;
							camConnection = new DefaultCameraConnection(Camera.DEFAULT_USER, tempCamera.getPwd());
							//obtenemos una ip al estar a traves del modo
							newIP = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), tempCamera);
							if (newIP != null) {
								response = camConnection.getParamsCGI(newIP, tempCamera.getPort());
							}
							isHDCamera = (response == null);
						}
						
						if (!isHDCamera) {
							final int statusCode = response.getStatusLine().getStatusCode();
							if (statusCode == 200) {
								String responseString = null;
								try {
									responseString = EntityUtils.toString(response.getEntity(), "utf-8");
								} catch (IOException e) {
									e.printStackTrace();
									mInHandler.obtainMessage(0, 1, 0, sensor.getName()).sendToTarget();
									continue;
								}

								// When the password held by the connection differs from the
								// camera's after the request, the connection's password is saved
								// for this list position.
								if (!camConnection.getPwd().equals(tempCamera.getPwd())) {
									updateCameraPwd(camConnection.getPwd(), i);
								}
								
								updateCameraParams(tempCamera, responseString);
								processFTPinfo(responseString, tempCamera);
							} else if (statusCode == 401) {
								publishProgress(4, i);
								break;
							} else {
								// Any other status reports a camera error, and the camera record
								// is still saved below.
								mInHandler.obtainMessage(0, 1, 0, sensor.getName()).sendToTarget();
							}
						}else{
							// These values are set on the in-memory camera before linking. On the
							// failure paths below the loop continues without the database save, so
							// only the list object keeps them.
							tempCamera.setPort(88);
							tempCamera.setSystemFirmware("HD");
							tempCamera.setDeviceId("FC1608P");
							HDcamConnect connector = new HDcamConnect(mApplication);
							LOGIN_STATE=connector.linkToCam(tempCamera);
														
							// Every exit from these failure branches releases the link before
							// continuing or stopping.
							if (LOGIN_STATE == 2) { //contraseña incorrecta
								connector.releaseLink();
								publishProgress(4, i);
								break;
							} else if (LOGIN_STATE != 0) {
								connector.releaseLink();
								if  (LOGIN_STATE == -3){
									mInHandler.obtainMessage(0, DIALOG_CAMERA_LOCAL_ACCESS_NEEDED, 0, sensor.getName()).sendToTarget();
								}else{
									mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA, 0, sensor.getName()).sendToTarget();
								}
								continue;
							}
							
							// The UID becomes the web version, which from then on marks the camera
							// as identified and lets a tap open the HD viewer.
							final String uid = connector.getFromHDcam_UID();
							if (uid == null) {
								connector.releaseLink();
								mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA, 0, sensor.getName()).sendToTarget();
								continue;
							}
							tempCamera.setWebVersion(uid);
							tempCamera.setDeviceId("FC1608P");
							tempCamera.setSystemFirmware("HD");
							
							final String hdName = connector.getFromHDcam_Name();
							if (hdName == null) {
								connector.releaseLink();
								mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA, 0, sensor.getName()).sendToTarget();
								continue;
							}
							tempCamera.setName(hdName);
							
							int motionState = connector.getFromHDcam_motionDetectState();
							// Motion states outside 0..1 are treated as 0; a camera in state 0
							// also gets checkHDcam_securityConfig called.
							if (motionState < 0 || motionState > 1) {
								motionState = 0;
							}
							if (motionState == 0) {
								connector.checkHDcam_securityConfig();
							}
							if (motionState == 1) {
								tempCamera.setState(1);
							} else {
								tempCamera.setState(0);
							}
							connector.releaseLink();
						}
						
						// Guardar los datos de la cámara
						final DataBaseHelper dbHelper = mApplication.getDbHelper();
						ContentValues values = new ContentValues();
						values.put("alarmActivated", tempCamera.getState());
						values.put("deviceId", tempCamera.getDeviceId());
						values.put("isValidated", tempCamera.getIsValidated());
						values.put("name", tempCamera.getName());
						values.put("pwd", tempCamera.getPwd());
						values.put("port", tempCamera.getPort());
						values.put("systemFirmware", tempCamera.getSystemFirmware());
						values.put("webVersion", tempCamera.getWebVersion());
						dbHelper.update(tempCamera, values);
					}
				}
			}
			
			// i reaches the list size only when no break happened, so 31 (rebuild the list)
			// follows a full pass. After a password break the result stays null and nothing is
			// posted.
			if (i >= localSensors.size()) {
				result = 31;
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread. Value 4 with a position opens the camera password prompt; any
			// other value is passed to showDialog.
			if (progress[0] == 4) {
				askForCameraPassword(progress[1]);
			} else {		
				showDialog(progress[0]);
			}
			
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissing can throw IllegalArgumentException once the dialog's window is gone, so
			// it is caught and logged.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "SyncCameraStateTask", e );
			}
			if(result != null) {
				if (result != NOTHING_TO_DO) {
					mInHandler.sendEmptyMessage(result);
				}
			}
			
			super.onPostExecute(result);
		}
		
		/**
		 * Parses the CGI body and updates the database field by field only where it differs from
		 * the camera, keeping the in-memory camera in step. A missing schedule row is created with
		 * id 0 and the parsed status. A changed alias also posts 16 so the row redraws. The motion
		 * sensitivity is stored in the application by IP address for later arm and disarm
		 * requests.
		 */
		private void updateCameraParams(Camera tempCamera, String paramsCGI) {
			
			// Obtenemos el estado de la alarma de la cámara
			final int motionState = CameraConnection.getMotionAlarmStatusFromHttpResponse(paramsCGI);
			final DataBaseHelper dbHelper = mApplication.getDbHelper();

			// Actualizar el estado de la cámara si es diferente
			if (motionState != tempCamera.getState()) {
				tempCamera.setState(motionState);
				ContentValues values = new ContentValues();
				values.put("alarmActivated", motionState);
				dbHelper.update(tempCamera, values);
			}
			
			// Programación
			final int cameraProgramStatus = CameraConnection.getAlarmScheduleStatusFromHttpResponse(paramsCGI);
			CameraProgram cProg = dbHelper.getCameraProgram(tempCamera.getIpAddress());
			if (cProg != null) {
				if (CameraProgram.parseStatus(cameraProgramStatus) != cProg.getStatus()) {
					ContentValues values = new ContentValues();
					values.put("status", cameraProgramStatus);
					dbHelper.update(cProg, values);
				}
			} else {
				dbHelper.insert(new CameraProgram(0, CameraProgram.parseStatus(cameraProgramStatus), tempCamera.getIpAddress()));
			}
			
			// Obtenemos el nombre de la camara
			final String cameraName = CameraConnection.getAliasFromHttpResponse(paramsCGI);
			// An empty alias leaves the stored name unchanged.
			if (!cameraName.equals("")) {
				if (!cameraName.equals(tempCamera.getName())) {
					ContentValues values = new ContentValues();
					values.put("name", cameraName);
					dbHelper.update(tempCamera, values);
					tempCamera.setName(cameraName);
					mInHandler.obtainMessage(16).sendToTarget();
				}
			}

			final String deviceId = CameraConnection.getDeviceIdFromHttpResponse(paramsCGI);
			if (tempCamera.getDeviceId() == null || !deviceId.equals(tempCamera.getDeviceId())) {
				ContentValues values = new ContentValues();
				values.put("deviceId", deviceId);
				dbHelper.update(tempCamera, values);
				tempCamera.setDeviceId(deviceId);
			}
			
			final String systemVersion = CameraConnection.getFirmwareFromHttpResponse(paramsCGI);
			if (tempCamera.getSystemFirmware() == null || !systemVersion.equals(tempCamera.getSystemFirmware())) {
				ContentValues values = new ContentValues();
				values.put("systemFirmware", systemVersion);
				dbHelper.update(tempCamera, values);
				tempCamera.setSystemFirmware(systemVersion);
			}
			
			final String webVersion = CameraConnection.getWebUIVersFromHttpResponse(paramsCGI);
			if (tempCamera.getWebVersion() == null || !webVersion.equals(tempCamera.getWebVersion())) {
				ContentValues values = new ContentValues();
				values.put("webVersion", webVersion);
				dbHelper.update(tempCamera, values);
				tempCamera.setWebVersion(webVersion);
			}
			
			final int motionSensitivity = CameraConnection.getMotionSensitivityFromHttpResponse(paramsCGI);
			mApplication.setCameraSensitivity(tempCamera.getIpAddress(), motionSensitivity);
		}
		
		/**
		 * Reads the FTP server and mail user by slicing the text between each quoted key and the
		 * next ';, so both keys are expected in the response. Returns true when a stored NT
		 * address exists and differs from the FTP server. When the mail user equals a fixed
		 * account value, a reconfiguration alert for this camera is posted.
		 */
		private boolean processFTPinfo(String paramsCGI, Camera tempCam) {
			boolean hasOther = false;
			
			final DataBaseHelper dbHelper = mApplication.getDbHelper();
			
			// Obtenemos el host del server FTP
			final String ftp = paramsCGI.substring(paramsCGI.indexOf("ftp_svr='") + 9);
			final String ftpIpAdress = ftp.substring(0, ftp.indexOf("';"));
			final String bravalinNTIpAddress = dbHelper.getBravalinNTIpAddress();
			if (bravalinNTIpAddress != null && !ftpIpAdress.equals(bravalinNTIpAddress)) {
				hasOther = true;
			}		
			
			// Obtenemos el email de envío			
			final String email = paramsCGI.substring(paramsCGI.indexOf("mail_user='") + 11);
			String email2= email.substring(0, email.indexOf("';"));
			String emailTemp = "camalerts@mailhost.example";
			
			if (email2.trim().equals(emailTemp)) {
				mInHandler.obtainMessage(0, DIALOG_EMAIL_RECONFIGURATION_REQUIRED, 0, tempCam.getName()).sendToTarget();
			}
			return hasOther;
		}

		/**
		 * Ignores positions past the end of the list, and updates the in-memory password only when
		 * the database update changed at least one row.
		 */
		private void updateCameraPwd(String newPwd, int pos) {
			if(mTotalSensorList!=null && mTotalSensorList.size()>pos){
				ContentValues cv = new ContentValues();
				cv.put("pwd", newPwd);
				long rowsAffected = mApplication.getDbHelper().update((Camera) mTotalSensorList.get(pos), cv);
				
				if (rowsAffected > 0) {
					((Camera)mTotalSensorList.get(pos)).setPwd(newPwd);
				}
			}			
		}
	}
	
	/**
	 *	Tarea que comprueba el estado en el que se encuentran los sensores
	 **/
	private class SyncSensorsStateAsyncTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			
			// No permitimos Cancelar el progress
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		/**
		 * Asks the module for its configured sensors, then reads each relevant sensor's state from
		 * its memory position. Failure paths post 31 so the list is redrawn, then return a code
		 * that handleMessage shows: 2 for no reply, or 0 for a bad reply with the title and
		 * message set just before.
		 */
		@Override
		protected Integer doInBackground(Void... args) {
			String message;
			String inData;	
			final List<Sensor> localSensors = mTotalSensorList;
			// mirar el estado de los sensores
			message = "OPS2/";
			inData = (mApplication.getConnection()).sendDataAndRcvResp(message, 5, 5000);
			
			if (inData == null) {
				mInHandler.sendEmptyMessage(31);
				return 2;
			}
			String[] parts = inData.split(",");
			
			// A reply with only two comma fields means no sensors are configured; the null result
			// then posts nothing.
			if (inData.startsWith("OPOK,OPS2")) {
				if(parts.length == 2) { //no hay sensors
					return NOTHING_TO_DO;
				} else {
					for(int position=0; position < localSensors.size(); position++) {
						Sensor sensor = localSensors.get(position);
						// Presence sensors always fall through to the state query. Cameras are
						// skipped because their state comes from the camera sync, and other
						// sensors already in state 3 are not queried.
						if(sensor.getType() == 211) { //debemos prestar atencion a los sensores infrarrojos (estado leído abajo)
						} else if(sensor.getType() == 232) {
							//preguntar por el estado de las camaras
							if (!mDeactivateFlag && sensor.getState() == 1) {
								mInHandler.obtainMessage(13, true).sendToTarget();
							}
							continue;
						} else {//resto de sensores
							if (sensor.getState() == 3) {
								continue;
							}
						}
						// The sensor derives its memory position from the OPS2 reply fields;
						// position 5, for example, gives the command OPMR5/.
						message = "OPMR" + sensor.getMemoryPosition(parts) + "/";
						inData = (mApplication.getConnection()).sendDataAndRcvResp(message, 5, 5000);

						if (inData == null) {
							mInHandler.sendEmptyMessage(31);
							return 2;
						}
						final Constants.ServerRespCode respCode = DirectMessage.getRespCode(inData);
						if (respCode == Constants.ServerRespCode.OK_PARAM) {
							// The state is the second comma field of the reply; a non-numeric
							// value ends the whole sync with the command error.
							String[] stateParts = inData.split(",");
							int newState = 0;
							
							try {
								newState = Integer.parseInt(stateParts[1]);
								localSensors.get(position).setState(newState);
								updateSensorState(sensor, newState);
								// An armed presence sensor switches the button to disarm; the flag
								// check avoids posting again once the flag is already set.
								if (sensor.getType() == 211 && !mDeactivateFlag && (newState == 2 || newState == 3)) { 
									mInHandler.obtainMessage(13, true).sendToTarget();
								}
								
							} catch (NumberFormatException e) {
								mAlertBox.setTitle(R.string.command_error_title);
								mAlertBox.setMessage(R.string.command_error_msg);
								mInHandler.sendEmptyMessage(31);
								return 0;
							}
						} else {
							mAlertBox.setTitle(R.string.command_error_title);
							mAlertBox.setMessage(R.string.command_error_msg);
							mInHandler.sendEmptyMessage(31);
							return 0;
						}
					}
				}
			} else {				
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				mInHandler.sendEmptyMessage(31);
				return 0;
			}
			
			return 31;
		}
		
		/**
		 * Writes the state to every SecurityModule row with this sensor's type and zone code, and
		 * returns the number of rows changed.
		 */
		private int updateSensorState(Sensor sensor, int state) {
			int result = 0;
			ContentValues values = new ContentValues();
			values.put("state", state);
			final String where = "moduleType=? AND associatedZone=?";
			final String[] whereArgs = new String[] { ""+sensor.getType(), ""+sensor.getAssociatedZone().getCode() };
			result = mApplication.getDb().update("SecurityModule", values, where, whereArgs);
		
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "SyncSensorsStateAsyncTask", e );
			}
			if(result != null) {
				if (result != NOTHING_TO_DO) {
					mInHandler.sendEmptyMessage(result);
				}
			}
						
			//obtener el estado de las camaras
			if (mCameraList != null && mCameraList.size() > 0) {
			try {
				new SyncCameraStateTask().execute(0); //se mira el estado del sensor 0,1,2,3,...
			} catch (Exception e) {
				e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}	
	}
	
	/**
	 *	Tarea que arma o desarma todos los sensores y cámaras
	 **/
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			
			// No permitimos Cancelar el progress
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * Sends the arm or disarm order to every presence sensor, then sets the motion alarm on
		 * every camera. It finally returns 7 or 8 so the button label matches the order.
		 */
		@Override
		protected Integer doInBackground(Integer... args) {
			String message;
			String inData;	
			String orderModifier = "";
			boolean errors = false;
			final int orderCode = args[0];
			Integer result = null;
			// The adapter's list is the same object as mTotalSensorList after showSensors.
			final List<Sensor> localSensors = mAdapter.fullList;
			// consultar los sensores configurados
			message = "OPS2/";
			inData = mApplication.getConnection().sendDataAndRcvResp(message, 5, 5000);
			String[] parts = null;
			if(inData == null) {				
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mInHandler.sendEmptyMessage(0);
				errors = true;
			} else if (inData.startsWith("OPOK,OPS2,")) {
				parts = inData.split(",");
				if (parts.length == 2) { // no hay sensores
					errors = true;
				}
			} else {				
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				mInHandler.sendEmptyMessage(0);
				errors = true;
			}
			
			for (Sensor sensor : localSensors) {
				// Once errors is set no more sensor orders are sent, but the camera loop below
				// still runs.
				if(errors || parts == null) {
					break;
				}
				
				if (sensor.getType() != 211) {
					continue;
				}
				
				int memloc = sensor.getMemoryPosition(parts);
			
				// en el modulo 2 = armado, 1 = desarmado
				switch (orderCode) {
				case ACTIVATE:
					// For memory position 5, arming sends OPMW5,2/ and disarming sends OPMW5,1/.
					orderModifier = "OPMW" + String.valueOf(memloc) + "," + String.valueOf(2) + "/";
					break;
				case DEACTIVATE:
					orderModifier = "OPMW" + String.valueOf(memloc) + "," + String.valueOf(1) + "/";
					break;
				default:
					break;
				}

				inData =  mApplication.getConnection().sendDataAndRcvResp(orderModifier, 5, 5000);
				if(inData == null) {
					// No reply posts the connection alert and stops the sensor loop.
					mInHandler.sendEmptyMessage(2);
					break;
				} else {
					final Constants.ServerRespCode respCode = DirectMessage.getRespCode(inData);
					switch (respCode) {
					case OPOK:
						final String where = "moduleType=" + sensor.getType() + " AND associatedZone=" + sensor.getAssociatedZone().getCode();

						// The command suffix tells arm from disarm. On success the database row is
						// updated, and the in-memory state changes only if a row matched.
						if (orderModifier.endsWith("2/")) {
							ContentValues values = new ContentValues();
							values.put("state", 2);
							final int rowsAffected = mApplication.getDb().update("SecurityModule", values, where, null);

							if (rowsAffected > 0) {
								sensor.setState(2);
							}
							
							mInHandler.obtainMessage(13, true).sendToTarget();
						} else {

							ContentValues values = new ContentValues();
							values.put("state", 1);
							final int rowsAffected = mApplication.getDb().update("SecurityModule", values, where, null);

							if (rowsAffected > 0) {
								sensor.setState(1);
							}
							
							mInHandler.obtainMessage(13, false).sendToTarget();
						}
						break;		
				// Any other reply shows the command error, posts 16 to redraw, and stops the
				// sensor loop.
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					mInHandler.sendEmptyMessage(0);
					mInHandler.sendEmptyMessage(16);
					errors = true;
					break;				
					}
				}			
			}
			
			// Cameras are handled even after sensor errors; each failure posts an alert for that
			// camera and moves on.
			for (Sensor sensor : localSensors) {
				if(sensor.getType() == 232) {
					Camera camera = (Camera) sensor;		
					if (camera.getPort()==88) {
						HDcamConnect connect = new HDcamConnect(mApplication);
						LOGIN_STATE=connect.linkToCam(camera);
						if (LOGIN_STATE == 0) {
							// HD cameras take 1 to arm and 0 to disarm; a set result other than 1
							// counts as a failure.
							final int state = (orderCode == ACTIVATE) ? 1 : 0;
							int setResult = connect.setHDcam_motionDetectState(state);
							if(setResult != 1) {
								connect.releaseLink();
								mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
							} else {
								connect.releaseLink();
								ContentValues values = new ContentValues();
								values.put("alarmActivated", state);
								mApplication.getDbHelper().update(camera, values);
								camera.setState(state);
								if (orderCode == ACTIVATE) {
									mInHandler.obtainMessage(13, true).sendToTarget();
								} else {
									mInHandler.obtainMessage(13, false).sendToTarget();
								}
							}
						} else {
							connect.releaseLink();
							mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
						}
					} else{
						CameraConnection connect;
						try {
							connect = CameraConnection.createConnection(camera, mApplication.getConnection());
						} catch (UnknownHostException e) {
							mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
							continue;
						}
						
						int motionState = 0;
						switch (orderCode) {
						case ACTIVATE:
							motionState = 1;
							break;
						case DEACTIVATE:
							motionState = 0;
							break;
						default:
							Log.e(LOG_TAG, "Estado no válido");
							continue;
						}
						
						HttpResponse response = null;
						// MJPEG cameras get their stored schedule sent again with the new alarm
						// state. With a schedule row and day list, the 21 formatted values are
						// passed and the schedule flag is 1 if any value is non-zero; otherwise
						// all schedule values are 0.
						CameraProgram cp = mApplication.getDbHelper().getCameraProgram(camera.getIpAddress());
						if(cp!=null){
							List<CameraProgramDay> days = mApplication.getDbHelper().getCameraProgramDays(cp.id);
							int[] schedule = null;
							if(days!=null){
								schedule = CameraProgram.getFormattedDays(days);
							}
							if(days!=null){								
								int thereAreSetAlarms = 0;
								for (int r : schedule) {
									if(r!=0){
										thereAreSetAlarms = 1;
										break;
									}
								}
								
								response = connect.setAlarmCGI(motionState,
										mApplication.getCameraSensitivity(camera.getIpAddress()), thereAreSetAlarms,
										schedule[0], schedule[1], schedule[2], schedule[3],
										schedule[4], schedule[5], schedule[6], schedule[7],
										schedule[8], schedule[9], schedule[10], schedule[11],
										schedule[12], schedule[13], schedule[14], schedule[15],
										schedule[16], schedule[17], schedule[18], schedule[19],
										schedule[20]);
								
							}else{
								response = connect.setAlarmCGI(motionState,
										mApplication.getCameraSensitivity(camera.getIpAddress()), 0,
										0, 0, 0, 0,
										0, 0, 0, 0,
										0, 0, 0, 0,
										0, 0, 0, 0,
										0, 0, 0, 0,
										0);
							}
						}else{
							response = connect.setAlarmCGI(motionState,
									mApplication.getCameraSensitivity(camera.getIpAddress()), 0,
									0, 0, 0, 0,
									0, 0, 0, 0,
									0, 0, 0, 0,
									0, 0, 0, 0,
									0, 0, 0, 0,
									0);
						}
						
						if(response==null) {
							mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
						} else {
							final int statusCode = response.getStatusLine().getStatusCode();
							// Only the status code decides success; the body is read and
							// discarded.
							if (statusCode == 200) {
								// procesamos la respuesta del servidor
								try {
									EntityUtils.toString(response.getEntity());
								} catch (IOException e) {}
								//actualización de la bbdd
								ContentValues values = new ContentValues();
								values.put("alarmActivated", motionState);
								mApplication.getDbHelper().update(camera, values);
								camera.setState(motionState);
								if (orderCode == ACTIVATE) {
									mInHandler.obtainMessage(13, true).sendToTarget();
								} else {
									mInHandler.obtainMessage(13, false).sendToTarget();
								}
							} else {
								mInHandler.obtainMessage(0, 1, 0, sensor.getName()).sendToTarget();
							}
						} 
					}
				}
			}
			
			
			// Any order code other than ACTIVATE returns 8, the disarm-done code.
			switch (orderCode) {
			case DEACTIVATE:
				result = 8;
				break;
			case ACTIVATE:
				result = 7;
				break;
			default:
				result = 8;
				break;
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask", e );
			}
			if (result != null) {
				if (result != NOTHING_TO_DO) {
					mInHandler.sendEmptyMessage(result);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	private class CheckSecurityPassTask extends AsyncTask<Message, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			
			// No permitimos Cancelar el progress
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		/**
		 * A code of n digits gives a 2n+4 character message, so three digits (10 characters)
		 * return 19 without contacting the module. Otherwise it returns 2 for no reply, 19 for
		 * OPER, 20 for OPOK, and 0 with the command error text for anything else.
		 */
		@Override
		protected Integer doInBackground(Message... params) {
			final String message = (String)params[0].obj;
			
			if (message.length() < 11) {
				return 19;
			} 
			
			final String inData = mApplication.getConnection().sendDataAndRcvResp(message, 5, 5000);
			
			if(inData == null) {
				return 2;
			} else {
				final Constants.ServerRespCode respCode = DirectMessage.getRespCode(inData);
				switch (respCode) {
				case OPER:
					return 19;
				case OPOK:
					return 20;
				default:
					break;
				}
				
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
			}	
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckSecurityPass", e );
			}
			
			if(result != null) {
				if (result != NOTHING_TO_DO) {
					mInHandler.sendEmptyMessage(result);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Row view references kept in the row's tag, so recycled rows skip the layout lookups.
	 */
	public class SensorHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvStatus;
		TextView tvAffectedZone;
	}
	
	/**
	 * Adapter over the shared sensor list; item ids are simply positions.
	 */
	private class SensorAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<Sensor> fullList;
		
		public SensorAdapter(Context context, List<Sensor> list) {
			fullList = list;
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SensorHolder holder;
			
			// A recycled view without a holder tag is inflated again.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.sensor_select_row, parent, false);
				holder = new SensorHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_sensor_row);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_sensor_status_row);
				holder.tvAffectedZone = (TextView) convertView.findViewById(R.id.tv_sensor_affected_zone);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_sensor_name_menu_select_sensor);
				convertView.setTag(holder);
			} else {
				holder = (SensorHolder) convertView.getTag();
			}
			
			Sensor sensorItem = (Sensor)getItem(position);
			
			holder.tvStatus.setText(Sensor.getStateAsString(MenuSelectSensor.this, sensorItem));
			holder.tvAffectedZone.setText(sensorItem.getAssociatedZone().getName());
			holder.tvName.setText(sensorItem.getName());
			final int state = sensorItem.getState();
			holder.tvStatus.setTextColor(Sensor.getColorRsrcID(MenuSelectSensor.this, sensorItem));
			
			// Only non-camera items in state 0 use the smaller size; all other states, and cameras
			// in state 0, use the larger size. Cameras in state 2 are set back to the smaller size
			// below.
			if (state == 0) {				
				holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(sensorItem.getType() != 232));
			} else {				
				holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));
			}

			switch (sensorItem.getType()) {
			case 211: //sensor presencia			    
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			case 232: //camara ip
				final Camera camera = (Camera)sensorItem;

				// Cameras show their IP address instead of a state text, while the state color set
				// above still applies.
				holder.tvStatus.setText(camera.getIpAddress());
				if (state == 2) {							
					holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
				}
				if(sensorItem.getName().equals("")) {
					holder.tvName.setText(getString(R.string.camera_name_unknown));
				}							
				
				// No web version means an unidentified camera; otherwise port 88 picks the HD
				// icon.
				if (camera.getWebVersion() == null) {
					holder.ivIcon.setImageResource(R.drawable.camera_icon_unknown);
				} else if(camera.getPort()!=88){					
					holder.ivIcon.setImageResource(R.drawable.camera_icon);
				}else{				
					holder.ivIcon.setImageResource(R.drawable.camera_icon_hd);
				}
				break;
			default:
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			}
			
			convertView.setTag(holder);
			
			return convertView;
		}
				
		/**
		 * Returns dip sizes by screen type: 12, 13 or 14 when active is true and 14, 16 or 18
		 * otherwise, for other types, 3 and 4. On type 4, for example, an active row uses 14 and
		 * any other row 18.
		 */
		private int statusTextSize(boolean active) {
			
			int size = 0;
			
			if(active) {
				switch (mScreenType) {
					case 3:
						size = 13;
						break;
					case 4:
						size = 14;
						break;
					default:
						size = 12;
						break;
				}
			} else {
				switch (mScreenType) {
				case 3:
					size = 16;
					break;
				case 4:
					size = 18;
					break;
				default:
					size = 14;
					break;
			}
			}
			
			return size;
		}		
		
	}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed activity in memory;
	 * messages that arrive after it has been collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<MenuSelectSensor> mActivity; 
		IncomingHandler(MenuSelectSensor activity) {
			mActivity = new WeakReference<MenuSelectSensor>(activity);
		}
		@Override
		public void handleMessage(Message msg)  {
			MenuSelectSensor activity = mActivity.get();
			if(activity != null) {
				activity.handleMessage(msg);
			}
		}
	}  
}
