/*
 * Lets the user pick the zone that a sensor of the type given by the "Sensor" intent extra is
 * added to, or create a new zone first, talking to the home controller through the application's
 * connection with short text commands. Zones are loaded from the local database in onStart into a
 * list that ZoneAdapter shares. A tap runs AddSensorAsyncTask, or for type 232 first asks for a
 * camera type and hands the zone to a camera activity. A new zone name returned by
 * SensorAddNewZone runs CheckSyncAsyncTask, whose code 15 starts AddZoneAsyncTask. Each task
 * returns an integer code that onPostExecute posts to IncomingHandler, and handleMessage turns it
 * into a dialog, a list refresh or finishing with RESULT_OK.
 */
package com.bravalin.farhodomotica;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalin.farhodomotica.camera.CameraSelectionList;
import com.bravalin.farhodomotica.camera.CameraTypeDialog;
import com.bravalin.farhodomotica.camera.camGetQRcode;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*
 * Lista de zonas donde añadir el sensor seleccionado
 */
public class SensorZoneSelection extends ListActivity {

	private BravalinApplication mApplication = null;
	private IncomingHandler mInHandler;
	private int mSensorType;
	private TextView mTVtype;
	private static final String LOG_TAG = "SensorZoneSelection";
	private Button mBnewZone;
	/**
	 * Same list object handed to ZoneAdapter in onStart, so adding to it and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	private List<Zone>mZones = new ArrayList<Zone>();
	/**
	 * Shared dialog builder: background tasks set its title and message before returning code 0,
	 * and handleMessage shows it, so the text shown is whatever the last task set.
	 */
	private AlertDialog.Builder mAlertBox;
	private ZoneAdapter mAdapter;
	private Cursor mCursor = null;
	/**
	 * Holds the name returned by SensorAddNewZone until the sync check reports code 15 and
	 * AddZoneAsyncTask reads it.
	 */
	private String mNewZonename=null;
	/**
	 * Zone tapped last, forwarded as the "zones" extra once the camera type dialog returns.
	 */
	private Zone mZoneChoice = null;
	
    /**
     * First visible row and its pixel offset, saved in onPause and restored in onResume.
     */
    private int mCurrentPosition=0,mTopOffset=0;
    
    /**
     * Request codes that onActivityResult uses to tell the three child activities apart.
     */
    public static final int REQUEST_ZONE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_TYPEOFCAMERA = 3;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sensor_zone_selection);
		mApplication = (BravalinApplication)getApplication();
		mInHandler = new IncomingHandler(this);
		createAlertBox();

		Intent intent = getIntent();
		// Without the extra the default -1 makes the activity finish before any view setup.
		mSensorType = intent.getIntExtra("Sensor", -1);
		if(mSensorType == -1){
			finish();
			return;
		}
				
		// The custom title layout can only be set after requesting FEATURE_CUSTOM_TITLE before
		// setContentView, which is why the request comes first.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(R.string.security_title);
		mTVtype = (TextView)findViewById(R.id.tv_sensor_type_select_zone_menu);
		mBnewZone = (Button)findViewById(R.id.b_sensor_zone_selection_new_zone);
		
		mTVtype.setText(Sensor.getSensorTypeAsString(SensorZoneSelection.this, mSensorType));
		
		setListeners();
	}

	@Override
	protected void onStart(){

		// Reloaded, filtered by sensor type, every time the activity becomes visible; on null an
		// empty list is kept and no adapter is set.
		mZones = Zone.getAllZones(mApplication.getDb(),mSensorType);				
		if(mZones==null){
			mZones = new ArrayList<Zone>();
		}else{
			mAdapter = new ZoneAdapter(this, mZones);
			setListAdapter(mAdapter);
		}			
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// Restores the scroll position captured in onPause.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		// If the app had gone to the background, it is marked foreground and the task restarts at
		// MainActivity.
		if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mainIntent.getComponent()));
		}
	}
	
	protected void onPause(){
		    mCurrentPosition = getListView().getFirstVisiblePosition();
		    View v = getListView().getChildAt(0);
		    // The first child's top gives a pixel-exact restore; an empty list yields 0.
		    mTopOffset = (v == null) ? 0 : v.getTop();
		    super.onPause();   
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		mZoneChoice = (Zone) l.getItemAtPosition(position);
		// Type 232 goes through the camera type dialog instead of sending OPZI directly.
		if(mSensorType == 232){
			startActivityForResult(new Intent(SensorZoneSelection.this, CameraTypeDialog.class),REQUEST_TYPEOFCAMERA);	
		}else{
			new AddSensorAsyncTask().execute(mZoneChoice);
		}
		
	}

    protected void onActivityResult(int requestCode,
    		int resultCode, Intent data) {
          switch(requestCode)
          {
            case(REQUEST_ZONE):{
                if (resultCode == Activity.RESULT_OK) {
                	mNewZonename = data.getStringExtra("ZoneName");
                	// A null name returns early and skips the notifyDataSetChanged below.
                	if(mNewZonename == null)
                		return;
                	// The sync check must run first; AddZoneAsyncTask is started only when the
                	// handler receives 15.
                	new CheckSyncAsyncTask().execute();
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
            case REQUEST_CAMERA:{
            	if(resultCode == Activity.RESULT_OK) {
            		Toast.makeText(getApplicationContext(),
	    					R.string.op_success, Toast.LENGTH_LONG).show();
            		setResult(Activity.RESULT_OK);//To refresh sensor list
	    			finish();
            	}
            	break;
            }
            case REQUEST_TYPEOFCAMERA:{
            	// Any other result code, such as a cancel, leaves the activity on the zone list.
            	if(resultCode == 1){//CAMERA 
            		Intent i = new Intent (SensorZoneSelection.this, CameraSelectionList.class);
            		i.putExtra("zones", mZoneChoice);
                    startActivityForResult(i,REQUEST_CAMERA);
            	}else if(resultCode == 2){//CAMERA By QR
            		Intent i = new Intent (SensorZoneSelection.this, camGetQRcode.class);
            		i.putExtra("zones", mZoneChoice);
                    startActivityForResult(i,REQUEST_CAMERA);
            	}
            	
            	break;
            }
          }
          super.onActivityResult(requestCode, resultCode, data);
        }
	
	/**
	 * Compares the controller's synchronization id with the one in the General table; 15 means
	 * they match or no local row exists, 0 means a mismatch or bad reply with the alert text
	 * already set, 2 means no reply.
	 */
	private class CheckSyncAsyncTask extends AsyncTask<Void, Void, Integer>{
		
		private ProgressDialog dialog;
		public CheckSyncAsyncTask(){				
			dialog = new ProgressDialog(SensorZoneSelection.this,R.style.MyDialogTheme);
		}
	    protected void onPreExecute() {
	    	dialog.setMessage(SensorZoneSelection.this.getString(R.string.connecting_bravalin));
	    	dialog.setCancelable(false);
	    	dialog.setIndeterminate(true);
	        dialog.show();
	        super.onPreExecute();
	    }
	    
		@Override
		protected Integer doInBackground(Void... params) {
			// Preguntar por syncId
			//In:OPS1/
			//Out:OPOK,OPS1,syncId/
			//Out:OPER,OPS1/   --->NO puede pasar
			
			String msgRCV;
			
            msgRCV = mApplication.getConnection().sendDataAndRcvResp("OPS1/",5,5000);
            if (msgRCV==null){
            	return 2;
            }
            
        	// The third comma-separated field of the reply carries the controller's sync id.
        	String[] split = msgRCV.split(","); //Para obtener el syncId
            
            // Any reply without the OPOK,OPS1, prefix also blocks communications application-wide.
            if(!msgRCV.startsWith("OPOK,OPS1,")){
        		mAlertBox.setTitle(R.string.command_error_title);
    			mAlertBox.setMessage(R.string.command_error_msg);
    			mApplication.setCommunicationsBlocked(true);
    			return 0;
            }
            
            // Only an OK_PARAM response code goes on to the database comparison.
            switch(DirectMessage.getRespCode(msgRCV)){
				case OK_PARAM:{
					int syncId = Integer.parseInt(split[2]);
					//Leer syncId local
					Cursor cursor=null;
					try{
						String[] args ={"synchronizationId"};
						cursor = mApplication.getDb().query("General", args, null, null, null, null, null);	
						
						if (cursor.moveToFirst()) {
							//Check if syncId are different, returns error
							if(cursor.getInt(0)!=syncId){
								mAlertBox.setTitle(R.string.resynchronization_title);
								mAlertBox.setMessage(R.string.resynchronization_msg);
								return 0;
							}else{
								return 15;
							}
						}
						// An empty General table counts as in sync.
						return 15;
					}catch (Exception ex3) {
						ex3.printStackTrace();
						// The exception goes to the handler as code 21, which shows nothing; the
						// break then returns null, so onPostExecute posts nothing more.
						mInHandler.obtainMessage(21,ex3).sendToTarget();
					}finally{
						if(cursor!=null && !cursor.isClosed())
							cursor.close();
					}
					break;
				}
				default:{
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}
			return null;
		}
	    
	    protected void onPostExecute(Integer result) {
	    	// dismiss can throw IllegalArgumentException when the dialog's window is gone; it is
	    	// logged and the result is still posted.
	    	try{
		          if (dialog.isShowing()) {
		              dialog.dismiss();
		          }	
		    }catch(IllegalArgumentException iae){
		    	Log.e("SensorZoneSelection","CheckSyncAsyncTask.onPostExecute()",iae);    	
		    }
	    	if(result!=null)
	    		mInHandler.sendEmptyMessage(result);
	        super.onPostExecute(result);
	    }

	}
	
	
	/**
	 * Creates the zone named in params[0]: checks the count, picks the lowest free identifier,
	 * sends OPMW, and on OPOK adds the zone to the list and the Zone table, raises the sync id by
	 * 4 and clears positions through cleanModulePositions.
	 */
	private class AddZoneAsyncTask extends AsyncTask<String, Void, Integer>{
		
		private ProgressDialog dialog;
		public AddZoneAsyncTask(){				
			dialog = new ProgressDialog(SensorZoneSelection.this,R.style.MyDialogTheme);
		}
	    protected void onPreExecute() {
	    	dialog.setMessage(SensorZoneSelection.this.getString(R.string.creating_zone));
	    	dialog.setCancelable(false);
	    	dialog.setIndeterminate(true);
	        dialog.show();
	        super.onPreExecute();
	    }
	    
		@Override
		protected Integer doInBackground(String... params) {
			/*Añadir nueva zona con el nombre params[0]*/
			String nameNZ = params[0];
			
			// Asignar ID a esa zona
			/*	In:  OPMW<ID inicial de la nueva zona>,<ID siguiente disponible>
				Out: OPOK,OPMW/  
				Out: OPER,OPMW/
			 */
			
			int numberOfZones = Zone.getNumberOfZones(2111, mApplication.getDb());
			
			if( numberOfZones< 0){
				Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a añadir");
				return 21;
			}
			
			// At 120 or more zones the task returns 0 with the max-zones alert text.
			if( numberOfZones >= 120){
				mAlertBox.setTitle(R.string.max_number_of_zones_title);
				mAlertBox.setMessage(R.string.max_number_of_zones_msg);
				return 0;
			}
			
			int newZoneId = getFirstAvailableID();
			
			// The value sent is the zone count plus 9; for example 5 zones and free id 3 send
			// OPMW14,3.
			numberOfZones+=9;
			
			// Both the 0 returned by getFirstAvailableID on a query failure and ids above 120 end
			// in code 21, which shows nothing.
			if( newZoneId<=0 || newZoneId > 120){
				Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a añadir");
				return 21;
			} 
			
			String msgToSend ="OPMW"  + (numberOfZones) + "," + (newZoneId) ;
			String msgRCV;
			
        	msgRCV = mApplication.getConnection().sendDataAndRcvResp(msgToSend, 5, 5000);
        	if(msgRCV==null)
				return 2;
        	if(isSuccesfulOperation(msgRCV)){
        		// The list's adapter is changed on the UI thread
        		runOnUiThread(new Runnable(){
        			public void run(){
        				mZones.add(new Zone(newZoneId,nameNZ));
        				mAdapter.notifyDataSetChanged();
        			}
        		});
        		// If the Zone row insert fails, code 21 is returned and the sync id and positions
        		// are left unchanged.
        		if(!addZoneInDB(newZoneId,nameNZ))
        			return 21;

        		String query="UPDATE General SET synchronizationId = synchronizationId + 4";
        		mApplication.getDb().execSQL(query);
        		//All stuff is OK, cleaning module positions.
        		cleanModulePositions(numberOfZones);
        		// Code 16 makes the handler refresh the adapter.
        		return 16;
        	}else{
        		// Only the message is set here, so the title shown is whatever an earlier task
        		// left.
        		mAlertBox.setMessage(R.string.op_err);
        	}
        	return 0;
		}
		
	    protected void onPostExecute(Integer result) {
	    	try{
		          if (dialog.isShowing()) {
		              dialog.dismiss();
		          }	
		    }catch(IllegalArgumentException iae){
		    	Log.e("SensorZoneSelection","AddZoneAsyncTask.onPostExecute()",iae);    	
		    }
	    	if(result!=null)
	    		mInHandler.sendEmptyMessage(result);
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Sends OPZI for the chosen zone, records the sensor locally on OPOK and returns 22 so the
	 * activity finishes with RESULT_OK.
	 */
	private class AddSensorAsyncTask extends AsyncTask<Zone, Void, Integer>{
		
		private ProgressDialog dialog;
		public AddSensorAsyncTask(){				
			dialog = new ProgressDialog(SensorZoneSelection.this,R.style.MyDialogTheme);
		}
	    protected void onPreExecute() {
	    	dialog.setMessage(SensorZoneSelection.this.getString(R.string.waiting_for_module));
	    	dialog.setCancelable(false);
	    	dialog.setIndeterminate(true);
	        dialog.show();
	        super.onPreExecute();
	    }
	    
		@Override
		protected Integer doInBackground(Zone... z) {
			 // Esto se ejecuta en segundo plano	
			
			//IN: OPZI<tipo modulo>,<Zone ID>,1
			//OUT: OPOK,OPZI/
			//Out: OPER,OPZI/ 

			Zone thisZone = z[0];
			
			// For example, sensor type 5 in zone code 3 sends OPZI5,3,1/.
			String msgToSend="OPZI"+mSensorType+","+thisZone.getCode()+",1/",msgRCV;
			
        	// A longer 45000 wait than the 5000 used elsewhere, matching the waiting-for-module
        	// dialog.
        	msgRCV = mApplication.getConnection().sendDataAndRcvResp(msgToSend, 5, 45000);
        	if(msgRCV==null){
				return 2;
			}
			
			
        	switch(DirectMessage.getRespCode(msgRCV)){
				case OPOK:
	             	//Compruebo que no hay un modulo de ese tipo en esa zona
	             	String selection = "moduleType=" +mSensorType+ " AND associatedZone="+thisZone.getCode();				
	             	mCursor = mApplication.getDb().query("SecurityModule", null, selection, null,
	                 		null, null, null);
	             	
	             	// A row is inserted only when none exists for this type and zone; an existing
	             	// one still bumps the sync id and returns 22.
	             	if(!mCursor.moveToFirst()){
		             	ContentValues cv = new ContentValues();
		             	
		             	//Insertando
		             	cv.put("moduleType", mSensorType);
		             	cv.put("name", Sensor.getSensorTypeAsString(SensorZoneSelection.this, mSensorType));
		             	cv.put("state",1);
		             	cv.put("associatedZone",thisZone.getCode());
		             	
		             	if(mApplication.getDb().insert("SecurityModule", null, cv)<0){
		             		Log.e(LOG_TAG,"Error al insertar sensor");
		             		return 21;
		             	}
	             	}
	             	//Actualizar syncID
	             	String query="UPDATE General SET synchronizationId = synchronizationId + 1";
	             	mApplication.getDb().execSQL(query);
	             	return 22;

				default:
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.impossible_add_mod);
					return 0;
			}
		}
		
		 protected void onPostExecute(Integer result) {
		    	try{
			          if (dialog.isShowing()) {
			              dialog.dismiss();
			          }	
			    }catch(IllegalArgumentException iae){
			    	Log.e("SensorZoneSelection","AddSensorAsyncTask.onPostExecute()",iae);    	
			    }
		    	if(result!=null)
		    		mInHandler.sendEmptyMessage(result);
		        super.onPostExecute(result);
		 }

	}
	
	/**
	 * insertOrThrow turns insert failures into SQLiteException, reported as false.
	 */
	private boolean addZoneInDB(int id, String mNewZonename2) {
		try{
			ContentValues cv = new ContentValues();
			cv.put("identifier", id);
			cv.put("name",mNewZonename2);
			mApplication.getDb().insertOrThrow("Zone", null, cv);
			return true;
		}catch(SQLiteException sqle){
			sqle.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes 0 to thirteen positions derived from id, stopping with CONN_ERR on a missing reply or
	 * OPER on a non-OPOK reply; with id 14 it sends OPMW134,0, OPMW254,0, OPMW374,0, then, from
	 * base 614, OPMW734,0 up to OPMW1814,0.
	 */
	private Constants.ServerRespCode cleanModulePositions(int id){
		String toSend;
		int Id=id;
		for(int i=1;i<=3;i++){
			toSend="OPMW"+(Id+120*i)+",0";
    	
			String msgRCV = mApplication.getConnection().sendDataAndRcvResp(toSend, 5,5000);
        	if(msgRCV==null){
				return Constants.ServerRespCode.CONN_ERR;
			}
			if(!isSuccesfulOperation(msgRCV)){
				return Constants.ServerRespCode.OPER;
			}
		}
		
		Id=Id+600;
		
		for(int i=1;i<=10;i++){
			toSend="OPMW"+(Id+120*i)+",0";
			String msgRCV = mApplication.getConnection().sendDataAndRcvResp(toSend, 5,5000);
	    	if(msgRCV==null){
				return Constants.ServerRespCode.CONN_ERR;
			}
			if(!isSuccesfulOperation(msgRCV)){
				return Constants.ServerRespCode.OPER;
			}
		}
		return Constants.ServerRespCode.OPOK;
	}
	
	 /**
	  * The OK button only closes the dialog; title and message are filled in later by the tasks.
	  */
	 private void createAlertBox(){
        mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
	    mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
		    	return;
	        }
	    });
	 }
	/**
	 * Walks identifiers in ascending order for the lowest unused one starting at 1: ids 1,2,4
	 * return 3, ids 1,2,3 return 4, an empty table returns 1, and a duplicate such as 1,1,2 is
	 * skipped and returns 3; 0 means the query failed.
	 */
	private int getFirstAvailableID() {

		 Cursor c=null;
		 int i=1;
		 try{
			String[] args ={"identifier"};
			c = mApplication.getDb().query("Zone", args, null, 
								null, null, null, "identifier ASC");
		
			if (c != null && c.moveToFirst()) {
				while(!c.isAfterLast()){
					if(c.getInt(0)==i){
						i++;
					}else if(c.getInt(0)>i){//Gap found in the ascending list of ids
						return i;
					}
					c.moveToNext();
				}			
			}	
			return i;				
		}catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			if (c != null && !c.isClosed ()){
				c.close();
			}
		}
	}
	
	 /**
	  * Only the OPOK prefix is checked, so any reply starting with it counts as success.
	  */
	 private boolean isSuccesfulOperation(String codeOP){
		 if(codeOP.startsWith("OPOK"))
				return true;
			return false;
	}
	 
	private void setListeners(){
		mBnewZone.setOnClickListener(new View.OnClickListener() {
			// Opens SensorAddNewZone; its returned name arrives under REQUEST_ZONE.
			public void onClick(View v) {
				Intent i = new Intent(SensorZoneSelection.this, SensorAddNewZone.class);
				startActivityForResult(i,REQUEST_ZONE); 
			}
		});
	}

    /**
     * Maps task result codes: 16 refreshes the list, 0 shows the alert as prepared, 2 shows a
     * connection error, 15 starts zone creation with mNewZonename, 21 shows nothing, and 22
     * finishes with RESULT_OK.
     */
    private void handleMessage(Message m) {
		try
		{
     		switch (m.what) {
			case 16:
				mAdapter.notifyDataSetChanged();
				break;
			case 0:
				mAlertBox.show();
				break;
			case 2:
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mAlertBox.show();
				break;
			case 15:
				//Check if there is space and all ok
				//Start adding zone Thread
				new AddZoneAsyncTask().execute(mNewZonename);
				

				break;
			case 21:
				break;
			case 22:
				//Finish activity-> sensor inserted correctly
		    	setResult(Activity.RESULT_OK);//To refresh sensor list
				finish();
				
				break;
			}
		}catch(WindowManager.BadTokenException bte){
			Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
		} 
    }
    
    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
     * are dropped once it has been collected.
     */
    static class IncomingHandler extends Handler {
		private final WeakReference<SensorZoneSelection> mActivity; 

		IncomingHandler(SensorZoneSelection activity) {
			mActivity = new WeakReference<SensorZoneSelection>(activity); 
	    }
		
		@Override
		public void handleMessage(Message m) {
			SensorZoneSelection activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(m);
			}
		}
	}
    
    
    /**
     * Cached row views stored in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
		ImageView ivIcon;
		TextView tvZoneName;
		Zone zone;
	}
    
    /*ADAPTER AND VIEW HOLDER*/
	private class ZoneAdapter extends BaseAdapter {
		
		List<Zone> fullZoneList;
		private LayoutInflater mInflater;

		public ZoneAdapter(Context context,List<Zone> fullList) {
			this.fullZoneList=fullList;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return fullZoneList.size();
		}

		@Override
		public Object getItem(int position) {
			return fullZoneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only when it carries a holder tag; the icon is set once at
			// inflation because every row shows the same one.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.simple_icon_row, null);
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_simple_icon_row);
				holder.ivIcon.setImageResource(R.drawable.icn_seguridad);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			convertView.setTag(holder);
			
			return convertView;
		}
	}

}
