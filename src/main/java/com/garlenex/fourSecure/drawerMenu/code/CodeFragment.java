/*
 * Menu screen with two entries, and each one opens its own activity: one for PIN codes and one for
 * the panel passcode. The flavor from FlavorFactory decides whether the passcode entry is shown at
 * all, and whether its title reads as the master code. Both click handlers launch through the
 * inherited startNewActivity, passing false as the first argument.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;

public class CodeFragment extends CommandFragment {

	public static CodeFragment newInstance()
	{
		return new CodeFragment();
	}

	public CodeFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_code, container, false);

		RelativeLayout mPinCodeButton = view.findViewById(R.id.pin_code_button);
		RelativeLayout mPasscodeButton = view.findViewById(R.id.passcode_button);

		// GONE takes the passcode entry out of the layout entirely, so no empty gap is left where
		// it was.
		if (!FlavorFactory.getFlavorInstance().isShowInstallerPasscode())
			mPasscodeButton.setVisibility(View.GONE);

		TextView passcodeTitleTextView = view.findViewById(R.id.passcode_title);
		// The same pair of flavor flags is tested in PassCodeActivity and PassCodeFragment, which
		// keeps the title consistent across the three screens.
		if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() && FlavorFactory.getFlavorInstance().isShowBlaupunktMasterCode()) {
			passcodeTitleTextView.setText(R.string.v2_panel_master_code);
		}

		mPinCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewActivity(false, PinCodeSettingActivity.newIntent(getContext()));
			}
		});

		mPasscodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewActivity(false, PassCodeActivity.newIntent(getContext()));
			}
		});

		return view;
	}
}
