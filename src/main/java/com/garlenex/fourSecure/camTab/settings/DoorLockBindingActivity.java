package com.garlenex.fourSecure.camTab.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

/**
 * Hosts DoorLockBindingFragment; the starter puts the camera MAC in the "macID" extra, which the fragment
 * reads from this activity's intent.
 */
public class DoorLockBindingActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return DoorLockBindingFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.v2_cm_doorlock_binding);
        setSupportActionBar(toolbar);
    }
}
