/*
 * Shows the signed-in user's account page and handles its edits: their own id, email, phone and
 * date format, plus, for master users, the panel time zone, the panel location and a list of other
 * accounts on the panel. Each screen refresh goes through doGetPanelAccount, which onResume and
 * most success handlers call; its response listener fills the views and rebuilds the account rows.
 * An edit follows one path: a dialog checks the input, a do* method builds a JSON body and calls
 * sendRESTCommand, and a paired response or error listener reacts. Panel settings first ask for
 * the panel mode and go on only if no panel reports "arm" or "home". Callbacks share state through
 * fragment fields such as mPanelLocationInfo, mAccountLimit and the new-user edit texts, and every
 * dialog built here is added to getMDialogs().
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ChangePasswordActivity;
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.CircleTransform;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StateHelper;
import com.garlenex.fourSecure.helpers.StringEncodingExtKt;
import com.garlenex.fourSecure.helpers.StringHashingExtKt;
import com.garlenex.fourSecure.helpers.StringValidationExtKt;
import com.garlenex.fourSecure.helpers.TimeZoneHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.helpers.validation.ValidationException;
import com.garlenex.fourSecure.helpers.validation.ValidatorType;
import com.garlenex.fourSecure.login.LoginCaptchaActivity;
import com.garlenex.fourSecure.models.EncodeType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends CommandFragment {
    private static final String TAG = UserInfoFragment.class.getName();
    private TextView mUseridTextView;
    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextView mPhoneTextView;
    private TextView mTimeZoneTextView;
    private TextView mPanelLocationTextView;
    /**
     * Written by PanelAccountResponseListener from the signed-in user's entry, and read when
     * PanelModeResponseListener builds the PanelLocationActivity intent. It stays null until the
     * first account response has been parsed.
     */
    private PanelLocationInfo mPanelLocationInfo;
    /**
     * These edit texts are assigned each time an add-user or email dialog is built, and
     * doAddSlaveAccount, doRegisterLinkUser and doUpdateCurrentUserEmail read them later. Those
     * methods therefore rely on the matching dialog having been created first. The two add-user
     * dialogs share the id and password fields, so whichever dialog was built last owns them.
     */
    private EditText mNewUserPasswordEditText;
    private EditText mNewUseridEditText;
    private EditText mNewUserEmailEditText;
    private EditText mUpdateCurrentUserEmailEditText;
    /**
     * The visibility of this header also acts as the switch that lets PanelAccountResponseListener
     * add rows for other users. It is only changed on the account-block path in onCreateView.
     */
    private View mAccountsHeader;
    private View mAccountsSeparator;
    private LinearLayout mSlaveAccountsBlock;
    /**
     * Assigned only on the master-user account-block path in onCreateView, so it can be null.
     * checkMaxSlaveAccountNumber checks for that before touching it.
     */
    private ImageView mAddUserButton;
    private ImageView mDeleteUserButton;
    private ImageView mAvatarImageView;
    private Spinner mDateFormatSpinner;
    private final int NEW_USER_DIGITS = 0;
    /**
     * Set from the server's "accountListMaxLimit" plus one in the account-limit branch of
     * PanelAccountResponseListener. It caps the account rows and is compared with the user count
     * that enables or disables the add button.
     */
    private int mAccountLimit = 0;

    /**
     * Request-origin codes passed to doGetPanelMode. PanelModeResponseListener keeps the code and
     * uses it to pick which settings screen to open once the panel mode allows it.
     */
    private static final int SETTING_TIME_ZONE_BLOCK = 1;
    private static final int SETTING_PANEL_LOCATION_BLOCK = 2;
    /**
     * Key of the intent extra that onCreateView reads from the hosting activity to load the avatar
     * image.
     */
    public static final String EXTRA_KEY_AVATAR_URL = "avatar_url";

    /**
     * One entry of the account list, filled by getUserInfo. mUserID holds the server's "id", which
     * is shown on screen and compared with the signed-in user. mIndex holds "user_id", the value
     * that delete and update requests send back. Only showEditUserDialog sets mPassword, when it
     * builds an update request. mHasMaster decides which options showEditOrDeleteDialog offers.
     */
    static class SimpleUserInfo {
        public String mUserID;
        public String mIndex;
        public String mMailAddress;
        public String mPassword;
        public String mPhone;
        public String mHasMaster;
    }

    /**
     * Handles a successful create-user request by showing a confirmation dialog. The account list
     * reloads only when the dialog's OK button is pressed.
     */
    private static class AddSlaveResponseListener extends VolleyResponseListener {
        public AddSlaveResponseListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            // When checkCommandResponseAndShowServerErrorToast returns false, nothing else runs
            // here and no confirmation appears.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;
                AlertDialog success = new AlertDialog.Builder(userInfoFragment.getContext())
                        .setMessage(R.string.v2_mg_update_successful)
                        .setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                userInfoFragment.doGetPanelAccount();
                            }
                        }).create();
                // The dialog can't be cancelled or closed by tapping outside, so the user has to
                // press OK, and OK is what triggers the refresh.
                success.setCancelable(false);
                success.setCanceledOnTouchOutside(false);
                userInfoFragment.getMDialogs().add(success);
                success.show();
            }
        }
    }

    /**
     * Reads the error body only when a network response exists, it carries data and its status is
     * below 500. Gson parses the body into a map. A 409 status with code "023" shows the
     * name-taken toast. Other codes and statuses add no message here. Encoding and JSON syntax
     * failures are printed and then ignored.
     */
    private static class AddSlaveErrorListener extends VolleyErrorListener {
        public AddSlaveErrorListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors, HomePortalCommands.INSTANCE.getREGISTER_USER_POST());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                int statusCode = response.statusCode;
                String responseString = null;
                // Responses with status 500 or higher skip parsing, so they get no extra message
                // from this listener.
                if (response.data != null && statusCode < 500) {
                    try {
                        responseString = new String(error.networkResponse.data, "UTF-8");
                        Gson gson = new Gson();
                        // If the body is the JSON literal null, Gson returns null, which the next
                        // check handles. Any other JSON object comes back as a map of its
                        // top-level keys.
                        Map<String, Object> jsonResponse = gson.fromJson(responseString, Map.class);
                        if (jsonResponse != null) {
                            LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + jsonResponse);
                            if (jsonResponse.containsKey("code")) {
                                String code = (String) jsonResponse.get("code");
                                if ((statusCode == 409) && (code.equals("023"))) {
                                    UIHelper.INSTANCE.showToast(userInfoFragment.getString(R.string.v2_mg_name_exists_try_another));
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * On a successful delete the list reloads, and the rebuild in PanelAccountResponseListener
     * drops the removed user's row.
     */
    private static class DeleteSlaveResponseListener extends VolleyResponseListener {
        public DeleteSlaveResponseListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;

                userInfoFragment.doGetPanelAccount();
            }
        }
    }

    /**
     * The override is empty, so a failed delete gets only the handling of the base
     * VolleyErrorListener, which is set up here with the REGISTER_USER_DELETE command.
     */
    private static class DeleteSlaveErrorListener extends VolleyErrorListener {
        public DeleteSlaveErrorListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors, HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * On a successful update the list reloads so the rows show the server's current data.
     */
    private static class UpdateSlaveResponseListener extends VolleyResponseListener {
        public UpdateSlaveResponseListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;

                userInfoFragment.doGetPanelAccount();
            }
        }
    }

    private static class UpdateSlaveErrorListener extends VolleyErrorListener {
        public UpdateSlaveErrorListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors, HomePortalCommands.INSTANCE.getREGISTER_USER_PUT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Shared by the email update and the date format update. On success it reloads the account
     * data and copies the spinner's current position into the global user info's mDateFormat.
     * After an email update that writes back the position already shown.
     */
    private static class UserInfoPostResponseListener extends VolleyResponseListener {
        public UserInfoPostResponseListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;
                userInfoFragment.doGetPanelAccount();
                GlobalInfo.INSTANCE.getSUserInfo().mDateFormat = userInfoFragment.mDateFormatSpinner.getSelectedItemPosition();
            }
        }
    }

    /**
     * On failure the page reloads from the server. The fields and the spinner return to the
     * server's values instead of keeping the rejected edit.
     */
    private static class UserInfoPostErrorListener extends VolleyErrorListener {
        public UserInfoPostErrorListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors, HomePortalCommands.INSTANCE.getUSER_INFO_POST());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;
            userInfoFragment.doGetPanelAccount();
        }
    }

    /**
     * A non-static inner class, so it reads mAccountsHeader and writes mPanelLocationInfo on the
     * enclosing fragment directly. It handles two response shapes, picked by the same flavor flag
     * that doGetPanelAccount uses to choose the URL. With the account limit on, "data" is an
     * object holding "accountListMaxLimit" and "users". Otherwise "data" is the users array
     * itself. A JSONException from a missing key stops processing at that point and keeps the rows
     * already built.
     */
    private class PanelAccountResponseListener extends VolleyResponseListener {
        public PanelAccountResponseListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            final UserInfoFragment userInfoFragment = (UserInfoFragment)fragment;
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                try {
                    if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
                        JSONObject data = response.getJSONObject("data");
                        // The limit is one more than the server's maximum. For example,
                        // "accountListMaxLimit" "3" gives mAccountLimit 4. A four-entry users
                        // array, the signed-in user plus three others, then disables the add
                        // button in checkMaxSlaveAccountNumber.
                        userInfoFragment.mAccountLimit = Integer.parseInt(data.getString("accountListMaxLimit")) + 1;

                        JSONArray users = data.getJSONArray("users");
                        if (users != null) {
                            // Old rows are removed before the rebuild, so repeated refreshes from
                            // onResume and the success handlers don't stack duplicate rows.
                            userInfoFragment.mSlaveAccountsBlock.removeAllViews();
                            // Counts rows actually added, not users seen. The signed-in user's own
                            // entry isn't counted, because it fills the top fields instead of a
                            // row.
                            int slaveAccountNumber = 0;
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject userObj = users.getJSONObject(i);
                                if (userObj != null) {
                                    SimpleUserInfo userinfo = getUserInfo(userObj);
                                    // Only the entry whose id equals the signed-in user's id fills
                                    // the top fields. Every other entry can become an account row
                                    // in the branch below.
                                    if (userinfo.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                        userInfoFragment.mUseridTextView.setText(userinfo.mUserID);
                                        userInfoFragment.mEmailTextView.setText(userinfo.mMailAddress);
                                        userInfoFragment.mPhoneTextView.setText(userinfo.mPhone);

                                        // Stored on the fragment so a later tap on the panel
                                        // location row can pass the parsed values to
                                        // PanelLocationActivity.
                                        mPanelLocationInfo = getPanelLocationInfo(userObj);

                                        // The text view is null for non-master users, because
                                        // initPanelInfoBlock runs only for them. Both conditions
                                        // are needed before setting text.
                                        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && userInfoFragment.mTimeZoneTextView != null) {
                                            // getString throws if "timezone" is missing, which
                                            // ends processing of the whole response. The raw value
                                            // goes through TimeZoneHelper before it is shown.
                                            String timeZone = TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(userObj.getString("timezone"));
                                            userInfoFragment.mTimeZoneTextView.setText(timeZone);

                                        }
                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation() && userInfoFragment.mPanelLocationTextView != null) {
                                            userInfoFragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                        }
                                        // "date_format" is optional. When present, its int is used
                                        // as the spinner position, in the order onCreateView adds
                                        // the formats: 0 for yyyy_mm_dd, 1 for dd_mm_yyyy, 2 for
                                        // mm_dd_yyyy. A selection change made here reaches
                                        // CustomOnItemSelectedListener just like a pick by the
                                        // user.
                                        if (userObj.has("date_format")) {
                                            userInfoFragment.mDateFormatSpinner.setSelection(userObj.getInt("date_format"));
                                        }
                                    } else if (mAccountsHeader.getVisibility() == View.VISIBLE && GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                        // With mAccountLimit 4, at most four rows are added,
                                        // whatever the length of the users array.
                                        if (slaveAccountNumber < userInfoFragment.mAccountLimit) {
                                            userInfoFragment.initSlaveBlock(userinfo);
                                            slaveAccountNumber++;
                                        }
                                    }
                                }
                            }

                            // users.length() counts every entry, the signed-in user's included, so
                            // it is compared with the limit that already had one added.
                            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                userInfoFragment.checkMaxSlaveAccountNumber(users.length());
                            }
                        }
                    } else {
                        // In this shape there is no server limit. Every other user becomes a row
                        // and the add button's state isn't changed.
                        JSONArray users = response.getJSONArray("data");
                        if (users != null) {
                            userInfoFragment.mSlaveAccountsBlock.removeAllViews();

                            for (int i = 0; i < users.length(); i++) {
                                JSONObject userObj = users.getJSONObject(i);
                                if (userObj != null) {
                                    SimpleUserInfo userinfo = getUserInfo(userObj);
                                    if (userinfo.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                        userInfoFragment.mUseridTextView.setText(userinfo.mUserID);
                                        userInfoFragment.mEmailTextView.setText(userinfo.mMailAddress);
                                        userInfoFragment.mPhoneTextView.setText(userinfo.mPhone);

                                        mPanelLocationInfo = getPanelLocationInfo(userObj);

                                        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && userInfoFragment.mTimeZoneTextView != null) {
                                            String timeZone = TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(userObj.getString("timezone"));
                                            userInfoFragment.mTimeZoneTextView.setText(timeZone);
                                        }
                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation() && userInfoFragment.mPanelLocationTextView != null) {
                                            userInfoFragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                        }
                                        if (userObj.has("date_format")) {
                                            userInfoFragment.mDateFormatSpinner.setSelection(userObj.getInt("date_format"));
                                        }
                                    } else if (mAccountsHeader.getVisibility() == View.VISIBLE && GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                        userInfoFragment.initSlaveBlock(userinfo);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }

        /**
         * getString throws JSONException if "id", "mail_address", "user_id" or "mobile_phone" is
         * missing. An entry without "has_master" defaults to "1", which limits it to the Delete
         * option in showEditOrDeleteDialog.
         */
        private SimpleUserInfo getUserInfo(JSONObject userObj) throws JSONException {
            SimpleUserInfo userinfo = new SimpleUserInfo();
            userinfo.mUserID = userObj.getString("id");
            userinfo.mMailAddress = userObj.getString("mail_address");
            userinfo.mIndex = userObj.getString("user_id");
            userinfo.mPhone = userObj.getString("mobile_phone");
            userinfo.mHasMaster = userObj.has("has_master")?userObj.getString("has_master"):"1";
            return userinfo;
        }

        /**
         * optString gives "" when "address2" is missing, so that part is optional. The other four
         * keys are required and throw if absent.
         */
        private PanelLocationInfo getPanelLocationInfo(JSONObject userObj) throws JSONException {
            return new PanelLocationInfo(
                    userObj.getString("address"),
                    userObj.optString("address2"),
                    userObj.getString("city"),
                    userObj.getString("state"),
                    userObj.getString("zipcode")
            );
        }

        /**
         * Joins the non-empty parts: ", " between them, except a line break before the city. For
         * example, address "A", address2 "B", city "C", a state mapped to "S" and zipcode "Z" give
         * "A, B\nC, S, Z". With an empty address2 the result is "A\nC, S, Z".
         */
        private String formatPanelLocation(PanelLocationInfo info) {
            StringBuilder builder = new StringBuilder();
            if (!info.getAddress().isEmpty())
                builder.append(info.getAddress());
            if (!info.getAddress2().isEmpty()) {
                builder.append(", ")
                    .append(info.getAddress2());
            }
            if (!info.getCity().isEmpty()) {
                builder.append("\n")
                        .append(info.getCity());
            }
            // The state is mapped to its short form, both for the emptiness test and for the text.
            // An empty mapped result leaves the state part out.
            if (!StateHelper.INSTANCE.mapStateToShortForm(info.getState()).isEmpty()) {
                builder.append(", ").append(StateHelper.INSTANCE.mapStateToShortForm(info.getState()));
            }
            if (!info.getZipCode().isEmpty()) {
                builder.append(", ")
                        .append(info.getZipCode());
            }

            return builder.toString();
        }
    }

    /**
     * Its override is empty, so a failed account request leaves the fields as they were and gets
     * only the handling of the base VolleyErrorListener.
     */
    private class PanelAccountErrorListener extends VolleyErrorListener {
        public PanelAccountErrorListener(CommandFragment fragment, boolean showErrors) {
            super(fragment, showErrors, HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * mFrom holds one of the SETTING_* codes given to doGetPanelMode. mFragment is the same
     * fragment instance, kept typed so its private helpers can be called.
     */
    private class PanelModeResponseListener extends VolleyResponseListener {
        private UserInfoFragment mFragment = null;
        private int mFrom = -1;

        public PanelModeResponseListener(UserInfoFragment fragment, int requestFrom) {
            super(fragment, true);
            mFragment = fragment;
            mFrom = requestFrom;

        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                try {
                    // If the response has no "data" key, nothing happens and no screen opens.
                    if (response.has("data")) {
                        JSONArray data = response.getJSONArray("data");

                        // A single panel entry whose mode is "arm" or "home" blocks the change and
                        // shows a warning. An entry without "mode" throws, and the exception is
                        // printed with nothing opened.
                        Boolean isAllow = true;
                        for (int i = 0; i<data.length(); i++) {
                            JSONObject resp = data.getJSONObject(i);
                            if(resp.getString("mode").equals("arm") || resp.getString("mode").equals("home")) {
                                isAllow = false;
                                break;
                            }
                        }
                        if(!isAllow) {
                            showWarningDialog();
                            return ;

                        }
                        // Both values come from shared preferences, with defaults false and "".
                        // The stored password is what confirmPassword checks the user's entry
                        // against.
                        Boolean isRemember = new SharedPreferencesHelper(UserInfoFragment.this.getContext()).getIsUserRemembered(false);
                        String password = new SharedPreferencesHelper(UserInfoFragment.this.getContext()).getPassword("");
                        switch(mFrom) {
                            case SETTING_TIME_ZONE_BLOCK:
                                // The screen opens directly only when the user isn't remembered
                                // and the flavor doesn't replace the passcode with a master code.
                                // For example, a remembered user with the default flavor gets the
                                // confirmation dialog first.
                                if (!isRemember && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                    mFragment.startNewActivity(false,
                                            TimeZoneActivity.Companion.newIntentFromPanel(mFragment.getContext(), mTimeZoneTextView.getText().toString()));
                                } else {
                                    mFragment.confirmPassword(password,
                                            TimeZoneActivity.Companion.newIntentFromPanel(mFragment.getContext(), mTimeZoneTextView.getText().toString()));

                                }
                                break;
                            case SETTING_PANEL_LOCATION_BLOCK:
                                if (!isRemember && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                    mFragment.startNewActivity(false,
                                            PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo));
                                } else {
                                    mFragment.confirmPassword(password,
                                            PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo));
                                }
                                break;
                            // Any other origin code opens nothing.
                            default:
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A cancelable notice that the operation isn't allowed while the system is armed. Closing
         * it changes no state.
         */
        private void showWarningDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getContext());
            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);
            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final Dialog infoDialog = builder.create();
            infoDialog.setCancelable(true);
            infoDialog.setCanceledOnTouchOutside(true);
            mFragment.getMDialogs().add(infoDialog);
            infoDialog.show();
        }
    }

    /**
     * Passes the panel-mode command and showErrors true to the base listener. The empty override
     * adds nothing, so a failed mode query opens no settings screen.
     */
    private class PanelModeErrorListener extends VolleyErrorListener {
        public PanelModeErrorListener(UserInfoFragment fragment, int request, String command) {
            super(fragment, true, command);
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    /**
     * Factory for the fragment. It takes no arguments because all data is loaded in onResume.
     */
    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Inflates the layout and wires it in this order: avatar (single-account flavor only), user
     * fields, panel block for masters, account list block, then date format spinner. No network
     * request is made here; the first load happens in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels()) {
            view.findViewById(R.id.avatar_block).setVisibility(View.VISIBLE);
            mAvatarImageView = (ImageView) view.findViewById(R.id.avatar_imageView);
            // The avatar's size is known only after layout, so loading waits for the first global
            // layout pass. The listener then removes itself so it runs once.
            mAvatarImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mAvatarImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The URL comes from the hosting activity's intent under
                            // EXTRA_KEY_AVATAR_URL, not from the fragment's arguments.
                            String avatarURL = getActivity().getIntent().getStringExtra(EXTRA_KEY_AVATAR_URL);
                            Picasso.with(getContext())
                                    .load(avatarURL == null || avatarURL.trim().isEmpty() ? null : avatarURL)
                                    .placeholder(R.drawable.icon_group_no_pic)
                                    .error(R.drawable.icon_group_no_pic)
                                    .centerCrop().transform(new CircleTransform())
                                    .resize(mAvatarImageView.getWidth(), mAvatarImageView.getHeight())
                                    .into(mAvatarImageView);
                        }
                    }
            );
        }

        mUseridTextView = (TextView) view.findViewById(R.id.userid_text_view);
        mEmailTextView = (TextView) view.findViewById(R.id.email_textview);
        mPasswordTextView = (TextView) view.findViewById(R.id.password_textview);
        mSlaveAccountsBlock = (LinearLayout) view.findViewById(R.id.slave_accounts);
        mPhoneTextView = (TextView) view.findViewById(R.id.phone_textview);

        // The panel block is set up only for master users. For others mTimeZoneTextView and
        // mPanelLocationTextView stay null.
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            initPanelInfoBlock(view);
        }

        initUserInfoBlock(view);
        mAccountsHeader = view.findViewById(R.id.account_list_block);
        mAccountsSeparator = view.findViewById(R.id.account_list_separator);
        View dateFormatBlock = view.findViewById(R.id.date_format_block);

        //Check if account block should be visible and update initial state
        if (!FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels() || !FlavorFactory.getFlavorInstance().isHideAccountList()) {
            //Toggle account view
            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                // For master users the header becomes visible. That also allows
                // PanelAccountResponseListener to build account rows, and it wires the add and
                // delete buttons.
                mAccountsHeader.setVisibility(View.VISIBLE);
                mAccountsSeparator.setVisibility(View.VISIBLE);
                mAddUserButton = (ImageView) view.findViewById(R.id.add_slave_user_button);
                mAddUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In the single-account, multiple-panels flavor the add button first
                        // offers a choice between creating a new user and linking an existing one.
                        // Other flavors go straight to the create dialog.
                        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels()) {
                            showAddNewUserOptionsDialog();
                        } else {
                            showAddNewUserDialog();
                        }
                    }
                });

                mDeleteUserButton = (ImageView) view.findViewById(R.id.delete_slave_user_button);
                mDeleteUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion through this button happens in a separate activity. Coming back
                        // triggers onResume, which reloads the list.
                        startNewActivity(false, DeleteAccountActivity.Companion.newIntent(getContext()));
                    }
                });

            } else {
                // Non-master users get the header hidden, so no account rows are added for them.
                mAccountsHeader.setVisibility(View.GONE);
                mAccountsSeparator.setVisibility(View.GONE);
            }
        }

        // Hiding the block doesn't skip the spinner setup below, so mDateFormatSpinner is always
        // assigned. That matters because UserInfoPostResponseListener and
        // PanelAccountResponseListener read it.
        if (!FlavorFactory.getFlavorInstance().isShowDateFormat())
            dateFormatBlock.setVisibility(View.GONE);
        mDateFormatSpinner = (Spinner) view.findViewById(R.id.date_format_spinner);
        // The order of these three strings defines the position values that are sent as
        // "date_format" and read back from the server.
        ArrayList<String> dateFormatList = new ArrayList<>();
        dateFormatList.add(getString(R.string.yyyy_mm_dd));
        dateFormatList.add(getString(R.string.dd_mm_yyyy));
        dateFormatList.add(getString(R.string.mm_dd_yyyy));
        ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_text, dateFormatList);
        dateFormatAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
        mDateFormatSpinner.setAdapter(dateFormatAdapter);
        // The listener is attached before the initial setSelection(0). Its first callback is
        // ignored through mInitialSelection, so building the view doesn't post a date format.
        mDateFormatSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        mDateFormatSpinner.setSelection(0);

        return view;
    }

    /**
     * Wires the three user rows. The password and phone rows open their own activities, whose
     * changes show after onResume reloads. The email row edits in place through a dialog.
     */
    private void initUserInfoBlock(View view) {
        View passwordRow = view.findViewById(R.id.password_block);
        View emailRow = view.findViewById(R.id.email_block);
        View phoneRow = view.findViewById(R.id.phone_block);

        passwordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewActivity(false, ChangePasswordActivity.newIntent(getContext()));
            }
        });

        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateCurrentUserEmailDialog();
            }
        });

        phoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewActivity(false, UserPhoneActivity.Companion.newIntent(getContext()));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment becomes visible, including on return from the password,
        // phone, delete-account and panel settings activities. This reload is how their changes
        // reach this page.
        doGetPanelAccount();
    }

    /**
     * Shows the panel block when either setting is enabled in the flavor, and only wires and looks
     * up the rows that are enabled. A row whose flavor flag is off keeps a null text view.
     */
    private void initPanelInfoBlock(View view) {
        //Panel info/settings
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() || FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
            View block = view.findViewById(R.id.panel_info_block);
            block.setVisibility(View.VISIBLE);

            if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {
                View timeZoneRow = view.findViewById(R.id.time_zone_block);
                timeZoneRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap doesn't open the settings screen directly. It first checks the
                        // panel mode, and PanelModeResponseListener decides what opens.
                        doGetPanelMode(SETTING_TIME_ZONE_BLOCK);
                    }
                });
                timeZoneRow.setVisibility(View.VISIBLE);
                mTimeZoneTextView = (TextView) view.findViewById(R.id.time_zone_text_view);
            }

            if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
                View panelLocationRow = view.findViewById(R.id.panel_location_block);
                panelLocationRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doGetPanelMode(SETTING_PANEL_LOCATION_BLOCK);
                    }
                });
                panelLocationRow.setVisibility(View.VISIBLE);
                mPanelLocationTextView = (TextView) view.findViewById(R.id.panel_location_text_view);
            }
        }
    }

    /**
     * Option index 0 opens the create-user dialog and index 1 opens the link-existing-user dialog.
     * The switch maps the tapped index to these in the array's order.
     */
    private void showAddNewUserOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String[] options = new String[] {
                getString(R.string.v2_newuser_wizard_create_new),
                getString(R.string.v2_newuser_wizard_link_to_existing),
        };


        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0:
                        showAddNewUserDialog();
                        break;
                    case 1:
                        showAddLinkedNewUserDialog();
                        break;
                }
            }
        });

        final Dialog optionsDialog = builder.create();
        optionsDialog.setCancelable(true);
        optionsDialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(optionsDialog);
        optionsDialog.show();
    }

    /**
     * The Save button is created with a null listener and rewired in onShow. Input that fails
     * validation then leaves the dialog open instead of closing it through AlertDialog's automatic
     * dismissal.
     */
    private void showAddNewUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_slave_user, null);

        builder.setView(dialogView);

        // Assigned to the shared fields so doAddSlaveAccount can read the values after this dialog
        // has been dismissed.
        mNewUserPasswordEditText = (EditText) dialogView.findViewById(R.id.password_editText);
        mNewUseridEditText = (EditText) dialogView.findViewById(R.id.userid_editText);
        mNewUserEmailEditText = (EditText) dialogView.findViewById(R.id.email_editText);

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // The button exists only after the dialog is shown, which is why its click
                // listener is replaced inside onShow.
                Button saveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            String userid  = mNewUseridEditText.getText().toString();
                            // Validation runs in this order: id, password, email. The first
                            // failure throws, its message is logged and shown as a toast, and the
                            // method returns. The dialog stays open and later fields aren't
                            // checked.
                            StringValidationExtKt.validated(userid, ValidatorType.username.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);

                            String password  = mNewUserPasswordEditText.getText().toString();
                            StringValidationExtKt.validated(password, ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);

                            String email  = mNewUserEmailEditText.getText().toString();
                            StringValidationExtKt.validated(email, ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }
                        // The dialog is dismissed before the request, and doAddSlaveAccount then
                        // reads the values from the edit text fields. Errors arrive through
                        // AddSlaveErrorListener after the dialog has closed.
                        dialog.dismiss();

                        doAddSlaveAccount();
                    }
                });
            }
        });

        alertDialog.show();
        getMDialogs().add(alertDialog);
    }

    /**
     * The link dialog asks only for an id and a password. It reassigns the shared id and password
     * fields to its own views, but mNewUserEmailEditText keeps whatever view it held before.
     */
    private void showAddLinkedNewUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_linked_slave_user, null);

        builder.setView(dialogView);

        mNewUseridEditText = (EditText) dialogView.findViewById(R.id.userid_editText);
        mNewUserPasswordEditText = (EditText) dialogView.findViewById(R.id.password_editText);

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pressing Cancel closes the dialog without sending anything.
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button saveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String userid  = mNewUseridEditText.getText().toString();
                            StringValidationExtKt.validated(userid, ValidatorType.username.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);

                            String password  = mNewUserPasswordEditText.getText().toString();
                            StringValidationExtKt.validated(password, ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }

                        // The dialog isn't dismissed here. doRegisterLinkUser closes it only on
                        // success, so after an error the user can correct the password in the same
                        // dialog.
                        doRegisterLinkUser(alertDialog);
                    }
                });
            }
        });

        alertDialog.show();
        getMDialogs().add(alertDialog);
    }

    /**
     * Offers "Edit user information" only for entries whose mHasMaster isn't "1". "Delete" is
     * always last, so the list has one or two items.
     */
    private void showEditOrDeleteDialog(final SimpleUserInfo userInfo) {
        String editInformation = getString(R.string.v2_hd_edit_user_information);
        String delete = getString(R.string.v2_delete);

        final ArrayList<String> infoStrings = new ArrayList<>();

        //Add "Edit user information" and "Delete" option for master user
        //otherwise, for slave user add "Delete" option only

        if (!userInfo.mHasMaster.equals("1")) {
            infoStrings.add(editInformation);
        }
        infoStrings.add(delete);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(infoStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped item is matched by its label, not its index, because the index of
                // Delete shifts when the edit option is missing.
                if (infoStrings.get(which).equals(editInformation)) {
                    showEditUserDialog(userInfo);
                } else {
                    showDeleteUserDialog(userInfo);
                }
            }
        });

        final Dialog optionsDialog = builder.create();
        optionsDialog.setCancelable(true);
        optionsDialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(optionsDialog);
        optionsDialog.show();
    }

    /**
     * Asks for confirmation and deletes on Yes. The dialog has no negative button, so the user
     * backs out by cancelling or tapping outside.
     */
    private void showDeleteUserDialog(final SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.v2_mg_confirm_delete);
        builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user's mIndex is what identifies the account in the request.
                doDeleteSlaveAccount(userInfo);
            }
        });

        final Dialog deleteDialog = builder.create();
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(deleteDialog);
        deleteDialog.show();
    }

    /**
     * Prefills the dialog with the email currently shown on the page. Like the add dialog, it
     * rewires Save in onShow so invalid input keeps the dialog open.
     */
    private void showUpdateCurrentUserEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_current_user_email, null);

        builder.setView(dialogView);

        // Stored in a field because doUpdateCurrentUserEmail reads the value after this dialog is
        // dismissed.
        mUpdateCurrentUserEmailEditText = (EditText) dialogView.findViewById(R.id.email_editText);
        mUpdateCurrentUserEmailEditText.setText(mEmailTextView.getText().toString());

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button saveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String email  = mUpdateCurrentUserEmailEditText.getText().toString();
                            // The email is checked with the same validator and bounds as in the
                            // add-user dialog. A failure shows a toast and keeps the dialog open.
                            StringValidationExtKt.validated(email, ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }
                        dialog.dismiss();

                        doUpdateCurrentUserEmail();
                    }
                });
            }
        });
        getMDialogs().add(alertDialog);
        alertDialog.show();
    }

    /**
     * Edits another user's password and email. The id is shown as read-only text. Its edit texts
     * are local final variables, not the shared fields, so the add dialogs don't interfere with
     * it.
     */
    private void showEditUserDialog(final SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_slave_user, null);

        builder.setView(dialogView);

        TextView useridTextView = (TextView)dialogView.findViewById(R.id.userid_text_view);
        useridTextView.setText(userInfo.mUserID);

        final EditText pwEdittext = (EditText)dialogView.findViewById(R.id.password_editText);
        pwEdittext.setText("1234567890");

        final EditText emailEdittext = (EditText)dialogView.findViewById(R.id.email_editText);
        emailEdittext.setText(userInfo.mMailAddress);

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button saveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String password  = pwEdittext.getText().toString();
                            // The password is validated before the email. The first failure shows
                            // a toast and stops, so the update isn't sent.
                            StringValidationExtKt.validated(password, ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);

                            String email  = emailEdittext.getText().toString();
                            StringValidationExtKt.validated(email, ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }
                        dialog.dismiss();

                        // A new SimpleUserInfo is built from the edited values. The id and mIndex
                        // are copied from the original, because doUpdateSlaveAccount identifies
                        // the account by mIndex.
                        SimpleUserInfo newUserInfo = new SimpleUserInfo();
                        newUserInfo.mUserID = userInfo.mUserID;
                        newUserInfo.mMailAddress = emailEdittext.getText().toString();
                        newUserInfo.mIndex = userInfo.mIndex;
                        newUserInfo.mPassword = pwEdittext.getText().toString();

                        doUpdateSlaveAccount(newUserInfo);
                    }
                });
            }
        });

        getMDialogs().add(alertDialog);
        alertDialog.show();
    }

    /**
     * Builds the create-user body from the shared edit texts: "id", "passwd", "passwd_confirm" and
     * "mail". The passwords go through the flavor's encoding first.
     */
    private void doAddSlaveAccount() {
        String command = HomePortalCommands.INSTANCE.getREGISTER_USER_POST();
        JSONObject jsonBody = new JSONObject();

        String userid = "";
        String password = mNewUserPasswordEditText.getText().toString();
        // The confirmation value is read from the same password field as the password, and both go
        // through the same encoding, so "passwd" and "passwd_confirm" always match.
        String view_password = mNewUserPasswordEditText.getText().toString();
        String mailAddress = "";

        EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            userid = mNewUseridEditText.getText().toString();
            jsonBody.put("id", userid);
            // Base64 sends the encode type's own value as "pw_encrypted" and MD5 sends "hashed".
            // For any other encode type the plain text is sent and no "pw_encrypted" key is added.
            switch(encodeType) {
                case Base64:
                    jsonBody.put("pw_encrypted", encodeType.getType());
                    password = StringEncodingExtKt.base64Encoded(password);
                    // If the helper returns null, an empty string is stored instead, so the JSON
                    // body gets a string value.
                    password = (password == null)?"":password;
                    view_password = StringEncodingExtKt.base64Encoded(view_password);
                    view_password = (view_password == null)?"":view_password;
                    break;
                case MD5:
                    jsonBody.put("pw_encrypted", "hashed");
                    password = StringHashingExtKt.md5Hashed(password);
                    password = (password == null)?"":password;
                    view_password = StringHashingExtKt.md5Hashed(view_password);
                    view_password = (view_password == null)?"":view_password;
                    break;
            }
            jsonBody.put("passwd", password);
            jsonBody.put("passwd_confirm", view_password);

            mailAddress = mNewUserEmailEditText.getText().toString();
            jsonBody.put("mail", mailAddress);

        } catch (JSONException e) {
            // A JSONException only logs here. The request below is still sent with whatever keys
            // were added before the failure.
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new AddSlaveResponseListener(UserInfoFragment.this, true), new AddSlaveErrorListener(UserInfoFragment.this, true), true, null);
    }

    /**
     * Sends "id" and the encoded "passwd" to link an existing user. It uses its own anonymous
     * listeners with showErrors false, so every message the user sees for this request comes from
     * the code below.
     */
    private void doRegisterLinkUser(final AlertDialog dialog) {
        String command = HomePortalCommands.INSTANCE.getREGISTER_LINK_USER_POST();
        JSONObject jsonBody = new JSONObject();
        try {
            String userid = mNewUseridEditText.getText().toString();
            String password = mNewUserPasswordEditText.getText().toString();
            EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

            jsonBody.put("id", userid);
            switch(encodeType) {
                case Base64:
                    jsonBody.put("pw_encrypted", encodeType.getType());
                    password = StringEncodingExtKt.base64Encoded(password);
                    password = (password == null)? "" : password;
                    break;
                case MD5:
                    jsonBody.put("pw_encrypted", "hashed");
                    password = StringHashingExtKt.md5Hashed(password);
                    password = (password == null)? "" : password;
                    break;
            }
            jsonBody.put("passwd", password);

            // The id is captured in a final local so the error listener can pass it to the captcha
            // screen.
            final String finalUserid = userid;
            sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new VolleyResponseListener(UserInfoFragment.this, false) {
                @Override
                public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                    if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                        // The add dialog closes only on a successful response, then a
                        // non-cancelable confirmation appears. Its OK button reloads the account
                        // list.
                        dialog.dismiss();
                        final UserInfoFragment userInfoFragment = (UserInfoFragment) fragment;
                        AlertDialog success = new AlertDialog.Builder(UserInfoFragment.this.getContext())
                                .setMessage(R.string.v2_mg_update_successful)
                                .setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dClicked, int which) {
                                        dClicked.dismiss();
                                        userInfoFragment.doGetPanelAccount();
                                    }
                                }).create();
                        success.setCancelable(false);
                        success.setCanceledOnTouchOutside(false);
                        UserInfoFragment.this.getMDialogs().add(success);
                        success.show();
                    }
                }
            }, new VolleyErrorListener(UserInfoFragment.this, false, command) {
                @Override
                public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                    // ErrorHandler turns the error into a code and a message. If it returns null,
                    // nothing is shown.
                    ErrorHandler.ErrorResponse errorResponse = ErrorHandler.INSTANCE.getErrorResponse(error, command);
                    if (errorResponse != null) {
                        String code = errorResponse.getCode();
                        // Code "011" tints the password field with the wrongPW color. Code "018"
                        // opens LoginCaptchaActivity with the ADD_LINKED_USER entry and the id. In
                        // either case a non-empty message is also shown as a toast.
                        if (code.equals("011")) {
                            UIHelper.INSTANCE.tintWidget(mNewUserPasswordEditText, R.color.wrongPW);
                        } else if (code.equals("018")) {
                            UserInfoFragment.this.startNewActivity(false, LoginCaptchaActivity.Companion.newIntent(UserInfoFragment.this.getContext(),
                                    LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER,
                                    finalUserid));
                        }

                        if(!errorResponse.getMessage().isEmpty()) {
                            UIHelper.INSTANCE.showToast(errorResponse.getMessage());
                        }
                    }
                }
            }, false, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by mIndex, sent as "user_id". On success DeleteSlaveResponseListener reloads the
     * list.
     */
    private void doDeleteSlaveAccount(SimpleUserInfo userInfo) {
        String command = HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("user_id", userInfo.mIndex);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new DeleteSlaveResponseListener(UserInfoFragment.this, true), new DeleteSlaveErrorListener(UserInfoFragment.this, true), true, null);
    }

    /**
     * Sends "user_id", "mail" and the encoded "passwd", with the same encoding rules as
     * doAddSlaveAccount. On success UpdateSlaveResponseListener reloads the list.
     */
    private void doUpdateSlaveAccount(SimpleUserInfo userInfo) {
        String command = HomePortalCommands.INSTANCE.getREGISTER_USER_PUT();
        JSONObject jsonBody = new JSONObject();
        String password = userInfo.mPassword;

        EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            jsonBody.put("user_id", userInfo.mIndex);
            jsonBody.put("mail", userInfo.mMailAddress);
            switch(encodeType) {
                case Base64:
                    jsonBody.put("pw_encrypted", encodeType.getType());
                    password = StringEncodingExtKt.base64Encoded(password);
                    password = (password == null)?"":password;
                    break;
                case MD5:
                    jsonBody.put("pw_encrypted", "hashed");
                    password = StringHashingExtKt.md5Hashed(password);
                    password = (password == null)?"":password;
                    break;
            }
            jsonBody.put("passwd", password);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new UpdateSlaveResponseListener(UserInfoFragment.this, true), new UpdateSlaveErrorListener(UserInfoFragment.this, true), true, null);
    }

    /**
     * Reads the email from the email dialog's field, which showUpdateCurrentUserEmailDialog must
     * have assigned before. The result is handled by the listeners shared with the date format
     * update.
     */
    private void doUpdateCurrentUserEmail() {
        String command = HomePortalCommands.INSTANCE.getUSER_INFO_POST();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("mail", mUpdateCurrentUserEmailEditText.getText().toString());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new UserInfoPostResponseListener(UserInfoFragment.this, true), new UserInfoPostErrorListener(UserInfoFragment.this, true), true, null);
    }

    /**
     * Posts only "date_format" with the spinner position. On success UserInfoPostResponseListener
     * stores the position globally, and on failure the page reloads, which puts the server's value
     * back into the spinner.
     */
    private void doUpdateDateFormat(int dateFormat) {
        String command = HomePortalCommands.INSTANCE.getUSER_INFO_POST();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("date_format", dateFormat);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new UserInfoPostResponseListener(UserInfoFragment.this, true), new UserInfoPostErrorListener(UserInfoFragment.this, true), true, null);
    }

    /**
     * Adds one tappable row per user to mSlaveAccountsBlock. The row height is 50 dp converted to
     * pixels: at a display density of 2.0 that gives 100 px, at 1.5 it gives 75 px, and the cast
     * to int drops any fraction.
     */
    private void initSlaveBlock(final SimpleUserInfo userinfo) {
        Resources r = getContext().getResources();
        float accountBlockHeight = 50.0f;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, accountBlockHeight, r.getDisplayMetrics());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View accountBlock = inflater.inflate(R.layout.include_slave_account_info, null);
        accountBlock.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)px));
        mSlaveAccountsBlock.addView(accountBlock);
        TextView useridTextView = (TextView)accountBlock.findViewById(R.id.id_text_view);
        useridTextView.setText(userinfo.mUserID);
        accountBlock.setClickable(true);
        accountBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row opens the read-only info dialog for that user.
                showUserInfoDialog(userinfo);
            }
        });
    }

    /**
     * A read-only view of the user's id and email. The email text scrolls, so long addresses
     * remain readable inside the fixed dialog layout.
     */
    private void showUserInfoDialog(SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_slave_user_info, null);

        builder.setView(dialogView);

        TextView useridTextView = (TextView)dialogView.findViewById(R.id.userid_text_view);
        useridTextView.setText(userInfo.mUserID);

        TextView passwordTextView = (TextView)dialogView.findViewById(R.id.password_text_view);
        passwordTextView.setText("1234567890");

        TextView emailTextView = (TextView)dialogView.findViewById(R.id.email_text_view);
        emailTextView.setText(userInfo.mMailAddress);
        emailTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        getMDialogs().add(alertDialog);
        alertDialog.show();
    }

    /**
     * Returns false and disables the add button, tinting it grey, when the count reaches
     * mAccountLimit. Otherwise it returns true and re-enables it. Multiplying by white leaves the
     * icon's colours unchanged. With mAccountLimit 4, a count of 3 enables the button and 4
     * disables it.
     */
    private Boolean checkMaxSlaveAccountNumber(int numberofSlave) {
        Boolean bRet = true;

        if (numberofSlave >= mAccountLimit) {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(false);
                mAddUserButton.setColorFilter(Color.parseColor("#888888"), PorterDuff.Mode.MULTIPLY);
            }
            bRet = false;
        } else {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(true);
                mAddUserButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
            }
        }

        return bRet;
    }

    /**
     * With the account-limit flavor it requests the account list endpoint, otherwise the panel
     * account endpoint. PanelAccountResponseListener reads the response with the same flag, so the
     * two checks must stay in step.
     */
    private void doGetPanelAccount() {
        JSONObject jsonBody = new JSONObject();
        String command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT();

        String url = FlavorFactory.getFlavorInstance().isEnableUserAccountLimit() ? HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST() : command;
        sendRESTCommand(url, GlobalInfo.INSTANCE.getSToken(), jsonBody, new PanelAccountResponseListener(this, true), new PanelAccountErrorListener(this, true), true, null);
    }

    /**
     * Asks for the panel modes before a panel setting is changed. The origin code tells
     * PanelModeResponseListener which screen to open when allowed.
     */
    private void doGetPanelMode(int from) {
        String command = HomePortalCommands.INSTANCE.getPANEL_MODE();
        JSONObject jsonBody = new JSONObject();
        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonBody, new PanelModeResponseListener(this, from), new PanelModeErrorListener(this, from, command), true, null);
    }

    /**
     * Shows a PIN-style dialog when the flavor replaces the passcode with a master code, and a
     * password dialog otherwise. CodeDialogManager checks the entry against the given stored
     * password: success opens the intent, failure shows the message as a toast.
     */
    private void confirmPassword(String password, final Intent intent) {
        int dialogStyle;
        if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
            dialogStyle = CodeDialogManager.STYLE_PINCODE;
        } else {
            dialogStyle = CodeDialogManager.STYLE_DIALOG_PASSWORD;
        }
        Dialog dialog = new CodeDialogManager(this, password, dialogStyle,
                FlavorFactory.getFlavorInstance().pinCodeCheckType(),
                new CodeDialogManager.OnConfirmPasswordListener() {
                    @Override
                    public void onSuccess() {
                        startNewActivity(false, intent);
                    }

                    @Override
                    public void onFailure(String message) {
                        UIHelper.INSTANCE.showToast(message);
                    }
                }).getDialog();

        getMDialogs().add(dialog);
        dialog.show();


    }

    /**
     * Skips the first selection callback, which comes from the initial setSelection(0) in
     * onCreateView. After that, each selection posts its position as the new date format through
     * doUpdateDateFormat.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private boolean mInitialSelection = true;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            if (mInitialSelection) {
                mInitialSelection = false;
                return;
            }
            doUpdateDateFormat(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
