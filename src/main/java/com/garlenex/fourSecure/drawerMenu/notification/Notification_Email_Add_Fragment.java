/*
 * Lets the user add or edit one email report recipient: a name, an address and a report type
 * chosen from three tappable rows whose checkmarks work as a single choice. onCreateView binds the
 * views, wires the rows and buttons, and pre-fills everything when a NewReportSettings was passed
 * in. On save the address is checked by isEmailValid, and doAddExtraEmail then posts one JSON
 * entry to the user mail report command. mReportType carries the chosen type from the click
 * handlers to that request, and AddExtraEmailResponseListener finishes the hosting activity once
 * the server response passes its check.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Email_Add_Fragment extends CommandFragment {
    /**
     * Report-type codes, sent as sendEmailReport and matched against the stored setting in edit
     * mode: "3" for all, "1" for burglar, "0" for none.
     */
    private String TAG_ALL = "3";
    private String TAG_BURGLAR = "1";
    private String TAG_NONE = "0";
    private Button mSaveButton;
    private Button mCancelButton;
    private EditText mNameEditText;
    private EditText mEmailEditText;
    private String mEmailAddress;
    private RelativeLayout mPushAllButton;
    private RelativeLayout mPushBurglarButton;
    private RelativeLayout mPushNoneButton;
    private ImageView mCheckmarkAll;
    private ImageView mCheckmarkBurglar;
    private ImageView mCheckmarkNone;
    /**
     * Starts as "3", so saving a new entry without tapping any row sends the all type; edit mode
     * overwrites it below.
     */
    private String mReportType = TAG_ALL;
    private int resultCode = 1;

    /**
     * Entry being edited, or null when adding; its id goes into the request, and null sends an
     * empty id instead.
     */
    private com.garlenex.fourSecure.drawerMenu.notification.NewReportSettings mReport = null;

    /**
     * Keeps the report both in the field and in the arguments bundle, because the system restores
     * only the arguments when it recreates the fragment.
     */
    public static Notification_Email_Add_Fragment newInstance(NewReportSettings report) {
        Notification_Email_Add_Fragment fragment = new Notification_Email_Add_Fragment();
        fragment.mReport = report;
        Bundle args = new Bundle();
        args.putSerializable("report", report);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_email_add, container, false);
        // Takes the report from the arguments only when the field is empty, as after recreation; a
        // field set by newInstance wins.
        if (mReport == null && getArguments() != null) {
            mReport = (NewReportSettings) getArguments().getSerializable("report");
        }
        mNameEditText = view.findViewById(R.id.name_editText);
        mEmailEditText = view.findViewById(R.id.extral_email_editText);
        mSaveButton = view.findViewById(R.id.btn_save);
        mCancelButton = view.findViewById(R.id.btn_cancel);

        // Binds the row and checkmark fields, which must be set before the listeners below and the
        // edit-mode block touch them.
        initEmailReportButton(view);
        initCheckMark(view);

        mSaveButton.setEnabled(true);

        // Each row shows only its own checkmark and hides the other two, so exactly one stays
        // visible and mReportType matches it.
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

                mEmailAddress = mEmailEditText.getText().toString();
                String name = mNameEditText.getText().toString();
                // Empty text or a failed pattern match shows a dialog whose OK button only closes
                // it; nothing is sent and the screen stays open.
                if (mEmailAddress.length() == 0 || !isEmailValid(mEmailAddress)) {
                    LogUtils.INSTANCE.d("climax.4secure", "Invalid Email Address !!" + mEmailAddress);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.v2_mg_required_email)).setCancelable(
                            false).setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // Only the address is checked, so an empty name is sent as it stands.
                    doAddExtraEmail(name, mEmailAddress, mReportType);
                }

            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without setting a result, so the caller never sees result code 1.
                finishCurrentActivity();
            }
        });


        // edit mode: pre-fill with the existing report entry
        if (mReport != null) {
            mNameEditText.setText(mReport.getMName());
            mEmailEditText.setText(mReport.getMValue());
            // The stored setting picks the checkmark and type: "3" gives all, "1" gives burglar,
            // and any other value, such as "0" or "2", gives none.
            switch (mReport.getMSetting()) {
                case "3":
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mCheckmarkAll.setVisibility(View.VISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mReportType = TAG_ALL;
                    break;
                case "1":
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.VISIBLE);
                    mReportType = TAG_BURGLAR;
                    break;
                default:
                    mCheckmarkNone.setVisibility(View.VISIBLE);
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mReportType = TAG_NONE;
                    break;
            }
        }
        return view;
    }

    private boolean isEmailValid(String email) {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void initEmailReportButton(View v) {
        mPushAllButton = (RelativeLayout) v.findViewById(R.id.push_all_button);
        mPushBurglarButton = (RelativeLayout) v.findViewById(R.id.push_burglar_button);
        mPushNoneButton = (RelativeLayout) v.findViewById(R.id.push_none_button);
    }

    private void initCheckMark(View v) {
        mCheckmarkAll = (ImageView) v.findViewById(R.id.checkmark_all);
        mCheckmarkBurglar = (ImageView) v.findViewById(R.id.checkmark_burglar);
        mCheckmarkNone = (ImageView) v.findViewById(R.id.checkmark_none);
    }

    /**
     * Builds {"emailReportSettings":[{main:"0", removed:"", name, id, mailAddress,
     * sendEmailReport}]}, which always holds exactly one entry, and sends it.
     */
    private void doAddExtraEmail(String name, String extraEmail, String emailType) {
        JSONObject obj = new JSONObject();
        JSONArray emailSettings = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            body.put("main", "0");
            body.put("removed", "");
            body.put("name", name);
            // An existing id targets the edited entry; a new entry sends an empty id.
            if (mReport != null)
                body.put("id", mReport.getId());
            else
                body.put("id", "");

            body.put("mailAddress", extraEmail);
            body.put("sendEmailReport", emailType);
            emailSettings.put(body);
            obj.put("emailReportSettings", emailSettings);
        } catch (JSONException e) {
            // The exception is only logged, and the request below is still sent with whatever
            // fields were put before the failure.
            Helper.logExecptionStackTrace(e);
        }
        // Sends with the session token from GlobalInfo; both listeners receive this fragment so
        // they can act on it when the response arrives.
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT(), GlobalInfo.INSTANCE.getSToken(), obj,
                new AddExtraEmailResponseListener(this, true),
                new AddExtraEmailErrorListener(this, true), true, null);
    }


    /**
     * Static, so it holds no hidden reference to the fragment; it gets the fragment as a parameter
     * and casts it to this class.
     */
    private static class AddExtraEmailResponseListener extends VolleyResponseListener {

        public AddExtraEmailResponseListener(CommandFragment fragment, boolean displayDialog) {
            super(fragment, displayDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            // When the check fails it returns without finishing, so the screen stays open with the
            // entered values for another try.
            if (!CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                return;
            }

            Notification_Email_Add_Fragment activityFragment = (Notification_Email_Add_Fragment) fragment;
            Intent returnIntent = new Intent();
            // The result code is resultCode, which is 1, not RESULT_OK (-1), so the caller must
            // test for 1. The intent carries no data.
            activityFragment.getActivity().
                    setResult(activityFragment.resultCode, returnIntent);
            // Closes the screen only after the result is set, so the caller receives code 1.
            activityFragment.finishCurrentActivity();
        }

    } // AddExtraEmailResponseListener

    private static class AddExtraEmailErrorListener extends VolleyErrorListener {

        public AddExtraEmailErrorListener(CommandFragment fragment, boolean displayDialog) {
            // Passes the same user mail report command to the base listener as the request used.
            super(fragment, displayDialog, HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }

    } // AddExtraEmailErrorListener
}
