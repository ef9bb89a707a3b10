/*
 * Lets the user edit a camera's daily schedule as up to six consecutive time blocks, then stores
 * it and sends it to the camera. Index i of mChkBlockList and mSchedColorBlockArray always refers
 * to the same block: an enabled checkbox marks a block that exists, and the checked one is the
 * block whose start and end the two time pickers edit. onCreate reads the intent extras, builds
 * the views and loads either the stored day or a default single block, and only then creates the
 * pickers, so they open on block 0's times. Save writes a LastProgramBlock row and starts
 * SetAlarmScheduleTask. A 401 answer leads to a password prompt and CheckPassTask, which posts
 * code 20 to retry the upload; a successful upload posts code 22, which closes the screen.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.programs.ScheduleBlock;
import com.bravalin.farhodomotica.programs.ScheduleColorBlock;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ProgAdvancedMenu extends Activity {

	private static final String LOG_TAG = "ProgAdvancedMenu";

	/**
	 * Ids for showDialog/onCreateDialog, together with the DIALOG_* values below; they must stay
	 * distinct because onCreateDialog switches on them. DIALOG_REQUEST_PWD never reaches
	 * showDialog, because both tasks' onProgressUpdate turn it into askForCameraPassword.
	 */
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;

	/**
	 * Created in onCreate on the UI thread, so the codes that the background tasks post to it (20
	 * and 22) are handled on that thread by handleMessage.
	 */
	private IncomingHandler mInHandler;

	private static final int DIALOG_WRONG_TIME = 2;
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 3;
	private final int DIALOG_REQUEST_PWD = 4;
	private final int DIALOG_CAMERA_ERROR = 5;

	private BravalinApplication mApplication = null;

	/**
	 * Day indices from the "Days" extra, 0 = Monday as in getDayString. With exactly one day the
	 * stored program for that day is loaded; with more days the editor starts from the default
	 * block.
	 */
	private List<Integer> mSelectedDays;
	/**
	 * Program row for this camera's IP address, read once in initialState; SetAlarmScheduleTask
	 * uses it to delete the selected days when the saved schedule has no blocks.
	 */
	private CameraProgram mCameraProgram;

	private Camera mCamera;

	/**
	 * Command value that every new ScheduleBlock receives; setDefaultInstruction sets it before
	 * referenceViews builds the blocks.
	 */
	private int mDefaultInstruction = 1;
	
	/**
	 * Program type given to each ScheduleBlock and used as the programType key when
	 * LastProgramBlock is read; the save handler writes the same value from its own literal, so
	 * both must change together.
	 */
	private final int CAMERA_TYPE = 232;

	/**
	 * Selection buttons, one per block: enabled means the block exists, checked means it is being
	 * edited. getCurrentBlockID returns the first checked one.
	 */
	private CheckedTextView[] mChkBlockList = new CheckedTextView[6];
	private TextView mTVstartTime;
	private TextView mTVendTime;
	private TextView mTVdayName;
	/**
	 * Objects to draw the schedule blocks. Every objects contains a textview
	 * used as a legend, a linear layout containing the textview and an image
	 * view which visually represent the block (a rectangle with a certain
	 * color).
	 */
	private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[6];

	/**
	 * Values for the schedule (hours and minutes).
	 */
	private int mStartHour, mStartMin, mEndHour, mEndMin;

	/**
	 * Values in pixels for draw the blocks and the margins.
	 */
	private int mStrokeMargin_px;
	/**
	 * Pixel width of one hour and one minute on the 24-hour bar, computed in setValuesToDraw and
	 * used by drawBlockBar to turn times into margins and widths.
	 */
	private float mHourWidth;
	private float m1MinuteWidth;

	/**
	 * mAllDisabled is true when no block exists, and the plus button then recreates block 0.
	 * mAllEnabled is true when all six exist, and the plus button then does nothing. Both start
	 * false, so after initialState plus adds the next block.
	 */
	private boolean mAllDisabled;
	private boolean mAllEnabled;

	/**
	 * Created once in onCreate and handed back by onCreateDialog, so updateTime calls on these
	 * fields change what the picker shows the next time it opens.
	 */
	private TimePickerDialog15By15 mTPD_startTime;
	private TimePickerDialog15By15 mTPD_endTime;

	/**
	 * Checks a new start time for the selected block and applies it. The minute must be a quarter,
	 * the start must be before the block's finish, and the earlier blocks must still fit, each at
	 * least one quarter long. On success the earlier blocks are trimmed so that they end no later
	 * than the new start. Each rejection leaves the block unchanged, resets the picker and shows
	 * the wrong-time dialog.
	 */
	private TimePickerDialog15By15.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog15By15.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			int previousBlock;
			boolean found;

			int selectedBlock = getCurrentBlockID();

			// Minutes other than 0, 15, 30 and 45 are rejected before any block is touched.
			if (minute != 0 && minute != 15 && minute != 30 && minute != 45) {

				minute = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishMinute;

				mTPD_startTime
						.updateTime(
								mSchedColorBlockArray[selectedBlock].scheduleBlock.finishHour,
								minute);
				showDialog(DIALOG_WRONG_TIME);
			} else if (mSchedColorBlockArray[selectedBlock].scheduleBlock.finishHour < hourOfDay
					|| (mSchedColorBlockArray[selectedBlock].scheduleBlock.finishHour == hourOfDay && mSchedColorBlockArray[selectedBlock].scheduleBlock.finishMinute <= minute)) {

				// Reached when the new start is not strictly before the block's finish, e.g. block
				// 10:00-11:00 with 11:00 chosen; the picker goes back to the block's current
				// start.
				mTPD_startTime
						.updateTime(
								mSchedColorBlockArray[selectedBlock].scheduleBlock.initHour,
								mSchedColorBlockArray[selectedBlock].scheduleBlock.initMinute);
				showDialog(DIALOG_WRONG_TIME);

			} else {

				// Quarters from midnight to the new start. Block i needs room for the i blocks
				// before it, one quarter each: with block 2 selected, 00:15 gives 1 < 2 and is
				// rejected, while 00:30 gives 2 and passes.
				int auxFirstScheduleBlocksAvailable = (hourOfDay * 60 + minute) / 15;
				int numberOfAvailableBlocks = selectedBlock;

				if (auxFirstScheduleBlocksAvailable < numberOfAvailableBlocks) {

					mTPD_startTime
							.updateTime(
									mSchedColorBlockArray[selectedBlock].scheduleBlock.initHour,
									mSchedColorBlockArray[selectedBlock].scheduleBlock.initMinute);
					showDialog(DIALOG_WRONG_TIME);

				} else {
					// moveToLeft(previousBlock) pulls that block's finish back to the following
					// block's start, and the loop walks down while a block still needed trimming;
					// it stops at the first block that did not.
					previousBlock = selectedBlock - 1;
					mSchedColorBlockArray[selectedBlock].scheduleBlock
							.setInitTime(hourOfDay, minute);
					// mStartHour/mStartMin mirror the selected block's start for the start text
					// view.
					mStartHour = hourOfDay;
					mStartMin = minute;
					found = true;
					while (found && previousBlock >= 0) {

						if (moveToLeft(previousBlock)) {
							previousBlock--;
						} else {
							found = false;
						}
					}

					updateDisplay(mStartHour, mStartMin, mTVstartTime);
					drawBlockBar();

				}
			}

		}
	};

	/**
	 * Counterpart of the start listener for the selected block's end time. A 00:00 choice means
	 * midnight at the end of the day (24:00). The finish must be after the block's start and leave
	 * one quarter for each later defined block. Later blocks are then pushed right with
	 * moveToRigth so that none starts before the new finish.
	 */
	private TimePickerDialog15By15.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog15By15.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			int nextBlock;
			boolean found;
			int selectedBlock = getCurrentBlockID();

			if (minute != 0 && minute != 15 && minute != 30 && minute != 45) {
				int hour = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishHour;
				minute = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishMinute;

				mTPD_startTime.updateTime(hour, minute);
				showDialog(DIALOG_WRONG_TIME);
			} else {

				// Treat 00:00 as 24:00.
				if (hourOfDay == 0 && minute == 0) {
					hourOfDay = 24;
				}

				// Rejected when the new finish is not after the block's start, e.g. block
				// 10:00-11:00 with 10:00 chosen.
				if (mSchedColorBlockArray[selectedBlock].scheduleBlock.initHour > hourOfDay
						|| (mSchedColorBlockArray[selectedBlock].scheduleBlock.initHour == hourOfDay && mSchedColorBlockArray[selectedBlock].scheduleBlock.initMinute >= minute)) {
					// Restore the previous finish time in the picker.

					int hour = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishHour;
					int min = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishMinute;

					// Blocks store midnight as hour 24, but the picker only takes 0-23, so 24 is
					// passed to it as 0.
					if (hour == 24) {
						hour = 0;// 00:00
					}

					mTPD_endTime.updateTime(hour, min);
					showDialog(DIALOG_WRONG_TIME);
				} else {
					// Length of the defined prefix of blocks; only these count as later blocks
					// that need room.
					int auxLastScheduleBlocksAvailable = getNumberOfDefinedBlocks();
					// Quarters left between the new finish and 24:00. A finish of 23:15 gives (60
					// - 15) / 15 = 3; with six defined blocks and block 1 selected, the four later
					// blocks need 4, so 3 < 4 is rejected. A finish of 24:00 leaves 0, which only
					// the last defined block may use.
					int numberOfAvailableBlocks = ((24 - hourOfDay) * 60 - minute) / 15;

					if (numberOfAvailableBlocks < auxLastScheduleBlocksAvailable
							- (selectedBlock + 1)) {
						int hour = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishHour;
						int min = mSchedColorBlockArray[selectedBlock].scheduleBlock.finishMinute;

						if (hour == 24) {
							hour = 0;// 00:00
						}

						mTPD_endTime.updateTime(hour, min);
						showDialog(DIALOG_WRONG_TIME);
					} else {
						mSchedColorBlockArray[selectedBlock].scheduleBlock
								.setFinishTime(hourOfDay, minute);
						mEndHour = hourOfDay;
						mEndMin = minute;
						// moveToRigth(nextBlock) moves that block's start up to the previous
						// block's finish; the walk stops at the first block that did not need
						// moving or at the end of the defined prefix.
						nextBlock = selectedBlock + 1;
						found = true;
						while (found && nextBlock < auxLastScheduleBlocksAvailable) {
							if (moveToRigth(nextBlock)) {

								nextBlock = nextBlock + 1;
							} else {
								found = false;
							}
						}

						updateDisplay(mEndHour, mEndMin, mTVendTime);
						drawBlockBar();
					}
				}
			}

		}
	};

	/**
	 * Order matters here: the default instruction must be set before referenceViews builds the
	 * blocks, the views and pixel sizes must exist before initialState draws the bar, and the
	 * pickers are created last so they start at the times initialState loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires custom title features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_program_advanced_menu);
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		getExtras();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.sensor_camera));

		setDefaultInstruction();
		referenceViews();
		setValuesToDraw();
		setButtonsActions();

		// Show the day name when a single day is selected
		if (mSelectedDays.size() == 1) {
			mTVdayName.setText(getDayString(mSelectedDays.get(0).intValue()));
		}

		initialState();

		mTPD_startTime = new TimePickerDialog15By15(this, mStartTimeSetListener, mStartHour, mStartMin, true);
		mTPD_startTime = new TimePickerDialog15By15(this, mStartTimeSetListener, mStartHour, mStartMin, true);
		// The picker cannot take hour 24, so a block ending at midnight opens the end picker at
		// 00:00; this also overwrites mEndHour/mEndMin themselves.
		if(mEndHour == 24){
			mEndHour = 0;
			mEndMin = 0;
		}
		mTPD_endTime = new TimePickerDialog15By15(this, mEndTimeSetListener, mEndHour, mEndMin, true);
	}

	/**
	 * If the lifecycle helper reports that the app came back from the background, it is marked as
	 * in the foreground and a fresh task is started with MainActivity as its root, instead of
	 * resuming this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}

	/**
	 * Managed dialogs are created by id on their first showDialog call. The two pickers are
	 * returned as the same instances held in the fields, so later updateTime calls reach them. A
	 * BadTokenException while building a dialog is logged and no dialog is returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			switch (id) {
			case START_TIME_DIALOG_ID:
				return mTPD_startTime;
			case END_TIME_DIALOG_ID:
				return mTPD_endTime;
			// These alert dialogs cannot be cancelled and have empty button handlers; pressing the
			// button only closes them.
			case DIALOG_WRONG_TIME:
				return new Builder(this, R.style.MyDialogTheme).setCancelable(false).setTitle(R.string.time_error)
						.setMessage(R.string.time_not_valid)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
			case DIALOG_NO_CONNECTION_WITH_CAMERA:
				return new Builder(this, R.style.MyDialogTheme).setCancelable(false)
						.setTitle(R.string.impossible_conn_camera_title)
						.setMessage(R.string.impossible_conn_camera_msg)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
							}
						}).create();
			case DIALOG_CAMERA_ERROR:
				return new Builder(this, R.style.MyDialogTheme).setCancelable(false)
						.setTitle(R.string.camera_conn_error_title).setMessage(R.string.camera_conn_error_msg)
						.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
			default:
				return null;
			}
		} catch (WindowManager.BadTokenException wmb) {
			Log.e(LOG_TAG, "BadTokenException: " + wmb.getMessage());
			return null;
		}
	}

	/**
	 * Asks the user for the camera password
	 */
	private void askForCameraPassword() {
		Builder alertDialog = new Builder(this, R.style.MyDialogTheme);
		final EditText editText = new EditText(this);
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alertDialog.setView(editText);
		alertDialog.setTitle(R.string.camera_pwd);
		alertDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd = editText.getText().toString();
				CheckPassTask checkPassTask = new CheckPassTask();
				checkPassTask.setPwd(pwd);
				// 20: set the alarm schedule again once the password is validated
				checkPassTask.execute(20);
			}
		});

		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Asks the camera for the password
	 */
	private class CheckPassTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog dialog;
		private String pwd;

		public CheckPassTask() {
			dialog = new ProgressDialog(ProgAdvancedMenu.this, R.style.MyDialogTheme);
		}

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			int taskCode;
			int responseCode;
			HttpResponse response;
			DefaultCameraConnection requestToCheckPass;

			requestToCheckPass = new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
			String connectionAddressString = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera);

			// Dialogs have to be shown on the UI thread, so failures are passed through
			// publishProgress and shown in onProgressUpdate.
			if (connectionAddressString == null) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}

			if ((response = requestToCheckPass.getParamsCGI(connectionAddressString, mCamera.getPort())) == null) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}

			responseCode = response.getStatusLine().getStatusCode();

			// Message code to post back once the password works; askForCameraPassword passes 20.
			taskCode = arg0[0];

			// Connection OK
			if (responseCode == 200) {

				// only store and retry when a password was given
				if (pwd != null) {

					// set the password validated
					mCamera.setPwd(pwd);

					// store the new pwd in the db
					ContentValues values = new ContentValues();
					values.put("pwd", pwd);
					mApplication.getDbHelper().update(mCamera, values);

					// Call again the task with the task that originated the
					// request
					mInHandler.obtainMessage(taskCode).sendToTarget();
				}
			}
			// wrong password
			else if (responseCode == 401) {
				publishProgress(DIALOG_REQUEST_PWD);
			}
			// another error
			else {
				publishProgress(DIALOG_CAMERA_ERROR);
			}

			return null;
		}

		/**
		 * DIALOG_REQUEST_PWD opens a new password prompt because onCreateDialog has no case for
		 * it; every other code is shown as a managed dialog.
		 */
		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] == DIALOG_REQUEST_PWD) {
				askForCameraPassword();
			} else {
				showDialog(progress[0]);
			}
			super.onProgressUpdate(progress);
		}

		/**
		 * dismiss can throw IllegalArgumentException when the dialog's window is already gone;
		 * that is logged and does not stop the result from being posted.
		 */
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckPassTask", e);
			}
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

	}

	/**
	 * Set an initial state of the program by default (If there is no program
	 * stored in memory for this camera)
	 */
	private void defaultInitialState() {
		mStartHour = 0;
		mStartMin = 0;
		updateDisplay(mStartHour, mStartMin, mTVstartTime);

		mEndHour = 1;
		mEndMin = 0;
		updateDisplay(mEndHour, mEndMin, mTVendTime);

		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);
		mSchedColorBlockArray[5].setDefined(false);

		mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, mStartHour, mStartMin, mEndHour, mEndMin, true);
		updateInstructionText(mSchedColorBlockArray[0]);

		drawBlockBar();
		disableBlocks(true);

	}

	/**
	 * Disable all blocks choise -> sets everything as disable and leaves the
	 * first one ready to proceed with the definition of the block
	 * 
	 * @param enablePos0
	 *            : Parameter which indicates if it has to leave enable the
	 *            block 0 (block 1)
	 */
	private void disableBlocks(boolean enablePos0) {
		// Changes only the checkboxes; callers update the blocks' defined flags themselves.
		if (enablePos0) {
			mChkBlockList[0].setEnabled(true);
			mChkBlockList[0].setChecked(true);
		} else {
			mChkBlockList[0].setEnabled(false);
			mChkBlockList[0].setChecked(false);
		}
		for (int i = 1; i < 6; i++) {
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}

	/**
	 * Lays out each defined block's coloured image: its left margin is the start time in pixels
	 * plus 1, and its width is the duration in pixels. Example with mHourWidth = 20: block
	 * 09:30-11:15 gives hours 2 and mins -15, adjusted to 1 h 45 min, so the width is 20 + 45 ×
	 * 20/60 = 35 px and the margin is 1 + (int)(180 + 10) = 191. Undefined blocks keep their
	 * previous layout params.
	 */
	private void drawBlockBar() {
		int hours, mins;
		float initWidth, endWidth;
		boolean firstDone = true;

		// The programs are drawn of last to first.
		for (int i = 5; i >= 0; i--) {

			if (mSchedColorBlockArray[i].isDefined()) {

				hours = mSchedColorBlockArray[i].scheduleBlock.finishHour
						- mSchedColorBlockArray[i].scheduleBlock.initHour;

				mins = mSchedColorBlockArray[i].scheduleBlock.finishMinute
						- mSchedColorBlockArray[i].scheduleBlock.initMinute;

				// A negative minute difference borrows one hour, e.g. 10:45-12:15 gives 2 h -30
				// min, which becomes 1 h 30 min.
				if (mins < 0) {
					hours--;
					mins += 60;

				}

				initWidth = mSchedColorBlockArray[i].scheduleBlock.initHour
						* mHourWidth
						+ (mSchedColorBlockArray[i].scheduleBlock.initMinute)
						* m1MinuteWidth;

				// The first block drawn in this reverse loop, i.e. the highest defined index, gets
				// its exact width; every earlier one gets 1 px more (see the comment below).
				if (firstDone) {
					firstDone = false;
					endWidth = hours * mHourWidth + mins * m1MinuteWidth;
					RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
							(int) endWidth, RelativeLayout.LayoutParams.FILL_PARENT);
					layoutParameters.setMargins(1 + (int) initWidth,
							mStrokeMargin_px, 0, mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(
							layoutParameters);
				} else {

					// we add a 1 px more in the width for keep alined all the
					// programs (the image corresponding to the initial hour of
					// a block has a color(border of 1px) which should be
					// overlapped for the color of the final hour of the
					// immediately previous image
					endWidth = hours * mHourWidth + mins * m1MinuteWidth;
					RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
							(int) endWidth + 1, RelativeLayout.LayoutParams.FILL_PARENT);
					layoutParameters.setMargins(1 + (int) initWidth,
							mStrokeMargin_px, 0, mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(
							layoutParameters);

				}
			}
		}
	}

	/**
	 * Gets the name of a day given your number (0 = monday)
	 */
	private String getDayString(int day) {
		switch (day) {
		case 0:
			return getString(R.string.monday);
		case 1:
			return getString(R.string.tuesday);
		case 2:
			return getString(R.string.wednesday);
		case 3:
			return getString(R.string.thursday);
		case 4:
			return getString(R.string.friday);
		case 5:
			return getString(R.string.saturday);
		default:
			return getString(R.string.sunday);
		}
	}

	/**
	 * Gets the values that come from the mother and daughter intent (list of
	 * days and camera object)
	 */
	private void getExtras() {
		// Reads the day list ("Days") and the serialized camera ("Camera"); the activity is
		// finished if either is missing.
		Intent intent = getIntent();
		mSelectedDays = intent.getIntegerArrayListExtra("Days");
		mCamera = (Camera) intent.getSerializableExtra("Camera");

		if (mCamera == null || mSelectedDays == null) {
			finish();
		}
	}

	/**
	 * Analyzes which blocks for programming is selected
	 * 
	 * @return The position of which blocks is enabled
	 */
	private int getCurrentBlockID() {
		// Find the selected block
		for (int i = 0; i < 6; i++) {
			if (mChkBlockList[i].isChecked()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Gets the number of defined blocks in the program
	 * 
	 * @return the number of defined blocks in the program
	 */
	private int getNumberOfDefinedBlocks() {
		// blocks start from zero (0), so if I return 2, there is a block0 and a
		// block1 depicted
		int count = 0;
		for ( ; count < 6;) {
			if (mSchedColorBlockArray[count].isDefined()) {
				count++;
			} else {
				break;
			}
		}

		return count;
	}

	/**
	 * Sets the initial state of the program
	 */
	private void initialState() {
		// get the program that corresponds to this camera
		mCameraProgram = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());

		if (mCameraProgram != null && mSelectedDays.size() == 1) {
			int day = mSelectedDays.get(0);

			// check the day associated to the program
			CameraProgramDay cameraProgramDay = mApplication.getDbHelper()
					.getCameraProgramDay(mCameraProgram.getId(), day);
			if (cameraProgramDay != null) {
				setCurrentState();
			} else {
				defaultInitialState();
			}
		} else {
			defaultInitialState();
		}

	}

	/**
	 * Moves a program block to the left
	 * 
	 * @param auxBlock
	 *            : block to move
	 * @return true if it managed to move it, false otherwise
	 */
	private boolean moveToLeft(int auxBlock) {

		int auxHour, auxMin;
		auxHour = mSchedColorBlockArray[auxBlock + 1].scheduleBlock.initHour;
		auxMin = mSchedColorBlockArray[auxBlock + 1].scheduleBlock.initMinute;

		if (ScheduleBlock.timeDiff(auxHour, auxMin,
				mSchedColorBlockArray[auxBlock].scheduleBlock.finishHour,
				mSchedColorBlockArray[auxBlock].scheduleBlock.finishMinute) < 0) {
			// The next block starts before this block ends, so this block
			// ends when the next one starts
			mSchedColorBlockArray[auxBlock].scheduleBlock
					.setFinishTime(auxHour, auxMin);

			// Validate if the block still has valid times (init time not after finish time)
			if (ScheduleBlock.timeDiff(auxHour, auxMin,
					mSchedColorBlockArray[auxBlock].scheduleBlock.initHour,
					mSchedColorBlockArray[auxBlock].scheduleBlock.initMinute) <= 0) {
				// Set the schedule to minimum time
				mSchedColorBlockArray[auxBlock].scheduleBlock
						.setMinimumInitTime();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves a program block to the right
	 * 
	 * @param auxBlock
	 *            : block to move
	 * @return true if it managed to move it, false otherwise
	 */
	private boolean moveToRigth(int auxBlock) {

		int auxHour, auxMin;
		auxHour = mSchedColorBlockArray[auxBlock - 1].scheduleBlock.finishHour;
		auxMin = mSchedColorBlockArray[auxBlock - 1].scheduleBlock.finishMinute;

		if (ScheduleBlock.timeDiff(auxHour, auxMin,
				mSchedColorBlockArray[auxBlock].scheduleBlock.initHour,
				mSchedColorBlockArray[auxBlock].scheduleBlock.initMinute) > 0) {
			// The previous block ends after this block starts

			// We take its init time with the end time of previous block
			// ( ex. Actual (block2)init time = 9:00, end time = 10:00; Now
			// block2 init time = 10:00. After this two blocks will share the
			// same schedule)
			mSchedColorBlockArray[auxBlock].scheduleBlock.setInitTime(auxHour,
					auxMin);

			// Validate if the block still has valid times (init time not
			// after finish time)
			if (ScheduleBlock.timeDiff(auxHour, auxMin,
					mSchedColorBlockArray[auxBlock].scheduleBlock.finishHour,
					mSchedColorBlockArray[auxBlock].scheduleBlock.finishMinute) >= 0) {

				// Set the schedule to minimum time
				mSchedColorBlockArray[auxBlock].scheduleBlock
						.setMinimumFinishTime();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Binds index i to checkbox chktv(i+1) and to a ScheduleBlock with id i plus its image, layout
	 * and legend. All six slots must be filled before any other method reads these arrays.
	 */
	private void referenceViews() {
		mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1);
		mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2);
		mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3);
		mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4);
		mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5);
		mChkBlockList[5] = (CheckedTextView) findViewById(R.id.chktv6);

		mTVstartTime = (TextView) findViewById(R.id.tv_prog_adv_start_time);
		mTVendTime = (TextView) findViewById(R.id.tv_prog_adv_end_time);
		mTVdayName = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);

		mSchedColorBlockArray[0] = new ScheduleColorBlock(
				new ScheduleBlock(0, CAMERA_TYPE, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block1),
				(LinearLayout) findViewById(R.id.ll_prog_block1),
				(TextView) findViewById(R.id.tv_prog_block_legend1));

		mSchedColorBlockArray[1] = new ScheduleColorBlock(
				new ScheduleBlock(1, CAMERA_TYPE, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block2),
				(LinearLayout) findViewById(R.id.ll_prog_block2),
				(TextView) findViewById(R.id.tv_prog_block_legend2));

		mSchedColorBlockArray[2] = new ScheduleColorBlock(
				new ScheduleBlock(2, CAMERA_TYPE, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block3),
				(LinearLayout) findViewById(R.id.ll_prog_block3),
				(TextView) findViewById(R.id.tv_prog_block_legend3));

		mSchedColorBlockArray[3] = new ScheduleColorBlock(
				new ScheduleBlock(3, CAMERA_TYPE, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block4),
				(LinearLayout) findViewById(R.id.ll_prog_block4),
				(TextView) findViewById(R.id.tv_prog_block_legend4));

		mSchedColorBlockArray[4] = new ScheduleColorBlock(
				new ScheduleBlock(4, CAMERA_TYPE, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block5),
				(LinearLayout) findViewById(R.id.ll_prog_block5),
				(TextView) findViewById(R.id.tv_prog_block_legend5));

		mSchedColorBlockArray[5] = new ScheduleColorBlock(
				new ScheduleBlock(5, CAMERA_TYPE, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block6),
				(LinearLayout) findViewById(R.id.ll_prog_block6),
				(TextView) findViewById(R.id.tv_prog_block_legend6));

		mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
	}

	/**
	 * Associates the actions to the buttons
	 */
	private void setButtonsActions() {

		((Button) findViewById(R.id.b_load_last_program))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Loads the row saved by the save button for this program type. Each block
						// uses three columns (command, init, finish), so block i reads columns 3i
						// to 3i+2; for i = 2 that is block3Command, block3Init and block3Finish.
						// Reading stops at the first negative command, which the save handler
						// writes as -1 for undefined blocks.
						Cursor cursor = null;
						try {

							int NUMBER_BLOCKS = 6;

							String[] arguments = { "block1Command",
									"block1Init", "block1Finish",
									"block2Command", "block2Init",
									"block2Finish", "block3Command",
									"block3Init", "block3Finish",
									"block4Command", "block4Init",
									"block4Finish", "block5Command",
									"block5Init", "block5Finish",
									"block6Command", "block6Init",
									"block6Finish" };

							cursor = mApplication.getDb().query(
									"LastProgramBlock", arguments,
									"programType=" + CAMERA_TYPE, null, null,
									null, "1 ASC");

							// When no row exists, nothing changes. Any exception is printed, and
							// the cursor is closed in finally in both cases.
							if (cursor.moveToFirst()) {

								int blockCommand, blockInit, blockFinish;
								/**
								 * mode 232 : 0-6 blocks, every block has 3
								 * arguments
								 */
								int parameter = 3;

								int i = 0;
								int progParam = 0;

								for (; i < NUMBER_BLOCKS; i++, progParam += parameter) {
									blockCommand = cursor.getInt(progParam);
									if (blockCommand < 0) {
										break;
									}

									ScheduleBlock schedBlock = mSchedColorBlockArray[i]
											.getScheduleBlock();

									blockInit = cursor.getInt(progParam + 1);
									blockFinish = cursor.getInt(progParam + 2);
									schedBlock.setValuesFromDB(blockCommand,
											blockInit, blockFinish);

									mChkBlockList[i].setEnabled(true);
									mSchedColorBlockArray[i].setDefined(true);
									updateInstructionText(mSchedColorBlockArray[i]);
								}
								// After the loop, i is the number of blocks loaded; every block
								// from i onward is cleared and disabled.
								for (int j = i; j < NUMBER_BLOCKS; j++) {
									mChkBlockList[j].setChecked(false);
									mChkBlockList[j].setEnabled(false);
									mSchedColorBlockArray[j]
											.setDefined(false);
								}
								// No block loaded: the time texts are blanked and disabled and
								// every checkbox is disabled, so only the plus button can start a
								// new program.
								if (i == 0) {
									mAllDisabled = true;

									mTVstartTime.setEnabled(false);
									mTVstartTime.setText("");
									mTVendTime.setEnabled(false);
									mTVendTime.setText("");

									disableBlocks(false);

								} else {
									mAllDisabled = false;
									// Six loaded blocks fill every slot, so plus has to do
									// nothing.
									mAllEnabled = (i == NUMBER_BLOCKS);
									mTVstartTime.setEnabled(true);
									mTVendTime.setEnabled(true);
									mChkBlockList[0].setEnabled(true);
									setCheckedState(0);
									mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
									mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
									mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
									mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;

									updateDisplay(mStartHour, mStartMin,
											mTVstartTime);
									updateDisplay(mEndHour, mEndMin, mTVendTime);
									updateInstructionText(mSchedColorBlockArray[0]);
								}

								drawBlockBar();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						}

					}
				});

		((Button) findViewById(R.id.b_prog_adv_menu_plus))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Adds a block. From the empty state it rebuilds block 0 as 00:00-01:00.
						// Otherwise it walks the checkboxes, unchecking each, until it finds the
						// first disabled one, which becomes the new checked and defined block. The
						// new block starts where the previous block ends and lasts one hour, e.g.
						// after 10:30-11:45 it is 11:45-12:45.
						int found = 0;
						int enabled;

						if (mAllDisabled) {
							mChkBlockList[0].setEnabled(true);
							mChkBlockList[0].setChecked(true);

							mTVstartTime.setEnabled(true);
							mTVendTime.setEnabled(true);

							mSchedColorBlockArray[0].getScheduleBlock()
									.setValues(mDefaultInstruction, 0, 0, 1, 0,
											true);

							updateDisplayAndTime(0, 0, 1, 0);
							updateInstructionText(mSchedColorBlockArray[0]);

							mSchedColorBlockArray[0].setDefined(true);
							drawBlockBar();

							mAllDisabled = false;

						} else if (mAllEnabled) {
							// No action

						} else {
							int initHour, initMin, finishHour, finishMin;

							while (found < 6) {
								mChkBlockList[found].setChecked(false);

								enabled = mChkBlockList[found].isEnabled() ? 1
										: 0;

								if (enabled == 0) {

									mChkBlockList[found].setEnabled(true);
									mChkBlockList[found].setChecked(true);
									mSchedColorBlockArray[found]
											.setDefined(true);

									initHour = mSchedColorBlockArray[found - 1].scheduleBlock.finishHour;
									initMin = mSchedColorBlockArray[found - 1].scheduleBlock.finishMinute;

									// When the previous block ends at 23:xx or 24:00, the new
									// block is placed at 23:00-24:00 and the previous blocks are moved

									if (!(initHour == 23)
											&& !(initHour == 24)) {
										finishHour = initHour + 1;
										finishMin = initMin;

										mSchedColorBlockArray[found]
												.getScheduleBlock().setValues(
														mDefaultInstruction,
														initHour, initMin,
														finishHour, finishMin,
														true);

									}

									else {

										finishHour = 24;
										finishMin = 0;
										initHour = 23;
										initMin = 0;

										mSchedColorBlockArray[found]
												.getScheduleBlock().setValues(
														mDefaultInstruction,
														initHour, initMin,
														finishHour, finishMin,
														true);

										int auxPreviousBlock = found - 1;
										boolean stop = true;
										while (stop && auxPreviousBlock >= 0) {

											if (moveToLeft(auxPreviousBlock)) {
												auxPreviousBlock--;
											} else {
												stop = false;
											}
										}

									}

									updateDisplayAndTime(
											mSchedColorBlockArray[found]);
									updateInstructionText(mSchedColorBlockArray[found]);
									drawBlockBar();
									// Filling slot 5 means all six exist, so later plus clicks do
									// nothing.
									if (found == 5) {
										mAllEnabled = true;
									}
									break;
								}
								found++;
							}

						}
					}
				});

		((Button) findViewById(R.id.b_prog_adv_menu_less))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Removes the highest enabled block. The block before it becomes selected
						// and its times and legend are shown. Removing block 0 instead sets the
						// empty state and blanks both time texts. Any removal clears mAllEnabled,
						// so plus can add a block again.
						int ordinal = 5;
						int enabled;

						if (mAllDisabled) {

							// No action

						} else {
							mAllEnabled = false;
							while (ordinal >= 0) {
								enabled = mChkBlockList[ordinal].isEnabled() ? 1
										: 0;

								if (enabled == 1) {

									mChkBlockList[ordinal].setEnabled(false);
									mChkBlockList[ordinal].setChecked(false);
									mSchedColorBlockArray[ordinal]
											.setDefined(false);

									if (ordinal != 0) {

										updateDisplayAndTime(
												mSchedColorBlockArray[ordinal - 1]);
										updateInstructionText(mSchedColorBlockArray[ordinal - 1]);
										drawBlockBar();
										setCheckedState(ordinal - 1);

									} else {

										mAllDisabled = true;

										mTVstartTime.setEnabled(false);
										mTVstartTime.setText("");
										mTVendTime.setEnabled(false);
										mTVendTime.setText("");
									}
									break;
								}
								ordinal--;
							}
						}
					}
				});

		// Each of these six listeners selects its block only if it is not already checked: it
		// becomes the single checked block, and its times go to the texts and pickers and its
		// legend is refreshed.
		mChkBlockList[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int selectedBlock = 0;
				ScheduleColorBlock schdColorBlock = mSchedColorBlockArray[selectedBlock];
				if (!mChkBlockList[selectedBlock].isChecked()) {

					setCheckedState(selectedBlock);
					updateDisplayAndTime(schdColorBlock);
					updateInstructionText(schdColorBlock);
				}
			}
		});

		mChkBlockList[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int selectedBlock = 1;
				ScheduleColorBlock schdColorBlock = mSchedColorBlockArray[selectedBlock];
				if (!mChkBlockList[selectedBlock].isChecked()) {

					setCheckedState(selectedBlock);
					updateDisplayAndTime(schdColorBlock);
					updateInstructionText(schdColorBlock);
				}
			}
		});

		mChkBlockList[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int selectedBlock = 2;
				ScheduleColorBlock schdColorBlock = mSchedColorBlockArray[selectedBlock];
				if (!mChkBlockList[selectedBlock].isChecked()) {

					setCheckedState(selectedBlock);
					updateDisplayAndTime(schdColorBlock);
					updateInstructionText(schdColorBlock);
				}
			}
		});

		mChkBlockList[3].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int selectedBlock = 3;
				ScheduleColorBlock schdColorBlock = mSchedColorBlockArray[selectedBlock];
				if (!mChkBlockList[selectedBlock].isChecked()) {

					setCheckedState(selectedBlock);
					updateDisplayAndTime(schdColorBlock);
					updateInstructionText(schdColorBlock);
				}
			}
		});

		mChkBlockList[4].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int selectedBlock = 4;
				ScheduleColorBlock schdColorBlock = mSchedColorBlockArray[selectedBlock];
				if (!mChkBlockList[selectedBlock].isChecked()) {

					setCheckedState(selectedBlock);
					updateDisplayAndTime(schdColorBlock);
					updateInstructionText(schdColorBlock);
				}
			}
		});

		mChkBlockList[5].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int selectedBlock = 5;
				ScheduleColorBlock schdColorBlock = mSchedColorBlockArray[selectedBlock];
				if (!mChkBlockList[selectedBlock].isChecked()) {

					setCheckedState(selectedBlock);
					updateDisplayAndTime(schdColorBlock);
					updateInstructionText(schdColorBlock);
				}
			}
		});

		mTVstartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the managed start or end picker, which validates the choice in its
				// listener.
				showDialog(START_TIME_DIALOG_ID);
			}
		});

		mTVendTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});

		((Button) findViewById(R.id.b_prog_adv_save))
				.setOnClickListener(new View.OnClickListener() {
					// Replaces the LastProgramBlock row for type 232 with the current blocks, then
					// sends the schedule to the camera.
					@Override
					public void onClick(View v) {

						// Code for saving the last program loaded:
						int TAG = 232;

						mApplication.getDb()
								.delete("LastProgramBlock",
										"programType=" + TAG, null);

						ScheduleColorBlock[] scheduleBlocks = mSchedColorBlockArray;

						String sqlString = "";
						for (ScheduleColorBlock scheduleBlock : scheduleBlocks) {

							// Every block whose getId() is not 0 is preceded by a comma. A defined
							// block adds "1,init,finish" and an undefined one adds "-1,-1,-1".
							// With two defined blocks the values read
							// (1,i0,f0,1,i1,f1,-1,-1,-1,...,232). The stored command is always 1,
							// not the block's instruction.
							if (scheduleBlock.getId() != 0)
								sqlString += ",";

							if (scheduleBlock.isDefined()) {

								sqlString += "1,";
								sqlString += scheduleBlock.getScheduleBlock()
										.getInitTime()
										+ ",";
								sqlString += scheduleBlock.getScheduleBlock()
										.getFinishTime();

							} else {
								sqlString += "-1,-1,-1";
							}
						}

						sqlString += "," + TAG + ")";
						sqlString = "INSERT INTO LastProgramBlock (block1Command, block1Init, block1Finish,"
								+ " block2Command, block2Init, block2Finish,"
								+ " block3Command, block3Init, block3Finish,"
								+ " block4Command, block4Init, block4Finish,"
								+ " block5Command, block5Init, block5Finish,"
								+ " block6Command, block6Init, block6Finish,"
								+ " programType) values (" + sqlString;

						mApplication.getDb().execSQL(sqlString);

						// send the alarm shcedule command to the camera...
						SetAlarmScheduleTask alarmScheduleTask = new SetAlarmScheduleTask();
						// Runs whether or not any block is defined; with none defined, the task
						// removes the selected days from the stored program.
						alarmScheduleTask.execute();
					}
				});

		((Button) findViewById(R.id.b_cancel_camera_program))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

	}

	/**
	 * Builds all seven weekdays and uploads them in one alarm request. Each day becomes a
	 * CameraProgramDay, which CameraProgram.decodeDay encodes into a 96-char array, from which
	 * three ints are taken. On HTTP 200 the stored program is updated and 22 is returned, which
	 * closes the screen; a 401 leads to the password prompt, which reruns this task through code
	 * 20.
	 */
	private class SetAlarmScheduleTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog dialog;

		public SetAlarmScheduleTask() {
			dialog = new ProgressDialog(ProgAdvancedMenu.this, R.style.MyDialogTheme);
		}

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			CameraConnection connection;
			CameraProgram cameraProgram = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
			ScheduleColorBlock[] blocks = mSchedColorBlockArray;

			// Counts the leading blocks whose ScheduleBlock is defined; the first one that is not
			// ends the count.
			int blockCountToSet = 0;
			for (ScheduleColorBlock color : blocks) {
				if (color.scheduleBlock != null && color.scheduleBlock.isDefined()) {
					blockCountToSet++;
				} else {
					break;
				}
			}

			char[] byteCode0 = new char[96];
			char[] byteCode1 = new char[96];
			char[] byteCode2 = new char[96];
			char[] byteCode3 = new char[96];
			char[] byteCode4 = new char[96];
			char[] byteCode5 = new char[96];
			char[] byteCode6 = new char[96];

			boolean program;
			CameraProgramDay day;
			List<CameraProgramDay> daysToWrite = new ArrayList<CameraProgramDay>();
			// Selected days receive the edited blocks and status 1. An unselected day that has
			// stored data keeps its stored times with status 2. Any other day keeps the fields of
			// a new CameraProgramDay with status 0, and so does a selected day when
			// blockCountToSet is 0. Every block command is set to 1.
			for (int i = 0; i < 7; i++) {

				program = false;
				for (Integer selectedDay : mSelectedDays) {
					if (selectedDay == i) {
						program = true;
						break;
					}
				}

				day = null;
				if (cameraProgram != null) {
					// The stored days are queried again for each weekday, so up to seven database
					// reads happen here.
					for (CameraProgramDay progDay : mApplication.getDbHelper().getCameraProgramDays(cameraProgram.getId())) {
						if (progDay.day == i) {
							day = progDay;
							break;
						}
					}
				}
				
				// We create this variable empty
				CameraProgramDay progDay = new CameraProgramDay();

				if (cameraProgram != null)
					progDay.associatedProgram = cameraProgram.id;
				progDay.day = i;
				// status: 0 = unchanged, 1 = to write, 2 = existing days not selected
				progDay.status = 0;
				progDay.block1Command = 1;
				progDay.block2Command = 1;
				progDay.block3Command = 1;
				progDay.block4Command = 1;
				progDay.block5Command = 1;
				progDay.block6Command = 1;

				// the processing differs according to whether the program is
				// activated for this day
				if (program) {
					if (blockCountToSet > 0) {
						for (int k = 0; k < blockCountToSet; k++) {
							ScheduleBlock schedBlock = mSchedColorBlockArray[k].getScheduleBlock();

							switch (k) {
							case 0:
								// Times are stored as minutes from midnight: 09:45 becomes 585 and
								// a 24:00 finish becomes 1440.
								progDay.block1Init = schedBlock.initHour * 60 + schedBlock.initMinute;
								progDay.block1Finish = schedBlock.finishHour * 60 + schedBlock.finishMinute;
								break;
							case 1:
								progDay.block2Init = schedBlock.initHour * 60 + schedBlock.initMinute;
								progDay.block2Finish = schedBlock.finishHour * 60 + schedBlock.finishMinute;
								break;
							case 2:
								progDay.block3Init = schedBlock.initHour * 60 + schedBlock.initMinute;
								progDay.block3Finish = schedBlock.finishHour * 60 + schedBlock.finishMinute;
								break;
							case 3:
								progDay.block4Init = schedBlock.initHour * 60 + schedBlock.initMinute;
								progDay.block4Finish = schedBlock.finishHour * 60 + schedBlock.finishMinute;
								break;
							case 4:
								progDay.block5Init = schedBlock.initHour * 60 + schedBlock.initMinute;
								progDay.block5Finish = schedBlock.finishHour * 60 + schedBlock.finishMinute;
								break;
							default:
								progDay.block6Init = schedBlock.initHour * 60 + schedBlock.initMinute;
								progDay.block6Finish = schedBlock.finishHour * 60 + schedBlock.finishMinute;
								break;
							}
						}
						progDay.status = 1;
					}
				} else if (day != null) {
					progDay.block1Init = day.block1Init;
					progDay.block1Finish = day.block1Finish;
					progDay.block2Init = day.block2Init;
					progDay.block2Finish = day.block2Finish;
					progDay.block3Init = day.block3Init;
					progDay.block3Finish = day.block3Finish;
					progDay.block4Init = day.block4Init;
					progDay.block4Finish = day.block4Finish;
					progDay.block5Init = day.block5Init;
					progDay.block5Finish = day.block5Finish;
					progDay.block6Init = day.block6Init;
					progDay.block6Finish = day.block6Finish;
					progDay.status = 2;
				}

				switch (i) {
				case 0:
					byteCode0 = CameraProgram.decodeDay(progDay);
					break;
				case 1:
					byteCode1 = CameraProgram.decodeDay(progDay);
					break;
				case 2:
					byteCode2 = CameraProgram.decodeDay(progDay);
					break;
				case 3:
					byteCode3 = CameraProgram.decodeDay(progDay);
					break;
				case 4:
					byteCode4 = CameraProgram.decodeDay(progDay);
					break;
				case 5:
					byteCode5 = CameraProgram.decodeDay(progDay);
					break;
				case 6:
					byteCode6 = CameraProgram.decodeDay(progDay);
					break;
				}
				// All seven days are encoded and kept, but only status 1 days are written to the
				// database afterwards.
				daysToWrite.add(progDay);
			}

			try {
				// An unknown host ends the task with the no-connection dialog and nothing is
				// saved.
				connection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
			} catch (UnknownHostException e) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}
			
			int byteCode0_1 = CameraProgram.getFirstByte(byteCode0);
			int byteCode0_2 = CameraProgram.getSecondByte(byteCode0);
			int byteCode0_3 = CameraProgram.getThirdByte(byteCode0);
			int byteCode1_1 = CameraProgram.getFirstByte(byteCode1);
			int byteCode1_2 = CameraProgram.getSecondByte(byteCode1);
			int byteCode1_3 = CameraProgram.getThirdByte(byteCode1);
			int byteCode2_1 = CameraProgram.getFirstByte(byteCode2);
			int byteCode2_2 = CameraProgram.getSecondByte(byteCode2);
			int byteCode2_3 = CameraProgram.getThirdByte(byteCode2);
			int byteCode3_1 = CameraProgram.getFirstByte(byteCode3);
			int byteCode3_2 = CameraProgram.getSecondByte(byteCode3);
			int byteCode3_3 = CameraProgram.getThirdByte(byteCode3);
			int byteCode4_1 = CameraProgram.getFirstByte(byteCode4);
			int byteCode4_2 = CameraProgram.getSecondByte(byteCode4);
			int byteCode4_3 = CameraProgram.getThirdByte(byteCode4);
			int byteCode5_1 = CameraProgram.getFirstByte(byteCode5);
			int byteCode5_2 = CameraProgram.getSecondByte(byteCode5);
			int byteCode5_3 = CameraProgram.getThirdByte(byteCode5);
			int byteCode6_1 = CameraProgram.getFirstByte(byteCode6);
			int byteCode6_2 = CameraProgram.getSecondByte(byteCode6);
			int byteCode6_3 = CameraProgram.getThirdByte(byteCode6);
			
			// The enabled flag sent is 0 only when all 21 ints are 0.
			boolean enabled = false;
			if (byteCode0_1 != 0 || byteCode0_2 != 0 || byteCode0_3 != 0 || byteCode1_1 != 0 || byteCode1_2 != 0
					|| byteCode1_3 != 0 || byteCode2_1 != 0 || byteCode2_2 != 0 || byteCode2_3 != 0 || byteCode3_1 != 0
					|| byteCode3_2 != 0 || byteCode3_3 != 0 || byteCode4_1 != 0 || byteCode4_2 != 0 || byteCode4_3 != 0
					|| byteCode5_1 != 0 || byteCode5_2 != 0 || byteCode5_3 != 0 || byteCode6_1 != 0 || byteCode6_2 != 0
					|| byteCode6_3 != 0) {
				enabled = true;
			}
			// Send the order to configure progam (the camera expects day 6 first)
			HttpResponse response = connection.setAlarmCGI(mCamera.getState(),
					mApplication.getCameraSensitivity(mCamera.getIpAddress()), enabled ? 1 : 0,
					byteCode6_1, byteCode6_2, byteCode6_3,
					byteCode0_1, byteCode0_2, byteCode0_3, byteCode1_1, byteCode1_2, byteCode1_3,
					byteCode2_1, byteCode2_2, byteCode2_3, byteCode3_1, byteCode3_2, byteCode3_3,
					byteCode4_1, byteCode4_2, byteCode4_3, byteCode5_1, byteCode5_2, byteCode5_3);

			// A null response means the request did not complete; nothing is saved.
			if (response == null) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
			}

			DataBaseHelper dbHelper = mApplication.getDbHelper();

			// check if everything was OK
			if (response.getStatusLine().getStatusCode() == 200) {

				try {
					// not relevant
					EntityUtils.toString(response.getEntity());
				} catch (IOException e1) {
					//not relevant
				}

				// if there were no blocks to configure and a previous program exists...
				if (blockCountToSet == 0 && mCameraProgram != null) {
					// there is no more programs...
					for (Integer selectedDay : mSelectedDays) {
						// Uses mCameraProgram, loaded in initialState, while the rest of this
						// block uses the cameraProgram fetched at the start of this task.
						dbHelper.deleteCameraProgramDay(mCameraProgram.getId(), selectedDay);
					}
				}

				// if there was a previous program defined for this camera
				if (cameraProgram != null) {

					// Change status of CameraProgram to active (if is needed)
					if (cameraProgram.getStatus() != Constants.PROGRAM_STATUS.ACTIVE) {
						cameraProgram.setStatus(Constants.PROGRAM_STATUS.ACTIVE);
						ContentValues values = new ContentValues();
						values.put("status", CameraProgram.getStatusAsInt(Constants.PROGRAM_STATUS.ACTIVE));
						dbHelper.update(cameraProgram, values);
					}

					// If some of the days does not exists in the bd, we insert
					// it. If it exists we update it
					for (CameraProgramDay dayToSave : daysToWrite) {
						if (dayToSave.status == 1) {
							// update returns the number of rows changed; 0 or less means the day
							// has no row yet, so it is inserted.
							if (dbHelper.update(dayToSave) <= 0) {
								dbHelper.insert(dayToSave);
							}
						}
					}
				}
				// if there wasn't any previous program defined for this camera
				else {
					// we create a new program
					long idProgram = mApplication.getDbHelper().insert(new CameraProgram(0,
							Constants.PROGRAM_STATUS.ACTIVE, mCamera.getIpAddress()));
					for (CameraProgramDay dayToSave : daysToWrite) {
						if (dayToSave.status == 1) {
							dayToSave.associatedProgram = idProgram;
							dbHelper.insert(dayToSave);
						}
					}
				}

				// 22: configuration completed successfully
				return 22;

			} else if (response.getStatusLine().getStatusCode() == 401) {
				publishProgress(DIALOG_REQUEST_PWD);
			} else {
				publishProgress(DIALOG_CAMERA_ERROR);
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] == DIALOG_REQUEST_PWD) {
				askForCameraPassword();
			} else {
				showDialog(progress[0]);
			}
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "SetAlarmScheduleTask", e);
			}
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sets the selected state (windows blocks) of a specified block
	 * 
	 * @param selectedBlock
	 *            : Block to check
	 */
	private void setCheckedState(int selectedBlock) {

		// Unchecks every block and then checks the given one; which blocks are enabled does not
		// change.
		for (int i = 0; i < 6; i++) {
			mChkBlockList[i].setChecked(false);
		}
		mChkBlockList[selectedBlock].setChecked(true);

	}

	/**
	 * Sets the current state of the last program stored in the database by a
	 * specified camera and day
	 * 
	 * @return True if at least one block could be retrieved from the
	 *         database, false otherwise
	 */
	private boolean setCurrentState() {

		// Loads the first selected day's stored blocks in order, stopping at the first block whose
		// init is not less than its finish. counter starts at -1 and ends as the number of valid
		// blocks. For example, blocks 0-60, 60-120 and then 0-0 stop with counter = 2, so blocks 0
		// and 1 are loaded and 2-5 are cleared. With six valid blocks counter reaches 6 through
		// the default case.
		int numberOfBlocks = 6;
		int counter = -1;

		boolean finish = false;
		Integer blockCommand;
		Integer initBlock;
		Integer finishBlock;

		CameraProgramDay cameraProgramDay = mApplication
				.getDbHelper()
				.getCameraProgramDay(mCameraProgram.getId(),
						mSelectedDays.get(0));

		if (cameraProgramDay == null) {
			return false;
		}

		// The loop runs until the 6th block or until a block is not valid
		while (counter < numberOfBlocks && !finish) {

			counter++;
			switch (counter) {
			case 0:
				blockCommand = cameraProgramDay.block1Command;
				initBlock = cameraProgramDay.block1Init;
				finishBlock = cameraProgramDay.block1Finish;

				if (initBlock >= finishBlock) {
					finish = true;
					blockCommand = 0;
					initBlock = 0;
					finishBlock = 0;
				}
				break;

			case 1:
				blockCommand = cameraProgramDay.block2Command;
				initBlock = cameraProgramDay.block2Init;
				finishBlock = cameraProgramDay.block2Finish;

				if (initBlock >= finishBlock) {
					finish = true;
					blockCommand = 0;
					initBlock = 0;
					finishBlock = 0;
				}
				break;

			case 2:
				blockCommand = cameraProgramDay.block3Command;
				initBlock = cameraProgramDay.block3Init;
				finishBlock = cameraProgramDay.block3Finish;

				if (initBlock >= finishBlock) {
					finish = true;
					blockCommand = 0;
					initBlock = 0;
					finishBlock = 0;
				}
				break;

			case 3:
				blockCommand = cameraProgramDay.block4Command;
				initBlock = cameraProgramDay.block4Init;
				finishBlock = cameraProgramDay.block4Finish;

				if (initBlock >= finishBlock) {
					finish = true;
					blockCommand = 0;
					initBlock = 0;
					finishBlock = 0;
				}
				break;

			case 4:
				blockCommand = cameraProgramDay.block5Command;
				initBlock = cameraProgramDay.block5Init;
				finishBlock = cameraProgramDay.block5Finish;

				if (initBlock >= finishBlock) {
					finish = true;
					blockCommand = 0;
					initBlock = 0;
					finishBlock = 0;
				}
				break;

			case 5:
				blockCommand = cameraProgramDay.block6Command;
				initBlock = cameraProgramDay.block6Init;
				finishBlock = cameraProgramDay.block6Finish;

				if (initBlock >= finishBlock) {
					finish = true;
					blockCommand = 0;
					initBlock = 0;
					finishBlock = 0;
				}
				break;
			default:
				blockCommand = 0;
				initBlock = 0;
				finishBlock = 0;
				finish = true;
				break;
			}
			// Only valid blocks are copied; the block that ended the loop is never written.
			if (!finish) {
				mSchedColorBlockArray[counter].getScheduleBlock()
						.setValuesFromDB(blockCommand, initBlock, finishBlock);
				updateInstructionText(mSchedColorBlockArray[counter]);
			}
		}

		// counter == 0 indicates that not a single block is defined
		if (counter == 0) {

			return false;

		} else {

			// Leave enabled the first of defined blocks (counter) and disabled
			// the following
			mChkBlockList[0].setChecked(true);

			mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
			mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
			mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
			mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;

			updateDisplay(mStartHour, mStartMin, mTVstartTime);
			updateDisplay(mEndHour, mEndMin, mTVendTime);

			updateInstructionText(mSchedColorBlockArray[0]);
			drawBlockBar();

			// Blocks from counter onward are unchecked, disabled and marked undefined, so the
			// defined blocks form a prefix.
			for (int c = counter; c < numberOfBlocks; c++) {

				mChkBlockList[c].setChecked(false);
				mChkBlockList[c].setEnabled(false);
				mSchedColorBlockArray[c].setDefined(false);
			}

			return true;
		}
	}

	/**
	 * Must run before referenceViews, because each ScheduleBlock is built with this value.
	 */
	private void setDefaultInstruction() {
		mDefaultInstruction = 1;
	}

	/**
	 * Set the pixel information of the blocks and margins.
	 */
	private void setValuesToDraw() {
		// Converts dp to px. With density 2.0: stroke margin (int)(4 + 0.5) = 4 px, hour width
		// (int)(550) / 24 ≈ 22.92 px, minute width ≈ 0.382 px. The 275 dp bar is truncated to
		// whole pixels before it is divided by 24.
		final float scale = getResources().getDisplayMetrics().density;

		mStrokeMargin_px = (int) (2 * scale + 0.5f);

		mHourWidth = (int) (275 * scale) / 24f;
		m1MinuteWidth = mHourWidth / 60f;
	}

	/**
	 * Shows both times in the text views and moves both pickers to them. An end hour of 24 is
	 * shown as "24:00" in the text but passed to the picker as 0. The mStartHour/mEndHour fields
	 * are left unchanged.
	 */
	private void updateDisplayAndTime(int hourA, int minuteA, int hourB,
			int minuteB) {

		updateDisplay(hourA, minuteA, mTVstartTime);
		updateDisplay(hourB, minuteB, mTVendTime);
		mTPD_startTime.updateTime(hourA, minuteA);

		int auxHour, auxMin;
		auxHour = hourB;
		auxMin = minuteB;
		if (auxHour >= 24) {
			auxHour = 0;
		}
		mTPD_endTime.updateTime(auxHour, auxMin);
	}

	private void updateDisplayAndTime(ScheduleColorBlock scheduleBlock) {

		updateDisplayAndTime(scheduleBlock.scheduleBlock.initHour,
				scheduleBlock.scheduleBlock.initMinute,
				scheduleBlock.scheduleBlock.finishHour,
				scheduleBlock.scheduleBlock.finishMinute);
	}

	/**
	 * Formats hour and minute as zero-padded "HH:MM", e.g. (9, 5) gives "09:05" and (24, 0) gives
	 * "24:00".
	 */
	private static void updateDisplay(int hourOfDay, int minute, TextView textv) {
		textv.setText(new StringBuilder().append(pad(hourOfDay)).append(":")
				.append(pad(minute)));
	}

	/**
	 * Values of 0-9 get a leading zero; larger values are returned as they are.
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Update the text legend according to the type of sensor by default.
	 */
	private static void updateInstructionText(ScheduleColorBlock scheduleBlock) {

		// The legend text comes from the block's ScheduleBlock, so it changes whenever that
		// block's values are set.
		String legend = scheduleBlock.getScheduleBlock().getTextualInstruction(0);

		scheduleBlock.getLegendText().setText(legend);

	}

	/**
	 * Holds the activity only through a WeakReference: queued messages do not keep a destroyed
	 * activity alive, and a message that arrives after the activity has been collected is dropped.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<ProgAdvancedMenu> mActivity;

		IncomingHandler(ProgAdvancedMenu activity) {
			this.mActivity = new WeakReference<ProgAdvancedMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ProgAdvancedMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {
		// Code 20 is posted by CheckPassTask after a password is accepted, and code 22 is returned
		// by SetAlarmScheduleTask after a successful upload; every other code is ignored.
		switch (msg.what) {

		// password checked: set the alarms again
		case 20:
			SetAlarmScheduleTask alarmScheduleTask = new SetAlarmScheduleTask();
			alarmScheduleTask.execute();
			break;

			
		case 22:// configuration completed successfully
			if (!isFinishing()) {
				finish();
			}
			break;

		default:
			break;
		}
	}

}
