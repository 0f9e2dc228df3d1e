/*
 * Hosts PassCodeFragment in a single-fragment activity. It picks the toolbar title from the same
 * two flavor flags that the fragment checks.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;

public class PassCodeActivity extends SingleFragmentActivity {
    public static Intent newIntent(Context packageContext)
    {
        return new Intent(packageContext, PassCodeActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return PassCodeFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Both flags must be true to get the master-code title; any other combination gets the
        // installation passcode title.
        if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() && FlavorFactory.getFlavorInstance().isShowBlaupunktMasterCode()) {
            toolbar.setTitle(R.string.v2_panel_master_code);
        }
        else
            toolbar.setTitle(R.string.v2_setting_panel_passcode_installation);
        // The title is set on the toolbar before it becomes the support action bar, so that title
        // is the one shown.
        setSupportActionBar(toolbar);
    }
}
