/*
 * Shows the zones that have modules of the requested module type, lets the user pick one, then
 * opens a follow-up advanced-menu screen chosen by module type. onCreate reads the SceneType,
 * ModuleType and Name extras and prepares the views. onStart reloads the zone list from the
 * database each time the screen becomes visible. A list click stores the chosen zone and starts
 * the follow-up screen. An OK result from that screen is passed back to this screen's caller
 * together with the stored zone and module type.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.programs.ProgAdvancedMenuLoad;
import com.bravalin.farhodomotica.programs.ProgAdvancedMenuPercentage;
import com.bravalin.farhodomotica.programs.ProgAdvancedMenuTemp;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

public class SceneItemsZoneSelectionList extends ListActivity {
	
	private static final String 				LOG_TAG = "SceneItZonSelMenu";
	/**
	 * Read from the SceneType extra. Value 0 shows the scene name read-only, any other value hides
	 * the name field, and the value also picks the type label.
	 */
	private int                                 mSceneType;
	/**
	 * Value 200 makes getZones read the ModuleLoad and ZoneLoad tables instead of Module and Zone.
	 * Values 199, 201 and 202 each pick their own follow-up screen, and any other value opens the
	 * load screen.
	 */
	private int                                 mModuleType;
	private String                              mSceneName;
	private TextView	                        mTVtype;
	private EditText			            	mETname;
	private TextView                            mTVtext;
	private Button	                            mBcancelZone;
	private AlertDialog.Builder		            mAlertBox;
	private BravalinApplication                    mApplication = null;
	private ZoneAdapter	                    	mAdapter;
	private List<Zone>                          mZoneList = null;
	/**
	 * Points at the last cursor opened by getZones; onDestroy closes it if it is still open.
	 */
	private Cursor                              mCursor;
	/**
	 * Set on each list click and read in onActivityResult so the zone can be returned along with
	 * the follow-up screen's result.
	 */
	private Zone                                mSelectedZone = null;
	/**
	 * Heating units preference, -1 when unset; only used to choose the instruction sent for module
	 * type 199.
	 */
	private int                                 mUnits;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and its layout can only be set
		// after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scene_edition);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView)(findViewById(R.id.textTitle))).setText(R.string.scenes_title);
				
		mApplication  = (BravalinApplication)getApplication();
	
		createAlertBox();
		
		// A missing extra makes getExtras call finish(), but onCreate still runs to the end; the
		// activity closes afterwards.
		getExtras();
		
		// The view fields are assigned here, so this has to run before they are filled in below.
		referenceViews();
	
		// Fill view attributes		
		if (mSceneType == 0) {
	        mETname.setText(mSceneName, TextView.BufferType.EDITABLE);
	        // Removing the key listener keeps the name visible but stops it from being typed into.
	        mETname.setKeyListener(null);
		}else mETname.setVisibility(View.GONE);
		mTVtype.setText(getSceneTypeAsString(mSceneType));
		mTVtext.setText(R.string.select_zone);
		mETname.setEnabled(false);
		
		mUnits = Prefs.get(this).getInt("heating_units", -1);
		
		setButtonsActions();		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// If the app came back from the background, it is marked as foreground and the task is
		// restarted with MainActivity as its root instead of resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			final Intent restartIntent = Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class)
					.getComponent());
			this.startActivity(restartIntent);
		}
	}
	
	@Override
	protected void onStart(){
		// Running this in onStart rather than onCreate rebuilds the list each time the screen
		// becomes visible, for example after returning from the follow-up screen.
		showZones();	
		super.onStart();
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id){
		mSelectedZone = (Zone) list.getItemAtPosition(position);
		Intent intent = null;	
		// Prepare for next selection window	
		switch (mModuleType) {
		case 199:
			intent = new Intent(this, ProgAdvancedMenuTemp.class);
			if(mUnits == 36 || mUnits == 136)
				 intent.putExtra("Instruction", 41);
			else intent.putExtra("Instruction", 5);
			break;
		case 201:
			intent = new Intent(this, ProgAdvancedMenuPercentage.class);
			intent.putExtra("ModuleType", 201);
			intent.putExtra("Instruction", 2);
			break;
		case 202:
			intent = new Intent(this, ProgAdvancedMenuPercentage.class);
			intent.putExtra("ModuleType", 202);
			intent.putExtra("Instruction", 5);
			break;
		default:
			intent = new Intent(this, ProgAdvancedMenuLoad.class);
			intent.putExtra("Instruction", 0);
			break;
		}
		// Request code 1 is the only code onActivityResult relays.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onDestroy() { 
    	if (mCursor != null && !mCursor.isClosed()) mCursor.close();
    	super.onDestroy();
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {       
	    // Any result other than OK for request code 1 leaves this screen open so another zone can
	    // be picked. A missing Instruction extra is passed back as -1.
	    if (resultCode == RESULT_OK && requestCode == 1) {
		    int inst = data.getIntExtra("Instruction", -1);
			Intent result = new Intent();
			result.putExtra("Instruction", inst);
			result.putExtra("zones", mSelectedZone);		
			result.putExtra("ModuleType", mModuleType);		
			setResult(RESULT_OK, result);
			finish();
	    } else super.onActivityResult(requestCode, resultCode, data);    
	}                         

	private void createAlertBox(){
		mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);       
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		     }
		});
	}
	
	private void getExtras(){
		Intent intent = getIntent();
		// Both extras default to -1, so if either is absent the screen finishes.
		mSceneType = intent.getIntExtra("SceneType",-1);
		mModuleType = intent.getIntExtra("ModuleType",-1);
		mSceneName = intent.getStringExtra("Name");
		if (mSceneType != -1 && mModuleType != -1) {
		} else finish();
	}
	
	/**
	 * Collects the associatedZone values (column 1) of the modules with the current type, ordered
	 * by the first column, then looks up each zone's name by identifier. Any exception makes the
	 * method return null, which showZones turns into an empty list.
	 */
	private List<Zone> getZones() {
        SQLiteDatabase db = mApplication.getDb();
        List<Zone> result = null;
		mCursor = null;
		try {
			// Module type 200 uses the load tables; every other type uses Module and Zone. Both
			// branches otherwise run the same steps.
			if (mModuleType != 200) {
				List<Integer> zones = null;
				String[] moduleProjection = new String[] {"id", "associatedZone"};
				String moduleSelection = "moduleType = " + mModuleType;
				mCursor = mApplication.getDb().query("Module", 
						moduleProjection, moduleSelection, null, null, null, "1 ASC");
				zones = Constants.getIntegerList(mCursor,1,true);
				result = new ArrayList<Zone>();
				if (zones != null) {
					String[] zoneProjection = new String[] {"name"};
					result = new ArrayList<Zone>();
					for (int zoneIndex:zones) {
						String zoneSelection = "identifier = " + zoneIndex;
						mCursor = mApplication.getDb().query("Zone", zoneProjection, 
								zoneSelection, null, null, null, null);
						// If no zone row matches the identifier, getString throws; the catch then
						// returns null and no zones are listed at all.
						mCursor.moveToFirst();
						result.add(new Zone(zoneIndex, mCursor.getString(mCursor.getColumnIndex("name"))));
					}
				}
			} else {	
				List<Integer> zones = null;
				String[] moduleProjection = new String[] {"id", "associatedZone"};
				String moduleSelection = "moduleType = " + mModuleType;
				mCursor = db.query("ModuleLoad", 
						moduleProjection, moduleSelection, null, null, null, "1 ASC");
				zones = Constants.getIntegerList(mCursor,1,true);
				result = new ArrayList<Zone>();
				if (zones != null) {
					String[] zoneProjection = new String[] {"name"};
					result = new ArrayList<Zone>();
					for (int zoneIndex:zones) {
						String zoneSelection = "identifier = " + zoneIndex;
						mCursor = db.query("ZoneLoad", zoneProjection, 
								zoneSelection, null, null, null, null);
						mCursor.moveToFirst();
						result.add(new Zone(zoneIndex, mCursor.getString(mCursor.getColumnIndex("name"))));
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
		return result;
	}
		
	/**
	 * Sensor codes 211–214 and generic scene codes 225–230 get their own labels; every other
	 * value, including 0, shows the general label.
	 */
	private String getSceneTypeAsString(int sceneType) {
		switch (sceneType) {
    	case 211:
    		return getString(R.string.sensor_presence);
    	case 212:
    		return getString(R.string.sensor_flooding);
    	case 213:
    		return getString(R.string.sensor_fire);
    	case 214:
    		return getString(R.string.sensor_gas);
		case 225:
    		return getString(R.string.scene_generec1);
		case 226:
    		return getString(R.string.scene_generec2);
		case 227:
    		return getString(R.string.scene_generec3);
		case 228:
    		return getString(R.string.scene_generec4);
		case 229:
    		return getString(R.string.scene_generec5);
		case 230:
    		return getString(R.string.scene_generec6);
		default:
			return getString(R.string.general);
		}
	}
	
	private void referenceViews() {
        mTVtype = (TextView) findViewById(R.id.tv_scene_edition_scene_type);
        mETname = (EditText) findViewById(R.id.et_scene_edition_mod_type);
        mTVtext = (TextView) findViewById(R.id.tv_select_type_or_zone);
        // The layout's save button is reused as a cancel button; setButtonsActions makes it close
        // the screen without setting a result.
        mBcancelZone = (Button) findViewById(R.id.b_save_scene_edition);
        mBcancelZone.setText(R.string.cancel_new_zone);

        // The module-type button row in the shared scene layout is not used on this screen, so it
        // is hidden.
        LinearLayout buttons = (LinearLayout)findViewById(R.id.ll_config_scene_mod_type_buttons);
        buttons.setVisibility(View.GONE);
	}

	private void setButtonsActions() {
		mBcancelZone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showZones() {
		mZoneList = getZones();
		// Replacing null with an empty list keeps the adapter's size and get calls from failing.
		if (mZoneList == null) mZoneList = new ArrayList<Zone>();
        mAdapter = new ZoneAdapter(this, mZoneList);
        setListAdapter(mAdapter);
	}
	
	/**
	 * Keeps a reference to the list it is given rather than a copy, and shows one row per zone
	 * with the zone's name.
	 */
	private class ZoneAdapter extends BaseAdapter {

        List<Zone> fullList;
        private LayoutInflater mInflater;

        public ZoneAdapter(Context context,List<Zone> objects) {
            fullList = objects;
            mInflater = LayoutInflater.from(context);
        } 
        
        @Override
        public int getCount() {
            return fullList.size();
        }

        @Override
        public Object getItem(int position) {
            return fullList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so the id passed to onListItemClick is just the
            // index.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // If there's a View to re-use
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Create a new view from the simple_icon_row layout
                convertView = mInflater.inflate(R.layout.simple_icon_row, null);
                holder = new ViewHolder();
                holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);
                convertView.setTag(holder);
            }

            // Set zone and its name
            holder.zone = (Zone) getItem(position);

            holder.tvZoneName.setText(holder.zone.getName());
            
            convertView.setTag(holder);
            
            // Return the View
            return convertView;
        }
    }
    
    /**
     * Caches the row's name view so findViewById runs only once per inflated row, and keeps the
     * zone that row is showing.
     */
    private class ViewHolder {
    	Zone zone;
        TextView tvZoneName;
    }
}
