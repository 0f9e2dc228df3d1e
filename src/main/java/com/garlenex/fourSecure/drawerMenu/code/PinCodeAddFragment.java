/*
 * A form that saves one PIN code entry (name, code and latch flag) at the area and number passed
 * in the launching intent. Save checks the code locally, posts it with the add command, and after
 * a successful add sends a PUT with an empty body. When the PUT succeeds, the activity returns
 * result code 1 to its caller and finishes; Cancel returns RESULT_CANCELED instead. Static nested
 * listeners cast the callback's fragment back to PinCodeAddFragment to reach its views and
 * methods.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeAddFragment extends CommandFragment {
	private EditText mUsername;
	private EditText mPincode;
	/**
	 * The maximum PIN length from the flavor, read once when the fragment is created. It serves
	 * both as the input filter length and as the upper bound in validation.
	 */
	int mPincodeLimits = FlavorFactory.getFlavorInstance().pincodeDigits();
	private TextView mWrongPinCodeViewText;
	private CheckBox mLatch;
	/**
	 * mArea and mNo are taken from intent extras and sent unchanged as "area" and "number".
	 */
	private String mArea;
	private String mNo;
	/**
	 * Passed to setResult after a successful save. It is 1, so the caller can tell it apart from
	 * RESULT_CANCELED, which is 0.
	 */
	private int resultCode=1;
	/**
	 * These prefill values come from the intent when an existing entry is edited.
	 */
	private String mGetUsername;
	private String mGetUserPincode;
	private String mGetLatch;

	public static PinCodeAddFragment newInstance()
	{
		return new PinCodeAddFragment();
	}

	public PinCodeAddFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_pin_code_add, container, false);
		mUsername = view.findViewById(R.id.username_editText);
		mPincode = view.findViewById(R.id.pin_code_editText);
		Button mSaveButton = view.findViewById(R.id.pin_code_save_button);
		Button mCancelButton = view.findViewById(R.id.pin_code_cancel_button);

		mWrongPinCodeViewText = view.findViewById(R.id.wrong_pincode_reminder_text_view);
		mLatch = view.findViewById(R.id.latch_select);

		Intent intent = getActivity().getIntent();
		mArea = intent.getStringExtra("area");
		mNo   = intent.getStringExtra("no");

		mGetUsername = intent.getStringExtra("username");
		mGetUserPincode = intent.getStringExtra("pincode");
		mGetLatch = intent.getStringExtra("latch");

		// A username extra marks edit mode. In that case the latch extra must also be present,
		// because it is compared with "1" directly; only "1" checks the box.
		if(mGetUsername !=null){
			mUsername.setText(mGetUsername);
			mLatch.setChecked(mGetLatch.equals("1"));
		}

		mSaveButton.setEnabled(true);
		// LengthFilter stops typing at mPincodeLimits characters. For example, with a limit of 6 a
		// seventh digit is rejected as it is typed.
		mPincode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mPincodeLimits)});

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doVerifypincode();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				finishCurrentActivity();
			}
		});
		return view;
	}

	/**
	 * Matches one or more ASCII digits only; the empty string fails.
	 */
	private boolean isNumeric(String str)
	{
		return Pattern.compile("[0-9]+").matcher(str).matches();
	}

	private void doVerifypincode()
	{
		// Input is rejected when it is empty, shorter than 4, longer than the limit, or contains
		// non-digits; anything else goes to doAddPincode. The inner test decides whether the field
		// is marked. For example, with a limit of 6, "123" is marked as wrong and "12345" passes
		// straight to doAddPincode.
		if(mPincode.getText().toString().length()==0 || (mPincode.getText().toString().length())<4 || mPincode.getText().toString().length() > mPincodeLimits || !isNumeric(mPincode.getText().toString()) )
		{
			if((!isNumeric(mPincode.getText().toString()) || (mPincode.getText().toString().length())<mPincodeLimits))
			{
				tintWidget(mPincode, R.color.wrongPW);
				mWrongPinCodeViewText.setText(R.string.v2_mg_pin_format);
				mWrongPinCodeViewText.setVisibility(View.VISIBLE);
			}
		}else{
			doAddPincode();
		}
	}

	/**
	 * mutate() gives this view its own copy of the drawable state, so the tint does not spread to
	 * other views that share the same background resource.
	 */
	private void tintWidget(View view, int tintCodeId) {
		Drawable wrapDrawable = DrawableCompat.wrap(view.getBackground());
		DrawableCompat.setTint(wrapDrawable.mutate(), ContextCompat.getColor(getContext(), tintCodeId));
		view.setBackground(wrapDrawable);
	}

	/**
	 * Reads the form values at send time, with latch sent as "1" or "0". On a successful add,
	 * AddPincodeResponseListener calls doPutPincode. If put throws, the exception is logged and
	 * the request is still sent.
	 */
	private void doAddPincode()
	{
		String command = HomePortalCommands.INSTANCE.getPIN_CODE_ADD();
		JSONObject params = new JSONObject();
		String pincodeValue = mPincode.getText().toString();
		String usernameValue = mUsername.getText().toString();
		String latchValue = mLatch.isChecked() ? "1" : "0";

		try {
			params.put("area", mArea);
			params.put("number", mNo);
			params.put("pincode", pincodeValue);
			params.put("name", usernameValue);
			params.put("latch", latchValue);
		} catch (JSONException e) {
			Helper.logExecptionStackTrace(e);
		}

		sendRESTCommand(
				command,
				GlobalInfo.INSTANCE.getSToken(),
				params,
				new AddPincodeResponseListener(this, true),
				new AddPincodeErrorListener(this, true),
				true,
				null
		);
	}

	/**
	 * Second step, run only after a successful add. It is a PUT with an empty body, and its
	 * success listener sets the result and finishes.
	 */
	private void doPutPincode() {
		String command = HomePortalCommands.INSTANCE.getPIN_CODE_PUT();
		JSONObject params = new JSONObject();

		sendRESTCommand(
				command,
				GlobalInfo.INSTANCE.getSToken(),
				params,
				new PutPincodeResponseListener(this, true),
				new PutPincodeErrorListener(this, true),
				true,
				null
		);
	}

	private static class AddPincodeResponseListener extends VolleyResponseListener {
		public AddPincodeResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
			super(referencedFragment, showProgressDialog);
		}

		@Override
		public void onResponseExecute(JSONObject response, CommandFragment thiz) {
			// The PUT is sent only when the add response passes the shared check; otherwise the
			// form stays open for another try.
			boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
			PinCodeAddFragment fragment = (PinCodeAddFragment) thiz;
			if (isSuccess) {
				fragment.doPutPincode();
			}
		}
	}

	private static class AddPincodeErrorListener extends VolleyErrorListener {
		public AddPincodeErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
			super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_ADD());
		}

		@Override
		public void onErrorExecute(VolleyError error, CommandFragment thiz) {
			// As in the master-code listener, the error body is parsed only when base_url contains
			// "v2", and only for a 400 that has a body.
			if ((UIHelper.INSTANCE.getResString(R.string.base_url)).contains("v2")) {
				PinCodeAddFragment fragment = (PinCodeAddFragment) thiz;

				if(error.networkResponse !=null){
					if (error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
						try {
							String responseBody = new String(error.networkResponse.data, "UTF-8");

							Gson gson = new Gson();
							Map map = gson.fromJson(responseBody, Map.class);
							if(map !=null ){
								LogUtils.INSTANCE.d("climax.4secure", "[ElkronModeChangeFragment][doVerifyingPincode] body json = " + map);
								if(map.containsKey("code")){
									String error_code = (String) map.get("code");
									String error_message = (String) map.get("message");

									// Only this code marks the PIN field and shows a dialog with
									// the server's own message. Other codes leave the form
									// unchanged.
									if(error_code.equals("996")){
										fragment.tintWidget(fragment.mPincode, R.color.wrongPW);

										AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
										builder.setMessage(error_message);
										builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {}
										});
										AlertDialog showDialog = builder.create();
										showDialog.setCancelable(true);
										showDialog.setCanceledOnTouchOutside(true);
										fragment.getMDialogs().add(showDialog);
										showDialog.show();
									}
								}
							}

						} catch (UnsupportedEncodingException | JsonSyntaxException e) {
							// Encoding or JSON errors are only printed, and no dialog is shown.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private static class PutPincodeResponseListener extends VolleyResponseListener {
		public PutPincodeResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
			super(referencedFragment, showProgressDialog);
		}

		@Override
		public void onResponseExecute(JSONObject response, CommandFragment thiz) {
			boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
			PinCodeAddFragment fragment = (PinCodeAddFragment) thiz;
			if (isSuccess) {
				// Returns result code 1 to the caller before the activity finishes.
				fragment.getActivity().setResult(fragment.resultCode);
				fragment.finishCurrentActivity();
			}
		}
	}

	private static class PutPincodeErrorListener extends VolleyErrorListener {
		public PutPincodeErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
			super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_PUT());
		}

		/**
		 * Empty, so a failed PUT leaves the form open with no message from this class.
		 */
		@Override
		public void onErrorExecute(VolleyError error, CommandFragment thiz) {

		}
	}
}
