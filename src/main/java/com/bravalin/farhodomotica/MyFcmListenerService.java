package com.bravalin.farhodomotica;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravalin.farhodomotica.utils.Prefs;

import java.util.Map;

/**
 * Clase que comunica el servicio propio de la plataforma con la real, y decodifica el mensaje que llega al dispositivo
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCM_MyFcmListenerServ";

      private BravalinApplication mApplication = null;
    
    /**
     * El mensaje consta de 3 campos
     * contenido: Texto para el mensaje
     * sensor: Id del tipo de sensor
     * zona: id de la zona donde se ha producido el evento
     *
     * @param m El mensaje recibido
     */
    @Override
    public void onMessageReceived(RemoteMessage m) {
        m.getFrom();

        // The payload keys are "contenido" (text), "sensor" and "zona". A missing key yields null.
        final Map<String, String> data = m.getData();

        mApplication = (BravalinApplication) getApplication();

        // Extraccion de los datos del mensaje
        String message = data.get("contenido");
        String originalText = data.get("contenido");
        String zoneId = data.get("zona");
        // Sensor codes 225, 226 and 227 replace the server text with a localized string. Calling
        // equals on the literal makes a missing sensor simply fall through.
        if ("225".equals(data.get("sensor"))) {
            message = getString(R.string.gcmalert_viento);
        } else if ("226".equals(data.get("sensor"))) {
            message = getString(R.string.gcmalert_sol);
        } else if ("227".equals(data.get("sensor"))) {
            message = getString(R.string.gcmalert_no_sol);
        }


        //Recogemos todas las zonas de sensores, sensores y cámaras de la base de datos
        mApplication.getDbHelper().getSensors();
        // The sensor and camera lists are refreshed from the database before notifying.
        mApplication.getDbHelper().getAllCameras();

        // Generacion de la notificacion para el usuario
        sendNotification(originalText,message);
    }
    

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param originalText Original text of the received message.
     * @param message Text shown in the notification.
     */
    private void sendNotification(String originalText, String message) {
        Intent myIntent = new Intent(this, MainActivity.class);

        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, myIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.app_name);// The user-visible name of the channel.
        // Oreo exige un canal en el que configurar las propiedades de la notificacion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id "0" must match the one given to the builder. Creating an existing channel
            // again does not change its importance.
            NotificationChannel mChannel = new NotificationChannel("0", name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = null;
        notificationBuilder = new NotificationCompat
                .Builder(this, "0")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(message)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // The stack builder object will contain an artificial back stack for the started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(myIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // This replaces the content intent set on the builder, so a tap opens MainActivity through
        // the stack builder's intent.
        notificationBuilder.setContentIntent(pi);
        // Fixed id 1: each new alert replaces the previous notification.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());

        // Marcar en las preferencias que se ha recibido una alerta por parte del servidor.
        SharedPreferences.Editor sp = Prefs.get(this).edit();
        sp.putBoolean("alertRaisedFlag", true);
        // commit writes the flag synchronously before the service goes on.
        sp.commit();
    }
}
