/*
 * Hosts ChimeFragment and titles the toolbar with the chime-volume string; callers start it with
 * newIntent, passing the camera id the fragment reads back.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class ChimeActivity extends SingleFragmentActivity {

    /**
     * Intent key shared with ChimeFragment, which reads the id from the hosting activity's intent.
     */
    static final String EXTRA_CAM_ID = "ChimeExtra";

    public static Intent newIntent(Context packageContext, String camId) {
        Intent intent = new Intent(packageContext, ChimeActivity.class);
        intent.putExtra(EXTRA_CAM_ID, camId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return ChimeFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is looked up after super.onCreate, since findViewById returns null if no
        // view with that id is in the content view by then.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_hd_chime_volume);
        setSupportActionBar(toolbar);
    }
}
