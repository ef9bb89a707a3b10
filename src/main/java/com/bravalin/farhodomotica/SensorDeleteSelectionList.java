/*
 * Shows the security modules and cameras stored in the local database as a list, and deletes the
 * one the user taps after a confirmation dialog. The tap stores the item in mSelectedSensor, and
 * the dialog then starts DeleteAsyncTask for ordinary modules or DeleteCameraTask for type 232.
 * Each task sends text commands over the application's server connection and turns failures into
 * dialog ids shown from onProgressUpdate. Success is reported to IncomingHandler: code 16 removes
 * the entry from the list, and for cameras code 34 then starts a factory reset. The reset can ask
 * for a password and restart itself until it succeeds or the user cancels.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.CGIreturnVal;
import com.bravalin.farhodomotica.camera.CameraConnection;
import com.bravalin.farhodomotica.camera.CameraProgram;
import com.bravalin.farhodomotica.camera.DefaultCameraConnection;
import com.bravalin.farhodomotica.camera.HDCameraConnection_CGI;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class SensorDeleteSelectionList extends ListActivity {
	private static final String LOG_TAG = "SensorDelete";
	private static final int DIALOG_NO_CONNECTION = 3;
	private BravalinApplication mApplication = null;
	/**
	 * Rebuilt from the database on every onResume, and edited in place by handleMessage when a
	 * deletion succeeds.
	 */
	private List<Sensor> mSensorList = null;

	/**
	 * Set by onListItemClick; the confirm and retry dialog buttons and handler code 16 all read it
	 * later, so it must stay the tapped item until those finish.
	 */
	private Sensor mSelectedSensor = null;
	/**
	 * These ids serve as managed-dialog ids for showDialog and as progress values passed through
	 * publishProgress. DIALOG_REQUEST_PWD never reaches showDialog, because the reset task's
	 * onProgressUpdate handles it first.
	 */
	private final int DIALOG_CONFIRM_DELETION = 1;
	private final int DIALOG_COMMAND_ERROR = 2;
	private final int DIALOG_NO_CONNECTION_WITH_CAMERA = 4;
	private final int DIALOG_CAMERA_ERROR = 5;
	private final int DIALOG_REQUEST_PWD = 6;
	
	// Adapter que gestiona el array de sensores
	private SensorAdapter mAdapter;

	// Guarda el tipo de la pantalla, usado para el tamaño de letra de la lista
	private int mScreenType = 0;
	private int mCurrentPosition = 0; // first visible row in ListView
	private int mTopOffset = 0;  // pixel offset of first visible row

	// handler incoming messages
	private IncomingHandler mInHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu);
		mApplication = (BravalinApplication) getApplication();

		// Built here on the main thread, so messages sent to it from background threads are
		// handled on the UI thread.
		mInHandler = new IncomingHandler(this);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.security_title);

		mScreenType = Utils.screenType(this);
	}

	@Override
	protected void onResume() {
		// Reloads the list on every resume so rows deleted elsewhere disappear, then restores the
		// scroll position saved in onPause.
		showSensors();
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		// When the lifecycle helper reports the app was in the background, the app is marked
		// foreground and a new task is started with MainActivity as its root, replacing this
		// screen.
		if (MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName cn = intent.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
			startActivity(mainIntent);
		}
	}

	@Override
	protected void onPause() {
		// Saves the first visible row and its pixel offset. On an empty list there is no child 0,
		// so the offset falls back to 0.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		try{
			switch (id) {
			case DIALOG_CONFIRM_DELETION: {
				Dialog error = new AlertDialog.Builder(SensorDeleteSelectionList.this, 
						R.style.MyDialogTheme).setCancelable(false)
						.setTitle(R.string.delete)
						.setMessage(R.string.want_to_delete)
						.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Type 232 rows are Camera objects from getAllCameras, so the cast
								// holds for them. Every other type goes through the module
								// deletion protocol.
								if (mSelectedSensor.getType() == 232){ // camera
									new DeleteCameraTask().execute((Camera) mSelectedSensor);
								} else {
									new DeleteAsyncTask().execute(mSelectedSensor);
								}
							}
						})
						.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
							}
						})
						.create();
				return error;
			}
			case DIALOG_COMMAND_ERROR: {
				Dialog error = new AlertDialog.Builder(SensorDeleteSelectionList.this, 
						R.style.MyDialogTheme).setCancelable(false)
						.setTitle(R.string.command_error_title)
						.setMessage(R.string.command_error_msg)
						.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/*
								 * NOTE: If the error has occurred because the module wasn't properly deleted,
								 * a 2nd attempt is made.
								 */
								if (mSelectedSensor.getType() == 232){ // camera
									new DeleteCameraTask().execute((Camera) mSelectedSensor);
								} else {
									new DeleteAsyncTask().execute(mSelectedSensor);
								}
							}
						})
						.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelled: no further attempt
							}
						})
						.create();
				return error;
			}
			case DIALOG_NO_CONNECTION: {
				Dialog error = new AlertDialog.Builder(SensorDeleteSelectionList.this, 
						R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.impossible_conn)
						.setMessage(R.string.check_conn)
						.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
				return error;
			}
			case DIALOG_NO_CONNECTION_WITH_CAMERA: {
				Dialog error = new AlertDialog.Builder(SensorDeleteSelectionList.this, 
						R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.impossible_conn_camera_title)
						.setMessage(R.string.impossible_conn_camera_msg)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
				return error;
			}
			case DIALOG_CAMERA_ERROR: {
				Dialog error = new AlertDialog.Builder(SensorDeleteSelectionList.this, 
						R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.camera_conn_error_title)
						.setMessage(R.string.camera_conn_error_msg)
						.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
				return error;
			}
			default: {
				return super.onCreateDialog(id);
			}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: "  + e.getMessage());
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// The item is a Sensor or Camera from mSensorList, through SensorAdapter.getItem.
		mSelectedSensor = (Sensor) l.getItemAtPosition(position);
		showDialog(DIALOG_CONFIRM_DELETION);
	}
	
	private class DeleteAsyncTask extends AsyncTask<Sensor, Integer, Integer>{
		/**
		 * Created with the task, so tasks must be built on the UI thread while the activity window
		 * exists.
		 */
		private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this,
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Sensor... params) {
			Sensor sensor = params[0];
			// Primero buscamos el módulo en una secuencia OPS2
			int secModulePos = getSecModulePosition(sensor);
			if (secModulePos == 3){ // No hay conexión
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			if (secModulePos == 2){ // Error al enviar el comando
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}
			// Ahora enviamos el OPMW para eliminarlo
			String message = "OPMW" + String.valueOf(secModulePos) + "," + String.valueOf(0) + "/";
			String response = mApplication.getConnection().sendDataAndRcvResp(message, 5, 5000);
			// A null reply is treated as a connection failure, the same as in
			// getSecModulePosition.
			if (response == null){ // Error de conexión
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);
			switch (respCode){
			case OPOK: {
				// Removes every local row with the same module type and zone. The list update is
				// requested only if at least one row was actually deleted.
				String where = "moduleType=" + sensor.getType() +
						" AND associatedZone=" + sensor.getAssociatedZone().getCode();
				int numDeleted = mApplication.getDb().delete("SecurityModule", where, null);
				if (numDeleted > 0){
					// Sent from the worker thread. The handler runs case 16 on the UI thread,
					// where it is safe to change the adapter's list.
					mInHandler.sendEmptyMessage(16); // sensor deleted
				}
				break;
			}
			default:{
				publishProgress(DIALOG_COMMAND_ERROR);
			}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and shows the dialog whose id was published.
			showDialog(values[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try{
				// The dismiss can throw if the window it belonged to is gone, for example after a
				// rotation. The exception is ignored.
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e){ // En caso de que se haya efectuado la rotación
			}
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
	
	/*
	 * Devuelve la posición del módulo en caso de que se haya encontrado,
	 * 	2 si se ha producido algún error al enviar el comando el servidor DmS
	 * 	3 si no se ha podido realizar la conexion con el servidor
	 */
	private int getSecModulePosition(Sensor sensor) {
		// Asks the server for its OPS2 list, and a reply must start with "OPOK,OPS2,". The 10
		// characters of that prefix are stripped, and the rest is split on commas.
		String message = "OPS2" + "/";
		String response = mApplication.getConnection().sendDataAndRcvResp(message, 5, 5000);

		if (response == null) return 3;
		if (!response.startsWith("OPOK,OPS2,")){
			return 2;
		}
		response = response.substring(10);
		String [] data = response.split(",");	
		// i is a 1-based index into data. The loop stops at the first field equal to the sensor's
		// zone code; if none matches, i ends at data.length + 1.
		int i = 1, seguridad = sensor.getAssociatedZone().getCode(); 
		while (i <= data.length){
			// A field that is not numeric makes parseInt throw NumberFormatException, and nothing
			// in this method catches it.
			if (Integer.parseInt(data[i-1]) == seguridad) break;
			i++;
		}
		if (i > data.length) return 2; // Sería raro que ocurriera esto
		// Each type from 211 to 230 adds its own multiple of 24. For example, a zone found in
		// field 3 gives i = 11, and type 211 then returns 11 + 720 = 731; type 230 would return 11
		// + 1800 = 1811. Unknown types return 2, the command-error code.
		i = i + 8;
		switch (sensor.getType()){
		case 211:
			return i + 30*24;
		case 212:
			return i + 35*24;
		case 213:
			return i + 40*24;
		case 214:
			return i + 45*24;
		case 225:
			return i + 50*24;
		case 226:
			return i + 55*24;
		case 227:
			return i + 60*24;
		case 228:
			return i + 65*24;
		case 229:
			return i + 70*24;
		case 230:
			return i + 75*24;
		default:
			return 2;
		}
	}


	/*************************************************************************/
	/* 						CAMERA METHODS									 */
	/*************************************************************************/
	
	/**
	 * Asks the user for the camera password and then restores the camera's factory
	 * settings with it.
	 */
	private void askForPassword(boolean retry){
		// A new field is created on every call, so each prompt opens empty. The
		// password-transformation method masks what is typed.
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		builder.setTitle(R.string.camera_pwd);
		builder.setView(editText);
		builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts a fresh reset task with the typed password. A 401 from that task opens
				// this prompt again, so the user can keep retrying or cancel.
				String pwd = editText.getText().toString();
				RestoryFactorySettingsForCameraTask camTask = new RestoryFactorySettingsForCameraTask();
				camTask.setPwd(pwd);
				camTask.setCamera((Camera) mSelectedSensor);
				camTask.execute();
			}
		});
		builder.show();
	}

	private class DeleteCameraTask extends AsyncTask<Camera, Integer, Integer>{
		private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this,  
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Camera... params) {
			Camera camera = params[0];
			
			// Build deletion command
			String result = "OPZD232" 
					+ "," + camera.getAssociatedZone().getCode()
					+ "," + camera.getLastIPField() + "/";

			String response = mApplication.getConnection().sendDataAndRcvResp(result, 5, 5000);
			if (response == null){ // Error de conexión
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			
			Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);
			switch (respCode){
			case OPOK: {
				// remove it from the list
				mInHandler.sendEmptyMessage(16);
				DataBaseHelper dbHelper = mApplication.getDbHelper();
				dbHelper.updateSynchronism(1);
				// delete camera
				dbHelper.delete(camera);
				// delete associated program
				CameraProgram camProgram = dbHelper.getCameraProgram(camera.getIpAddress());
				if (camProgram != null){
					dbHelper.deleteCameraProgram(camera.getIpAddress());
					dbHelper.deleteCameraProgramDays(camProgram.getId());
				}
				// ask the handler to reset the camera
				Message msg = mInHandler.obtainMessage(34, camera);
				msg.sendToTarget();
				break;
			}
			default:{
				publishProgress(DIALOG_COMMAND_ERROR);
			}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			showDialog(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e){ // En caso de que se haya efectuado la rotación
			}
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	private class RestoryFactorySettingsForCameraTask extends AsyncTask<Void, Integer, Integer>{
		private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this, 
				R.style.MyDialogTheme);

		/**
		 * Set through the setters before execute; doInBackground reads both fields.
		 */
		private Camera cam;
		private String pwd;

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public void setCamera(Camera cam) {
			this.cam = cam;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Camera cam = this.cam;
			// When no password was set, as when handler case 34 starts this task, the camera's
			// stored password is used.
			if (pwd != null){ // If null, the camera's current password is used
				cam.setPwd(pwd);
			}
			
			// Port 88 selects the HD CGI client; any other port uses CameraConnection.
			if (cam.getPort() != 88){ // Non-HD camera
				// try to create a connection with the camera
				CameraConnection cameraConn = null;
				try {
					cameraConn = CameraConnection.createConnection(cam, mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
				// send command
				HttpResponse httpResp = cameraConn.restoreFactoryCGI();
				if (httpResp == null){
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
				int httpRespCode = httpResp.getStatusLine().getStatusCode();
				if (httpRespCode == HttpStatus.SC_OK){
					try {
						// On 200 the body is read and discarded. A read failure is ignored, since
						// the status already reported success.
						EntityUtils.toString(httpResp.getEntity());
					} catch (IOException e) {
					}
				} else if (httpRespCode == HttpStatus.SC_UNAUTHORIZED){
					// A 401 means the password was wrong. onProgressUpdate turns this into a
					// password prompt instead of a dialog.
					publishProgress(DIALOG_REQUEST_PWD);
				} else {
					publishProgress(DIALOG_CAMERA_ERROR);
				}
			} else { // HD camera
				// Authenticates with the camera's default user name and the current password, and
				// reaches it at the address resolved through the server connection.
				HDCameraConnection_CGI camConn = new HDCameraConnection_CGI(Camera.DEFAULT_USER, 
						cam.getPwd());
				String ipAddress = DefaultCameraConnection.getConnectionAddress(
						mApplication.getConnection(), cam);
				if (ipAddress == null){
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
				final CGIreturnVal restoreRetVal = camConn.hdCameraCGI_restoreToFactoryDefaults(
						ipAddress, cam.getPort());
				int resultCode = restoreRetVal.getReturnCode();
				// Only a non-200 code triggers a dialog. Success passes silently, with the
				// progress dialog closed in onPostExecute.
				if (resultCode != HttpStatus.SC_OK){
					if (resultCode == HttpStatus.SC_UNAUTHORIZED){
						publishProgress(DIALOG_REQUEST_PWD);
					} else {
						publishProgress(DIALOG_CAMERA_ERROR);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == DIALOG_REQUEST_PWD){
				// ask for password again
				askForPassword(false);
			} else {
				showDialog(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e){ // En caso de que se haya efectuado la rotación
			}
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
	
	/*************************************************************************/
	/* 							AUXILIAR METHODS							 */
	/*************************************************************************/
	private List<Sensor> getSensors() {
		// Either list may come back null. Cameras are appended after the sensors, and the result
		// is never null, so an empty database gives an empty list.
		List<Sensor> sensors = mApplication.getDbHelper().getSensors();
		List<Camera> cameras = mApplication.getDbHelper().getAllCameras();

		if (sensors == null){
			sensors = new ArrayList<Sensor>();
		}
		if (cameras != null) sensors.addAll(cameras);

		return sensors;
	}
	
	private void showSensors(){
		mSensorList = getSensors();
		if (mSensorList != null){
			// set the adapter
			mAdapter = new SensorAdapter(this, mSensorList);
			setListAdapter(mAdapter);
		}
	}

	public class ViewHolder {
		ImageView ivIcon;
		TextView tvStatus;
		TextView tvAffectedZone;
		TextView tvName;
	}

	private class SensorAdapter extends BaseAdapter {
		/**
		 * This is the same list object as mSensorList, so removals in handleMessage appear after
		 * notifyDataSetChanged.
		 */
		List<Sensor> fullList;
		private LayoutInflater mInflater;

		public SensorAdapter(Context ctx, List<Sensor> fullList){
			super();
			this.fullList = fullList;
			this.mInflater = LayoutInflater.from(ctx);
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
			// The row position is used as the id; the ids are not stable database keys.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled view without a holder tag is inflated again, which keeps the cast in the
			// else branch safe.
			if ((convertView == null) || (convertView.getTag() == null)){
				convertView = mInflater.inflate(R.layout.sensor_select_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_sensor_row);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_sensor_status_row);
				holder.tvAffectedZone = (TextView) convertView.findViewById(R.id.tv_sensor_affected_zone);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_sensor_name_menu_select_sensor);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Sensor sensor = (Sensor) getItem(position);

			// Status text and colour are set for every row first. The camera branch below then
			// replaces the status text with the IP address.
			holder.tvStatus.setText(Sensor.getStateAsString(SensorDeleteSelectionList.this, sensor));
			holder.tvAffectedZone.setText(sensor.getAssociatedZone().getName());
			holder.tvName.setText(sensor.getName());
			int moduleState = sensor.getState();

			int stateColor = Sensor.getColorRsrcID(SensorDeleteSelectionList.this, sensor);
			holder.tvStatus.setTextColor(stateColor);
			// A non-camera module in state 0 gets the smaller size; everything else gets the
			// larger one until the camera check below.
			if ((moduleState == 0) && (sensor.getType() != 232)){
				holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
			} else {
				holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));
			}

			int sensorType = sensor.getType();
			switch (sensorType){
			case 232: // camera
				Camera camera = (Camera) sensor;
				// IP address
				holder.tvStatus.setText(camera.getIpAddress());
				// A camera in state 2 drops back to the smaller size.
				if (moduleState == 2){
					holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
				}
				// Nombre de la cámara
				if ((sensor.getName().equals(""))){
					holder.tvName.setText(getString(R.string.camera_name_unknown));
				}
				// Icono de la cámara
				if (camera.getWebVersion() == null){
					holder.ivIcon.setImageResource(R.drawable.camera_icon_unknown);
				} else if (camera.getPort() != 88)
					holder.ivIcon.setImageResource(R.drawable.camera_icon);
				else
					holder.ivIcon.setImageResource(R.drawable.camera_icon_hd);
				break;
			case 211:
			case 212:
			case 213:
			case 214:
			case 225:
			case 226:
			case 227:
			case 228:
			case 229:
			case 230:
				holder.ivIcon.setImageResource(R.drawable.location);	
				break;
			default:
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			}			

			convertView.setTag(holder);
			return convertView;
		}

		/**
		 * Returns the desired size of the status text box for the modules status.
		 */
		private int statusTextSize(boolean normal){
			// The starting 14 is always overwritten. For example, screen type 3 gives 13 for
			// normal and 16 otherwise, type 4 gives 14 and 18, and any other type gives 12 and 14.
			int result = 14;
			if (normal){
				switch (mScreenType) {
				case 3: {
					result = 13;
					break;
				}
				case 4: {
					result = 14;
					break;
				}
				default: {
					result = 12;
					break;
				}
				}
			} else {
				switch (mScreenType) {
				case 3: {
					result = 16;
					break;
				}
				case 4: {
					result = 18;
					break;
				}
				default: {
					result = 14;
					break;
				}
				}
			}
			return result;
		}
	}

	/**
	 * Instances of this static class should be used as handlers in this activity.
	 * This prevents memory leaks, improving the garbage collection process.
	 * A WeakReference is used to reference the enclosing class object as a member.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SensorDeleteSelectionList> mActivity; 

		IncomingHandler(SensorDeleteSelectionList handler) {
			mActivity = new WeakReference<SensorDeleteSelectionList>(handler);
		}
		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			SensorDeleteSelectionList theActivity = mActivity.get();
			if (theActivity != null) {
				theActivity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message inputMessage) {		
		switch (inputMessage.what) {
		case 16: { // sensor deleted
			// Eliminar de la lista
			for (Sensor sensor : mSensorList){
				if (sensor.getType() == mSelectedSensor.getType()
						&& sensor.getAssociatedZone().getCode() == mSelectedSensor
						.getAssociatedZone().getCode()){
					mSensorList.remove(sensor);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		}
		case 34:{ // reset camera
			// restore the camera's factory settings
			RestoryFactorySettingsForCameraTask camTask = new RestoryFactorySettingsForCameraTask();
			camTask.setCamera((Camera) inputMessage.obj);
			camTask.execute();
			break;
		}
		}
	}
}
