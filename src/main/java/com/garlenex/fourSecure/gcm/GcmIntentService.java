/*
 * Turns incoming GCM intents into a user notification and, for doorbell pushes, into a call
 * screen. onHandleIntent keeps only intents with non-empty extras and one of three known message
 * types, and passes them all to sendNotification. sendNotification reads the payload fields and
 * builds a notification that opens the login screen, or the main activity when the category is
 * exactly VDP. It picks a sound from cid_type and may launch the doorbell activity. It then posts
 * or suppresses the notification depending on a flavor setting, the category and whether the app
 * is in the foreground. On API 26+ the same notification is first shown through startForeground.
 */
package com.garlenex.fourSecure.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.garlenex.fourSecure.MainActivity;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.login.LoginActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {
    /**
     * Compared against the payload category: with equals when choosing the tap target, and with
     * contains when launching the doorbell screen and deciding whether to post.
     */
    public static final String PUSH_TYPE_DOORDELL = "VDP";
    public static final String PUSH_TYPE_NOTIFICATION = "NOTIFICATION";
    /**
     * Used only for the startForeground notification on API 26+; posted notifications get a
     * time-based id instead.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Fetched again on every sendNotification call, so it is only valid after the first message.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // All three recognized types go to the same sendNotification call. Any other type, or
        // empty extras, results in no notification at all.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(extras);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String imgUrl = intent.getStringExtra("img_url");
                // Post notification of received message.
                sendNotification(extras);
                LogUtils.INSTANCE.i("climax.4secure", "[GCM] Received: " + extras.toString());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void sendNotification(Bundle bundle) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = bundle.getString("title");
        String category = bundle.getString("category");
        // Defaulting a missing or empty category means the later equals and contains calls never
        // run on null.
        if (category == null || category.equals("")) {
            category = PUSH_TYPE_NOTIFICATION;
        }
        String google_message_id = bundle.getString("google.message_id");
        String area = bundle.getString("area");
        String zone = bundle.getString("zone");
        String message = bundle.getString("message");
        String deviceName = bundle.getString("device_name");
        String userId = bundle.getString("user_id");
        String mac = bundle.getString("mac");
        String imgUrl = bundle.getString("img_url");
        // Only 1 and 2 select a sound below; -1 and every other value fall through to the default
        // sound.
        int cidType = -1;
        try {
            cidType = Integer.parseInt(bundle.getString("cid_type"));
        } catch (NumberFormatException e) {
            // missing or non-numeric cid_type keeps -1
        }

        LogUtils.INSTANCE.d("climax.4secure", "[GCM] title=" + title + ",msg=" + message + ",cid=" + cidType);

        Intent intent;
        PendingIntent contentIntent;
        Notification.Builder builder = new Notification.Builder(this);
        // Both branches set the same title, text, icons and tap intent. Only the API 26+ branch
        // creates the channel and attaches it. Creating a channel with an existing id is allowed,
        // so doing it per message does no harm.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            //channel= 推播頻道;
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = getResources().getString(R.string.v2_cid_1753);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(channel);
            // NEW_TASK with CLEAR_TASK makes a tap replace any existing task with a fresh login
            // screen.
            intent = LoginActivity.Companion.newIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent identity and
            // overwrites its extras. A tap on an older notification therefore resolves to the
            // newest intent.
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(R.drawable.icon_about);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setChannelId(CHANNEL_ID)
                    .setContentText(message)
                    .setContentIntent(contentIntent);
        } else {
            intent = LoginActivity.Companion.newIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(R.drawable.icon_about);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentText(message).setContentIntent(contentIntent);
        }

        // Exact match only: a VDP push opens the main activity with the doorbell details instead
        // of the login screen. mac and img_url are not passed here.
        if (category.equals(PUSH_TYPE_DOORDELL)) {
            intent = MainActivity.Companion.newIntentForNotificationReceived(this);
            intent.putExtra("push_title", title);
            intent.putExtra("area", area);
            intent.putExtra("zone", zone);
            intent.putExtra("category", category);
            intent.putExtra("google.message_id", google_message_id);
            intent.putExtra("device_name", deviceName);
            intent.putExtra("user_id", userId);

            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
        }

        Notification notification = builder.build();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags  |= Notification.FLAG_AUTO_CANCEL;
        // On API 26+ sound and vibration come from the channel, so the fields set in the switch
        // below only matter on older versions.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            startForeground(NOTIFICATION_ID, notification);
        }
        // For example, cid 2 with category VDP plays the doorbell sound and vibrates. cid 2 with
        // any other category adds nothing, not even the default sound. cid 1 plays the alert sound
        // whatever the category.
        switch (cidType){
            case 2 :
                if(category.equals(PUSH_TYPE_DOORDELL)) {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.doorbell);
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                break;
            case 1 :
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                break;
            default : notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // A millisecond timestamp cast to int keeps only the low 32 bits. Messages arriving in
        // different milliseconds get different ids and do not replace each other.
        int id = (int)System.currentTimeMillis();

        //關於 VDP 的
        if(cidType == 2
                &&  category.contains(PUSH_TYPE_DOORDELL)  ){
            intent = IncomingDoorbellActivity.newIntent(getApplicationContext());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("push_title", title);
            intent.putExtra("area", area);
            intent.putExtra("zone", zone);
            intent.putExtra("category", category);
            intent.putExtra("google.message_id", google_message_id);
            intent.putExtra("device_name", deviceName);
            intent.putExtra("mac", mac);
            intent.putExtra("user_id", userId);
            // img_url is added only when non-empty, so the receiver sees the key as absent instead
            // of empty.
            if(imgUrl != null && !imgUrl.equals(""))
                intent.putExtra("img_url", imgUrl);
            this.startActivity(intent);
        }

        // With the flavor flag set, doorbell pushes and any push while the app is in the
        // foreground are suppressed, and everything else is posted. Without the flag, every
        // non-doorbell push is posted. A doorbell push is then shown only through the activity
        // launched above.
        if(FlavorFactory.getFlavorInstance().isStopNotifyInForeground()){
        	if(category.contains(PUSH_TYPE_DOORDELL) || this.isAppOnForeground(getApplicationContext() , getApplicationContext().getPackageName() ) ){

        		if (android.os.Build.VERSION.SDK_INT >= 26) {
                    // The channel of a running foreground service can't be deleted, so the
                    // foreground notification posted above is taken down first.
                    stopForeground(true);
                    mNotificationManager.deleteNotificationChannel("my_channel_01");
                }
                mNotificationManager.cancel(id);
        	}else{
		        try {
		            // Failures to post are logged and swallowed, so the service finishes handling
		            // the intent normally.
		            mNotificationManager.notify(id, notification);
		        } catch (SecurityException e) {
		            Helper.logExecptionStackTrace(e);
		        } catch (Exception ex) {
		            Helper.logExecptionStackTrace(ex);
		        }
		    }
        }else{
        	if(!category.contains(PUSH_TYPE_DOORDELL)){
		        try {
		            mNotificationManager.notify(id, notification);
		        } catch (SecurityException e) {
		            Helper.logExecptionStackTrace(e);
		        } catch (Exception ex) {
		            Helper.logExecptionStackTrace(ex);
		        }
        	}
        }
    }
    
    /**
     * Returns true only when a running process has foreground importance and its process name
     * exactly equals the given package name. A null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context , String packageName) {
        
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
