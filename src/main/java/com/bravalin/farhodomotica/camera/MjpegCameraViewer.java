/*
 * Shows a live MJPEG feed from the one camera passed in the launching Intent and turns on-screen
 * buttons into camera HTTP requests: pan moves, patrol commands, flip and mirror, IR, snapshots
 * and arming the camera alarm. Each request runs on a background thread or AsyncTask through a
 * lazily created CameraConnection kept in mCamConn. Results come back to the UI thread as Messages
 * on IncomingHandler, whose what, obj and arg1 values handleMessage turns into dialogs, prompts or
 * label refreshes. The state field (WAIT or RELEASE) lets one flip, mirror, IR or patrol command
 * run at a time, and mActionState carries the action code that responseManager may chain into a
 * follow-up request. onResume starts StartupTask, which reads the camera parameters (asking for
 * the camera password on HTTP 401) before the stream is attached to the MjpegView, and onPause
 * stops playback and finishes the activity.
 */
package com.bravalin.farhodomotica.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Also acts as the MjpegView.ConnectionChecker for the viewer it creates, answering isReachable
 * with a camera parameter request.
 */
public class MjpegCameraViewer extends Activity implements MjpegView.ConnectionChecker {

	protected static final String LOG_TAG = "MjpegCameraViewer";
	
	/**
	 * Values for the state field: WAIT while a command request is in flight, RELEASE when a new
	 * flip, mirror, IR, patrol or menu command may start.
	 */
	private static int WAIT = 1;
	private static int RELEASE = 2;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int STORAGE_PERMISSION_REQUEST = 1;
	/**
	 * Dialog ids for showDialog and onCreateDialog; the values 1 and 2 (this one and
	 * DIALOG_CAMERA_ERROR) are also used as msg.arg1 in the per-camera error messages that
	 * handleMessage builds.
	 */
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 1;
	private static final int DIALOG_OPER = 8;
	private static final int DIALOG_NO_CONNECTION = 9;
	
	private MjpegView mv;
	private Button mBtoggle;
	/**
	 * Local copy of the camera image orientation; SenderThread and the startup parse map the
	 * camera value 1 to flip only, 2 to mirror only, 3 to both and anything else to neither.
	 */
	private boolean mFlipped;
	private boolean mMirrored;
	
	/**
	 * Code of the action being sent or chained; -1 means none, which makes responseManager release
	 * state and the listeners skip sending.
	 */
	private int mActionState = -1;
	/**
	 * Last code sent by the movement listener; it starts at -2 so it never matches a real code on
	 * the first press, and a press that repeats it sends nothing.
	 */
	private int mActionState_ANT = -2;
	private int state = RELEASE;
	private Camera mCamera = null;
	/**
	 * Shared by every command path and created on first use by whichever thread needs it;
	 * checkerConnection is kept apart for isReachable.
	 */
	private CameraConnection mCamConn = null;
	private CameraConnection checkerConnection = null;
	private IncomingHandler mInHandler;
	private final int DIALOG_CAMERA_ERROR			= 2;
	private final int DIALOG_COMMAND_ERROR			= 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION	= 4;
	private BravalinApplication mApplication;
	/**
	 * True only when all four flip, mirror and IR buttons exist in the inflated layout; otherwise
	 * the same actions come from the options menu.
	 */
	private boolean mAllButtons = false;
	/**
	 * Set by a movement press and cleared only when a stop request (code 5) returns 200; while
	 * set, a further press does not send.
	 */
	private boolean movementBotPulsado = false;
	/**
	 * Marks the current touch event as one that must not send a request.
	 */
	private boolean noLaunch = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Movement requests are only sent while this global flag is true.
		GlobalVars.movementReleased = true;
		
		// Window features must be requested before setContentView; xlarge screens ask for a custom
		// title here and fill it in after the layout is set.
		if (!Utils.isXlargeScreen(this)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			// Tablets use a custom title bar
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
		setContentView(R.layout.camera_viewer);
		
		if (Utils.isXlargeScreen(this)) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);
		}
	
		this.mApplication = (BravalinApplication) this.getApplication();
		
		mInHandler = new IncomingHandler(this);
		
		// Arrow movement buttons
		((Button) findViewById(R.id.b_cv_top_left)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_top)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_top_right)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_left)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_right)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_bottom_left)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_bottom)).setOnTouchListener(mMovementListener);
		((Button) findViewById(R.id.b_cv_bottom_right)).setOnTouchListener(mMovementListener);
		// Auxiliary buttons
		((Button) findViewById(R.id.b_cv_center_round)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_vertical_patrol)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_vert_stop)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_horizontal_patrol)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_horiz_stop)).setOnClickListener(mCommandListener);
		((Button) findViewById(R.id.b_cv_snap_right)).setOnClickListener(mButtonListener);
		mBtoggle = (Button) findViewById(R.id.b_cv_activate_alarm);
		mBtoggle.setOnClickListener(mButtonListener);
		
		// On layouts without these buttons findViewById returns null and the call throws, so
		// mAllButtons stays false and onCreateOptionsMenu offers the actions as a menu instead.
		try {
			((Button) findViewById(R.id.b_cv_flip)).setOnClickListener(mButtonListener);
			((Button) findViewById(R.id.b_cv_mirror)).setOnClickListener(mButtonListener);
			((Button) findViewById(R.id.b_cv_ir_off)).setOnClickListener(mButtonListener);
			((Button) findViewById(R.id.b_cv_ir_on)).setOnClickListener(mButtonListener);
			mAllButtons = true;
		} catch (NullPointerException e) { }
		
		// The Camera must arrive as a Serializable extra; doStatusUpdate in onResume and every
		// request read it.
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The snapshot runs only when the storage request was granted; a denial or a cancelled
		// request with empty grantResults shows a toast instead.
		if (requestCode == STORAGE_PERMISSION_REQUEST) {
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new SnapshotTask().execute();
	        } else {
				Toast.makeText(getApplicationContext(), R.string.no_storage_permission, Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	/**
	 * Takes the snapshot at once below API 23 or when write permission is already held; otherwise
	 * both rationale branches make the same request, and onRequestPermissionsResult starts the
	 * snapshot once it is granted.
	 */
	private void testStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			new SnapshotTask().execute();
		} else {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							STORAGE_PERMISSION_REQUEST);
				}
				else {
					// No rationale... Just ask the permission.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							STORAGE_PERMISSION_REQUEST);
				}

			} else {
				// Permission has already been granted
				new SnapshotTask().execute();
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Refreshes the alarm button label, builds a fresh MjpegView on every resume and starts
		// StartupTask with no argument, so it first tries the stored credentials.
		doStatusUpdate();
        mv = new MjpegView(this, this);
        mv.setDisplayMode(4);
        new StartupTask().execute();
		super.onResume();
		// After a return from the background, the task stack is replaced by a new one rooted at
		// MainActivity.
		if (MyLifecycleHandler.isApplicationInBackground()) {
        	MyLifecycleHandler.setApplicationIsInForeground();
        	// Start a new task stack
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(),
				MainActivity.class).getComponent()));
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stopping playback and finishing here means the viewer never outlives a pause; the next
		// visit goes through onCreate again.
		mv.stopPlayback();
		if (!this.isFinishing()) {
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Builds one OK-only dialog per known id while the activity is not finishing; an unknown
		// id, a finishing activity or a BadTokenException falls through to the superclass.
		try {
			if (!this.isFinishing()) {
				
				if (id == DIALOG_NO_CONNECTION_WITH_CAMERA) {
					return new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.impossible_conn_camera_title)
							.setMessage(R.string.impossible_conn_camera_msg)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
				} else if (id == DIALOG_CAMERA_ERROR) {
					return new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.camera_conn_error_title)
							.setMessage(R.string.camera_conn_error_msg)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
				} else if (id == DIALOG_COMMAND_ERROR) {
					return new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.command_error_title)
							.setMessage(R.string.command_error_msg)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
				} else if (id ==  DIALOG_NEXHONT_NO_CONNECTION) {
					return new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.impossible_conn)
							.setMessage(R.string.check_conn)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
				} else if (id == DIALOG_OPER) {
					return new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setMessage(R.string.op_err)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
				} else if (id == DIALOG_NO_CONNECTION) {
					return new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.impossible_conn)
							.setMessage(R.string.check_conn)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
				}
				
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when the layout lacks the flip, mirror and IR buttons; true is
		// returned either way.
		if (mAllButtons == false) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.camera_viewer, menu);
			return true;
		} else {
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int action = 0;
		boolean send = true;
		
		// Ignored while another command is in flight.
		if (this.state != RELEASE) {
			return false;
		}
		
        switch (item.getItemId()) {
            // Flip toggles mFlipped and picks the combined value for the camera, keeping mirror as
            // it is: unflipped and mirrored gives 3, flipped and unmirrored leaves action at 0
            // (neither). Code 101 has no chaining case in responseManager, so the command ends
            // after one request.
            case R.id.menu_flip:
            	mActionState = 101;
            	if (mFlipped) {
            		if (mMirrored) {
            			mFlipped = false;
            			action = 2;
            			send = true;
            		} else {
            			mFlipped = false;
            			send = true;
            		}
            	} else {
            		if (mMirrored) {
            			mFlipped = true;
            			action = 3;
            			send = true;
            		} else {
            			mFlipped = true;
            			action = 1;
            			send = true;
            		}
            	}
            	break;
            // The IR items send no control command; IR on and off go through decoderControlCGI
            // with mActionState 95 or 94, and the plain IR item leaves mActionState unchanged.
            case R.id.menu_ir:
            	send = false;
            	break;
            case R.id.menu_ir_on:
            	mActionState = 95;
            	send = false;
            	break;
            case R.id.menu_ir_off:
            	mActionState = 94;
            	send = false;
            	break;
            case R.id.menu_mirror:
            	mActionState = 101;
            	if (mFlipped) {
            		if (mMirrored) {
            			mMirrored = false;
            			action = 1;
            			send = true;
            		} else {
            			mMirrored = true;
            			action = 3;
            			send = true;
            		}
            	} else {
            		if (mMirrored) {
            			mMirrored = false;
            			send = true;
            		} else {
            			mMirrored = true;
            			action = 2;
            			send = true;
            		}
            	}
            	break;
            default:
                return false;
        }
        
        // Nothing to send when no action code is pending.
        if (mActionState == -1) {
        	return true;
        }
        
        // state turns WAIT before the thread starts; SenderThread or responseManager sets it back
        // to RELEASE.
        this.state = WAIT;
        SenderThread st = new SenderThread(action, send);
        st.start();
		
        return true;
	}
	
	/**
	 * Prompts for the camera password and reruns StartupTask with it; that run authenticates
	 * through a DefaultCameraConnection and stores the password on success. Cancel leaves the
	 * viewer without a stream.
	 */
	private void askForCameraPassword() {
		final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER
    			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		Builder mBuilder = new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme)
										.setTitle(R.string.camera_pwd)
						  	    		.setView(input)
							    	    .setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Do nothing
											}
									  	})
								    	.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												String pwd = input.getText().toString();
												String arg[] = {pwd};
												new StartupTask().execute(arg);
											}
										});
		
		try {
			mBuilder.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
	/**
	 * Prompts for the numeric security code, titled as a first try or as a wrong code;
	 * setCancelable(false) keeps it open until a button is pressed.
	 */
	private void askForSecurityPassword(final boolean firstTry) {
    	final EditText input = new EditText(this);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setKeyListener(new DigitsKeyListener());
		
		Builder mBuilder = new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme);
		
		mBuilder.setCancelable(false);
		
		if (firstTry) {
			mBuilder.setTitle(R.string.security_pwd);
		} else {
			mBuilder.setTitle(R.string.wrong_pwd);
		}
		
		mBuilder.setView(input)
				.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
					})
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager) MjpegCameraViewer.this.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						// Encodes the digits as OPKT, then the digits separated by commas, then a
						// slash: 1234 becomes OPKT1,2,3,4/. An empty entry gives OPKT/, which
						// CheckSecurityPass rejects by length.
						char[] pas = input.getText().toString().toCharArray();
						String paso = "OPKT";
						int j = 0;
						for (char c : pas) {
							if (j != 0 ) {
								paso = paso + "," + c;
							} else {
								paso = paso + pas[0];
							}
							j++;
						}
						paso = paso + "/";
						new CheckSecurityPass().execute(new String[]{paso});
					}
				});
		
		try {
			mBuilder.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
	/**
	 * Matches the label to the camera state while keeping its wording family: a label already
	 * reading activate or deactivate stays in that family, any other text (including the layout's
	 * initial one) uses on and off. Camera state 0 shows on or activate, any other state off or
	 * deactivate.
	 */
	private void doStatusUpdate() {
		String toggleBtnText = mBtoggle.getText().toString();
		boolean state;
		
		if (toggleBtnText.equals(getString(R.string.activate))
				|| toggleBtnText.equals(getString(R.string.deactivate))) {
			state = true;
		} else {
			state = false;
		}
		
		if (mCamera.getState() == 0 ) {
			if (state == false) {
				mBtoggle.setText(R.string.on);
			} else {
				mBtoggle.setText(R.string.activate);
			}
		} else {
			if (state == false) {
				mBtoggle.setText(R.string.off);
			} else {
				mBtoggle.setText(R.string.deactivate);
			}
		}
	}
	
	/**
	 * Strips characters that are not allowed in file names so the result can prefix a snapshot
	 * file name; Door:1 becomes Door1. Any exception, such as a null name, gives an empty string.
	 */
	private String getValidCameraName() {
		String resul = "";
		String[] invalidChars = {"|","/","\\","?","*","<","\"",":",">","+","[","]","'"};
		String cameraName = mCamera.getName();
		try {
			for (String invChar : invalidChars) {
				cameraName = cameraName.replace(invChar, "");
			}
			resul = cameraName;
		} catch(Exception e) {
			// Do nothing
		}
		return resul;
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		
		private final WeakReference<MjpegCameraViewer> mActivity;
		
		IncomingHandler(MjpegCameraViewer a) {
			mActivity = new WeakReference<MjpegCameraViewer>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			MjpegCameraViewer activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
		
	}
	
	private class SnapshotTask extends AsyncTask<String, String, Void> {
		
		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this,
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * Fetches one image from the camera's snapshot URL, decodes it, writes it as a quality-100
		 * JPEG into a folder named after the app on external storage and registers it with
		 * MediaStore. User messages go through publishProgress because toasts must be shown on the
		 * UI thread.
		 */
		@Override
		protected Void doInBackground(String... params) {
			
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera,
							MjpegCameraViewer.this.mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(getString(R.string.camera_snapshot_error));
					return null;
				}
			}
			
			String url = mCamConn.getSnapshotRequest();
			URL imageUrl = null;
			try {
				imageUrl = new URL(url);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				publishProgress(getString(R.string.camera_snapshot_error));
				return null;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				Bitmap bmImg = BitmapFactory.decodeStream(conn.getInputStream());

				// A null bitmap means the response body could not be decoded as an image.
				if (bmImg != null) {
					String sdCardStoragePath =
							Environment.getExternalStorageDirectory().toString() + "/"
							+ getString(R.string.app_name);
					File imagesFolder = new File(sdCardStoragePath);
					imagesFolder.mkdir(); // In case the folder does not exist.
					// The name is the sanitized camera name plus the current epoch milliseconds,
					// so repeated snapshots of one camera get distinct files.
					File imageFile = new File(imagesFolder, getValidCameraName()
							+ new Date().getTime() + ".jpg");
					OutputStream os = new FileOutputStream(imageFile);
					bmImg.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
					publishProgress(getString(R.string.camera_snapshot_stored));
					MediaStore.Images.Media.insertImage(getContentResolver(),
							imageFile.getAbsolutePath(), imageFile.getName(), imageFile.getName());
				} else {
					publishProgress(getString(R.string.camera_snapshot_error));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while fetching or writing is reported as a storage problem when
				// external storage is not mounted, otherwise as a snapshot error.
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					publishProgress(getString(R.string.camera_snapshot_error));
				} else {
					publishProgress(getString(R.string.camera_snapshot_sd_error));
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			try {
				Toast.makeText(MjpegCameraViewer.this, values[0], Toast.LENGTH_LONG).show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "SnapshotTask", e);
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Sends one flip, mirror or IR command off the UI thread. As a control thread it calls
	 * cameraControlCGI(5, command); otherwise decoderControlCGI with the current mActionState.
	 * Each return path leaves state at RELEASE, directly or through responseManager.
	 */
	private class SenderThread extends Thread {
		
		private int mmCommand;
		private boolean mmIsControlThread;
		
		public SenderThread(int command, boolean isControlThread) {
			this.mmCommand = command;
			this.mmIsControlThread = isControlThread;
		}
		
		public void run() {
			
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera,
							MjpegCameraViewer.this.mApplication.getConnection());
				} catch (UnknownHostException e) {
					// The dialog id is posted to the UI thread and state released so the next
					// command can start.
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
					state = RELEASE;
					return;
				}
			}
			
			HttpResponse response = null;
			if (mmIsControlThread) {
				response = mCamConn.cameraControlCGI(5, mmCommand);
			} else {
				response = mCamConn.decoderControlCGI(mActionState);
			}
			
			if (response == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
				state = RELEASE;
				return;
			}
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				responseManager(response);
				
				// After a successful control command both flags are set from the command value, so
				// command 0 clears both even if the toggle logic set one.
				if (mmIsControlThread) {
					switch(mmCommand) {
						case 1:
							mFlipped = true;
							mMirrored = false;
							break;
						case 2:
							mFlipped = false;
							mMirrored = true;
							break;
						case 3:
							mFlipped = true;
							mMirrored = true;
							break;
						default:
							mFlipped = false;
							mMirrored = false;
							break;
					}
				}
				return;
			} else {
				mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
				try {
					// The body is read so the response entity is consumed before returning.
					EntityUtils.toString(response.getEntity());
				} catch (IOException e) { }
				state = RELEASE;
				return;
			}
		}
	};
	
	/**
	 * Consumes the body of a successful response and decides whether a second request follows.
	 * Move codes 0, 2, 4 and 6 are followed by the next code up (4 then 5), the codes 90 to 93 by
	 * 1, and that follow-up goes out through decoderControlCGI after a 100 ms pause. Code 100, set
	 * by StartupTask, parses the flip value from the body instead; every other code ends with
	 * mActionState at -1. state is RELEASE on every exit.
	 */
	private void responseManager(HttpResponse response) {
		try {
			switch(mActionState) {
				case 0:
					mActionState = 1;
					EntityUtils.toString(response.getEntity());
					break;
				case 2:
					mActionState = 3;
					EntityUtils.toString(response.getEntity());
					break;
				case 4:
					mActionState = 5;
					EntityUtils.toString(response.getEntity());
					break;
				case 6:
					mActionState = 7;
					EntityUtils.toString(response.getEntity());
					break;
				case 90:
					mActionState = 1;
					EntityUtils.toString(response.getEntity());
					break;
				case 91:
					mActionState = 1;
					EntityUtils.toString(response.getEntity());
					break;
				case 92:
					mActionState = 1;
					EntityUtils.toString(response.getEntity());
					break;
				case 93:
					mActionState = 1;
					EntityUtils.toString(response.getEntity());
					break;
				case 100:
					String resp;
					String aux;
					int flipVal;
					try{
						resp = EntityUtils.toString(response.getEntity());
						// Skips the word flip plus one following character and reads up to the
						// next semicolon: a body containing flip=3; yields 3. Any parse exception
						// falls back to 0, meaning neither flag.
						aux = resp.substring(resp.indexOf("flip")+5);
						flipVal = Integer.parseInt(aux.substring(0, aux.indexOf(";")));
					} catch(Exception e) {
						Log.e(LOG_TAG, "Parseo del estado del flip", e);
						flipVal = 0;
					}
					switch(flipVal) {
						case 1:
							mFlipped = true;
							mMirrored = false;
							break;
						case 2:
							mFlipped = false;
							mMirrored = true;
							break;
						case 3:
							mFlipped = true;
							mMirrored = true;
							break;
						default:
							mFlipped = false;
							mMirrored = false;
							break;
					}
					mActionState = -1;
					break;
				default:
					mActionState = -1;
					try {
						EntityUtils.toString(response.getEntity());
					} catch (IOException e) { }
					break;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "responseManager()", e);
		} catch (IllegalStateException e) {
			// An IllegalStateException releases state at once without a follow-up request.
			Log.e(LOG_TAG, "responseManager()", e);
			state = RELEASE;
			return;
		}
		
		// No follow-up is needed, so the next command may start.
		if (mActionState == -1) {
			state = RELEASE;
			return;
		}
		
		try {
			// Short pause before the follow-up request.
			Thread.sleep(100);
		} catch (InterruptedException e) { }
		
		HttpResponse myresp = mCamConn.decoderControlCGI(mActionState);
		if (myresp == null) {
			mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
		} else {
			if (myresp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					EntityUtils.toString(myresp.getEntity());
				} catch (IOException e) {
					// Do nothing
				}
			} else {
				mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
			}
		}
		state = RELEASE;
	}
	
	/**
	 * Handles the flip, mirror, IR, snapshot and alarm buttons. The camera-command buttons are
	 * ignored unless state is RELEASE and share the toggle logic of onOptionsItemSelected;
	 * snapshot and alarm return early and never start a SenderThread.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			int action = 0;
			boolean control = true;
			
			switch(v.getId()) {
			case R.id.b_cv_flip:
				if (state != RELEASE) {
					return;
				}
            	mActionState = 101;
            	if (mFlipped) {
            		if (mMirrored) {
            			mFlipped = false;
            			action = 2;
            			control = true;
            		} else {
            			mFlipped = false;
            			control = true;
            		}
            	} else {
            		if (mMirrored) {
            			mFlipped = true;
            			action = 3;
            			control = true;
            		} else {
            			mFlipped = true;
            			action = 1;
            			control = true;
            		}
            	}
				break;
			case R.id.b_cv_mirror:
				if (state !=RELEASE) {
					return;
				}
            	// Mirror toggles mMirrored and keeps flip: flipped and unmirrored gives 3, flipped
            	// and mirrored gives 1, unflipped and mirrored leaves action at 0 (neither).
            	mActionState = 101;
            	if (mFlipped) {
            		if (mMirrored) {
            			mMirrored = false;
            			action = 1;
            			control = true;
            		} else {
            			mMirrored = true;
            			action = 3;
            			control = true;
            		}
            	} else {
            		if (mMirrored) {
            			mMirrored = false;
            			control = true;
            		} else {
            			mMirrored = true;
            			action = 2;
            			control = true;
            		}
            	}
				break;
			case R.id.b_cv_ir_off:
				if (state !=RELEASE) {
					return;
				}
				mActionState = 94;
            	control = false;
				break;
			case R.id.b_cv_ir_on:
				if (state !=RELEASE) {
					return;
				}
				mActionState = 95;
            	control = false;
				break;
			case R.id.b_cv_snap_right:
				testStoragePermission();
				return;
			case R.id.b_cv_activate_alarm:
				// When the database setting asks for it, arming waits for the security code;
				// CheckSecurityPass then posts 20 to toggle or 19 to ask again.
				if (mApplication.getDbHelper().requestPasswdInSecurityActivation()) {
					askForSecurityPassword(true);
				} else {
					toggleState();
				}
				return;
			default:
				return;
			}

        	if (mActionState == -1) {
        		return;
        	}
        	
        	state = WAIT;
        	SenderThread st = new SenderThread(action, control);
        	st.start();		
		}
	};
	
	/**
	 * Sends pan and tilt moves while a direction button is held. ACTION_DOWN picks the code for
	 * the button, and ACTION_UP switches to stop code 5. Nothing is sent while another press is
	 * pending, when the code repeats the last one sent or when 5 is already set, and each send
	 * runs on its own thread.
	 */
	private View.OnTouchListener mMovementListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!movementBotPulsado) {
					movementBotPulsado = true;
					noLaunch = false;	
					switch(v.getId()) {
					case R.id.b_cv_top_left:
						mActionState = 91;
						break;
					case R.id.b_cv_top:
						mActionState = 0;
						break;
					case R.id.b_cv_top_right:
						mActionState = 90;
						break;
					case R.id.b_cv_left:
						mActionState = 6;
						break;
					case R.id.b_cv_right:
						mActionState = 4;
						break;
					case R.id.b_cv_bottom_left:
						mActionState = 93;
						break;
					case R.id.b_cv_bottom:
						mActionState = 2;
						break;
					case R.id.b_cv_bottom_right:
						mActionState = 92;
						break;
					default:
						mActionState = 1;
						break;
					}
					// A press that repeats the last sent code does not send again.
					if (mActionState == mActionState_ANT) {
						noLaunch = true;
					}
					mActionState_ANT = mActionState;
				} else {
					noLaunch = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only the first ACTION_UP after a move sends the stop; another UP while 5 is
				// already set is suppressed.
				if (mActionState == 5) {
					noLaunch = true;
				} else {
					mActionState = 5;
					mActionState_ANT = 5;
					noLaunch = false;
				}
			}
			
			// Nothing is sent when no action is pending or the event was marked noLaunch; the
			// event is still consumed.
			if (mActionState < 0 || noLaunch) {
				return true;
			}
			if (GlobalVars.movementReleased) {
				final int action = mActionState;
				
				Thread t = new Thread() {
					
					public void run() {
						if (mCamConn == null) {
							try {
								mCamConn = CameraConnection.createConnection(mCamera,
										MjpegCameraViewer.this.mApplication.getConnection());
							} catch (UnknownHostException e) {
								mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
								return;
							}
						}
						// Records the code just sent; after the request the pending code is
						// cleared and the last-sent code reset to -2, so the next press of any
						// button sends.
						mActionState_ANT = action;
						HttpResponse response = mCamConn.decoderControlCGI(action);
						
						if (response != null) {
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								if (action == 5) {
									movementBotPulsado = false;
								}
							}
						}
						mActionState = -1;
						mActionState_ANT = -2;
					}
					
				};
				
				t.start();
			}
			
			return true;
		}
		
	};
	
	/**
	 * Sends the patrol and centering commands, codes 25 to 29, as one decoderControlCGI request;
	 * responseManager has no chaining case for them, so it only consumes the body and releases
	 * state.
	 */
	private View.OnClickListener mCommandListener = new View.OnClickListener() {

		public void onClick(View v) {
			int cmdParam = 1;
			
			if (state != RELEASE) {
				return;
			}
				
			switch(v.getId()) {
			case R.id.b_cv_center_round:
				cmdParam = 25;
				break;
			case R.id.b_cv_vertical_patrol:
				cmdParam = 26;
				break;
			case R.id.b_cv_vert_stop:
				cmdParam = 27;
				break;
			case R.id.b_cv_horizontal_patrol:
				cmdParam = 28;
				break;
			case R.id.b_cv_horiz_stop:
				cmdParam = 29;
				break;
			default:
				cmdParam = -1;
				break;
			}
			
			state = WAIT;
			mActionState = cmdParam;
			
			if (cmdParam != -1) {
				Thread t = new Thread() {
					
					public void run() {
						if (mCamConn == null) {
							try {
								mCamConn = CameraConnection.createConnection(mCamera,
										MjpegCameraViewer.this.mApplication.getConnection());
							} catch (UnknownHostException e) {
								mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
								state = RELEASE;
								return;
							}
						}
						
						HttpResponse response = mCamConn.decoderControlCGI(mActionState);
						
						if (response == null) {
							mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
							state = RELEASE;
						} else {
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 	
								responseManager(response);
							} else {
								mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
								try {
									EntityUtils.toString(response.getEntity());
								} catch (IOException e) { }
								state = RELEASE;
								return;
							}
						}
						
					}
				};
				
				t.start();
			}

		}

	};
	
	
	/**
	 * Runs on the UI thread through IncomingHandler. what 0 carries either an Integer dialog id
	 * for showDialog or a camera name String, whose arg1 (1 or 2, the values of the two camera
	 * dialog ids) picks the message of a dialog titled with that name. 10 opens the camera
	 * password prompt, 13 refreshes the button label, 19 repeats the security prompt and 20
	 * toggles the alarm.
	 */
	private void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			try {
				showDialog((Integer) msg.obj);
			} catch (ClassCastException e) {
				// A String obj makes the Integer cast throw, which routes it here.
				String camname = (String) msg.obj;
		   		
		   		if (camname != null) {
		   			Builder mbuilder = new AlertDialog.Builder(MjpegCameraViewer.this,
		   					R.style.MyDialogTheme)
							.setPositiveButton(getString(R.string.ok_alertbox),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {}
									});
		   			
		   			switch (msg.arg1) {
		   			case 1:
		   				mbuilder.setTitle(camname);
	   					mbuilder.setMessage(R.string.impossible_conn_camera_msg);
		   				break;
		   			case 2:
		   				mbuilder.setTitle(camname);
		   				mbuilder.setMessage(R.string.camera_conn_error_msg);
		   				break;
		   			default:
		   				break;
		   			}
		   			
		   			try {
		   				mbuilder.show();
		   			} catch (WindowManager.BadTokenException e2) {}
		   		}
			}
			break;
		case 10:
			askForCameraPassword();
			break;
		case 13:
			doStatusUpdate();
			break;
		case 19:
			askForSecurityPassword(false);
			break;
		case 20:
			toggleState();
			break;
	   	default:
	   		break;
		}
	}
	
	/**
	 * Requests the opposite of the stored state: 1 becomes 0, any other value becomes 1.
	 */
	private void toggleState() {
		
		if (mCamera.getState() == 1) {
			new ToggleStateTask().execute(new Integer[]{0});
		} else {
			new ToggleStateTask().execute(new Integer[]{1});
		}
		
	}
	

	/**
	 * Sets the camera alarm to the requested state, then copies that state to every other camera
	 * of the same zone and to the zone's security modules, updating the database after each
	 * accepted request. Errors reach the user as dialog ids sent through publishProgress.
	 */
	private class ToggleStateTask extends AsyncTask<Integer, Integer, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this,
				R.style.MyDialogTheme);
		

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... state) {
			
			Integer desiredState = state[0];
			
			HttpResponse response = null;
			CameraProgram cameraProgram;
			int[] programDays = null;
			boolean programDaysAreSet = false;
			
			// A saved program for the camera's IP supplies the schedule values sent with the alarm
			// request; without a program or its days, all of them are sent as zero.
			cameraProgram = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
			
			if ( cameraProgram != null ) {
				List<CameraProgramDay> cameraProgramDays = mApplication.getDbHelper()
																	   .getCameraProgramDays(cameraProgram.id);
				if ( cameraProgramDays != null ) {
					programDaysAreSet = true;
					programDays = CameraProgram.getFormattedDays(cameraProgramDays); // formatted days
				}
			}

			
			if (mCamConn == null) {
				try {
					mCamConn = CameraConnection.createConnection(mCamera,
							MjpegCameraViewer.this.mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
			}
			// Set alarm
			if (programDaysAreSet ) { // Alarm and program
				// The repeat flag is 1 when any formatted day value is non-zero.
				boolean isARepeatedProgram = false;
				
				for (int i = 0 ; i < programDays.length ; i++) {
					
					if ( programDays[i] != 0 ) {
						isARepeatedProgram = true;
						break;
					}
				}
				
				// getFormattedDays must return at least 21 values, since indices 0 to 20 are read.
				response = mCamConn.setAlarmCGI(desiredState,
						mApplication.getCameraSensitivity(mCamera.getIpAddress()),
						isARepeatedProgram ? 1 : 0,
						programDays[0],
						programDays[1],
						programDays[2],
						programDays[3],
						programDays[4],
						programDays[5],
						programDays[6],
						programDays[7],
						programDays[8],
						programDays[9],
						programDays[10],
						programDays[11],
						programDays[12],
						programDays[13],
						programDays[14],
						programDays[15],
						programDays[16],
						programDays[17],
						programDays[18],
						programDays[19],
						programDays[20]);
			} else { // Only alarm
				// Without a program the repeat flag and all schedule values are zero.
				response = mCamConn.setAlarmCGI(desiredState,
						mApplication.getCameraSensitivity(mCamera.getIpAddress()),
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			}
			
			if (response == null) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			
			// Only a 200 response updates the database and the in-memory Camera, then asks the UI
			// thread (message 13) to refresh the button label.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				try {
					EntityUtils.toString(response.getEntity());
				} catch (IOException e) {
					// Do nothing
				}
				
				// Set security module state
				
				ContentValues cv = new ContentValues();

				// Update the DB
				cv.put("alarmActivated", desiredState);
				mApplication.getDbHelper().update(mCamera, cv);
				// Update the camera
				mCamera.setState(desiredState);
				// Ensure again that is updated
				mInHandler.sendEmptyMessage(13);
				
				List<Camera> relatedCameras = mApplication.getDbHelper()
														 .getCameraByZone(mCamera.getAssociatedZone()
																			  	.getCode());
				
				for (Camera t : relatedCameras) {
					
					// The current camera was already set above, so it is skipped.
					if ( t.equals(mCamera) ) {
						continue;
					} else {
						CameraProgram tCameraProgram;
						int[] tProgramDays = null;
						boolean tProgramDaysAreSet = false;
						
						tCameraProgram = mApplication.getDbHelper().getCameraProgram(t.getIpAddress());
						
						if ( tCameraProgram != null ) {
							List<CameraProgramDay> exctCameraProgramDays = mApplication.getDbHelper()
																	   .getCameraProgramDays(tCameraProgram.id);
							if ( exctCameraProgramDays != null ) {
								tProgramDaysAreSet = true;
								tProgramDays = CameraProgram.getFormattedDays(exctCameraProgramDays); // formatted days
							}
						}
						
						CameraConnection tCamConn = null;
						
						try {
							tCamConn =
									CameraConnection.createConnection(t, mApplication.getConnection());
						} catch (UnknownHostException e) {
							// Cannot connect with the camera
							Message msg = mInHandler.obtainMessage(0, t.getName());
				    		msg.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
				    		msg.sendToTarget();
							// A failure on one related camera posts a dialog titled with its name
							// and leaves the loop, so cameras later in the list keep their old
							// state; the modules step below still runs.
							break;
						}
						
						if (tProgramDaysAreSet) { // Alarm and program
							boolean isARepeatedProgram = false;
							
							for (int i = 0 ; i < tProgramDays.length ; i++) {
								
								if ( tProgramDays[i] != 0 ) {
									isARepeatedProgram = true;
									break;
								}
							}
							
							response = tCamConn.setAlarmCGI(desiredState,
									mApplication.getCameraSensitivity(t.getIpAddress()),
									isARepeatedProgram ? 1 : 0,
									tProgramDays[0],
									tProgramDays[1],
									tProgramDays[2],
									tProgramDays[3],
									tProgramDays[4],
									tProgramDays[5],
									tProgramDays[6],
									tProgramDays[7],
									tProgramDays[8],
									tProgramDays[9],
									tProgramDays[10],
									tProgramDays[11],
									tProgramDays[12],
									tProgramDays[13],
									tProgramDays[14],
									tProgramDays[15],
									tProgramDays[16],
									tProgramDays[17],
									tProgramDays[18],
									tProgramDays[19],
									tProgramDays[20]);
						} else { // Only alarm
							response = tCamConn.setAlarmCGI(desiredState,
									mApplication.getCameraSensitivity(t.getIpAddress()),
									0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
						}
						
						if (response == null) {
							// Cannot connect with the camera
							Message msg = mInHandler.obtainMessage(0, t.getName());
				    		msg.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
				    		msg.sendToTarget();
				    		
							break;
						}
						
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							
							try {
								EntityUtils.toString(response.getEntity());
							} catch (IOException e) {
								// Do nothing
							}
							
							// The same ContentValues is reused for each camera, so it is cleared
							// first.
							cv.clear();
							cv.put("alarmActivated", desiredState);
							// Update the database
							mApplication.getDbHelper().update(t, cv);
							// Update the camera
							t.setState(desiredState);
							// Ensure again that is updated
							mInHandler.sendEmptyMessage(13);
							
						} else {
							// Get camera popup
							Message msg = mInHandler.obtainMessage(0, t.getName());
				    		msg.arg1 = DIALOG_CAMERA_ERROR;
				    		msg.sendToTarget();
				    		
							break;
						}
					}
					
				}
				
				// Activate / Deactivate the modules associated with this camera
				
				List<Sensor> modules = mApplication.getDbHelper()
												  .getSensors(211,
														  mCamera.getAssociatedZone().getCode());
				// For each module of the zone the module list is read with OPS2/. A reply starting
				// OPOK,OPS2, is split on commas; with only two fields no module is saved and the
				// task stops with DIALOG_OPER.
				for (Sensor x : modules) {
					String resp1 = mApplication.getConnection()
												  .sendDataAndRcvResp("OPS2/", 5 , 5000);
					
					if ( resp1 != null ) {
						
						if ( resp1.startsWith("OPOK,OPS2,")) {
							
							String modData[] = resp1.split(",");
							
							if ( modData.length == 2 ) { 
								publishProgress(DIALOG_OPER);
								return null; // No module saved
							}
							
							// The module's position is taken from the reply fields by
							// Sensor.getMemoryPosition.
							int referenceModule = x.getMemoryPosition(modData);
							
							String data;
							
							/*
							 * desiredState == 1 -> Activate module
							 * (desiredState == 0) -> Deactivate module
							 */
							if ( desiredState != 1 ) { 
								// For position 3 this sends OPMW3,1/ when disarming and OPMW3,2/
								// when arming.
								data = "OPMW" + String.valueOf(referenceModule) + "," +
									   String.valueOf(1) + "/";
							} else { 
								data = "OPMW" + String.valueOf(referenceModule) + "," +
										 String.valueOf(2) + "/";
							}
							
							String resp = mApplication.getConnection()
														.sendDataAndRcvResp(data, 5, 5000);
							
							if ( resp != null ) {
								Constants.ServerRespCode responseCode = DirectMessage.getRespCode(resp); 
								
								switch (responseCode) {
								case OPOK:
									String where = "moduleType=" + x.getType() + " AND associatedZone=" + 
										   x.getAssociatedZone().getCode();
									
									// The stored state follows the command's trailing digit, so
									// the database matches what was sent; the where clause updates
									// every row of that module type and zone.
									if ( data.endsWith("2/") ) {
										cv.clear();
										cv.put("state", 2);
										mApplication.getDb().update("SecurityModule", cv, where, null);
									} else {
										cv.clear();
										cv.put("state", 1);
										mApplication.getDb().update("SecurityModule", cv, where, null);
									}
									break;
								default:
									// A non-OK reply to a module write shows a dialog but the loop
									// goes on with the next module.
									publishProgress(DIALOG_COMMAND_ERROR);
									break;
								}
							} else {
								publishProgress(DIALOG_NO_CONNECTION);
								return null;
							}
						} else {
							publishProgress(DIALOG_COMMAND_ERROR);
							return null;
						}
					} else {
						publishProgress(DIALOG_NO_CONNECTION);
						return null;
					}
				}
			} else {
				// Get camera popup
				publishProgress(DIALOG_CAMERA_ERROR);
				return null;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress values are dialog ids, shown on the UI thread.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ToggleStateTask", e);
			}

			if ( result != null ) {
				mInHandler.sendEmptyMessage(result);
			}
			
			super.onPostExecute(result);
		}
	
	}
	
	/**
	 * Reads the camera parameters before the stream starts. Without an argument it uses the stored
	 * connection; with a password it retries through a DefaultCameraConnection and, on success,
	 * saves that password to the Camera, the shared connection and the database. A true result
	 * starts reading the video stream.
	 */
	private class StartupTask extends AsyncTask<String, Void, Boolean> {
		
		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... pwd) {
				Boolean state = false;
				boolean nullPasswd = false;
				String password = null;
				
				if (pwd.length > 0) {
					password = pwd[0];
				} else {
					nullPasswd = true;
				}
				
				if (mCamConn == null) {
					try {
						mCamConn = CameraConnection.createConnection(mCamera,
							MjpegCameraViewer.this.mApplication.getConnection());
					} catch (UnknownHostException e) {
						mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
						return state;
					}
				}
				
				// nullPasswd and the password argument both follow from whether pwd was passed.
				if (this.initialState(mCamConn, nullPasswd, pwd.length == 0 ? null : pwd[0])) {
					if (password != null) {
						mCamera.setPwd(password);
						mCamConn.setPwd(password);									
						ContentValues cv = new ContentValues();
						cv.put("pwd", password);
						mApplication.getDbHelper().update(mCamera, cv);
					}
					state = true;
				}
				
				return state;
		}
		
		/**
		 * Sets mActionState to 100 so responseManager parses the flip and mirror flags from a 200
		 * response. A 401 posts message 10 to prompt for the camera password; other codes release
		 * state, and only the stored-credentials path shows a camera error dialog. Returns true
		 * only on 200.
		 */
		private boolean initialState(CameraConnection cConn, boolean nullPasswd, String pw) {
			mActionState = 100;
			state = WAIT;
			
			if (nullPasswd) {
				HttpResponse response = cConn.getCameraParamsCGI();
				
				if (response == null) {
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
					state = RELEASE;
				} else {
					int code = response.getStatusLine().getStatusCode();
					switch (code) {
					case HttpStatus.SC_OK: // Success on loging in the camera
						responseManager(response);
						return true;
					case HttpStatus.SC_UNAUTHORIZED: // Set camera password
						try {
							EntityUtils.toString(response.getEntity());
						} catch (IOException e1) { }
						mInHandler.sendEmptyMessage(10);
						state = RELEASE;
						break;
					default: // Another error
						mInHandler.obtainMessage(0, DIALOG_CAMERA_ERROR).sendToTarget();
						try {
							EntityUtils.toString(response.getEntity());
						} catch (IOException e1) { }
						state = RELEASE;
						break;
					}
				}
			} else {
				if (pw != null) {
					// Uses the default user with the typed password against the camera's resolved
					// address and port; a null address is treated as no connection.
					DefaultCameraConnection dCC = new DefaultCameraConnection(Camera.DEFAULT_USER, pw);
					HttpResponse response = null;
					String fullAddress = DefaultCameraConnection.getConnectionAddress(mApplication.
							getConnection(), mCamera);
					if (fullAddress != null) {
						response = dCC.getCameraParamsCGI(fullAddress, mCamera.getPort());
					}
					
					if (response == null) {
						mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
						state = RELEASE;
					} else {
						int code = response.getStatusLine().getStatusCode();
						switch (code) {
						case HttpStatus.SC_OK: // Success on loging in the camera
							responseManager(response);
							return true;
						case HttpStatus.SC_UNAUTHORIZED: // Set camera password
							try {
								EntityUtils.toString(response.getEntity());
							} catch (IOException e1) { }
							mInHandler.sendEmptyMessage(10);
							state = RELEASE;
							break;
						default: // Another error
							try {
								EntityUtils.toString(response.getEntity());
							} catch (IOException e1) { }
							state = RELEASE;
							break;
						}
					}
					
				}
				
				
				return false;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "StartupTask", e);
			}

			if (result) {
				try {
		    		// MjpegInputStream.read opens a network stream, so it runs on its own thread;
		    		// its failures are only printed.
		    		new Thread() {
						@Override
						public void run() {
							try {
								String url = DefaultCameraConnection.getVideoStreamUrl(
										mApplication.getConnection(), mCamera);
								mv.setSource(MjpegInputStream.read(url));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
		    		}.start();
		    		
		    	} catch (IllegalArgumentException e) {
		    		e.printStackTrace();
		    		mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION_WITH_CAMERA).sendToTarget();
		    	}
		    }
			
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Called by MjpegView to check the camera, with its own lazily created connection so it does
	 * not share mCamConn. Any non-null response counts as reachable whatever its status code, and
	 * its body is consumed.
	 */
	@Override
	public boolean isReachable() {
		if (checkerConnection == null) {
			try {
				checkerConnection = CameraConnection.createConnection(mCamera,
						mApplication.getConnection());
			} catch (UnknownHostException e) {
				return false;
			}
		}
		
		HttpResponse cameraParamsCGI = checkerConnection.getCameraParamsCGI();
		
		if (cameraParamsCGI == null) {
			return false;
		} else {
			try {
				EntityUtils.toString(cameraParamsCGI.getEntity());
			} catch (IOException e1) { }
			return true;
		}
	}
	
	/**
	 * Sends the encoded security code over the application's connection and maps the reply to a
	 * handler message: OPOK gives 20 (toggle the alarm), OPER gives 19 (ask again).
	 */
	private class CheckSecurityPass extends AsyncTask<String, Integer, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {

			String data = params[0];
			
			// Codes shorter than 11 characters are rejected without sending: OPKT1,2,3/ for three
			// digits has 10, so at least four digits are needed.
			if (data.length() < 11) {
				return 19;
			}
			
			String resp = mApplication.getConnection().sendDataAndRcvResp(data, 5, 5000);
			
			Constants.ServerRespCode responseCode;
			
			if ( resp != null ) { 
											
				responseCode = DirectMessage.getRespCode(resp);  
					
				switch (responseCode) {
				case OPER:
					return 19;
				case OPOK:
					return 20;
				default:
					// Other reply codes show a command error and fall through to a null result.
					publishProgress(DIALOG_COMMAND_ERROR);
				}
				
			} else {
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
			}
			
			return null;
			
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) { }
			
			// A null result means the error was already shown, so no message is sent.
			if ( result != null ) {
				mInHandler.sendEmptyMessage(result);
			}
			
			super.onPostExecute(result);
		}
		
	}
	
}
