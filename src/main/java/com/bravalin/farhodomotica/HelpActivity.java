package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalin.farhodomotica.comms.UDPConnection.ConnType;
import com.bravalin.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;

/**
 * Screen with the app version, the address and port of the current connection, and the module's
 * firmware and identifiers. The module is only queried when the installation is neither marked
 * wrong nor blocked; otherwise a single alert is shown instead.
 */
public class HelpActivity extends Activity {

	private String LOG_TAG = "HelpActivity";

	// Otras variables
	private BravalinApplication mApplication = null;
	private AlertDialog.Builder mAlertBox;
	private IncomingHandler mInHandler;
	private TextView mTVwebLink, mTVwebLinkPrivacyPolicy, mTVfirmware,
						mTVip, mTVport, mTVinstId, mTVidu;
	private String mFirmware, mIdaIdb, mIdu;
	
	
	
	/**** Métodos propios de Tareas asincronas ****/
    
	private class QueryAsyncTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(HelpActivity.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			// Empezamos mostrando un mensaje indicando que se está consultando el módulo
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
            dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			String respMessage = mApplication.getConnection().sendDataAndRcvResp("OPF/", 5, 5000);
			
			// Puede ser que hayamos tenido una respuesta, o bien NULL si no hubo respuesta ninguna
			if (respMessage==null) {
				// These return codes are the msg.what values handled in handleMessage: 2 means no
				// answer, 1 means a bad or short answer, and 14 means the data is ready.
				return 2;
			}
			String[] data = respMessage.split(",");
			switch (DirectMessage.getRespCode(respMessage)) {
			case OK_PARAM:
				// Fields 1 to 3 are read below, so an answer with fewer than four comma-separated
				// fields counts as a command error.
				if (data.length<4) {
					return 1;
				}
				// These fields are written on the worker thread and read in handleMessage only
				// after onPostExecute has posted code 14.
				mFirmware = data[1];
				mIdaIdb = data[2];
				mIdu = data[3];
				return 14;
			default:
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissing can throw when the window is already gone; the result is still posted
			// afterwards.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "QueryAsyncTask.onPostExecute()", e);
			}
			if (result != null)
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
 		setContentView(R.layout.help_info);
 		// Hacemos efectiva la barra del título
 		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
 		// Y ponemos el texto
 		((TextView) findViewById(R.id.textTitle)).setText(R.string.help_title);
 		mApplication = (BravalinApplication) getApplication();
 		// Inicalizamos el manejador de mensages
 		mInHandler = new IncomingHandler(this);
 		// Inicializamos la alertbox
 		createAlertDialog();
 		// Inicializamos las variables
 		mTVwebLink = (TextView) findViewById(R.id.tv_web_link);
 		mTVwebLinkPrivacyPolicy = (TextView) findViewById(R.id.tv_web_link_privacy_policy);
 		mTVfirmware = (TextView) findViewById(R.id.tv_help_firmware);
 		mTVinstId = (TextView) findViewById(R.id.tv_help_inst_id);
 		mTVip = (TextView) findViewById(R.id.tv_help_ip);
 		mTVport = (TextView) findViewById(R.id.tv_help_port);
 		mTVidu = (TextView) findViewById(R.id.tv_help_idu);
		try {
			((TextView) findViewById(R.id.tv_version_name)).setText("v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
 		// Inicializamos los listeners de los view 
 		setListeners();
 		// Vemos si tenemos que mostrar algún error
 		if (mApplication.isWrongInstallation()) {
 			// La instalación requiere resincronización
 			mAlertBox.setTitle(R.string.resynchronization_title);
 			mAlertBox.setMessage(R.string.resynchronization_msg);
 			mAlertBox.show();
 		}
 		else if (mApplication.areCommunicationsBlocked()) {
 			mAlertBox.setTitle(R.string.wrong_installation_title);
 			mAlertBox.setMessage(R.string.wrong_installation_msg);
 			mAlertBox.show();
 		}
 		else { // Todo va perfecto, lanzamos la consulta
 			// Primero ponemos el "ip" y "port" de la conexión actual
 			setURLInfo();
 			new QueryAsyncTask().execute();
 		}
 		
    }
	
    @Override
	protected void onResume() {
		super.onResume();
    	// Coming back from the background restarts the task at MainActivity instead of resuming
    	// this screen.
    	if(MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName cn = intent.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
	        startActivity(mainIntent);
		}
	}
    
    /**
     * Crea el diálogo de error
     */
    private void createAlertDialog() {
    	
    	// The builder is reused. Each show uses the last title and message set, and they stay in
    	// place for later shows.
    	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
    	mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int which) {
   			}
    	});
    }
    
    /**
     * Inicializa los botones de la pantalla
     */
    private void setListeners() {
    	
		mTVwebLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.homeautomation.example");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				
			}
		});

		mTVwebLinkPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.url_privacy_policy));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

			}
		});

    }
    
	@SuppressWarnings("deprecation")
	
	/**
     * Pone en el textview el ip y port que se está usando
     */
    private void setURLInfo() {
    	
    	// These defaults are shown when nothing better is known. If reading the address throws,
    	// the port stays at 6653 and only the tag is shown.
    	String ip = "?";
    	String sip;
    	int port = 6653;
    	if (mApplication.getConnection().getConnectionType() == ConnType.LAN) {
    		try {
    			sip = mApplication.getConnection().getAddressAsString();
				ip = sip + " [L]";
    			port = mApplication.getConnection().getPort();
			} catch (Exception e) {
				e.printStackTrace();
				ip = "[L]";
			}
    	}
		else if (mApplication.getConnection().getConnectionType() == ConnType.REMOTE) {
			try {
				sip = mApplication.getConnection().getAddressAsString();
				ip = sip + " [PF]";
				port = mApplication.getConnection().getPort();
			} catch (Exception e) {
				e.printStackTrace();
				ip = "[PF]";
			}
		}
    	else if (mApplication.getConnection().getConnectionType() == ConnType.GATEWAY_NODE_JS) {

			// Only 1 to 5 have labels; -1 and any other value show as unknown. The port is always
			// 4001 on this path.
			switch (mApplication.getNodeServerInUse()) {
				case -1:
					ip = "Unknown [?]";
					break;
				case 1:
					ip = "Server 1 [H1]";
					break;
				case 2:
					ip = "Server 2 [O1]";
					break;
				case 3:
					ip = "Server 3 [O2]";
					break;
				case 4:
					ip = "Server 4 [OP*]";
					break;
				case 5:
					ip = "Server 5 [OT*]";
					break;
				default:
					ip = "Unknown [?]";
					break;
			}
			port = 4001;
    	}
    	else {
    		ip = "? [?]";
    	}
    	// A zero port or an empty ip leaves the text already in the layout.
    	if (port!=0) {
    		mTVport.setText(String.valueOf(port));
    	}
    	if (ip!=null && ip.equalsIgnoreCase("")==false) {
    		mTVip.setText(ip);
    	}
    }
    
    /**
     * Este método gestiona los distintos mensajes que llegan al hilo principal de la UI
     * @param msg Es el mensaje que ha llegado
     */
	private void handleMessage (Message msg) {
		
		switch (msg.what) {
		// Shows the alert with whatever title and message were set last.
		case 0: // mostramos la alerta tal como esté
			if (isFinishing() == false)
				mAlertBox.show();
			break;
		case 1: // ha habido un error en la respuesta de comando al módulo
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			// The alert is not shown once the activity is finishing, so no dialog is attached to a
			// closing window.
			if (isFinishing() == false)
				mAlertBox.show();
			break;
		case 2: // no se ha podido conectar con el módulo
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			if (isFinishing() == false)
				mAlertBox.show();
			break;
		case 14:
			int intFirmware = 0;
			try {
				// Only the digits are kept, so "v190515" gives 190515. No digits, too many digits
				// for an int, or a null firmware throws. In that case intFirmware stays 0 and
				// nothing is saved to preferences.
				intFirmware = Integer.valueOf(mFirmware.replaceAll("\\D+",""));
				// Y lo guardamos en SharedPreferences
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("firmwVersion", intFirmware);
				editor.commit();
			}
			catch (Exception e) {

			}
			// Mostramos un aviso si el firmware es anterior a la versión mínima
			if (intFirmware < 190515) {
				// Unparseable firmware counts as 0, so it also gets the toast and the red "(!)"
				// mark.
				showAuthToast("\n\n" + getApplicationContext().getResources().getString(R.string.nt_reset_title_ovh_update) + "\n\n");
				mTVfirmware.setText(mFirmware + "(!)");
				mTVfirmware.setTextColor(Color.RED);
			}
			else {
				mTVfirmware.setText(mFirmware);
			}

			// The installation id is shown as the second and fourth response fields joined by "/".
			mTVinstId.setText(mIdaIdb + "/" + mIdu);
			mTVidu.setText(mIdu);
			break;
		default:
		}
	}
	
	// Manejador estático que referencia la actividad mediante WeakReference para evitar fugas de memoria
		static class IncomingHandler extends Handler {
			
		    private final WeakReference<HelpActivity> mActivity;

		    IncomingHandler(HelpActivity activity) {
		    	mActivity = new WeakReference<HelpActivity>(activity);
		    }
		    @Override
		    public void handleMessage(Message msg) {
		    	// Once the activity has been collected, pending messages are dropped.
		    	HelpActivity activity = mActivity.get();
		    	if (activity != null) {
		    		activity.handleMessage(msg); // llamada al método propio de tratamiento de mensaje
		    	}
		    }
	}

	/**
	 * Muestra un aviso en el centro de la pantalla usando un toast
	 * @param msg Es el mensaje que se ha de mostrar
	 */
	private void showAuthToast(String msg) {

		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
