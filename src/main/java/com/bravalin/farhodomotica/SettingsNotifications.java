/*
 * Screen that turns push notifications on or off and clears shown notifications behind a password.
 * The toggle runs a background task that reads the "sentTokenToServer" preference and starts
 * either the unregistration or the registration service. A local receiver for
 * "registrationComplete" then calls updateUI, which redraws the toggle from that preference.
 * flag_changingNotif links the task to updateUI so a result toast appears only after a user
 * toggle. The options menu reads the installation password from the database, asks for it, and on
 * a match shows a confirm dialog that cancels every notification and resets the alert flag.
 */
package com.bravalin.farhodomotica;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.bravalin.farhodomotica.utils.Prefs;

public class SettingsNotifications extends Activity {

	private BravalinApplication mApplication=null;
	
	private static final String LOG_TAG="FCM_SettingsNotif";
	
	//GCM
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Cached copy of the "sentTokenToServer" preference, refreshed by updateEstadoNotificaciones
	 * before each read.
	 */
	private boolean NotificacionesActivas=false;
	private ToggleButton toggleNotifications;
    private ProgressBar mRegistrationProgressBar;
	
	/**
	 * Request code handed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST=9000;
	
	/**
	 * Set in onPreExecute and cleared by updateUI once it has shown the result toast, so opening
	 * or resuming the screen shows no toast.
	 */
	boolean flag_changingNotif=false;
	
    private AlertDialog.Builder mClearNotifsDialog;
    AlertDialog.Builder mPasswordDialog;
    /**
     * Compared with the typed text when the password dialog's accept button is pressed.
     */
    private String mClearNotifPwd;
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_notifications);		
		
		mApplication=(BravalinApplication) getApplication();
		
		// The clear dialog builder must exist before any menu action, because the password
		// dialog's accept button shows it.
		createDialogs();
		
		//Obtener y actualizar el estado del push
		toggleNotifications =(ToggleButton) findViewById(R.id.tb_notifications);
		updateEstadoNotificaciones();

        mRegistrationProgressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);
        mRegistrationBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	updateUI();
            }
        };

    	toggleNotifications.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new toggleNotifsAsyncTask().execute();
			}
		});
    	
    	// The flag is still false here, so this only sets the toggle from stored state and shows
    	// no toast; if the preference key is absent, the toggle keeps its layout default.
    	updateUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
        		new IntentFilter("registrationComplete"));
		
		// When the app comes back from the background, the task is restarted at MainActivity,
		// replacing this screen.
		if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent =new Intent(getApplicationContext(),MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent.getComponent()));		        
		}
	}
		
	@Override
	protected void onPause() {
		//unregister de BroadcastReceiver to stop receiving intents
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
	    super.onPause();
	}
	
	private void updateEstadoNotificaciones(){
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
		NotificacionesActivas=sharedPreferences.getBoolean("sentTokenToServer", false);
	}
	
    /**
     * Example: after a toggle, if the key is stored as true, the toggle is checked and the send
     * message toast shows. If the key is stored as false, the toggle is unchecked and the
     * deactivate toast shows. If the key is absent, the toggle is left as is and the deactivate
     * toast still shows.
     */
    private void updateUI(){
    	
    	mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
    	toggleNotifications.setEnabled(true);
    	
    	SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(this);
        // contains tells "never stored" apart from "stored as false", which getBoolean alone
        // cannot do.
        boolean reg=sharedPreferences.contains("sentTokenToServer");
        
        if(reg){
    		updateEstadoNotificaciones();
    		
    		if(NotificacionesActivas){
    			toggleNotifications.setChecked(true);
    			if(flag_changingNotif)
    				Toast.makeText(getApplicationContext(), R.string.gcm_send_message, Toast.LENGTH_LONG).show();
    		}else{
    			toggleNotifications.setChecked(false);
				if(flag_changingNotif)
					Toast.makeText(getApplicationContext(), R.string.notif_deactivate_title, Toast.LENGTH_LONG).show();
    		}
    		
    		flag_changingNotif=false;
        }else{
        	if(flag_changingNotif){Toast.makeText(getApplicationContext(), R.string.notif_deactivate_title, Toast.LENGTH_LONG).show();flag_changingNotif=false;}
        }
    }

	/**
	 * Returns true only when Play services report SUCCESS. A resolvable error shows the system
	 * dialog on the UI thread, and any other error closes the screen. Both of these return false,
	 * so no registration service starts.
	 */
	private boolean checkPlayServices(){
	    GoogleApiAvailability apiAvailability=GoogleApiAvailability.getInstance();
	    int resultCode=apiAvailability.isGooglePlayServicesAvailable(this);
	    if(resultCode != ConnectionResult.SUCCESS){
	        if(apiAvailability.isUserResolvableError(resultCode)){
	            // Called from the background task: the dialog is shown on the UI thread
	            runOnUiThread(new Runnable(){
	            	public void run(){
	            		apiAvailability.getErrorDialog(SettingsNotifications.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            	}
	            });
	        } else {
	        	finish();
	        }
	        return false;
	    }
	    return true;
	}

	/**
	 * onPreExecute runs on the UI thread and locks the toggle. doInBackground picks a service from
	 * the current stored state. The result is always null.
	 */
	private class toggleNotifsAsyncTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);    		
    		toggleNotifications.setEnabled(false);
    		flag_changingNotif=true;
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			updateEstadoNotificaciones();
			
			// If notifications are active, the task unregisters. Otherwise it registers, but only
			// after the Play services check passes. If that check fails, nothing starts and the
			// toggle stays disabled until some later updateUI call.
			if(NotificacionesActivas){
				Intent intent =new Intent(SettingsNotifications.this, UnRegistrationIntentService.class);
				startService(intent);
				
	    	    LocalBroadcastManager.getInstance(SettingsNotifications.this).registerReceiver(mRegistrationBroadcastReceiver, 
	    	    		new IntentFilter("registrationComplete"));   
			}else{
			    if(checkPlayServices()){
			        Intent intent =new Intent(SettingsNotifications.this, RegistrationIntentService.class);
			        startService(intent);
			        
			        LocalBroadcastManager.getInstance(SettingsNotifications.this).registerReceiver(mRegistrationBroadcastReceiver, 
			        		new IntentFilter("registrationComplete"));
			    }
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Only the bar is hidden here; the toggle is re-enabled by updateUI when the broadcast
			// arrives.
			mRegistrationProgressBar.setVisibility(ProgressBar.INVISIBLE);
			
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onStart(){		
	    super.onStart();
	}
	
	@Override
	public void onStop(){		
		super.onStop();	
	}

	// Menu de opciones
	@SuppressLint("InflateParams")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
	    inflater.inflate(R.menu.clearnotifs_menu,menu);
	    return true;
	}

	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_clear_notifs:
			// Read again on every selection, so a password changed in the database takes effect at
			// once.
			mClearNotifPwd=getInstallationPassword();
			askForPassword(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
		
	@SuppressLint("InflateParams")
	private void askForPassword(boolean configPassword){
		final EditText editText=new EditText(this);
		
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());        	
		
		mPasswordDialog=new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mPasswordDialog.setCancelable(false);
		
		if(configPassword)	
			mPasswordDialog.setTitle(R.string.config_pwd);
		else			
			mPasswordDialog.setTitle(R.string.wrong_pwd);
                		
		mPasswordDialog.setView(editText);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox,new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});			
		mPasswordDialog.setPositiveButton(R.string.accept,new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//Ocultar teclado
				((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getApplicationWindowToken(), 2);
				
				// This is an exact, case-sensitive match; any difference leaves the clear dialog
				// unshown.
				if(editText.getText().toString().compareTo(mClearNotifPwd)==0){
					try{mClearNotifsDialog.show();}
					catch (WindowManager.BadTokenException e){Log.e(LOG_TAG,"BadTokenException: "+e.getMessage());}
				}
			}
		});
		
		// BadTokenException is raised when the activity's window is no longer valid; it is logged
		// instead of crashing.
		try{mPasswordDialog.show();}
		catch (WindowManager.BadTokenException e){Log.e(LOG_TAG,"BadTokenException: "+e.getMessage());}
	}
	
	private void createDialogs(){
		mClearNotifsDialog=new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mClearNotifsDialog.setTitle(R.string.clear_notifs);
		mClearNotifsDialog.setMessage(R.string.clear_notifs_msg);
		
		mClearNotifsDialog.setNegativeButton(R.string.cancel_alertbox,new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		mClearNotifsDialog.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Se quitan las notificaciones mostradas y la marca de alerta recibida
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
				// commit writes the flag synchronously before the dialog closes.
				Prefs.get(SettingsNotifications.this).edit().putBoolean("alertRaisedFlag", false).commit();
			}
		});
	}
	
	@SuppressLint("Recycle")
	@SuppressWarnings("deprecation")
	private String getInstallationPassword(){
		Cursor c=null;
		
		SQLiteDatabase db=mApplication.getDb();
		
		try{
			c=db.query("General", new String[] { "instalationPassword" }, null, null, null, null, null);
			
			if(c.moveToFirst()){
				String pass=c.getString(0);
				if(pass==null)pass="bravalin";
				return pass;
			}
			
		}catch(Exception e){e.printStackTrace();finish();}
		finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
		return null;
	}
}
