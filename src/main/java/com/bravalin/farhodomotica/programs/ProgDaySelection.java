/*
 * Lets the user choose which weekdays of a weekly schedule to edit for one or more zones, opens an
 * editor activity for the chosen day or days, then sends the returned schedule blocks to the
 * device and mirrors them into the local SQLite database. onCreate reads the intent extras, warns
 * when a single zone of module type 201 already has day rows of the other kind, and fills a
 * seven-row list with each day's program status. Three checked text views act as a radio group for
 * one-day, multiple-day and all-day modes; all three lead to the editor through
 * startActivityForResult with request code 1. onActivityResult copies the returned blocks into
 * mSchedBlockArrary and starts OrderAsyncTask or DeactivateProgAsyncTask, both of which read the
 * adapter's checkbox array as the set of days. Their result codes come back to the UI thread
 * through IncomingHandler, which updates row statuses and clears the selection.
 */
package com.bravalin.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.Constants.PROGRAM_STATUS;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is a ListActivity, so the layout must contain the standard list view that
 * getListView and setListAdapter use.
 */
public class ProgDaySelection extends ListActivity {
	private static final String LOG_TAG = "ProgDaySelection";
	//Views
	private CheckedTextView mChkOneDay;
	private CheckedTextView mChkMultipleDays;
	private CheckedTextView mChkAllDay;
	private Button mBproceed;
	private TextView mTVzones;
	
	private AlertDialog.Builder mAlertBox;
	
	private Cursor mCursor;
	
	private DayListAdapter mAdapter;
	/**
	 * Rows are built Monday first with dayID 0 to 6, so a row's position, its dayID and its index
	 * in the adapter's selection array are the same number.
	 */
	private ArrayList<ItemHolder> mOptions = null;
	
	private BravalinApplication mApplication = null;
	private int mModuleType;
	private List<Zone> mZoneList;
	/**
	 * True while one-day mode was the last mode picked; the all-days button uses it to decide
	 * whether to open the editor at once or only to check every row.
	 */
	private boolean prevStateOneZoneButton;
	private IncomingHandler mInHandler;
	/**
	 * Read from the "AssocTimetable" extra; it picks which editor activity is launched and how the
	 * returned blocks are placed in mSchedBlockArrary.
	 */
	private boolean mAssocTimetableFlag = false;
	/**
	 * Six blocks are sent and stored in this order; null or undefined entries become a default
	 * segment in the command and "-1,-1,-1" in the database row.
	 */
	private ScheduleBlock[] mSchedBlockArrary = new ScheduleBlock[6];
	
	//Control list position among activities changes
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

     @Override
     public void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	 // requestWindowFeature has to run before setContentView, otherwise Android throws when
    	 // the custom title is requested.
    	 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	 setContentView(R.layout.programs_day_selection);
    	 
    	 mApplication = (BravalinApplication)getApplication();
    	 
    	 mInHandler = new IncomingHandler(this);

    	 createAlertBox();
    	 // finish only schedules the close, so onCreate keeps running; the mZoneList null check
    	 // below is what keeps the list setup from running without zones.
    	 getExtras();
    	 
    	 
    	 // Set title bar
	     getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	     final TextView titleTV = (TextView) findViewById(R.id.textTitle);
	     Zone.setModuleTypeString(mModuleType, titleTV);
    	 
    	 //Get view's references
    	 referenceViews();
    	 
    	 if(mZoneList != null){
    		 //Set zones names in textview 
    		 setZonesNames();
    		 
    		 //Buttons listeners
    		 setButtonsActions();
    		 
    		//Init the list of options where the ListAdapter will be filled
 			mOptions = new ArrayList <ItemHolder> ();
 			
 			// Create custom adapter
 			mAdapter = new DayListAdapter(this, R.layout.programs_day_selection_row, mOptions);
    		 
    		 // Set the list adapter for the ListView
 			setListAdapter(mAdapter);
 			
 			// For a single zone of module type 201 the stored day rows may be of the other kind
 			// than the one being edited; when found, the user is warned and the flag makes
 			// initOptionsList show every day as not programmed.
 			boolean bzoneWithTimeAssociationConfigured = false;
 			if(mModuleType == 201 && mZoneList.size() == 1){
	 			//Check if Lighting zone has already been configured. If it has are going to delete the time program's associations
	 			if(mAssocTimetableFlag){
		 			// In timetable-association mode the conflict is existing day rows with a real
		 			// first block; in normal mode it is existing time-association rows.
		 			if(checkLigthingPrograms(mZoneList.get(0))){
		 				bzoneWithTimeAssociationConfigured = true;
		 				mAlertBox.setTitle(R.string.attention);
		 				mAlertBox.setMessage(R.string.if_modify_delete_programs);
		 				mAlertBox.show();
		 			}
	 			}else{
	 				if(checkTimeAssociations(mZoneList.get(0))){
	 					bzoneWithTimeAssociationConfigured = true;
		 				mAlertBox.setTitle(R.string.attention);
		 				mAlertBox.setMessage(R.string.if_modify_delete_time_associations);
		 				mAlertBox.show();
		 			}
	 			}
 			}
 			
 			//Get programmed days
 			initOptionsList(bzoneWithTimeAssociationConfigured);
    	}
     }
     
     @Override
 	protected void onStart() {
		// Runs before super.onStart each time the activity becomes visible, including the return
		// from the editor, so the screen always comes back in one-day mode with the arrows
		// showing.
		initialState();
		super.onStart();
     }
     
     @Override
     protected void onResume()
     {
    	 //Move the list to its last position
    	 getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

    	 super.onResume();
    	 // When the lifecycle helper reports the app came back from the background, MainActivity
    	 // is restarted as the root of a fresh task.
    	 if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(i.getComponent()));
		}
     }
     
     @Override
		protected void onPause() {
    	//Mark list position
	   	 mCurrentPosition = getListView().getFirstVisiblePosition();
	   	 View v = getListView().getChildAt(0);
		 mTopOffset = (v == null) ? 0 : v.getTop();
		 
		 super.onPause();
	    }
     
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Only RESULT_OK with request code 1 applies a schedule; any other result clears every
    	// checkbox so the canceled day is not left selected.
    	switch (resultCode) {
	    	case Activity.RESULT_OK:    	
	    		switch (requestCode) {
		    		case 1:
		    			//Check if it is assoc timetable programming
		    			if(mAssocTimetableFlag){
		    				//Synchro block defined by default
		    				mSchedBlockArrary[0] = new ScheduleBlock((byte)0, mModuleType, (short)2, (short)0, (short)0, (short)0, (short)0, true);

		    				for(int blockIndex = 1 ; blockIndex < 6 ; blockIndex++){
					    		ScheduleBlock schedBlock = (ScheduleBlock)data.getSerializableExtra(Constants.blockName[blockIndex-1]);
					    		mSchedBlockArrary[blockIndex] = schedBlock;
					    	}
		    		    	//Send the timetable association to the device
		    		    	if(mSchedBlockArrary[1] != null && mSchedBlockArrary[1].isDefined())
		    		    		new OrderAsyncTask().execute(new Integer[] { 0 });
		    		    	else
		    		    		new DeactivateProgAsyncTask().execute();
		    		    	
		    		    	mAdapter.notifyDataSetChanged();
		    			}else{
		    				// In normal mode extras blockName[0] to blockName[5] fill slots 0 to 5
		    				// one for one, and slot 0 decides the path.
		    				for(int blockIndex = 0 ; blockIndex < 6 ; blockIndex++){
			    		    	ScheduleBlock schedBlock = (ScheduleBlock)data.getSerializableExtra(Constants.blockName[blockIndex]);
			    		    	mSchedBlockArrary[blockIndex] = schedBlock;
			    		    }	    		    		    	    		    	
			    		    // A missing or undefined first block is taken as clearing the selected
			    		    // days, so the deactivation task runs instead of the order task.
			    		    if(mSchedBlockArrary[0] != null && mSchedBlockArrary[0].isDefined())
			    		    	new OrderAsyncTask().execute(new Integer[] { 0 });
			    		    else
			    		    	new DeactivateProgAsyncTask().execute();
			    		    
			    		    mAdapter.notifyDataSetChanged();
		    			}
	        			break;
	        		default:
	        			mAdapter.setItemSelection(false);
	                    break;
	    		}
	    		break;	
			default:
				mAdapter.setItemSelection(false);
	    		break;
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
     
     @Override
 	protected void onListItemClick(ListView list, View view, int position, long id) {
 		
 		// The checkbox is toggled even in one-day mode, where it is invisible, because the
 		// adapter's selection array is what the background tasks later read as the days to
 		// program.
 		ItemHolder itemHolder = (ItemHolder) list.getItemAtPosition(position);
 		final CheckBox cb = ((CheckBox) view.findViewById(R.id.chk_prog_day));
 		cb.toggle();
 		
 		// Stores the new state by position; since rows are Monday first this marks the same index
 		// as itemHolder.dayID.
 		mAdapter.set(position, cb.isChecked());
 		
 		if(mChkOneDay.isChecked()){
 			//Go to the advanced menu
 	 		Intent intent;
 	 		if(mAssocTimetableFlag)
 	 			intent = new Intent(ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class);
 	 		else
 	 			intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);
 	 		
 	 		intent.putExtra("Day", itemHolder.dayID);
 	 		
 	 		// The zone is only passed when there is exactly one; with several zones the editor
 	 		// receives no "zones" extra.
 	 		if(mZoneList.size() == 1)
 	 			intent.putExtra("zones", (Serializable)mZoneList.get(0));
 	 		
 	 		intent.putExtra("ModuleType", mModuleType);
 	 		startActivityForResult(intent, 1);
 		}
 	}
     
     /**
      * Returns true when the zone's first Program row of type 201 has at least one ProgramDayDB
      * row whose first block does not span 0 to 1440 (or 0): for example block1Init=480 gives
      * true. No program or no such row gives false; an exception also gives true, so the caller
      * warns and skips loading statuses.
      */
     private boolean checkLigthingPrograms(Zone zone) {
    	Cursor mCursor = null;
  		// The zone code is concatenated into the selection; only the first matching program's id
  		// is used in the second query.
  		String selection = "programType=201 AND associatedZone=" + zone.getCode();
  		try {
  			String[] columns = { "id" };
  			mCursor = mApplication.getDb().query("Program", columns, selection, null, null, null,
  					null);
  			if (mCursor != null && mCursor.moveToFirst()) {
  				selection =  "associatedProgram=" + mCursor.getInt(0)
  						+ " AND (block1Init!=0  OR (block1Finish!=1440 AND block1Finish!=0))";

  				mCursor = mApplication.getDb()
  						.query("ProgramDayDB", columns, selection, null, null, null, null);
  				if (mCursor == null)
  					return false;
  				else if (mCursor.moveToFirst())
  					return true;
  				else
  					return false;
  			} else
  				return false;
  		} catch (Exception e) {
  			e.printStackTrace();
  			return true;
  		}finally {
  			if (mCursor != null && !mCursor.isClosed())
  				mCursor.close();
  		}
     }
     
	/**
	 * Counterpart of checkLigthingPrograms: true when a day row of the zone's type-201 program has
	 * a first block from 0 to 1440 (or 0) and a second block command other than -1. For example
	 * init 0, finish 1440, block2Command 5 gives true, while block2Command -1, the value written
	 * for an empty block, gives false.
	 */
	private boolean checkTimeAssociations(Zone zone) {
		Cursor mCursor = null;
		String selection = "programType=201 AND associatedZone=" + zone.getCode();
		try {
			String[] columns = { "id" };
			mCursor = mApplication.getDb().query("Program", columns, selection, null, null, null,
					null);
			if (mCursor != null && mCursor.moveToFirst()) {
				selection = "associatedProgram=" + mCursor.getInt(0) 
						+ " AND (block1Init=0  AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)";

				mCursor = mApplication.getDb()
						.query("ProgramDayDB", columns, selection, null, null, null, null);
				if (mCursor == null)
					return false;
				else if (mCursor.moveToFirst())
					return true;
				else
					return false;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}finally{
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
	}
	
	//Private methods
	private void createAlertBox() {
		// One builder is shared by the whole screen; callers, including the background tasks, set
		// title and message first and the handler shows it later. The OK button's empty listener
		// just dismisses it, and setCancelable(false) makes that button the only way out.
		mAlertBox = new AlertDialog.Builder(ProgDaySelection.this,
				R.style.MyDialogTheme);
		mAlertBox.setCancelable(false);
		// Set its positive button
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}
	
	/**
	 * Reads "ModuleType" (default -1), "zones" as a serialized List of Zone, and "AssocTimetable"
	 * (default false); a missing type or zone list logs and closes the activity.
	 */
	private void getExtras() {
		Intent intent = getIntent();
		
		mModuleType = intent.getIntExtra("ModuleType", -1);
		mZoneList = (List<Zone>) intent.getSerializableExtra("zones");
		mAssocTimetableFlag = intent.getBooleanExtra("AssocTimetable", false);
		
		if(mModuleType == -1){
			Log.e(LOG_TAG, "Error al obtener mModuleType del Intent");
			finish();
		} else if (mZoneList == null){
			Log.e(LOG_TAG, "Error al obtener mZoneList del Intent");
			finish();
		}
	}
	
	/**
	 * Works in two queries: first the program id for the zone (ProgramLoad for type 200, Program
	 * filtered by type otherwise), then that program's dayOfWeek values ordered by the first
	 * result column. Returns null when there is no program or on any exception. A program with no
	 * day rows is deleted here as a side effect, and the empty or null result is still returned.
	 */
	private List<Integer> getProgrammedDays(Zone zone) {
		String[] columns;
		String selection;
		String tableName;
		Cursor mCursor = null;
		
		try {
			
			if (mModuleType == 200) {
				selection = "associatedZoneLoad = " + zone.getCode();
				tableName = "ProgramLoad";
			} else {
				selection = "programType=" + mModuleType + " AND associatedZone=" + zone.getCode();
				tableName = "Program";
			}

			columns = new String[] { "id" };
			mCursor = mApplication.getDb().query(tableName, columns, selection, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				
				int progID = mCursor.getInt(0);
				if (mModuleType == 200) {
					tableName = "ProgramLoadDayDB";
					selection = "associatedProgramLoad = " + progID;
				} else {
					tableName = "ProgramDayDB";
					selection = "associatedProgram=" + progID;
				}
				
				//Get the day where this program is configured 
				columns = new String[] { "dayOfWeek" };
				mCursor = mApplication.getDb().query(tableName, columns, selection, null, null, null,
						"1 ASC");

				List<Integer> progDays = Constants.getIntegerList(mCursor, 0, true);

				if (progDays == null || progDays.isEmpty()) {
					String nameTable = (mModuleType != 200) ? "Program" : "ProgramLoad";
					selection = "id = " + progID;

					mApplication.getDb().delete(nameTable, selection, null);
				}

				return progDays;
			} else
				return null;	
		}catch(Exception e){
			e.printStackTrace();
			return null;
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
	}
	
	/**
	 * Maps the first matching program's status column through Program.getProgramStatus; no row, a
	 * null cursor or any exception all end as NOT_PROGRAMMED.
	 */
	private PROGRAM_STATUS getProgramStatus(int zoneId){
		String selection;
		String tableName;
		if(mModuleType == 200){
			selection = "associatedZoneLoad=" + zoneId;
			tableName = "ProgramLoad";
		}
		else{
			selection = "associatedZone=" + zoneId +
					 " AND programType=" + mModuleType;
			tableName = "Program";
		}
		
		Cursor mCursor = null;
		String[] columns;
		try {
			columns = new String[]{ "status" };
			mCursor = mApplication.getDb().query(tableName, columns, selection, null, null, null, null);
			if (mCursor.moveToFirst()) 
				return Program.getProgramStatus(mCursor.getInt(0));
			else
				return PROGRAM_STATUS.NOT_PROGRAMMED;
		} catch (Exception e) {
			e.printStackTrace();
			return PROGRAM_STATUS.NOT_PROGRAMMED;
		}finally{
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
	}
	
	/**
	 * Turns the seven-slot selection array into day indices: for example marks for Tuesday and
	 * Thursday, [F,T,F,T,F,F,F], give [1,3].
	 */
	private ArrayList<Integer> getSelectedDays(){
		boolean[] daysMarks = mAdapter.getItemSelection();
		
		if(daysMarks == null)
			return new ArrayList<Integer>();
		
		ArrayList<Integer> selectedDaysList = new ArrayList<Integer>();
		for (int counter = 0; counter < daysMarks.length; counter++) {
			if(daysMarks[counter])
				selectedDaysList.add(counter);
		}
		
		return selectedDaysList;
	}
	
	/**
	 * Only resets the mode controls; the adapter's selection array is left as it is, and
	 * notifyDataSetChanged makes getView switch the rows to arrows.
	 */
	private void initialState(){
		//Set initial button's states
		mChkOneDay.setChecked(true);
		prevStateOneZoneButton = true;
		mChkMultipleDays.setChecked(false);
		mChkAllDay.setChecked(false);
		//Hide proceed button
		mBproceed.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds seven rows all marked NOT_PROGRAMMED; only for a single zone without the conflict
	 * flag does it look up the program status and copy it onto the zone's programmed days. For
	 * example status ACTIVE with days [0,4] marks Monday and Friday ACTIVE and leaves the rest not
	 * programmed. With several zones every day stays NOT_PROGRAMMED.
	 */
	private void initOptionsList(boolean bzoneWithTimeAssociationConfigured) {
		try {
			// Init the list of options
			mOptions = new ArrayList<ItemHolder>();
			
			//Init the list of options
			PROGRAM_STATUS CurrentProgStat = PROGRAM_STATUS.NOT_PROGRAMMED;
			ItemHolder lun, mar, mie, jue, vie, sab, dom;

			lun = new ItemHolder();
			lun.itemDay = getString(R.string.monday);
			lun.programStatus = CurrentProgStat;
			lun.dayID = 0;

			mar = new ItemHolder();
			mar.itemDay = getString(R.string.tuesday);
			mar.programStatus = CurrentProgStat;
			mar.dayID = 1;

			mie = new ItemHolder();
			mie.itemDay = getString(R.string.wednesday);
			mie.programStatus = CurrentProgStat;
			mie.dayID = 2;

			jue = new ItemHolder();
			jue.itemDay = getString(R.string.thursday);
			jue.programStatus = CurrentProgStat;
			jue.dayID = 3;

			vie = new ItemHolder();
			vie.itemDay = getString(R.string.friday);
			vie.programStatus = CurrentProgStat;
			vie.dayID = 4;

			sab = new ItemHolder();
			sab.itemDay = getString(R.string.saturday);
			sab.programStatus = CurrentProgStat;
			sab.dayID = 5;

			dom = new ItemHolder();
			dom.itemDay = getString(R.string.sunday);
			dom.programStatus = CurrentProgStat;
			dom.dayID = 6;

			mOptions.add(lun);
			mOptions.add(mar);
			mOptions.add(mie);
			mOptions.add(jue);
			mOptions.add(vie);
			mOptions.add(sab);
			mOptions.add(dom);

			List<Integer> zoneProgDays = null;
			if (mZoneList.size() == 1 && !bzoneWithTimeAssociationConfigured) {
				int zoneID = mZoneList.get(0).getCode();
				CurrentProgStat = getProgramStatus(zoneID);
				zoneProgDays = getProgrammedDays(mZoneList.get(0));
				if (zoneProgDays != null) {
					if (!zoneProgDays.isEmpty()) {
						for (Integer day : zoneProgDays) {
							int index = day.intValue();
							// The stored day value is used directly as the list index, so it must
							// be between 0 and 6.
							mOptions.get(index).programStatus = CurrentProgStat;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//   	     Cycle through the list and copy 
		//		 each item to the ListAdapter
		int numOptions = mOptions.size();
		if (mOptions != null && numOptions > 0)
		    for (int i = 0; i < numOptions; i++)
		    	mAdapter.add(mOptions.get(i));
		mAdapter.notifyDataSetChanged();
	}
	
	private void referenceViews(){
		// Get button's references
    	 mChkOneDay = (CheckedTextView)findViewById(R.id.prog_one_day);
    	 mChkMultipleDays = (CheckedTextView)findViewById(R.id.prog_multiple_days);
    	 mChkAllDay = (CheckedTextView)findViewById(R.id.prog_all_days);
    	 mBproceed = (Button)findViewById(R.id.b_prog_day_proceed);
    	 mTVzones = (TextView)findViewById(R.id.tv_prog_day_zones_name);
	}
	
	private void setButtonsActions(){
		//Radio's buttons listeners
		 mChkOneDay.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Clicking the already checked option does nothing; switching back to one-day
					// mode also clears every checkbox.
					if (!mChkOneDay.isChecked()) {
						mChkOneDay.toggle();
						mBproceed.setVisibility(View.GONE);
						prevStateOneZoneButton = true;
						mChkMultipleDays.setChecked(false);
						mChkAllDay.setChecked(false);
						mAdapter.setItemSelection(false);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
    	 
    	 mChkMultipleDays.setOnClickListener(new OnClickListener() {
 			public void onClick(View arg0) {
 				// Unlike one-day mode, switching to multiple mode keeps the existing checks and
 				// shows the proceed button.
 				if (!mChkMultipleDays.isChecked()) {
 					mChkMultipleDays.toggle();
 					mBproceed.setVisibility(View.VISIBLE);
 					mChkOneDay.setChecked(false);
 					mChkAllDay.setChecked(false);
 					prevStateOneZoneButton = false;
 					mAdapter.notifyDataSetChanged();
 				}
 			}
 		});
    	 
    	 mChkAllDay.setOnClickListener(new OnClickListener() {
  			public void onClick(View arg0) {
  				// Coming from one-day mode, every day is checked and the editor opens at once;
  				// coming from multiple mode, all rows are only checked and the user confirms with
  				// the proceed button.
  				if (prevStateOneZoneButton) {
 	 				mAdapter.setItemSelection(true);
 	 				//Go to the advanced menu
 	 				Intent intent;
 	 		 		if(mAssocTimetableFlag)
 	 		 			intent = new Intent(ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class);
 	 		 		else
 	 		 			intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);
 	 		 		
 	 		 		// -1 tells the editor that several days are being set; the actual days stay in
 	 		 		// the adapter's selection array for the background tasks.
 	 		 		intent.putExtra("Day", -1);
 	 		 		
 	 		 		if(mZoneList.size() == 1)
 	 		 			intent.putExtra("zones", (Serializable)mZoneList.get(0));
 	 		 		
 	 		 		intent.putExtra("ModuleType", mModuleType);
 					startActivityForResult(intent, 1);
 	 			}
  				else{
  					mChkAllDay.setChecked(true);
  					mAdapter.setItemSelection(true);
  					mAdapter.notifyDataSetChanged();
  				}
  			}
  		});
    	
    	 mBproceed.setOnClickListener(new OnClickListener() {
 			public void onClick(View arg0) {
 				// Nothing happens when no day is checked; one checked day is passed as its index,
 				// several as -1.
 				List<Integer> selectedDay = getSelectedDays();
 				if(selectedDay != null && !selectedDay.isEmpty()){
 					//Go to the advanced menu
 	 		 		Intent intent;
 	 		 		if(mAssocTimetableFlag)
 	 		 			intent = new Intent(ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class);
 	 		 		else
 	 		 			intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);
 	 		 		
 	 		 		if(selectedDay.size() == 1)
 	 		 			intent.putExtra("Day", (Serializable)selectedDay.get(0));
 	 		 		else
 	 		 			intent.putExtra("Day", -1);
 	 		 		
 	 		 		if(mZoneList.size() == 1)
 	 		 			intent.putExtra("zones", (Serializable)mZoneList.get(0));
 	 		 		
 	 		 		intent.putExtra("ModuleType", mModuleType);
 	 		 		startActivityForResult(intent, 1);
 				}
 			}
 		});	 	
	}
	
	/**
	 * Joins the zone names with ", " and no trailing separator: zones A and B show as "A, B".
	 */
	private void setZonesNames(){
		String zonesNames = "";
		boolean first = true;
		for(Zone zone : mZoneList){
			if(first){
				first = false;
				zonesNames = zonesNames + zone.getName();
			}else
				zonesNames = zonesNames + ", " + zone.getName();
		}
		mTVzones.setText(zonesNames);
	}
	
	/**
	 * One list row; cb and ivSelectArrow are rebound in getView to the views of whichever row is
	 * currently showing this item.
	 */
	public class ItemHolder {
		String itemDay;
		PROGRAM_STATUS programStatus;
		int dayID;
		ImageView ivSelectArrow;
		CheckBox cb;
	}
		
	/**
	 * The selection array is fixed at seven entries and separate from the row list, so checks
	 * survive view recycling and are indexed by position.
	 */
	public class DayListAdapter extends ArrayAdapter<ItemHolder> {
			
		private ArrayList<ItemHolder> items;
		private boolean[] itemSelection;
		
		public DayListAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			itemSelection = new boolean[7];
		}
		
		/**
		 * Sets bit i for each selected day: Monday and Wednesday (0 and 2) give 1 + 4 = 5, all
		 * seven days give 127. The value follows "*P#" in the device command.
		 */
		public int getBinaryDays(){
			int binaryDays = 0;
			for(Integer selectedDay : getSelectedDays()){				
				binaryDays += Math.pow((double)2, (double)selectedDay);
			}
			return binaryDays;
		}
		
		@Override
	    public int getCount() {
	        return items.size();
	    }
		
		@Override
	    public ItemHolder getItem(int position) {
	        return items.get(position);
	    }
		
		public int getItemsLength(){
			if(itemSelection == null)
				return 0;
			else
				return itemSelection.length;
		}
		
		public void set(int position, boolean value){
			itemSelection[position] = value;
		}
		
		public boolean[] getItemSelection(){
			return itemSelection;
		}
		
		/**
		 * Goes through the activity's mAdapter, the instance created in onCreate, to set every one
		 * of the seven entries, then redraws the list.
		 */
		public void setItemSelection(boolean state){
			for(int i = 0 ; i < mAdapter.getItemsLength() ; i++)
				mAdapter.set(i, state);
			notifyDataSetChanged();
		}
		
		/**
		 * Reuses convertView when given and otherwise inflates a row without a parent. The
		 * checkbox state always comes from itemSelection, so a recycled row never shows another
		 * day's check.
		 */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.programs_day_selection_row, null);
	                }
	                
	                ItemHolder it = items.get(position);
	                if (it != null) {
	                	TextView tt = (TextView) v.findViewById(R.id.tv_prog_day_name);
	                	TextView tb = (TextView) v.findViewById(R.id.tv_prog_day_status);
	                	if(tt != null && tb != null){
	                		tt.setText(it.itemDay);
		                	tb.setText(Zone.getProgramStatusAsString(ProgDaySelection.this, it.programStatus));
	                	}
	                	it.cb = (CheckBox)v.findViewById(R.id.chk_prog_day);
	                	it.ivSelectArrow = (ImageView)v.findViewById(R.id.iv_item_select_arrow);
	                	it.cb.setChecked(itemSelection[position]);
	                	// One-day mode shows the arrow and hides the checkbox; the other modes
	                	// show the checkbox.
	                	if(mChkOneDay.isChecked()){
	                		it.cb.setVisibility(View.INVISIBLE);
	                		it.ivSelectArrow.setVisibility(View.VISIBLE);
	                	}else{
	                		it.ivSelectArrow.setVisibility(View.INVISIBLE);
	                		it.cb.setVisibility(View.VISIBLE);
	                	}
	                }
	                return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
	/**
	 * Created on the UI thread in onCreate, so messages sent from the background tasks are handled
	 * on that thread. The weak reference keeps queued messages from holding the activity, and a
	 * message arriving after it was collected is dropped.
	 */
	static class IncomingHandler extends Handler {
        private final WeakReference<ProgDaySelection> mActivity; 

        IncomingHandler(ProgDaySelection activity) { 
        	mActivity = new WeakReference<ProgDaySelection>(activity); 
        }
        
        @Override
        public void handleMessage(Message msg){
        	ProgDaySelection activity = mActivity.get(); 
            if (activity != null) {      
                activity.handleMessage(msg);
            }
        }
	}
	
	/**
	 * Codes 0, 1 and 2 show the alert already filled by a background task. 5 (deactivation done)
	 * marks the selected days NOT_PROGRAMMED and 6 (order sent) marks them ACTIVE; both also turn
	 * INACTIVE rows into ACTIVE. Any other code, such as 21, only falls through to the final
	 * clearing of the selection.
	 */
	private void handleMessage(Message msg){
		switch (msg.what) {
			case 0:
				mAlertBox.show();
				break;
			case 1:
				mAlertBox.show();
				break;
			case 2:
				mAlertBox.show();
				break;
			case 5:
				for(Integer selectedDay : getSelectedDays())
					mAdapter.getItem(selectedDay).programStatus = PROGRAM_STATUS.NOT_PROGRAMMED;
		    	// Loops over a fixed seven rows, matching the seven built in initOptionsList.
		    	for(int i = 0 ; i < 7 ; i++){
			    	if(mAdapter.getItem(i).programStatus == PROGRAM_STATUS.INACTIVE)
						mAdapter.getItem(i).programStatus = PROGRAM_STATUS.ACTIVE;
		    	}  			
    			mAdapter.notifyDataSetChanged();
				break;
			case 6:
				for(Integer selectedDay : getSelectedDays())
					mAdapter.getItem(selectedDay).programStatus = PROGRAM_STATUS.ACTIVE;
				//Active all deactivated programs
		    	for(int i = 0 ; i < 7 ; i++){
			    	if(mAdapter.getItem(i).programStatus == PROGRAM_STATUS.INACTIVE)
						mAdapter.getItem(i).programStatus = PROGRAM_STATUS.ACTIVE;
		    	}  			
    			mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		// Runs after the status updates because cases 5 and 6 read the selection through
		// getSelectedDays.
		mAdapter.setItemSelection(false);
	}
	
	/**
	 * For each zone builds one command, sends it, and on an OK reply writes the days to the
	 * database. Returns 6 when a zone was accepted, 2 on a missing or unexpected reply, 21 when a
	 * zone has no modules, and null otherwise; the early returns skip any zones still left.
	 */
	private class OrderAsyncTask extends AsyncTask <Integer, Void, Integer>{
    	private ProgressDialog	dialog = new ProgressDialog(ProgDaySelection.this, R.style.MyDialogTheme);
    	
    	@Override
		protected void onPreExecute() {
    		dialog.setMessage(getString(R.string.sending_consingment));
    		dialog.setCancelable(false);	
    		dialog.setIndeterminate(true);
    		dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... noArgs) {
			// The integer argument passed to execute is not read.
			int statusText = 0;
			boolean bOrderSent = false;	
			
			String defaultTimeBlockCharacteristic = getDefaultDayProg();
		
	        int binaryDays = mAdapter.getBinaryDays();
	    	for(Zone zone : mZoneList){
	    		String command = "";
		    	int zoneID = zone.getCode();
		    	int numOfModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneID);
		    	if(numOfModules > 0){
		    		// For example type 201, zone 3, two modules and Monday plus Tuesday (binary 3)
		    		// start as "D#201#3#2#0#0*P#3"; type 199 leaves the module type out after
		    		// "D#". Six block segments and "/" follow.
		    		if(mModuleType == 199) 
	    				command = "D#" + zoneID +
	    				"#" + numOfModules + "#0#0*P#" +
	    				binaryDays;
	    			else
    					command = "D#" + mModuleType +
	    				"#" + zoneID + "#" + numOfModules + "#0#0*P#" +
	    				binaryDays;
	    			
		    				    		
		    		for(int blockIndex = 0 ; blockIndex < 6 ; blockIndex++){
				    	if(mSchedBlockArrary[blockIndex] != null && mSchedBlockArrary[blockIndex].isDefined()){
				    		// An hour of 24 is sent as 0; the database row below keeps the block's
				    		// own getInitTime and getFinishTime values.
				    		int initHour = mSchedBlockArrary[blockIndex].initHour == 24 ? 0 : mSchedBlockArrary[blockIndex].initHour;
				    		int finishHour = mSchedBlockArrary[blockIndex].finishHour == 24 ? 0 : mSchedBlockArrary[blockIndex].finishHour;
				    		command += "#" + mSchedBlockArrary[blockIndex].instruction +
		    				"#" + initHour +
		    				"#" + mSchedBlockArrary[blockIndex].initMinute +
		    				"#" + finishHour +
		    				"#" + mSchedBlockArrary[blockIndex].finishMinute;
				    	}else{
				    		// An undefined block still takes its place in the command, so the
				    		// device always receives six segments.
				    		command += defaultTimeBlockCharacteristic;
				    	}
		    		}
		    		command += "/";

		    		//Send data
		    		String resp = mApplication.getConnection().sendDataAndRcvResp(command, 5, 45000);
		    		if(resp == null){
		    			statusText = 2;
		    			mAlertBox.setTitle(R.string.impossible_conn);
		    			mAlertBox.setMessage(R.string.check_conn);
		    			return statusText;
		    		}
		    		
		    		//Get consignment status from server response
		    		String[] splitResp = resp.split(",");
		    		switch(DirectMessage.getRespCode(resp)){
		    		case OK:
		    			//Update or insert the program in data base 
		    			try {
		    				int associatedProg;
		    				String programDayTableName;
		    				String selection;
		    				String associateProgramTableName;
		    				if(mModuleType == 200){
			    				// The program row is created or updated first so its id can be
			    				// stored in each day row.
			    				associatedProg = updateOrCreateProgramLoad(zoneID);
			    				programDayTableName = "ProgramLoadDayDB";
			    				selection = "associatedProgramLoad=" + associatedProg + " AND dayOfWeek=";
			    				associateProgramTableName = "associatedProgramLoad";
		    				}else{
			    				associatedProg = updateOrCreateProgram(zoneID);
			    				programDayTableName = "ProgramDayDB";
			    				selection = "associatedProgram=" + associatedProg + " AND dayOfWeek=";
			    				associateProgramTableName = "associatedProgram";
		    				}

							String values = "INSERT INTO " + programDayTableName +
							" (block1Command, block1Init, block1Finish, block2Command, block2Init, block2Finish, block3Command, block3Init, block3Finish, block4Command, block4Init, block4Finish, block5Command, block5Init, block5Finish, block6Command, block6Init, block6Finish, dayOfWeek,"
							+ associateProgramTableName + " ) values (";
								
			    			// For each selected day the old row is deleted before inserting, so a
			    			// day never has two rows for the same program. Each insert has 18
			    			// block values (instruction, init, finish per block), then dayOfWeek
			    			// and the program id.
			    			List<Integer> selectedDays = getSelectedDays();
			    			for(int i = 0 ; i < selectedDays.size() ; i++){
								int day = selectedDays.get(i);
								//Delete the old day
								mApplication.getDb().delete(programDayTableName, selection + day, null);
								String daysValues = "";
								for(int j = 0 ; j < 6 ; j++){
									if(j != 0 ) daysValues += ",";
									if(mSchedBlockArrary[j] == null || !mSchedBlockArrary[j].isDefined()){
										daysValues += "-1,-1,-1";
									}else{
										daysValues += mSchedBlockArrary[j].instruction + ",";
										daysValues += mSchedBlockArrary[j].getInitTime() + ",";
										daysValues += mSchedBlockArrary[j].getFinishTime();
									}
								}
								daysValues += "," + day + "," + associatedProg + ")";
								mApplication.getDb().execSQL(values + daysValues);
							}
			    			
			    			//Increase counter to indicate that program has been changed
			    			String nameField;
			    			// Increments the General counter column for this module type; types
			    			// outside 199 to 202 change no counter.
			    			switch(mModuleType){
			    			case 199:
			    				nameField = "programsClimaSyncId";
			    				break;
			    			case 200:
			    				nameField = "programsCargasSyncId";
			    				break;
			    			case 201:
			    				nameField = "programsLucesSyncId";
			    				break;
			    			case 202:
			    				nameField = "programsPersianasSyncId";
			    				break;
			    			default:
			    				nameField = null;
			    				break;
			    			}
							if(nameField != null){
								String query = "UPDATE General" +
								" SET " + nameField + " = " + nameField + " + 1";
								mApplication.getDb().execSQL(query);
							}

		    				bOrderSent = true;
		    				
						} catch (Exception e) {
							e.printStackTrace();
							ProgDaySelection.this.finish();
							return null;
						}
					
		    			break;
		    			
		    		// The message is set here on the background thread but shown via handler code
		    		// 0 on the UI thread; the loop then goes on to the next zone.
		    		case ER:
		    			int sentModules = splitResp.length - 1;
		    			mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
		    					sentModules, numOfModules , zone.getName()));
		    			mInHandler.sendEmptyMessage(0);
		    			break;
		    			
		    		default:
		    			statusText = 2;
		    			mAlertBox.setTitle(R.string.command_error_title);
		    			mAlertBox.setMessage(R.string.command_error_msg);
		    			return statusText;
		    		}
			    	
		    	}else{
		    		//Error in number of modules
		    		statusText = 21;
		    		return statusText;
		    	}
			}
	    	
	    	if(bOrderSent){
				return 6;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer resultStatus) {
			try{
		    	if (dialog.isShowing())
		    		dialog.dismiss();
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}
			if(resultStatus != null)
				mInHandler.sendEmptyMessage(resultStatus);
			super.onPostExecute(resultStatus);
		}
		
		/**
		 * The segment sent for an undefined block; type 199 uses a different first field from the
		 * rest.
		 */
		private String getDefaultDayProg(){
			if(mModuleType == 199)
				return "#5#24#60#24#60";
			else
				return "#253#24#60#24#60";
		}
		
		/**
		 * Looks up the Program row by type and zone; if it exists it is updated to status 2 and
		 * its id read back, with -1 when the second lookup finds nothing. Otherwise a new row is
		 * inserted and the id from the insert is returned, and insertOrThrow throws on failure
		 * into the caller's catch.
		 */
		private int updateOrCreateProgram(int zoneID){
			Cursor mCursor2 = null;
			//Try to update the program
			String selection = "programType=" + mModuleType
			+ " AND associatedZone=" + zoneID;

			ContentValues values = new ContentValues();
			values.put("programType", mModuleType);
			values.put("status", 2);

			values.put("associatedZone", zoneID);

			//Check if the program exists yet
			mCursor2 = mApplication.getDb().query("Program", new String[] { "id" }, selection, null, null, null, null);
			if(mCursor2 != null && mCursor2.moveToFirst()){
				//Update the program
				mApplication.getDb().update("Program", values, selection, null);
				//Get the ID of the program
				mCursor2 = mApplication.getDb().query("Program", new String[] { "id" }, selection, null, null, null, null);
				if(mCursor2 != null && mCursor2.moveToFirst())
					return mCursor2.getInt(0);
				else
					return -1;
			}else
				//Insert the program
				return (int) mApplication.getDb().insertOrThrow("Program", null, values);
		}
		
		/**
		 * Same as updateOrCreateProgram for ProgramLoad, matched on the zone alone with
		 * programType fixed at 200.
		 */
		private int updateOrCreateProgramLoad(int zoneID){
			Cursor mCursor2 = null;
			//Try to update the program
			String selection = "associatedZoneLoad=" + zoneID;

			ContentValues values = new ContentValues();
			values.put("programType", 200);
			values.put("status", 2);

			values.put("associatedZoneLoad", zoneID);

			//Check if the program exists yet
			mCursor2 = mApplication.getDb().query("ProgramLoad", null, selection, null, null, null, null);
			if(mCursor2 != null && mCursor2.moveToFirst()){
				//Update the program
				mApplication.getDb().update("ProgramLoad", values, selection, null);
				//Get the ID of the program
				mCursor2 = mApplication.getDb().query("ProgramLoad", new String[] { "id" }, selection, null, null, null, null);
				if(mCursor2 != null && mCursor2.moveToFirst())
					return mCursor2.getInt(0);
				else
					return -1;
			}else
				//Insert the program
				return (int)mApplication.getDb().insertOrThrow("ProgramLoad", null, values);

		}
	}
	
	/**
	 * Runs the same per-zone loop as OrderAsyncTask, but every block is the default segment, so
	 * the selected days are cleared on the device. On OK it deletes those day rows, drops the
	 * program if no days remain, bumps the sync counter and finally returns 5; only
	 * SQLiteException is caught in the database step.
	 */
	private class DeactivateProgAsyncTask extends AsyncTask <Void, Void, Integer>{
		private ProgressDialog dialog;

		public DeactivateProgAsyncTask() {
			dialog = new ProgressDialog(ProgDaySelection.this, R.style.MyDialogTheme);
		}
		
		@Override
		protected void onPreExecute() {
	    	dialog.setMessage(getString(R.string.checking));
	    	dialog.setCancelable(false);
		    dialog.setIndeterminate(true);
		    dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... noArgs) {
			int statusText = 0;
			boolean bOrderSent = false;
			
	        int binaryDays = mAdapter.getBinaryDays();
	    	for(Zone zone : mZoneList){
	    		String command = "";
		    	int zoneID = zone.getCode();
		    	int numOfModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneID);
		    	if(numOfModules > 0){
		    		if(mModuleType == 199){
			    		command = "D#" + zoneID +
			    		"#" + numOfModules + "#0#0*P#" +
			    		binaryDays + getDeactivateProgMsg();
		    		}else{
		    			command = "D#" + mModuleType +
			    		"#" + zoneID + "#" + numOfModules + "#0#0*P#" +
			    		binaryDays + getDeactivateProgMsg();
		    		}
		    		command += "/";
		    		
		    		//Send data
		    		String resp = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);
			    	if(resp == null){
			    		statusText = 2;
			    		mAlertBox.setTitle(R.string.impossible_conn);
			    		mAlertBox.setMessage(R.string.check_conn);
			    		return statusText;
			    	}
	
		    		//Get consignment status from server response
		    		String[] splitResp = resp.split(",");
		    		switch(DirectMessage.getRespCode(resp)){
		    		case OK:
		    			try{
	    					int associatedProg;
		    				String programDayTableName;
		    				String associatedProgramTableName;
		    				String programTableName;
		    				if(mModuleType == 200){
		    					programTableName = "ProgramLoad";
		    					associatedProg = getProgramId(zoneID);
			    				programDayTableName = "ProgramLoadDayDB";
			    				associatedProgramTableName = "associatedProgramLoad";
		    				}else{
		    					programTableName = "Program";
		    					// For types other than 200 an existing program is set to status 2
		    					// before its selected days are removed.
		    					associatedProg = getProgramId(zoneID);
		    					//Activate the program
		    					if(associatedProg != -1)
		    						activateProgram(associatedProg);
			    				programDayTableName = "ProgramDayDB";
			    				associatedProgramTableName = "associatedProgram";
		    				}
			    			//Delete selected days 
			    			List<Integer> selectedDays = getSelectedDays();
							for(int i = 0 ; i < selectedDays.size() ; i++){
								mApplication.getDb().delete(programDayTableName, 
															associatedProgramTableName + "=" + associatedProg + " AND dayOfWeek=" + selectedDays.get(i),
															null);
							}
				    		
							//Delete the program if it has no days left
				    		deleteProgramIfNecessary(programTableName, programDayTableName, associatedProgramTableName, zoneID, associatedProg);
				    		
				    		//Increase counter to indicate that program has been changed
				    		String nameField;
				    		switch(mModuleType){
				    		case 199:
				    			nameField = "programsClimaSyncId";
				    			break;
				    		case 200:
				    			nameField = "programsCargasSyncId";
				    			break;
				    		case 201:
				    			nameField = "programsLucesSyncId";
				    			break;
				    		case 202:
				    			nameField = "programsPersianasSyncId";
				    			break;
				    		default:
				    			nameField = null;
				    			break;
				    		}
							if(nameField != null){
								String query = "UPDATE General" +
								" SET " + nameField + " = " + nameField + " + 1";
								mApplication.getDb().execSQL(query);
							}
		    				
		    				bOrderSent = true;
		    			} catch (SQLiteException e) {
		    				e.printStackTrace();
							ProgDaySelection.this.finish();
							return null;
						}
		    			break;
		    			
		    		case ER:
		    			int sentModules = splitResp.length - 1;
		    			mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
		    					sentModules, numOfModules , zone.getName()));
		    			mInHandler.sendEmptyMessage(0);
		    			break;
		    			
		    		default:
		    			statusText = 2;
		    			mAlertBox.setTitle(R.string.command_error_title);
		    			mAlertBox.setMessage(R.string.command_error_msg);
		    			return statusText;
		    		}
		    	}else{
		    		//Error in number of modules
		    		statusText = 21;
		    		return statusText;
		    	}
			}
	    	
	    	if(bOrderSent)
	    		statusText = 5;
	    	else
	    		return null;
			
			return statusText;
		}
		
		@Override
		protected void onPostExecute(Integer resultStatus) {
			try{
		    	if (dialog.isShowing())
		    		dialog.dismiss();
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}
			if(resultStatus != null)
				mInHandler.sendEmptyMessage(resultStatus);
			super.onPostExecute(resultStatus);
		}

		/**
		 * Six copies of the same default segment that getDefaultDayProg returns, one for each
		 * block.
		 */
		private String getDeactivateProgMsg(){
			String deactivateProgMsg = "";
			if(mModuleType != 199)
				for(int i = 0 ; i < 6 ; i ++)
					deactivateProgMsg += "#253#24#60#24#60";
			else
				for(int i = 0 ; i < 6 ; i ++)
					deactivateProgMsg += "#5#24#60#24#60";
			
			return deactivateProgMsg;
		}
		
		private void activateProgram(int id){
			String activateSelection = "id=" + id;
			ContentValues activateValues = new ContentValues();
			activateValues.put("status", 2);
			mApplication.getDb().update("Program", activateValues, activateSelection, null);
		}
		
		/**
		 * Deletes the program row when no day row still points to it: removing Monday while Friday
		 * remains keeps the program. It uses the activity's mCursor field for the query.
		 */
		private boolean deleteProgramIfNecessary(String tableName, String subTableName, String associateProgramTableName, 
												 int zoneID, int id){
			mCursor = mApplication.getDb().query(subTableName, new String[]{"id"}, 
					associateProgramTableName + "=" + id, null, null, null, null);
			//Check if the program has any other day activated
			if(!mCursor.moveToFirst()){
				//Delete program
				String deleteSelection = "id=" + id;
				mApplication.getDb().delete(tableName, deleteSelection, null);
				return true;
			}else
				return false;
		}
		
		/**
		 * Unlike the other lookups, this one passes the zone and type as whereArgs; it returns the
		 * first matching id, or -1 when there is none.
		 */
		private int getProgramId(int zoneID){
			String selection;
			String[] whereArgs;
			String tableName;
			
			if(mModuleType == 200){
	    		tableName = "ProgramLoad";
	    		selection = "associatedZoneLoad=?";
	    		whereArgs = new String[] { String.valueOf(zoneID) };
	    	}else{
	    		tableName = "Program";
		    	selection = "programType=? AND associatedZone=?";
		    	whereArgs = new String[] { String.valueOf(mModuleType) , String.valueOf(zoneID) };
	    	}
			
			//Get the id of the program
			mCursor = mApplication.getDb().query(tableName, new String[] { "id" }, selection, whereArgs, null, null,
							null);
			int id;
			if(mCursor != null && mCursor.moveToFirst())
				id = mCursor.getInt(0);
			else id = -1;
			return id;
		}
    }
}
