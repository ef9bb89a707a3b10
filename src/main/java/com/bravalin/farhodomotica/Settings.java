/*
 * Settings menu with three buttons that open the communications, passwords and notifications
 * screens. The password and notification buttons do nothing when the application reports a wrong
 * installation, while communications stays reachable. As in the other screens, resuming after the
 * app was in the background restarts the task from MainActivity.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/*
 * Pantalla de configuración: comunicaciones, contraseñas y notificaciones
 */


public class Settings extends Activity  {

	private BravalinApplication mApplication = null;
	private Button mBcomm;
	private Button mBpasswords;
	private Button mBnotifications;

	private AlertDialog.Builder mAlertBox;
	private static final String LOG_TAG = "Settings";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // is applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.settings);		
		createAlertBox();
		mApplication = (BravalinApplication)getApplication();

    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(R.string.configuration_title);
		mBcomm = (Button) findViewById(R.id.b_settings_comm);
		mBpasswords = (Button) findViewById(R.id.b_settinsg_pwd);
		mBnotifications= (Button) findViewById(R.id.b_settings_notif);
		setButtonsActions();
		
	}
	
	protected void onResume(){
		super.onResume();
		if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mainIntent.getComponent()));
		}
	}
	
	private void createAlertBox(){
        mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
	    mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
		    	return;
	        }
	    });
	 }
	
	private void setButtonsActions(){

		// Boton cambiar config. comunicación
		mBcomm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent(Settings.this, SettingsCommunications.class);
				startActivity(i); 				

			}
		});
		
		//Boton cambiar config. passwords
		mBpasswords.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The check runs on each click, so the button works again once the installation
				// state changes.
				if(mApplication.isWrongInstallation()){				
					return;
				}
				Intent i=new Intent(Settings.this, SettingsPasswords.class);
				startActivity(i); 				
			}
		});
		
		//Boton cambiar config. notificaciones
		mBnotifications.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mApplication.isWrongInstallation()){				
					return;
				}
				Intent i=new Intent(Settings.this, SettingsNotifications.class);
				startActivity(i); 				
			}
		});
	}


	
}
