/*
 * Receives geofence transition broadcasts and turns enter and exit events into a notification. The
 * notification shows the current time in the user's chosen date format and the request ID of the
 * first triggering geofence. An event with an error, or any other transition type, produces
 * nothing. sendNotification builds a channel notification on Android 8.0 and later, or a compat
 * notification before that, each with a new ID taken from the clock.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeoFencingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An errored event posts no notification; its code is read and nothing else is done with
        // it.
        if (event.hasError()) {
            int errorCode = event.getErrorCode();
        } else {
            // The stored user info must be loaded when a broadcast arrives, since its date format
            // is read here.
            String currentTime = getCurrentTimeByFormat(GlobalInfo.INSTANCE.getSUserInfo().mDateFormat);

            int transition = event.getGeofenceTransition();
            if (Geofence.GEOFENCE_TRANSITION_ENTER == transition) {
                // Only the first triggering geofence is named, even when several fired in the same
                // event.
                String name = event.getTriggeringGeofences().get(0).getRequestId();
                sendNotification(context, String.format("%s\n%s %s",
                        currentTime,
                        context.getString(R.string.v2_mg_geo_enter),
                        name), true);
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {
                String name = event.getTriggeringGeofences().get(0).getRequestId();
                sendNotification(context, String.format("%s\n%s %s",
                        currentTime,
                        context.getString(R.string.v2_mg_geo_exit),
                        name), true);
            }
        }
    }

    /**
     * Maps the stored setting to a pattern: 0 gives "yyyy/MM/dd HH:mm:ss", 1 gives "dd/MM/yyyy
     * HH:mm:ss" and 2 gives "MM/dd/yyyy HH:mm:ss". For -1 or any other value, such as 5, the
     * year-first default is kept.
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

        // This is the current moment, formatted in the device's default time zone.
        Date currentTime = cal.getTime();

        return dateFormatter.format(currentTime);
    }

    public void sendNotification(Context context, String notificationDetails, Boolean sound) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast keeps the low 32 bits of the millisecond clock, so the ID may be negative. Two
        // calls in the same millisecond share an ID, and the second notification replaces the
        // first.
        int notificationID = (int) System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel ID is used by GeofenceTransitionsIntentService, so both post to one
            // channel.
            Notification.Builder builder = new Notification.Builder(context, "my_channel_02")
                    .setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new Notification.BigTextStyle().bigText(notificationDetails))
                    .setChannelId("my_channel_02")
                    .setContentText(notificationDetails);

            // Creating a channel that already exists only updates its name. Sound, vibration,
            // lights and importance stay as they were when the channel was first created.
            NotificationChannel channel = new NotificationChannel("my_channel_02", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            if (sound) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"), att);
                channel.setLightColor(Color.RED);
                // The pattern means start at once, vibrate 1000 ms, pause 500 ms, then vibrate
                // 1000 ms.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(true);
            }
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(notificationID, builder.build());
        } else {
            // This branch has no channel and no large icon, uses a different small icon, and asks
            // for default priority. Sound and vibration are set on the notification itself
            // instead.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.incoming_call_app_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationDetails))
                    .setContentText(notificationDetails)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (sound) {
                mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"));
                mBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
            }

            notificationManager.notify(notificationID, mBuilder.build());
        }
    }
}
