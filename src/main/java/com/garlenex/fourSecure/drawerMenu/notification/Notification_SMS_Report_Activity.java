/*
 * Hosts Notification_SMS_Report_Fragment as this activity's single fragment, and newIntent builds
 * the explicit intent that opens it from any Context.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_SMS_Report_Activity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, Notification_SMS_Report_Activity.class);
    }

    @Override
    protected Fragment createFragment() {
        return Notification_SMS_Report_Fragment.newInstance();
    }
}
