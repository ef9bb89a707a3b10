/*
 * Lists the zones of one module type, read from the local database, and deletes the one the user
 * taps after a yes/no confirmation. The deletion runs in a background task: it asks the device
 * over UDP for the module list, zeroes that zone's slot in device memory, bumps the stored
 * synchronization id and then deletes the zone row from the database. Failures on the worker
 * thread are posted through a handler, which shows the matching dialog on the UI thread. The
 * selected zone is kept in a field between the list tap, the dialog buttons and the task's
 * completion.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConfigDeleteZone extends ListActivity {
	
	private static final String LOG_TAG = "ConfigDeleteZone";

	private List<Zone> mZonesWithMod;
	
	private ZoneAdapter mAdapter;
	
	private BravalinApplication mApplication = null;
	
	private Zone mSelectedZone;
	
	/**
	 * Module-type code taken from the launching intent; it picks the device query, the memory
	 * offset and the list icon.
	 */
	private int mModuleType;
	
	/**
	 * Dialog ids for showDialog; handleMessage receives them in arg1 from the background task.
	 */
	private static final int DIALOG_NO_CONNECTION = 3;
	 
	private final int DIALOG_CONFIRM_DELETION = 1;
	
	private final int DIALOG_COMMAND_ERROR = 2;
	
	protected boolean mmMustFinish = false;
	
	/**
	 * Built in onCreate on the main thread, so messages posted to it from the background task are
	 * handled on the UI thread.
	 */
	private IncomingHandler mInHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);
		
		mApplication = (BravalinApplication)getApplication();
		mInHandler = new IncomingHandler(this);
		
		// A missing "ModuleType" extra closes the screen at once, before the title and header are
		// set up.
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1) {
			finish();
			return;
		}
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView)findViewById(R.id.textTitle);
		
		Zone.setModuleTypeString(mModuleType, title);
		
		TextView tvHeader = (TextView)findViewById(R.id.tv_simple_list_header);
		tvHeader.setText(R.string.select_zone_to_delete);
	}
	
	
	@Override
	protected void onResume() {
		// Reloaded on every resume so the list matches the database. If the query returns null, no
		// new adapter is set.
		mZonesWithMod = Zone.getZonesWithMod(mApplication.getDb(), mModuleType);
		if (mZonesWithMod != null) {
			mAdapter = new ZoneAdapter(this, mZonesWithMod);
			setListAdapter(mAdapter);
		}		
		super.onResume();
		
		// When returning from the background, the whole task is restarted at MainActivity instead
		// of staying on this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			final Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(
					Intent.makeRestartActivityTask(i.getComponent()));
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		try {
			switch (id) {
			case DIALOG_CONFIRM_DELETION:
				dialog = 
				new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
					.setTitle(R.string.delete)
					.setMessage(R.string.want_to_delete)				
					.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {	 
						@Override	 
						public void onClick(DialogInterface dialog, int id) {
							
							// mSelectedZone was set by onListItemClick just before this dialog was
							// shown.
							new DeleteZoneAsyncTask().execute(mSelectedZone);
						}
					 })
					 .setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Si responde NO, no hace nada
						}
					})
					.create();
				break;
				
			case DIALOG_COMMAND_ERROR:
				dialog =  
				new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
					.setTitle(R.string.command_error_title)
					.setMessage(R.string.command_error_msg)				
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {							 
						@Override	 
						public void onClick(DialogInterface dialog, int id) {
							
							// On the error dialog, OK retries the whole deletion for the same
							// zone; Cancel does nothing.
							new DeleteZoneAsyncTask().execute(mSelectedZone);							
						}
					})
					.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Si cancela, no se reintenta
						}
					})
					.create();
				break;		
				
			case DIALOG_NO_CONNECTION:
				dialog = 
				new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)				
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {							 
						@Override	 
						public void onClick(DialogInterface dialog, int id) {
							// No hace nada
						}
					})
					.create();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mSelectedZone = (Zone)l.getItemAtPosition(position);
		showDialog(DIALOG_CONFIRM_DELETION);
	}
	
	private void handleMessage(Message msg) {
		// Only what == 0 is handled; arg1 carries one of the DIALOG_* ids.
		if (msg.what == 0) {
			showDialog(msg.arg1);
		}
	}
	
	/**
	 * Runs on the worker thread. It returns false after posting the matching dialog when there is
	 * no reply (null) or the reply is not OPOK, and returns true only after the final write
	 * succeeds.
	 */
	private boolean cleanModulePosition(Zone selectedZone) {
		
		UDPConnection c = mApplication.getConnection();
		String message, response;
		String[] values;
		int correctModuleNumber;
		int eraseAddr;
		
		/*  Buscamos primero el número de módulo de la zona para luego poder 
		 *  determinar cuál es la primera dirección relacionada con ese módulo.
		 */		
		if (mModuleType == 200) {
			// Each query waits for a reply with the arguments 5 and 5000; a null result means no
			// connection.
			response = c.sendDataAndRcvResp("OPS6/", 5, 5000);
			if (response == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0).sendToTarget();
				return false;
			}
			if (!isSuccesfulOperation(response) || !response.startsWith("OPOK,OPS6,")) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
				return false;
			}
			
			// The reply prefix is stripped, and the rest is split on commas into the zone codes of
			// each module, in module order.
			response = response.substring("OPOK,OPS6,".length());
			values = response.split(",");
			
			/*  Calcula el número de módulo al que corresponde nuestra zona.
			 *  Si después de analizar toda la lista de zonas con módulo no se ha encontrado el número de módulo,
			 *  se toma como no encontrado y se muestra mensaje de error.
			 */
			correctModuleNumber = values.length + 1;
			for (int i = 1; i <= values.length; i++) {
				if (Integer.parseInt(values[i-1]) == selectedZone.getCode()) {
					correctModuleNumber = i;
					break;
				}
			}
			if (correctModuleNumber > values.length) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
				return false;
			}
			
			// Example: if the zone's code is the 2nd entry, eraseAddr = 2 + 488 = 490 and the
			// write goes to address 610 ("OPMW610,0").
			eraseAddr = correctModuleNumber + 488;
			message = "OPMW" + (eraseAddr + 120) + ",0";
			
			response = c.sendDataAndRcvResp(message, 5, 5000);
			if (response == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0).sendToTarget();
				return false;
			}
			if (!isSuccesfulOperation(response)) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
				return false;
			}
		}
		else {
			response = c.sendDataAndRcvResp("OPS2/", 5, 5000);
			if (response == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0).sendToTarget();
				return false;
			}
			if (!isSuccesfulOperation(response) || !response.startsWith("OPOK,OPS2,")) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
				return false;
			}
			
			response = response.substring("OPOK,OPS2,".length());
			values = response.split(",");
			
			// Same search as above, on the OPS2 module list.
			correctModuleNumber = values.length + 1;
			for (int i = 1; i <= values.length; i++) {
				if (Integer.parseInt(values[i-1]) == selectedZone.getCode()) {
					correctModuleNumber = i;
					break;
				}
			}
			if (correctModuleNumber > values.length) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
				return false;
			}
			
			// Example: the zone found 3rd gives eraseAddr = 3 + 8 = 11; for module type 201 the
			// switch below adds 240, which gives "OPMW251,0".
			eraseAddr = correctModuleNumber + 8;
			message = "OPS2/";
		}

		// Each module type has its own block of addresses, 120 apart, added to the base found
		// above.
		switch (mModuleType) {
		case 199:
			eraseAddr += 120;
			message = "OPMW" + eraseAddr + ",0";
			break;
			
		case 201:
			eraseAddr += 240;
			message = "OPMW" + eraseAddr + ",0";
			break;
	
		case 202:
			eraseAddr += 360;
			message = "OPMW" + eraseAddr + ",0";
			break;
			
		default:
			break;
		}
		
		/* Rellena la dirección correspondiente con 0 */
		response = c.sendDataAndRcvResp(message, 5, 5000);
		if (response == null) {
			mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0).sendToTarget();
			return false;
		}
		// The local synchronization counter is only increased after the device acknowledges the
		// write.
		if (!isSuccesfulOperation(response)) {
			mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
			return false;
		}
		else {
			//Actualizar General
			mApplication.getDb().execSQL("UPDATE General SET synchronizationId = " +
					"synchronizationId + 1");
		}
		
		return true;
	}
	
	/**
	 * Device first, then database: the database row is deleted only if the device slot was
	 * cleared, and a database failure posts the command-error dialog.
	 */
	private boolean deleteZone(Zone selectedZone) {

		if (!cleanModulePosition(selectedZone)) {
			return false;
		}
		else {
			
			if (!mSelectedZone.deleteZoneInDB(mApplication.getDb(), mModuleType)) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0).sendToTarget();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A reply counts as successful only when it starts with "OPOK".
	 */
	private boolean isSuccesfulOperation(String response) {
		boolean ok = false;
		if (response.startsWith("OPOK")) {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Cached views of one list row, stored as the row view's tag.
	 */
	private class ViewHolder {
		TextView tvZoneName;		
		ImageView ivIcon;
		
		Zone zone;
	}

	/**
	 * Shows the zones of the list it is given. Item ids are the row positions.
	 */
	private class ZoneAdapter extends BaseAdapter {

		List<Zone> fullList;
		private LayoutInflater mInflater;
		
		public ZoneAdapter(Context context, List<Zone> list) {
			fullList = list;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// A recycled row without a holder tag is inflated again rather than reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_entry, null);
				holder = new ViewHolder();
				
				/* Referencia a la etiqueta para cambio de nombre */
				holder.tvZoneName = (TextView)convertView.findViewById(R.id.tv_edit_zone_item_text);
				
				/* Referencia al icono */
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_edit_zone_item_icon);						
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			
			setIcon(holder.ivIcon);			
			
			convertView.setTag(holder);
			
			return convertView;
		}
		
		/**
		 * Every row gets the same icon, chosen by the screen's module type; unknown types get the
		 * generic icon.
		 */
		private void setIcon(ImageView icon) {
			switch (mModuleType) {
			case 199:
				icon.setImageResource(R.drawable.icn_climatizacion);
				break;
				
			case 202:
				icon.setImageResource(R.drawable.icn_persianas);
				break;
	
			case 201:
				icon.setImageResource(R.drawable.icn_luces);
				break;
			
			default:
				icon.setImageResource(R.drawable.icn_otros_equipos);
				break;
			}
		}
	}


	/**
	 * Created new for each attempt, so a retry from the error dialog runs a fresh task with its
	 * own progress dialog.
	 */
	private class DeleteZoneAsyncTask extends AsyncTask<Zone, Void, Boolean>{
		/**
		 * Built when the task is constructed on the UI thread and shown in onPreExecute;
		 * non-cancelable, so the user waits for the network exchange.
		 */
		private ProgressDialog dialog = new ProgressDialog(ConfigDeleteZone.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Zone... params) {
			return deleteZone(params[0]); 
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			
			try {
				// Dismissal errors, for instance after the window is gone, are logged and do not
				// stop the list update.
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Excepción", e);
			}
			// On success the zone is removed from the list the adapter holds and the list is
			// redrawn, so no database reload is needed.
			if (success) {
				mZonesWithMod.remove(mSelectedZone);
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(success);
		}		
	}
	
	/**
	 * Holds the activity only weakly, so a pending message does not keep a finished activity in
	 * memory; if it has been collected, the message is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ConfigDeleteZone> mActivity;
		
		IncomingHandler(ConfigDeleteZone activity) {
			mActivity = new WeakReference<ConfigDeleteZone>(activity);
		}
		
		@Override
        public void handleMessage(Message msg) {
			ConfigDeleteZone activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
