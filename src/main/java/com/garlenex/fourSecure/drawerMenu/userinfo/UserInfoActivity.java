/*
 * Hosts UserInfoFragment as a single-fragment activity; on creation it hides the toolbar when the
 * flavor enables single account multiple panels, otherwise titles the toolbar with the user info
 * string and installs it as the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;

public class UserInfoActivity extends SingleFragmentActivity {

    /**
     * Intent that starts this activity from the given context.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, UserInfoActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return UserInfoFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels()) {
            hideToolbar(true);
        }
        else{
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.v2_info_user);
            setSupportActionBar(toolbar);
        }
    }
}
