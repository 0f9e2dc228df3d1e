/*
 * Keeps the device's Firebase push token, persists it and registers it with the server. A lazily
 * created singleton holds the token in memory and mirrors each new value into private
 * SharedPreferences together with the app version code. getRegistrationID returns the in-memory
 * token, or when it is empty starts an asynchronous Firebase fetch and meanwhile returns the
 * stored value. sendRegistrationToServer posts the token and a login entry chosen by app type as a
 * Volley JSON command carrying the session token from GlobalInfo, with responses and errors
 * handled by two nested listeners.
 */
package com.garlenex.fourSecure.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessageManager implements CloudMessageManagerInterface{

	/**
	 * Starts empty, so the first getRegistrationID call triggers a Firebase fetch.
	 */
	private String token = "";
    private static CloudMessageManager instance;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private CloudMessageManager() { }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized CloudMessageManager getInstance() {
        if (instance == null) {
            instance = new CloudMessageManager();
        }
        return instance;
    }

    @Override
    public void setRegistrationID(String newToken) {
    	LogUtils.INSTANCE.d("climax.4secure","[CloudMessageManager] setRegistrationID:"+newToken);
		token = newToken;
		storeRegistrationId(token);
	}

	@Override
	public String getRegistrationID() {

		if(token!=null && !token.isEmpty()) {
			return token;
		}
		else{
			// The success listener runs later, after this method has returned, so the caller gets
			// the stored token, or an empty string on a fresh install, until the fetch completes.
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					token = instanceIdResult.getToken();
					storeRegistrationId(token);
					LogUtils.INSTANCE.d("climax.4secure","[CloudMessageManager] getInstanceId onSuccess:"+token);
				}
			});

			return getFCMPreferences().getString(PROPERTY_REG_ID, "");
		}
	}
    
	@Override
	public void sendRegistrationToServer() {
		
		// May send a stored or empty token when the in-memory one is not yet known.
		sendRegistrationToServer(getRegistrationID());
	}

    @Override
    public void sendRegistrationToServer(String firebaseToken) {
        LogUtils.INSTANCE.d("climax.4secure","[CloudMessageManager] sendRegistrationToServer:"+firebaseToken);
        JSONObject params = new JSONObject();
        String login_entry = "";

        // Each app type maps to a fixed login entry string; any other type sends an empty one.
        switch(AppType.Companion.getCurrent()){
            case _4Secure:
            case _4Both:
                login_entry = "Homeportal-1";
                break;
            case _GX:
            case _4Control:
                login_entry = "Homeportal-4Secure";
                break;
            case _4Door:
                login_entry = "VDP-1";
                break;
            default:
                login_entry = "";
                break;
        }

        // A JSONException is only logged; the request is still sent with whatever fields were set.
        try {
            params.put("firebase", firebaseToken);
            params.put("login_entry", login_entry);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        JsonObjectRequest jsonObjectRequest = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(),
                HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new AUTH_MOBILE_TOKENResponseListener(),
                new AUTH_MOBILE_TOKENErrorListener());
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(jsonObjectRequest);
    }
    
    private SharedPreferences getFCMPreferences() {
	    // Preferences file named after the application class's simple name.
	    return MyApplication.Companion.getInstance().getSharedPreferences(MyApplication.Companion.getInstance().getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	public int getAppVersion() {
	    try {
	        PackageInfo packageInfo = MyApplication.Companion.getInstance().getPackageManager().getPackageInfo(MyApplication.Companion.getInstance().getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // A missing own package is turned into an unchecked exception, which would abort
	        // storeRegistrationId.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private void storeRegistrationId(String registrationId) {
		LogUtils.INSTANCE.d("climax.4secure","[CloudMessageManager] storeRegistrationId:"+registrationId);
	    final SharedPreferences prefs = getFCMPreferences();
	    int appVersion = getAppVersion();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, registrationId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously on the calling thread, unlike apply.
	    editor.commit();
	}

	private static class AUTH_MOBILE_TOKENResponseListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {

			// Passes the server reply to the shared check that shows a toast on a server error.
			CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
		}
	}

	private static class AUTH_MOBILE_TOKENErrorListener implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {

			// Routes network failures to the shared Volley error handler, tagged with the
			// AUTH_MOBILE_TOKEN command.
			VolleyClient.Companion.handleVolleyClientError(
					HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(),
					error);
		}
	}
}
