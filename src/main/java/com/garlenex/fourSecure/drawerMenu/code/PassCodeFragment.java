/*
 * Shows the panel passcode in one of two modes, chosen by two flavor flags. In read-only mode it
 * fetches the installation passcode with one REST command and writes it into a text view. In
 * master-code mode the user types a new code, which is checked locally and then posted; a
 * successful post triggers a second PUT command, and only a successful PUT shows the success toast
 * and closes the activity. The listeners are static nested classes. Each one reaches the fragment
 * by casting the CommandFragment it receives in the callback back to PassCodeFragment.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PassCodeFragment extends CommandFragment {
    /**
     * Assigned only in read-only mode, and it stays null in master-code mode. That is safe because
     * only read-only mode calls doGetPassCode, which is the one writer of this view.
     */
    private TextView mPasscodeTextView;
    /**
     * Assigned only by initMasterCode, so it exists only in master-code mode, where the save
     * handler reads it.
     */
    private EditText mMasterCodeEdit;

    public static PassCodeFragment newInstance()
    {
        return new PassCodeFragment();
    }

    public PassCodeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_passcode, container, false);
        TextView passcodeTitleTextView = view.findViewById(R.id.passcode);
        RelativeLayout master_code_block = view.findViewById(R.id.master_code_block);
        // Master-code mode needs both flags; any other combination falls through to the read-only
        // passcode display.
        if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() && FlavorFactory.getFlavorInstance().isShowBlaupunktMasterCode()) {
            passcodeTitleTextView.setText(R.string.v2_panel_master_code);
            master_code_block.setVisibility(View.VISIBLE);
            initMasterCode(view);
        }
        else {
            master_code_block.setVisibility(View.GONE);
            mPasscodeTextView = view.findViewById(R.id.passcode_content);
            // The " : " suffix turns the title into a label that sits in front of the fetched
            // value in passcode_content.
            passcodeTitleTextView.setText(getString(R.string.v2_setting_panel_passcode) + " : ");
            // mPasscodeTextView is assigned above before this call because the response listener
            // writes the fetched code into it.
            doGetPassCode();
        }
        return view;
    }

    private void initMasterCode(View view) {
        mMasterCodeEdit = view.findViewById(R.id.master_code_editText);
        Button mSaveButton = view.findViewById(R.id.save_button);
        Button mCancelButton = view.findViewById(R.id.cancel_button);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field gets the required-code warning, 1 to 3 characters get the format
                // warning, and 4 or more are posted as typed. For example, "12" warns about the
                // format and "1234" is sent. Only the minimum length of 4 is checked here.
                if (mMasterCodeEdit.getText()== null || mMasterCodeEdit.getText().toString().equals("")) {
                    showWarnigDialog(getResources().getString(R.string.v2_mg_required_master_code));
                }else if(mMasterCodeEdit.getText().length() < 4){
                    showWarnigDialog(getResources().getString(R.string.v2_mg_pin_format));
                }else{
                    doChangeMasterCode(mMasterCodeEdit.getText().toString());
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the activity without sending any request.
                finishCurrentActivity();
            }
        });

    }

    /**
     * Sends the passcode command with an empty JSON body and the session token. When the response
     * passes the shared check, it copies data.installation_code into mPasscodeTextView. A
     * JSONException is only logged, and the text view keeps its layout text.
     */
    private void doGetPassCode()
    {
        String command = HomePortalCommands.INSTANCE.getPANEL_PASS_CODE();
        JSONObject params = new JSONObject();

        sendRESTCommand(
                command,
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment thiz) {
                        // When the shared check returns false, nothing is read and the view is
                        // left unchanged.
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                ((PassCodeFragment) thiz).mPasscodeTextView.setText(data.getString("installation_code"));
                            }
                            catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PASS_CODE()) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment thiz) {

                    }
                },
                true,
				null
        );
    }

    /**
     * Builds the post body from fixed area, attr and slot-number values plus the entered code,
     * then sends it. ChangeMasterCodeResponseListener continues with doPutMasterCode on success.
     * If put throws, the exception is logged and the request is still sent with the fields already
     * added.
     */
    private void doChangeMasterCode(String master_code_value)
    {
        String command = HomePortalCommands.INSTANCE.getMASTER_CODE_POST();
        JSONObject params = new JSONObject();
        try {
            params.put("area", "1");
            params.put("attr", "master");
            params.put("no", "96");
            params.put("code", master_code_value);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(
                command,
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new ChangeMasterCodeResponseListener(this, true),
                new ChangeMasterCodeErrorListener(this, true),
                true,
				null
        );
    }

    /**
     * Second step of the master-code save, sent only after the post succeeds. It is a PUT with an
     * empty body, and its success listener shows the toast and closes the activity.
     */
    private void doPutMasterCode()
    {
        String command = HomePortalCommands.INSTANCE.getPIN_CODE_PUT();
        JSONObject params = new JSONObject();

        sendRESTCommand(
                command,
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new PutMasterCodeResponseListener(this, true),
                new PutMasterCodeErrorListener(this, true),
                true,
				null
        );
    }

    /**
     * Builds a cancellable warning that can also be dismissed by tapping outside it. The OK
     * button's empty handler relies on AlertDialog closing itself when a button is pressed.
     */
    private void showWarnigDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.v2_ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog showDialog = builder.create();
        showDialog.setCancelable(true);
        showDialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(showDialog);
        showDialog.show();
    }


    /**
     * Chains the two requests: the PUT goes out only when the post response passes the shared
     * check. A rejected post ends the flow with the activity still open.
     */
    private static class ChangeMasterCodeResponseListener extends VolleyResponseListener {
        private ChangeMasterCodeResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment thiz) {
            boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            PassCodeFragment fragment = (PassCodeFragment) thiz;
            if (isSuccess) {
                fragment.doPutMasterCode();
            }
        }
    }

    private static class ChangeMasterCodeErrorListener extends VolleyErrorListener {
        private ChangeMasterCodeErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_ADD());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment thiz) {
            // The error body is parsed only when the base_url resource contains "v2"; otherwise
            // this listener does nothing.
            if ((UIHelper.INSTANCE.getResString(R.string.base_url)).contains("v2")) {
                PassCodeFragment fragment = (PassCodeFragment) thiz;
                if(error.networkResponse !=null){
                    // Only a 400 that carries a body is examined; any other status, or a missing
                    // body, is ignored here.
                    if (error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            Gson gson = new Gson();
                            // Gson parses into a raw Map. Text that is not JSON throws
                            // JsonSyntaxException, which is caught below, and an empty body yields
                            // null, which is why the null check follows.
                            Map map = gson.fromJson(responseBody, Map.class);
                            if(map !=null ){
                                LogUtils.INSTANCE.d("climax.4secure", "[PassCodeFragment][doChangeMasterCode] body json = " + map);
                                if(map.containsKey("code")){
                                    String error_code = (String) map.get("code");
                                    String error_message = (String) map.get("message");
                                    String msg;
                                    msg = fragment.getResources().getString(R.string.v2_mg_pin_master_cannot_same);
                                    // Either of the two checked codes shows the fixed localized
                                    // "cannot be the same" message instead of the server's text.
                                    // Any other code shows nothing.
                                    if(error_code.equals("997") || error_code.equals("996")){
                                        fragment.showWarnigDialog(msg);
                                    }
                                }
                            }
                        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                            // Encoding and JSON errors are only printed, so the user sees no
                            // dialog in those cases.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private static class PutMasterCodeResponseListener extends VolleyResponseListener {
        private PutMasterCodeResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment thiz) {
            // Final step of the master-code flow: the toast and the close happen only when the PUT
            // response passes the shared check.
            boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            PassCodeFragment fragment = (PassCodeFragment) thiz;
            if (isSuccess) {

                UIHelper.INSTANCE.showToast(fragment.getResources().getString(R.string.v2_mg_update_successful));
                fragment.finishCurrentActivity();
            }
        }
    }

    private static class PutMasterCodeErrorListener extends VolleyErrorListener {
        private PutMasterCodeErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_PUT());
        }

        /**
         * Empty, like the read-only error callback, so a failed PUT leaves the screen open with no
         * extra message.
         */
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment thiz) {

        }
    }
}
