/*
 * Hosts Notification_SMS_Add_Fragment in a single-fragment activity. newIntent stores a
 * NewReportSettings as a serializable extra under SMS_EXTRA, createFragment reads it back and
 * passes it to the fragment, and onCreate titles the toolbar with the mobile phone string and
 * installs it.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_SMS_Add_Activity extends SingleFragmentActivity {
    /**
     * Package-visible key shared by newIntent and createFragment, so both must use this same name.
     */
    static String SMS_EXTRA = "extraSMS";
    private NewReportSettings mReportSettings = null;

    public static Intent newIntent(Context packageContext, NewReportSettings report) {
        Intent intent = new Intent(packageContext, Notification_SMS_Add_Activity.class);
        intent.putExtra(SMS_EXTRA, report);

        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Null when newIntent was given null; the fragment's newInstance receives the value
        // unchanged.
        mReportSettings = (NewReportSettings) getIntent().getSerializableExtra(SMS_EXTRA);
        return Notification_SMS_Add_Fragment.newInstance(mReportSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_account_mobile_phone);
        setSupportActionBar(toolbar);
    }
}
