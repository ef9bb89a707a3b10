package com.bravalin.farhodomotica;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.bravalin.farhodomotica.comms.NMSConnection;
import com.bravalin.farhodomotica.utils.Prefs;

import java.util.Locale;

/**
 * Clase que realiza el registro del dispositivo en el servidor de push propio de la plataforma
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "FCM_MyInstanceIDLS";
    /**
     * Called when Firebase issues a new token. The token is forwarded to the platform's push
     * server.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // TODO: Registro por si solo en el servidor

        sendRefreshedTokenToServer(refreshedToken);

    }

    /**
     * Removes the old token from the server and registers the new one.
     *
     * @param token The new token.
     */
    private void sendRefreshedTokenToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The connection is built with the device id kept in Prefs.
        NMSConnection nms = new NMSConnection(Prefs.getIdu(this));

        Locale lang = Resources.getSystem().getConfiguration().locale;

        //if there is an old token, send delete
        String oldTokenOnSuccessDeleteToken=sharedPreferences.getString("", "");
        boolean sent=sharedPreferences.getBoolean("sentTokenToServer", false);

        // An old token is deleted only if it is longer than 10 characters and differs from the new
        // one. A null reply means no connection, so the method stops and waits for the next
        // refresh.
        if(oldTokenOnSuccessDeleteToken.length()>10 && !token.equals(oldTokenOnSuccessDeleteToken)){
            String resp2 = nms.sendtoNMSandRcvResp("DAT,BRAVALIN/",oldTokenOnSuccessDeleteToken);
            if(resp2==null) { //couldn't connect, try later
                return;
            }
        }

        //Store the new token for the next borrado (on success deleting)
        sharedPreferences
                .edit()
                .putString("",token)
                .apply();

        //this token has not been seen, delete on success, until is correctly registered
        sharedPreferences
                .edit()
                .putString("", "")
                .apply();


        // Registration goes ahead only when "sentTokenToServer" is true. It defaults to false.
        if(!sent){
            return;
        }
        // The message reads "AAT,BRAVALIN,<locale>,<token>/". The Locale prints like "es_ES".
        String resp = nms.sendtoNMSandRcvResp("AAT,BRAVALIN," + lang + "," + token + "/", token);

        // Only a reply containing "AAT_OK" counts as registered.
        if (resp != null && resp.indexOf("AAT_OK") > -1) {
            sharedPreferences
                    .edit()
                    .putString("", token)
                    .apply();
        }

    }
}
