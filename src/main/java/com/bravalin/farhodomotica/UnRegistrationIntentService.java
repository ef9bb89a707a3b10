/*
 * Removes the stored push token from the server in a background intent. It reads the token from
 * the default shared preferences and sends it through an NMSConnection built from Prefs.getIdu.
 * When a reply comes back, it blanks the stored token values and clears the sent-to-server flag.
 * Whatever the outcome, it then broadcasts REGISTRATION_COMPLETE locally so that listeners can
 * react.
 */
package com.bravalin.farhodomotica;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravalin.farhodomotica.comms.NMSConnection;
import com.bravalin.farhodomotica.utils.Prefs;

/**
 * This service is used to remove the stored push token from the NMS server.
 */
public class UnRegistrationIntentService extends IntentService {
	
	private static final String TAG = "FCM_UnRegIntentService";

	public UnRegistrationIntentService() {
		super(TAG);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Intent registrationComplete = null;
		
		try {
			// Preferences are reset only when the server answers; a null reply or any exception
			// leaves them unchanged, and the broadcast below is still sent.
			if (deleteRegistrationFromServer(sharedPreferences.getString(bravalinGCMPreferences.TOKEN_VALUE,""))) {
				sharedPreferences.edit().putString(bravalinGCMPreferences.TOKEN_VALUE,"").apply();
				sharedPreferences.edit().putString(bravalinGCMPreferences.LAST_STORED_TOKEN,"").apply();
				sharedPreferences.edit().putBoolean(bravalinGCMPreferences.SENT_TOKEN_TO_SERVER,false).apply();
			}
		} catch (Exception e) { }
		
		// Notify listeners that the process has completed
		registrationComplete = new Intent(bravalinGCMPreferences.REGISTRATION_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
	
	
	private boolean deleteRegistrationFromServer(String Token) {
				
		NMSConnection con;
		String RxData;
	
		
		con = new NMSConnection(Prefs.getIdu(this));
				
		// Any non-null reply counts as success; its content is not inspected.
		RxData = con.sendtoNMSandRcvResp("DAT,BRAVALIN/", Token);
		if (RxData != null) {				
			return true;
		}		
		return false;
	}

}
