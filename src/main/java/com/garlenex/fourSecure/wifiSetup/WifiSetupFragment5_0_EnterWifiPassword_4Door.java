/*
 * Sends the chosen access point's Wi-Fi settings to the device as a chain of three requests: a
 * wireless connect, then a wireless post with the same form, then a reset that opens the finished
 * screen when its result is 1. A hidden waiting fragment is shown before the chain starts and
 * hidden on any failure or after the reset reply. Its visibility also records whether a chain is
 * running. onPause reads that state, and onResume restarts the chain from the connect step. The
 * password comes from the text field, unless custom Wi-Fi is set; then the password stored on the
 * WifiAP is used and the chain starts as soon as the view is created. Callers must call setWifiAP
 * before the view is created, because onCreateView reads its SSID.
 */
package com.garlenex.fourSecure.wifiSetup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.VDPCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSetupFragment5_0_EnterWifiPassword_4Door extends CommandFragment {

    /**
     * Overlay added to the activity's fragment container. Its hidden or shown state doubles as the
     * "request chain running" flag read in onPause.
     */
    private WifiSetupFragment3_VDPScan mWaitingCursorFragment;
    /**
     * Target of the back button, supplied by the caller through setPreviousFragment.
     */
    private Fragment mPreviousFragment;
    private WifiAP mWifiAP;
    private VolleyClient mVolleyClient;
    private Button mNextButton;

    private TextView mSelectedAP;
    private EditText mPasswordEditText;
    private Boolean mCustomWifi = false;
    /**
     * Set in onPause when the overlay was visible, and consumed once in onResume to restart the
     * chain.
     */
    private boolean mResumeSetup = false;

    /**
     * On any reset error it only hides the overlay. No retry dialog is shown for this step, unlike
     * the two earlier steps.
     */
    private static class ACTION_RESETErrorListener extends VolleyErrorListener {
        public ACTION_RESETErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, VDPCommands.INSTANCE.getACTION_RESET());
        }
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            ((WifiSetupFragment5_0_EnterWifiPassword_4Door)fragment).hideWaitingCursorFragment();
        }
    }
    private static class ACTION_RESETResponseListener extends VolleyResponseListener {
        public ACTION_RESETResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }
        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);
            if (response != null) {
                try {
                    // getInt throws JSONException when "result" is missing or not a number; that
                    // is logged and the screen stays put. Any result other than 1 also leaves the
                    // screen unchanged, and in every case the overlay is then hidden.
                    if (response.getInt("result") == 1) {
                        LogUtils.INSTANCE.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded");
                        UIHelper.INSTANCE.replaceFragmentWithAnimationNext((SingleFragmentActivity)fragment.getActivity(),
                                WifiSetupFragment6_Finished.Companion.newInstance(), null);
                    }
                } catch (JSONException e) { Helper.logExecptionStackTrace(e); }
            }
            ((WifiSetupFragment5_0_EnterWifiPassword_4Door)fragment).hideWaitingCursorFragment();
        }
    }

    public static WifiSetupFragment5_0_EnterWifiPassword_4Door newInstance() {
        return new WifiSetupFragment5_0_EnterWifiPassword_4Door();
    }

    public void setWifiAP(final WifiAP selectedWifiAP) {
        mWifiAP = selectedWifiAP;
    }

    public void setPreviousFragment(final Fragment previousFragment) { mPreviousFragment = previousFragment; }

    public void setCustomWifi(final Boolean customWifi) { mCustomWifi = customWifi; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every request from this fragment gets a 15000 ms timeout, 3 retries and no caching.
        // Because Volley's default backoff multiplier is 1, each attempt keeps the 15 s timeout,
        // so an error can take up to four attempts, about 60 s, to arrive. The tag lets onPause
        // cancel all of them at once.
        mVolleyClient = new VolleyClient(getContext()) {
            @Override public <T> void addToRequestQueue(Request<T> req) {
                req.setRetryPolicy(new DefaultRetryPolicy(
                        15000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                req.setShouldCache(false);
                req.setTag(WifiSetupFragment5_0_EnterWifiPassword_4Door.this);
                getRequestQueue().add(req);
            }
        };
        mWaitingCursorFragment = new WifiSetupFragment3_VDPScan();
        mWaitingCursorFragment.setDoOperation(false);
        mWaitingCursorFragment.setDescription(getString(R.string.v2_wifi_wizard_device_connect_to_wifi_loading_message));
        // The overlay is added and hidden in one commit. The custom-Wi-Fi show transaction below
        // is committed later, so it runs after this add and hide.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mWaitingCursorFragment).hide(mWaitingCursorFragment).commit();

        View rootView = inflater.inflate(R.layout.fragment_wifi_setup5, container, false);
        mNextButton = rootView.findViewById(R.id.next_button);
        CircleIndicator stepDots = rootView.findViewById(R.id.steps_indicator);
        // mSelectedAP is assigned only further down. On this instance's first inflation the button
        // therefore starts disabled; on a later recreation the field still holds the old view, so
        // the button starts enabled.
        if (mSelectedAP != null)
            mNextButton.setEnabled(true);
        else
            mNextButton.setEnabled(false);
        Button back_button = rootView.findViewById(R.id.back_button);
        mSelectedAP = rootView.findViewById(R.id.selected_wifi_name);
        mPasswordEditText = rootView.findViewById(R.id.password_text_field);
        // The label shows its layout text, then a space, then the SSID. The view is freshly
        // inflated each time, so the SSID is not appended twice.
        mSelectedAP.setText(mSelectedAP.getText() + " " + mWifiAP.getSsid());

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is shown before the request goes out, so a pause during the request
                // is seen in onPause and resumed later.
                showWaitingCursorFragment();
                doSetVDPWifiPassword();
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.INSTANCE.replaceFragmentWithAnimationBack((SingleFragmentActivity)getActivity(), mPreviousFragment);
            }
        });
        // Next is enabled only while the field is non-empty; deleting the last character disables
        // it again. The custom-Wi-Fi path ignores this field.
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0)
                    mNextButton.setEnabled(true);
                else
                    mNextButton.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // With a custom WiFi the stored password is sent right away
        if (mCustomWifi) {
            showWaitingCursorFragment();
            doSetVDPWifiPassword();
        }
        setStepDotsCount(stepDots);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Volley does not deliver callbacks for cancelled requests, so the chain stops at
        // whichever step was pending.
        mVolleyClient.cancelAllRequests(this);
        // failToConnectToWifiAP hides the overlay before it shows its dialog, so a pause while
        // that dialog is open does not trigger an automatic restart.
        mResumeSetup = !mWaitingCursorFragment.isHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mResumeSetup) {
            mResumeSetup = false;
            // The chain always restarts at the connect step, even if the pause came during the
            // post or reset step; the overlay is still showing from before.
            doSetVDPWifiPassword();
        }
    }

    private void doSetVDPWifiPassword() {
        // The form is rebuilt on each call, so a retry sends the field's current password.
        final HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("ip_way", "2"); // ip_way = 2
        postData.put("ssid", mWifiAP.getSsid());
        postData.put("auth_mode", mWifiAP.getAuthMode());
        postData.put("encryp_type", mWifiAP.getEncryptType());
        postData.put("default_key_id", "0");

        // The same password goes into both "wpapsk" and "key", taken either from the stored WifiAP
        // or from the text field.
        if (mCustomWifi) {
            postData.put("wpapsk", mWifiAP.getWifipassword());
            postData.put("key", mWifiAP.getWifipassword());
        }
        else {
            postData.put("wpapsk", mPasswordEditText.getText().toString());
            postData.put("key", mPasswordEditText.getText().toString());
        }

        StringRequest stringRequest = Command.Companion.makePostStringRequest(VDPCommands.INSTANCE.getVDP_COMMAND_PREFIX(),
                VDPCommands.INSTANCE.getACTION_WIRELESS_CONNECT(),
                null,
                postData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A body such as {"result":1} moves on to the post step. A body with
                            // any other result, or one that is not JSON, shows the retry dialog.
                            if (jsonObject.getInt("result") == 1) {
                                doSaveVDPCondition();
                                LogUtils.INSTANCE.i("climax.4secure", "[VDP_WIRELESS_SETUP] set wifi config succeeded");
                            }
                            else {
                                failToConnectToWifiAP();
                            }
                        }
                        catch (final JSONException e) { Helper.logExecptionStackTrace(e); failToConnectToWifiAP(); }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached only after the retry policy's attempts are used up, or when the
                        // request fails outright.
                        failToConnectToWifiAP();
                    }
                }
        );
        mVolleyClient.addToRequestQueue(stringRequest);
    }

    /**
     * Hides the overlay and shows a dialog that cannot be dismissed. Retry re-shows the overlay
     * and runs the whole chain from the connect step; Cancel clears the password.
     */
    private void failToConnectToWifiAP() {
        hideWaitingCursorFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("");
        builder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error);
        builder.setPositiveButton(R.string.v2_retry, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                showWaitingCursorFragment();
                doSetVDPWifiPassword();
            }
        });
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Clearing the field fires the TextWatcher with length 0, which disables Next.
                mPasswordEditText.setText("");
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        // The dialog is registered in the base class's dialog list as well as shown.
        getMDialogs().add(dialog);
        dialog.show();
    }

    private void doSaveVDPCondition() {
        // Builds the same fields as doSetVDPWifiPassword, reading the password field again at the
        // moment this step starts.
        final HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("ip_way", "2"); // ip_way = 2
        postData.put("ssid", mWifiAP.getSsid());
        postData.put("auth_mode", mWifiAP.getAuthMode());
        postData.put("encryp_type", mWifiAP.getEncryptType());
        postData.put("default_key_id", "0");

        if (mCustomWifi) {
            postData.put("wpapsk", mWifiAP.getWifipassword());
            postData.put("key", mWifiAP.getWifipassword());
        }
        else {
            postData.put("wpapsk", mPasswordEditText.getText().toString());
            postData.put("key", mPasswordEditText.getText().toString());
        }
        StringRequest stringRequest = Command.Companion.makePostStringRequest(VDPCommands.INSTANCE.getVDP_COMMAND_PREFIX(),
                VDPCommands.INSTANCE.getACTION_WIRELESS_POST(),
                null,
                postData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Result 1 moves to the reset step; any other result, or a parse
                            // failure, shows the retry dialog.
                            if (jsonObject.getInt("result") == 1) {
                                doResetVDP();
                            }
                            else {
                                failToConnectToWifiAP();
                            }
                        }
                        catch (final JSONException e) { Helper.logExecptionStackTrace(e); failToConnectToWifiAP(); }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the connect step, this error is first passed to the client's
                        // shared error handler, named with the post action, before the dialog is
                        // shown.
                        VolleyClient.Companion.handleVolleyClientError(VDPCommands.INSTANCE.getACTION_WIRELESS_POST(), error);
                        failToConnectToWifiAP();
                    }
                }
        );
        mVolleyClient.addToRequestQueue(stringRequest);
    }

    private void showWaitingCursorFragment() {
        // Committed asynchronously, so the overlay appears once the fragment manager runs the
        // transaction.
        getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(mWaitingCursorFragment).commit();
    }

    private void hideWaitingCursorFragment() {
        getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mWaitingCursorFragment).commit();
    }

    private void doResetVDP() {
        // The reset is sent with an empty JSON body, and neither listener asks for a progress
        // dialog; the overlay covers that wait instead.
        JsonObjectRequest command = Command.Companion.makeCommandRequest(VDPCommands.INSTANCE.getVDP_COMMAND_PREFIX(),
                VDPCommands.INSTANCE.getACTION_RESET(),
                null,
                new JSONObject(),
                new ACTION_RESETResponseListener(this, false),
                new ACTION_RESETErrorListener(this, false));
        mVolleyClient.addToRequestQueue(command);
    }

    /**
     * Picks the dot count and current dot from the app type and the SXML version. _4Both with a
     * version other than 6 gives 6 dots at 3, and _4Both with 6 gives 5 at 3. Any other type gives
     * 5 at 2, or 4 at 2 when the version is 6.
     */
    private void setStepDotsCount(CircleIndicator indicator) {
        if (AppType.Companion.getCurrent() == AppType._4Both) {
            if (GlobalInfo.INSTANCE.getSXML_Version() != 6) {
                indicator.setCount(6);
                indicator.setCurrent(3);
            }
            else {
                indicator.setCount(5);
                indicator.setCurrent(3);
            }
        }
        else {
            if (GlobalInfo.INSTANCE.getSXML_Version() != 6) {
                indicator.setCount(5);
                indicator.setCurrent(2);
            }
            else {
                indicator.setCount(4);
                indicator.setCurrent(2);
            }
        }
    }
}
