/*
 * Provides a form for adding or editing one SMS report recipient: a name, a country code picked
 * from a spinner, a phone number and one of three report levels. onCreateView wires the views and
 * fills the country lists from resources. When newInstance was given an existing report, it also
 * splits that report's stored value into code and number and preselects its level. initSpinner
 * runs after that split so the spinner can select the stored code. Saving joins code and number
 * with a dash and posts a single-entry smsReportSettings array; a response that passes the server
 * check sets the activity result and closes the screen.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_SMS_Add_Fragment extends CommandFragment {
    private EditText mNameEditText;
    private Spinner mCountryCodeSpinner;
    private EditText mSmsEditText;
    private Button mSaveButton;
    private Button mCancelButton;

    private RelativeLayout mPushAllButton;
    private ImageView mCheckmarkAll;
    private RelativeLayout mPushBurglarButton;
    private ImageView mCheckmarkBurglar;
    private RelativeLayout mPushNoneButton;
    private ImageView mCheckmarkNone;

    /**
     * Report levels sent as sendSmsReport; each checkmark handler and the edit-mode switch show
     * one checkmark, hide the other two and set mReportType to the matching tag.
     */
    private String TAG_ALL = "3";
    private String TAG_BURGLAR = "1";
    private String TAG_NONE = "0";

    /**
     * New entries default to TAG_ALL; edit mode overrides this from the stored setting.
     */
    private String mReportType = TAG_ALL;
    /**
     * Result code handed to the host activity after a successful save.
     */
    private int resultCode = 1;

    /**
     * Parallel lists: index i of codeArray holds the dialing code for the country at index i of
     * nameArray, and the spinner listener relies on this to map a position back to a code.
     */
    private ArrayList<String> nameArray = new ArrayList();
    private ArrayList<String> codeArray = new ArrayList();

    /**
     * phone_code holds the country code without the dash; it is set from the stored value in edit
     * mode and replaced whenever the spinner reports a selection.
     */
    private String phone_num = "";
    private String phone_code = "";
    /**
     * Null for a new recipient; otherwise the entry being edited, whose id is sent with the save
     * in place of an empty id.
     */
    private NewReportSettings mReport = null;
    private String mMobilePhone;

    /**
     * Stores the report on the instance before the view is created, so onCreateView can read it;
     * pass null to add a new recipient.
     */
    public static Notification_SMS_Add_Fragment newInstance(NewReportSettings report) {
        Notification_SMS_Add_Fragment fragment = new Notification_SMS_Add_Fragment();
        fragment.mReport = report;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_sms_add, container, false);
        mNameEditText = (EditText) v.findViewById(R.id.name_editText);
        mCountryCodeSpinner = (Spinner) v.findViewById(R.id.country_code);
        mSmsEditText = (EditText) v.findViewById(R.id.extral_sms_editText);
        mSaveButton = (Button) v.findViewById(R.id.btn_save);
        mCancelButton = (Button) v.findViewById(R.id.btn_cancel);
        // The button and checkmark views must be looked up before the click listeners below use
        // them.
        initSmsReportButton(v);
        initCheckMark(v);
        mSaveButton.setEnabled(true);

        // The two resource arrays are read by the same index, so country_code needs at least as
        // many entries as country.
        String[] nameArr = getResources().getStringArray(R.array.country);
        int[] codeArr = getResources().getIntArray(R.array.country_code);

        for (int i = 0, len = nameArr.length; i < len; i++) {
            String name = nameArr[i];
            // Codes become decimal strings so they can be matched against the code text parsed
            // from a stored value, e.g. 44 becomes "44".
            String code = String.format("%d", codeArr[i]);

            nameArray.add(name);
            codeArray.add(code);
        }

        mPushAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckmarkAll.setVisibility(View.VISIBLE);
                mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                mCheckmarkNone.setVisibility(View.INVISIBLE);
                mReportType = TAG_ALL;
            }
        });

        mPushBurglarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckmarkBurglar.setVisibility(View.VISIBLE);
                mCheckmarkAll.setVisibility(View.INVISIBLE);
                mCheckmarkNone.setVisibility(View.INVISIBLE);
                mReportType = TAG_BURGLAR;
            }
        });

        mPushNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckmarkNone.setVisibility(View.VISIBLE);
                mCheckmarkAll.setVisibility(View.INVISIBLE);
                mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                mReportType = TAG_NONE;
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty number shows a non-cancelable alert whose OK button only dismisses it,
                // and nothing is sent.
                phone_num = mSmsEditText.getText().toString();
                String name = mNameEditText.getText().toString();

                if (phone_num.length() == 0) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setMessage(Notification_SMS_Add_Fragment.this.getString(R.string.v2_mg_required_mobile)).setCancelable(false)
                            .setPositiveButton(Notification_SMS_Add_Fragment.this.getString(R.string.v2_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = dialogBuilder.create();
                    alert.show();
                    return;
                }

                // The stored format is code, dash, number, e.g. code "44" and number "7700123456"
                // give "44-7700123456"; the edit-mode parsing below reverses this.
                mMobilePhone = phone_code + "-" + mSmsEditText.getText().toString();
                doAddExtraSms(name, mMobilePhone, mReportType);
            }
        });

        // Cancel closes the screen without setting a result.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        if (mReport != null) {
            mNameEditText.setText(mReport.getMName());
            String value = mReport.getMValue();
            // Splits at the first dash: "44-7700123456" gives index 2, code "44" and number
            // "7700123456"; a value with no dash or starting with one leaves both fields empty.
            int first_index = value.indexOf("-");

            if (first_index > 0) {
                phone_num = value.substring(first_index + 1);
                mSmsEditText.setText(phone_num);
                phone_code = value.substring(0, first_index);
            }

            // Settings "1" and "3" map to their tags; any other stored setting, including "0",
            // falls back to TAG_NONE.
            switch (mReport.getMSetting()) {
                case "1":
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.VISIBLE);
                    mReportType = TAG_BURGLAR;
                    break;
                case "3":
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mCheckmarkAll.setVisibility(View.VISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mReportType = TAG_ALL;
                    break;
                default:
                    mCheckmarkNone.setVisibility(View.VISIBLE);
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mReportType = TAG_NONE;
                    break;
            }
        }

        initSpinner();

        return v;
    }

    /**
     * Builds spinner labels as "name - code" from the parallel lists, then selects the stored
     * code.
     */
    private void initSpinner() {
        int  total = nameArray.size();
        List<String> list = new ArrayList<String>();

        for (int i =0; i < total; i++) {
            list.add(nameArray.get(i) + " - " + codeArray.get(i));
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.spinner_text, list);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
        mCountryCodeSpinner.setAdapter(spinnerArrayAdapter);

        // indexOf returns -1 when phone_code is empty or not in the list, and the else branch then
        // selects the first country; index 0 also lands in the else branch with the same result.
        int spin_position = codeArray.indexOf(phone_code);

        if (spin_position > 0) {
            mCountryCodeSpinner.setSelection(spin_position);
        } else {
            mCountryCodeSpinner.setSelection(0);
        }

        mCountryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection overwrites phone_code, which the save handler reads when it
                // builds the number.
                phone_code = codeArray.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSmsReportButton(View v) {
        mPushAllButton = (RelativeLayout)  v.findViewById(R.id.push_all_button);
        mPushBurglarButton = (RelativeLayout) v.findViewById(R.id.push_burglar_button);
        mPushNoneButton = (RelativeLayout)  v.findViewById(R.id.push_none_button);
    }

    private void initCheckMark(View v) {
        mCheckmarkAll = (ImageView) v.findViewById(R.id.checkmark_all);
        mCheckmarkBurglar = (ImageView) v.findViewById(R.id.checkmark_burglar);
        mCheckmarkNone = (ImageView) v.findViewById(R.id.checkmark_none);
    }

    /**
     * Builds {"smsReportSettings":[{main, removed, name, id, mobilePhone, sendSmsReport}]} with
     * string values, then sends it with the session token.
     */
    private void doAddExtraSms(String name, String mobilePhone, String report) {
        JSONObject parms  = new JSONObject();
        JSONArray parmsArray = new JSONArray();
        JSONObject smsReportSetting = new JSONObject();

        try {

            // main and removed are always sent as "0" and an empty string.
            smsReportSetting.put("main", "0");
            smsReportSetting.put("removed", "");
            smsReportSetting.put("name", name);

            // An empty id is sent for a new recipient; an edit sends the existing report's id.
            if (mReport != null) {
                smsReportSetting.put("id", mReport.getId());
            } else {
                smsReportSetting.put("id", "");
            }

            smsReportSetting.put("mobilePhone", mobilePhone);
            smsReportSetting.put("sendSmsReport", report);

            parmsArray.put(smsReportSetting);

            parms.put("smsReportSettings",parmsArray);

        } catch (JSONException e) {
            // If any put fails, the exception is logged and the partly built payload is still
            // sent.
            Helper.logExecptionStackTrace(e);
        }

        // Both listeners receive this fragment; the response listener casts it back to read
        // resultCode and close the screen.
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(), GlobalInfo.INSTANCE.getSToken(), parms,
                new AddExtraSmsResponseListener(this, true),  new AddExtraSmsErrorListener(this, true), true, null
        );
    }

    /**
     * Handles a failed request by logging the error message only, so the form stays open with its
     * input intact.
     */
    private static class AddExtraSmsErrorListener extends VolleyErrorListener {

        public AddExtraSmsErrorListener(CommandFragment fragment, boolean showProgressWhenLoadStart) {
            super(fragment, showProgressWhenLoadStart, HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment referencedFragment) {
           LogUtils.INSTANCE.d("climax.4secure", "Command error " + error.getMessage());
        }
    }

    /**
     * On a response that passes the check, reports resultCode with an empty intent to the host
     * activity and finishes it; a response that fails the check leaves the form open.
     */
    private static class AddExtraSmsResponseListener extends VolleyResponseListener {

        public AddExtraSmsResponseListener(CommandFragment fragment, boolean showProgressWhenLoadStart) {
            super(fragment, showProgressWhenLoadStart);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment referencedFragment) {

            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                // The cast holds because doAddExtraSms constructs this listener with the current
                // fragment.
                Notification_SMS_Add_Fragment smsAddFragment = (Notification_SMS_Add_Fragment) referencedFragment;
                Intent intent = new Intent();

                smsAddFragment.getActivity().setResult(smsAddFragment.resultCode, intent);
                smsAddFragment.finishCurrentActivity();
            }
        }
    }
}
