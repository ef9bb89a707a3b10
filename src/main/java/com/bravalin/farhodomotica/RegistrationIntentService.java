/*
 * Obtains the Firebase messaging token on the service's worker thread, sends it with the device
 * locale to the NMS server, and records in default shared preferences whether the server accepted
 * it. onHandleIntent clears the sent flag before trying, and a local "registrationComplete"
 * broadcast goes out whether registration succeeded or failed.
 */
package com.bravalin.farhodomotica;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.bravalin.farhodomotica.comms.NMSConnection;
import com.bravalin.farhodomotica.utils.Prefs;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "FCM_RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Resetting the flag first means a failure partway through leaves it false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            String token = FirebaseInstanceId.getInstance().getToken();
            sharedPreferences.edit().putString("", token).apply();
            sharedPreferences.edit().putString("", "").apply();
            // Any exception from the token lookup or the server call is caught below and leaves
            // the flag false.
            sendRegistrationToServer(token);
        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Fields are comma-separated and the message ends with a slash; with locale en_US and
        // token abc it ends in ",en_US,abc/".
        String installMsg = "AAT,BRAVALIN," + Resources.getSystem().getConfiguration().locale + "," + token + "/";
        NMSConnection mNmsInsstall = new NMSConnection(Prefs.getIdu(RegistrationIntentService.this));
        String response = mNmsInsstall.sendtoNMSandRcvResp(installMsg,token);
        // Only a reply containing AAT_OK marks the token as sent; any other reply leaves the flag
        // false.
        if (response.indexOf("AAT_OK") > -1) {
            sharedPreferences.edit().putString("", token).apply();
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } else if (response == null) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        } else {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
