/*
 * Activity that lets the user find cameras through the home server and install one of them into
 * the zone passed in the intent. onCreate starts DiscoverCamerasTask, which asks the server for
 * camera addresses, probes each camera over HTTP and fills the list through CameraAdapter. A tap
 * starts AddCameraTask, which points the camera at the Wi-Fi gateway and DNS, reboots it, waits
 * for it to answer again, registers it with the server and stores it in the database. The task
 * then posts message 22 to the handler, which opens CameraEdition; whatever that screen returns
 * finishes this activity with RESULT_OK. Both tasks report failures by passing dialog ids through
 * publishProgress to showDialog.
 */
package com.bravalin.farhodomotica.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * String.format with %d is called without an explicit locale in getGatewayIP and getDnsIP.
 */
@SuppressLint("DefaultLocale")
public class CameraSelectionList extends ListActivity {
	
	private static final String LOG_TAG = "CameraSelectionList";
	
	/**
	 * These ids travel through publishProgress into showDialog and are built in onCreateDialog;
	 * REBOOTING_CAMERA is not a dialog, because AddCameraTask turns it into a new progress message
	 * instead.
	 */
	private static final int DIALOG_NO_CONNECTION = 0;
	private static final int DIALOG_OPER = 2;
	private static final int DIALOG_NO_CAMERAS = 3;
	private static final int DIALOG_WIFI_NEEDED = 4;
	private static final int DIALOG_RESTART_CAMERA = 5;
	private static final int DIALOG_NEXHONT_FIRMWARE_ERROR = 6;
	private static final int DIALOG_SERVER_COMM_ERROR = 7;
	private static final int DIALOG_CAMERA_NOT_FOUND = 8;
	private static final int REBOOTING_CAMERA = 10;
	
	/**
	 * onActivityResult ignores the result code for this request and always finishes with
	 * RESULT_OK.
	 */
	private static final int REQUEST_CAMERA_EDITION = 1;
	
	/**
	 * These are milliseconds: after a reboot the task sleeps 20 s, then makes up to 10 probes,
	 * each followed by a 5 s sleep when it gets no answer, so at least 70 s of sleeping before it
	 * gives up.
	 */
	private static final int FIRST_TIMETOUT = 20000;
	private static final int RETRY_TIMETOUT = 5000;
	private static final int INSTALLATION_RETRIES = 10;
	/**
	 * Comes from the "zones" intent extra; every discovered camera is created in this zone, and
	 * AddCameraTask uses its code for the sensor lookup.
	 */
	private Zone mZoneChoice = null;
	
	private BravalinApplication mApplication;
	private List<Camera> mCameraList;
	private CameraAdapter mCameraAdapter;
	
	/**
	 * Built once in onCreate with the default credentials and shared by both tasks for the
	 * discovery, network setup and reboot CGI calls.
	 */
	private DefaultCameraConnection mCamConn;
	private IncomingHandler mInHandler;	
	
	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
	 * reachable; a message that arrives after the activity is collected is dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<CameraSelectionList> mActivity;
		IncomingHandler(CameraSelectionList parentActivity) {
			mActivity 	= new WeakReference<CameraSelectionList>(parentActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			CameraSelectionList theClient = mActivity.get();
			if(theClient != null)
			{
				theClient.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Set as the row view's tag so a recycled row can be rebound without creating a new holder.
	 */
	private static class ViewHolder
	{
		Camera camera;
	}
	
	/**
	 * getCount and getItem read cameraList, not ArrayAdapter's own storage, so setList can swap
	 * the data shown without copying it.
	 */
	private class CameraAdapter extends ArrayAdapter<Camera>
	{
		private int resource;

		private LayoutInflater mInflater;

		private int textViewId;
		
		List<Camera> cameraList;
		
		public CameraAdapter(Context context, int resource, int textViewResourceId, List<Camera> objects) {
			super(context, resource, textViewResourceId, objects);
			this.cameraList = objects;
			this.resource = resource;
			this.textViewId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cameraList.size();
		}

		@Override
		public Camera getItem(int position) {
			return cameraList.get(position);
		}
		
		/**
		 * Only replaces the reference; the caller must call notifyDataSetChanged for the list view
		 * to redraw, as onPostExecute does.
		 */
		public void setList(List<Camera> cameras)
		{
			this.cameraList = cameras;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids change when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled view is reused only when it already carries a holder tag; otherwise a
			// fresh row is inflated.
			if (convertView != null)
			{
				if(convertView.getTag() != null)
				{
					holder = (ViewHolder) convertView.getTag();
				}
				else
				{
					convertView = mInflater.inflate(resource, null);
					holder = new ViewHolder();
					convertView.setTag(holder);
				}
			}
			else
			{
				convertView = mInflater.inflate(resource, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			}

			// Rebound on every call because a recycled row may have shown a different position
			// before.
			holder.camera = getItem(position);
			
			TextView tv = (TextView)convertView.findViewById(textViewId);

			tv.setText(holder.camera.getName());

			convertView.setTag(holder);

			return convertView;
		}
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the custom title feature to be requested before setContentView, and
		// setFeatureInt to be called after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.camera_selection_list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_dialog_title);
		
		TextView tv = (TextView) findViewById(R.id.dialog_title);
		
		tv.setText(R.string.camera_new_cameras_available);
		
		// Cancel, back and every error path leave this canceled result; only the CameraEdition
		// round trip replaces it.
		setResult(RESULT_CANCELED);
		
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		
		mZoneChoice = (Zone) getIntent().getSerializableExtra("zones");
		

		mCameraList = new ArrayList<Camera>();
		// mCameraList is the adapter's first list, so it starts out empty until discovery hands it
		// a new one.
		mCameraAdapter = new CameraAdapter(this, R.layout.camera_list_item, R.id.tv_camera_list_name, mCameraList);
		setListAdapter(mCameraAdapter);
		
		
		Button bCancel = (Button) findViewById(R.id.b_cancel);
		
		bCancel.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mCamConn = new DefaultCameraConnection(Camera.DEFAULT_USER, Camera.DEFAULT_PWD);
		
		// Discovery starts as soon as the screen is created, with no user action.
		new DiscoverCamerasTask().execute();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// If the app came back from the background, the task is cleared and restarted with
		// MainActivity as its root.
		if(MyLifecycleHandler.isApplicationInBackground()){
    		MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
			startActivity(intent);
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_cameras, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Clears the current entries before running discovery again.
			mCameraAdapter.clear();
			new DiscoverCamerasTask().execute();
			return true;

		default : return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * showDialog calls this once per id and reuses the dialog afterwards; each dialog cannot be
	 * cancelled and its OK button only dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		try{
			switch(id)
			{
			case DIALOG_NO_CONNECTION:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{}
							})
					.create();
			case DIALOG_OPER:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.op_err)
					.setMessage(R.string.impossible_add_mod)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{}
							})
					.create();
			case DIALOG_NO_CAMERAS:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(false).setMessage(R.string.cameras_not_found_msg)
						.setPositiveButton(R.string.ok_alertbox, 
								new DialogInterface.OnClickListener() {
			
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{}
								})
						.create();
				
			case DIALOG_WIFI_NEEDED:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.wifi_comm_required_title)
					.setMessage(R.string.wifi_comm_required_title)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.create();
				
			case DIALOG_RESTART_CAMERA:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.reset_camera_title)
					.setMessage(R.string.reset_camera_msg)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.create();
				
			case DIALOG_NEXHONT_FIRMWARE_ERROR:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.error_nexhont_firmware_title)
					.setMessage(R.string.error_nexhont_firmware_msg)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.create();
				
			case DIALOG_SERVER_COMM_ERROR:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.server_comm_error_title)
					.setMessage(R.string.server_comm_error_msg)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.create();
			case DIALOG_CAMERA_NOT_FOUND:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false).setTitle(R.string.cam_installation_not_found_title)
					.setMessage(R.string.cam_installation_not_found_ms)
					.setPositiveButton(R.string.ok_alertbox, 
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.create();
			default:
				return super.onCreateDialog(id);
			}
		}
		catch(WindowManager.BadTokenException e)
		{
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			return super.onCreateDialog(id);
		}
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item is read from the list view, which gets it from the adapter's current
		// cameraList.
		Camera cam = (Camera) l.getItemAtPosition(position);
		
		new AddCameraTask().execute(cam);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code from CameraEdition counts as success here, since the camera was already
		// inserted before that screen opened.
		if(requestCode == REQUEST_CAMERA_EDITION){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private class DiscoverCamerasTask extends AsyncTask<Void, Integer, List<Camera> > 
	{
		private ProgressDialog dialog = new ProgressDialog(CameraSelectionList.this, R.style.MyDialogTheme);
		private final String LOG_TAG = "CameraSelectionList.DiscoverCamerasTask";
		
		@Override
		protected void onPreExecute() {
			
			dialog.setMessage(getString(R.string.buscando));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		@SuppressLint("LongLogTag")
		protected List<Camera> doInBackground(Void... params) {
			
			// A reply of exactly "OPOK" means no cameras; "OPOK," followed by comma-separated
			// pairs lists them.
			String str_request = "OPJ/";
			String respFromServer = null;
			
			List<Camera> discoveredCameraList = new ArrayList<Camera>();
			
			
			respFromServer = mApplication.getConnection().sendDataAndRcvResp(str_request,
					5, 5000);
			
			// No reply shows the connection dialog; returning null makes onPostExecute leave the
			// list unchanged.
			if(respFromServer == null)
			{
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			
			if(respFromServer.equals("OPOK"))
			{
				// An empty list leads onPostExecute to show DIALOG_NO_CAMERAS.
				return discoveredCameraList;
			}
			
			String[] unsplitCameraFields = null;
			int cameraFields = 0; 
			
			// The response lists pairs of (last IP field, HTTP port) after "OPOK,"
			if(respFromServer.startsWith("OPOK,"))
			{
				unsplitCameraFields = respFromServer.substring(5).split(",");
			}
			else
			{
				publishProgress(DIALOG_OPER);
				return null;
			}
			
			cameraFields = unsplitCameraFields.length;
			
			// An odd field count cannot be split into complete pairs, so the whole reply is
			// treated as an operation error.
			if(cameraFields%2 != 0)
			{
				publishProgress(DIALOG_OPER);
				return null;
			}
			
			// Camera addresses are built from the Wi-Fi gateway's first three fields, so discovery
			// needs Wi-Fi even though the server answered.
			String gatewayIP = getGatewayIP();
			
			if(gatewayIP == null)
			{
				publishProgress(DIALOG_WIFI_NEEDED);
				return null;
			}
			
			String first3ip = Camera.get3FirstIPFields(gatewayIP);
						
			for(int i = 0; i < cameraFields/2; i++)
			{
				String s_cam_port = unsplitCameraFields[2*i]; 
				String s_http_port = unsplitCameraFields[2*i+1];
				String ip = first3ip + "." + s_cam_port;
				
				try{
					// Parsed only to check the values; a non-numeric pair is logged and skipped
					// while the other pairs are still tried.
					Integer.parseInt(s_cam_port);
					Integer.parseInt(s_http_port);
				}
				catch(NumberFormatException ne)
				{
					Log.e(LOG_TAG, "Excecpi\u00f3n en la b\u00fasuqeda de c\u00e1maras", ne);
					continue;
				}
				
				// Only cameras that answer with status 200 become list entries; the rest are
				// dropped without a dialog.
				HttpResponse serverResponse = mCamConn.getParamsCGI(ip, Integer.parseInt(s_http_port));
				
				if(serverResponse != null && serverResponse.getStatusLine().getStatusCode() == 200)
				{
		 			String strResp = null;
					try {
						strResp = EntityUtils.toString(serverResponse.getEntity(), "utf-8");
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
					
					// Starts with id 0, the placeholder name, the default password, the probed
					// HTTP port and the chosen zone; updateCameraParams then fills in what the
					// camera reports.
					Camera discoveredCam = new Camera(0L, null, ip, 0,
							mApplication.getString(R.string.camera_name_unknown),
							Camera.DEFAULT_PWD, Integer.parseInt(s_http_port),
							0, null, null, mZoneChoice);
					
					updateCameraParams(discoveredCam, strResp);

					SharedPreferences prefs = Prefs.get(CameraSelectionList.this);

					prefs.getString("idU", null);
					
					// Every camera that answered the probe is marked validated before it is shown.
					discoveredCam.setIsValidated(1);
					
					discoveredCameraList.add(discoveredCam);
				}
			}
			return discoveredCameraList;
		}
		

		/**
		 * Parses the alarm state, alias, device id, firmware and web UI version from the CGI reply
		 * in that order; each one that differs from the camera object is set on the object and
		 * written with dbhelper.update carrying only that column.
		 */
		private void updateCameraParams(Camera discoveredCam, String strResp) {
			
			DataBaseHelper dbhelper = mApplication.getDbHelper();
			
			int alarmFromServer = CameraConnection.getMotionAlarmStatusFromHttpResponse(strResp);
			if(alarmFromServer != discoveredCam.getState())
			{
				discoveredCam.setState(alarmFromServer);
				
				ContentValues alarmCV = new ContentValues();
				alarmCV.put("alarmActivated", 
						alarmFromServer);
				dbhelper.update(discoveredCam, alarmCV);
			}
			
			String camName = CameraConnection.getAliasFromHttpResponse(strResp);
			// An empty alias keeps the placeholder name.
			if(!camName.equals("") && !camName.equals(discoveredCam.getName()))
			{
				ContentValues cv = new ContentValues();
				cv.put("name", camName);
				dbhelper.update(discoveredCam, cv);
				
				discoveredCam.setName(camName);
				mInHandler.obtainMessage(16).sendToTarget();
			}
			
			String deviceId = CameraConnection.getDeviceIdFromHttpResponse(strResp);
			// A null stored value always counts as changed, so the first reply always writes the
			// device id, firmware and web version.
			if(discoveredCam.getDeviceId() == null || !deviceId.equals(discoveredCam.getDeviceId()))
			{
				ContentValues cv = new ContentValues();
				cv.put("deviceId", deviceId);
				dbhelper.update(discoveredCam, cv);
				discoveredCam.setDeviceId(deviceId);
			}
			
			String firmware = CameraConnection.getFirmwareFromHttpResponse(strResp);
			if(discoveredCam.getSystemFirmware() == null || !firmware.equals(discoveredCam.getSystemFirmware()))
			{
				ContentValues cv = new ContentValues();
				cv.put("systemFirmware", firmware);
				dbhelper.update(discoveredCam, cv);
				discoveredCam.setSystemFirmware(firmware);
			}
			
			String webVers = CameraConnection.getWebUIVersFromHttpResponse(strResp);
			if(discoveredCam.getWebVersion() == null || !webVers.equals(discoveredCam.getWebVersion()))
			{
				ContentValues cv = new ContentValues();
				cv.put("webVersion", webVers);
				dbhelper.update(discoveredCam, cv);
				discoveredCam.setWebVersion(webVers);
			}
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is one of the dialog ids from doInBackground.
			if(values.length > 0)
				showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Camera> result) {

			try{
				// Dismissing can throw IllegalArgumentException if the dialog's window is already
				// detached, so the exception is logged rather than allowed to crash.
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "DiscoverCamerasTask.onPostExecute()",e);
			}
			
			// A null result means a dialog was already shown from doInBackground; an empty list
			// shows the no-cameras dialog; otherwise the adapter is switched to the new list.
			if(result != null)
			{
				int size = result.size();
				
				if(size <= 0)
				{
					showDialog(DIALOG_NO_CAMERAS);
				}else {
					mCameraAdapter.setList(result);
					mCameraAdapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
			}
	}
	
	private String getGatewayIP()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if(wifi != null && wifi.isConnected())
		{
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
			DhcpInfo wifiInfo = wifiMgr.getDhcpInfo();
			int gateway = wifiInfo.gateway;

			String formattedIP = String.format("%d.%d.%d.%d", (gateway & 0xff), (gateway >> 8 & 0xff), (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));

			return formattedIP;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Same conversion as getGatewayIP, applied to the first DNS server; it is null off Wi-Fi.
	 */
	private String getDnsIP()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if(wifi != null && wifi.isConnected())
		{
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
			DhcpInfo wifiInfo = wifiMgr.getDhcpInfo();
			int dns1 = wifiInfo.dns1;

			String formattedIP = String.format("%d.%d.%d.%d", (dns1 & 0xff), (dns1 >> 8 & 0xff), (dns1 >> 16 & 0xff), (dns1 >> 24 & 0xff));
			
			return formattedIP;
		}
		else
		{
			return null;
		}
	}

	
	/**
	 * Runs the install sequence for one camera: network setup, reboot, wait, probe, server
	 * registration, then database insert. Every failure shows a dialog and returns null.
	 */
	private class AddCameraTask extends AsyncTask<Camera, Integer, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(CameraSelectionList.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Camera... params) {
			
			// Only the first camera passed to execute is installed.
			Camera camera = params[0];

			String ip = getGatewayIP();
			String dns = getDnsIP();
			
			// setNetworkCGI needs both addresses, so either one missing is reported as Wi-Fi being
			// required.
			if(ip == null || dns == null)
			{
				publishProgress(DIALOG_WIFI_NEEDED);
				return null;
			}
			
			// A null response means the camera could not be reached at its discovered address and
			// port.
			HttpResponse serverResponse = mCamConn.setNetworkCGI(camera, ip, dns);
			
			if(serverResponse == null)
			{
				publishProgress(DIALOG_CAMERA_NOT_FOUND);
				return null;
			}
			
			// A non-200 reply skips to the restart-camera dialog at the end.
			if(serverResponse!= null && serverResponse.getStatusLine().getStatusCode() == 200)
			{
				String strResp = null;
				try {
					strResp = EntityUtils.toString(serverResponse.getEntity());
				} catch (IOException e) {
					strResp = null;
				}
				
				// The reboot still uses the discovered address and port, because the port is only
				// changed after this call.
				serverResponse = mCamConn.reboot(camera.getIpAddress(), camera.getPort());
				
				if(serverResponse != null && serverResponse.getStatusLine().getStatusCode() == 200)
				{
					strResp = null;
					try {
						strResp = EntityUtils.toString(serverResponse.getEntity());
					} catch (IOException e) {
						strResp = null;
					}
				}
				else
				{
					publishProgress(DIALOG_RESTART_CAMERA);
					
					return null;
				}
				
				
				// After the reboot the camera is expected on BASE_PORT plus its last IP field;
				// setting this before building the connection makes every probe use the new port.
				camera.setPort(Camera.BASE_PORT + camera.getLastIPField());
				
				// Changes the progress text instead of opening a dialog.
				publishProgress(REBOOTING_CAMERA);
				
				try {
					// An interrupt only cuts the wait short; the probes still run.
					Thread.sleep(FIRST_TIMETOUT);
				} catch (InterruptedException e) {}
				
				CameraConnection conn = new CameraConnection(camera, 5000);
				
				int i;
				// A null response sleeps and retries; any response breaks out with i below the
				// limit, so i equals INSTALLATION_RETRIES only if all ten probes got no answer.
				for (i = 0; i < INSTALLATION_RETRIES; i++) {
					
					serverResponse = conn.cameraControlCGI(0, 32);
					
					if(serverResponse == null)
					{
						try {
							Thread.sleep(RETRY_TIMETOUT);
						} catch (InterruptedException ex) {}
					}
					else
					{
						strResp = null;
						try {
							strResp = EntityUtils.toString(serverResponse.getEntity());
						} catch (IOException e) {
							strResp = null;
						}
						break;
					}
				}
				
				if(i == INSTALLATION_RETRIES)
				{
					publishProgress(DIALOG_RESTART_CAMERA);
					return null;
				}
				else
				{

					// Example: zone code 3 and last IP field 21 build "OPZI232,3,21/".
					String strRequest = "OPZI232,"
							+ camera.getAssociatedZone().getCode() + ","
							+ camera.getLastIPField() + "/";
					
					String respFromServer = mApplication.getConnection().sendDataAndRcvResp(strRequest,
							5, 45000);
					
					if(respFromServer == null)
					{
						publishProgress(DIALOG_NO_CONNECTION);
						return null;
					}
					
					// Only OPOK continues; any other code shows the firmware error dialog.
					Constants.ServerRespCode code = DirectMessage.getRespCode(respFromServer);
					
					switch(code)
					{
					case  OPOK:
						long resp = mApplication.getDbHelper().insert(camera);
						
						// An insert result below 1 returns 21, which onPostExecute sends to the
						// handler as an empty message.
						if(resp < 1)
						{
							return 21;
						}
						else
						{
							// Makes sure the zone has a sensor of type 211, inserting one with
							// value 1 if the lookup returns null or an empty list.
							List<Sensor> sensors = mApplication.getDbHelper().getSensors(211 , mZoneChoice.getCode());
							if(sensors == null || sensors.size() <= 0)
							{
								mApplication.getDbHelper().insert(new Sensor(211, Sensor.getSensorTypeAsString(CameraSelectionList.this, 211),
										1, mZoneChoice));
							}

							mApplication.getDbHelper().updateSynchronism(1);
	
							// The camera goes to the UI thread inside message 22, which opens
							// CameraEdition.
							mInHandler.obtainMessage(22, camera).sendToTarget();
						}
						break;
					default:
						publishProgress(DIALOG_NEXHONT_FIRMWARE_ERROR);
						return null;
					}
				}
			}
			else
			{
				publishProgress(DIALOG_RESTART_CAMERA);
				return null;
			}
			// The success path returns null too, so onPostExecute posts nothing more; message 22
			// has already been sent.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress always carries exactly one id from doInBackground.
			int message = values[0];
			if(message == REBOOTING_CAMERA)
			{
				dialog.setMessage(getString(R.string.reiniciando_cam));
			}
			else
			{
				showDialog(values[0]);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}catch(IllegalArgumentException e){}
			if(result != null)
			{
				// The non-null result becomes the message's what value.
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs on the main thread through IncomingHandler; only what 22 with a camera attached acts,
	 * by opening CameraEdition for result, and every other value is ignored.
	 */
	private void handleMessage(Message msg) 
	{
		switch (msg.what) {
		case 22:
			if(msg.obj != null)
			{
				Camera c = (Camera)msg.obj;
				Intent intent = new Intent(this, CameraEdition.class);
				intent.putExtra("Camera", c);
				startActivityForResult(intent, REQUEST_CAMERA_EDITION);
			}
			
			break;

		default:
			break;
		}
	}

}
