/*
 * Drives the screen that edits one camera, received as the serialized "Camera" intent extra:
 * renaming it, switching its motion alarm, changing its password, picking indoor or outdoor mode,
 * ringing, and opening the Wi-Fi, email, schedule and info screens. Each network action runs in an
 * AsyncTask that shows a blocking progress dialog. The task talks to the camera through
 * CameraConnection CGI calls, or through HDcamConnect for some ports, and writes the outcome to
 * the database and to mCamera. The background halves of the tasks do not update views. They post
 * codes to IncomingHandler, whose handleMessage on the UI thread refreshes the screen, opens the
 * next dialog or starts the next task. mCamera and mCamConnection are shared by all tasks, and
 * mCamConnection is created lazily by whichever task needs it first.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.CameraEmail;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class CameraEdition extends Activity {

	private BravalinApplication mApplication;
	private String LOG_TAG = "CameraEdition";
	/**
	 * Dialog ids for showDialog and onCreateDialog. The same ints also travel as AsyncTask
	 * progress values and as arg1 of SHOW_DIALOG messages, so they must stay distinct.
	 * DIALOG_REQUEST_PWD (4) has no dialog case; each task that publishes it turns it into
	 * askForPassword(false) in onProgressUpdate.
	 */
	private final static int DIALOG_NO_CONNECTION_WITH_CAMERA = 0;
	private final static int DIALOG_CAMERA_ERROR = 1;
	private final static int DIALOG_WRONG_PWD_LENGTH = 2;
	private final static int DIALOG_WRONG_PWD = 3;
	private final static int DIALOG_REQUEST_PWD = 4;
	private final static int DIALOG_INFO = 7;
	private final static int DIALOG_OPER= 8;
	private final static int DIALOG_NO_CONNECTION= 9;
	private final static int DIALOG_COMMAND_ERROR= 10;
	private final static int DIALOG_EMAIL_RECONFIGURATION_REQUIRED = 11;
	/**
	 * Camera HTTP connection shared by every task. It is null until the first task that needs it
	 * calls CameraConnection.createConnection, then reused, so a password set on it by setPwd
	 * applies to later requests.
	 */
	private CameraConnection mCamConnection;
	private IncomingHandler mInHandler;
	/**
	 * Builder reused for both new-password prompts; handleMessage sets its title before each
	 * askForNewPassword call, which replaces its view and buttons.
	 */
	private AlertDialog.Builder mNewPasswordDialog;
	private AlertDialog.Builder mNumericPasswordDialog;
	/**
	 * Operation code given to CameraConnTask; it is the only code that task acts on.
	 */
	private static final int CGI_SET_ALIAS = 1;
	/**
	 * Alias typed into the name field. CameraConnTask reads it on its worker thread and passes it
	 * to updateName once the camera answers 200.
	 */
	private String mNewAlias = "";
	private TextView mTVSatus;
	private EditText mETname;
	private Button mBtoggleStatus;
	/**
	 * True once StartupTask has read the camera's parameters with a 200 reply. ChangePasswordTask
	 * checks it to decide whether the startup read must run again after the password is changed.
	 */
	private boolean mStartupFlag = false;
	/**
	 * Camera being edited; each successful change is written both here and to its database row, so
	 * later tasks and the views see current values.
	 */
	private Camera mCamera = null;
	private Button mBchangeMode;
	/**
	 * Set when the schedule screen is opened, so the next onStart only re-reads the alarm state
	 * from the database instead of reconnecting to the camera; onStart clears it again.
	 */
	private boolean mFromProgrammingActivity = false;
	/**
	 * Created in onCreate for port 88 cameras, or lazily by the info button for any port below
	 * 5000.
	 */
	HDcamConnect hdcam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_edition);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);
		// The caller gets RESULT_CANCELED unless a later setResult replaces it.
		setResult(RESULT_CANCELED);
		mApplication = (BravalinApplication) getApplication();
		// Built on the UI thread, so messages posted from background tasks are handled on that
		// thread.
		mInHandler = new IncomingHandler(this);
		mCamera = (Camera) getIntent().getSerializableExtra( "Camera" );
		mTVSatus = (TextView) findViewById(R.id.tv_status_camera_alarm);
		mETname = (EditText) findViewById(R.id.et_camera_name);
		// The rename is sent to the camera only when the keyboard action fires, not on every
		// keystroke.
		mETname.setOnEditorActionListener(mEditorListener);
		((Button) findViewById(R.id.b_cam_schedule)).setOnClickListener(mListener);
		mBtoggleStatus = (Button) findViewById(R.id.b_act_desact_alarm);
		mBtoggleStatus.requestFocus();
		mBtoggleStatus.setOnClickListener(mListener);
                // If any of these buttons is missing from the layout, findViewById returns null,
                // the NullPointerException is swallowed and the listeners after it in this block
                // are not set.
                try {
                    ((Button) findViewById(R.id.b_pwd)).setOnClickListener(mListener);
                    ((Button) findViewById(R.id.b_wifi)).setOnClickListener(mListener);
                    ((Button) findViewById(R.id.b_email)).setOnClickListener(mListener);
                    ((Button) findViewById(R.id.b_info)).setOnClickListener(mListener);

                    ((Button) findViewById(R.id.b_ring)).setOnClickListener(mListener);
                    ((Button) findViewById(R.id.b_ringno)).setOnClickListener(mListener);

                    mBchangeMode = (Button) findViewById(R.id.b_change);
                    // The mode choice is a context menu; the click listener below opens it on a
                    // normal tap instead of a long press.
                    registerForContextMenu(mBchangeMode);
                    mBchangeMode.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View v) {
                            mBchangeMode.showContextMenu();
                    }
                });
                } catch (NullPointerException ex){}
		mNewPasswordDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		
		((Button) findViewById(R.id.b_ring)).setVisibility(View.GONE);
		((Button) findViewById(R.id.b_ringno)).setVisibility(View.GONE);
                
                // Port 88 cameras are driven through HDcamConnect and get no email, mode or
                // schedule buttons.
                if (mCamera.getPort()==88){
                    hdcam = new HDcamConnect(mApplication);
                    ((Button) findViewById(R.id.b_email)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.b_change)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.b_cam_schedule)).setVisibility(View.GONE);
                }
                
	}
	
	@Override
	protected void onResume() {
		// Keeps the soft keyboard closed on return, and the cursor goes to the end of the name.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mETname.setSelection(mETname.getText().length());
		super.onResume();
		// When the app comes back from the background, the task is restarted at MainActivity,
		// which replaces this screen.
		if(MyLifecycleHandler.isApplicationInBackground()){
        	MyLifecycleHandler.setApplicationIsInForeground();
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class); 
            startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        }
	}
	
	@Override
	protected void onStart() {
		// Normal start: reconnect and reload everything from the camera. Coming back from the
		// schedule screen skips that and only picks up a state change already written to the
		// database.
		if (!mFromProgrammingActivity){
			StartupTask startupTask = new StartupTask();
			startupTask.execute();
			// Draws the stored values now; StartupTask redraws through CAMERA_UPDATED if the
			// camera reports different ones.
			doStatusUpdate();
			mETname.setText(mCamera.getName());
		}
		else{
			// Fresh copy of the row by id, compared with mCamera to see whether the schedule
			// screen changed the alarm state.
			Camera check = mApplication.getDbHelper().getCamera(mCamera.getId());
			
			if (check!=null){
				if (check.getState()!=mCamera.getState()){
					
					mCamera.setState(check.getState());
						doStatusUpdate();
				}
			}
		}
		// Cleared here so that any later onStart takes the full reload path unless the schedule
		// button is pressed again.
		mFromProgrammingActivity = false;
		super.onStart();
		
	}

	private TextView.OnEditorActionListener mEditorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Fires on the IME Done action, or on the key-up of Enter or the 9 key. && binds
			// tighter than ||, so the key checks are only made when an event is present.
			if (actionId == EditorInfo.IME_ACTION_DONE 
					|| event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
					|| event.getKeyCode() == KeyEvent.KEYCODE_9)
					&& event.getAction() == KeyEvent.ACTION_UP) {
				InputMethodManager imm = (InputMethodManager) CameraEdition.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mETname.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String text = v.getText().toString();
				mNewAlias = text;
				CameraConnTask connectionTask = new CameraConnTask();
				// The alias is stored only after the camera accepts it; until then the field shows
				// the typed text but the database keeps the old name.
				connectionTask.execute(CGI_SET_ALIAS);
				// Returning true consumes the action; other keys fall through to the default
				// handling.
				return true;
			}
			return false;
		}
	};

	/**
	 * Builds the dialogs behind showDialog ids. The framework keeps each dialog after its first
	 * creation, so DIALOG_INFO keeps the name, address and port it had when first shown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		try{
			switch(id){
			case DIALOG_OPER:
				builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setMessage(R.string.op_err);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			case DIALOG_NO_CONNECTION_WITH_CAMERA:
				builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.impossible_conn_camera_title);
				builder.setMessage(R.string.impossible_conn_camera_msg);
				builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			case DIALOG_CAMERA_ERROR:
				builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.camera_conn_error_title);
				builder.setMessage(R.string.camera_conn_error_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			case DIALOG_WRONG_PWD_LENGTH:
				builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.wrong_camera_pwd_title);
				builder.setMessage(R.string.camera_pass_between_0_12);
				builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			case DIALOG_WRONG_PWD:
				builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.wrong_camera_pwd_title);
				builder.setMessage(R.string.wrong_camera_pwd_msg);
				builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			case DIALOG_NO_CONNECTION:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.impossible_conn)
				.setMessage(R.string.check_conn)
				.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}	
				}).create();
				return dialog;
			case DIALOG_COMMAND_ERROR:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.command_error_title)
				.setMessage(R.string.command_error_msg)
				.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}	
				}).create();
				return dialog;
			case DIALOG_INFO:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(true)
				.setTitle(mCamera.getName())
				.setMessage(String.format(getString(R.string.camera_info_data),mCamera.getIpAddress(),mCamera.getPort())+"\n"+getString(R.string.camera_info_msg) )
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_EMAIL_RECONFIGURATION_REQUIRED:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.attention)
				.setMessage(R.string.camera_emails_reconfiguration_required)
				.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}	
				}).create();
				return dialog;
			default:
				return super.onCreateDialog(id);
			}
		}catch(WindowManager.BadTokenException e){
			Log.e(LOG_TAG, "BadTokenException: "+e.getMessage());
		}
		return super.onCreateDialog(id);

	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent;
			switch(view.getId()){
			// When the database asks for the security password, the toggle waits for
			// CheckSecurityPassTask to answer OPOK, which reaches handleMessage as
			// CHECK_SEC_PASSWD and starts ToggleStateTask there.
			case R.id.b_act_desact_alarm:
				if(mApplication.getDbHelper().requestPasswdInSecurityActivation()){
					askForSecurityPassword(true);
				}
				else{
					ToggleStateTask task = new ToggleStateTask();
					task.execute();
				}
				break;
			case R.id.b_pwd:
				// true marks a request from the button: the typed password is checked against the
				// stored one before a new one is asked for.
				askForPassword(true);
				break;
			case R.id.b_wifi:
				intent = new Intent(CameraEdition.this,WifiSelectionList.class);
				intent.putExtra("Camera", mCamera);
				startActivity(intent);
				break;
			case R.id.b_info:
                                // Below port 5000, the info button also links to the camera,
                                // pushes the settings from setHDcam_BravalinValues and a fixed IP
                                // built with the gateway address from the database, then shows the
                                // info dialog whether or not the link succeeded.
                                if (mCamera.getPort()<5000 && hdcam == null) hdcam = new HDcamConnect(mApplication);
                                if (mCamera.getPort()<5000 && hdcam.linkToCam(mCamera)==0){
                                        String mgw = mApplication.getDbHelper().getBravalinNTGateway();
                                        hdcam.setHDcam_BravalinValues();
                                        hdcam.setHDcam_fixIP(mgw);
                                        Toast.makeText(getApplicationContext(), "Updated!", Toast.LENGTH_LONG).show();
                                        hdcam.releaseLink();
                                }
				showDialog(DIALOG_INFO);
				break;
			case R.id.b_email:
				intent = new Intent(CameraEdition.this,EmailList.class);
				intent.putExtra( "Camera", mCamera );
				startActivity(intent);
				break;
			case R.id.b_cam_schedule:
				intent = new Intent(CameraEdition.this,ProgDaySelection.class);
				intent.putExtra( "Camera", mCamera );
				startActivity(intent);
				// Set after starting the schedule screen so that this activity's next onStart
				// takes the short path.
				mFromProgrammingActivity = true;
				break;
                        case R.id.b_ring:
                                setRingStateTo(1);
                                break;
                        case R.id.b_ringno:
                                setRingStateTo(0);
                                break;
                
                        
			}
		
			
		}

		
		
	};
        /**
         * Last known ring state. 0 shows the ring-on button and 1 shows the ring-off button in
         * doStatusUpdate; the initial 3, or any other value, hides both.
         */
        int ringState=3;
         /**
          * Runs on the UI thread from a button click. The field ringState changes only when
          * setHDcam_cameraRING returns 1. Message 13, which is CAMERA_UPDATED, is posted after any
          * successful link so the ring buttons are redrawn, and the toast reports the requested
          * state, not the camera's answer. releaseLink runs even when linkToCam failed.
          */
         private void setRingStateTo(int ringState){
             
             // Local instance that shadows the hdcam field for this call.
             HDcamConnect hdcam;
             hdcam = new HDcamConnect(mApplication);
             if (hdcam.linkToCam(mCamera)==0){
             if (hdcam.setHDcam_cameraRING(ringState)==1) this.ringState=ringState;
             mInHandler.sendEmptyMessage(13);
             if (ringState==1) Toast.makeText(getApplicationContext(), "[*] RING ON", Toast.LENGTH_LONG).show();
             else Toast.makeText(getApplicationContext(), "[ ] RING OFF", Toast.LENGTH_LONG).show();
             }
             hdcam.releaseLink();
         
         
         }
        @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.camera_change_mode, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Indoor sends mode 1 and outdoor mode 2 to SetModeTask.
		switch(item.getItemId()){
		case R.id.menu_cam_mode_indoor:
			SetModeTask setLocalModeTask = new SetModeTask();
			setLocalModeTask.execute(1);
			return true;
		case R.id.menu_cam_mode_outdoor:
			SetModeTask setOutdoorModeTask = new SetModeTask();
			setOutdoorModeTask.execute(2);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Sends the chosen mode through cameraControlCGI with 3 as its first argument and only reports
	 * failures; nothing is stored locally when the camera answers 200.
	 */
	private class SetModeTask extends AsyncTask<Integer, Integer, Void>{

		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this, R.style.MyDialogTheme);
			
		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... args) {
			int mode = args[0];
			// First network task to run creates the shared connection; an unresolvable address
			// ends the task with the no-connection dialog.
			if(mCamConnection == null){

				try{
					mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				}
				catch(UnknownHostException e){
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
			}
			HttpResponse httpResp = mCamConnection.cameraControlCGI(3, mode);
			if(httpResp == null){
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			int respCode = httpResp.getStatusLine().getStatusCode();
			// A 200 body is read to the end and dropped; any other status shows the camera error
			// dialog.
			if(respCode == HttpStatus.SC_OK){//La camara respondio bien
				try {
					String response = EntityUtils.toString(httpResp.getEntity());
				} catch (IOException e) {
				}
			}
			else{
				publishProgress(DIALOG_CAMERA_ERROR);
			}	
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... arg) {
			if(arg[0] == DIALOG_REQUEST_PWD){
				askForPassword(false);
			}
			else{
				showDialog(arg[0]);
			}
			super.onProgressUpdate(arg);
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			// dismiss can throw IllegalArgumentException when the dialog's window is already gone,
			// for example after the activity was closed; the error is logged and ignored.
			try{
				if (dialog.isShowing()) { 
					dialog.dismiss(); 
				} 
			}
			catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "SetModeTask",e);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends a typed alias to the camera and, on a 200 reply, stores it through updateName.
	 */
	private class CameraConnTask extends AsyncTask<Integer, Integer, Integer>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this, R.style.MyDialogTheme);
			
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}
	
		@Override
		protected Integer doInBackground(Integer... args) {
			int connType = args[0];
			HttpResponse httpResp = null;
			// Both branches send the same setAliasCGI request; the first one only creates the
			// shared connection first.
			if(connType == CGI_SET_ALIAS){
				try{
					if(mCamConnection == null){
	
						try{
							mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
						}
						catch(UnknownHostException e){
							publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
							return null;
						}
						httpResp = mCamConnection.setAliasCGI(mNewAlias);
					}
					else{
						httpResp = mCamConnection.setAliasCGI(mNewAlias);
					}
				}
				catch(IllegalArgumentException e){
					publishProgress(DIALOG_CAMERA_ERROR);
				}
			}
			if(httpResp == null){
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			int respCode = httpResp.getStatusLine().getStatusCode();
			try {
				// The body is read whatever the status, and the text is not used.
				String response = EntityUtils.toString(httpResp.getEntity());
			} catch (IOException e) {
			}
		
			if(respCode == HttpStatus.SC_OK){//La camara respondio bien
				if(connType == CGI_SET_ALIAS){
					// Called on the worker thread; updateName writes the database and leaves the
					// view refresh to the handler.
					updateName(mNewAlias);
				}
			}
			else if (respCode==HttpStatus.SC_UNAUTHORIZED){ 
				publishProgress(DIALOG_REQUEST_PWD);
				return null;
			}
			else{
				publishProgress(DIALOG_CAMERA_ERROR);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... arg) {
			if(arg[0] == DIALOG_REQUEST_PWD){
				askForPassword(false);
			}
			else{
				showDialog(arg[0]);
			}
			super.onProgressUpdate(arg);
		}
		
		@Override 
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) { 
					dialog.dismiss(); 
				} 
			}
			catch(IllegalArgumentException e){}
			if(result != null){
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reads the camera's parameter page and brings the database in line with it: name, device id,
	 * firmware and web versions, alarm state, weekly schedule and email settings. It may also
	 * point the camera's FTP server at the gateway. An optional argument is a password to try,
	 * given after a 401. The steps are ordered: the password is saved first, then the page is
	 * parsed, then the FTP change is sent if processFTPinfo asks for it.
	 */
	private class StartupTask extends AsyncTask<String, Integer, Integer>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this, R.style.MyDialogTheme);
			
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... args) {
			
			// Present only when askForPassword(false) is answered after the camera refused the
			// stored password.
			String pwd = null;
			if(args.length > 0){
				pwd = args[0];
			}
            // Port 88 cameras only read their ring state here and return, skipping the parameter,
            // schedule and email sync below.
            if (mCamera.getPort()==88){
                HDcamConnect hdcam = new HDcamConnect(mApplication);

                if (hdcam.linkToCam(mCamera)==0){
                    ringState=hdcam.getFromHDcam_cameraRING();
                    mInHandler.sendEmptyMessage(13);
                }
                hdcam.releaseLink();
                return null;

                
            }
			HttpResponse httpResp = null;
			if(pwd != null){
				// A typed password is tested on a separate DefaultCameraConnection with the
				// default user, so mCamConnection keeps its old password until the camera answers
				// 200.
				DefaultCameraConnection defCamConn = new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
				String connAddr = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera);
				// No address gives no request, and the null check below shows the no-connection
				// dialog.
				if(connAddr != null){
					httpResp = defCamConn.getParamsCGI(connAddr, mCamera.getPort());
				}
			}
			else{
				if(mCamConnection != null){
					httpResp = mCamConnection.getParamsCGI();
				}
				else{
					try{
						mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
						httpResp = mCamConnection.getParamsCGI();
					}
					catch(UnknownHostException e){
					}
				}
			}
			// Covers an unresolvable address, a failed request, and a missing connection address.
			if(httpResp == null){//Hubo un problema en la conexion con la camara
				mStartupFlag = false;
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			int respCode = httpResp.getStatusLine().getStatusCode();
			if(respCode == HttpStatus.SC_OK){//La camara respondio bien
				// The typed password worked, so it is saved to mCamera, the shared connection and
				// the database before the page is parsed.
				if(pwd != null){//Se pide cambiar el pwd de la camara
					mCamera.setPwd(pwd);
					mCamConnection.setPwd(pwd);
					ContentValues values = new ContentValues();
					values.put("pwd", pwd);
					mApplication.getDbHelper().update(mCamera, values);
				}
				String response = null;
				try {
					response = EntityUtils.toString(httpResp.getEntity(),"utf-8");
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(DIALOG_CAMERA_ERROR);
					return null;
				}
				// Set before parsing, so a later failure in the FTP change clears it again.
				mStartupFlag = true;
				updateCameraParams(response);
				processAlarmStatus(response);
				// processFTPinfo also rewrites the camera's email rows; its result only decides
				// whether the FTP request below is sent.
				boolean changeConfig = processFTPinfo(response);
				if(changeConfig){
					// FTP port from preferences, 1033 when never set, with the gateway IP from the
					// database as the server.
					int aport = Prefs.get(CameraEdition.this).getInt("camera_ftp_port", 1033);
					httpResp = mCamConnection.setFtpCGI(mApplication.getDbHelper().getBravalinNTIpAddress(), aport);
					if(httpResp == null){//Hubo un problema en la conexion con la camara
						mStartupFlag = false;
						publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
						return null;
					}
					try {
						response = EntityUtils.toString(httpResp.getEntity());
					} catch (IOException e) {}
					respCode = httpResp.getStatusLine().getStatusCode();
					if(respCode != HttpStatus.SC_OK){
						mStartupFlag = false;
						publishProgress(DIALOG_CAMERA_ERROR);
						return null;
					}
				}
			}
			else if (respCode==HttpStatus.SC_UNAUTHORIZED){
				mStartupFlag = false;
				publishProgress(DIALOG_REQUEST_PWD);
				return null;
			}
			else{
				publishProgress(DIALOG_CAMERA_ERROR);
				mStartupFlag = false;
			}
			return null;
		}
		
		/**
		 * Syncs the motion alarm state and the weekly schedule from the parameter page into the
		 * database. The program list needs at least 21 values, three per day. Triplets two to
		 * seven become days 0 to 5 and the first triplet becomes day 6. An existing program row is
		 * kept, its status updated and all its days deleted; then each day with an active slot is
		 * inserted again.
		 */
		private void processAlarmStatus(String response){
			DataBaseHelper db = mApplication.getDbHelper();
			int status = CameraConnection.getMotionAlarmStatusFromHttpResponse(response);
			int programStatus = CameraConnection.getAlarmScheduleStatusFromHttpResponse(response);
			List<Long> program = CameraConnection.getProgramFromHttpResponse(response);
			char [] cameraProgram0 = getBits(program.get(3), program.get(4), program.get(5));
			char [] cameraProgram1 = getBits(program.get(6), program.get(7), program.get(8));
			char [] cameraProgram2 = getBits(program.get(9), program.get(10), program.get(11));
			char [] cameraProgram3 = getBits(program.get(12), program.get(13), program.get(14));
			char [] cameraProgram4 = getBits(program.get(15), program.get(16), program.get(17));
			char [] cameraProgram5 = getBits(program.get(18), program.get(19), program.get(20));
			char [] cameraProgram6 = getBits(program.get(0), program.get(1), program.get(2));
			// Only a changed state is written and redrawn.
			if(status != mCamera.getState()){
				mCamera.setState(status);
				ContentValues values = new ContentValues();
				values.put("alarmActivated", status);
				db.update(mCamera, values);
				mInHandler.sendEmptyMessage(IncomingHandler.CAMERA_UPDATED);
			}
			CameraProgram acp = db.getCameraProgram(mCamera.getIpAddress());
			// No program stored for this address yet: a row is created with id 0 and then takes
			// the id returned by insert.
			if(acp == null){
				acp = new CameraProgram(0, CameraProgram.parseStatus(programStatus), mCamera.getIpAddress());
				long id = db.insert(acp);
				acp.setId(id);
			}
			else{
				ContentValues values = new ContentValues();
				values.put("status", programStatus);
				db.update(acp, values);
				// Old days are removed so the inserts below do not add to them.
				db.deleteCameraProgramDays(acp.getId());
			}
			// Seven days, each built from its own 96-slot array; the default branch cannot be
			// reached.
			for(int i = 0;i < 7;i++){
				char[] camProgram = null;
				switch(i){
				case 0:
					camProgram = cameraProgram0;
					break;
				case 1:
					camProgram = cameraProgram1;
					break;
				case 2:
					camProgram = cameraProgram2;
					break;
				case 3:
					camProgram = cameraProgram3;
					break;
				case 4:
					camProgram = cameraProgram4;
					break;
				case 5:
					camProgram = cameraProgram5;
					break;
				case 6:
					camProgram = cameraProgram6;
					break;
				default:
					continue;
				}
				createCameraProgramDayForCam(camProgram, i, acp.getId());
			}
			
		}
	
		/**
		 * Turns a day's 96 slots into up to six on-blocks, in minutes, and inserts them as one
		 * CameraProgramDay with command 1 for each block. Slot i starts at minute i*15: (i -
		 * i%4)/4*60 + (i%4)*15, so i = 37 gives 36/4*60 + 15 = 555, which is 09:15. Slots hold the
		 * values 0 and 1, not the characters '0' and '1'. Returns true only when a row with at
		 * least one block was inserted.
		 */
		private boolean createCameraProgramDayForCam(char [] camProgram, int day, long programId){
			boolean blockInitTurn = true;
			List<Integer> blockInit = new ArrayList<Integer>();
			List<Integer> blockFinish = new ArrayList<Integer>();
			// If slot 0 is on, the first block opens at minute 0.
			if(camProgram[0] == 0)
				blockInitTurn = false;
			if(blockInitTurn)
				blockInit.add(0);
			// A block opens at a 1 after a 0 and closes at the first 0 after it; with only slots 4
			// to 7 on, the day gets one block from 60 to 120.
			for(int i = 1; i < 96; i++){
				if(!blockInitTurn){
					if(camProgram[i] == 1){
						int b = i%4;
						int minutes = (i-b)/4*60 + b*15;
						blockInit.add(minutes);
						blockInitTurn = true;
					}
					continue;
				}
				if(camProgram[i] == 0){
					int b = i%4;
					int minutes = (i-b)/4*60 + b*15;
					blockFinish.add(minutes);
					blockInitTurn = false;
				}
			}
			// A block still open after slot 95 closes at 1440, the end of the day.
			if(blockInit.size() != blockFinish.size())
				blockFinish.add(60*24);
			int blocksNo = blockInit.size();
			// At most six blocks are stored; any further blocks are dropped.
			if(blocksNo < 6)
				blocksNo = blockInit.size();
			else
				blocksNo = 6;
			CameraProgramDay cpd = new CameraProgramDay();
			cpd.associatedProgram = programId;
			cpd.day = day;
			// A day with no on-slot is not inserted, so the program simply has no row for it.
			if(blocksNo > 0){
				cpd.block1Init = blockInit.get(0);
				cpd.block1Finish = blockFinish.get(0);
				cpd.block1Command = 1;
				if(blocksNo > 1){
					cpd.block2Init = blockInit.get(1);
					cpd.block2Finish = blockFinish.get(1);
					cpd.block2Command = 1;
				}
				if(blocksNo > 2){
					cpd.block3Init = blockInit.get(2);
					cpd.block3Finish = blockFinish.get(2);
					cpd.block3Command = 1;
				}
				if(blocksNo > 3){
					cpd.block4Init = blockInit.get(3);
					cpd.block4Finish = blockFinish.get(3);
					cpd.block4Command = 1;
				}
				if(blocksNo > 4){
					cpd.block5Init = blockInit.get(4);
					cpd.block5Finish = blockFinish.get(4);
					cpd.block5Command = 1;
				}
				if(blocksNo > 5){
					cpd.block6Init = blockInit.get(5);
					cpd.block6Finish = blockFinish.get(5);
					cpd.block6Command = 1;
				}
				if(mApplication.getDbHelper().insert(cpd) != -1){
					return true;
				}
				Log.e(LOG_TAG, "Error al insertar un CameraProgramDay");
				return false;
			}
			return false;
		}
		
		/**
		 * Expands three 32-bit masks into 96 slots: bit k of value1 goes to slot k, of value2 to
		 * slot 32+k and of value3 to slot 64+k, each set to 1 or 0. For example, value1 = 5 sets
		 * slots 0 and 2.
		 */
		private char[] getBits(long value1, long value2, long value3){
			char[] cameraProgram = new char[96];
			int aux = 1;
			for(int i = 0; i < 32;i++){
				if((aux & value1) > 0){
					cameraProgram[i] = 1;
				}
				else{
					cameraProgram[i] = 0;
				}
				aux = aux << 1;
			}
			aux = 1;
			for(int i = 32; i < 64;i++){
				if((aux & value2) > 0){
					cameraProgram[i] = 1;
				}
				else{
					cameraProgram[i] = 0;
				}
				aux = aux << 1;
			}
			aux = 1;
			for(int i = 64; i < 96;i++){
				if((aux & value3) > 0){
					cameraProgram[i] = 1;
				}
				else{
					cameraProgram[i] = 0;
				}
				aux = aux << 1;
			}
			return cameraProgram;
		}
		
		/**
		 * Reads quoted values from the parameter text, each found as key=' up to the next ';. It
		 * returns true when the gateway IP in the database is known and differs from the camera's
		 * FTP server. It also replaces the camera's stored email rows. Each search starts after
		 * the previous match, so mail_user, mail_pwd and mail_receiver1 to 4 must appear in that
		 * order.
		 */
		private boolean processFTPinfo(String response){
			boolean changeConfig = false;
			DataBaseHelper db = mApplication.getDbHelper();
			String ftp_svr = response.substring(response.indexOf("ftp_svr='") + "ftp_svr='".length());
			ftp_svr = ftp_svr.substring(0,ftp_svr.indexOf("';"));
			String mailGwIP = mApplication.getDbHelper().getBravalinNTIpAddress();
			if(mailGwIP != null){
				if(!ftp_svr.equals(mailGwIP)){
					changeConfig = true;
				}
			}
			// Deleting first means repeated startups rebuild the email list instead of adding
			// duplicate rows.
			db.deleteCameraEmails(mCamera.getIpAddress());
			
			String currentString = response.substring(response.indexOf("mail_user='") + "mail_user='".length());
			String user  = currentString.substring(0,currentString.indexOf("';"));
			// This sender account is not stored; SHOW_DIALOG carries 11 in arg1, which
			// handleMessage passes to showDialog as DIALOG_EMAIL_RECONFIGURATION_REQUIRED.
			if(user.trim().equals("alerts@camera-mailer.example")){
				mInHandler.obtainMessage(IncomingHandler.SHOW_DIALOG,IncomingHandler.DIALOG_EMAIL_RECONFIGURATION_REQUIRED,0).sendToTarget();
			}
			else if(!user.trim().equals("")){
				currentString = currentString.substring(currentString.indexOf("mail_pwd='") + "mail_pwd='".length());
				String pwd = currentString.substring(0,currentString.indexOf("';"));
				int alertFlag = 1;
				db.insert(new CameraEmail(0,user,mCamera.getIpAddress(),alertFlag,pwd));
			
			}
			
			// Receivers 1 to 4 are each stored when not blank, without password or alert flag.
			currentString = currentString.substring(currentString.indexOf("mail_receiver1='") + "mail_receiver1='".length());
			String email = currentString.substring(0,currentString.indexOf("';"));
			if(!email.trim().equals("")){
				db.insert(new CameraEmail(0,email, mCamera.getIpAddress()));
			}
			currentString = currentString.substring(currentString.indexOf("mail_receiver2='") + "mail_receiver2='".length());
			email = currentString.substring(0,currentString.indexOf("';"));
			if(!email.trim().equals("")){
				db.insert(new CameraEmail(0,email, mCamera.getIpAddress()));
			}
			currentString = currentString.substring(currentString.indexOf("mail_receiver3='") + "mail_receiver3='".length());
			email = currentString.substring(0,currentString.indexOf("';"));
			if(!email.trim().equals("")){
				db.insert(new CameraEmail(0,email, mCamera.getIpAddress()));
			}
			currentString = currentString.substring(currentString.indexOf("mail_receiver4='") + "mail_receiver4='".length());
			email = currentString.substring(0,currentString.indexOf("';"));
			if(!email.trim().equals("")){
				db.insert(new CameraEmail(0,email, mCamera.getIpAddress()));
			}
			
			return changeConfig;
		}
		
		/**
		 * Copies the alias, device id, firmware and web version from the parameter text to the
		 * database when they differ or are unset. An empty alias is ignored; a differing one goes
		 * through updateName, which also refreshes the name field.
		 */
		private void updateCameraParams(String response){
			String aliasStr = CameraConnection.getAliasFromHttpResponse(response);
			if(!aliasStr.equals("")){
				if(!aliasStr.equals(mCamera.getName())){
					updateName(aliasStr);
				}
			}
			String deviceIdStr = CameraConnection.getDeviceIdFromHttpResponse(response);
			if(mCamera.getDeviceId() == null || !deviceIdStr.equals(mCamera.getDeviceId())){
				ContentValues values = new ContentValues();
				values.put("deviceId", deviceIdStr);
				mApplication.getDbHelper().update(mCamera, values);
				mCamera.setDeviceId(deviceIdStr);
			}
			String firmwareStr = CameraConnection.getFirmwareFromHttpResponse(response);
			if(mCamera.getSystemFirmware() == null || !firmwareStr.equals(mCamera.getSystemFirmware())){
				ContentValues values = new ContentValues();
				values.put("systemFirmware", firmwareStr);
				mApplication.getDbHelper().update(mCamera, values);
				mCamera.setSystemFirmware(firmwareStr);
			}
			String webVersionStr = CameraConnection.getWebUIVersFromHttpResponse(response);
			if(mCamera.getWebVersion() == null || !webVersionStr.equals(mCamera.getWebVersion())){
				ContentValues values = new ContentValues();
				values.put("webVersion", webVersionStr);
				mApplication.getDbHelper().update(mCamera, values);
				mCamera.setSystemFirmware(webVersionStr);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... arg) {
			if(arg[0] == DIALOG_REQUEST_PWD){
				askForPassword(false);
			}
			else{
				showDialog(arg[0]);
			}
			super.onProgressUpdate(arg);
		}
		
		@Override 
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) { 
					dialog.dismiss(); 
				} 
			}
			catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "StartupTask",e);
			}
			
			if(result != null){
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Flips the motion alarm: state 1 becomes 0 and any other state becomes 1. Below port 5000 it
	 * uses HDcamConnect. Otherwise it sends the alarm CGI with the stored schedule; on a 200 reply
	 * it does three things. It stores the new state. It gives the same state to the other cameras
	 * of the zone. It switches the zone's sensors of type 211 through the application's
	 * connection.
	 */
	private class ToggleStateTask extends AsyncTask<Void, Integer, Void>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this, R.style.MyDialogTheme);
			
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			int newState;
			if(mCamera.getState() == 1){
				newState = 0;
			}
			else{
				newState = 1;
			}
			if (mCamera.getPort()<5000){
                            HDcamConnect hdcam = new HDcamConnect(mApplication);

                            if (hdcam.linkToCam(mCamera)==0) {
                                // The ring state is read first and message 13, which is
                                // CAMERA_UPDATED, redraws the ring buttons even if the alarm
                                // change then fails.
                                ringState=hdcam.getFromHDcam_cameraRING();
                                mInHandler.sendEmptyMessage(13);
                                // A return of 1 counts as success; only then is the new state
                                // stored and drawn.
                                if (hdcam.setHDcam_motionDetectState(newState)==1){
                                ContentValues values = new ContentValues();
                                values.put("alarmActivated", newState);
                                mApplication.getDbHelper().update(mCamera, values);
                                mCamera.setState(newState);
                                mInHandler.sendEmptyMessage(IncomingHandler.CAMERA_UPDATED);
                                }
                                else {publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                                return null;
                                }
                                hdcam.releaseLink();

                            }
                            else {publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                                return null;
                            }

                        }
                        else {

			HttpResponse httpResp = null;
			// The stored schedule, formatted by CameraProgram.getFormattedDays, goes with every
			// alarm request so the camera keeps its program.
			CameraProgram program = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
			List<CameraProgramDay> sixDays;
			int []programValues = null;
			if(program != null){
				sixDays = mApplication.getDbHelper().getCameraProgramDays(program.getId());
				if(sixDays != null){
					programValues = CameraProgram.getFormattedDays(sixDays);
				}
			}

			if(mCamConnection == null){
				try{
					mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				}
				catch(UnknownHostException e){
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
			}
			// If any formatted value is nonzero, one request sends the enable flag 1 and the first
			// 21 values; the loop stops at that value. Otherwise, or with no stored program, an
			// all-zero schedule with flag 0 is sent.
			if(programValues != null){
				boolean active = false;
				for(int i = 0; i < programValues.length;i++){
					if(programValues[i] != 0){
						active = true;
						// Sensitivity comes from the application, looked up by the camera's IP
						// address.
						httpResp = mCamConnection.setAlarmCGI(newState, mApplication.getCameraSensitivity(mCamera.getIpAddress()),  
								(active?1:0), programValues[0], programValues[1], programValues[2], programValues[3],
								programValues[4], programValues[5], programValues[6], programValues[7], programValues[8], 
								programValues[9], programValues[10], programValues[11], programValues[12], programValues[13], 
								programValues[14], programValues[15], programValues[16], programValues[17], programValues[18],
								programValues[19], programValues[20]);
						break;
					}
				}
				if(!active){
					httpResp = mCamConnection.setAlarmCGI(newState, mApplication.getCameraSensitivity(mCamera.getIpAddress()),  
							0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 
							0, 0, 0, 0, 0, 
							0, 0, 0, 0, 0,
							0, 0);
				}
			}
			else{
				httpResp = mCamConnection.setAlarmCGI(newState, mApplication.getCameraSensitivity(mCamera.getIpAddress()),  
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 
						0, 0, 0, 0, 0, 
						0, 0, 0, 0, 0,
						0, 0);
			}
			if(httpResp == null){
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			int respCode = httpResp.getStatusLine().getStatusCode();
			// Only a 200 reply changes the stored state; a 401 opens the password prompt and any
			// other status shows the camera error.
			if(respCode == HttpStatus.SC_OK){//La camara respondio bien
				String response = null;
				try {
					response = EntityUtils.toString(httpResp.getEntity());
				} catch (IOException e) {
				}
				ContentValues values = new ContentValues();
				values.put("alarmActivated", newState);
				mApplication.getDbHelper().update(mCamera, values);
				mCamera.setState(newState);
				mInHandler.sendEmptyMessage(IncomingHandler.CAMERA_UPDATED);
				
				//SE ACTUALIZA LA ALARMA EN OTRAS CAMARAS DE LA ZONA
				List<Camera> zoneCameras = mApplication.getDbHelper().getCameraByZone(mCamera.getAssociatedZone().getCode());
				for(Camera camera : zoneCameras){
					// The camera on this screen was already switched above.
					if(camera.equals(mCamera)){
						continue;
					}
					CameraConnection zoneCamConnection;
					try{
						zoneCamConnection = CameraConnection.createConnection(camera, mApplication.getConnection());
					}
					catch(UnknownHostException e){
						// An unresolvable address stops the propagation without a dialog.
						break;
					}
					program = mApplication.getDbHelper().getCameraProgram(camera.getIpAddress());
					programValues = null;
					if(program != null){
						sixDays = mApplication.getDbHelper().getCameraProgramDays(program.getId());
						if(sixDays != null){
							programValues = CameraProgram.getFormattedDays(sixDays);
						}
					}
					if(programValues != null){
						boolean active = false;
						for(int i = 0; i < programValues.length;i++){
							if(programValues[i] != 0){
								active = true;
								httpResp = zoneCamConnection.setAlarmCGI(newState, mApplication.getCameraSensitivity(camera.getIpAddress()),  
										(active?1:0), programValues[0], programValues[1], programValues[2], programValues[3],
										programValues[4], programValues[5], programValues[6], programValues[7], programValues[8], 
										programValues[9], programValues[10], programValues[11], programValues[12], programValues[13], 
										programValues[14], programValues[15], programValues[16], programValues[17], programValues[18],
										programValues[19], programValues[20]);
								break;
							}
						}
						if(!active){
							httpResp = zoneCamConnection.setAlarmCGI(newState, mApplication.getCameraSensitivity(camera.getIpAddress()),  
									0, 0, 0, 0, 0,
									0, 0, 0, 0, 0, 
									0, 0, 0, 0, 0, 
									0, 0, 0, 0, 0,
									0, 0);
						}
					}
					else{
						httpResp = zoneCamConnection.setAlarmCGI(newState, mApplication.getCameraSensitivity(camera.getIpAddress()),  
								0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 
								0, 0, 0, 0, 0, 
								0, 0, 0, 0, 0,
								0, 0);
					}
					if(httpResp == null){
						// The camera's name goes in obj so handleMessage titles the dialog with
						// it; arg1 picks the message text.
						Message msg = mInHandler.obtainMessage(IncomingHandler.SHOW_DIALOG, camera.getName());
						msg.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
						msg.sendToTarget();
						break;
					}
					if(httpResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
						Message msg = mInHandler.obtainMessage(IncomingHandler.SHOW_DIALOG, camera.getName());
						msg.arg1 = DIALOG_CAMERA_ERROR;
						msg.sendToTarget();
						break;
					}
					try {
						response = EntityUtils.toString(httpResp.getEntity());
					} catch (IOException e) {
					}
					// values is reused from the update above, so it is cleared before each camera.
					values.clear();
					values.put("alarmActivated", newState);
					mApplication.getDbHelper().update(camera, values);
					camera.setState(newState);
					mInHandler.sendEmptyMessage(IncomingHandler.CAMERA_UPDATED);
				}
				// Sensors of type 211 in the camera's zone follow the alarm. For each one, OPS2/
				// fetches the memory positions, then OPMW with the sensor's position and 1 or 2 is
				// sent. A missing reply or an unexpected OPS2 reply ends the task.
				List<Sensor> associatedSensors = mApplication.getDbHelper().getSensors(
						211, mCamera.getAssociatedZone().getCode());
				for(Sensor sensor : associatedSensors){
					String dataToSend = "OPS2/";
					String server_response = mApplication.getConnection().
						sendDataAndRcvResp(dataToSend, 5, 5000);
					if(server_response == null){
						publishProgress(DIALOG_NO_CONNECTION);
						return null;
					}
					else{
						if(!server_response.startsWith("OPOK,OPS2,")){
							publishProgress(DIALOG_COMMAND_ERROR);
							return null;
						}
						String[] memPosRsp = server_response.split(",");
						// A bare "OPOK,OPS2," splits into two fields, since split drops trailing
						// empty strings, and means no module is assigned to a zone.
						if(memPosRsp.length == 2){//Ningun modulo se encuentra asignado a una zona
							publishProgress(DIALOG_OPER);
							return null;
						}
						else{
							int sensMemPos = sensor.getMemoryPosition(memPosRsp);
							// Deactivating sends 1 and activating sends 2; for position 3 and
							// newState 1 the command is OPMW3,2/.
							if(newState != 1){
								dataToSend = "OPMW"+String.valueOf(sensMemPos)+","+String.valueOf(1)+"/";
							}
							else{
								dataToSend = "OPMW"+String.valueOf(sensMemPos)+","+String.valueOf(2)+"/";
							}
							server_response = mApplication.getConnection().
								sendDataAndRcvResp(dataToSend, 5, 5000);
							if(server_response == null){
								publishProgress(DIALOG_NO_CONNECTION);
								return null;
							}
							Constants.ServerRespCode serverRespCode = DirectMessage.getRespCode(server_response);
							switch(serverRespCode){
							case OPOK:
								// The update hits every SecurityModule row with this sensor's type
								// and zone, not a single row.
								String whereClause = "moduleType="+sensor.getType()+
								" AND associatedZone="+sensor.getAssociatedZone().getCode();
								// The command ends in ",1/" or ",2/", so the ending tells which
								// state was sent.
								if(dataToSend.endsWith("2/")){
									values.clear();
									values.put("state", 2);
									mApplication.getDb().update("SecurityModule", values, whereClause, null);
								}
								else{
									values.clear();
									values.put("state", 1);
									mApplication.getDb().update("SecurityModule", values, whereClause, null);
								}
								break;
							default:
								// Any other reply code shows the command error but the loop
								// carries on with the next sensor.
								publishProgress(DIALOG_COMMAND_ERROR);
							}
						}
					}
				}
			}
			else if (respCode==HttpStatus.SC_UNAUTHORIZED){ 
				publishProgress(DIALOG_REQUEST_PWD);
			}
			else{
				publishProgress(DIALOG_CAMERA_ERROR);
			}	
                }
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... arg) {
			if(arg[0] == DIALOG_REQUEST_PWD){
				askForPassword(false);
			}
			else{
				showDialog(arg[0]);
			}
			super.onProgressUpdate(arg);
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			try{
				if (dialog.isShowing()) { 
					dialog.dismiss(); 
				} 
			}
			catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "ToggleStateTask",e);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the OPKT command built by askForSecurityPassword and maps the reply to a handler code.
	 * OPOK posts CHECK_SEC_PASSWD, which starts ToggleStateTask. OPER, or a command too short to
	 * send, posts ASK_FOR_SECURITY_PASS, which reopens the prompt with the wrong-password title.
	 */
	private class CheckSecurityPassTask extends AsyncTask<Message,Integer,Integer>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this, R.style.MyDialogTheme);
	
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Message... arg) {
			Message msg = arg[0];
			String dataToSend = (String) msg.obj;
			// Four digits give "OPKT1,2,3,4/", 12 characters, and are sent. Three digits give
			// "OPKT1,2,3/", 10 characters, and reopen the prompt without a request, so at least
			// four digits are needed.
			if(dataToSend.length() < 11){
				return IncomingHandler.ASK_FOR_SECURITY_PASS;
			}
			String server_response = mApplication.getConnection().
			sendDataAndRcvResp(dataToSend, 5, 5000);
			if(server_response == null){
				publishProgress(DIALOG_NO_CONNECTION);
			}
			Constants.ServerRespCode respCode = DirectMessage.getRespCode(server_response);
			
			switch(respCode){
			case OPOK:
				return IncomingHandler.CHECK_SEC_PASSWD;
			case OPER:
				return IncomingHandler.ASK_FOR_SECURITY_PASS;
			default:
				publishProgress(DIALOG_COMMAND_ERROR);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... arg) {
			showDialog(arg[0]);
			super.onProgressUpdate(arg);
		}
		
		@Override 
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) { 
					dialog.dismiss(); 
				} 
			}
			catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "CheckSecurityPassTask",e);
			}
			if(result != null){
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Sets the camera's default user to the new password with Camera.DEFAULT_PRIV. On 200 it saves
	 * the password in mCamera, the shared connection and the database. If the startup read never
	 * succeeded, it then posts STARTUP_TASK so the parameters are read with the new password.
	 */
	private class ChangePasswordTask extends AsyncTask<String,Integer,Integer>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this, R.style.MyDialogTheme);
	
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... args) {
				
			String pwd = args[0];
			
			if(mCamConnection == null){
				
				try{
					mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				}
				catch(UnknownHostException e){
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
				
			}
			HttpResponse response = mCamConnection.setUserCGI(Camera.DEFAULT_USER, pwd, Camera.DEFAULT_PRIV);
			if(response == null){//Hubo un problema en la conexion con la camara
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			int respCode = response.getStatusLine().getStatusCode();
			try {
				EntityUtils.toString(response.getEntity());
			} catch (IOException e) {}
			// The response body is read before the status is acted on; its text is not used.
			if(respCode == HttpStatus.SC_OK){//Se cambio la contraseña exitosamente
				mCamera.setPwd(pwd);
				mCamConnection.setPwd(pwd);
				ContentValues values = new ContentValues();
				values.put("pwd", pwd);
				mApplication.getDbHelper().update(mCamera, values);
				if(!mStartupFlag){
					mInHandler.sendEmptyMessage(IncomingHandler.STARTUP_TASK);
				}
			}
			else if (respCode==HttpStatus.SC_UNAUTHORIZED){ 
				// The camera refused the current credentials: the prompt that opens reruns
				// StartupTask with the typed password.
				publishProgress(DIALOG_REQUEST_PWD);
				return null;
			}
			else{
				publishProgress(DIALOG_CAMERA_ERROR);
				return null;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... arg) {
			if(arg[0] == DIALOG_REQUEST_PWD){
				askForPassword(false);
			}
			else{
				showDialog(arg[0]);
			}
			super.onProgressUpdate(arg);
		}
		
		@Override 
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) { 
					dialog.dismiss(); 
				} 
			}
			catch(IllegalArgumentException e){}
			if(result != null){
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Prompts for the camera's current password. From the password button, a match with the stored
	 * password leads on to the new-password prompts, while a mismatch reopens this prompt. After a
	 * 401, the text is handed to StartupTask, which tests it on the camera and stores it if
	 * accepted.
	 */
	private void askForPassword(boolean fromButton){
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Masks the typed characters whatever the input type shows.
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		builder.setTitle(R.string.camera_pwd);
		builder.setView(input);
		builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) CameraEdition.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd = input.getText().toString();
				if(fromButton){
					if(mCamera.getPwd().equals(pwd)){
						mInHandler.sendEmptyMessage(IncomingHandler.ASK_FOR_NEW_PASS);
					}
					else{
						mInHandler.sendEmptyMessage(IncomingHandler.ASK_FOR_CAM_PASS);
					}
				}
				else{
					// Cleared before the retry so a failed attempt leaves the startup read marked
					// as not done.
					mStartupFlag = false;
					StartupTask startupTask = new StartupTask();
					startupTask.execute(pwd);
				}
			}
			
		});
		
		builder.show();
	}

	/**
	 * Shows one step of the two-step new-password entry on the shared builder. With pass null, the
	 * entry may be up to 12 characters, so 13 opens DIALOG_WRONG_PWD_LENGTH while an empty entry
	 * passes. It is then posted as ASK_FOR_NEW_PASS_AGAIN, which reopens this prompt with it as
	 * pass. With pass set, the second entry must equal it exactly before ChangePasswordTask runs.
	 */
	private void askForNewPassword(String pass){
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mNewPasswordDialog.setView(input);
		mNewPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) CameraEdition.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		mNewPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd = input.getText().toString();
				if(pass == null){//Aun no ha introducido la contrasena por primera vez
					if(pwd.length() > 12){
						showDialog(DIALOG_WRONG_PWD_LENGTH);
					}
					else{
						Message msg = new Message();
						msg.obj = pwd;
						msg.what = IncomingHandler.ASK_FOR_NEW_PASS_AGAIN;
						mInHandler.sendMessage(msg);
					}
				}
				else{
					InputMethodManager imm = (InputMethodManager) CameraEdition.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					if(pwd.compareTo(pass) != 0){
						showDialog(DIALOG_WRONG_PWD);
					}
					else{
						ChangePasswordTask chPwTask = new ChangePasswordTask();
						chPwTask.execute(pwd);
					}
				}
			}
		});
		
		mNewPasswordDialog.show();
	}
	
	/**
	 * Asks for the numeric security password, titled as a first request or as a retry after a
	 * wrong one. The digits become the command "OPKT", then the digits separated by commas, then
	 * "/", so 1234 becomes OPKT1,2,3,4/. The command is then passed to CheckSecurityPassTask.
	 */
	private void askForSecurityPassword(boolean firstTime){
		final EditText input = new EditText(this);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Only digits can be typed, so each character becomes one comma-separated field.
		input.setKeyListener(new DigitsKeyListener());
		mNumericPasswordDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		// Cannot be dismissed with Back; the user has to press cancel or OK.
		mNumericPasswordDialog.setCancelable(false);
		if(firstTime){
			mNumericPasswordDialog.setTitle(R.string.security_pwd);
		}
		else{
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
		}
		mNumericPasswordDialog.setView(input);
		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) CameraEdition.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				char [] passwordChars = input.getText().toString().toCharArray();
				String pass = "OPKT";
				for(int i = 0; i < passwordChars.length; i++){
					if(i != 0){
						pass += ","+passwordChars[i];
					}
					else{
						pass += passwordChars[0];
					}
				}
				pass += "/";
				Message msg = new Message();
				msg.obj = pass;
				CheckSecurityPassTask csTask = new CheckSecurityPassTask();
				csTask.execute(msg);
			}
		});

		mNumericPasswordDialog.show();
	}
	
	/**
	 * Redraws the state text, its color, the toggle label and the ring buttons from mCamera and
	 * ringState. It touches views, so background code posts CAMERA_UPDATED to reach it. State 0
	 * labels the button "activate" and any other state "deactivate".
	 */
	private void doStatusUpdate(){
		mTVSatus.setTextColor(Sensor.getColorRsrcID(this, mCamera));
		mTVSatus.setText(Sensor.getStateAsString(this, mCamera));
		if(mCamera.getState() == 0){
			mBtoggleStatus.setText(R.string.camera_activate_button);
		}
		else{
			mBtoggleStatus.setText(R.string.camera_deactivate_button);
		}
                if (ringState==0)  {
                    ((Button) findViewById(R.id.b_ring)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.b_ringno)).setVisibility(View.GONE);
                }
                else if (ringState==1) {
                    ((Button) findViewById(R.id.b_ring)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.b_ringno)).setVisibility(View.VISIBLE);
                }
                else {
                    ((Button) findViewById(R.id.b_ring)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.b_ringno)).setVisibility(View.GONE);
                }

            }
	
	/**
	 * Stores a new name in the database and in mCamera, then posts CAMERA_UPDATED. Worker threads
	 * may call it because the view change happens in the handler.
	 */
	private void updateName(final String name){
		ContentValues values = new ContentValues();
		values.put("name", name);
		mApplication.getDbHelper().update(mCamera, values);
		mCamera.setName(name);
		mInHandler.obtainMessage(IncomingHandler.CAMERA_UPDATED).sendToTarget();
	}

	/**
	 * Runs on the UI thread for every IncomingHandler message. Each code refreshes the views,
	 * opens the next prompt or starts a task; unknown codes are ignored.
	 */
	private void handleMessage(Message msg){
		switch(msg.what){
		case IncomingHandler.CAMERA_UPDATED:
			mETname.setText(mCamera.getName());
			mETname.setSelection(mETname.getText().length());
			doStatusUpdate();
			break;
		case IncomingHandler.ASK_FOR_CAM_PASS:
			askForPassword(true);
			break;
		case IncomingHandler.ASK_FOR_NEW_PASS:
			// The shared builder gets its title before askForNewPassword shows it: first entry
			// here, repeated entry in the next case.
			mNewPasswordDialog.setTitle(R.string.new_pass);
			askForNewPassword(null);
			break;
		case IncomingHandler.ASK_FOR_NEW_PASS_AGAIN:
			mNewPasswordDialog.setTitle(R.string.repeat_new_pass);
			askForNewPassword((String) msg.obj);
			break;
		case IncomingHandler.ASK_FOR_SECURITY_PASS:
			askForSecurityPassword(false);
			break;
		case IncomingHandler.CHECK_SEC_PASSWD:
			ToggleStateTask toggleTask = new ToggleStateTask();
			toggleTask.execute();
			break;
		case IncomingHandler.STARTUP_TASK:
			StartupTask startupTask = new StartupTask();
			startupTask.execute();
			break;
		// With a camera name in obj, a one-off dialog titled with that name reports errors from
		// other zone cameras. Without obj, arg1 is a dialog id for showDialog, as with the email
		// reconfiguration notice.
		case IncomingHandler.SHOW_DIALOG:
			String name = (String) msg.obj;
			if(name != null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
				builder.setPositiveButton(getString(R.string.ok_alertbox), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				switch(msg.arg1){
				case DIALOG_NO_CONNECTION_WITH_CAMERA:
					builder.setTitle(name);
					builder.setMessage(R.string.impossible_conn_camera_msg);
					break;
				case DIALOG_CAMERA_ERROR:
					builder.setTitle(name);
					builder.setMessage(R.string.camera_conn_error_msg);
					break;
				default:
					break;
				}
				try{
					builder.show();
				}
				catch(WindowManager.BadTokenException e){}
			}
			else{
				showDialog(msg.arg1);
			}
			break;
		}
	}

	/**
	 * Holds the activity weakly, so a queued message does not keep a closed activity in memory;
	 * messages that arrive after it has been collected are dropped.
	 */
	static class IncomingHandler extends Handler{
		private final WeakReference<CameraEdition> mActivity;

		IncomingHandler(CameraEdition activity){
			mActivity = new WeakReference<CameraEdition>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CameraEdition theActivity = mActivity.get();
			if(theActivity != null){
				theActivity.handleMessage(msg);
			}
		}

		/**
		 * Message codes for what. CAMERA_UPDATED is 13, the literal that some code sends directly.
		 * DIALOG_EMAIL_RECONFIGURATION_REQUIRED shares 11 with ASK_FOR_NEW_PASS_AGAIN, but it only
		 * travels as arg1 of SHOW_DIALOG, where it matches the activity's dialog id 11.
		 */
		private static final int CAMERA_UPDATED = 13;
		private static final int ASK_FOR_CAM_PASS = 9;
		private static final int ASK_FOR_NEW_PASS = 10;
		private static final int ASK_FOR_NEW_PASS_AGAIN = 11;
		private static final int CHECK_SEC_PASSWD = 27;
		private static final int ASK_FOR_SECURITY_PASS = 19;
		private static final int STARTUP_TASK = 20;
		private static final int SHOW_DIALOG = 0;
		private static final int DIALOG_EMAIL_RECONFIGURATION_REQUIRED = 11;
	}

}
