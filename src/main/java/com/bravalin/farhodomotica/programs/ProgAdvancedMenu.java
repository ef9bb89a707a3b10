/*
 * Lets the user build one day's schedule of up to six consecutive time blocks, each with a start
 * time, a finish time and an instruction, and returns it to the caller. onCreate reads the module
 * type, day and zone extras. setup then binds the views and fills the blocks, either from the
 * stored day row (checkInitialState, then setCurrentState) or from a one-block default. Two
 * parallel six-slot arrays hold the state: mChkBlockList, whose single checked box marks the block
 * being edited, and mSchedColorBlockArray, whose leading defined entries form the schedule. The
 * plus and minus buttons, the two time pickers and the instruction editor all act on the checked
 * block, and time changes cascade to its neighbours. Save stores the blocks in LastProgramBlock
 * and finishes with them as result extras.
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
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

/** Menu class for the "Advanced" configuration mode for time-based programs
 *
 * 	Contains all the logic to setup, dynamically re-adjust data and save the
 * 	"Advanced" mode for time-based programs.
 *
 */

public class ProgAdvancedMenu  extends Activity {
	/**
	 * Ids passed to showDialog by the start and end time fields; onCreateDialog maps each one to
	 * its prebuilt picker.
	 */
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;
	private static final String LOG_TAG = "ProgAdvancedMenu";

	private BravalinApplication mApplication = null;
	
	private Zone mZone;
	
	// Buttons
	private Button mBloadLastProgram;
	/**
	 * Selector boxes, where index i selects mSchedColorBlockArray[i]. Enabled boxes mark the
	 * blocks that exist, and at most one is checked, which getCurrentBlockID reads as the block
	 * being edited.
	 */
	private CheckedTextView[] mChkBlockList = new CheckedTextView[6];
	private Button mBplus;	
	private Button mBless;	
	private TextView mTVdayName;
	private TextView mTVstartTime;
	private TextView mTVendTime;
	private TextView mTVinstruction;
	private TextView mTVheatingLeyend;
	private LinearLayout mLLdefaultLegend;
	private Button mBsave;
	
	/**
	 * Instruction given to new blocks. setDefaultInstruction chooses it from the module type and
	 * mUnits, and it must be set before referenceViews builds the blocks.
	 */
	private int mDefaultInstruction;
	private float mHourWidth;			// pixel width for one hour to draw
	/**
	 * Pixels per minute, equal to mHourWidth / 60. Together with mHourWidth it converts a time of
	 * day into an offset on the block bar.
	 */
	private float m1MinuteWidth;
	private int mStrokeMargin_px;		// stroke margin in pixels to draw
	private int mStartHour;	    		// Hour that the program starts 	
	private int mStartMin; 				// Minute that the program starts
	private int mEndHour;				// Hour that the program finishes	
	private int mEndMin;				// Minute that the program finishes
	/**
	 * True when no block exists and every box is disabled; plus then creates block 0, and minus
	 * does nothing.
	 */
	private boolean mAllDisabled;
	/**
	 * True when all six blocks exist, so plus does nothing; minus clears it.
	 */
	private boolean mAllEnabled;
	/**
	 * One builder reused for every time error; its title and message are set again before each
	 * show.
	 */
	private AlertDialog.Builder mAlertBox;
	private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[6];		// array of all the ScheduleColorBlock objects 
	
	/**
	 * Module type extra. The values 199, 200, 201 and 202 select different tables, defaults,
	 * limits and instruction editors below.
	 */
	private int mModuleType;
	/**
	 * Day of week extra, 0 for Monday to 6 for Sunday. A negative value skips the database lookup
	 * in checkInitialState and leaves the day label unset.
	 */
	private int mDay;
	/**
	 * Id of the stored program row for this zone. checkInitialState sets it, and setCurrentState
	 * uses it to find the day row.
	 */
	private int mProgramID;
	/**
	 * Heating units preference, read only for module type 199. The values 36 or 136 switch the
	 * default instruction to 41 and the legend to 41 ºF.
	 */
	private int mUnits;
	
	/**
	 * Pickers created once in onCreate and handed out by onCreateDialog. updateDisplayAndTime and
	 * the listeners keep their values in step with the selected block.
	 */
	private TimePickerDialog mTPD_startTime;
	private TimePickerDialog mTPD_endTime;
	
	/**
	 * getExtras must run before setup, which needs the module type, day and zone. The pickers are
	 * built after setup so they open on the times of the initial block.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_advanced_menu);

		mApplication = (BravalinApplication) this.getApplication();
		
		createAlertBox();
		getExtras();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		TextView tvTitle = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, tvTitle);		
		
		setup();		
		mTPD_startTime = new TimePickerDialog(this, mStartTimeSetListener, mStartHour, mStartMin, true);
		// For module type 202 the end picker opens at 23:59 rather than at the block's end, and
		// mEndHour/mEndMin are overwritten with that time.
		if(mModuleType == 202) {
			mEndHour = 23;
			mEndMin = 59;
		}
		// TimePicker hours run from 0 to 23, so an end of 24:00 is handed to the picker as 0:00;
		// the end listener reads 0:00 back as 24:00.
		if(mEndHour == 24) {
			mEndHour = 0;
			mEndMin = 0;
		}
		mTPD_endTime = new TimePickerDialog(this, mEndTimeSetListener, mEndHour, mEndMin, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the app returns from the background, the task is restarted with MainActivity at its
		// root instead of resuming this screen.
		if(MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
		} 
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the instruction editor started from the instruction field. Its result
		// goes to whichever block is checked now, or block 0 if none is. A missing Instruction
		// extra reads as -1 and is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:	
				int currentBlockID = getCurrentBlockID();
				int instruction = data.getIntExtra("Instruction", -1);
				
				if(instruction == -1) {
					return;
				}
				// Leyend for the block color has to be updated
				mSchedColorBlockArray[currentBlockID].getScheduleBlock().instruction = instruction;
				updateInstructionText(mSchedColorBlockArray[currentBlockID]);
				
			break;
			default:
			break;

			}
		}  	  
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time each id is shown and reuses the same dialog
		// afterwards. For that reason the pickers are kept current through updateTime instead of
		// being rebuilt.
		switch (id) {
		case START_TIME_DIALOG_ID:        		
			return mTPD_startTime;
		case END_TIME_DIALOG_ID:        		
			return mTPD_endTime;
		}
		return null;
	}
		
	/** Check if there is anything to be loaded as current program from the databases
	 * 
	 * This function is used only at the begin of this view, to determine the state of
	 * the database for the current zone and day and assess the best initial state for
	 * the menu
	 *  
	 * @return
	 * true if a stored program for the current zone and day can be loaded
	 */
	private boolean checkInitialState() {
		// Returns true only when the program row is active and, in addition, the day is not
		// associated (module type 201) or a day row exists (other types). Module type 200 uses
		// ProgramLoad, ProgramLoadDayDB and the ...Load columns; all other types use Program and
		// ProgramDayDB.
		if(mDay < 0){
			return false;
		}
		int zoneCode = mZone.getCode();
		
		String whereClausule;
		String programTable = "Program";
		String programDayTable = "ProgramDayDB";
		if(mModuleType == 200) {
			programTable = "ProgramLoad";
			whereClausule = "programType=" + mModuleType + " AND associatedZoneLoad=" + zoneCode;
		} else {
			whereClausule = "programType=" + mModuleType + " AND associatedZone=" + zoneCode;
		}
		
		Cursor cursor = null;
		try {
			String[] columnsToGet = new String[]{"id", "status"};
			// Sorting by column 1 (id) ascending makes the lowest id win when several rows match
			// the type and zone.
			cursor = mApplication.getDb().query(programTable, columnsToGet, whereClausule, null, null, null, "1 ASC");
			if(cursor.moveToFirst()) {
				// Program exists in programTable. Get program ID for the current program
				mProgramID = cursor.getInt(0);				
				int status = cursor.getInt(1);
				// Status 0 deletes every program row for this type and zone, but only the day row
				// of the first one found, and then asks for the default state.
				if(status == 0) {
					// Status 0: the stored program is removed together with its day row
					mApplication.getDb().delete(programTable, whereClausule, null);	
					if(mModuleType == 200) {
						whereClausule = "associatedProgramLoad=" + mProgramID + " AND dayOfWeek=" + mDay;
						programDayTable = "ProgramLoadDayDB";
					} else {
						whereClausule = "associatedProgram=" + mProgramID + " AND dayOfWeek=" + mDay;					
					}
					mApplication.getDb().delete(programDayTable, whereClausule, null);
					return false;
				} 
				
				// Otherwise tries to load the day program. 
				if(mModuleType == 201) {
					// First checks if selected day is configured as "Associated to weekday" 
					// If True, does not display day program
					boolean isAssociation = Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay);
					// For module type 201 the day row is not checked here. A day that is not
					// associated returns true, and setCurrentState then decides whether anything
					// loads.
					if(isAssociation) {
						if(cursor!= null && !cursor.isClosed()) {cursor.close();}
						return false;		// current day is associated. Init default.
					}
				} else {
					// Checks whether the day row exists
					if(mModuleType == 200) {
						whereClausule = "associatedProgramLoad=" + mProgramID + " AND dayOfWeek=" + mDay;
						programDayTable = "ProgramLoadDayDB";
					} else {
						whereClausule = "associatedProgram=" + mProgramID + " AND dayOfWeek=" + mDay;					
					}
					
					// The first cursor is closed before the variable is reused; the finally block
					// closes only the cursor held last.
					cursor.close();
					cursor = mApplication.getDb().query(programDayTable, null, whereClausule, null, null, null, null);
					
					// An active program with no row for this day is treated as stale, so the
					// program row for this type and zone is deleted as well.
					if(!cursor.moveToFirst()) {
						// Program exists, but no blocks for current day in DB
						mApplication.getDb().delete(programDayTable, whereClausule, null);
						if(mModuleType == 200) {
							whereClausule = "programType=" + mModuleType + " AND associatedZoneLoad=" + zoneCode;
							programTable = "ProgramLoad";
						} else {
							whereClausule = "programType=" + mModuleType + " AND associatedZone=" + zoneCode;
							programTable = "Program";
						}
						mApplication.getDb().delete(programTable, whereClausule, null);
						return false;			// program row exists but no schedule loaded. Init default
					}
				}				
			} else {
				return false;  // No program for the current zone and day in DB. Init default
			}
		} catch(Exception ex) {
			// Any database error falls back to the default state.
			ex.printStackTrace();
			return false;
		} finally {
			if(cursor!= null && !cursor.isClosed()) {
				cursor.close();		 
			}
		}

		return true;
	}		
	
	/**
	 * Not cancelable, so an error stays on screen until OK is pressed; the OK listener does
	 * nothing beyond letting the dialog close.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setCancelable(false);	
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}});
	}		
	
	/** Set default initial state for ProgAdvancedMenu class
	 * Only the first block is defined, starting at 0:00h, with the default instruction.
	 * 
	 * The end time depends on the program module
	 */
		
	private void defaultInitialState() {
		
		// Default values of first block to show
		if(mModuleType == 202) {
			// For module type 202 the single block ends at mEndHour:mEndMin, which setup set to
			// 24:00, so it covers the whole day. Other types get 0:00 to 1:00.
			mStartHour = 0;
			mStartMin = 0;
			this.updateDisplay(mStartHour, mStartMin, mTVstartTime);
			this.updateDisplay(mEndHour, mEndMin, mTVendTime);				
		} else {
			mStartHour = 0;
			mStartMin = 0;
			this.updateDisplay(mStartHour, mStartMin, mTVstartTime);
			mEndHour = 1;
			mEndMin = 0;
			this.updateDisplay(mEndHour, mEndMin, mTVendTime);
		}			
		// Blocks 1 to 5 become undefined, so drawBlockBar and save skip them; block 0 is given
		// only its times and a flag here.
		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);
		mSchedColorBlockArray[5].setDefined(false);

		mSchedColorBlockArray[0].getScheduleBlock().setValues(mStartHour, mStartMin, mEndHour, mEndMin, true);
		updateInstructionText(mSchedColorBlockArray[0]);
		
		drawBlockBar();
		// Box 0 ends up enabled and checked and every other box disabled, matching the single
		// defined block.
		disableBlocks(true);
	}
	
	/** Function to enable/disable the block checkboxes
	 * 
	 * All blocks except the first one are unchecked and disabled
	 * @param
	 * boolean enable : if True, the first block is enabled and checked.
	 */
	void disableBlocks(boolean enable) {
		// Box 0 follows the flag. Boxes 1 to 5 are always unchecked and disabled, so callers must
		// re-enable any further blocks themselves.
		if(enable) {
			mChkBlockList[0].setEnabled(true);
			mChkBlockList[0].setChecked(true);
		}else {
			mChkBlockList[0].setEnabled(false);
			mChkBlockList[0].setChecked(false);
		}

		for(int i=1;i<6;i++) {
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}	
	
	/** Function to draw/update the current blockbar according to available blocks
	 * 
	 * Finds out the current defined blocks and sets their widths and margins dinamically.
	 */
	private void drawBlockBar() {
		// Each defined block's image is placed through layout params: left margin equals the start
		// offset and width equals the duration, both in pixels from mHourWidth and m1MinuteWidth.
		// Undefined blocks are left untouched.
		int margin;
		int hours;
		int minutes;
		boolean isLastBlock = true;
		
		// The loop walks from block 5 down, so the first defined block it meets (the latest in the
		// day) gets the exact width, and every earlier block is drawn one pixel wider.
		for(int i=6 - 1; i>= 0 ; i--) {
			if(mSchedColorBlockArray[i].isDefined()) {			  
				hours = mSchedColorBlockArray[i].getScheduleBlock().finishHour - mSchedColorBlockArray[i].getScheduleBlock().initHour;
				minutes = mSchedColorBlockArray[i].getScheduleBlock().finishMinute - mSchedColorBlockArray[i].getScheduleBlock().initMinute;
				// Borrow an hour when the minutes underflow: 8:45 to 10:15 gives 2 h and -30 min,
				// which becomes 1 h 30 min.
				if(minutes < 0) {
					minutes += 60;
					hours--;
				}
				// At density 2, mHourWidth is 550/24 ≈ 22.92 px and one minute ≈ 0.382 px. A start
				// of 8:45 gives (int)(183.33 + 17.19) = 200 px, and the 1 h 30 min above gives a
				// width of (int)34.38 = 34 px.
				margin = (int) (mSchedColorBlockArray[i].getScheduleBlock().initHour * mHourWidth + mSchedColorBlockArray[i].getScheduleBlock().initMinute * m1MinuteWidth);

				if(isLastBlock) {
					RelativeLayout.LayoutParams paramsColor = new RelativeLayout.LayoutParams(
							(int) (mHourWidth * hours + m1MinuteWidth * minutes),
							RelativeLayout.LayoutParams.MATCH_PARENT); 
					
					paramsColor.setMargins(margin+1, mStrokeMargin_px, 0, mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(paramsColor);	
					
					isLastBlock = false;
				} else { 
					RelativeLayout.LayoutParams paramsColor = new RelativeLayout.LayoutParams(
							(int) (mHourWidth * hours + m1MinuteWidth * minutes) + 1,
							RelativeLayout.LayoutParams.MATCH_PARENT);
										
					paramsColor.setMargins(margin+1, mStrokeMargin_px, 0, mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(paramsColor);					
				}								
			}
		}		
	}
	
	/**
	 * Any value other than 0 to 5, including 6, shows Sunday.
	 */
	private String getDayString(int day) {
		switch(day) {
		case 0: return getString(R.string.monday);
		case 1: return getString(R.string.tuesday);
		case 2: return getString(R.string.wednesday);
		case 3: return getString(R.string.thursday);
		case 4: return getString(R.string.friday);
		case 5: return getString(R.string.saturday);
		default: return getString(R.string.sunday);
		}		
	}
	
 	/** Set extras according to the caller activity
 	 * 
 	 * Get
 	 * - Integer Module Type (heating, lighting, load...)
 	 * - Integer number of the day of the week [0 (monday), 1 (tuesday),..., 6(Sunday)]
 	 * Zone class
 	 */
	private void getExtras() {
		// If the ModuleType or Day extra is missing, it reads as the sentinel -1 or -5 and the
		// activity finishes. A missing zone stays null, and setup then shows the default state.
		Intent i = getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		mDay = i.getIntExtra("Day", -5);
		
		mZone = (Zone) i.getSerializableExtra("zones");
		
		if(mModuleType == -1 || mDay == -5 ) {
			finish();
		}
	}	
	
	/** Retrieves the current ID-block that should be affected.
	 * 
	 * Find out which checkbox is currently checked
	 * 
	 * @return
	 * int ID of the currently checked block
	 */
	private int getCurrentBlockID() {
		// Returns the first checked box. With none checked, for example after minus removed every
		// block, block 0 is returned.
		for(int i=0;i<6;i++) {
			if(mChkBlockList[i].isChecked()) {
				return i;
			}
		}
		return 0;
	}
	
	/** Get number of available blocks
	 * 
	 * @return
	 * int that represents the number of available (established) blocks for the adjust
	 */
	private int getNumberOfDefinedBlocks() {
		// Counts defined blocks from index 0 up to the first undefined one. It therefore relies on
		// defined blocks being contiguous from 0, which plus and minus keep by adding and removing
		// only at the end.
		int i = 0;
		while(i < 6 && mSchedColorBlockArray[i].isDefined()) {
			i++;
		}
		
		return i;		
	}
	
	/** Move finish time of block ID to the initial time of the next block ID,
	 * only if different
	 * 
	 * @param 
	 * int blockID : ID of the block to apply the process
	 * 
	 * @return
	 * BOOL: True if done, false otherwise
	 */
	private boolean moveToLeft(int blockID) {
		// Needs blockID + 1 ≤ 5. ScheduleBlock.timeDiff compares the next block's start with this
		// block's finish; a result of 0 or more leaves the block alone and returns false, which
		// stops the callers' leftward cascade. Otherwise the finish is pulled to the next start.
		// If timeDiff of that point against this block's start is then 0 or less,
		// setMinimumInitTime resets the start.
		int h = mSchedColorBlockArray[blockID+1].getScheduleBlock().initHour;
		int m = mSchedColorBlockArray[blockID+1].getScheduleBlock().initMinute;
		
		int numMin = ScheduleBlock.timeDiff(h, m, mSchedColorBlockArray[blockID].getScheduleBlock().finishHour, mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute);
	    if(numMin >= 0) {
	    	return false;
	    }
	    mSchedColorBlockArray[blockID].getScheduleBlock().setFinishTime(h, m);
	    
	    numMin = ScheduleBlock.timeDiff(h, m, mSchedColorBlockArray[blockID].getScheduleBlock().initHour, mSchedColorBlockArray[blockID].getScheduleBlock().initMinute);	    
	    if(numMin <= 0) {
	    	mSchedColorBlockArray[blockID].getScheduleBlock().setMinimumInitTime();	    	
	    }
	    
		return true;
	}
	
	
	/** Move the initial time of block ID to the finish time of the previous block ID,
	 * only if different
	 * 
	 * @param 
	 * int blockID : ID of the block to apply the process
	 * @return
	 * BOOL: True if done, false otherwise
	 */
	private boolean moveToRigth(int blockID) {
		// Needs blockID ≥ 1. timeDiff compares the previous block's finish with this block's
		// start; a result of 0 or less returns false and ends the end listener's rightward
		// cascade. Otherwise the start is pushed to the previous finish. If timeDiff against this
		// block's finish is then 0 or more, setMinimumFinishTime resets the finish.
		int h = mSchedColorBlockArray[blockID-1].getScheduleBlock().finishHour;
		int m = mSchedColorBlockArray[blockID-1].getScheduleBlock().finishMinute;
		
		int numMin = ScheduleBlock.timeDiff(h, m, mSchedColorBlockArray[blockID].getScheduleBlock().initHour, mSchedColorBlockArray[blockID].getScheduleBlock().initMinute);
	    if(numMin <= 0) {
	    	return false;
	    }
	    mSchedColorBlockArray[blockID].getScheduleBlock().setInitTime(h, m);
	    numMin = ScheduleBlock.timeDiff(h, m, mSchedColorBlockArray[blockID].getScheduleBlock().finishHour, mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute);
	    
	    if(numMin >= 0) {
	    	mSchedColorBlockArray[blockID].getScheduleBlock().setMinimumFinishTime();
	    }
	    
		return true;
	}		
		
	/**
	 * Must run after getExtras and setDefaultInstruction, because each ScheduleBlock is built with
	 * the module type and the default instruction. Array index, block id and checkbox index are
	 * the same number here, and save relies on this to place its commas.
	 */
	private void referenceViews() {
		mBloadLastProgram = (Button) findViewById(R.id.b_load_last_program);
		
		mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1);
		mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2);
		mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3);
		mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4);
		mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5);
		mChkBlockList[5] = (CheckedTextView) findViewById(R.id.chktv6);

		mBplus = (Button) findViewById(R.id.b_prog_adv_menu_plus);
		mBless = (Button) findViewById(R.id.b_prog_adv_menu_less);
		mTVdayName = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);
		mTVstartTime = (TextView) findViewById(R.id.tv_prog_adv_start_time);
		mTVendTime = (TextView) findViewById(R.id.tv_prog_adv_end_time);
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_adv_instruction);	
		mTVheatingLeyend = (TextView)  findViewById(R.id.tv_temp_def_value);
		mLLdefaultLegend = (LinearLayout) findViewById(R.id.ll_prog_adv_bottom_default_legend);
		mBsave = (Button) findViewById(R.id.b_prog_adv_save);
		
// COLOR BLOCKS REFERENCES
		mSchedColorBlockArray[0] = new ScheduleColorBlock(new ScheduleBlock(0, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_color_block1), (LinearLayout) findViewById(R.id.ll_prog_block1), (TextView) findViewById(R.id.tv_prog_block_legend1));
		mSchedColorBlockArray[1] = new ScheduleColorBlock(new ScheduleBlock(1, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_color_block2), (LinearLayout) findViewById(R.id.ll_prog_block2), (TextView) findViewById(R.id.tv_prog_block_legend2));
		mSchedColorBlockArray[2] = new ScheduleColorBlock(new ScheduleBlock(2, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_color_block3), (LinearLayout) findViewById(R.id.ll_prog_block3), (TextView) findViewById(R.id.tv_prog_block_legend3));
		mSchedColorBlockArray[3] = new ScheduleColorBlock(new ScheduleBlock(3, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_color_block4), (LinearLayout) findViewById(R.id.ll_prog_block4), (TextView) findViewById(R.id.tv_prog_block_legend4));
		mSchedColorBlockArray[4] = new ScheduleColorBlock(new ScheduleBlock(4, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_color_block5), (LinearLayout) findViewById(R.id.ll_prog_block5), (TextView) findViewById(R.id.tv_prog_block_legend5));	
		mSchedColorBlockArray[5] = new ScheduleColorBlock(new ScheduleBlock(5, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_color_block6), (LinearLayout) findViewById(R.id.ll_prog_block6), (TextView) findViewById(R.id.tv_prog_block_legend6));	
				
		mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);		
	}	
	
	/**
	 * Listeners read mModuleType, both arrays and the pickers at click time. The pickers only need
	 * to exist by the first click, not when this runs.
	 */
	private void setButtonsActions() {
		// Restores the blocks last saved for this module type from LastProgramBlock, whose 18
		// columns hold a command, init and finish triplet for each of blocks 1 to 6.
		mBloadLastProgram.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View arg0) {
				
				Cursor cursor = null;
				try {
					String[] columnsToGet = new String[]{
							 "block1Command",
							 "block1Init",
							 "block1Finish",
							 "block2Command",
							 "block2Init",
							 "block2Finish",
							 "block3Command",
							 "block3Init",
							 "block3Finish",
							 "block4Command",
							 "block4Init",
							 "block4Finish",
							 "block5Command",
							 "block5Init",
							 "block5Finish",
							 "block6Command",
							 "block6Init",
							 "block6Finish"
							};
			
					String whereClausule = "programType=" + mModuleType;
					cursor = mApplication.getDb().query("LastProgramBlock", columnsToGet, whereClausule, null, null, null, "1 ASC");
					
					
					if(cursor.moveToFirst()) {
						// For module type 201, a saved first block running from 0 to 24*60, or
						// from 0 to 0, is not loaded, and the current schedule stays.
						if(mModuleType == 201) {
							int initTimeToLook = cursor.getInt(1);
							int endTimeToLook = cursor.getInt(2);
							
							if(initTimeToLook == 0 && ((endTimeToLook == 24*60) || endTimeToLook == 0)) {
								return;
							}							
						}
						
						int index;
						for(index = 0; index<6;index++) {
							int columnNum = index*3;
							int commandToChange = cursor.getInt(columnNum);
							
							// Save writes -1 as the command of undefined blocks, so the first
							// negative command ends the list. For example, commands 5, 5, -1 load
							// blocks 0 and 1.
							if(commandToChange >= 0) {
								mSchedColorBlockArray[index].getScheduleBlock().setValuesFromDB(commandToChange,
																							cursor.getInt(columnNum+1),
																					  		cursor.getInt(columnNum+2));
								mChkBlockList[index].setEnabled(true);
								mSchedColorBlockArray[index].setDefined(true);
								updateInstructionText(mSchedColorBlockArray[index]);
							} else {
								break;
							}
						}
						
						// Blocks after the loaded ones are dropped so that the defined set stays
						// contiguous from 0.
						for(int j=index;j<6;j++) {
							mChkBlockList[j].setChecked(false);
							mChkBlockList[j].setEnabled(false);
							mSchedColorBlockArray[j].setDefined(false);
						}
						
						// With no usable block, everything is cleared and disabled, the same as
						// after minus removes the last block.
						if(index == 0) {
							mAllDisabled = true;
							// All blocks disabled
							mTVstartTime.setEnabled(false);
							mTVstartTime.setText("");
							mTVendTime.setEnabled(false);
							mTVendTime.setText("");
							mTVinstruction.setEnabled(false);
							mTVinstruction.setText("");
							disableBlocks(false);
						} else {
							// First block defined
							mAllDisabled = false;
							// When all six blocks are loaded, plus has nothing left to add.
							mAllEnabled = (index == 6);
							mTVstartTime.setEnabled(true);
							mTVendTime.setEnabled(true);
							mTVinstruction.setEnabled(true);
							mChkBlockList[0].setEnabled(true);
							// Block 0 becomes the selected block, and its times and instruction
							// are shown.
							setCheckedState(0);
							mStartHour = mSchedColorBlockArray[0].getScheduleBlock().initHour;
							mStartMin = mSchedColorBlockArray[0].getScheduleBlock().initMinute;
							mEndHour = mSchedColorBlockArray[0].getScheduleBlock().finishHour;
							mEndMin = mSchedColorBlockArray[0].getScheduleBlock().finishMinute;
							updateDisplay(mStartHour, mStartMin, mTVstartTime);
							updateDisplay(mEndHour, mEndMin, mTVendTime);
							updateInstructionText(mSchedColorBlockArray[0]);
						}
						drawBlockBar();					
					}
				} catch(Exception ex) {
					ex.printStackTrace();
					
				} finally {
					if(cursor!= null && !cursor.isClosed()) {
						cursor.close();		 
					}
				}
			}
		});
		
		// Adds one block after the last defined one and selects it; does nothing once all six
		// exist.
		mBplus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				if(mAllDisabled) {
					// No block defined: enable the first one
					mChkBlockList[0].setEnabled(true);
					mChkBlockList[0].setChecked(true);
					mTVstartTime.setEnabled(true);
					mTVendTime.setEnabled(true);
					mTVinstruction.setEnabled(true);
					
					// The first block covers the whole day for module type 202 and 0:00 to 1:00
					// otherwise, in both cases with the default instruction.
					if(mModuleType == 202) {
						mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 24, 0, true);
						updateDisplayAndTime(0, 0, 24, 0);
						updateInstructionText(mSchedColorBlockArray[0]);
					} else {
						mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
						updateDisplayAndTime(0, 0, 1, 0);
						updateInstructionText(mSchedColorBlockArray[0]);
					}
					
					mSchedColorBlockArray[0].setDefined(true);
					drawBlockBar();
					
					mAllDisabled = false;
					return;	
				}
				
				if(mAllEnabled) {
					return;	// No more blocks available
				}
						
				// Every box up to the first disabled one is unchecked, and that disabled box
				// becomes the new, checked block. Boxes after it are already unchecked.
				for(int i=0;i<6;i++) {
					mChkBlockList[i].setChecked(false);
					if(!mChkBlockList[i].isEnabled()) {
						mChkBlockList[i].setEnabled(true);
						mChkBlockList[i].setChecked(true);
						mSchedColorBlockArray[i].setDefined(true);
						
						if(mModuleType == 202) {
							// For module type 202 the new block takes 23:00 to 24:00, and earlier
							// blocks are pulled leftwards by moveToLeft until it leaves one
							// unchanged.
							mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
														  
							for(int j=i-1; j>=0; j--) {
								if(!moveToLeft(j)) {
									break;
								}
							}
						} else {
							int h = mSchedColorBlockArray[i-1].getScheduleBlock().finishHour;
							int m = mSchedColorBlockArray[i-1].getScheduleBlock().finishMinute;
							// If the previous block ends in hour 23 or 24, there is no room for a
							// full hour after it, so the new block takes 23:00 to 24:00 and
							// earlier blocks are pulled in. Otherwise the new block starts at the
							// previous finish and lasts one hour, so 14:30 gives 14:30 to 15:30.
							if(h == 23 || h==24) {
								mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
								for(int j=i-1; j>=0; j--) {
									if(!moveToLeft(j)) {
										break;
									}
								}
							} else {
								mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, h, m, h+1, m, true);								
							}
						}
						
						updateDisplayAndTime(mSchedColorBlockArray[i]);
						updateInstructionText(mSchedColorBlockArray[i]);
						drawBlockBar();						

						// Block 5 was the last free slot.
						if(i==6-1) {
							mAllEnabled = true;
						}
						break;
					}					
				}
			}
		});

		// Removes the last enabled block; does nothing when no block exists.
		mBless.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mAllDisabled) { 
					return;
				}
				
				// After any removal, a slot is free again.
				mAllEnabled = false;
				
				for(int i=6-1;i>=0;i--) {
					if(mChkBlockList[i].isEnabled()) {
						mChkBlockList[i].setEnabled(false);
						mChkBlockList[i].setChecked(false);
						mSchedColorBlockArray[i].setDefined(false);
						
						// Removing block 0 leaves no block, so the time and instruction fields are
						// cleared and disabled until plus runs.
						if(i==0) {
							// All blocks removed
							mAllDisabled = true;
							mTVstartTime.setEnabled(false);
							mTVstartTime.setText("");
							mTVendTime.setEnabled(false);
							mTVendTime.setText("");
							mTVinstruction.setEnabled(false);
							mTVinstruction.setText("");
							break;
						}
						
						// For module type 202 the new last block is stretched to 24:00 so the day
						// stays covered to midnight; other types keep its finish.
						if(mModuleType == 202) {
							mSchedColorBlockArray[i-1].getScheduleBlock().setFinishTime(24, 0);
							
							updateDisplayAndTime(mSchedColorBlockArray[i-1]);
							updateInstructionText(mSchedColorBlockArray[i-1]);							
						} else {
							updateDisplayAndTime(mSchedColorBlockArray[i-1]);
							updateInstructionText(mSchedColorBlockArray[i-1]);
						}
						
						drawBlockBar();
						// The new last block becomes the selected one.
						setCheckedState(i-1);
						break;
					}					
				}
			}
		});		
	
		// Block buttons
		mChkBlockList[0].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				ScheduleColorBlock bl = mSchedColorBlockArray[0];
				// The checked state is changed here only through setCheckedState, so isChecked
				// tells whether this block is already selected. Tapping the selected block does
				// nothing; tapping another block selects it and loads its times into the fields
				// and pickers.
				if(!mChkBlockList[0].isChecked()) {
					setCheckedState(0);
					updateDisplayAndTime(bl);
					updateInstructionText(bl);
				}			
			}
		});
		
		// The handlers for blocks 1 to 5 repeat block 0's handler, each with its own index.
		mChkBlockList[1].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				ScheduleColorBlock bl = mSchedColorBlockArray[1];
				if(!mChkBlockList[1].isChecked()) {
					setCheckedState(1);
					updateDisplayAndTime(bl);
					updateInstructionText(bl);
				}					
			}
		});	
		
		mChkBlockList[2].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				ScheduleColorBlock bl = mSchedColorBlockArray[2];
				if(!mChkBlockList[2].isChecked()) {
					setCheckedState(2);
					updateDisplayAndTime(bl);
					updateInstructionText(bl);
				}					
			}
		});
		mChkBlockList[3].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				ScheduleColorBlock bl = mSchedColorBlockArray[3];
				if(!mChkBlockList[3].isChecked()) {
					setCheckedState(3);
					updateDisplayAndTime(bl);
					updateInstructionText(bl);
				}					
			}
		});
		mChkBlockList[4].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				ScheduleColorBlock bl = mSchedColorBlockArray[4];
				if(!mChkBlockList[4].isChecked()) {
					setCheckedState(4);
					updateDisplayAndTime(bl);
					updateInstructionText(bl);
				}					
			}
		});
		mChkBlockList[5].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				ScheduleColorBlock bl = mSchedColorBlockArray[5];
				if(!mChkBlockList[5].isChecked()) {
					setCheckedState(5);
					updateDisplayAndTime(bl);
					updateInstructionText(bl);
				}					
			}
		});
		
		// Time clicks start and validation
		mTVstartTime.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// showDialog with this id gets mTPD_startTime from onCreateDialog, and the picked
				// time arrives in mStartTimeSetListener.
				showDialog(START_TIME_DIALOG_ID);
			}
		});
	
		// Time clicks and validation
		mTVendTime.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});
		
		// Instruction click
		mTVinstruction.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {

				Intent intent;
				
				// The editor depends on the module type: 199 and 200 each have their own editor,
				// and all other types share one that also receives the module type. The editor
				// gets the selected block's instruction and replies to onActivityResult under
				// request code 1.
				switch(mModuleType) {
					case 199: 
					{
						intent = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuTemp.class);
					}
					break;
					case 200: 
					{
						intent = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuLoad.class);
					}	
					break;				
					default:
					{
						intent = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuPercentage.class);
						intent.putExtra("ModuleType", mModuleType);						
					} 
					break;
				}
				
				intent.putExtra("Instruction", mSchedColorBlockArray[getCurrentBlockID()].getScheduleBlock().instruction);
				startActivityForResult(intent, 1);				
			}
		});	
				
		// SAVE BUTTON
		mBsave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Saves the current parameters in the Database and comes back to program selection menu
				
				//Deletes the last data for the current program
				mApplication.getDb().delete("LastProgramBlock", "programType=" + mModuleType, null);					
				
				// Builds the VALUES list: for each block either command,init,finish or -1,-1,-1,
				// with a comma before every block whose id is not 0, then the module type and the
				// closing parenthesis. With only block 0 defined, it reads that block's triplet,
				// then five -1,-1,-1 groups, then the module type.
				String bla = "";
				int i=0;
				for(ScheduleColorBlock block:mSchedColorBlockArray) {
					if(block.getId() != 0) {
						bla += ",";
					}
					
					if(!block.isDefined()) {
						// A negative value is written at first field, which is instruction type command
						bla += "-1,-1,-1";
						continue;
					}
					
					// scheduleBlock values.
					bla += block.getScheduleBlock().instruction + ","+
						   block.getScheduleBlock().getInitTime() + "," +
						   block.getScheduleBlock().getFinishTime();	
					
				}		
				
				bla += "," + mModuleType + ")";				
				
				// Inserting new values 
				String query = "INSERT INTO LastProgramBlock ("+
				   		   "block1Command, " + 
						   "block1Init, " + 
						   "block1Finish, " +
						   "block2Command, " + 
						   "block2Init, " +
						   "block2Finish, " +
						   "block3Command, " + 
						   "block3Init, " +
						   "block3Finish, " +
						   "block4Command, " + 
						   "block4Init, " +
						   "block4Finish, " +
						   "block5Command, " + 
						   "block5Init, " +
						   "block5Finish, " +
						   "block6Command, " + 
						   "block6Init, " +
						   "block6Finish, " +
						   "programType" +
						   ") values (" + bla;					   		

				mApplication.getDb().execSQL(query);
				Intent intent = new Intent();

				// Only the leading defined blocks are returned, each as an extra keyed by
				// Constants.blockName[i]. i was set to 0 above and not changed by the loop before
				// this one.
				while(i<6 && mSchedColorBlockArray[i].isDefined()) {
					intent.putExtra(Constants.blockName[i], mSchedColorBlockArray[i].getScheduleBlock());
					i++;
				}				
				
				setResult(RESULT_OK, intent);				
				finish();
			}
		});
	}	
	
	/**
	 * Leaves exactly one box checked, which getCurrentBlockID then returns; numChecked must be 0
	 * to 5.
	 */
	private void setCheckedState(int numChecked) { 
		for(int i=0;i<6;i++) {
			mChkBlockList[i].setChecked(false);
		}
		mChkBlockList[numChecked].setChecked(true);
	}
	
	/** Set current state for the program selection menu if necessary to update
	 * 
	 * First of all, check if there is already a Schedule block stored in the database for the current Module type,
	 * zone and day and, if there is one, display the data instead the empty data.
	 * 
	 * @return
	 * true if at least one block was loaded
	 */
	private boolean setCurrentState() {
		// Reads this day's row for mProgramID, using ProgramLoadDayDB and associatedProgramLoad
		// for module type 200. Blocks load in order up to the first negative command. Returns
		// false when there is no row, the first command is negative or the query fails, and setup
		// then falls back to defaultInitialState.
		String whereClausule;
		String programDayTable;
		if(mModuleType == 200) {
			whereClausule = "dayOfWeek=" + mDay + " AND associatedProgramLoad=" + mProgramID;
			programDayTable = "ProgramLoadDayDB";
		} else {
			whereClausule = "dayOfWeek=" + mDay + " AND associatedProgram=" + mProgramID;
			programDayTable = "ProgramDayDB";		
		}
		
		Cursor cursor = null;
		try {
			String[] columnsToGet = new String[]{
						 "block1Command",
						 "block1Init",
						 "block1Finish",
						 "block2Command",
						 "block2Init",
						 "block2Finish",
						 "block3Command",
						 "block3Init",
						 "block3Finish",
						 "block4Command",
						 "block4Init",
						 "block4Finish",
						 "block5Command",
						 "block5Init",
						 "block5Finish",
						 "block6Command",
						 "block6Init",
						 "block6Finish"
						};
		
		
				cursor = mApplication.getDb().query(programDayTable, columnsToGet, whereClausule, null, null, null, "1 ASC");

				if(cursor.moveToFirst()) {
					int index;
					for(index = 0; index<6;index++) {
						int columnNum = index*3;
						int commandToChange = cursor.getInt(columnNum);
						if(commandToChange >= 0) {
							mSchedColorBlockArray[index].getScheduleBlock().setValuesFromDB(commandToChange,
																						cursor.getInt(columnNum+1),
																				  		cursor.getInt(columnNum+2));
							// Each call rewrites the shared instruction field, so block 0's text
							// is written again below to leave it showing.
							updateInstructionText(mSchedColorBlockArray[index]);
						} else {
							break;
						}
					}
					
					if(index != 0) {
						// At least one block in DB. Set the first block as selected
						mChkBlockList[0].setChecked(true);
						mStartHour = mSchedColorBlockArray[0].getScheduleBlock().initHour;
						mStartMin = mSchedColorBlockArray[0].getScheduleBlock().initMinute;
						mEndHour = mSchedColorBlockArray[0].getScheduleBlock().finishHour;
						mEndMin = mSchedColorBlockArray[0].getScheduleBlock().finishMinute;
						updateDisplay(mStartHour, mStartMin, mTVstartTime);
						updateDisplay(mEndHour, mEndMin, mTVendTime);
						updateInstructionText(mSchedColorBlockArray[0]);
						drawBlockBar();
						
						// Disable other blocks
						for(int i=index;i<6;i++) {
							mChkBlockList[i].setChecked(false);
							mChkBlockList[i].setEnabled(false);
							mSchedColorBlockArray[i].setDefined(false);
						}
						return true;
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(cursor!= null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return false;
	}

	/**
	 * For module type 199, units 36 or 136 give 41, matching the 41 ºF legend in setup, and
	 * otherwise 5, matching the 5 ºC legend. Module type 202 also gets 5, and all other types get
	 * 2.
	 */
	private void setDefaultInstruction() {
		switch(mModuleType){ 
			case 199:
			{
				if(mUnits == 36 || mUnits == 136) {
					mDefaultInstruction = 41;
				} else {
					mDefaultInstruction = 5;
				}
			} break;
			case 201: mDefaultInstruction = 2; break;
			case 202: mDefaultInstruction = 5;break;
			default: mDefaultInstruction = 2; break;
		}	
	}

	/**  Sets values at start to be used on drawing
	 * 
	 * Sets hour width for the blocks according to device resolution
	 */
	private void setValuesToDraw() {
		// Converts dp to pixels with the display density. The stroke margin is 2 dp rounded, so
		// density 1.5 gives 3.5, truncated to 3 px. The 275 dp bar is truncated to whole pixels
		// and split into 24 hours: 412 / 24 ≈ 17.17 px per hour at density 1.5, or about 0.286 px
		// per minute.
		float scale = getResources().getDisplayMetrics().density;
		mStrokeMargin_px = (int) (2.0f * scale + 0.5f);
		mHourWidth = ((int) (275.0f * scale))/24.0f;
		m1MinuteWidth = mHourWidth / 60.0f;
	}
	
	/** Set current state for the advanced program selection menu
	 */
	private void setup() {
		// mUnits is read before setDefaultInstruction, which must run before referenceViews builds
		// the blocks. Views and listeners are in place before the initial state is loaded.
		if(mModuleType==199) {
			mUnits = Prefs.get(this).getInt("heating_units", -1);
		}
		
		setDefaultInstruction();
		
		referenceViews();
		setValuesToDraw();
		
		// Module type 202 hides the end-hour row, and its blocks end at 24:00 by default.
		if(202==mModuleType) {
			findViewById(R.id.ll_prog_end_hour).setVisibility(View.GONE);
			mEndHour = 24; 
			mEndMin = 0; 
		}	
		if(mModuleType != 199) {
			mLLdefaultLegend.setVisibility(View.INVISIBLE);
		}  else { 
			if(mUnits == 36 || mUnits == 136) {
				mTVheatingLeyend.setText("41 \u00baF");
			} else {
				mTVheatingLeyend.setText("5 \u00baC"); }
			
		}
		setButtonsActions();
		
		if(mDay >= 0) { mTVdayName.setText(getDayString(mDay)); }
		
		// With a zone, stored data is tried first: checkInitialState validates the program rows
		// and may delete them, then setCurrentState loads the day blocks. If either fails, the
		// default one-block state is used. Without a zone, only the default state is used.
		if(mZone != null) {
			// Checks if there is anything to load in the DB before calling defaultInitialState
			
			if(!checkInitialState()) {
				// No data available. Go to init default.			
				defaultInitialState();
			} else {
				// Data exists, but block info cannot be loaded. Go to init default
				if(!setCurrentState()) {
					defaultInitialState();
				}
			}
		} else {
			defaultInitialState(); 
		}
	}	

/** Shows the given start and finish times and sets them on the time pickers
 *
 * A finish hour of 24 or more is set as 0 on the end time picker
 */
	private void updateDisplayAndTime(int initHour, int initMinute, int finishHour, int finishMinute) {

		// Both pickers are updated as well, so the next showDialog opens on these times.
		// mStartHour and the other time fields are not changed here.
		updateDisplay(initHour, initMinute, mTVstartTime);
		updateDisplay(finishHour, finishMinute, mTVendTime);
		
		mTPD_startTime.updateTime(initHour, initMinute);
		if(finishHour >= 24) {
			finishHour = 0;
		}	
		mTPD_endTime.updateTime(finishHour, finishMinute);
	}
		
	private void updateDisplayAndTime(ScheduleColorBlock bl) {
		updateDisplayAndTime(bl.getScheduleBlock().initHour, 
				   			 bl.getScheduleBlock().initMinute,
				  			 bl.getScheduleBlock().finishHour,
				  			 bl.getScheduleBlock().finishMinute);
	}		
	
	/**
	 * Writes HH:MM; for example, 7 and 5 give 07:05, and 24 and 0 give 24:00.
	 */
	private void updateDisplay(int h, int m, TextView tv) {
    	tv.setText(new StringBuilder()
        		.append(pad(h)).append(":")
        		.append(pad(m)));
	}	
	
	/**
	 * Applies a picked start time to the selected block and adjusts the earlier blocks.
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hour, int minute) {
			int blockID = getCurrentBlockID();
        	if(mModuleType == 202) {
        		// Each earlier block needs at least 15 minutes, so block n may not start before
        		// minute 15·n. For block 3, 0:44 gives 44/15 = 2 < 3 and is rejected, while 0:45
        		// gives 3 and passes. A rejected value is undone on the picker and an alert is
        		// shown.
        		int block = ((hour * 60) + minute)/15;
        		if(block < blockID) {
					mTPD_startTime.updateTime(mSchedColorBlockArray[blockID].getScheduleBlock().initHour, mSchedColorBlockArray[blockID].getScheduleBlock().initMinute);
					mAlertBox.setTitle(R.string.time_error);
					mAlertBox.setMessage(R.string.time_not_valid);
					mAlertBox.show();				
        			return;
        		}
        		mSchedColorBlockArray[blockID].getScheduleBlock().setInitTime(hour, minute);
				mStartHour = hour;
				mStartMin = minute;
	        	
				// Module type 202 keeps its blocks end to end: earlier blocks are pulled by
				// moveToLeft, and the first one it leaves unchanged still gets its finish set to
				// the next block's start. Moving a start later therefore stretches the previous
				// block.
				for(int i = blockID -1; i >= 0; i--) {
					if(!moveToLeft(i)) {
						mSchedColorBlockArray[i].getScheduleBlock().setFinishTime(mSchedColorBlockArray[i+1].getScheduleBlock().initHour,
																			  mSchedColorBlockArray[i+1].getScheduleBlock().initMinute);
						break;
					}					
				}
				
				updateDisplay(mStartHour, mStartMin, mTVstartTime);				
				drawBlockBar();
				
				return;
        	}
        	
        	// Other types first reject a start at or after the block's own finish; a finish of
        	// 10:00 rejects both 10:00 and 10:30.
        	if(mSchedColorBlockArray[blockID].getScheduleBlock().finishHour < (hour) ||
        			(mSchedColorBlockArray[blockID].getScheduleBlock().finishHour == hour && 
        			 mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute <= minute)) {
				mTPD_startTime.updateTime(mSchedColorBlockArray[blockID].getScheduleBlock().initHour, mSchedColorBlockArray[blockID].getScheduleBlock().initMinute);
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();				
        		return;        		
        	}		
        	
        	int block = ((hour * 60) + minute)/15;
    		if(block < blockID) {
				mTPD_startTime.updateTime(mSchedColorBlockArray[blockID].getScheduleBlock().initHour, mSchedColorBlockArray[blockID].getScheduleBlock().initMinute);
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();			
    			return;
    		}
    		mSchedColorBlockArray[blockID].getScheduleBlock().setInitTime(hour, minute);        	
			mStartHour = hour;
			mStartMin = minute;
        	
			// Unlike module type 202, no finish is set once the cascade stops.
			for(int i = blockID -1; i >= 0; i--) {
				if(!moveToLeft(i)) {
					break;
				}					
			}
			
			updateDisplay(mStartHour, mStartMin, mTVstartTime);				
			drawBlockBar();
        } 
    };
    
    
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {         	  
			int blockID = getCurrentBlockID();

			// The picker cannot show 24:00, so 0:00 is read as the end of the day.
			if(hour == 0 && minute == 0) {
				hour = 24;
			}
			
			// An end at or before the block's start is rejected, and the picker is reset to the
			// stored finish, with 24 shown as 0.
			if(mSchedColorBlockArray[blockID].getScheduleBlock().initHour>hour ||
			  (mSchedColorBlockArray[blockID].getScheduleBlock().initHour==hour && mSchedColorBlockArray[blockID].getScheduleBlock().initMinute>=minute)) {
				
				// Discard the picker value. Updates the old value
				int h = mSchedColorBlockArray[blockID].getScheduleBlock().finishHour;
				int m = mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute;

				if(h == 24){
					h = 0;
				}
				
				mTPD_endTime.updateTime(h, m);
				
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();				
				return;
			}			

			int numBlocks = getNumberOfDefinedBlocks();
			// Each later defined block needs 15 minutes after the new end. With three blocks and
			// block 0 edited, 23:30 leaves (60−30)/15 = 2 and passes, while 23:40 leaves 20/15 = 1
			// < 2 and is rejected.
			int blocksAvailable = ((24-hour)*60-minute)/15;			
			if(blocksAvailable < numBlocks-(blockID+1)) {
				// Not possible
				int h = mSchedColorBlockArray[blockID].getScheduleBlock().finishHour;
				int m = mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute;

				if(h == 24){ h = 0; }

				mTPD_endTime.updateTime(h, m);
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();				
				return;
			}

			mSchedColorBlockArray[blockID].getScheduleBlock().setFinishTime(hour, minute);
        
			mEndHour = hour;
			mEndMin = minute;
			
			// Later blocks are pushed right by moveToRigth until it leaves one unchanged;
			// numBlocks was counted before the change.
			for(int i = blockID + 1; i < numBlocks; i++) {
				if(!moveToRigth(i)) {
					break;
				}
			}
			
			updateDisplay(mEndHour, mEndMin, mTVendTime);				
			drawBlockBar();
        }
    };	
	
	/**
	 * Adds a leading zero below 10; values of 10 or more, such as 24, are returned unchanged.
	 */
	private static String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);	    
	}	
	
	/**
	 * The text comes from getTextualInstruction with mUnits and goes both to the block's legend
	 * and to the shared instruction field, so the field shows the last block passed here.
	 */
	private void updateInstructionText(ScheduleColorBlock scb) {
		String ss = scb.getScheduleBlock().getTextualInstruction(mUnits);
		scb.getLegendText().setText(ss);
		mTVinstruction.setText(ss);	
	}		
}
