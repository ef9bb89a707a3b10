/*
 * Lets the user edit up to five time blocks of one day's timetable for a zone, each with an
 * instruction, and returns them to the caller. onCreate binds the views, then loads the day's
 * stored blocks from ProgramDayDB when the zone's active program is associated with that day, and
 * otherwise falls back to an empty state. Plus and Minus add or remove the last block, and the
 * checkable block labels pick which block the time and instruction fields edit. Time edits shift
 * the neighbouring blocks through moveToLeft and moveToRigth, and drawBlockBar redraws the
 * coloured bar. Save stores the blocks in LastProgramBlock, which the load button can read back
 * later.
 */
package com.bravalin.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

/**
 * Silences the deprecation warnings from the showDialog and onCreateDialog dialog API used for the
 * two time pickers.
 */
@SuppressWarnings("deprecation")
public class ProgAssocTimetableAdvancedMenu extends Activity {

	private static final String LOG_TAG = "PrgAsocTimetabAdvMenu";
	/**
	 * Set in onCreate; its getDb() database serves every query, delete and insert here.
	 */
	private BravalinApplication mApplication = null;
	
	/**
	 * mDay comes from the "Day" extra and is -5 when that extra is absent; mModuleType is fixed
	 * and feeds the title, the database filters, the saved row and the instruction picker;
	 * mProgramID is filled by checkInitialState and read by setCurrentState.
	 */
	private int mDay, mModuleType = 201, mProgramID;
	/**
	 * One checkable label per block; the checked one is the block that the start, end and
	 * instruction fields edit, and the enabled ones mark blocks in use.
	 */
	private CheckedTextView[] mChkBlockList = new CheckedTextView[5];
	/**
	 * Block data paired with its bar image, layout and legend, in time order; each index matches
	 * the same index in mChkBlockList.
	 */
	private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[5];
	/**
	 * Instruction given to new blocks; onCreate assigns it before referenceViews builds the blocks
	 * with it.
	 */
	private int mDefaultInstruction;
	/**
	 * Times of the selected block as last shown; onCreate presets the pickers from them, and hour
	 * 24 never reaches a picker.
	 */
	private int mStartHour, mStartMin, mEndHour, mEndMin;
	private Zone mZone;
	/**
	 * Pixels per hour and per minute on the bar, from setValuesToDraw; mStrokeMargin_px is the
	 * inset kept around each drawn block.
	 */
	private float mHourWidth, m1MinuteWidth;
	private int mStrokeMargin_px;
	/**
	 * mAllEnabled is true when all five blocks are in use and makes Plus do nothing; mAllDisabled
	 * is true when none are, so Plus creates the first block and Minus does nothing.
	 */
	private boolean mAllEnabled, mAllDisabled;
	/**
	 * Reused for every time error: each listener sets the title and message, then show() builds a
	 * fresh dialog from the builder.
	 */
	private AlertDialog.Builder mAlertBox;
	
	private Button mBloadLastProgram;
	private Button mBplus, mBless;
	private Button mBsave;
	private TextView mTVdayName;
	private TextView mTVstartTime, mTVendTime;
	private TextView mTVinstruction;
	
	/**
	 * Built at the end of onCreate and handed out by onCreateDialog through these ids;
	 * updateDisplayAndTime keeps their preset times in step with the selected block.
	 */
	private TimePickerDialog mTPD_startTime, mTPD_endTime;
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window rejects the custom title request;
		// setFeatureInt then installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_assoc_timetable_advanced_menu);
		mApplication = (BravalinApplication) getApplication();
		
		createAlertBox();
		
		// Reads the day and the zone. A missing day calls finish(), but onCreate still runs to the
		// end with mDay at -5.
		getExtras();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView mTitle = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, mTitle);
		
		// Must be set before referenceViews, which gives it to each new ScheduleBlock.
		mDefaultInstruction = 2;
		
		// Order matters: views are bound before anything writes to them, and bar sizes are
		// computed before any drawBlockBar call.
		referenceViews();
		setValuesToDraw();
		setButtonsActions();
		
        if (mDay >= 0) {
        	mTVdayName.setText(getDayString(mDay));
        }
		
        // Stored blocks are loaded only when all of these hold: the zone is known, its active
        // program is associated with this day, and that program has a row in ProgramDayDB. Every
        // other path ends in the empty default state.
        if (mZone != null) {
            if (checkInitialState()) {
    			if (!setCurrentState()) {
    				defaultInitialState();
    			}
            }
            else {
            	defaultInitialState();
            }
        }
        else {
   			defaultInitialState();
        }
		
        // A block ending at midnight is held as 24:00, but the picker only accepts hours 0 to 23,
        // so the end picker opens at 00:00 instead.
        if (mEndHour == 24) {
        	mEndHour = 0;
        	mEndMin = 0;
        }
		
        // Define pickers
		mTPD_startTime = new TimePickerDialog(this,
        								mStartTimeSetListener,
        								mStartHour, mStartMin, true);
		// Both pickers are created only here, after the initial state is set, so the setup code
		// above must not call updateDisplayAndTime, which touches them.
		mTPD_endTime = new TimePickerDialog(this,
				mEndTimeSetListener,
				mEndHour, mEndMin, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Coming back from background: restart from MainActivity
        if (MyLifecycleHandler.isApplicationInBackground()) {
        	// When MyLifecycleHandler reports that the app was in the background, the user is sent
        	// back to MainActivity in a cleared task, which drops this screen and its unsaved
        	// blocks.
        	MyLifecycleHandler.setApplicationIsInForeground();
        	Intent intent = Intent.makeRestartActivityTask(new Intent (getApplicationContext(), MainActivity.class).
        											getComponent());
        	startActivity(intent);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		int i, mID;
		
		// Request code 1 is the instruction picker started from mTVinstruction. The chosen value
		// goes to the block checked now, or to block 0 if none is checked.
		if (resultCode == RESULT_OK && requestCode == 1) {
			i = getCurrentBlockID();
			
			mID = data.getIntExtra("Instruction", -1);
			// -1 means the result carried no "Instruction" extra, so the block is left as it was.
			if (mID == -1)
				return;
			
			mSchedColorBlockArray[i].scheduleBlock.instruction = mID;
			updateInstructionText(mSchedColorBlockArray[i]);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Called by showDialog the first time each id is shown; the activity caches the returned
		// picker and reuses it.
		switch (id) {
		case START_TIME_DIALOG_ID:
			return mTPD_startTime;
		case END_TIME_DIALOG_ID:
			return mTPD_endTime;
		}
		return null;
	}
	
	/**
	 * Returns true only when this zone has a Program row of the current module type, its status is
	 * non-zero, and Program.isTimetableAssociation confirms a link for mDay. The query orders by
	 * the first selected column, so among several matches the row with the lowest id is taken.
	 * mProgramID is stored even when the status check then fails. Any exception is printed and
	 * yields false, and the cursor is closed in every case.
	 */
	private boolean checkInitialState() {
		boolean isAssociated = false;
		String whereClause;
		
		if (mDay < 0)
			return isAssociated;
		
		int mZone_code = mZone.getCode();
		whereClause = "programType=" + mModuleType + " AND associatedZone=" + mZone_code;
		
		Cursor cursor = null;
		try {
			String[] args = new String[] { "id", "status"};
			cursor = mApplication.getDb().query("Program", args, whereClause, null, null, null, "1 ASC");
			if (!cursor.moveToFirst()) {
				return isAssociated;
			}
			mProgramID = cursor.getInt(0);
			
			// Status must be active
			if (cursor.getInt(1) == 0)
				return isAssociated;
			
			if (Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay)) {
				isAssociated = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return isAssociated;
	}
	
	/**
	 * Non-cancelable builder whose OK button only dismisses the dialog, so each error must be
	 * acknowledged explicitly.
	 */
	private void createAlertBox() {
		
		mAlertBox = new AlertDialog.Builder(ProgAssocTimetableAdvancedMenu.this, R.style.MyDialogTheme);
		mAlertBox.setCancelable(false);
		
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	/**
	 * Empty state: no block is defined, all selectors are off, the fields are cleared and
	 * disabled, and mAllDisabled is set so the next Plus creates block 0. The start and end times
	 * stay at 00:00, which is what the pickers built afterwards open with.
	 */
	private void defaultInitialState() {
		
		mStartHour = 0;
		mStartMin = 0;
		this.updateDisplay(mStartHour, mStartMin, mTVstartTime);
		mEndHour = 0;
		mEndMin = 0;
		this.updateDisplay(mEndHour, mEndMin, mTVendTime);
		
		mSchedColorBlockArray[0].setDefined(false);
		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);
		
		disableAllBlocks();
		
		mAllDisabled = true; 
		mTVstartTime.setEnabled(false);
		mTVstartTime.setText("");
		mTVendTime.setEnabled(false);
		mTVendTime.setText("");
		mTVinstruction.setEnabled(false);
		mTVinstruction.setText("");
	}
	
	/**
	 * Unchecks and disables all five selectors; block data and defined flags are left untouched.
	 */
	void disableAllBlocks() {
		for (int i = 0; i < 5; i++) {
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}
	
	/**
	 * Sizes each defined block's image on the bar from its start and duration. Blocks are walked
	 * from last to first: the first defined one met gets its exact width, and every earlier one
	 * gets one extra pixel so it reaches under its right neighbour. Example at density 2:
	 * mHourWidth is 550/24 ≈ 22.92 px, so a block from 8:30 to 10:15 lasts 1 h 45 min. That gives
	 * a width of ≈ 40.10, so 40 px, or 41 px with the extra pixel, and a start of ≈ 194.79, so a
	 * left margin of 195.
	 */
	private void drawBlockBar() {
		RelativeLayout.LayoutParams params;
		boolean first = true;
		int i, blockWidth;
		int codeHour, codeMinute, initPosition;
		
		for (i = 4 ; i >= 0; i--) {
			if (!mSchedColorBlockArray[i].isDefined()) {
				continue;
			}
			
			// Duration in hours and minutes, borrowing an hour when the finish minute is smaller
			// than the start minute, e.g. 10:15 minus 8:30 gives 1 h 45 min.
			codeHour = mSchedColorBlockArray[i].scheduleBlock.finishHour - mSchedColorBlockArray[i].scheduleBlock.initHour;
			codeMinute = mSchedColorBlockArray[i].scheduleBlock.finishMinute - mSchedColorBlockArray[i].scheduleBlock.initMinute;
			if (codeMinute < 0) {
				codeHour--;
				codeMinute += 60;
			}
			
			// Left offset of the block's start on the bar, truncated to whole pixels.
			initPosition = (int) 
					(mSchedColorBlockArray[i].scheduleBlock.initHour * mHourWidth
					+ mSchedColorBlockArray[i].scheduleBlock.initMinute * m1MinuteWidth);

			if (first) {
				// The last defined block gets no extra pixel
				blockWidth = (int) (codeHour * mHourWidth + codeMinute * m1MinuteWidth);
				params = new RelativeLayout.LayoutParams(blockWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				// Keep the stroke margin around the block
				if (initPosition == 0)
					params.setMargins(mStrokeMargin_px, mStrokeMargin_px, 0, mStrokeMargin_px);
				else
					params.setMargins(initPosition + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
				mSchedColorBlockArray[i].getColorImageView().setLayoutParams(params);
				first = false;
			} 
			else {
				blockWidth = (int) (codeHour * mHourWidth + codeMinute * m1MinuteWidth) + 1;
				params = new RelativeLayout.LayoutParams(blockWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				// Keep the stroke margin around the block, +1 to join it with the next one
				if (initPosition == 0)
					params.setMargins(mStrokeMargin_px, mStrokeMargin_px, 0, mStrokeMargin_px);
				else
					params.setMargins(initPosition + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
				mSchedColorBlockArray[i].getColorImageView().setLayoutParams(params);
			}
		}	// end for
	}
	
	/**
	 * Values 0 to 5 map to Monday through Saturday; any other value, 6 included, gives Sunday.
	 */
	private String getDayString(int day) {  
	    switch(day){  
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
	 * -5 marks a missing "Day" extra. finish() only schedules closing, so the caller keeps running
	 * with mDay at -5, which skips both the day name and the stored-state lookup. mZone stays null
	 * without "zones", which also leads to the default state.
	 */
	private void getExtras() {
		Intent i = getIntent();
		mDay = i.getIntExtra("Day", -5);
		mZone = (Zone) i.getSerializableExtra("zones");
		
		if (mDay == -5) {
			finish();
		}
	}
	
	/**
	 * Index of the first checked selector, or 0 when none is checked, so edits then go to block 0.
	 */
	private int getCurrentBlockID() {
		for (int i = 0; i < 5; i++) {
			if (mChkBlockList[i].isChecked()) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Counts defined blocks from index 0 up to the first undefined one, so a defined block after a
	 * gap is not counted. Example: the flags true, true, false, true give 2.
	 */
	private int getNumberOfDefinedBlocks() {
		int i = 0;
		while (i < 5 && mSchedColorBlockArray[i].isDefined()) {
			i++;
		}
		return i;
	}
	
	/**
	 * Fits block id against block id+1 after that block's start moved earlier. If
	 * ScheduleBlock.timeDiff of the right block's start against this block's finish is zero or
	 * positive, nothing changes and false ends the caller's leftward walk. Otherwise this block's
	 * finish becomes the right block's start, and when timeDiff of that against its own start is
	 * zero or negative, setMinimumInitTime resets its start. True lets the caller continue with
	 * id-1; id+1 must be below 5.
	 */
	private boolean moveToLeft(int id) {
		
		int posInitHour = mSchedColorBlockArray[id+1].scheduleBlock.initHour;
		int posInitMin = mSchedColorBlockArray[id+1].scheduleBlock.initMinute;
		if (ScheduleBlock.timeDiff(posInitHour, posInitMin, mSchedColorBlockArray[id].scheduleBlock.finishHour, mSchedColorBlockArray[id].scheduleBlock.finishMinute) >= 0)
			return false;
		
		mSchedColorBlockArray[id].scheduleBlock.setFinishTime(posInitHour, posInitMin);
		if (ScheduleBlock.timeDiff(posInitHour, posInitMin, mSchedColorBlockArray[id].scheduleBlock.initHour, mSchedColorBlockArray[id].scheduleBlock.initMinute) <= 0)
			mSchedColorBlockArray[id].scheduleBlock.setMinimumInitTime();
		
		return true;
	}
	
	/**
	 * Mirror of moveToLeft for block id against block id-1 after that block's finish moved later.
	 * When timeDiff of the left block's finish against this block's start is zero or negative,
	 * nothing changes and false stops the rightward walk. Otherwise this block's start becomes the
	 * left block's finish, and setMinimumFinishTime applies when timeDiff of that against this
	 * block's finish is zero or positive. id must be at least 1.
	 */
	private boolean moveToRigth(int id) {
		
		int posFinishHour = mSchedColorBlockArray[id-1].scheduleBlock.finishHour;
		int posFinishMin = mSchedColorBlockArray[id-1].scheduleBlock.finishMinute;
		if (ScheduleBlock.timeDiff(posFinishHour, posFinishMin, mSchedColorBlockArray[id].scheduleBlock.initHour, mSchedColorBlockArray[id].scheduleBlock.initMinute) <= 0)
			return false;
		
		mSchedColorBlockArray[id].scheduleBlock.setInitTime(posFinishHour, posFinishMin);
		if (ScheduleBlock.timeDiff(posFinishHour, posFinishMin, mSchedColorBlockArray[id].scheduleBlock.finishHour, mSchedColorBlockArray[id].scheduleBlock.finishMinute) >= 0)
			mSchedColorBlockArray[id].scheduleBlock.setMinimumFinishTime();
		
		return true;
	}
	
	/**
	 * Binds all widgets and builds the five ScheduleColorBlocks, numbered 1 to 5, each joining a
	 * ScheduleBlock with its bar image, layout and legend. It must run before setButtonsActions
	 * and any state setup, which use these references without null checks.
	 */
	private void referenceViews() {
		
		mBloadLastProgram = (Button) findViewById(R.id.b_assoc_timetable_load_last_program);
		
		mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1_assoctime);
		mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2_assoctime);
		mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3_assoctime);
		mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4_assoctime);
		mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5_assoctime);
		
		mBplus = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_menu_plus);
		mBless = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_menu_less);
		
		mTVdayName = (TextView) findViewById(R.id.tv_assoc_timetable_prog_adv_menu_day_name);
		
		mTVstartTime = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_start_time);
		mTVendTime = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_end_time);
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_instruction);
		
		mBsave = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_save);
		
		mSchedColorBlockArray[0] = new ScheduleColorBlock(
				new ScheduleBlock(1, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block1),
				(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block1),
				(TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend1));
		
		mSchedColorBlockArray[1] = new ScheduleColorBlock(
				new ScheduleBlock(2, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block2),
				(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block2),
				(TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend2));
		
		mSchedColorBlockArray[2] = new ScheduleColorBlock(
				new ScheduleBlock(3, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block3),
				(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block3),
				(TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend3));
		
		mSchedColorBlockArray[3] = new ScheduleColorBlock(
				new ScheduleBlock(4, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block4),
				(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block4),
				(TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend4));
		
		mSchedColorBlockArray[4] = new ScheduleColorBlock(
				new ScheduleBlock(5, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block5),
				(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block5),
				(TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend5));

		// For the selector to work
		mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);
	}
	
	/**
	 * Wires every control to handlers that work on the shared block arrays, the selectors and the
	 * two flags.
	 */
	private void setButtonsActions() {

		// Loads the row last saved by mBsave for this module type into the blocks. The row starts
		// with a header triple, which mBsave writes as -1,0,1440, so array block k is read from
		// columns 3k+3 to 3k+5.
		mBloadLastProgram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor cursor = null;
				
				try {
					String[] args = new String[] { 	"block1Command", "block1Init", "block1Finish",
													"block2Command", "block2Init", "block2Finish",
													"block3Command", "block3Init", "block3Finish",
													"block4Command", "block4Init", "block4Finish",
													"block5Command", "block5Init", "block5Finish",
													"block6Command", "block6Init", "block6Finish"};
					// The filter uses the literal 201, the same value mModuleType starts with.
					cursor = mApplication.getDb().query("LastProgramBlock", args, "programType=201", null, null, null, "1 ASC");
					if (!cursor.moveToFirst()) {
						return;
					}
					
					// Check for a valid program
					int init_time = cursor.getInt(1);
					int finish_time = cursor.getInt(2);
					// Rejects a row whose header does not have start 0 with finish 1440 or 0, and
					// leaves the screen unchanged; mBsave writes 0 and 1440.
					if (init_time != 0 || (finish_time != 1440 && finish_time != 0)) {
						return;
					}
					
					// Get all program saved
					int i = 0;
					
					// After the loop, i is the number of blocks read; it stops at the first
					// negative command or after five.
					for (i = 0; i < 5; i++) {
						// Each block takes three columns: command, init, finish
						int id = (i+1) * 3;
						int command = cursor.getInt(id);
						
						// A negative command marks the end of the program
						if (command < 0) {
							break;
						}
						
						// Get last program block and set current values
						mSchedColorBlockArray[i].getScheduleBlock().
							setValuesFromDB(command, cursor.getInt(id + 1),
									cursor.getInt(id + 2));
						mChkBlockList[i].setEnabled(true);
						mSchedColorBlockArray[i].setDefined(true);
						updateInstructionText(mSchedColorBlockArray[i]);
					}	// end for()
					
					// Slots past the loaded blocks are cleared, so blocks from earlier edits do
					// not stay defined.
					for (int j = i ; j < 5; j++) {
						mChkBlockList[j].setChecked(false);
						mChkBlockList[j].setEnabled(false);
						mSchedColorBlockArray[j].setDefined(false);
					}
					
					// No blocks loaded gives the same empty state as defaultInitialState;
					// otherwise block 0 is selected and its times fill the fields.
					if (i == 0) {						
						// Disable all block
						mAllDisabled = true;
						mTVstartTime.setEnabled(false);
						mTVstartTime.setText("");
						mTVendTime.setEnabled(false);
						mTVendTime.setText("");
						mTVinstruction.setEnabled(false);
						mTVinstruction.setText("");
						disableAllBlocks();
					} else {
						mAllDisabled = false;
						// All five loaded means Plus has nothing left to add.
						mAllEnabled = (i == 5);
						mTVstartTime.setEnabled(true);
						mTVendTime.setEnabled(true);
						mTVinstruction.setEnabled(true);
						mChkBlockList[0].setEnabled(true);
						setCheckedState(0);
						mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
						mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
						mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
						mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
						updateDisplay(mStartHour, mStartMin, mTVstartTime);
						updateDisplay(mEndHour, mEndMin, mTVendTime);
						updateInstructionText(mSchedColorBlockArray[0]);
					}
					drawBlockBar();
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		});
		
		
		// Adds one block after the last block in use, or creates the first block when none is in
		// use.
		mBplus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int i, p_min, p_max;
				
				// First time it is pressed
				if (mAllDisabled) {
					mChkBlockList[0].setEnabled(true);
					mChkBlockList[0].setChecked(true);
					
					mTVstartTime.setEnabled(true);
					mTVendTime.setEnabled(true);
					mTVinstruction.setEnabled(true);
					// Block 0 starts as 00:00 to 01:00 with the default instruction.
					mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
					updateDisplayAndTime(0,0, 1, 0);
					updateInstructionText(mSchedColorBlockArray[0]);
					mSchedColorBlockArray[0].setDefined(true);
					drawBlockBar();
					mAllDisabled = false;
					return;
				}
				
				if (!mAllEnabled) {
					
					// Each selector passed is unchecked, so only the new block ends up checked.
					// The first disabled selector marks the slot to fill, and the slots before it
					// are taken to be in use.
					for (i = 0; i < 5; i++) {
						mChkBlockList[i].setChecked(false);

						if (!mChkBlockList[i].isEnabled()) {
							mChkBlockList[i].setEnabled(true);
							mChkBlockList[i].setChecked(true);
							mSchedColorBlockArray[i].setDefined(true);
							
							p_min = mSchedColorBlockArray[i - 1].scheduleBlock.finishMinute;
							
							p_max = mSchedColorBlockArray[i - 1].scheduleBlock.finishHour;
							
							// The new block starts where the previous one ends and lasts an hour,
							// e.g. after 14:30 it spans 14:30 to 15:30. When the previous block
							// ends in hour 23 or at 24:00, the new block instead takes 23:00 to
							// 24:00. moveToLeft then trims the earlier blocks back from 23:00,
							// stopping at the first one that needs no change.
							if (p_max != 23 && p_max != 24) {
								mSchedColorBlockArray[i].getScheduleBlock().setValues(
										mDefaultInstruction,
										p_max, p_min,
										p_max + 1, p_min, true);
							} else {
								mSchedColorBlockArray[i].getScheduleBlock().setValues(
										mDefaultInstruction,
										23, 0, 24, 0, true);
								for (int j = i - 1; j >= 0; j--) {
									if (!moveToLeft(j)) {
										break;
									}
								}
							}
							updateDisplayAndTime(mSchedColorBlockArray[i]);
							updateInstructionText(mSchedColorBlockArray[i]);
							drawBlockBar();
							// Filling slot 4 uses the last block, so later Plus presses are
							// ignored.
							if (i == 4) {
								mAllEnabled = true;
							}
							
							break;
						}
					}
				}
			}
		});
		
		// Removes the highest block in use and selects the one before it, showing its times;
		// removing block 0 returns to the empty state.
		mBless.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int i;
				
				if (mAllDisabled) {
					return;
				}
				
				// Any removal frees a slot, so Plus works again.
				mAllEnabled = false;
				for (i = 4; i >= 0; i--) {
					if (mChkBlockList[i].isEnabled()) {
						mChkBlockList[i].setEnabled(false);
						mChkBlockList[i].setChecked(false);
						mSchedColorBlockArray[i].setDefined(false);
						
						if (i != 0) {
							updateDisplayAndTime(mSchedColorBlockArray[i - 1]);
							updateInstructionText(mSchedColorBlockArray[i - 1]);
							drawBlockBar();
							setCheckedState(i - 1);
						}
						else {
							mAllDisabled = true;
							mTVstartTime.setEnabled(false);
							mTVstartTime.setText("");
							mTVendTime.setEnabled(false);
							mTVendTime.setText("");
							mTVinstruction.setEnabled(false);
							mTVinstruction.setText("");
						}
						break;
					}
				}
			}
		});
		
		
		// Selecting an unchecked block makes it the only checked one and loads its times into the
		// fields and pickers and its instruction into the instruction field. Tapping the block
		// already checked does nothing. The other four listeners do the same for their own index.
		mChkBlockList[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int block_id = 0;
				ScheduleColorBlock currentBlock = mSchedColorBlockArray[block_id];
				
				if (!mChkBlockList[block_id].isChecked()) {
					setCheckedState(block_id);

					updateDisplayAndTime(currentBlock);
					updateInstructionText(currentBlock);
				}
			}
		});
		
		mChkBlockList[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int block_id = 1;
				ScheduleColorBlock currentBlock = mSchedColorBlockArray[block_id];
				
				if (!mChkBlockList[block_id].isChecked()) {
					setCheckedState(block_id);
					
					updateDisplayAndTime(currentBlock);
					updateInstructionText(currentBlock);
				}
			}
		});
		
		mChkBlockList[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int block_id = 2;
				ScheduleColorBlock currentBlock = mSchedColorBlockArray[block_id];
				
				if (!mChkBlockList[block_id].isChecked()) {
					setCheckedState(block_id);
					
					updateDisplayAndTime(currentBlock);
					updateInstructionText(currentBlock);
				}
			}
		});

		mChkBlockList[3].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int block_id = 3;
				ScheduleColorBlock currentBlock = mSchedColorBlockArray[block_id];
				
				if (!mChkBlockList[block_id].isChecked()) {
					setCheckedState(block_id);
					
					updateDisplayAndTime(currentBlock);
					updateInstructionText(currentBlock);
				}
			}
		});
		
		mChkBlockList[4].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int block_id = 4;
				ScheduleColorBlock currentBlock = mSchedColorBlockArray[block_id];
				
				if (!mChkBlockList[block_id].isChecked()) {
					setCheckedState(block_id);
					
					updateDisplayAndTime(currentBlock);
					updateInstructionText(currentBlock);
				}
			}
		});
		
		
		mTVstartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog hands over the picker from onCreateDialog, preset by the last
				// updateDisplayAndTime call or rejected edit.
				showDialog(START_TIME_DIALOG_ID);
			}
		});
		mTVendTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});
		
		mTVinstruction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the instruction picker with the module type and the selected block's
				// instruction; onActivityResult handles the result under request code 1.
				Intent intent = new Intent(ProgAssocTimetableAdvancedMenu.this, ProgAdvancedMenuPercentage.class);
				intent.putExtra("ModuleType", mModuleType);
				intent.putExtra("Instruction", mSchedColorBlockArray[getCurrentBlockID()].scheduleBlock.instruction);
				startActivityForResult(intent, 1);
			} });
		
		
		// Replaces this module type's LastProgramBlock row and returns the blocks to the caller.
		mBsave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int i;
				mApplication.getDb().delete("LastProgramBlock", "programType=" + mModuleType, null);
				
				// The header triple that the load button checks comes first. Then each block adds
				// a command, start, finish triple, with -1 for undefined blocks, and the module
				// type comes last: 3 + 15 + 1 = 19 values for the 19 columns in the INSERT.
				String s = "-1,0,1440";
				
				for (ScheduleColorBlock block: mSchedColorBlockArray) {
					if (block.isDefined()) {
						s += ",";
						s += block.scheduleBlock.instruction;
						s += ",";
						s += block.getScheduleBlock().getInitTime();
						s += ",";
						s += block.getScheduleBlock().getFinishTime();
						
					} else
						s += ",-1,-1,-1";
				}
				s += ","+mModuleType+")";
				String rawQueryInsert = "INSERT INTO LastProgramBlock (block1Command, block1Init, block1Finish, block2Command, block2Init, block2Finish, block3Command, block3Init, block3Finish, block4Command, block4Init, block4Finish, block5Command, block5Init, block5Finish, block6Command, block6Init, block6Finish, programType) values ("
						+ s;
				
				mApplication.getDb().execSQL(rawQueryInsert);
				
				Intent i_programBlocks = new Intent();
				
				// Only the leading run of defined blocks is returned, each under
				// Constants.blockName[i]; the first undefined block ends the list.
				for (i = 0; i < 5 && mSchedColorBlockArray[i].isDefined(); i++) {
					i_programBlocks.putExtra(Constants.blockName[i], mSchedColorBlockArray[i].getScheduleBlock());
				}
				setResult(RESULT_OK, i_programBlocks);
				
				finish();
			} });
	}
	
	/**
	 * Single selection: clears all five selectors and checks index i.
	 */
	private void setCheckedState(int i) {
		for (int j = 0; j < 5; j++) {
			mChkBlockList[j].setChecked(false);
		}
		mChkBlockList[i].setChecked(true);
	}
	
	/**
	 * Loads the ProgramDayDB row for mDay and mProgramID, which checkInitialState must have set.
	 * The row uses the same layout as LastProgramBlock: a leading triple, then block k in columns
	 * 3k+3 to 3k+5. Returns false when there is no row, when the first command is negative or on
	 * an exception, so onCreate falls back to defaultInitialState. On success, block 0 is selected
	 * and shown, and the slots after the loaded ones are disabled and marked undefined.
	 */
	private boolean setCurrentState() {
		boolean isSet = false;
		
		String whereStatement = "dayOfWeek=" + mDay + " AND associatedProgram=" + mProgramID;
	
		Cursor cursor = null;
		try {
			String[]  columns = new String[]	{ 	"block1Command", "block1Init", "block1Finish",
													"block2Command", "block2Init", "block2Finish",
													"block3Command", "block3Init", "block3Finish",
													"block4Command", "block4Init", "block4Finish",
													"block5Command", "block5Init", "block5Finish",
													"block6Command", "block6Init", "block6Finish"};
			cursor = mApplication.getDb().query("ProgramDayDB", columns, whereStatement, null, null, null, "1 ASC");
			if (!cursor.moveToFirst()) {
				return isSet;
			}
			
			int i;
	
			// i = 0, program
			// i = 1..5, schedule blocks
			for (i = 1; i < 6; i++) {
				
				// Each block takes three columns: command, init, finish
				int id = i * 3;
				int command = cursor.getInt(id);
				
				if (command < 0) {
					break;
				}
				
				// Get program block and set current values
				mSchedColorBlockArray[i-1].getScheduleBlock().
					setValuesFromDB(command, cursor.getInt(id + 1),
							cursor.getInt(id + 2));
				updateInstructionText(mSchedColorBlockArray[i-1]);
			}
			
			// i stays 1 only when the first block's command was negative, leaving nothing to load.
			if (i == 1) {
				return isSet;
			}

			mChkBlockList[0].setChecked(true);
			mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
			mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
			mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
			mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
			updateDisplay(mStartHour, mStartMin, mTVstartTime);
			updateDisplay(mEndHour, mEndMin, mTVendTime);
			updateInstructionText(mSchedColorBlockArray[0]);
			drawBlockBar();
			
			// Disable the rest
			for (int j = i-1; j < 5; j++) {
				// The loop starts at i-1, the first slot not read; when all five were read, i is 6
				// and nothing is cleared.
				mChkBlockList[j].setChecked(false);
				mChkBlockList[j].setEnabled(false);
				mSchedColorBlockArray[j].setDefined(false);
			}
			
			isSet = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return isSet;
	}
		
	/**
	 * Converts dp to px with the screen density. The stroke margin is 2 dp, rounded. The bar is
	 * 275 dp, truncated to whole pixels, then split into 24 hours and each hour into 60 minutes.
	 * Example at density 1.5: the margin is 3.5, giving 3 px, and the bar is 412 px, about 17.17
	 * px per hour and 0.286 px per minute.
	 */
	private void setValuesToDraw() {
		float cm, px;

		cm = getResources().getDisplayMetrics().density;
		px = 2;
		this.mStrokeMargin_px = (int) (px * cm + 0.5f);
		
		cm = this.getResources().getDisplayMetrics().density; 
		px = 275;
		int hourLen = (int) (px * cm);
		this.mHourWidth = ((float) hourLen) / 24.0f;
		this.m1MinuteWidth = mHourWidth / 60.0f;
	}
	
	/**
	 * Writes both times to the fields and presets both pickers. The end field shows 24:00 for
	 * midnight, while its picker gets 0, the only form its 0 to 23 hour range accepts.
	 */
	private void updateDisplayAndTime(int mStartHour, int mStartMin, int mEndHour, int mEndMin) {
		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		updateDisplay(mEndHour, mEndMin, mTVendTime);
		// TimePicker time set
		mTPD_startTime.updateTime(mStartHour, mStartMin);
		if (mEndHour >= 24)
			mEndHour = 0;
		mTPD_endTime.updateTime(mEndHour, mEndMin);
	}
	
	private void updateDisplayAndTime(ScheduleColorBlock block) {
		this.updateDisplayAndTime(block.scheduleBlock.initHour, block.scheduleBlock.initMinute,
				block.scheduleBlock.finishHour, block.scheduleBlock.finishMinute);
	}
	
	/**
	 * Formats the time as HH:MM with pad, e.g. 9 and 5 give 09:05.
	 */
	private void updateDisplay(int hours, int minutes, TextView tvToDisp) {
		tvToDisp.setText(
				new StringBuilder()
				.append(pad(hours)).append(":")
				.append(pad(minutes)));
	}
	
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	
	
	/**
	 * The text goes both to the block's own legend and to the shared instruction field, so the
	 * selected block must be updated last for the field to match it.
	 */
	private void updateInstructionText(ScheduleColorBlock block) {
		String instructionText = block.getScheduleBlock().getTextualInstruction(0);
		block.getLegendText().setText(instructionText);
		mTVinstruction.setText(instructionText);
	}
 
	
	/**
	 * Created as a field initializer, so it exists before onCreate builds the picker with it. A
	 * new start for the selected block is refused with an alert, and the picker is reset to the
	 * old start, in two cases: when it is not before the block's finish, or when it leaves fewer
	 * quarter-hours before it than there are blocks to its left. An accepted start then trims the
	 * blocks to the left.
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			 @Override
			 public void onTimeSet(TimePicker view, int hournum, int minutes) {
				 
				 int i = getCurrentBlockID();
				 
				 // Check that the time is valid
				 if (mSchedColorBlockArray[i].scheduleBlock.finishHour < hournum
						 || (mSchedColorBlockArray[i].scheduleBlock.finishHour == hournum
						 	&& mSchedColorBlockArray[i].scheduleBlock.finishMinute <= minutes)) {
					 mTPD_startTime.updateTime(
							 mSchedColorBlockArray[i].scheduleBlock.initHour,
							 mSchedColorBlockArray[i].scheduleBlock.initMinute);
					 mAlertBox.setTitle(R.string.time_error);
					 mAlertBox.setMessage(R.string.time_not_valid);
					 mAlertBox.show();
					 return;
				 }
				 
				 // Check that there is enough space left
				 int codeHour_total_min_qs = (hournum * 60 + minutes) / 15;
				 if (codeHour_total_min_qs < i) {
					 mTPD_startTime.updateTime(
							 mSchedColorBlockArray[i].scheduleBlock.initHour,
							 mSchedColorBlockArray[i].scheduleBlock.initMinute);
					 mAlertBox.setTitle(R.string.time_error);
					 mAlertBox.setMessage(R.string.time_not_valid);
					 mAlertBox.show();
					 return;
				 }
				 mSchedColorBlockArray[i].scheduleBlock.setInitTime(hournum, minutes);
				 
				 mStartHour = hournum;
				 mStartMin = minutes;
				 
				 // Walks left from the block before the edited one, stopping at the first block
				 // that needed no change.
				 for (i--; i >= 0; i--) {
					 if (!moveToLeft(i)) {
						 break;
					 }
				 }
				 
				 updateDisplay(mStartHour, mStartMin, mTVstartTime);
				 drawBlockBar();
		 }
	};

	/**
	 * Mirror of the start listener for the selected block's finish, where a picker time of 00:00
	 * means 24:00, the end of the day. The finish must come after the block's start. Enough
	 * quarter-hours must also remain before 24:00 for each defined block to its right. An accepted
	 * finish then pushes those blocks through moveToRigth.
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			 @Override
			 public void onTimeSet(TimePicker view, int hournum, int minutes) {
				 
				 int i = getCurrentBlockID();
				 
				 if (hournum == 0 && minutes == 0)
					hournum = 24; 
				 
				 // Check that the time is valid
				 if (mSchedColorBlockArray[i].scheduleBlock.initHour > hournum
						 || (mSchedColorBlockArray[i].scheduleBlock.initHour == hournum
						 	&& mSchedColorBlockArray[i].scheduleBlock.initMinute >= minutes)) {
					 // A finish hour of 24 is handed to the picker as 0, which its hour range
					 // accepts.
					 int finishHour = mSchedColorBlockArray[i].scheduleBlock.finishHour;
					 mTPD_endTime.updateTime(
							 finishHour == 24 ? 0 : finishHour,
							 mSchedColorBlockArray[i].scheduleBlock.finishMinute);
					 mAlertBox.setTitle(R.string.time_error);
					 mAlertBox.setMessage(R.string.time_not_valid);
					 mAlertBox.show();
					 return;
				 }
				 
				 // Blocks to the right are counted only up to the first undefined slot.
				 int blockNumber = getNumberOfDefinedBlocks();
				 
				 // Check that there is enought space on rigth
				 int codeHour_total_min_qs = ((24 - hournum) * 60 - minutes) / 15;
				 if (codeHour_total_min_qs < blockNumber - (i + 1)) {
					 int finishHour = mSchedColorBlockArray[i].scheduleBlock.finishHour;
					 mTPD_endTime.updateTime(
							 finishHour == 24 ? 0 : finishHour,
							 mSchedColorBlockArray[i].scheduleBlock.finishMinute);
					 mAlertBox.setTitle(R.string.time_error);
					 mAlertBox.setMessage(R.string.time_not_valid);
					 mAlertBox.show();
					 return;
				 }
				 
				 mSchedColorBlockArray[i].scheduleBlock.setFinishTime(hournum, minutes);
				 
				 mEndHour = hournum;
				 mEndMin = minutes;
				 
				 // Walks right up to the last defined block, stopping at the first one that needed
				 // no change.
				 for (i++; i < blockNumber; i++) {
					 if (!moveToRigth(i)) {
						 break;
					 }
				 }
				 
				 updateDisplay(mEndHour, mEndMin, mTVendTime);
				 drawBlockBar();
		 }
	};
}
