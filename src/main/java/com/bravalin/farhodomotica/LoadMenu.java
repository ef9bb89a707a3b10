package com.bravalin.farhodomotica;

import android.app.AlertDialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Favorite;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows the zones passed in the intent for one module type. Clicking a zone queries its state. The
 * toggle sends ON or OFF to every zone in the list and saves the order as a favorite.
 */
public class LoadMenu extends ListActivity  {

	private static final String LOG_TAG = "LoadMenu";
	// Otras variables
	private BravalinApplication mApplication = null;
	private int mModuleType;
	private ZoneAdapter mAdapter;
	private DirectMessage mMessage;
	private List<Zone> mZoneList;
	private AlertDialog.Builder mAlertBox;
	private int mCurrentInstructionValue;
	private IncomingHandler mInHandler;
	private TextView mTVcurrentState;
	private ToggleButton mTBonOff;
	private LinearLayout mLLMainText;
	/**
	 * These are the msg.what codes for handleMessage. ERROR (-1) also marks a missing module type
	 * and an unreadable state.
	 */
	private final int UPDATE_ROOM_STATE = 1;
	private final int IMP_CONNECT = 2;
	private final int SHOW_ALERTBOX = 3;
	private final int QUERY_ERROR = 4;
	private final int ERROR = -1;
	
	/**** Métodos propios ****/
	
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			// Empezamos mostrando un mensaje indicando que se está consultando el estado
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
		    dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(DirectMessage... arg0) {
			
			int retorno = 0;
			DirectMessage message = arg0[0];
			String respMessage = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(), 5, 5000);
			if (respMessage==null) {
				// The title and message are set before returning so the handler shows the matching
				// alert.
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				return IMP_CONNECT;
			}
			String[] data = respMessage.split(",");
			switch (DirectMessage.getRespCode(respMessage)) {
				// data.length-1 counts the fields after the first, so "ER,3,7" gives 2. Only the
				// message changes here; the title stays as it was last set.
				case ER:
					// Ponemos el mensaje
					mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), data.length-1, message.getModuleCount(), message.getZone().getName()));
					return QUERY_ERROR;
				case OK_PARAM:
					try {
						// A non-numeric value becomes -1 (ERROR), which is shown as "?" with the
						// toggle off.
						mCurrentInstructionValue = Integer.parseInt(data[1]);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "QueryAsyncTask. Parseo de la respuesta", e);
						mCurrentInstructionValue = -1;
					}
					retorno = UPDATE_ROOM_STATE;
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return SHOW_ALERTBOX;
			}
			return retorno;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "QueryCommAsyncTask.onPostExecute()", e);
			}
			if (result != null)
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
	
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			// Empezamos mostrando un mensaje indicando que se está enviando la consigna
			dialog.setMessage(getString(R.string.sending_consingment));
			dialog.setCancelable(false);
		    dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			boolean isFirst = true;
			int instruc = arg0[0];
			int moduleType = mModuleType;
			int numModules = 0;
			for (Zone zone : mZoneList) {
				// Miramos que haya módulos del tipo en la zona
				numModules = mApplication.getDbHelper().getNumberOfModules(moduleType, zone.getCode());
				// Zones are handled in list order. The first zone without modules of this type
				// stops the task with code 21, after the earlier zones were already saved and
				// sent.
				if (numModules <= 0) {
					return 21;
				}
				// Only one new favorite id is created per order, before the first zone is saved.
				// Each zone's favorite is saved before sending, so it is stored even if the module
				// does not answer. The multi-zone flag is true only when the list has two or more
				// zones.
				if (isFirst) { // el nuevo fav id se crea sólo en la primera zona
					Favorite.increaseFavID(mApplication.getDb(), moduleType);
					isFirst = false;
				}
				// Guardamos la instrucción
				if (mZoneList.size()<2) { // una sola zona
					Favorite.saveFavorite(mApplication.getDb(), moduleType, instruc, false, zone.getCode());
				}
				else
					Favorite.saveFavorite(mApplication.getDb(), moduleType, instruc, true, zone.getCode());
				mMessage = new DirectMessage(numModules, zone, moduleType, instruc);
				
				String respMessage = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 5, 5000);
				if (respMessage==null) {
					// No se ha podido completar el envío correctamente
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return IMP_CONNECT;
				}
				String[] data = respMessage.split(",");
				switch (DirectMessage.getRespCode(respMessage)) {
				case OK:
					break;
				// An ER answer shows the alert right away, and the loop goes on with the next
				// zone.
				case ER:
					// Ponemos el mensaje
					mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), data.length-1, mMessage.getModuleCount(), mMessage.getZone().getName()));
					mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return IMP_CONNECT;
				}
			}
			// Null means every zone was processed. Any ER alerts were already posted, so
			// onPostExecute posts nothing.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask.onPostExecute()", e);
			}
			if (result != null) // si da null los errores ya se habían enviado como mensaje
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
	
	/**** Otros métodos ****/
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cambiamos el estilo de la barra del título
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Cargamos el layout donde van los botones
        setContentView(R.layout.action_loads_menu);
        // Hacemos efectiva la barra del título
 		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
 		// Y ponemos el texto
 		((TextView) findViewById(R.id.textTitle)).setText(R.string.others);
 		mApplication = (BravalinApplication) getApplication();
 		// Inicalizamos el manejador de mensages
 		mInHandler = new IncomingHandler(this);  
 		// Inicializamos la alertbox
 		createAlertBox();
 		// Obtenemos los extras recibidos
 		getExtras();
 		mTVcurrentState = (TextView) findViewById(R.id.tv_load_current_state);
 		mLLMainText = (LinearLayout) findViewById(R.id.ll_on_off_loads);
 		mTBonOff = (ToggleButton) findViewById(R.id.tb_on_off_loads);
 		mLLMainText.setBackgroundResource(R.drawable.rounded_corners);
 		// Se crean los eventos asociados a la UI
 		setViewActions();
 		
		mAdapter = new ZoneAdapter(this, mZoneList); 
		// Hacemos efectivo el adaptador
		setListAdapter(mAdapter);
		
		// Consultamos el estado de la primera zona
		mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
		// The screen opens by querying the first zone, so the list must hold at least one zone.
		mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(), mModuleType));
		new QueryAsyncTask().execute(mMessage);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if(MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName cn = intent.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
			startActivity(mainIntent);
		}
	}
	
	/** **** Clicks en la lista **** */
	
	@Override
	/** Accion al pulsar una zona */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Zone zone = (Zone) l.getItemAtPosition(position);
		mMessage.setZone(zone);
		// The query is created while the count is 1. The zone's real module count is set
		// afterwards, and that is the count an ER alert reports.
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		int numModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
		mMessage.setModuleCount(numModules);
		new QueryAsyncTask().execute(mMessage);
		
	}
	
	/** Crea el diálogo de error */
    private void createAlertBox() {
    	
    	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
    	mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int which) {
   			}
    	});
    }
    
	/** Inicializamos los extras recibidos del Intent */
    private void getExtras() {
    	
    	Intent itn = getIntent();
    	try {
        	// An extra of the wrong type or a missing module type makes getExtras call finish().
        	mZoneList = (List<Zone>) itn.getSerializableExtra("zones");
			mModuleType = itn.getIntExtra("ModuleType", ERROR);
		}
		catch (ClassCastException e) {
			e.printStackTrace();
			finish();
			return;
		}
    	if (mModuleType == ERROR) {
    		finish();
    		return;
		}
    	
    }
	
	/** Aquí se definen los ClickListeners asociados a los botones */
    private void setViewActions() {
    	
    	mTBonOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ToggleButton toggle = (ToggleButton) v;
				if (toggle.isChecked()) {
					// Instruction values are 1 for ON and 2 for OFF. The screen is updated before
					// the order is sent, not from the module's answer.
					mCurrentInstructionValue = 1; // ON
				} else {
					mCurrentInstructionValue = 2; // OFF
				}
				mInHandler.sendEmptyMessage(UPDATE_ROOM_STATE);
				// lanzamos la tarea asíncrona
				new OrderAsyncTask().execute(mCurrentInstructionValue);
			}
		});
    }
    
	/** 
     * Este método gestiona los distintos mensajes que llegan al hilo principal de la UI
     * @param msg Es el mensaje que ha llegado
     */
	private void handleMessage (Message msg) {
		
		switch (msg.what) {
		case UPDATE_ROOM_STATE:
			String curStateStr = "?";
			// An unreadable state leaves the text as "?".
			if (mCurrentInstructionValue == ERROR) { // no se pudo leer el estado
				mTBonOff.setChecked(false);
			}
			else if (mCurrentInstructionValue == 1) { // dispositivo está ON
				mTBonOff.setChecked(true);
				curStateStr = "ON";
			}
			else {
				mTBonOff.setChecked(false);
				curStateStr = "OFF";
			}
			mTVcurrentState.setText(curStateStr);
			break;
		case IMP_CONNECT: // error de conexión o de comando
			if (isFinishing() == false)
				mAlertBox.show();
			break;
		case QUERY_ERROR:
			mTVcurrentState.setText("?");
			if (isFinishing() == false)
				mAlertBox.show();
			break;
		case SHOW_ALERTBOX:
			if (isFinishing() == false)
				mAlertBox.show();
			break;
		default:
		}
	}
	
	// Manejador estático que referencia la actividad mediante WeakReference para evitar fugas de memoria
	static class IncomingHandler extends Handler {
		
	    private final WeakReference<LoadMenu> mActivity;

	    IncomingHandler(LoadMenu activity) {
	    	mActivity = new WeakReference<LoadMenu>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	LoadMenu activity = mActivity.get();
	    	if (activity != null) {
	    		activity.handleMessage(msg); // llamada al método propio de tratamiento de mensaje
	    	}
	    }
	}
	
	/** *** ESTRUCTURAS PARA MOSTRAR HABITACIONES EN LISTA *** */
	
	/* **********************************************
	 * 		  Estructura UI para ver las Habitáciones
	 ***********************************************/
	private class ZoneAdapter extends BaseAdapter {
    	
    	// Para inflar los views de las filas
		private LayoutInflater mInflater;
    	List<Zone> fullList;
    	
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
			// Item ids are the list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// Rows without a holder tag are inflated again, and the tag is reset on every bind.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = mInflater.inflate(R.layout.list_action_selecteds, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.zone_name);
				convertView.setTag(holder);
			}
			else {						
				holder = (ViewHolder) convertView.getTag();
			}
			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			// establecemos el último tag
			convertView.setTag(holder);
			return convertView;
		}
    	
    }
	
	private class ViewHolder {
		
		TextView tvZoneName;
		Zone zone;
	}
}
