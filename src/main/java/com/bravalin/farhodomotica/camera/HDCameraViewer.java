/*
 * Shows a live HD camera stream with pinch-zoom and drag, saves snapshots to external storage, and
 * switches motion-alarm state for the camera and its zone. onResume connects on a worker thread
 * through HDcamConnect, then starts drawing and a 50 ms layout-polling loop; onPause stops that
 * loop and releases the link. Worker threads and AsyncTasks report back through two main-thread
 * handlers: mHandler for connection results and mInHandler for integer step codes. Those codes
 * chain the snapshot, password and three-step alarm toggle flows together. Shared fields such as
 * LOGIN_STATE, save_snapshot, toggleNewState and securityPassOK carry state between these threads
 * and steps.
 */
package com.bravalin.farhodomotica.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.fos_playview.VideoSurfaceView;
import com.bravalin.farhodomotica.fos_utils.Global;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class HDCameraViewer extends Activity {

	/**
	 * Tag for the Log calls in setCam, ToggleStateTask, askForSecurityPassword and onCreateDialog.
	 */
	protected static final String LOG_TAG = "HDCameraViewer";

	// final
	private static final int STORAGE_PERMISSION_REQUEST = 1;
	/**
	 * Message code for mInHandler that triggers saveSnapShot; it must stay distinct from the other
	 * codes handleMessage switches on (0, 13, 19, 20, 40, 41).
	 */
	private static final int SAVESNAPSHOT = -1;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must map to one branch
	 * there.
	 */
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 1;
	private final int DIALOG_CAMERA_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;
	private static final int DIALOG_OPER = 8;
	private static final int DIALOG_NO_CONNECTION = 9;

	/**
	 * What codes sent to mHandler by the setCam worker thread; they are kept apart from the
	 * mInHandler step codes.
	 */
	public final static int LOGIN_FAILED = 15;
	public final static int OPEN_VIDEO_OK = 16;
	public final static int OPEN_VIDEO_FAILED = 11;

	// GLOBALS
	HDcamConnect hdcam;
	/**
	 * Result of hdcam.linkToCam; 0 means logged in, and any other value disables the buttons in
	 * updateUI and stops the layout loop. The initial -3 is simply non-zero until setCam finishes.
	 */
	public int LOGIN_STATE = -3;
	private Camera mCamera = null;
	/**
	 * Capacity handed to getFromHDcam_snapshot; it matches the length of snapData.
	 */
	public static Integer dataLen = 512 * 1024; // 512K

	/**
	 * Shared buffer that each snapshot is read into and then written out from.
	 */
	public byte[] snapData = new byte[512 * 1024];

	private BravalinApplication mApplication;

	/**
	 * Set by CheckSecurityPass; once true, the toggle button skips the password prompt for the
	 * rest of this activity instance.
	 */
	private boolean securityPassOK = false;
	/**
	 * Progress text read by ToggleStateTask.onPreExecute, so it must be set before each execute
	 * call.
	 */
	private String msgActivation = "";
	/**
	 * Target alarm state (0 or 1) kept across the chained ToggleStateTask steps 40, 41 and 42.
	 */
	private int toggleNewState = 0;

	// controller and stop
	private boolean cam_controller_stop = false;
	/**
	 * Created on the main thread, so the layout runnable runs on the UI thread even though
	 * initCamController is called from the setCam worker.
	 */
	private Handler cam_controller_handler = new Handler();
	/**
	 * Makes setHDcam_BravalinValues run only before the first snapshot of this activity instance.
	 */
	private boolean cam_configured = false;
	/**
	 * Set when storage permission is granted; the next successful connection in setCam turns it
	 * into a snapshot request.
	 */
	private boolean save_snapshot = false;

	// to handle HDcam things
	private VideoSurfaceView mVideoSurfaceView;
	private ImageButton snapshotButton;
	private ImageButton snapshotButton2;
	private Button toggleSecurityButton;
	private ImageView mSegState;
	private TextView mState;

	private LinearLayout ll_options;

	// pinchSwing
	private float mScaleFactor = 1.f;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Id of the pointer being dragged, or -1 (the value of INVALID_POINTER_ID) when no drag is in
	 * progress.
	 */
	private int mActivePointerId = -1;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX = 0;
	private float mPosY = 0;

	// general
	private IncomingHandler mInHandler;
	private int init_SystemUiVisibility;
	/**
	 * Orientation applied by the last layout pass; -1 means the landscape layout has not yet been
	 * measured and the pass must run again.
	 */
	private int last_orientation;

	/**
	 * Because it is built during activity construction on the main thread, handleMessage runs on
	 * the UI thread, where the Toasts and dialogs can be shown.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_VIDEO_FAILED:
				Toast.makeText(getApplicationContext(), "FAIL: OPEN_VIDEO", Toast.LENGTH_LONG).show();
				// Both failures offer the retry-or-leave dialog.
				show_error_conex();
				break;

			case LOGIN_FAILED:
				Toast.makeText(getApplicationContext(), "LOGIN FAILED: " + msg.arg1, Toast.LENGTH_LONG).show();
				show_error_conex();
				break;

			case OPEN_VIDEO_OK:
				updateUI();
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is forced until a connection succeeds; initCamController then unlocks the
		// orientation.
		setContentView(R.layout.hd_camera_viewer);
		// forze normal screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LayoutInflater.from(this).inflate(R.layout.custom_title,
				(LinearLayout)findViewById(R.id.header));
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.sensor_camera);

		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		hdcam = new HDcamConnect(mApplication);

		Intent intent = getIntent();
		// The Camera extra is required, because updateUI, setCam and getValidCameraName all
		// dereference mCamera.
		mCamera = (Camera) intent.getSerializableExtra("Camera");

		mVideoSurfaceView = (VideoSurfaceView) findViewById(R.id.live_surface_view);
		snapshotButton = (ImageButton) findViewById(R.id.btn_snapshot);
		snapshotButton2 = (ImageButton) findViewById(R.id.btn_snapshot2);
		toggleSecurityButton = (Button) findViewById(R.id.btn_togglesecurity);
		mSegState = (ImageView) findViewById(R.id.iv_segstate);
		mState = (TextView) findViewById(R.id.tv_state);
		ll_options = (LinearLayout) findViewById(R.id.ll_options);
		// size for the video view
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mVideoSurfaceView.getLayoutParams().width = dm.widthPixels;
		// The video area gets a 16:9 box the width of the screen, e.g. 1080 px wide gives
		// 1080*9/16 = 607 px high after integer division.
		mVideoSurfaceView.getLayoutParams().height = dm.widthPixels * 9 / 16;

		snapshotButton2.setVisibility(View.GONE);

		// Kept so the portrait layout can restore the system UI flags that the landscape layout
		// hides.
		init_SystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

		// LOGIN_STATE is still non-zero here, so the buttons start disabled.
		updateUI();
		setButtons();

		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
	}

	@Override
	protected void onResume() {
		// Connecting on each resume pairs with onPause releasing the link, and it also picks up a
		// snapshot requested through the permission dialog.
		setCam();
		super.onResume();
	}

	@Override
	 public boolean onTouchEvent(MotionEvent ev) {
		
	final int action = ev.getActionMasked();
	// One finger pans and two fingers zoom; three or more fingers only cancel a drag.
	if (ev.getPointerCount() == 1) {
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			final int pointerIndex = ev.getActionIndex();
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);
			// Remember where we started (for dragging)
			mLastTouchX = x;
			mLastTouchY = y;
			// Save the ID of this pointer (for dragging)
			mActivePointerId = ev.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
			if (mActivePointerId != MotionEvent.INVALID_POINTER_ID) {
				final int pointerIndex = ev.findPointerIndex(mActivePointerId);
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);
				// Calculate the distance moved
				final float dx = x - mLastTouchX;
				final float dy = y - mLastTouchY;
				// Move the object
				mPosX += dx / mScaleFactor;
				mPosY += dy / mScaleFactor;
				// Remember this touch position for the next move event
				mLastTouchX = x;
				mLastTouchY = y;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex = ev.getActionIndex();
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}
	} else {
		mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		// Any non-single-finger event clears the drag pointer, so after a pinch the next
		// ACTION_DOWN must start a new drag.
		if (ev.getPointerCount() == 2)
		mScaleDetector.onTouchEvent(ev);
	}
	// Runs after every touch event, so pan and zoom are applied at once.
	updateVideoParams();
	mVideoSurfaceView.invalidate();
	return true;
	}
	
	/**
	 * Applies the zoom as a scale on the interior container and moves the surface by the pan
	 * offsets. It also resizes the surface to the container size times the zoom, e.g. a 1080x607
	 * container at zoom 1.5 gives a 1620x911 surface (910.5 rounds up to 911).
	 */
	void updateVideoParams() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_camera_interior);
		rl.setScaleX(mScaleFactor);
		rl.setScaleY(mScaleFactor);
		mVideoSurfaceView.setX(mPosX);
		mVideoSurfaceView.setY(mPosY);

		final int w = Math.round(rl.getWidth() * mScaleFactor);
		final int h = Math.round(rl.getHeight() * mScaleFactor);
		ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		mVideoSurfaceView.setLayoutParams(lp);
		mVideoSurfaceView.invalidate();
	}
	
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The detector reports the change since the last event, so the factors multiply up;
			// 2.5 followed by 1.4 gives 3.5, which is clamped to 3.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));
			updateVideoParams();
			return true;
		}
	}

	/**
	 * Starts a loop on cam_controller_handler that runs every 50 ms and applies the portrait or
	 * full-screen landscape layout whenever the orientation changes. Resetting last_orientation to
	 * UNDEFINED makes the first tick always apply a layout.
	 */
	void initCamController() {
		last_orientation = Configuration.ORIENTATION_UNDEFINED;
		Runnable controller_delayed_task = new Runnable() {
			@Override
			public void run() {
				if (cam_controller_stop)
					return;

				// If the login is lost, the view falls back to portrait and the loop does not post
				// itself again.
				if (LOGIN_STATE != 0) {
					RelativeLayout rl_camera = (RelativeLayout) findViewById(R.id.rl_camera);
					rl_camera.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					final int orientation = getResources().getConfiguration().orientation;

					if (orientation != last_orientation) {
						View d = getWindow().getDecorView();
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							// Portrait restores the title bar, the option row, the saved system UI
							// flags and the 16:9 box, and hides the floating snapshot button.
							setTheme(R.style.MyTheme);
							ll_options.setVisibility(View.VISIBLE);
							d.setSystemUiVisibility(init_SystemUiVisibility);

							// size for rl_camera
							DisplayMetrics dm = new DisplayMetrics ();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							
							RelativeLayout rl_camera = (RelativeLayout) findViewById(R.id.rl_camera);
							LayoutParams lp = rl_camera.getLayoutParams();
							lp.width = dm.widthPixels;
							lp.height = dm.widthPixels * 9 / 16;
							rl_camera.setLayoutParams(lp);
							// The surface takes the container's current measured size, which may
							// still be the earlier one until the next layout pass.
							LayoutParams lpVideo = new RelativeLayout.LayoutParams(
									rl_camera.getWidth(),
									rl_camera.getHeight());
							mVideoSurfaceView.setLayoutParams(lpVideo);

							snapshotButton2.setVisibility(View.GONE);
							last_orientation = orientation;

							findViewById(R.id.header).setVisibility(View.VISIBLE);
						} else {
							// -1 marks a pending layout switch
							if (last_orientation != -1) {
								findViewById(R.id.header).setVisibility(View.GONE);
								ll_options.setVisibility(View.GONE);
								snapshotButton2.setVisibility(View.VISIBLE);
								View decorView = getWindow().getDecorView();
								int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
								// The full-screen and layout flags exist from API 16 and immersive
								// mode from API 19; older devices only hide the navigation bar.
								if (Build.VERSION.SDK_INT >= 16) 
									uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
								if (Build.VERSION.SDK_INT >= 19)
									uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE;
								decorView.setSystemUiVisibility(uiOptions);
							}

							DisplayMetrics dm = new DisplayMetrics ();
							getWindowManager().getDefaultDisplay().getMetrics(dm);

							// Places the floating snapshot button at the bottom-right, 30 px from
							// the right edge and 10 px from the bottom.
							snapshotButton2.setX(dm.widthPixels - snapshotButton2.getWidth() - 30);
							snapshotButton2.setY(dm.heightPixels - snapshotButton2.getHeight() - 10);

							RelativeLayout rl_camera = (RelativeLayout) findViewById(R.id.rl_camera);
							rl_camera.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels));

							LayoutParams lpVideo = mVideoSurfaceView.getLayoutParams();
							lpVideo.width = dm.widthPixels;
							lpVideo.height = dm.heightPixels;
							mVideoSurfaceView.setLayoutParams(lpVideo);

							last_orientation = orientation;

							//switch layout and rerun this method
							if (dm.widthPixels != rl_camera.getWidth() || dm.heightPixels != rl_camera.getHeight())
								last_orientation = -1;
						}
						// Every layout switch resets pan and zoom, so old offsets never carry over
						// to a new size.
						mPosX = 0;
						mPosY = 0;
						mScaleFactor = 1.0f;

						updateVideoParams();
					}
					cam_controller_handler.postDelayed(this, 50);
				}
			}
		};

		// Rotation is unlocked only once video is open, and onPause locks it to portrait again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		cam_controller_stop = false;
		cam_controller_handler.postDelayed(controller_delayed_task, 50);
	}

	void setButtons() {
		snapshotButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The landscape button reuses the main button's handler, so both follow the same
				// login and permission checks.
				snapshotButton.performClick();
			}
		});

		snapshotButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// This asks the connection for its live login state rather than reading
				// LOGIN_STATE.
				int camstate = hdcam.getCamLoginState();
				if (camstate == 0) {
					testStoragePermission();
				} else {
					updateUI();
				}
			}
		});

		toggleSecurityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored unless the last connect attempt logged in.
				if (LOGIN_STATE == 0) {
					// A password is required only when the database setting asks for it and none
					// has been accepted yet in this activity.
					if (mApplication.getDbHelper().requestPasswdInSecurityActivation() && !securityPassOK) {
						askForSecurityPassword(true);
					}
					else {
						toggleState();
					}
				}
			}
		});
	}

	/**
	 * Connects on a worker thread behind a non-cancelable progress dialog. It reports
	 * LOGIN_FAILED, OPEN_VIDEO_FAILED or OPEN_VIDEO_OK to mHandler; on success it also starts
	 * drawing and the layout loop.
	 */
	private void setCam() {
		final ProgressDialog dialog = new ProgressDialog(HDCameraViewer.this, R.style.MyDialogTheme);
		dialog.setMessage(getString(R.string.progress_connecting_with_camera));
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Connect
				if (mCamera.getWebVersion() != null) {
					LOGIN_STATE = hdcam.linkToCam(mCamera);
					if (LOGIN_STATE != 0) {
						Message msg = mHandler.obtainMessage(LOGIN_FAILED);
						msg.arg1 = LOGIN_STATE;
						mHandler.sendMessage(msg);
					} else {
						// Stores the open result in Global before testing it, and a result of 0
						// also sets Global.isReceiveData before drawing starts.
						Global.OPEN_VIDEO_STATE = hdcam.setHDcam_openVideo(0);
						if (Global.OPEN_VIDEO_STATE == 0) {
							Global.isReceiveData = true;
							mVideoSurfaceView.setHDCamConection(hdcam);
							mVideoSurfaceView.startDraw();

							// camera controller
							initCamController();

							Message msg = mHandler.obtainMessage(OPEN_VIDEO_OK);
							mHandler.sendMessage(msg);
						} else {
							Message msg = mHandler.obtainMessage(OPEN_VIDEO_FAILED);
							mHandler.sendMessage(msg);
						}
						// handle snap request after connect
						if (save_snapshot) {
							save_snapshot = false;
							mInHandler.sendEmptyMessage(SAVESNAPSHOT);
						}
					}
					// The pending request is cleared after any attempt that has a web version, so
					// a grant followed by a failed login or failed video open does not trigger a
					// snapshot later.
					save_snapshot = false;
				} else {
					// no web version
					Message msg = mHandler.obtainMessage(OPEN_VIDEO_FAILED);
					mHandler.sendMessage(msg);
				}

				try {
					// IllegalArgumentException from dismissing is logged, not thrown, so a dialog
					// whose window is gone does not crash the worker.
					if (dialog.isShowing()) dialog.dismiss();
				}
				catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "setCam ", e);
				}
			}
		}).start();
	}

	private void show_error_conex() {
		AlertDialog.Builder alertDialog;
		// The themed builder is used only on API 21 and later.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			alertDialog = new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme);
		}
		else {
			alertDialog = new AlertDialog.Builder(HDCameraViewer.this);
		}
		alertDialog.setTitle(R.string.camera_no_conex_title);
		alertDialog.setMessage(R.string.camera_no_conex_body);
		alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCam();
			}
		});
		alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Locks portrait again before leaving, undoing the unlock from initCamController.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				onBackPressed();
			}
		});
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();
	}

	/**
	 * Posts the Toast to the UI thread, because saveSnapShot calls this from its worker thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
    }
	
	/**
	 * Disables both snapshot buttons while a worker fetches the image into snapData and writes it
	 * to <external storage>/<app name>/<camera name><epoch millis>.jpg. The worker then registers
	 * the file with MediaStore and always re-enables the buttons on the UI thread.
	 */
	private void saveSnapShot () {
		snapshotButton.setEnabled(false);
		snapshotButton2.setEnabled(false);
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			snapshotButton.setBackground(getResources().getDrawable(R.drawable.boton_splash_pressed));
			snapshotButton2.setBackground(getResources().getDrawable(R.drawable.boton_splash_pressed));
		}

		new Thread() {
            public void run() {
                try {
                	if (!cam_configured) {
                		cam_configured = true;
                		hdcam.setHDcam_BravalinValues();
                	}

                	// Only a result of 1 counts as a snapshot; any other value skips writing with
                	// no message.
                	if (hdcam.getFromHDcam_snapshot(snapData, dataLen) == 1) {
						String path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name);
						File dir = new File(path);
						dir.mkdirs();

						// The camera name is stripped of path-unsafe characters and followed by
						// the epoch millis, e.g. "Front/Door" gives "FrontDoor" plus the millis
						// plus ".jpg".
						File file = new File(dir, getValidCameraName() + (new Date().getTime()) + ".jpg");
						FileOutputStream os = null;
						try {
							os = new FileOutputStream(file);
							try {
								os.write(snapData);
							} catch (IOException e) {
								showToast(getString(R.string.camera_snapshot_error));
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							showToast(getString(R.string.camera_snapshot_error));
							e.printStackTrace();
						} finally {
							try {
								os.close();
								// The success toast and the MediaStore insert are in the finally
								// block, so they are attempted after a write error as well.
								showToast(getString(R.string.camera_snapshot_stored));
								MediaStore.Images.Media.insertImage(
										getContentResolver(),
										file.getAbsolutePath(),
										file.getName(), file.getName());
							}
							catch (Exception e) {
								showToast(getString(R.string.camera_snapshot_error));
								e.printStackTrace();
							}
						}
					}
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
					// Runs even when the fetch throws, so the buttons never stay disabled.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							snapshotButton.setEnabled(true);
							snapshotButton2.setEnabled(true);
							if (android.os.Build.VERSION.SDK_INT >= 16) {
								snapshotButton.setBackground(getResources().getDrawable(R.drawable.boton_medium_nopressed));
								snapshotButton2.setBackground(getResources().getDrawable(R.drawable.boton_medium_nopressed));
							}
						}
					});
				}
            }
        }.start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == STORAGE_PERMISSION_REQUEST) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The snapshot is not taken here. The permission dialog pauses the activity, and
				// the following onResume reconnects through setCam, which sends SAVESNAPSHOT.
				save_snapshot = true;
			}
			else Toast.makeText(getApplicationContext(), R.string.no_storage_permission, Toast.LENGTH_LONG).show();
		}
	}

	private void testStoragePermission () {
		// Before API 23 the permission is granted at install time, so the snapshot is requested
		// directly.
		if (android.os.Build.VERSION.SDK_INT < 23 ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				 == PackageManager.PERMISSION_GRANTED) {
			//if version is below 6  or permission has been granted: Proceed
			mInHandler.sendEmptyMessage(SAVESNAPSHOT);
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
			}
		}
	}

	/**
	 * Enables controls only when LOGIN_STATE is 0, and labels the security button from the camera
	 * state, where 1 means active.
	 */
	public void updateUI() {
		if (LOGIN_STATE == 0) {
			snapshotButton.setEnabled(true);
			toggleSecurityButton.setEnabled(true);
			mState.setVisibility(View.INVISIBLE);
		} else {
			snapshotButton.setEnabled(false);
			toggleSecurityButton.setEnabled(false);
			mState.setVisibility(View.VISIBLE);
		}
		if (mCamera.getState() == 1) {
			toggleSecurityButton.setText(R.string.deactivate);
			mSegState.setVisibility(View.VISIBLE);
		} else {
			toggleSecurityButton.setText(R.string.activate);
			mSegState.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * toggleState
	 * <p/>
	 * Stops or starts motion sensor.
	 */
	private void toggleState() {
		msgActivation = getString(R.string.progress_setting_camera);

		if (mCamera.getState() == 1)
			toggleNewState = 0;
		else
			toggleNewState = 1;

		new ToggleStateTask().execute(toggleNewState, 40);
	}

	/**
	 * Runs one step of the alarm toggle per execute: 40 sets this camera, 41 sets the other
	 * cameras of the zone, and any other code updates the zone's security modules. A non-null
	 * result goes to mInHandler, whose cases 40 and 41 start the next step; a null result stops
	 * the chain.
	 */
	private class ToggleStateTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog dialog = new ProgressDialog(HDCameraViewer.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(msgActivation);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int newState = params[0];
			// Any value other than 1 is treated as 0.
			if (newState != 1)
				newState = 0;
			int msg = params[1];
			String resp;

			switch (msg) {
			case 40:
				// this camera
				if (hdcam.getCamLoginState() == 0) {
					if (hdcam.setHDcam_motionDetectState(newState) == 1) {
						// db
						ContentValues cv = new ContentValues();
						cv.put("alarmActivated", newState);
						mApplication.getDbHelper().update(mCamera, cv);
						// The in-memory camera is updated along with the database, and later steps
						// read the new state from it.
						mCamera.setState(newState);
						// Code 13 refreshes the button label and the security icon on the UI
						// thread.
						mInHandler.sendEmptyMessage(13);
						return 40;
					} else {
						publishProgress(DIALOG_CAMERA_ERROR);
					}
				} else {
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				}
				// The error dialog has already been published, so null ends the chain.
				return null;

			case 41:
				// the other cameras of the zone
				List<Camera> list = mApplication.getDbHelper().getCameraByZone(mCamera.getAssociatedZone().getCode());
				// A single connection object is relinked for each camera and released after each
				// one.
				HDcamConnect cam = new HDcamConnect(mApplication);
				for (Camera camera : list) {
					// The camera from this screen was already set in step 40.
					if (camera.equals(mCamera))
						continue;
					cam.linkToCam(camera);
					if (cam.getCamLoginState() == 0) {
						if (cam.setHDcam_motionDetectState(newState) == 1) {
							// db
							ContentValues cv = new ContentValues();
							cv.put("alarmActivated", newState);
							mApplication.getDbHelper().update(camera, cv);
							camera.setState(newState);
							mInHandler.sendEmptyMessage(13);
						} else {
							publishProgress(DIALOG_CAMERA_ERROR);
							cam.releaseLink();
							// One failing camera aborts the loop and the chain, so the zone
							// modules are not changed.
							return null;
						}
					} else {
						publishProgress(DIALOG_CAMERA_ERROR);
						cam.releaseLink();
						return null;
					}
					cam.releaseLink();
				}
				return 41;

			default:
				// security modules of the zone
				resp = mApplication.getConnection().sendDataAndRcvResp("OPS2/", 5, 5000);
				if (resp == null) {
					publishProgress(DIALOG_NO_CONNECTION);
				}
				else if (!resp.startsWith("OPOK,OPS2,")) {
					publishProgress(DIALOG_COMMAND_ERROR);
				}
				else {
					String[] data = resp.split(",");
					// A reply with exactly two fields ends with the DIALOG_OPER message; a longer
					// reply is passed to getMemoryPosition for each sensor.
					if (data.length != 2) {
						hdcam.setHDcam_time();
						List<Sensor> scl = mApplication.getDbHelper().getSensors(211, mCamera.getAssociatedZone().getCode());
						int sensorId;
						String activationCommand;
						for (Sensor sensor : scl) {
							sensorId = sensor.getMemoryPosition(data);
							// mCamera already holds the new state from step 40, so an active
							// camera (state 1) sends value 2 and any other state sends 1, e.g.
							// memory position 3 with state 1 gives "OPMW3,2/".
							if (mCamera.getState() != 1) {
								activationCommand = "OPMW" + String.valueOf(sensorId) + "," + String.valueOf(1) + "/";
							}
							else {
								activationCommand = "OPMW" + String.valueOf(sensorId) + "," + String.valueOf(2) + "/";
							}
							resp = mApplication.getConnection().sendDataAndRcvResp(activationCommand, 5, 5000);
							if (resp == null) {
								publishProgress(DIALOG_NO_CONNECTION);
								// A lost connection stops the sensor loop, while a rejected
								// command only shows a dialog and the loop goes on.
								break;
							}
							Constants.ServerRespCode resCode = DirectMessage.getRespCode(resp);
							ContentValues cv = new ContentValues();
							switch (resCode) {
							case OPOK:
								// An accepted command writes the same value (1 or 2) into the
								// SecurityModule rows that match the sensor's type and zone.
								String where = "moduleType=" + sensor.getType() + " AND associatedZone=" + sensor.getAssociatedZone().getCode();
								if (activationCommand.endsWith("2/")) {
									cv.clear();
									cv.put("state", 2);
									mApplication.getDb().update(("SecurityModule"), cv, where, null);
								}
								else {
									cv.clear();
									cv.put("state", 1);
									mApplication.getDb().update(("SecurityModule"), cv, where, null);
								}
								break;
							default:
								publishProgress(DIALOG_COMMAND_ERROR);
							}
						}
					}
					else {
						publishProgress(DIALOG_OPER);
					}
				}
				// This step always returns 42, and handleMessage has no case 42, so the chain ends
				// here.
				return 42;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so the dialog id can go straight to showDialog and
			// onCreateDialog.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) dialog.dismiss();
			}
			catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ToggleStateTask", e);
			}
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the password command and maps the reply to a mInHandler code: 19 asks again with the
	 * wrong-password title, 20 goes on to toggleState, and null shows only an error dialog.
	 * securityPassOK is true only after an OPOK reply.
	 */
	private class CheckSecurityPass extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog dialog = new ProgressDialog(HDCameraViewer.this, R.style.MyDialogTheme);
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
			String passwd = params[0];
			// ask for the password again
			Integer response = 19;
			// The command is "OPKT", the digits joined by commas, and "/". With three or fewer
			// digits it is under 11 characters: "123" gives "OPKT1,2,3/" (10 chars) and returns 19
			// without sending, while "1234" gives "OPKT1,2,3,4/" (12 chars) and is sent.
			if (passwd.length()<11) {
				return response;
			}
			String resp = mApplication.getConnection().sendDataAndRcvResp(passwd, 5, 5000);
			if (resp == null) {
				securityPassOK = false;
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				return null;
			}
			switch (DirectMessage.getRespCode(resp)) {
			case OPER:
				securityPassOK = false;
				return response;

			case OPOK:
				securityPassOK = true;
				return 20;

			default:
				securityPassOK = false;
				publishProgress(DIALOG_COMMAND_ERROR);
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
				if (dialog.isShowing()) dialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * suit selects the first-prompt title when true and the wrong-password title on a retry.
	 */
	private void askForSecurityPassword (boolean suit) {
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Restricts input to digits.
		editText.setKeyListener(new DigitsKeyListener());
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		dialog.setCancelable(false);
		if (suit) {
			dialog.setTitle(R.string.security_pwd);
		}
		else {
			dialog.setTitle(R.string.wrong_pwd);
		}
		dialog.setView(editText);
		dialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do Nothing
			}
		});
		dialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// build the password check command
				char[] ikey = editText.getText().toString().toCharArray();
				String prep_pme1="OPKT";
				int pos=0;
				for(char i : ikey) {
					// The first digit is appended bare and each later one with a leading comma; an
					// empty entry gives just "OPKT/".
					if(pos!=0) prep_pme1+=","+i;
					else prep_pme1+=ikey[0];
					pos++;
				}
				prep_pme1+="/";
				new CheckSecurityPass().execute(prep_pme1);
			}
		});
		// BadTokenException is logged when the activity window is already gone.
		try {
			dialog.show();
		} catch (BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
    /**
     * Created in onCreate on the main thread, so messages are handled on the UI thread. The weak
     * reference lets a finished activity be collected while messages are still queued, and such
     * messages are dropped.
     */
    static class IncomingHandler extends Handler {
    	private final WeakReference<HDCameraViewer> mActivity;
    	IncomingHandler(HDCameraViewer activity) {
    		mActivity = new WeakReference<>(activity);
    	}
        @Override
        public void handleMessage(Message msg) {
        	HDCameraViewer m = mActivity.get();
        	if (m != null) {
        		m.handleMessage(msg);
        	}
        }
    }
    
    // Process user's actions
    private void handleMessage (Message msg) {
		switch (msg.what) {
		case 13:
			updateUI();
			break;
		case 0:
			// msg.obj is either an Integer dialog id or a String title; the ClassCastException
			// selects the title path, where arg1 1 or 2 picks the message text.
			try {
		    	showDialog(((Integer) msg.obj).intValue());
			} catch (ClassCastException e) {
				String title = (String) msg.obj;
				if (title != null) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme);
					alertDialog.setPositiveButton(getString(R.string.ok_alertbox), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					switch (msg.arg1) {
					case 1:
						alertDialog.setTitle(title);
						alertDialog.setMessage(R.string.impossible_conn_camera_msg);
						break;
					case 2:
						alertDialog.setTitle(title);
						alertDialog.setMessage(R.string.camera_conn_error_msg);
						break;
					}
					try {
						alertDialog.show();
					} catch (BadTokenException v) {
					}
				}
			}
			break;
		case SAVESNAPSHOT:
			saveSnapShot();
			break;
		case 19:
			askForSecurityPassword(false);
			break;
		case 20:
			toggleState();
			break;
		case 41:
			msgActivation = getString(R.string.pwd_activation_security);
			// Activation waits 100 ms before step 42, while deactivation starts it at once.
			final int time;
			if (toggleNewState == 1)
				time = 100;
			else
				time = 0;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new ToggleStateTask().execute(toggleNewState, 42);
				}
			}, time);
			break;

		case 40:
			msgActivation = getString(R.string.progress_setting_camera);
			new ToggleStateTask().execute(toggleNewState, 41);
			break;
		}
    }
    
	/**
	 * Builds the dialog for each id passed to showDialog; while the activity is finishing, or for
	 * an unknown id, it falls back to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			if (!isFinishing()) {
				if (id == DIALOG_NO_CONNECTION_WITH_CAMERA) {
					return new AlertDialog.Builder(HDCameraViewer.this,
							R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.impossible_conn_camera_title)
							.setMessage(R.string.impossible_conn_camera_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create();
				}
				else if (id == DIALOG_CAMERA_ERROR) {
					return new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setTitle(R.string.camera_conn_error_title)
					.setMessage(R.string.camera_conn_error_msg)
					.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
				}
				else if (id == DIALOG_COMMAND_ERROR) {
					return new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setTitle(R.string.command_error_title)
					.setMessage(R.string.command_error_msg)
					.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
				}
				else if (id == DIALOG_NEXHONT_NO_CONNECTION) {
					return new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
				}
				else if (id == DIALOG_OPER) {
					return new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setMessage(R.string.op_err)
					.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
				}
				else if (id == DIALOG_NO_CONNECTION) {
					return new AlertDialog.Builder(HDCameraViewer.this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
				}
			}
		} catch (BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Removes each reserved character from the camera name, e.g. "Cam:1*" becomes "Cam1"; if the
	 * name is null the replace throws, and the method returns an empty string.
	 */
	private String getValidCameraName() {
		String name = "";
		String[] reserved = {"|","/","\\","?","*","<","\"",":", ">", "+", "[", "]", "'"};
		String cameraName = mCamera.getName();
		try {
			for (String token : reserved) {
				cameraName = cameraName.replace(token, "");
			}
			name = cameraName;
		} catch (Exception e) {
		}
		return name;
	}

	@Override
	protected void onPause() {
		// Locks portrait and tears down the stream on every pause; the next onResume reconnects
		// from scratch.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		finishSDKtasks();
		super.onPause();
	}
     
	@Override
	protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Ends the layout loop, stops the surface drawing and releases the camera link, in that order.
	 */
	public void finishSDKtasks( ) {
		cam_controller_stop = true;
		mVideoSurfaceView.stopDraw();
		hdcam.releaseLink();
	}
}
