/*
 * Hosts PinCodeAddFragment under a fixed PIN-code toolbar title. newIntent builds an intent
 * without extras, but the fragment reads area, no and optional edit values from the intent, so
 * callers add those before starting the activity.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class PinCodeAddActivity extends SingleFragmentActivity {
    public static Intent newIntent(Context packageContext)
    {
        return new Intent(packageContext, PinCodeAddActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return PinCodeAddFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getResources().getString(R.string.v2_panel_pin_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }
}
