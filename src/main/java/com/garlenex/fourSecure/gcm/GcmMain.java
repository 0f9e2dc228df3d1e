/*
 * Manages GCM registration and hands the token to the home portal server through one shared
 * instance created by getInstance. openGCM checks Play services, reads the cached registration id
 * and starts a background registration. That registration stores the new id with the current app
 * versionCode and reports the result to a listener. getRegistrationId returns the cached id only
 * while the stored versionCode matches the running one. regMobileToken uploads that id with a
 * Volley request whose login_entry depends on the app type. The static entry points need
 * getInstance to have been called first.
 */
package com.garlenex.fourSecure.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMain {
    /**
     * Request code for the Play services error dialog; the calling activity gets the result back
     * under this code.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Callbacks from the background registration; if gcmSendRegistrationIdToAppServer returns
     * false, the stored id is cleared again.
     */
    public interface GCMListener {
        void gcmRegistered(boolean registered, String regId); /* regId=""表示未註冊 */

        boolean gcmSendRegistrationIdToAppServer(String regId); /* regId=""表示未註冊 */
    }

    /**
     * firePush sets auto-cancel, and DEFAULT_ALL enables the default sound, vibration and lights.
     * Text longer than 10 characters, for example 11, also gets an expandable big-text style.
     */
    public static void sendLocalNotification(Context sender, int notificationID, int smallIcon, String contentTitle, String contentText, String contentInfo, boolean firePush, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) sender.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(sender)
                .setSmallIcon(smallIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(firePush)
                .setContentInfo(contentInfo)
                .setDefaults(Notification.DEFAULT_ALL);
        if (contentText.length() > 10)
            builder.setStyle(new Notification.BigTextStyle().bigText(contentText));
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationID, builder.build());
    }

    /**
     * openGCM maps PlayServicesState to one of these values.
     */
    public enum GCMState {
        PLAY_SERVICES_NEED_PLAY_SERVICE, PLAY_SERVICES_UNSUPPORT, NEED_REGISTER, AVAILABLE
    }

    public enum PlayServicesState {
        SUPPROT, NEED_PLAY_SERVICE, UNSUPPORT
    }

    /**
     * Created lazily under the class lock by getInstance; the static helpers below only read it
     * and never create it.
     */
    private static GcmMain mInstance = null;
    private static String mRegId = "";

    /**
     * Default listener that only logs and accepts every id, so with it a successful registration
     * always stays stored.
     */
    private GCMListener mListener = new GCMListener() {
        @Override
        public void gcmRegistered(boolean registered, String regId) {
            LogUtils.INSTANCE.i("climax.4secure", "[GCM] gcmRegistered success=" + registered + ", id=" + regId);
        }

        @Override
        public boolean gcmSendRegistrationIdToAppServer(String regId) {
            LogUtils.INSTANCE.i("climax.4secure", "[GCM] gcmSendRegistrationIdToAppServer success, id=" + regId);
            return true;
        }
    };

    public static synchronized GcmMain getInstance() {
        if (mInstance == null) {
            mInstance = new GcmMain();
        }
        return mInstance;
    }

    /**
     * On success this reads the cached id and then always starts a fresh registration, returning
     * NEED_REGISTER whatever the cache held. On a resolvable error a dialog is shown on the given
     * activity.
     */
    public GCMState openGCM(Activity activity) {
        switch (this.checkPlayServices(activity)) {
            case SUPPROT:
                mRegId = this.getRegistrationId();
                this.registerInBackground(); // 執行Async + 更新id + 向伺服器註冊
                return GCMState.NEED_REGISTER;
            case NEED_PLAY_SERVICE:
                return GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;
            default:
                return GCMState.PLAY_SERVICES_UNSUPPORT;
        }
    }

    /**
     * Uploads whatever getRegistrationId returns, which is an empty string when nothing valid is
     * cached. Does nothing but log if the instance was never created.
     */
    public static void regMobileToken() {
        GcmMain instance = mInstance;
        if (instance != null) {
            doPutMobileToken(instance.getRegistrationId());
            LogUtils.INSTANCE.d("climax.4secure", "[GCM] " + "regMobileToken() PUT MOBILE TOKEN TO HOMEPORTAL SERVER");
        } else {
            LogUtils.INSTANCE.e("climax.4secure", "[GCM] " + "regMobileToken() not PUT MOBILE TOKEN TO HOMEPORTAL SERVER");
        }
    }

    /**
     * No-op when getInstance has not been called yet.
     */
    public static void regGCM() {
        GcmMain instance = mInstance;
        if (instance != null) {
            instance.registerInBackground();
        }
    }

    /**
     * Dereferences the instance without a null check, so getInstance must run first.
     */
    public static String getGCMRegisterId() {
        return mInstance.getRegistrationId();
    }

    private SharedPreferences getGCMPreferences() {
        // The preferences file is named after the application class's simple name, in private
        // mode, so any code using that name shares these keys.
        return MyApplication.Companion.getInstance().getSharedPreferences(MyApplication.Companion.getInstance().getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    // Check the device to make sure it has the Google Play Services APK. If
    // it does not, display a dialog that allows users to download the APK from
    // the Google Play Store or enable it in the device's system settings.
    public PlayServicesState checkPlayServices(Activity activity) {
        // Availability is checked against the application context; the activity is only needed to
        // host the error dialog.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.Companion.getInstance());
        if (resultCode != ConnectionResult.SUCCESS) {

            // A resolvable error shows the dialog and returns NEED_PLAY_SERVICE; an unresolvable
            // one returns UNSUPPORT without any UI.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);

                errorDialog.show();
            } else {
                return PlayServicesState.UNSUPPORT;
            }
            return PlayServicesState.NEED_PLAY_SERVICE;
        }
        return PlayServicesState.SUPPROT;
    }

    /**
     * The stored id is left in place when it is rejected; it is only replaced by the next
     * storeRegistrationId call.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = this.getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = this.getAppVersion();
        LogUtils.INSTANCE.i("climax.4secure", "[GCM] getRegistrationId curver=" + currentVersion + ",regver=" + registeredVersion);
        if (registeredVersion != currentVersion) {
            return "";
        }
        LogUtils.INSTANCE.i("climax.4secure", "[GCM] getRegistrationId id=" + registrationId);
        return registrationId;
    }

    public int getAppVersion() {
        try {
            // The app looks up its own package, so NameNotFoundException is wrapped in a
            // RuntimeException rather than handled.
            PackageInfo packageInfo = MyApplication.Companion.getInstance().getPackageManager()
                    .getPackageInfo(MyApplication.Companion.getInstance().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Keys in the GCM preferences file; storeRegistrationId always writes both together.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Passes request failures to the shared Volley error handler, tagged with the mobile-token
     * command.
     */
    private static class AUTH_MOBILE_TOKENErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(), error);
        }
    }

    /**
     * Only checks the server reply and shows a toast on a server error; nothing is stored.
     */
    private static class AUTH_MOBILE_TOKENResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    private static void doPutMobileToken(String regId) {
        JSONObject params = new JSONObject();
        // Default entry for _4Secure and _4Both. _GX and _4Control send Homeportal-4Secure, _4Door
        // sends VDP-1, and any other type sends an empty string.
        String loginEntryText = "Homeportal-1";
        switch (AppType.Companion.getCurrent()) {
            case _GX:
            case _4Control:
                loginEntryText = "Homeportal-4Secure";
                break;
            case _4Door:
                loginEntryText = "VDP-1";
                break;
            case _4Secure:
            case _4Both:
                break;
            default:
                loginEntryText = "";
                break;
        }
        try {
            params.put("android", regId);
            params.put("login_entry", loginEntryText);
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // added.
            Helper.logExecptionStackTrace(e);
        }
        // The request carries the command prefix, the mobile-token command and the current session
        // token. Queuing is asynchronous, and the outcome reaches only the two listeners above.
        JsonObjectRequest req =
                Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(), GlobalInfo.INSTANCE.getSToken(),
                        params, new AUTH_MOBILE_TOKENResponseListener(), new AUTH_MOBILE_TOKENErrorListener());
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(req);
    }

    /**
     * Non-static inner class so it can reach mListener and storeRegistrationId on the owning
     * instance. Every path returns a non-null string, with "" meaning not registered.
     */
    private final class AsyncTaskRegister extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String regId = "";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging
                        .getInstance(MyApplication.Companion.getInstance());
                // Blocking network call, which is why it runs in doInBackground; an IOException
                // leaves regId as "" and that is returned.
                regId = gcm.register(SENDER_ID);
                if (regId != null && !regId.isEmpty()) {
                    storeRegistrationId(regId);
                    // A null listener counts as acceptance. A rejected id falls through to store
                    // "" over it, so getRegistrationId reports nothing afterwards.
                    if (mListener == null || mListener.gcmSendRegistrationIdToAppServer(regId)) {
                        return regId;
                    }
                    storeRegistrationId("");
                }
                return "";
            } catch (IOException ex) {
                // registration failed; an empty id is reported
            }
            return regId;
        }

        @Override
        protected void onPostExecute(String regId) {
            if (mListener != null) {
                // Runs on the main thread after doInBackground; registered is true exactly when
                // the returned id is non-empty.
                mListener.gcmRegistered(!regId.isEmpty(), regId);
            }
        }
    }

    private void registerInBackground() {
        // Registration starts only if the GCM receive permission is held; otherwise it is logged
        // and the listener is never called.
        if (checkPermission("com.google.android.c2dm.permission.RECEIVE")) {
            final AsyncTaskRegister AsyncRegister = new AsyncTaskRegister();
            AsyncRegister.execute();
        } else {
            LogUtils.INSTANCE.e("climax.4secure", "[GCM] no GCM receive permission");
        }

    }

    // Stores the registration ID and the app versionCode in the application's
    // {@code SharedPreferences}.
    private void storeRegistrationId(String regId) {
        // The current versionCode is saved with the id so that getRegistrationId can reject it
        // after an app update.
        int appVersion = this.getAppVersion();
        final SharedPreferences prefs = this.getGCMPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; on the registration path this happens on the background
        // thread.
        editor.commit();
    }

    public static boolean checkPermission(String name) {
        // Returns false when the application instance is not yet available, instead of failing.
        return MyApplication.Companion.getInstance() != null
                && (MyApplication.Companion.getInstance().checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED);
    }
}
