package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.CameraEdition;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every stored sensor followed by every camera so one can be opened for editing. Type 232
 * rows open CameraEdition and all other rows open SensorActivation.
 */
public class SensorEditSelectionList extends ListActivity{

	private static final String LOG_TAG = "SensorEditSelectionList";
	private BravalinApplication mApplication = null;
	private SensorAdapter mAdapter;
	private AlertDialog.Builder mAlertBox;
	private List<Sensor> mSensorList = null;
	private int mScreenType = 0;
	private TextView mTVheader = null;

	
	// variables para guardar la posicion del List View
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws. The custom
		// title layout can only be set after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		
		// Titulo de la pantalla				
		TextView textTitle= (TextView)findViewById(R.id.textTitle);
		textTitle.setText(R.string.security_title);
		
		mApplication = (BravalinApplication) this.getApplication();
		
		this.createAlertBox();
		
		mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);

		mTVheader.setText(R.string.select_installation);
		
		mScreenType = Utils.screenType(this);
	}

	@Override
	protected void onResume() {

		// The list is rebuilt from the database on every resume, so changes saved in the edit
		// screens show up on return. The scroll restore has to follow it because a fresh adapter
		// resets the position.
		showSensors();
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		// When the app comes back from the background, the task is restarted at MainActivity
		// instead of staying on this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			
			MyLifecycleHandler.setApplicationIsInForeground();

			ComponentName component = new Intent(getApplicationContext(),MainActivity.class).getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(component);
			startActivity(mainIntent);
		}				
	}
	
	@Override
	protected void onPause() {
		
		// This saves both the first visible row and its pixel offset, so the exact scroll position
		// can be restored. An empty list has no child at index 0, and the offset then falls back
		// to 0.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);		
		mTopOffset = (item == null) ? 0 : item.getTop();
		super.onPause();
	}	
	
	/* Pulsación de un elemento de la lista */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = null;
		
		Sensor sensor = (Sensor)l.getItemAtPosition(position);		
		
		// 232: cámara
		if (sensor.getType() != 232){
			intent = new Intent(this,SensorActivation.class);
			intent.putExtra("Sensor", sensor);
			intent.putExtra("EditionFlag", true);
		}
		else {
			intent = new Intent(this,CameraEdition.class);
			// This cast relies on getSensors adding type 232 entries as Camera objects.
			intent.putExtra("Camera", (Camera)sensor);
		}		
		
		startActivity(intent);
	}	
	
	/* Caja de alerta */
	private void createAlertBox() {
		
		// The OK button has no action of its own and only dismisses the dialog.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);		
			mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	}	
	
	public class ViewHolder {  
        ImageView ivIcon;   
        TextView tvStatus;
        TextView tvAffectedZone;
        TextView tvName;
    }

	/**
	 * Sensors come first and cameras after them. A null sensor list becomes an empty one and a
	 * null camera list is skipped, so the result is never null.
	 */
	private List<Sensor> getSensors (){
		
		List<Sensor> sensorList = mApplication.getDbHelper().getSensors();
		List<Camera> cameraList = mApplication.getDbHelper().getAllCameras();
		
		if (sensorList == null)
			sensorList = new ArrayList<Sensor>();
		if (cameraList != null)
			sensorList.addAll(cameraList);
		
		return sensorList;
	}
	
	/* Creación de la lista de sensores y cámaras */
	void showSensors(){
	
		mSensorList = getSensors();
		
		if (mSensorList != null){
			mAdapter = new SensorAdapter(this, mSensorList);
			setListAdapter(mAdapter);
		}		
	}
	
	/* Adaptador de la lista de sensores */
	private class SensorAdapter extends BaseAdapter {
	    
	   List<Sensor> fullList;
	   private LayoutInflater mInflater;
	   
	   public SensorAdapter(Context context, List<Sensor> list) {
		   
		   this.fullList = list;		   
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
		   // The row position doubles as the id, so ids are only stable until the list is rebuilt.
		   return position;
	   }  
	   
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		   
		   ViewHolder holder;
		   // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
		   
		   // When convertView is not null, we can reuse it directly, there is no need to re-inflate to create the sensor layout
		   if (convertView != null && convertView.getTag() != null) {
			   
			   // Get the ViewHolder back to get fast access to the UI elements of the ROW				   
			   holder = (ViewHolder)convertView.getTag();
		   }
		   else {
			  
			   // Inflate the layout from XML describing the elements of the ROW.
			   convertView = mInflater.inflate(R.layout.sensor_select_row, null);
			   holder = new ViewHolder();
			   holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_sensor_row);
			   holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_sensor_status_row);
			   holder.tvAffectedZone = (TextView) convertView.findViewById(R.id.tv_sensor_affected_zone);
			   holder.tvName=(TextView)convertView.findViewById(R.id.tv_sensor_name_menu_select_sensor);
			   
			   convertView.setTag(holder);
		   }
		   
		   // Now that we can reuse or created the view to hold the sensor
		   // we need to set the correct sensor data into its components in the ROW
		   Sensor sensor = (Sensor) getItem(position);
		   
		   // Bind the data from the sensor with the different elements of the Row
		   holder.tvStatus.setText(Sensor.getStateAsString(SensorEditSelectionList.this, sensor));		   
		   // Every sensor is expected to have an associated zone, because a null zone would throw
		   // here.
		   holder.tvAffectedZone.setText(sensor.getAssociatedZone().getName());
           holder.tvName.setText(sensor.getName());
           
           // Calcula el color para el status y lo muestra
           int sensorState = sensor.getState();           
           holder.tvStatus.setTextColor(Sensor.getColorRsrcID(SensorEditSelectionList.this, sensor));		
           
           // Texto de estado reducido para sensores (no cámaras) en estado 0
           if (sensorState == 0 && sensor.getType() != 232)
    	      holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
           else
        	   holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));
           
           // 211 and every unlisted type share the location icon. Only cameras change the status
           // text and the name.
           switch (sensor.getType()){
           
           	// Sensor de presencia
           	case 211:
           		
           		holder.ivIcon.setImageResource(R.drawable.location);
        		break;
           		
           	// Cámara: se muestra la IP en lugar del estado
           	case 232:
        	   
        	   Camera camera = (Camera)sensor;        	   
        	   holder.tvStatus.setText(camera.getIpAddress());
        	   
        	   // Cameras otherwise keep the normal size set above. State 2 switches them to the
        	   // reduced size.
        	   if (sensorState == 2)
        		   holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
        	   
        	   // An empty camera name shows a placeholder. The name itself must not be null.
        	   if(sensor.getName().equals(""))
        		   holder.tvName.setText(getString(R.string.camera_name_unknown));
        	   
        	   // Se muestra un icono u otro dependiendo de la versión web y del puerto de la cámara
				if (camera.getWebVersion() == null)
					holder.ivIcon.setImageResource(R.drawable.camera_icon_unknown);					
				else if (camera.getPort() != 88) 
					holder.ivIcon.setImageResource(R.drawable.camera_icon);
				else
					holder.ivIcon.setImageResource(R.drawable.camera_icon_hd);
        	   break;
        	   
            default:
             		
           		holder.ivIcon.setImageResource(R.drawable.location);
        	   	
        	   	break;
          }
          
          convertView.setTag(holder);
          
          return convertView;
	    }
	}
	
	// Calcula el tamaño del texto de estado según el tamaño de pantalla
		private int statusTextSize (boolean variable){
			
			// Sizes in dp: reduced gives 13 for large, 14 for xlarge and 12 otherwise. Normal
			// gives 16 for large, 18 for xlarge and 14 otherwise. mScreenType must hold a
			// Configuration.SCREENLAYOUT_SIZE_* value for these cases to match.
			int size = 14;
			
			if (variable){
				switch (mScreenType){
					case Configuration.SCREENLAYOUT_SIZE_LARGE:
						size = 13;
						break;
					case Configuration.SCREENLAYOUT_SIZE_XLARGE:
						size = 14;
						break;
					default:
						size = 12;
						break;
				}
			}
			else {
				switch (mScreenType){
					case Configuration.SCREENLAYOUT_SIZE_LARGE:
						size = 16;
						break;
					case Configuration.SCREENLAYOUT_SIZE_XLARGE:
						size = 18;
						break;
				}
			}			
			
			return size;
		}	
}
