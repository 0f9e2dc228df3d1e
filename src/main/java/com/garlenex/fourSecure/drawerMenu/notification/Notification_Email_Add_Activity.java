/*
 * Hosts the fragment that adds or edits one email report recipient. newIntent stores a
 * NewReportSettings, which is null for a new entry, as a serializable extra. createFragment reads
 * it back and passes it to Notification_Email_Add_Fragment, and onCreate titles and installs the
 * toolbar.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_Email_Add_Activity extends SingleFragmentActivity {
    /**
     * Package-visible key that newIntent writes and createFragment reads, so both must use this
     * same name.
     */
    static String EMAIL_EXTRA = "extraMail";
    private NewReportSettings mReportSettings = null;
    public static Intent newIntent(Context packageContext, NewReportSettings settings) {
        Intent intent = new Intent(packageContext, Notification_Email_Add_Activity.class);
        intent.putExtra(EMAIL_EXTRA, settings);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Null when newIntent was given null, and the fragment then sends an empty id, which is
        // the add case.
        mReportSettings = (NewReportSettings) getIntent().getSerializableExtra(EMAIL_EXTRA);
        return Notification_Email_Add_Fragment.newInstance(mReportSettings);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_email_setting);
        setSupportActionBar(toolbar);
    }
}
