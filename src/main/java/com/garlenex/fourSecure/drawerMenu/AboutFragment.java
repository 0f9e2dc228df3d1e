/*
 * Shows an about screen: it inflates a layout picked by the active flavor, binds its text views,
 * writes the app name with a fixed version string, then asks the server for panel information. The
 * request goes through the inherited sendRESTCommand with the session token from GlobalInfo. When
 * the reply arrives, the listener gets the fragment passed back, casts it to AboutFragment and
 * writes the report account, MAC and dealer name into its views. Network errors reach an error
 * override that does nothing here.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends CommandFragment {
    /**
     * Assigned only in onCreateView; the panel-info callback writes into the report, MAC and
     * dealer views, so they must be bound before the request is sent.
     */
    private TextView mVersionTextView,
            mCallTextView,
            mEmailTextView,
            mFeedbackTextView,
            mLearnMoreTextView,
            mDealer_text_view;


    private TextView mUserid_text_view,
            mMobilephone_text_view,
            mAccountemail_text_view,
            mSms_text_view,
            mMacTextView,
            mReport_text_view;


    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every flavor's about layout must define the ids looked up below, because findViewById
        // returns null for an id that is missing.
        View view = inflater.inflate(FlavorFactory.getFlavorInstance().aboutFragmentLayoutResourceID(), container, false);
        mVersionTextView = (TextView) view.findViewById(R.id.version_text_view);
        mCallTextView = (TextView) view.findViewById(R.id.call_text_view);
        mEmailTextView = (TextView) view.findViewById(R.id.email_text_view);
        mFeedbackTextView = (TextView) view.findViewById(R.id.feedback_text_view);
        mLearnMoreTextView = (TextView) view.findViewById(R.id.learn_more_text_view);

        mUserid_text_view  = (TextView) view.findViewById(R.id.userid_text_view);

        mMobilephone_text_view = (TextView) view.findViewById(R.id.mobilephone_text_view);
        mAccountemail_text_view = (TextView) view.findViewById(R.id.accountemail_text_view);
        mSms_text_view = (TextView) view.findViewById(R.id.sms_text_view);


        mReport_text_view = (TextView) view.findViewById(R.id.report_text_view);
        mDealer_text_view = (TextView) view.findViewById(R.id.dealer_text_view);

        mMacTextView = (TextView) view.findViewById(R.id.mac_text_view);

        // The views are bound first and the request is sent after, so the response callback always
        // finds the three target views assigned.
        mVersionTextView.setText(UIHelper.INSTANCE.getResString(R.string.app_name) + " 1.8.56.5");
        doGetPanelInfo();
        return view;
    }

    private void doGetPanelInfo()
    {
        // The panel-info command takes no parameters, so the body is an empty JSON object.
        JSONObject postData = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_INFO(), GlobalInfo.INSTANCE.getSToken(), postData, new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject jsonObject, CommandFragment fragment) {
                // The shared check shows a toast for a server-reported error and returns false, in
                // which case no view is touched.
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jsonObject)) {
                    try {
                        AboutFragment aboutFragment = (AboutFragment) fragment;
                        // Expects {"data":{"report_account":..,"mac":..,"dealer_name":..}};
                        // getString throws on a missing key, so fields after the missing one stay
                        // unset and the exception is only logged.
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        aboutFragment.mReport_text_view.setText(dataObject.getString("report_account"));
                        aboutFragment.mMacTextView.setText(dataObject.getString("mac"));
                        aboutFragment.mDealer_text_view.setText(dataObject.getString("dealer_name"));
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }, new VolleyErrorListener(this,true,HomePortalCommands.INSTANCE.getPANEL_INFO()){
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {

            }
        }, true, null);
    }
}
