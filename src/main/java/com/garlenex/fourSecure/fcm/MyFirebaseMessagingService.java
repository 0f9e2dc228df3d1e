/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is handed to
 * CloudMessageManager, and each data message becomes a system notification, a doorbell screen, or
 * nothing. onMessageReceived logs the message metadata and passes non-empty data payloads to
 * sendNotification. That method reads string fields from the data map, parses the numeric cid_type
 * and cid, builds the notification, picks its sound from cid_type, and then decides whether to
 * post it. The current flavor from FlavorFactory controls the alarm sound and whether
 * notifications are held back while the app is in the foreground.
 */
package com.garlenex.fourSecure.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;

import com.garlenex.fourSecure.MainActivity;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.gcm.IncomingDoorbellActivity;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.login.LoginActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Category value that marks a video doorbell push. sendNotification compares it with equals
     * when choosing the tap target, and with contains when deciding on the doorbell screen and on
     * posting.
     */
    public static final String PUSH_TYPE_DOORDELL = "VDP";
    public static final String PUSH_TYPE_NOTIFICATION = "NOTIFICATION";
    public static final int NOTIFICATION_ID = 1;
    /**
     * Fetched afresh at the start of each sendNotification call, so it is null until the first
     * data message arrives.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onNewToken(String s) {
        LogUtils.INSTANCE.d("climax.4secure", "[FCM] Refreshed token: " + s);
        // The refreshed registration token is only stored in the CloudMessageManager singleton
        // here; this method sends nothing.
        CloudMessageManager.getInstance().setRegistrationID(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Messages with an empty data map are dropped here. Every field sendNotification reads
        // comes from getData(), so a payload without data produces no notification.
        if (!message.getData().isEmpty()) {
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] Send time:" + message.getSentTime());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] ttl:" + message.getTtl());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] messageID:" + message.getMessageId());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] Priority:" + message.getPriority());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] from:" + message.getFrom());
            LogUtils.INSTANCE.d("climax.4secure", "[FCM] Message data payload: " + message.getData());

            sendNotification(message);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message received.
     */
    private void sendNotification(RemoteMessage message) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Map<String, String> data = message.getData();
        String title = data.get("title");

        String category = data.get("category");
        // A missing or empty category falls back to NOTIFICATION, so the later equals and contains
        // calls never see null.
        if (category == null || category.equals("")) {
            category = PUSH_TYPE_NOTIFICATION;
        }

        String messageId = message.getMessageId();
        String area = data.get("area");
        String zone = data.get("zone");

        String msg = data.get("message");
        String device_name = data.get("device_name");

        String user_id = data.get("user_id");
        String mac = data.get("mac");
        String img_url = data.get("img_url");

        int cid_type = -1; // enum ppapi_msg_notification_resource, low, normal, high
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text.
        // A missing or bad cid_type therefore keeps -1, which the sound switch treats as its
        // default case.
        try {
            cid_type = Integer.parseInt(data.get("cid_type"));
        } catch (NumberFormatException e) {
        }

        int cid_code = 0;
        // A missing or unparseable cid keeps 0, which never matches the early-return check below.
        try {
            cid_code = Integer.parseInt(data.get("cid"));
        } catch (NumberFormatException e) {
        }

        LogUtils.INSTANCE.d("climax.4secure", "[FCM] title=" + title + ",msg=" + msg + ",cid_type=" + cid_type + ",cid=" + cid_code);

        // This check runs before any channel or builder is created. A cid of 1792 produces no
        // notification and no doorbell screen; IncomingDoorbellActivity is only told through its
        // static alreadyAnswered call.
        if (cid_code == 1792) {
            IncomingDoorbellActivity.alreadyAnswered();
            return;   // Disable notification when doorbell is answered by other phone.
        }

        Notification.Builder builder = new Notification.Builder(this);
        // Android 8.0 (API 26) requires notification channels. Both channels are created on every
        // message; recreating a channel with an existing ID leaves the sound and importance it was
        // first given.
        if (android.os.Build.VERSION.SDK_INT >= 26) {

            // sound
            NotificationChannel channel01 = new NotificationChannel("my_channel_01", getResources().getString(R.string.v2_cid_1753), NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel channelAlarm = new NotificationChannel("my_channel_alarm", getResources().getString(R.string.v2_alarm), NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes attributes =
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED | 0x4)
                            .build();

            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alertring);
            // Only the alarm channel gets the custom alertring sound, while my_channel_01 keeps
            // the system default. On API 26+ the channel's sound is what plays, not note.sound.
            channelAlarm.setSound(sound, attributes);

            mNotificationManager.createNotificationChannel(channel01);
            mNotificationManager.createNotificationChannel(channelAlarm);

            // By default, tapping the notification restarts the app at the login screen in a fresh
            // task; doorbell pushes replace this target further down.
            Intent intent = LoginActivity.Companion.newIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setColor(getResources().getColor(R.color.colorNotificationSmallIcon))
                    .setSmallIcon(R.drawable.icon_notification_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title).setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setChannelId("my_channel_01")
                    .setContentText(msg)
                    .setContentIntent(contentIntent);
        } else {

            // The pre-API-26 builder has the same content and login target but no channel ID.
            Intent intent = LoginActivity.Companion.newIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setColor(getResources().getColor(R.color.colorNotificationSmallIcon))
                    .setSmallIcon(R.drawable.icon_notification_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title).setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setContentIntent(contentIntent);
        }


        // This is an exact match on VDP only. A category that merely contains VDP keeps the login
        // target here but still counts as a doorbell in the checks below.
        if (category.equals(PUSH_TYPE_DOORDELL)) {
            Intent intent = MainActivity.Companion.newIntentForNotificationReceived(this);
            intent.putExtra("push_title", title);
            intent.putExtra("area", area);
            intent.putExtra("zone", zone);
            intent.putExtra("category", category);
            intent.putExtra("google.message_id", messageId);
            intent.putExtra("device_name", device_name);
            intent.putExtra("user_id", user_id);
            // Request code 0 with FLAG_UPDATE_CURRENT gives one pending intent per target
            // activity. Extras from the newest message overwrite those of any earlier notification
            // that is still shown.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }


        // The notification is built before the sound switch so the switch can edit its public
        // sound and defaults fields directly.
        Notification note = builder.build();
        note.flags |= Notification.FLAG_AUTO_CANCEL; // dismiss the notification when it is tapped
        // cid_type picks the sound. A value of 1 uses the alarm sound or the system default,
        // depending on the flavor. A value of 2 plays the doorbell sound only for VDP. Anything
        // else, including the -1 fallback, uses the default sound.
        switch (cid_type) {
            case 1:     // High
                if (FlavorFactory.getFlavorInstance().isUsingAlarmNotifySound()) {
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        // On API 26+ the sound comes from the channel, so the note is rebuilt on
                        // the alarm channel. The auto-cancel flag must then be set again on the
                        // new object.
                        builder.setChannelId("my_channel_alarm");
                        note = builder.build();
                        note.flags |= Notification.FLAG_AUTO_CANCEL;
                    }
                    note.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alertring);
                } else {
                    note.defaults |= Notification.DEFAULT_SOUND;
                }
                break;
            case 2:     // Normal
                // A normal-priority message outside the VDP category gets no sound or vibration
                // flags at all.
                if (category.equals(PUSH_TYPE_DOORDELL)) {
                    note.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_doorbell);
                    note.defaults |= Notification.DEFAULT_VIBRATE;
                }
                break;
            default:     // low
                note.defaults |= Notification.DEFAULT_SOUND;
                break;
        }

        // Set ID of notification
        int notifyID = (int) System.currentTimeMillis();

        // Show the incoming doorbell screen
        if (cid_type == 2 && category.contains(PUSH_TYPE_DOORDELL)) {
            // Only cid_type 2 with a category containing VDP launches the doorbell activity.
            // NEW_TASK is needed because a service has no activity task to start it in.
            Intent doorbellIntent = IncomingDoorbellActivity.newIntent(getApplicationContext());
            doorbellIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            doorbellIntent.putExtra("push_title", title);
            doorbellIntent.putExtra("area", area);
            doorbellIntent.putExtra("zone", zone);
            doorbellIntent.putExtra("category", category);
            doorbellIntent.putExtra("google.message_id", messageId);
            doorbellIntent.putExtra("device_name", device_name);
            doorbellIntent.putExtra("user_id", user_id);
            doorbellIntent.putExtra("mac", mac);
            // img_url is left out entirely when it is missing or empty, so the activity can test
            // for the extra's presence.
            if (img_url != null && !img_url.equals("")) {
                doorbellIntent.putExtra("img_url", img_url);
            }
            startActivity(doorbellIntent);
        }


        // In flavors that stop foreground notifications, doorbell messages are not posted, and
        // neither is any message that arrives while the app process is in the foreground.
        if (FlavorFactory.getFlavorInstance().isStopNotifyInForeground()) {

            // ***************************************** //
            // foreground show xml dialog, not push notification!
            // ***************************************** //
            if (category.contains(PUSH_TYPE_DOORDELL) || isAppOnForeground(getApplicationContext(), getApplicationContext().getPackageName())) {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    // Deletes the default channel on API 26+; sendNotification creates it again at
                    // the start of the next message.
                    mNotificationManager.deleteNotificationChannel("my_channel_01");
                }
                mNotificationManager.cancel(notifyID);
            } else {
                try {
                    // Issue the notification
                    mNotificationManager.notify(notifyID, note);
                } catch (SecurityException e) {
                    // Failures to post are logged and swallowed so the messaging callback returns
                    // normally.
                    Helper.logExecptionStackTrace(e);
                } catch (Exception ee) {
                    Helper.logExecptionStackTrace(ee);
                }
            }
        } else {
            // Doorbell is displayed as dialog, not notification.
            if (!category.contains(PUSH_TYPE_DOORDELL)) {
                // Without foreground suppression, only categories containing VDP are kept out of
                // the tray. They rely on the doorbell screen started above, which itself needs
                // cid_type 2.
                try {
                    // Issue the notification
                    mNotificationManager.notify(notifyID, note);
                } catch (SecurityException e) {
                    Helper.logExecptionStackTrace(e);
                } catch (Exception ee) {
                    Helper.logExecptionStackTrace(ee);
                }
            }
        }
    }

    /**
     * Checks whether a process named exactly appPackageName has IMPORTANCE_FOREGROUND. A null
     * process list counts as background, and a process named with a suffix such as package:remote
     * does not match.
     */
    private boolean isAppOnForeground(Context context, String appPackageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(appPackageName)) {
                return true;
            }
        }
        return false;
    }
}
