/*
 * Day picker for a camera's alarm program: it shows the seven days with each day's program status,
 * taken from the database. Three mode toggles act like radio buttons. In one-day mode, tapping a
 * row opens ProgAdvancedMenu for that day at once. In multiple-days mode, rows show checkboxes and
 * a proceed button sends the checked days. The all-days toggle either programs the whole week or
 * checks all rows. Checked state lives in the adapter's seven-entry array, indexed by row
 * position, which equals the day id. Every onStart resets to one-day mode and reloads the
 * statuses, so changes made in ProgAdvancedMenu appear on return.
 */
package com.bravalin.farhodomotica.camera;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants.PROGRAM_STATUS;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/*
 * Días del programa de alarma de una cámara. Un día, varios o todos se programan en ProgAdvancedMenu
 * (extras "Camera" y "Days", 0 = lunes ... 6 = domingo), que envía el programa a la cámara y lo guarda en la DB.
 */
public class ProgDaySelection extends ListActivity {
	private static final String LOG_TAG = "ProgDaySelection";

	/**
	 * Matched in onActivityResult, which clears the checks whatever result code comes back.
	 */
	private static final int REQUEST_PROGRAM = 1;

	//Views
	private CheckedTextView mChkOneDay;
	private CheckedTextView mChkMultipleDays;
	private CheckedTextView mChkAllDay;
	private Button mBproceed;
	private TextView mTVcamera;

	private DayListAdapter mAdapter;
	private ArrayList<ItemHolder> mOptions = null;

	private BravalinApplication mApplication = null;
	private Camera mCamera;
	/**
	 * Whether one-day mode was last active; it decides whether all-days programs the week at once
	 * or only checks every row in multiple-days mode.
	 */
	private boolean prevStateOneDayButton;

	//Control list position among activities changes
	private int mCurrentPosition = 0;
	/**
	 * Pixel offset of the first visible row, restored in onResume along with mCurrentPosition.
	 */
	private int mTopOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_prog_day_selection);

		mApplication = (BravalinApplication) getApplication();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.sensor_camera);

		referenceViews();

		//Init the list of options where the ListAdapter will be filled
		mOptions = new ArrayList<ItemHolder>();
		mAdapter = new DayListAdapter(this, R.layout.camera_prog_day_selection_row, mOptions);
		setListAdapter(mAdapter);

		// With no camera extra the activity is finishing, so listeners and rows are never set up
		// and mCamera stays null.
		if (!getExtras()) {
			return;
		}
		mTVcamera.setText(mCamera.getName());

		setButtonsActions();
		initOptionsList();
	}

	@Override
	protected void onStart() {
		// Guards against the finishing case above, where mCamera is null.
		if (mCamera != null) {
			initialState();
			// the program may have changed in ProgAdvancedMenu
			updateProgramStatus();
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		//Move the list to its last position
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

		super.onResume();
		// Back from the background, the task is restarted at MainActivity instead of staying on
		// this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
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
		// With the first visible row at position 2 scrolled 30 px up, this saves 2 and -30, and
		// onResume restores both; with no rows the offset is 0.
		mTopOffset = (v == null) ? 0 : v.getTop();

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PROGRAM) {
			// Selection is cleared even when the user backs out of ProgAdvancedMenu, so checks
			// never carry over.
			mAdapter.setItemSelection(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		ItemHolder itemHolder = (ItemHolder) list.getItemAtPosition(position);
		final CheckBox cb = ((CheckBox) view.findViewById(R.id.chk_cam_prog_day));
		cb.toggle();

		// Recycled row views lose their state, so the check is mirrored into the adapter array
		// that getView reads back.
		mAdapter.set(position, cb.isChecked());

		// In one-day mode the tap itself starts programming, with a list holding just this row's
		// day.
		if (mChkOneDay.isChecked()) {
			ArrayList<Integer> days = new ArrayList<Integer>();
			days.add(itemHolder.dayID);
			startProgramming(days);
		}
	}

	//Private methods
	private boolean getExtras() {
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");
		if (mCamera == null) {
			Log.e(LOG_TAG, "Error al obtener la camara del Intent");
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Abre la programación de los días indicados (camera.ProgAdvancedMenu).
	 */
	private void startProgramming(ArrayList<Integer> days) {
		Intent intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);
		intent.putExtra("Camera", mCamera);
		intent.putIntegerArrayListExtra("Days", days);
		// Started for a result so that onActivityResult can clear the selection on return.
		startActivityForResult(intent, REQUEST_PROGRAM);
	}

	private ArrayList<Integer> getSelectedDays() {
		boolean[] daysMarks = mAdapter.getItemSelection();

		ArrayList<Integer> selectedDaysList = new ArrayList<Integer>();
		if (daysMarks == null)
			return selectedDaysList;

		// Array indexes are day ids: marks true,false,true,false,false,false,false give [0, 2].
		for (int counter = 0; counter < daysMarks.length; counter++) {
			if (daysMarks[counter])
				selectedDaysList.add(counter);
		}
		return selectedDaysList;
	}

	private void initialState() {
		//Set initial button's states
		mChkOneDay.setChecked(true);
		prevStateOneDayButton = true;
		mChkMultipleDays.setChecked(false);
		mChkAllDay.setChecked(false);
		//Hide proceed button
		mBproceed.setVisibility(View.GONE);
		// This also calls notifyDataSetChanged, so rows redraw with arrows and unchecked boxes.
		mAdapter.setItemSelection(false);
	}

	private void initOptionsList() {
		String[] dayNames = {
				getString(R.string.monday),
				getString(R.string.tuesday),
				getString(R.string.wednesday),
				getString(R.string.thursday),
				getString(R.string.friday),
				getString(R.string.saturday),
				getString(R.string.sunday)
		};
		// Cleared first so that a second call does not duplicate the seven rows.
		mAdapter.clear();
		for (int day = 0; day < 7; day++) {
			ItemHolder item = new ItemHolder();
			item.itemDay = dayNames[day];
			// Placeholder until updateProgramStatus, which runs in onStart after onCreate.
			item.programStatus = PROGRAM_STATUS.NOT_PROGRAMMED;
			item.dayID = day;
			mAdapter.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Estado del programa de la cámara en cada día (CameraProgram / CameraProgramDay de la DB).
	 */
	private void updateProgramStatus() {
		DataBaseHelper dbHelper = mApplication.getDbHelper();
		PROGRAM_STATUS status = PROGRAM_STATUS.NOT_PROGRAMMED;
		List<Integer> programmedDays = null;

		// The program is looked up by the camera's IP address; if none is found, every day shows
		// NOT_PROGRAMMED.
		CameraProgram cameraProgram = dbHelper.getCameraProgram(mCamera.getIpAddress());
		if (cameraProgram != null) {
			// The program has a single status, applied to each of its programmed days.
			status = cameraProgram.getStatus();
			programmedDays = dbHelper.getProgrammedDaysForCamera(mCamera);
		}

		for (ItemHolder item : mOptions) {
			// Reset first so that days dropped from the program no longer show the old status.
			item.programStatus = PROGRAM_STATUS.NOT_PROGRAMMED;
		}
		if (programmedDays != null) {
			for (Integer day : programmedDays) {
				// Null or out-of-range day values from the database are skipped rather than
				// indexing past the seven rows.
				if (day != null && day >= 0 && day < mOptions.size()) {
					mOptions.get(day).programStatus = status;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void referenceViews() {
		// Get button's references
		mChkOneDay = (CheckedTextView) findViewById(R.id.cam_prog_one_day);
		mChkMultipleDays = (CheckedTextView) findViewById(R.id.cam_prog_multiple_days);
		mChkAllDay = (CheckedTextView) findViewById(R.id.cam_prog_all_days);
		mBproceed = (Button) findViewById(R.id.b_cam_prog_day_proceed);
		mTVcamera = (TextView) findViewById(R.id.tv_cam_prog_day_camera_name);
	}

	private void setButtonsActions() {
		//Radio's buttons listeners
		mChkOneDay.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Tapping an already-checked mode does nothing; only switching into one-day mode
				// hides the proceed button and clears the checks.
				if (!mChkOneDay.isChecked()) {
					mChkOneDay.toggle();
					mBproceed.setVisibility(View.GONE);
					prevStateOneDayButton = true;
					mChkMultipleDays.setChecked(false);
					mChkAllDay.setChecked(false);
					mAdapter.setItemSelection(false);
				}
			}
		});

		mChkMultipleDays.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Switching to multiple days keeps any existing checks; notifyDataSetChanged
				// redraws the rows with checkboxes instead of arrows.
				if (!mChkMultipleDays.isChecked()) {
					mChkMultipleDays.toggle();
					mBproceed.setVisibility(View.VISIBLE);
					mChkOneDay.setChecked(false);
					mChkAllDay.setChecked(false);
					prevStateOneDayButton = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		mChkAllDay.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Coming from one-day mode, the whole week goes straight to ProgAdvancedMenu;
				// otherwise all rows are only checked and proceed sends them.
				if (prevStateOneDayButton) {
					//Go to the advanced menu with the whole week
					mAdapter.setItemSelection(true);
					startProgramming(getSelectedDays());
				} else {
					mChkAllDay.setChecked(true);
					mAdapter.setItemSelection(true);
				}
			}
		});

		mBproceed.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ArrayList<Integer> selectedDays = getSelectedDays();
				// With nothing checked, proceed does nothing.
				if (!selectedDays.isEmpty()) {
					startProgramming(selectedDays);
				}
			}
		});
	}

	public class ItemHolder {
		String itemDay;
		PROGRAM_STATUS programStatus;
		int dayID;
	}

	public class DayListAdapter extends ArrayAdapter<ItemHolder> {

		private ArrayList<ItemHolder> items;
		private boolean[] itemSelection;

		public DayListAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			// Fixed at seven entries to match the rows built in initOptionsList; set() and getView
			// index it by position.
			itemSelection = new boolean[7];
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ItemHolder getItem(int position) {
			return items.get(position);
		}

		public void set(int position, boolean value) {
			itemSelection[position] = value;
		}

		public boolean[] getItemSelection() {
			return itemSelection;
		}

		public void setItemSelection(boolean state) {
			for (int i = 0; i < itemSelection.length; i++)
				itemSelection[i] = state;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.camera_prog_day_selection_row, null);
			}

			ItemHolder it = items.get(position);
			if (it != null) {
				TextView tt = (TextView) v.findViewById(R.id.tv_cam_prog_day_name);
				TextView tb = (TextView) v.findViewById(R.id.tv_cam_prog_day_status);
				tt.setText(it.itemDay);
				tb.setText(Zone.getProgramStatusAsString(ProgDaySelection.this, it.programStatus));
				CheckBox cb = (CheckBox) v.findViewById(R.id.chk_cam_prog_day);
				TextView arrow = (TextView) v.findViewById(R.id.tv_cam_prog_day_arrow);
				cb.setChecked(itemSelection[position]);
				// Rows show an arrow in one-day mode, because a tap opens programming, and a
				// checkbox in the other modes.
				if (mChkOneDay.isChecked()) {
					cb.setVisibility(View.INVISIBLE);
					arrow.setVisibility(View.VISIBLE);
				} else {
					arrow.setVisibility(View.INVISIBLE);
					cb.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
