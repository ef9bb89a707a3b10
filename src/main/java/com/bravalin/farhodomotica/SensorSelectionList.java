/*
 * Shows a fixed menu of sensor kinds for one module and, on a tap, opens SensorZoneSelection with
 * the chosen type code. onCreate reads the required ModuleType extra, sets the title from it,
 * binds an IconListViewAdapter to an empty list and then fills that list through initOptions. The
 * scroll position is saved in onPause and restored in onResume. When SensorZoneSelection returns
 * RESULT_OK for request 0, this screen closes as well.
 */
package com.bravalin.farhodomotica;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;

// Esta clase define una activity para mostrar un menú con todas las opciones que acompañan a la gestión del menu de los Sensores
public class SensorSelectionList extends ListActivity {

	private static final String LOG_TAG = "SensorSelectionList";		
	/**
	 * Rebuilt from scratch by initOptions. The adapter never shows this object; it shows the
	 * first, empty list passed to its constructor, and initOptions copies each entry into that
	 * list.
	 */
	private ArrayList<ItemHolder> mOptions = null;
	private IconListViewAdapter  mAdapter;
	private int mModuleType;
	private TextView mTVheader;
	
	// variables para guardar la posicion del List View
	private int mCurrentPosition = 0;
	/**
	 * Pixel offset of the first visible row from the top, so the row comes back at the same
	 * partial scroll and not just at the same index.
	 */
	private int mTopOffset = 0;
	
	/** Called when the activity is created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Inicializaciones
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; setFeatureInt below then
		// installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.list_simple_menu_with_header);
		// If the extra is missing, this calls finish(), but onCreate still goes on and builds the
		// menu before the activity closes.
		getExtras();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			
		// Titulo de la pantalla				
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, textTitle);
		
		mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);
		mTVheader.setText(R.string.select_sensor);
		
		// La lista de opciones del menu (primer nivel)
		mOptions = new ArrayList<ItemHolder>();

		// Create ArrayAdapter using the menu options list.	
		mAdapter = new IconListViewAdapter(SensorSelectionList.this, R.layout.main_row, mOptions);	
		setListAdapter(mAdapter);
		// Carga las opciones del menu en el adaptador
		initOptions();	
		
	}
	
	@Override
	protected void onResume() {
		
		// Restores the position captured in onPause. On the first start both values are 0, which
		// shows the top of the list.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		
		// When the whole application comes back from the background, MainActivity is started as
		// the root of a cleared task instead of keeping this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			
			MyLifecycleHandler.setApplicationIsInForeground();
			
			ComponentName component = new Intent(getApplicationContext(),
					MainActivity.class).getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(component);
			startActivity(mainIntent);
		}
	}
	@Override
	protected void onPause() {
		
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);		
		// getChildAt(0) is null when the list has no rows, so the offset falls back to 0.
		mTopOffset = (item == null) ? 0 : item.getTop();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request 0 is the SensorZoneSelection launch from onListItemClick. A RESULT_OK closes
		// this menu too, so going back skips it. Any other result leaves the menu open.
		if (requestCode == 0 && resultCode == RESULT_OK)
			finish();
	}
	
	// Clases privadas
	public class ItemHolder {
		
		// Variables
		private String itemName;
		private int sensorType;
		
		// Metodos Get/Set
		public String getItemName() {
			return itemName;
		}
		public void setItemName(String itemName) {
			this.itemName = itemName;
		}
		public int getSensorType() {
			return sensorType;
		}
		public void setSensorType(int sensorType) {
			this.sensorType = sensorType;
		}
	}
	
	public class IconListViewAdapter extends ArrayAdapter<ItemHolder> {

		private ArrayList<ItemHolder> items;
		
		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
			
			super(context, textViewResourceId, items);
	        this.items = items;		
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			
            View v = convertView;            
            // Rows are recycled: a non-null convertView already holds the simple_icon_row layout
            // and is only rebound.
            if (v == null) {
   			 
            	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_icon_row, null);
            }
            
            ItemHolder item = items.get(position);            
            // Only the label is bound; the type code is not shown in the row.
            if (item != null) {
            
            	TextView itemView = (TextView)v.findViewById(R.id.tv_simple_icon_row);	
            	if (itemView != null) {
                  	itemView.setText(item.getItemName());                 
                }
            }
            return v;
        }
	}
	
	/* Click sobre un ítem de la lista (menú) */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		ItemHolder responseItem = (ItemHolder)l.getItemAtPosition(position);		
		
		// Abrir la siguiente pantalla
		Intent modifyIntent = new Intent(this,SensorZoneSelection.class);
		// Only the integer type code is passed under the key Sensor, not a Sensor object.
		modifyIntent.putExtra("Sensor", responseItem.getSensorType());
		startActivityForResult(modifyIntent, 0);
	}
	
	// -------------------------------- MÉTODOS PRIVADOS ---------------------------------------
	// Obtiene el modulo
	private void getExtras() {
		
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1){
			
			Log.e(LOG_TAG, "Error al obtener par\u00e1metros del Intent");
			finish();
		}
	}

	// Crea las opciones del menu de sensores y las añade al adaptador
	private void initOptions() {
    	
		// Extraer las informaciones del menú
		try {
			// Creación de la lista							
		  	mOptions  = new ArrayList<ItemHolder>();
		  	
			// Eleven entries in fixed display order, each pairing a label with a type code, for
			// example the camera label with 232. The code of the tapped entry is what
			// onListItemClick sends.
			ItemHolder item0 = new ItemHolder();
			item0.setItemName(getString(R.string.sensor_presence));
			item0.setSensorType(211);
			mOptions.add(item0);	
			
			ItemHolder item1 = new ItemHolder();
			item1.setItemName(getString(R.string.sensor_flooding));
			item1.setSensorType(212);
			mOptions.add(item1);	
			
			ItemHolder item2 = new ItemHolder();
			item2.setItemName(getString(R.string.sensor_fire));
			item2.setSensorType(213);
			mOptions.add(item2);	
			
			ItemHolder item3 = new ItemHolder();
			item3.setItemName(getString(R.string.sensor_gas));
			item3.setSensorType(214);
			mOptions.add(item3);
			
			ItemHolder item4 = new ItemHolder();
			item4.setItemName(getString(R.string.sensor_camera));
			item4.setSensorType(232);
			mOptions.add(item4);
			
			ItemHolder item5 = new ItemHolder();
			item5.setItemName(getString(R.string.sensor_generec1));
			item5.setSensorType(225);
			mOptions.add(item5);	
			
			ItemHolder item6 = new ItemHolder();
			item6.setItemName(getString(R.string.sensor_generec2));
			item6.setSensorType(226);
			mOptions.add(item6);				
		
			ItemHolder item7 = new ItemHolder();
			item7.setItemName(getString(R.string.sensor_generec3));
			item7.setSensorType(227);
			mOptions.add(item7);	
			
			ItemHolder item8 = new ItemHolder();
			item8.setItemName(getString(R.string.sensor_generec4));
			item8.setSensorType(228);
			mOptions.add(item8);
			
			ItemHolder item9 = new ItemHolder();
			item9.setItemName(getString(R.string.sensor_generec5));
			item9.setSensorType(229);
			mOptions.add(item9);	
			
			ItemHolder item10 = new ItemHolder();
			item10.setItemName(getString(R.string.sensor_generec6));
			item10.setSensorType(230);
			mOptions.add(item10);
		
		}
		catch(Exception e) {
			
			// If building any entry fails, the screen closes and the adapter stays empty.
			e.printStackTrace();
			finish();
			return;
		}

		if (mOptions != null && mOptions.size()>0) {
		
        	// Each add appends to the list the adapter holds, which is the same list its items
        	// field reads in getView.
        	for(int i=0;i<mOptions.size();i++)
            	mAdapter.add(mOptions.get(i));
        }
	
    	mAdapter.notifyDataSetChanged();
	}
}
