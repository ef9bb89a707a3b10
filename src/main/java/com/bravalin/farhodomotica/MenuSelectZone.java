/*
 * Lists the zones tied to one module type and opens that type's control menu for the zones the
 * user picks. The type comes from the ModuleType extra. Zones come from Module and Zone, or from
 * ModuleLoad and ZoneLoad for type 200. Three checked text views pick the mode. In one-zone mode a
 * row tap opens the menu at once. In some-zones mode taps toggle checkboxes, tracked in
 * ZoneAdapter's boolean array, and the modify button sends the checked zones. All-zones either
 * sends every zone or checks every row. The adapter reads oneZoneChktv while drawing rows.
 */
package com.bravalin.farhodomotica;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuSelectZone extends ListActivity {
	
	private static final String LOG_TAG = "MenuSelectZone";
	
	private BravalinApplication mApplication = null;
	private int mModuleType;
	private Cursor mCursor;
	
	private ArrayList<Zone> mZones;
	private ZoneAdapter mAdapter;

	private CheckedTextView allZonesChktv;
    private CheckedTextView oneZoneChktv;
    private CheckedTextView someZonesChktv;
    private Button modifyButton;
	
    private int mCurrentPosition = 0; 
	private int mTopOffset = 0;
    
	/**
	 * Mirrors whether one-zone mode is active; the all-zones button reads it to choose between
	 * opening the menu with every zone and checking every row.
	 */
	private boolean prevStateOneZoneButton;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.zones);
        
        mApplication = (BravalinApplication) this.getApplication();
        
        Intent intent = getIntent();
    	mModuleType = intent.getIntExtra("ModuleType", -1);
    	
        // Without a module type nothing can be queried or opened, so the activity finishes before
        // its views are wired.
        if (mModuleType == -1) {
        	finish();
        	return;
        }

		oneZoneChktv = (CheckedTextView) this.findViewById(R.id.one_zone);
		someZonesChktv = (CheckedTextView) this.findViewById(R.id.some_zones);
		allZonesChktv = (CheckedTextView) this.findViewById(R.id.all_zones);
		modifyButton = (Button) this.findViewById(R.id.modify);
		
		setButtonsActions();
    }    
    
    @Override
    protected void onStart() {
    	mZones = new ArrayList<Zone>();
    	// Reloads zones on every start and resets to one-zone mode with a fresh adapter, so
    	// checkbox selections from an earlier visit are dropped.
    	mZones = getZones();
    	
    	if (mZones != null){
    		initialState();
    		mAdapter = new ZoneAdapter(this, mZones);
    		this.setListAdapter(mAdapter);
    	}
    	
		super.onStart();
	}
    
    @Override
	protected void onResume() {
		// Restores the scroll position saved in onPause; a return from the background restarts the
		// task at MainActivity.
		this.getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
		
		if(MyLifecycleHandler.isApplicationInBackground()) {		    
	        MyLifecycleHandler.setApplicationIsInForeground();
	        startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}
    
	@Override
	protected void onPause() {
		mCurrentPosition = this.getListView().getFirstVisiblePosition(); 		
		View v = this.getListView().getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop(); 

		super.onPause();
	}
    
    @Override
    protected void onDestroy() {
        if (mCursor != null && mCursor.isClosed() == false) {
            mCursor.close();
        }
        
        super.onDestroy();
    }

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	
		Zone selectedZone = (Zone) l.getItemAtPosition(position);
			

		// The checkbox is toggled by hand and its new state copied into the adapter.
		// getSelectedZones and later redraws read the adapter's array, not the view.
		CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
		cb.toggle();
		mAdapter.set(position, cb.isChecked());

		// In one-zone mode the tap opens the menu with just this zone, then the toggle is undone
		// in both the view and the array. Example: tapping row 2 sets itemSelection[2] to true,
		// opens the menu, then sets it back to false.
		if (oneZoneChktv.isChecked()) {
			ArrayList<Zone> aux = new ArrayList<Zone>();

			aux.add(selectedZone);

			getModuleMenu(aux);

			cb.toggle();
			mAdapter.set(position, false);
		}
    	
		
	}
    
    /**
     * Maps the module type to its menu and passes the zones as a Serializable extra. 199 opens
     * TemperatureMenu. 200 opens LoadMenu. 201 and 202 both open PercentageMenu. Types 200 to 202
     * also pass ModuleType on. Any other type starts nothing.
     */
    protected void getModuleMenu(List<Zone> zones) {
    	Intent intent;
    	switch (mModuleType) {
    	case 199:
			intent = new Intent(MenuSelectZone.this, TemperatureMenu.class);
			intent.putExtra("zones", (Serializable) zones);
			startActivity(intent);
			break;
    	case 200:
    		intent = new Intent(MenuSelectZone.this, LoadMenu.class);
    		intent.putExtra("zones", (Serializable) zones);
    		intent.putExtra("ModuleType", mModuleType);
			startActivity(intent);
    		break;
    	case 201:
    		intent = new Intent(MenuSelectZone.this, PercentageMenu.class);
    		intent.putExtra("zones", (Serializable) zones);
    		intent.putExtra("ModuleType", mModuleType);
			startActivity(intent);
    		break;
    	case 202:
    		intent = new Intent(MenuSelectZone.this, PercentageMenu.class);
    		intent.putExtra("zones", (Serializable) zones);
    		intent.putExtra("ModuleType", mModuleType);
			startActivity(intent);
    		break;
    	}
    }

	private ArrayList<Zone> getSelectedZones() {
		
		// Indexes in the selection array match positions in mZones because the adapter was built
		// from that same list. Example: selection {false, true, true} yields the zones at
		// positions 1 and 2.
		boolean[] zoneSelection = mAdapter.getItemSelection();
		
		if (zoneSelection == null) {
			return new ArrayList<Zone>();
		}
		
		ArrayList<Zone> selectedZones = new ArrayList<Zone>();
		
		for (int i = 0; i < zoneSelection.length; i++) {
			if (zoneSelection[i]) {
				selectedZones.add(mZones.get(i));
			}
		}
		
		return selectedZones;
    }
    
    /**
     * Both branches follow the same steps on different tables. First they read the associatedZone
     * column of this type's modules. Constants.getIntegerList turns it into zone identifiers. Then
     * each identifier's name is looked up. Any exception is printed and an empty list is returned.
     * That includes a missing zone row, which makes getString fail after moveToFirst. The finally
     * block closes whichever cursor is current.
     */
    private ArrayList<Zone> getZones() {
    
    	SQLiteDatabase db = null;
    	db = mApplication.getDb();
    	
    	Cursor cursor = null;
    	
        try {
        	
        	List<Integer> associatedZonesIds;
            
        	// Type 200 keeps its modules and zones in ModuleLoad and ZoneLoad; every other type
        	// uses Module and Zone.
        	if (mModuleType != 200) {
        	
	        	String[] columnsModule =  {"id", "associatedZone" };
	    		// As in SQLite, "1 ASC" sorts by the first requested column, id.
	    		cursor = mApplication.getDb().query("Module", columnsModule, "moduleType = " + mModuleType, null, null, null, "1 ASC");
	    		
	    		associatedZonesIds = Constants.getIntegerList(cursor, 1, true);
	    		
	    		ArrayList<Zone> zones = new ArrayList<Zone>();
	    		
	    		if (associatedZonesIds != null) {
	    		
	    			String[] columnsZone =  {"name"};
	    			
	    			zones = new ArrayList<Zone>();
	    			
	    			String name;
	    			int dbZoneIdentifier;
	    			
		    		for (int zoneIdentifier : associatedZonesIds) {
		    			
		    			
		    			// The previous cursor is closed before the variable points at the next
		    			// query, so only the latest one is left for the finally block.
		    			cursor.close();
		    			cursor = mApplication.getDb().query("Zone", columnsZone, "identifier = "+zoneIdentifier, null, null, null, null);
	    				
	    				cursor.moveToFirst();
	    				
	    				dbZoneIdentifier = zoneIdentifier;
	    				name = cursor.getString(cursor.getColumnIndex("name"));
		    			
	    				zones.add(new Zone(dbZoneIdentifier, name));
		    		}
	    		
	    			
	    		}
	    		
	    		// When no identifiers are found, the empty list is returned.
	    		return zones;
        	}
        	else {
        		
        		cursor = db.query("ModuleLoad", new String[] {"id", "associatedZone" }, "moduleType = " + mModuleType, null, null, null, "1 ASC");
        		
        		associatedZonesIds = Constants.getIntegerList(cursor, 1, true);
	    		
	    		ArrayList<Zone> zones = new ArrayList<Zone>();
	    		
	    		if (associatedZonesIds != null) {
	    			
	    			String[] columnsZone =  {"name"};
	    			
	    			zones = new ArrayList<Zone>();
	    			
	    			int dbZoneIdentifier;
	    			String name;
	    			
		    		for (int zoneIdentifier : associatedZonesIds) {
		    			
		    			cursor.close();
		    			cursor = db.query("ZoneLoad", columnsZone, "identifier = " + zoneIdentifier, null, null, null, null);
	    				
	    				cursor.moveToFirst();
	    				
	    				dbZoneIdentifier = zoneIdentifier;
	    				name = cursor.getString(cursor.getColumnIndex("name"));
		    			
	    				zones.add(new Zone(dbZoneIdentifier, name));
		    		}
	    		
	    			
	    		}
	    		
	    		return zones;
        	}
        	
        } catch (Exception e) {
			e.printStackTrace();
            return new ArrayList<Zone>();
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
    } 

	/**
	 * Starts in one-zone mode with the modify button hidden. It runs before the adapter is
	 * attached, because getView reads oneZoneChktv.
	 */
	private void initialState() {        	        	   

		oneZoneChktv.setChecked(true);
    	prevStateOneZoneButton = true;
		someZonesChktv.setChecked(false);
		allZonesChktv.setChecked(false);
		modifyButton.setVisibility(View.GONE);		

	}	
	
	private void setButtonsActions() {
		// One zone button action
		oneZoneChktv.setOnClickListener(new View.OnClickListener() {  
													    
														public void onClick(
																View v) {
															// Acts only when switching in from another mode. It
															// clears every row's selection and redraws rows with
															// arrows instead of checkboxes.
															if (oneZoneChktv
																	.isChecked() == false) {
																oneZoneChktv
																		.toggle();
																modifyButton
																		.setVisibility(View.GONE);
																prevStateOneZoneButton = true;
																someZonesChktv
																		.setChecked(false);
																allZonesChktv
																		.setChecked(false);
																mAdapter.setItemSelection(false);
																mAdapter
																		.notifyDataSetChanged();
															}
														}								
										
													});
		
		// Some zones button action
		someZonesChktv.setOnClickListener(new View.OnClickListener() {  
			
														public void onClick(View v) {	
															// Entering some-zones mode keeps existing
															// selections, shows the modify button and redraws
															// rows so their checkboxes appear.
															if (someZonesChktv
																	.isChecked() == false) {
																someZonesChktv
																	.toggle();
																modifyButton
																	.setVisibility(View.VISIBLE);
																oneZoneChktv
																	.setChecked(false);
																allZonesChktv
																	.setChecked(false);
																prevStateOneZoneButton = false;
																mAdapter
																	.notifyDataSetChanged();
															}
														}								
										
													});
		
		// All zones button action
		allZonesChktv.setOnClickListener(new View.OnClickListener() {  
			
			public void onClick(View v) {				
				// In one-zone mode this opens the menu with every loaded zone at once. Otherwise
				// it only marks all-zones and checks every row, leaving the modify button to send
				// them.
				if (prevStateOneZoneButton) {
					if ((mZones != null) && (mZones.isEmpty() == false)) {

						getModuleMenu(mZones);
					}
				} else {
					allZonesChktv.setChecked(true);
					mAdapter.setItemSelection(true);
				}
			}								
							
		});
		
		modifyButton.setOnClickListener(new View.OnClickListener() {  
			
			public void onClick(View v) {
				List<Zone> selectedZones = getSelectedZones();
				
				// TODO Mostrar un mensaje diciendo que no hay zonas seleccionadas
				if ((selectedZones != null) && (selectedZones.isEmpty() == false)) {
					
					getModuleMenu(selectedZones);
				}
			}								
							
						});
	}	
	
    private class ZoneAdapter extends BaseAdapter {
    	
    	/* Lista con todos las zonas 
         */
        List<Zone> fullList;
    	private LayoutInflater mInflater;
    	/**
    	 * Checked state per row, parallel to fullList and sized once in the constructor from the
    	 * list's size.
    	 */
    	private boolean[] itemSelection;
    	
    	
    	public ZoneAdapter(Context context, List<Zone> initialList){
	    	
	    	this.fullList = initialList;
	    	this.mInflater = LayoutInflater.from(context);
	    	this.itemSelection = new boolean[initialList.size()];
	    	
    	}
    	
		@Override
		public int getCount() {
			return this.fullList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return this.fullList.get(position);
		}

		public int getItemsLength(){
			
			if (itemSelection == null) return 0;
			else return itemSelection.length;
		}

	    public void set(int position, boolean checked) {
	        itemSelection[position] = checked;
	    }

	    public boolean[] getItemSelection() {
	        return itemSelection;	    	
	    }
        
        /**
         * Sets every row's flag through the activity's mAdapter, then redraws. Entering one-zone
         * mode uses it to clear all rows; the all-zones button uses it to check them all.
         */
        public void setItemSelection(boolean checked){
        	for (int i = 0 ; i < mAdapter.getItemsLength(); i++) {    
    			mAdapter.set(i, checked);
    		}
    		
        	notifyDataSetChanged();
        }
        
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View old_view, ViewGroup parent) {

			/* A ViewHolder keeps references to children views to avoid unneccessary calls
			   to findViewById() on each row. */
			ViewHolder holder;
			
			/* First we check if the view exists, if not we inflate the xml object (first time) 
			 * When the view hierarchy has been specified then we save to reference of the child 
			 * views and we associate them to the tag */
			if ((old_view != null) && (old_view.getTag() != null)) {
				holder = (ViewHolder) old_view.getTag();
			} else {
				old_view = mInflater.inflate(R.layout.zonesrow, parent, false);
				holder = new ViewHolder();				
				holder.cb = (CheckBox) old_view.findViewById(R.id.checkbox);
				holder.ivRowIcon = (ImageView) old_view.findViewById(R.id.iv_zone_row_icon);
				holder.ivSelectArrow = (ImageView) old_view.findViewById(R.id.iv_item_select_arrow);
				holder.tvName = (TextView) old_view.findViewById(R.id.zone_name);
				old_view.setTag(holder);
			}
			
			// Rows show a checkbox in the multi-select modes and a selection arrow in one-zone
			// mode, so a mode change needs notifyDataSetChanged to redraw them.
			if (oneZoneChktv.isChecked()) {
				holder.cb.setVisibility(View.INVISIBLE);
				holder.ivSelectArrow.setVisibility(View.VISIBLE);
			} else {
				holder.ivSelectArrow.setVisibility(View.INVISIBLE);
				holder.cb.setVisibility(View.VISIBLE);
			}

			Zone aux = (Zone) getItem(position);
			holder.tvName.setText(aux.getName());
			
			setIcon(holder.ivRowIcon);
			
			// The checkbox is rebound from the array on every call, since a recycled view still
			// shows the previous row's state.
			holder.cb.setChecked(itemSelection[position]);
			
			old_view.setTag(holder);
			
			return old_view;
		}
		
		/**
		 * Sets an icon according to module type
		 * 
		 * @param icon
		 * 			the icon in ImageView form to set, depending on module type
		 */
        private void setIcon(ImageView icon) {

			// Types 199 to 202 each get their own icon; any other type gets the same icon as type
			// 200.
			switch (mModuleType) {
        	case 199:
        		icon.setImageResource(R.drawable.icn_climatizacion);
        		break;
        	case 200:
        		icon.setImageResource(R.drawable.icn_otros_equipos);
        		break;
        	case 201:
        		icon.setImageResource(R.drawable.icn_luces);
        		break;
        	case 202:
        		icon.setImageResource(R.drawable.icn_persianas);
        		break;	
        	default:
        		icon.setImageResource(R.drawable.icn_otros_equipos);
			}
			
		}	
		
        /**
         * This class contains all possible views for a row 
         */
        private  class ViewHolder {
        	CheckBox cb;
			ImageView ivRowIcon;
			ImageView ivSelectArrow;
			TextView tvName;        	
        	
        }
    }

    }
