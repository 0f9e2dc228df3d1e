/*
 * Screen that hosts ChangePasswordFragment and titles its toolbar with v2_pw; newIntent builds the
 * explicit Intent that opens it.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class ChangePasswordActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, ChangePasswordActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return ChangePasswordFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which must already have set a layout holding R.id.toolbar;
        // otherwise findViewById returns null and setTitle throws.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_pw);
        setSupportActionBar(toolbar);
    }
}
