/*
 * Handles geofence transition intents on the service's worker thread. For enter and exit events it
 * posts a notification with the formatted current time and the first triggering geofence's request
 * ID. Errored events are logged with their code and produce nothing else. The notification and
 * time formatting work the same way as in GeoFencingReceiver, and both use channel ID
 * my_channel_02. The connection callbacks required by the implemented interfaces have empty
 * bodies.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeofenceTransitionsIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * This tag is used for the Location Services error log below.
     */
    private String TAG = "GeofenceTransitionsIntentService";


    public GeofenceTransitionsIntentService() {
        // The name given to IntentService is used for its worker thread.
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    public void sendNotification(String notificationDetails, Boolean sound) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast keeps the low 32 bits of the millisecond clock, so the IDs vary per call. Two
        // notifications in the same millisecond share an ID, and the later one replaces the
        // earlier.
        int notificationID = (int) System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this, "my_channel_02")
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle().bigText(notificationDetails))
                    .setChannelId("my_channel_02")
                    .setContentText(notificationDetails);

            // When this channel already exists, only its name is updated. Its sound, vibration and
            // importance keep their first values.
            NotificationChannel channel = new NotificationChannel("my_channel_02", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            if (sound) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"), att);
                channel.setLightColor(Color.RED);
                // The pattern means no delay, 1000 ms on, 500 ms off, then 1000 ms on.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(true);
            }
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(notificationID, builder.build());
        } else {
            // Before Android 8.0 there are no channels, so sound and vibration go on the
            // notification itself, with default priority and no large icon.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationDetails))
                    .setContentText(notificationDetails)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (sound) {
                mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131689472"));
                mBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
            }

            notificationManager.notify(notificationID, mBuilder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            int errorCode = event.getErrorCode();
            Log.e(TAG, "Location Services error: " + errorCode);
        } else {
            // The stored user info must be present when an intent arrives, because its date format
            // is read here.
            String currentTime = getCurrentTimeByFormat(GlobalInfo.INSTANCE.getSUserInfo().mDateFormat);

            int transition = event.getGeofenceTransition();
            if (Geofence.GEOFENCE_TRANSITION_ENTER == transition) {
                // Only the first triggering geofence is named, even if several crossed at once.
                String name = event.getTriggeringGeofences().get(0).getRequestId();
                sendNotification(String.format("%s\n%s %s",
                        currentTime,
                        getString(R.string.v2_mg_geo_enter),
                        name), true);
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {
                String name = event.getTriggeringGeofences().get(0).getRequestId();
                sendNotification(String.format("%s\n%s %s",
                        currentTime,
                        getString(R.string.v2_mg_geo_exit),
                        name), true);
            }
        }
    }

    /**
     * onHandleIntent runs off the main thread, so the toast is posted to the main looper, where
     * toasts can be shown.
     */
    private void showToast(Context context, int resource) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(resource), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This and the next two callbacks are required by the implemented interfaces and have empty
     * bodies.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * 0 gives year-first, 1 gives day-first and 2 gives month-first, each with "HH:mm:ss". -1 or
     * any other value, for example 3, keeps the year-first default.
     */
    private String getCurrentTimeByFormat(int dateFormat) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        if (dateFormat != -1) {
            switch (dateFormat) {
                case 0:
                    dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    break;
                case 1:
                    dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    break;
                case 2:
                    dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                    break;
            }
        }

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        Date currentTime = cal.getTime();

        return dateFormatter.format(currentTime);
    }
}
