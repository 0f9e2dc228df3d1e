/*
 * Shows and edits the SMS report level of the logged-in account and, for master users, of the
 * other panel accounts and of extra SMS recipients. onCreateView wires the buttons and always
 * requests the panel account list; master users also request the extra recipient settings. The
 * account response fills mUserData, the phone and status texts and mAccounts, which initSlaveBlock
 * renders, while the settings response fills mSettings, which initExtraBlock renders. Tapping the
 * set button or an account row opens a single-choice dialog that edits that JSONObject in place
 * and, on Apply, posts it and reloads the account list. Extra recipients are added, edited or
 * removed in separate activities, and a result code of 1 reloads them.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_SMS_Report_Fragment extends CommandFragment {
    private View mAccountBlock;
    private LinearLayout mAccountList ;

    private View mExtraBlock;
    private LinearLayout mExtraList ;
    private ImageView mExtraAddButton ;
    private ImageView mExtraDeleteButton ;

    private TextView mSmsStatus ;
    private TextView mSmsText ;
    private Button mSmsSetButton ;

    /**
     * Holds the last code passed to startActivityForResult. onActivityResult switches on
     * resultCode, not on the request code, so this value only goes out with the launch.
     */
    private int requestCode = 0;
	/**
	 * ADD_OK is used both for adding a new recipient and for editing an existing one; REMOVE_OK is
	 * used for removal.
	 */
	int ADD_OK = 1;
	int REMOVE_OK = 2;

    /**
     * The account-list entry whose id equals the logged-in user's id. It stays null until the
     * first matching response, and the set button does nothing while it is null. The dialog edits
     * this object in place.
     */
    private JSONObject mUserData = null;

    /**
     * Extra SMS recipients parsed from the get-user-SMS-report response. The whole list is
     * replaced on each response, and it is handed to the remove activity.
     */
    private ArrayList<NewReportSettings> mSettings = new ArrayList<>();
    /**
     * Accounts other than the logged-in one, filled only when the user is a master user, in server
     * order.
     */
    private ArrayList<JSONObject> mAccounts = new ArrayList<>();

    public static Notification_SMS_Report_Fragment newInstance() {
        return new Notification_SMS_Report_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.v2_sms_setting);
        View rootView = inflater.inflate(R.layout.fragment_settings_notification_sms, container, false);

        mSmsText = (TextView)rootView.findViewById(R.id.sms_textview);
        mSmsStatus = (TextView)rootView.findViewById(R.id.sms_push_text);
        mSmsSetButton = (Button)rootView.findViewById(R.id.sms_setting);

        mAccountBlock = rootView.findViewById(R.id.account_block);
        mExtraBlock = rootView.findViewById(R.id.extra_block);

        mAccountList = (LinearLayout) rootView.findViewById(R.id.slave_accounts);
        mExtraList = (LinearLayout) rootView.findViewById(R.id.extra_sms);

        mExtraAddButton = (ImageView) rootView.findViewById(R.id.add_group);
        mExtraDeleteButton = (ImageView) rootView.findViewById(R.id.delete_group);

        mSmsSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the account list has loaded there is no JSON to edit, so the tap is
                // ignored.
                if (mUserData != null) {
                    showSettingsAlertDialog(true, mUserData);
                }
            }
        });

        mExtraAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddSMS();
            }
        });

        mExtraDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRemoveSMS();
            }
        });

        // Non-master users see neither the account block nor the extra block, and the
        // extra-recipient request is never sent for them.
        if(!GlobalInfo.INSTANCE.getSIsMasterUser()) {
            mAccountBlock.setVisibility(View.GONE);
            mExtraBlock.setVisibility(View.GONE);
        } else {
            mAccountBlock.setVisibility(View.VISIBLE);
            mExtraBlock.setVisibility(View.VISIBLE);
            doGetUserReportSettings();

            TextView tv = (TextView)rootView.findViewById(R.id.slave_title);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.v2_account_list);
            tv = (TextView)rootView.findViewById(R.id.extra_title);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.v2_sms_extra_report_list);
        }

        TextView tv = (TextView)rootView.findViewById(R.id.sms_title);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.v2_account_mobile_phone);
        // Runs for every user. For master users this request and doGetUserReportSettings can
        // finish in either order; they write separate fields and separate lists.
        doGetPanelAccount();

        return rootView;
    }

    @Override
    public void onPause() {
        // Once super.onPause has run, the queue drops every pending request carrying this
        // fragment's tag, including the POSTs built in doSetReportSettings, so their listeners are
        // not delivered.
        super.onPause();

        // Cancel the request
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).getRequestQueue().cancelAll(getMTagString());
    }

    /**
     * isMain selects the endpoint that doSetReportSettings uses. Choosing an item writes straight
     * into setting, so the current value is read first to allow a restore on cancel. If
     * send_SMS_report is missing, the original value stays "".
     */
    private void showSettingsAlertDialog(final boolean isMain, final JSONObject setting) {
        String originalValue = "";
        try {
            originalValue = setting.getString("send_SMS_report");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The anonymous cancel listener needs an effectively final copy of the value.
        final String finalOriginalValue = originalValue;

        // Create items array
        final String[] items = new String[] {
                UIHelper.INSTANCE.getResString(R.string.v2_all),
                UIHelper.INSTANCE.getResString(R.string.v2_burglar),
                UIHelper.INSTANCE.getResString(R.string.v2_none)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Add OK button event and its default event
        builder.setPositiveButton(R.string.v2_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Posts whatever send_SMS_report holds now. If the key or, for other accounts,
                    // user_id is missing, the exception is caught and nothing is sent.
                    doSetReportSettings(isMain, setting);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Restore the original value when the dialog is cancelled
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // Only cancelling by back press or an outside tap restores the old code. After
                    // Apply the edited JSON keeps the new value until the account list is
                    // reloaded.
                    setting.put("send_SMS_report", finalOriginalValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The preselected row comes from matching the title that ExtensionsKt.toReportSettingTitle
        // gives for the original value against items. When nothing matches, index 0 (All) is
        // preselected.
        AlertDialog alertDialog = builder.setSingleChoiceItems(items,
                                                               mapSettingToSingleChoiceIndex(items, ExtensionsKt.toReportSettingTitle(originalValue)),
                                                               new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Index-to-code mapping: 0 gives "3", 1 gives "1", 2
                                                                // gives "0". The order of items must stay All,
                                                                // burglar, none, or the codes shift. A choice only
                                                                // changes the JSON; nothing is sent before Apply.
                                                                switch (i) {
                                                                    case 0: // All
                                                                        try {
                                                                            setting.put("send_SMS_report", "3");
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        break;
                                                                    case 1: // Only alarm
                                                                        try {
                                                                            setting.put("send_SMS_report", "1");
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        break;
                                                                    case 2: // None
                                                                        try {
                                                                            setting.put("send_SMS_report", "0");
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        break;
                                                                }
                                                            }}).create();
        // Add dialog to list
        getMDialogs().add(alertDialog);
        alertDialog.show();
    }

    /**
     * Rebuilds the account rows from mAccounts. If an entry lacks id or send_SMS_report, the
     * JSONException stops the loop and leaves the rows already added; the caller logs it.
     */
    private void initSlaveBlock() throws JSONException {
        mAccountList.removeAllViews();

        for (int i = 0; i < mAccounts.size(); i++) {
            final JSONObject userinfo = mAccounts.get(i);
            // Converts the 50 dp row height to pixels. For example, density 2.0 gives a height of
            // 100 px.
            float scale = getResources().getDisplayMetrics().density;
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.notification_settings_list_row, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (50 * scale)));
            mAccountList.addView(view);

            TextView valueView = (TextView) view.findViewById(R.id.value_text_view);
            valueView.setText(userinfo.getString("id"));

            TextView textView = (TextView) view.findViewById(R.id.settings_text_view);
            // The code is read as an int here but as a string elsewhere. 0 shows none and 1 shows
            // burglar; 3 and any other value, for example 2, show All.
            int status = userinfo.getInt("send_SMS_report");
            switch (status) {
                case 0:
                    textView.setText(R.string.v2_none);
                    break;
                case 1:
                    textView.setText(R.string.v2_burglar);
                    break;
                case 3:
                    textView.setText(R.string.v2_all);
                    break;
                default:
                    textView.setText(R.string.v2_all);
                    break;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the same JSONObject that is stored in mAccounts, so the dialog's
                    // in-place edits affect the list entry.
                    showSettingsAlertDialog(false, userinfo);
                }
            });
        }
    }

    /**
     * Rebuilds the extra recipient rows from mSettings. Each row shows getMValue and the level
     * label, using the same row layout and 50 dp height as the account rows.
     */
    private void initExtraBlock() {
        mExtraList.removeAllViews();

        for(int i=0; i<mSettings.size(); i++) {
            final NewReportSettings report = mSettings.get(i);
            float scale = getResources().getDisplayMetrics().density;
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.notification_settings_list_row, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(50 * scale)));
            mExtraList.addView(view);

            TextView valueView = (TextView)view.findViewById(R.id.value_text_view);
            valueView.setText(report.getMValue());

            TextView tvSetting = (TextView)view.findViewById(R.id.settings_text_view);
            // "0" shows none and "1" shows burglar; "3" and any other string show All.
            switch (report.getMSetting()) {
                case "0":
                    tvSetting.setText(R.string.v2_none);
                    break;
                case "1":
                    tvSetting.setText(R.string.v2_burglar);
                    break;
                case "3":
                    tvSetting.setText(R.string.v2_all);
                    break;
                default:
                    tvSetting.setText(R.string.v2_all);
                    break;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing reuses the add activity, with the tapped entry passed as an extra.
                    startEditSMS(report);
                }
            });
        }
    }

    /**
     * The logged-in account posts main_level to USER_SMS_REPORT. Other accounts post user_id and
     * send_SMS_report to REGISTER_USER_PUT. Both reload the account list on success so the shown
     * labels reflect the server. A missing send_SMS_report throws before any request is built.
     */
    private void doSetReportSettings(boolean isMain, JSONObject setting) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        String level = setting.getString("send_SMS_report");
        Request<String> request;

        if(isMain) {
            params.put("main_level", level);

            request = Command.Companion.makePostStringRequest(
                    HomePortalCommands.INSTANCE.getCommandPrefix(),
                    HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(),
                    GlobalInfo.INSTANCE.getSToken(),
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);
                            // Reloading overwrites mUserData and the status text with what the
                            // server now holds.
                            doGetPanelAccount();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(), error);
                        }
                    });
        } else {
            // The key read here is user_id, not the id shown in the row. If it is absent the
            // method throws and nothing is posted.
            params.put("user_id", setting.getString("user_id"));
            params.put("send_SMS_report", level);

            request = Command.Companion.makePostStringRequest(
                    HomePortalCommands.INSTANCE.getCommandPrefix(),
                    HomePortalCommands.INSTANCE.getREGISTER_USER_PUT(),
                    GlobalInfo.INSTANCE.getSToken(),
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);
                            // Reloading rebuilds mAccounts, so the account rows are recreated from
                            // the server response.
                            doGetPanelAccount();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getREGISTER_USER_PUT(), error);
                        }
                    });
        }

        // Add the request to the RequestQueue.
        request.setTag(getMTagString());
        VolleySingleton.Companion.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Turns a code into the label shown for the logged-in account: "0" gives none, "1" gives
     * burglar, and anything else, such as "3", gives All.
     */
    private String mapReportSettingChoiceToTitle(String choice) {
        String title;
        if(choice.equals("0")){ // None
            title= UIHelper.INSTANCE.getResString(R.string.v2_none);
        }
        else if(choice.equals("1")){ // Only alarm
            title= UIHelper.INSTANCE.getResString(R.string.v2_burglar);
        }
        else { // All
            title= UIHelper.INSTANCE.getResString(R.string.v2_all);
        }

        return title;
    }

    /**
     * Linear search that returns the first index whose title equals setting, or 0 when none does.
     * For example, a setting equal to items[2] returns 2, and an unknown title returns 0.
     */
    private int mapSettingToSingleChoiceIndex(String[] reportSettingTitles, String setting) {
        for(int i = 0; i < reportSettingTitles.length; i++) {
            if(reportSettingTitles[i].equals(setting)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The flavor decides whether PANEL_ACCOUNT_LIST or PANEL_ACCOUNT is sent. Both use the same
     * listeners, which read data.users from the response.
     */
    private void doGetPanelAccount() {
        JSONObject params = new JSONObject();

        if(FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()){
            sendRESTCommand(
                    HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST(),
                    GlobalInfo.INSTANCE.getSToken(),
                    params,
                    new PanelAccountResponseListener(this, true),
                    new PanelAccountErrorListener(this, true,HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST()),
                    true,
                    null);
        } else {
            sendRESTCommand(
                    HomePortalCommands.INSTANCE.getPANEL_ACCOUNT(),
                    GlobalInfo.INSTANCE.getSToken(),
                    params,
                    new PanelAccountResponseListener(this, true),
                    new PanelAccountErrorListener(this, true,HomePortalCommands.INSTANCE.getPANEL_ACCOUNT()),
                    true,
                    null);
        }
    }

    /**
     * Reads and writes the fragment through the fragment argument cast to this class, not through
     * the enclosing instance.
     */
    private class PanelAccountResponseListener extends VolleyResponseListener {
        public PanelAccountResponseListener(CommandFragment fragment, boolean newContextWhenResponse) {
            super(fragment, newContextWhenResponse);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if(CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                try {
                    Notification_SMS_Report_Fragment sms = (Notification_SMS_Report_Fragment)fragment;

                    // When data or users is missing, getJSONObject or getJSONArray throws, control
                    // jumps to the catch, and the previous rows stay on screen.
                    JSONArray jAry = response.getJSONObject("data").getJSONArray("users");
                    if(jAry == null)
                        return;

                    // The old rows and the old list are dropped before the loop refills them, so a
                    // failure partway leaves a partial list.
                    sms.mAccountList.removeAllViews();
                    sms.mAccounts.clear();
                    sms.mAccounts = new ArrayList<>();

                    // Only the entry whose id equals the logged-in user's id fills the phone and
                    // status fields and becomes mUserData. If no entry matches, mUserData keeps
                    // its previous value.
                    String master_id = GlobalInfo.INSTANCE.getSUserInfo().mUserID;
                    for(int i = 0; i< jAry.length(); i++) {
                        JSONObject user = jAry.getJSONObject(i);
                        if(user != null) {
                            if(user.getString("id").equals(master_id)) {
                                sms.mUserData = user;
                                sms.mSmsText.setText(user.getString("mobile_phone"));

                                String setting = user.getString("send_SMS_report");
                                final String reportSettingTitle = mapReportSettingChoiceToTitle(setting);

                                sms.mSmsStatus.setText(reportSettingTitle);
                            } else {
                                // add slave accounts
                                if(GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                    // Only master users collect the other accounts; for other
                                    // users they are skipped because the block is hidden.
                                    sms.mAccounts.add(user);
                                }
                            }
                        }
                    }

                    // The rows are rebuilt only after the loop, once mAccounts holds every
                    // non-matching entry.
                    if(GlobalInfo.INSTANCE.getSIsMasterUser()) {
                        sms.initSlaveBlock();
                    }
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    /**
     * An error is only logged. mUserData, the texts and the rows keep their previous content.
     */
    private class PanelAccountErrorListener extends VolleyErrorListener {
        public PanelAccountErrorListener(CommandFragment fragment, boolean newContextWhenError, String cmd) {
            super(fragment, newContextWhenError, cmd);
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + error.getMessage());
        }
    }

    /**
     * Called from onCreateView for master users and again whenever an add, edit or remove activity
     * returns result code 1.
     */
    private void doGetUserReportSettings() {
        JSONObject params = new JSONObject();

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getGET_USER_SMS_REPORT(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new UserReportSettingsResponseListener(this, true),
                new UserReportSettingsErrorListener(this, true, HomePortalCommands.INSTANCE.getGET_USER_SMS_REPORT()),
                true,
                null);
    }

    private class UserReportSettingsResponseListener extends VolleyResponseListener {
        public UserReportSettingsResponseListener(CommandFragment fragment, boolean newContextWhenResponse) {
            super(fragment, newContextWhenResponse);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if(CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                Notification_SMS_Report_Fragment sms = (Notification_SMS_Report_Fragment) fragment;

                sms.mSettings.clear();
                // parseJSON never returns null, so initExtraBlock always gets a list. It is empty
                // when data is missing.
                sms.mSettings = sms.parseJSON(response, "data");
                sms.initExtraBlock();
            }
        }
    }

    private class UserReportSettingsErrorListener extends VolleyErrorListener {
        public UserReportSettingsErrorListener(CommandFragment fragment, boolean newContextWhenError, String cmd) {
            super(fragment, newContextWhenError, cmd);
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + error.getMessage());
        }
    }

    /**
     * Each element needs id, name, mobile_phone and send_SMS_report as strings. The first element
     * that fails stops parsing, and the entries parsed before it are returned.
     */
    public ArrayList<NewReportSettings> parseJSON(JSONObject response, String key) {
        JSONArray jSettings = null;
        ArrayList<NewReportSettings> settings = new ArrayList<>();

        try{
            jSettings = response.getJSONArray(key);
            for(int i=0; i<jSettings.length(); i++) {
                JSONObject jSetting = jSettings.getJSONObject(i);
                settings.add(new NewReportSettings(jSetting.getString("id"), jSetting.getString("name"),
                        jSetting.getString("mobile_phone"), jSetting.getString("send_SMS_report")));
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        return settings;
    }

    /**
     * Opens the add activity with no extra, which leaves it in add mode; the result comes back
     * through onActivityResult.
     */
    void startAddSMS(){
        Intent intent = new Intent(getActivity(), Notification_SMS_Add_Activity.class);
        requestCode = ADD_OK;
        startActivityForResult(intent, requestCode);
    }

    void startEditSMS(NewReportSettings settings){
        Intent intent = new Intent(getActivity(), Notification_SMS_Add_Activity.class);
        // The NewReportSettings object goes into the Intent, so it must use one of the putExtra
        // overloads such as Serializable or Parcelable.
        intent.putExtra("extraSMS", settings);
        requestCode = ADD_OK;
        startActivityForResult(intent, requestCode);
    }

    void startRemoveSMS(){
        Intent intent = new Intent(getActivity(), Notification_SMS_Remove_Activity.class);
        // Hands the whole current mSettings list to the remove activity, which chooses the entries
        // to delete.
        intent.putExtra("settings", mSettings);
        requestCode = REMOVE_OK;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
        super.onActivityResult(requestcode, resultCode, data);

        // Only result code 1, equal to Activity.RESULT_FIRST_USER and not RESULT_OK, reloads the
        // extra recipients, whichever activity returned. Any other result, including a cancel,
        // leaves the list as it is.
        switch (resultCode) {
            case 1:
                doGetUserReportSettings();
                break;
        }
    }
}
