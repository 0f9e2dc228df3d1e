/*
 * Screen that hosts PrivateGroupFragment under the v2_setting_private_group toolbar title;
 * newIntent builds the explicit Intent that opens it.
 */
package com.garlenex.fourSecure.drawerMenu.privateGroup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class PrivateGroupActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, PrivateGroupActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return PrivateGroupFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets the layout holding R.id.toolbar; otherwise
        // findViewById returns null and setTitle throws.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_setting_private_group);
        setSupportActionBar(toolbar);
    }
}
