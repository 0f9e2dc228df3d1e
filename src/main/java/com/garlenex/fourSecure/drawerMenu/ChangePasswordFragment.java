/*
 * Lets a signed-in user change the account password. onCreateView wires three password fields and
 * two buttons; a confirm click runs isValid and, only if it passes, doUpdateUserPassword encodes
 * the entries for the build flavor and sends the USER_PASSWORD command. The result comes back
 * through two static nested listeners that reach this fragment's fields by casting the
 * referencedFragment they are handed. On success a non-cancelable dialog leads to logout; on a
 * rejection or request error the fields are tinted and a message appears in the shared reminder
 * label.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.StringEncodingExtKt;
import com.garlenex.fourSecure.helpers.StringHashingExtKt;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.EncodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends CommandFragment {
    private Button mConfirmButton;
    /**
     * Single reminder label shared by validation, server rejection and request errors; each path
     * sets its own text before showing it, and isValid hides it again at the start of every check.
     */
    private TextView mWrongPassowordViewText;
    private EditText mCurrentPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewInstance = inflater.inflate(R.layout.fragment_change_password, container, false);

        //Initialization
        initEditTextFields(viewInstance);

        mWrongPassowordViewText = (TextView) viewInstance.findViewById(R.id.wrong_password_reminder_text_view);
        mConfirmButton = (Button) viewInstance.findViewById(R.id.account_password_save_button);

        //Set Confirm Button
        mConfirmButton.setEnabled(true);
        // Validation runs before every send, so blank or mismatched entries are stopped locally;
        // the button is left enabled, so each press re-runs the check.
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    doUpdateUserPassword();
                }
            }
        });

        final Button btnCancel = (Button) viewInstance.findViewById(R.id.cancel_button);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        return viewInstance;
    }

    private void initEditTextFields(View viewInstance) {
        mCurrentPasswordEditText = (EditText) viewInstance.findViewById(R.id.account_current_password_editText);
        mNewPasswordEditText = (EditText) viewInstance.findViewById(R.id.account_new_password_editText);
        mConfirmPasswordEditText = (EditText) viewInstance.findViewById(R.id.account_confirm_password_editText);
    }

    /**
     * Resets all three tints and hides the reminder, then stops at the first failing rule in a
     * fixed order: current blank, new blank, new differs from confirm. For example, current "a",
     * new "b", confirm "c" passes the first two checks and fails the third, which tints both new
     * and confirm fields.
     */
    private Boolean isValid() {
        tintWidget(mCurrentPasswordEditText, R.color.general_edittext_tint);
        tintWidget(mNewPasswordEditText, R.color.general_edittext_tint);
        tintWidget(mConfirmPasswordEditText, R.color.general_edittext_tint);

        mWrongPassowordViewText.setVisibility(View.GONE);
        // Blankness is judged after trimming, so a password made only of spaces counts as missing.
        if (mCurrentPasswordEditText.getText().toString().trim().isEmpty()) {
            tintWidget(mCurrentPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_required_pw);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }
        else if (mNewPasswordEditText.getText().toString().trim().isEmpty()) {
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_required_pw);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }
        else if (!mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            tintWidget(mConfirmPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_confirm_password_failed);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }


    /**
     * Enables the confirm button only when all three fields are non-empty and new equals confirm;
     * unlike isValid it does not trim, so spaces count as content here.
     */
    private void resetConfirmButtonEnabledState() {
        if (mCurrentPasswordEditText.getText().toString().length() != 0 &&
                mNewPasswordEditText.getText().toString().length() != 0 &&
                mConfirmPasswordEditText.getText().toString().length() != 0 &&
                mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {

            mConfirmButton.setEnabled(true);
        } else {
            mConfirmButton.setEnabled(false);
        }
    }

    /**
     * Clears and tints all three fields but sets no text on the reminder, so the label shows
     * whatever text it last held.
     */
    private void showWrongPasswordReminder() {
        mCurrentPasswordEditText.setText("");
        mNewPasswordEditText.setText("");
        mConfirmPasswordEditText.setText("");

        tintWidget(mCurrentPasswordEditText, R.color.wrongPW);
        tintWidget(mNewPasswordEditText, R.color.wrongPW);
        tintWidget(mConfirmPasswordEditText, R.color.wrongPW);

        mWrongPassowordViewText.setVisibility(View.VISIBLE);
    }

    /**
     * Being a static nested class, it holds no implicit reference to the fragment and instead
     * works on the referencedFragment passed to each callback.
     */
    private static class UserPasswordResponseListener extends VolleyResponseListener {

        public UserPasswordResponseListener(CommandFragment referencedFragment, boolean willTogglePendingCommandUI) {
            super(referencedFragment, willTogglePendingCommandUI);
        }

        /**
         * A true result from the response check is the success path; otherwise the
         * current-password field alone is tinted as wrong, the other two are reset to the normal
         * tint, and the wrong-password message is shown.
         */
        @Override
        public void onResponseExecute(JSONObject commandResponse, final CommandFragment referencedFragment) {

            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(commandResponse)) {
                InputMethodManager imm = (InputMethodManager) referencedFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the dialog so it does not stay over the
                // confirmation.
                imm.hideSoftInputFromWindow(referencedFragment.getView().getWindowToken(), 0);
                LogUtils.INSTANCE.d("climax.4secure", "password changed successfully");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(referencedFragment.getContext());
                alertDialogBuilder.setMessage(R.string.v2_mg_pw_changed_require_login);
                alertDialogBuilder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        UIHelper.INSTANCE.logout((SingleFragmentActivity) referencedFragment.getActivity(), null);
                    }
                });
                Dialog alertDialog = alertDialogBuilder.create();
                // Back presses and outside touches cannot dismiss the dialog, so OK, which logs
                // out, is the only way to close it.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                // The dialog is recorded in the fragment's dialog list before it is shown.
                referencedFragment.getMDialogs().add(alertDialog);
                alertDialog.show();

            }
            else{
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mCurrentPasswordEditText, R.color.wrongPW);
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mConfirmPasswordEditText, R.color.general_edittext_tint);
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mNewPasswordEditText, R.color.general_edittext_tint);

                ((ChangePasswordFragment)referencedFragment).mWrongPassowordViewText.setText(R.string.v2_mg_pw_wrong);
                ((ChangePasswordFragment)referencedFragment).mWrongPassowordViewText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads all three fields, encodes them the same way for the flavor's EncodeType, records the
     * scheme in "pw_encrypted", and sends the command with the session token.
     */
    private void doUpdateUserPassword() {
        JSONObject paramsJSONObject = new JSONObject();

        String passwd = mCurrentPasswordEditText.getText().toString();
        String new_passwd = mNewPasswordEditText.getText().toString();
        String confirm_passwd = mConfirmPasswordEditText.getText().toString();

        EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            switch (encodeType) {
                case MD5:
                    paramsJSONObject.put("pw_encrypted", "hashed");
                    // MD5 sends the literal "hashed" as the scheme marker, while Base64 sends
                    // encodeType.getType().
                    passwd = StringHashingExtKt.md5Hashed(passwd);
                    // A null hash or encoding result becomes an empty string, so the key is still
                    // present in the request.
                    if (passwd == null) passwd = "";
                    new_passwd = StringHashingExtKt.md5Hashed(new_passwd);
                    if (new_passwd == null) new_passwd = "";
                    confirm_passwd = StringHashingExtKt.md5Hashed(confirm_passwd);
                    if (confirm_passwd == null) confirm_passwd = "";
                    break;
                case Base64:
                    paramsJSONObject.put("pw_encrypted", encodeType.getType());

                    passwd = StringEncodingExtKt.base64Encoded(passwd);
                    if (passwd == null) passwd = "";
                    new_passwd = StringEncodingExtKt.base64Encoded(new_passwd);
                    if (new_passwd == null) new_passwd = "";
                    confirm_passwd = StringEncodingExtKt.base64Encoded(confirm_passwd);
                    if (confirm_passwd == null) confirm_passwd = "";
                    break;
                // Any other encode type sends the three passwords as typed, with no "pw_encrypted"
                // key.
                default:
                    break;
            }
            paramsJSONObject.put("passwd", passwd);
            paramsJSONObject.put("new_passwd", new_passwd);
            paramsJSONObject.put("confirm_passwd", confirm_passwd);
        } catch (JSONException e) {
            // A JSONException is only logged; the command is still sent with whatever keys were
            // already put.
            Helper.logExecptionStackTrace(e);
        }


        // Both listeners are built with this fragment and true, the same flag passed to
        // sendRESTCommand.
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_PASSWORD(), GlobalInfo.INSTANCE.getSToken(), paramsJSONObject, new UserPasswordResponseListener(this, true), new UserPasswordErrorListener(this, true), true, null);
    }

    /**
     * Public so the static listeners can call it through a cast; it needs the fragment attached,
     * since the color is resolved via getContext.
     */
    public void tintWidget(View view, int colorId){
        Drawable background = view.getBackground();
        Drawable wrapDrawable = DrawableCompat.wrap(background);
        // mutate() gives the wrapped drawable its own state, so tinting one field's background
        // does not change other drawables loaded from the same resource.
        DrawableCompat.setTint(wrapDrawable.mutate(), ContextCompat.getColor(getContext(),colorId));
        view.setBackground(wrapDrawable);
    }

    /**
     * Turns a failed request into an ErrorResponse and always shows its message in the reminder
     * label.
     */
    private static class UserPasswordErrorListener extends VolleyErrorListener {

        public UserPasswordErrorListener(CommandFragment referencedFragment, boolean willTogglePendingCommandUI) {
            super(referencedFragment, willTogglePendingCommandUI, HomePortalCommands.INSTANCE.getUSER_PASSWORD());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment referencedFragment) {

            ErrorHandler.ErrorResponse errorResponse = ErrorHandler.INSTANCE.getErrorResponse(error, null);

            // Only error code "011" also tints the current-password field; other codes just show
            // the message.
            if (errorResponse.getCode().equals("011"))
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mCurrentPasswordEditText, R.color.wrongPW);

            ((ChangePasswordFragment)referencedFragment).mWrongPassowordViewText.setText(errorResponse.getMessage());
            ((ChangePasswordFragment)referencedFragment).mWrongPassowordViewText.setVisibility(View.VISIBLE);
        }
    }
}
