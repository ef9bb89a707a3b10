/*
 * Lists the zones for one module type in two sections: zones that contain a module of that type,
 * then the remaining zones. Tapping a zone opens ConfigZone for it. onCreate reads the type from
 * the launching intent. onStart rebuilds the list each time the activity starts, loading the zones
 * with the type first because getZonesWithoutMod filters against mZonesWith. Section headers and
 * zone entries share one items list, which EntryAdapter renders and onListItemClick indexes by
 * position, while onPause and onResume save and restore the scroll position.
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
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.EntryItem;
import com.bravalin.farhodomotica.utils.Item;
import com.bravalin.farhodomotica.utils.SectionItem;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/** Shows, for the module type selected in the previous activity, the zones
 * that contain modules of that type and the zones that don't.
 * Selecting a zone opens ConfigZone for that zone.
 */
public class ConfigEditZone extends ListActivity {

	private static final String LOG_TAG = ConfigEditZone.class.getSimpleName();
	private BravalinApplication mApplication = null;
	private int mModuleType;
	private EntryAdapter mAdapter;
	private List<Zone> mZonesWith = new ArrayList<Zone>();
	private List<Zone> mZonesWithout = new ArrayList<Zone>();
	/**
	 * Backing list for the adapter, holding section headers and entries in display order; a list
	 * position indexes straight into it.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Scroll state saved in onPause and applied in onResume: the first visible row and its pixel
	 * offset from the list top.
	 */
	private int mCurrentPosition = 0;
    private int mTopOffset = 0;	

    @Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        setContentView(R.layout.list_simple_menu);	
	        
	        mApplication = (BravalinApplication) getApplication();
	        // -1 marks a missing extra; the activity then closes without building a title.
	        mModuleType = getIntent().getIntExtra("ModuleType", -1);
	        if (mModuleType == -1) {
	        	finish();
	        }else{
		        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		        TextView tvCurrentLabel = (TextView) findViewById(R.id.textTitle);
		        displayTitle(mModuleType, tvCurrentLabel);
	        }
	 }
	 @Override
	 protected void onStart() {
		 mZonesWith.clear();
		 mZonesWithout.clear();
		 // Clearing the adapter also empties items, because the adapter was built on that same
		 // list; without it each restart would append a second copy of both sections. On the first
		 // start the adapter is still null and items is empty.
		 if (mAdapter != null) {
			 mAdapter.clear();
		 }
		 
		 //get the zone with the ModuleType
		 mZonesWith = Zone.getZonesWithMod(mApplication.getDb(), mModuleType);
		 if (mZonesWith == null) {
			 // nothing returned, use an empty list
			mZonesWith = new ArrayList<Zone>();
		 }
		 
		 // The resource string is a format pattern filled with the module type name; for type 201
		 // that is the R.string.ligths text.
		 String text = String.format(getResources().getString(R.string.existing_zones_with), getModTypeAsString());
			items.add(new SectionItem(text));
			for (Zone currentZone : mZonesWith) {	    		  
	    		  items.add(new EntryItem(currentZone.getName(),currentZone));
			}
	    	   
				 	

		 
		 //get the zone without the ModuleType
		 mZonesWithout = getZonesWithoutMod();
		 if (mZonesWithout == null) {
			 // nothing returned, use an empty list
			mZonesWithout = new ArrayList<Zone>();
		 }
			
		 String text2 = String.format(getResources().getString(R.string.existing_zones_without), getModTypeAsString());
		 items.add(new SectionItem(text2));
		 
			for (Zone currentZone : mZonesWithout) {	    		  
	    		  items.add(new EntryItem(currentZone.getName(),currentZone));
			}
	    	   
	    	 // A new adapter is built on every start, over the same items list.
	    	 mAdapter = new EntryAdapter(this, items);
		     
		     setListAdapter(mAdapter);
		     
	    	super.onStart();
	 }
	 
	  @Override 
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	      // Request code 1 is the ConfigZone launch; the lists are emptied here and rebuilt by
	      // onStart.
	      if (resultCode == RESULT_OK && requestCode == 1 ) {
	    	  mZonesWith.clear();
	    	  mZonesWithout.clear();
	    	  mAdapter.clear();
	      }
	      super.onActivityResult(requestCode, resultCode, data); 
	  }
	  
	  /**
	    * Handler method that is invoked when the activity is resumed
	    */
	   @Override
	   protected void onResume() {
		   // On the first resume both values are 0, which is the top of the list.
		   getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		   super.onResume();
		   
		   // When the app comes back from background, the task restarts at MainActivity instead of
		   // showing this screen.
		   if(MyLifecycleHandler.isApplicationInBackground()){
			   	MyLifecycleHandler.setApplicationIsInForeground();
			   	// coming back from background: restart the task from MainActivity
			   	startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		    }
		   
	   }

	   @Override
		protected void onPause() {
	   		mCurrentPosition = getListView().getFirstVisiblePosition();
	   		View v = getListView().getChildAt(0);
	   		// An empty list has no child at index 0, so the offset falls back to 0.
	   		mTopOffset = (v == null) ? 0 : v.getTop();
			super.onPause();
		}

	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
		  
		  // Section headers take positions too; only EntryItem rows open a zone.
		  if (!items.get(position).isSection()) {
			  
			    EntryItem selectedItem= ((EntryItem)items.get(position));
				Zone selectedZone = selectedItem.zone;
	      
		    	// open the selected zone in ConfigZone
				Intent intent = new Intent (this, ConfigZone.class);
				intent.putExtra("ModuleType", mModuleType);
				intent.putExtra("Zone", selectedZone);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(intent,1);
		  }
		  
	      super.onListItemClick(l, v, position, id);
	  }

	/**
	 * Maps the type code to a title. 201, 199 and 202 get their own strings, and any other code,
	 * including 200, gets R.string.others.
	 */
	private void displayTitle(int modType, TextView tvCurrentLabel) {
		switch (modType) {
			case 201:
				tvCurrentLabel.setText(R.string.ligths);
				break;

			case 199:
				tvCurrentLabel.setText(R.string.temp);		
				break;

			case 202:
				tvCurrentLabel.setText(R.string.blinds);		
				break;
			
			default:
				tvCurrentLabel.setText(R.string.others);
				break;
			}
	}
	 
	/**
	 * Same mapping for the section headings, except that only 200 gives R.string.others and
	 * unknown codes give "?".
	 */
	private String getModTypeAsString() {
		 
		 switch (mModuleType) {
			case 201:
				return getString(R.string.ligths);
			case 199:
				return getString(R.string.temp);
			case 202:
				return getString(R.string.blinds);
			case 200:
				return getString(R.string.others);
			default:
				return "?";
		 }
	}
	
	 /**
	  * Returns every zone in the type's table whose code is not in mZonesWith. The table has no
	  * rows → an empty list. Any exception → null, which onStart turns into an empty list.
	  */
	 private List<Zone> getZonesWithoutMod () {
			SQLiteDatabase db = mApplication.getDb();
			Cursor c = null;
			List<Zone> zoneList = new ArrayList<Zone>();
			List<Zone> returnZoneList = null;
			try {
				// retrieve the existing zones
				
				db.beginTransaction();
				
				// Type 200 reads the ZoneLoad table and every other type reads Zone; ordering by 1
				// sorts on the first selected column, identifier.
				if (mModuleType != 200) {
					c = db.query("Zone", new String[] {"identifier","name"}, null, null, null, null, "1 ASC");
				}else{
					c = db.query("ZoneLoad", new String[] {"identifier","name"}, null, null, null, null, "1 ASC");
					
				}
				int code = c.getColumnIndex("identifier");
				int name = c.getColumnIndex("name");
				
				if (c.moveToFirst()) {
					do {
						// Create the zone from cursor
						Zone zone = new Zone (c.getInt(code), c.getString(name));
						zoneList.add(zone);
					}while (c.moveToNext());
				}
				boolean found;
				
				// Example: table zones 1, 2 and 3, with mZonesWith holding code 2, yield zones 1
				// and 3. A zone already in the result by Zone.equals is not added twice.
				if (!zoneList.isEmpty()) {
					returnZoneList = new ArrayList<Zone>();
					for (Zone zone : zoneList) {
						found = false;
						for (Zone zoneWith : mZonesWith) {
							if (zoneWith.getCode() == zone.getCode()) {
								found = true;
								break;
							}
						}
						if (!found && !returnZoneList.contains(zone)) {
							returnZoneList.add(zone);
						}
					}
					
					// The transaction is marked successful only on this path; the empty-table
					// return and the exception path end it without that mark.
					db.setTransactionSuccessful();
					return returnZoneList;
				}else{
					return zoneList;
				}	
				
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every return, ending the transaction and closing the cursor if one was
				// opened.
				db.endTransaction();
				if (c!=null && (!c.isClosed())) {
					c.close();
				}
			}	
		}
	
	 /**
	  * Renders items as one of two row kinds chosen by isSection: a section header, or a zone
	  * entry with an icon for the module type.
	  */
	 public class EntryAdapter extends ArrayAdapter<Item> {
			
			private Context context;
	        private ArrayList<Item> items;
	        private LayoutInflater vi;
	              
	        public EntryAdapter(Context context,ArrayList<Item> items) {
	            super(context,0, items);
	            this.context = context;
	            this.items = items;
	            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        }
	        
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	           // A fresh row is inflated for every item, so the recycled convertView is only
	           // returned when the item is null.
	           View v = convertView;
	            final Item i = items.get(position);
	            if (i != null) {
	                if(i.isSection()){
	                    SectionItem si = (SectionItem)i;
	                    v = vi.inflate(R.layout.list_item_section, null);

	                    // Header rows get no listeners and cannot be long-clicked.
	                    v.setOnClickListener(null);
	                    v.setOnLongClickListener(null);
	                    v.setLongClickable(false);
	                    final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
	                  
	                    sectionView.setText(si.getTitle());
	                }
	                else
	                {
	                    EntryItem ei = (EntryItem)i;
	                    v = vi.inflate(R.layout.list_item_entry, null);
	                    final TextView title = (TextView)v.findViewById(R.id.tv_edit_zone_item_text);
	                    ImageView imageView = (ImageView)v.findViewById(R.id.iv_edit_zone_item_icon);
	                    setIcon(imageView);
	                    title.setText(ei.title);
	                }
	            }
	            return v;
	        }

			/**
			 * Reads the outer activity's mModuleType, so every entry row shows the same icon; 200
			 * and unknown types share one icon.
			 */
			private void setIcon(ImageView imageView) {
				switch (mModuleType){
				
				case 201: imageView.setImageResource(R.drawable.icn_luces); break;
			    case 199: imageView.setImageResource(R.drawable.icn_climatizacion); break;
			    case 202: imageView.setImageResource(R.drawable.icn_persianas); break;
			    case 200:
			    default: imageView.setImageResource(R.drawable.icn_otros_equipos); break;
			    
				}
				
			}   
	 }
	 
}
