/*
 * Hosts PinCodeRemoveFragment under the same fixed PIN-code toolbar title as the add screen.
 * newIntent builds an intent with no extras.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class PinCodeRemoveActivity extends SingleFragmentActivity {
	public static Intent newIntent(Context packageContext)
	{
		return new Intent(packageContext, PinCodeRemoveActivity.class);
	}

	@Override
	protected Fragment createFragment() {
		return PinCodeRemoveFragment.newInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is read from resources and set on the toolbar before setSupportActionBar, so
		// the action bar shows it.
		String title = getResources().getString(R.string.v2_panel_pin_code);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(title);
		setSupportActionBar(toolbar);
	}
}
