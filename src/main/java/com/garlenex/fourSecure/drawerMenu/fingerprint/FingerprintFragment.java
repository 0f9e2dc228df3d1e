/*
 * Manages fingerprint login for the last logged-in user and a server-verified four-digit PIN for
 * each panel area. onCreateView reads stored preferences, builds one row per area and restores the
 * toggle states, then attaches the listeners. The login toggle stores or clears an encrypted map
 * holding the user's name and password, and enables or disables every area row. Turning an area on
 * opens a PIN pad; its submit sends the code with sendRESTCommand, and a match saves the PIN into
 * a JSON map keyed by user name plus panel MAC. initPincodeMap must run before any save or remove,
 * and mAlreadySetup decides whether checking an area asks for a PIN.
 */
package com.garlenex.fourSecure.drawerMenu.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.PanelCenter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintFragment extends CommandFragment{

    //region Member variables
    private SwitchCompat mLoginToggle;
    /**
     * Container to which initModeChangeBlock appends one inflated row per area.
     */
    private LinearLayout mModeChangeBlock;
    /**
     * User name mapped to password. setLoginWithFingerprint fills it from the decrypted stored
     * credentials and saves it as encrypted JSON. setLoginWithoutFingerprint empties it, so "{}"
     * is what gets saved then.
     */
    private HashMap<String, String> mSaveBindingFPMap = new HashMap<>();
    /**
     * Zero-based area index, as a decimal string, mapped to that area's PIN for the current user
     * and panel. It stays null until initPincodeMap runs, so saveBioAreaPincode and
     * removeBioAreaPincode depend on onCreateView having called it first.
     */
    private HashMap<String, String> mPincodeMap = null;
    /**
     * Holds the warning dialog so its button listeners can dismiss it. Each showWarningDialog call
     * replaces it.
     */
    private Dialog mDialog;
    /**
     * mAreaToggle, mAreaEditButton and mAreaTextView are parallel lists indexed by zero-based area
     * number. initModeChangeBlock appends to all three in the same order, so index i always refers
     * to the same row.
     */
    private ArrayList<SwitchCompat> mAreaToggle;
    private ArrayList<View> mAreaEditButton;
    private ArrayList<TextView> mAreaTextView;
    /**
     * Grey used for area labels while fingerprint login is off.
     */
    private int mAreaOffColor = Color.parseColor("#9b9b9b");
    /**
     * Stays false while onCreateView restores stored state, so area toggles that are checked from
     * code do not open the PIN pad. It becomes true once login is restored as on, or when the user
     * confirms in the warning dialog.
     */
    private Boolean mAlreadySetup = false;
    //endregion

    public static FingerprintFragment newInstance() {
        return new FingerprintFragment();
    }

    /**
     * Inflates the layout, loads the stored PIN map and shows the login block only for the panel
     * bound to the last user. It then builds the area rows, restores their states and attaches
     * listeners. The login toggle is restored before its listener is attached, so restoring it
     * does not rewrite the stored credentials.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        mLoginToggle = (SwitchCompat) rootView.findViewById(R.id.login_toggle);
        RelativeLayout loginAndModeChangeBlock = (RelativeLayout) rootView.findViewById(R.id.login_and_changemode_block);
        mModeChangeBlock = (LinearLayout)rootView.findViewById(R.id.mode_change_toggle);
        // Init pin code map
        initPincodeMap();
        Button loginContainer = (Button) rootView.findViewById(R.id.login_pin_code_button);
        // Objects.toString turns a null result from decrypt into "", so a missing or undecryptable
        // user name becomes an empty string.
        String prefUserNameLast = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String prefPanelMac = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getPanelMacByUserID(prefUserNameLast, "")), "");
        // When the MAC stored for the last user differs from the panel currently selected in
        // GlobalInfo, the login and change-mode block is hidden.
        if(!GlobalInfo.INSTANCE.getSMacID().equals(prefPanelMac)){
            loginAndModeChangeBlock.setVisibility(View.GONE);
        }else{
            loginAndModeChangeBlock.setVisibility(View.VISIBLE);
        }

        // Gets the area count from the panel singleton. With zero areas no rows are built, and
        // every loop below does nothing.
        int totalNumberOfAreas = PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
        mAreaToggle = new ArrayList<>(totalNumberOfAreas);
        mAreaEditButton = new ArrayList<>(totalNumberOfAreas);
        mAreaTextView = new ArrayList<>(totalNumberOfAreas);
        // Build fingerprint and change mode block
        for (int i = 0; i < totalNumberOfAreas; ++i) {
            // Each call appends exactly one entry to each of the three lists, so after the loop
            // index i refers to area i.
            initModeChangeBlock(i);
        }

        // A stored login type of 1 means fingerprint login is on. Every area toggle is enabled,
        // but only areas whose stored flag is true are checked. Their listeners are already
        // attached and mAlreadySetup is still false, so the setChecked(true) below only enables
        // the edit button and does not show the PIN pad.
        if (getLoginTypeSetting()){
            mLoginToggle.setChecked(true);
            for (int i = 0; i < totalNumberOfAreas; ++i) {
                mAreaToggle.get(i).setEnabled(true);
                mAreaToggle.get(i).setAlpha(1.0f);
                mAreaTextView.get(i).setTextColor(getResources().getColor(R.color.generalTextColor));
                if (isBioAreaOn(i)) {
                    mAreaToggle.get(i).setChecked(true);
                    mAreaEditButton.get(i).setEnabled(true);
                    mAreaEditButton.get(i).setAlpha(1.0f);
                }
            }
            // This is set only after the restore loop so that later user taps on an area toggle do
            // prompt for a PIN.
            mAlreadySetup = true;
        }

        //region Toggle listeners
        mLoginToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on sets the global flag to "1", stores the credentials and re-enables
                // every area row; an edit button is enabled only for a checked area. Turning off
                // greys out and disables every row and edit button, then clears the credentials.
                // Area toggles keep their checked state, so per-area PINs stay stored.
                if (isChecked) {
                    GlobalInfo.INSTANCE.setSBioActivated("1");
                    setLoginWithFingerprint();

                    // Enable toggle
                    for (int i = 0; i < totalNumberOfAreas; ++i) {
                        mAreaToggle.get(i).setEnabled(true);
                        mAreaToggle.get(i).setAlpha(1.0f);
                        mAreaTextView.get(i).setTextColor(getResources().getColor(R.color.generalTextColor));
                        if (mAreaToggle.get(i).isChecked()) {
                            mAreaEditButton.get(i).setEnabled(true);
                            mAreaEditButton.get(i).setAlpha(1.0f);
                        }
                    }
                } else {
                    // Disable toggle
                    for (int i = 0; i < totalNumberOfAreas; ++i) {
                        mAreaToggle.get(i).setEnabled(false);
                        mAreaToggle.get(i).setAlpha(0.3f);
                        mAreaTextView.get(i).setTextColor(mAreaOffColor);

                        mAreaEditButton.get(i).setEnabled(false);
                        mAreaEditButton.get(i).setAlpha(0.3f);
                    }

                    GlobalInfo.INSTANCE.setSBioActivated("0");
                    setLoginWithoutFingerprint();
                }
            }
        });
        // While login is off, a tap shows a confirmation dialog whose OK turns it on. While it is
        // on, a tap unchecks the toggle directly, which runs the off branch of the listener above.
        loginContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mLoginToggle.isChecked()){
                    String message = getString(R.string.v2_mg_bio_enable_remember_me_automatically);
                    showWarningDialog(message);
                }else{
                    mLoginToggle.setChecked(false);
                }
            }
        });


        //endregion
        return rootView;
    }

    /**
     * Shows the confirmation dialog with its title hidden and the cancel button visible; cancel
     * only dismisses it. OK sets mAlreadySetup and checks the login toggle, which stores the
     * credentials through its listener. It then shows a follow-up message and dismisses this
     * dialog.
     */
    private void showWarningDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_warning_message, null);
        builder.setView(dialoglayout);

        View okBtn = dialoglayout.findViewById(R.id.ok_button);
        View cancelBtn = dialoglayout.findViewById(com.sonisafe.nt.R.id.cancel_button);
        View viewBar = dialoglayout.findViewById(R.id.separator_cancel);
        TextView textViewTitle = (TextView) dialoglayout.findViewById(R.id.title);
        TextView textViewMessage = (TextView) dialoglayout.findViewById(R.id.text2);
        textViewTitle.setVisibility(View.GONE);

        textViewMessage.setText(message);
        cancelBtn.setVisibility(View.VISIBLE);
        viewBar.setVisibility(View.VISIBLE);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the toggle is checked, so from now on checking an area toggle opens
                // the PIN pad.
                if(!mAlreadySetup){
                    mAlreadySetup = true;
                }
                mLoginToggle.setChecked(true);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setMessage(R.string.v2_mg_bio_login_toggle_on_re_login);
                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                Dialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // Adds the follow-up dialog to the fragment's dialog list inherited from
                // CommandFragment.
                getMDialogs().add(dialog);
                dialog.show();
                // mDialog is assigned below before the dialog is shown, so by the time OK can be
                // tapped it refers to this warning dialog.
                mDialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }
    private void checkToggleState(int lenght) {
        for (int i = 0; i < lenght; ++i) {
            if (mAreaToggle.get(i).isChecked()) {
                mAreaToggle.get(i).setAlpha(1.0f);
            }
        }
    }


    /**
     * Shows the PIN pad as a non-cancelable, full-width dialog anchored to the bottom with a fixed
     * height of 330 pixels, so only its own cancel or submit closes it. isEditMode is true when
     * opened from an area's edit button and false when the area toggle was just switched on.
     */
    private void showPinCodeUI(int areaNum, boolean isEditMode) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_pin_code_fp,null);
        builder.setView(v);

        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = 330;

        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        initPinCodeUI(v, dialog, areaNum, isEditMode);

        dialog.onWindowAttributesChanged(lp);
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Attaches one shared listener to all thirteen pad buttons. The typed code and the next bullet
     * to fill live in fields of that listener instance, so each new dialog starts with an empty
     * code.
     */
    private void initPinCodeUI(View v, final Dialog dialog, final int areaNum, final boolean isEditmode) {
        final ImageView bullet1 = (ImageView) v.findViewById(R.id.bullet1);
        final ImageView bullet2 = (ImageView) v.findViewById(R.id.bullet2);
        final ImageView bullet3 = (ImageView) v.findViewById(R.id.bullet3);
        final ImageView bullet4 = (ImageView) v.findViewById(R.id.bullet4);
        final ImageView []bullets = new ImageView[4];
        bullets[0] = bullet1;
        bullets[1] = bullet2;
        bullets[2] = bullet3;
        bullets[3] = bullet4;

        final TextView button1 = (TextView) v.findViewById(R.id.button1);
        final TextView button2 = (TextView) v.findViewById(R.id.button2);
        final TextView button3 = (TextView) v.findViewById(R.id.button3);
        final TextView button4 = (TextView) v.findViewById(R.id.button4);
        final TextView button5 = (TextView) v.findViewById(R.id.button5);
        final TextView button6 = (TextView) v.findViewById(R.id.button6);
        final TextView button7 = (TextView) v.findViewById(R.id.button7);
        final TextView button8 = (TextView) v.findViewById(R.id.button8);
        final TextView button9 = (TextView) v.findViewById(R.id.button9);
        final TextView button0 = (TextView) v.findViewById(R.id.button0);
        final TextView buttonCancel = (TextView) v.findViewById(com.sonisafe.nt.R.id.cancel_button);
        final TextView buttonClear = (TextView) v.findViewById(R.id.buttonC);
        final TextView buttonSubmit = (TextView) v.findViewById(R.id.buttonB);

        View.OnClickListener onClickListenerNumButtons = new View.OnClickListener() {
            private String code = "";
            // code is empty here, so this starts at bullets[0]. It always points to the bullet the
            // next digit will fill.
            private ImageView currentBullet = bullets[code.length()];
            @Override
            public void onClick(View v) {

                // A digit is appended only while fewer than four have been typed; further digit
                // taps leave code unchanged.
                if (v == button1 && code.length() < bullets.length) {code += "1"; }
                else if (v == button2 && code.length() < bullets.length) {code += "2"; }
                else if (v == button3 && code.length() < bullets.length) {code += "3"; }
                else if (v == button4 && code.length() < bullets.length) {code += "4"; }
                else if (v == button5 && code.length() < bullets.length) {code += "5"; }
                else if (v == button6 && code.length() < bullets.length) {code += "6"; }
                else if (v == button7 && code.length() < bullets.length) {code += "7"; }
                else if (v == button8 && code.length() < bullets.length) {code += "8"; }
                else if (v == button9 && code.length() < bullets.length) {code += "9"; }
                else if (v == button0 && code.length() < bullets.length) {code += "0"; }
                else if (v == buttonCancel) {
                    // Cancelling while adding an area unchecks its toggle. That toggle's listener
                    // then disables the edit button and removes any stored PIN for the area. In
                    // edit mode the existing PIN is left as it was.
                    if (mAreaToggle.get(areaNum).isChecked() && !isEditmode) {
                        mAreaToggle.get(areaNum).setChecked(false);
                    }
                    dialog.dismiss();
                }
                else if (v == buttonClear && code.length() > 0) {
                    // Resets every filled bullet to the empty image, walking from the last typed
                    // index down to 0, then restarts input at the first bullet.
                    for (int i = code.length()-1; i >= 0; --i) {
                        currentBullet = bullets[i];
                        currentBullet.setImageResource(R.drawable.pw_input);
                    }
                    currentBullet = bullets[0];
                    code = "";
                }
                else if (v == buttonSubmit && code.length() == bullets.length) {
                    // Verify pin code
                    doPostPinCode(code, areaNum, isEditmode);
                    // Submit works only with exactly four digits. The dialog closes at once, and
                    // the match result arrives later in doPostPinCode's callbacks.
                    dialog.dismiss();
                }

                // After a digit tap the current bullet is marked filled and the pointer moves on.
                // Example: typing the second digit gives code length 2, so bullets[1] is filled
                // and currentBullet moves to bullets[2]. At length 4 the pointer stays on
                // bullets[3], so a fifth tap only redraws it.
                if (code.length() <= bullets.length) {
                    if (v != buttonCancel && v != buttonClear && v != buttonSubmit) {
                        currentBullet.setImageResource(R.drawable.pw_inputted);

                        if (code.length() < bullets.length) {
                            currentBullet = bullets[code.length()];
                        }
                    }
                }

                // Logs only the code length, not the digits.
                LogUtils.INSTANCE.v("climax.4secure", "[PINCODE] code length = " + code.length());

            }
        };

        button1.setOnClickListener(onClickListenerNumButtons);
        button2.setOnClickListener(onClickListenerNumButtons);
        button3.setOnClickListener(onClickListenerNumButtons);
        button4.setOnClickListener(onClickListenerNumButtons);
        button5.setOnClickListener(onClickListenerNumButtons);
        button6.setOnClickListener(onClickListenerNumButtons);
        button7.setOnClickListener(onClickListenerNumButtons);
        button8.setOnClickListener(onClickListenerNumButtons);
        button9.setOnClickListener(onClickListenerNumButtons);
        button0.setOnClickListener(onClickListenerNumButtons);

        buttonCancel.setOnClickListener(onClickListenerNumButtons);
        buttonClear.setOnClickListener(onClickListenerNumButtons);
        buttonSubmit.setOnClickListener(onClickListenerNumButtons);

    }

    private Boolean getLoginTypeSetting() {
        // True only when the stored login type equals 1; a missing value defaults to 0 and gives
        // false.
        return new SharedPreferencesHelper(getContext()).getLoginType(0) == 1;
    }

    /**
     * Does nothing unless both the decrypted user name and password are non-empty. Otherwise it
     * saves the encrypted name-to-password JSON and marks the user as remembered. It then sets
     * login type 1, saves the encrypted binding user and marks bio login active. The
     * "_isEncrypted" flags go into the preference file named by the GlobalInfo key and are written
     * by the single apply at the end.
     */
    private void setLoginWithFingerprint() {
        // Current user name
        String currUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String sUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String sPassword = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getPassword("")), "");
        if(!sUserName.isEmpty() && !sPassword.isEmpty()) {
            mSaveBindingFPMap.put(sUserName, sPassword);
            String fingerprintMap = new Gson().toJson(mSaveBindingFPMap);
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE).edit();

            new SharedPreferencesHelper(getContext()).putIsUserRemembered(true);
            new SharedPreferencesHelper(getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(fingerprintMap), ""));
            editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true);

            // Put binding user acc
            new SharedPreferencesHelper(getContext()).putLoginType(1);
            new SharedPreferencesHelper(getContext()).putFingerprintBindingUser(Objects.toString(AES128Chiper.Companion.encrypt(currUserName), ""));
            editor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true);
            new SharedPreferencesHelper(getContext()).putIsBioLoginActived(true);
            editor.apply();
        }
    }

    /**
     * Saves the emptied map in encrypted form, sets login type 0 and marks bio login inactive.
     * Unlike the enable path it has no empty-credential check, and it leaves the per-area PIN
     * entries untouched.
     */
    private void setLoginWithoutFingerprint() {
        // Current user name
        String currUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        mSaveBindingFPMap.clear();
        String fingerprintMap = new Gson().toJson(mSaveBindingFPMap);
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE).edit();

        new SharedPreferencesHelper(getContext()).putLoginType(0);
        new SharedPreferencesHelper(getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(fingerprintMap), ""));
        editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true);

        new SharedPreferencesHelper(getContext()).putIsBioLoginActived(false);
        editor.apply();
    }

    /**
     * The whole PIN map is saved as JSON under the key user name plus panel MAC, and a true flag
     * is saved under that key plus the area index. Example: area 0 saved for user "u" on MAC "m"
     * writes "um" = {"0":"1234"} and "um0" = true. If the user name or MAC is empty, nothing
     * changes, not even the in-memory map.
     */
    private void saveBioAreaPincode(String code, int areaNum) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE).edit();
        String currUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String currPanelID = GlobalInfo.INSTANCE.getSMacID();
        if (!currUserName.equals("") && !currPanelID.equals("")) {
            mPincodeMap.put(Integer.toString(areaNum), code);
            String userMap = new Gson().toJson(mPincodeMap);
            editor.putString(currUserName+currPanelID, userMap);
            editor.putBoolean(currUserName+currPanelID+Integer.toString(areaNum), true);
            editor.apply();
        }
    }

    /**
     * Mirrors saveBioAreaPincode. The area's flag is written as false rather than removed, which
     * makes isBioAreaOn report the area as off.
     */
    private void removeBioAreaPincode(int areaNum) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE).edit();
        String currUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String currPanelID = GlobalInfo.INSTANCE.getSMacID();
        if (!currUserName.equals("") && !currPanelID.equals("")) {
            mPincodeMap.remove(Integer.toString(areaNum));
            String pincodeMap = new Gson().toJson(mPincodeMap);
            editor.putString(currUserName+currPanelID, pincodeMap);
            editor.putBoolean(currUserName+currPanelID+Integer.toString(areaNum), false);
            editor.apply();
        }
    }

    /**
     * Reads the per-area flag written by save or remove; an area that was never stored reads as
     * false.
     */
    private boolean isBioAreaOn(int areaNum) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        String currUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String currPanelID = GlobalInfo.INSTANCE.getSMacID();
        return sharedPreferences.getBoolean(currUserName+currPanelID+areaNum, false);
    }
    /**
     * Sends the typed PIN to be checked against the panel. The area number is sent one-based, so
     * areaNum 2 becomes "3". The callbacks save the PIN on a match, or uncheck the toggle and show
     * a wrong-PIN message.
     */
    private void doPostPinCode(final String code, final int areaNum, final Boolean isEditMode) {

        JSONObject param = new JSONObject();
        try {
            param.put("area", Integer.toString(areaNum+1));
            param.put("pin_code", code);


        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPIN_CODE_BIND_FP(),
                GlobalInfo.INSTANCE.getSToken(),
                param,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        // When the helper accepts the response, data.isMatched is read; "1" means
                        // the PIN matched. If the field is missing, resCode stays "" and is
                        // handled as a mismatch.
                        boolean res = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
                        final FingerprintFragment ref = (FingerprintFragment) fragment;
                        String resCode = "";
                        if (res) {
                            try {
                                JSONObject jsonObject = response.getJSONObject("data");
                                resCode = jsonObject.getString("isMatched");
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            if (resCode.equals("1")) {
                                // Save pincode prefrerance
                                saveBioAreaPincode(code, areaNum);

                                // Only the edit path confirms success with a message. A newly
                                // added area just keeps its toggle on.
                                if (isEditMode) {
                                    showMessageDialog(ref, R.string.v2_mg_update_successful);
                                }

                            }
                            else {
                                // On a mismatch while adding, unchecking the toggle also removes
                                // the area's stored PIN through its listener. In edit mode the
                                // previous PIN is kept and only the message is shown.
                                if (!isEditMode) {
                                    ref.mAreaToggle.get(areaNum).setChecked(false);
                                }
                                showMessageDialog(ref, R.string.v2_mg_pin_wrong);
                            }
                        }
                        else {
                            try {
                                resCode = response.getString("code");
                                String message = response.getString("message");
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            // A rejected response with code "998" unchecks the area toggle in both
                            // modes and shows the wrong-PIN message; other codes get no handling
                            // here.
                            if (resCode.equals("998")) {
                                ref.mAreaToggle.get(areaNum).setChecked(false);
                                showMessageDialog(ref, R.string.v2_mg_pin_wrong);
                            }
                        }

                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                        String base_url = UIHelper.INSTANCE.getResString(R.string.base_url);
                        // Error bodies are examined only when the base_url resource contains "v2".
                        // An HTTP 400 body is parsed with Gson into a Map and gets the same "998"
                        // handling as the response path.
                        if (base_url.contains("v2")) {
                            final FingerprintFragment ref = (FingerprintFragment) fragment;
                            if (error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
                                try {
                                    // The body bytes are decoded as UTF-8. A decoding or JSON
                                    // syntax failure is printed and otherwise ignored.
                                    String body = new String(error.networkResponse.data, "UTF-8");
                                    Map responseMap = new Gson().fromJson(body, Map.class);
                                    if (responseMap != null) {
                                        LogUtils.INSTANCE.d("climax.4secure", "[ModeChangeFragment][doVerifyingPincode] body json = " + responseMap);
                                        if (responseMap.containsKey("code")) {
                                            String resultCode = (String) responseMap.get("code");
                                            String message = (String) responseMap.get("message");
                                            if (resultCode.equals("998")) {
                                                ref.mAreaToggle.get(areaNum).setChecked(false);
                                                showMessageDialog(ref, R.string.v2_mg_pin_wrong);
                                            }
                                        }
                                    }
                                } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {
                            final FingerprintFragment ref = (FingerprintFragment) fragment;
                        }

                    }
                },
                true,
                null
        );
    }

    /**
     * Builds a message dialog from ref's context and registers it in ref's dialog list, so
     * callbacks can use the fragment instance handed to them. OK and cancel only close it.
     */
    private void showMessageDialog(FingerprintFragment ref, int title) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ref.getContext());
        builder.setMessage(title);
        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        ref.getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Inflates one area row, labels it with the one-based area number and adds its toggle, edit
     * button and label to the parallel lists. The row height is 50 dp converted to pixels; for
     * example, at density 2.0 it is 100 pixels.
     */
    private void initModeChangeBlock(final int areaNum) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        View rowPart = LayoutInflater.from(getContext()).inflate(R.layout.include_area_bio, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int)(50*scale)
        );
        rowPart.setLayoutParams(lp);
        mModeChangeBlock.addView(rowPart);
        final TextView areaLabel = (TextView)rowPart.findViewById(R.id.area_changemode_textview);
        String textTitle = this.getResources().getString(R.string.v2_area);
        areaLabel.setText(this.getResources().getString(R.string.v2_ha_scene_change_mode)+": "+textTitle+" "+(areaNum + 1));
        final SwitchCompat toggle = (SwitchCompat)rowPart.findViewById(R.id.area_toggle);
        final ImageView editButton = (ImageView)rowPart.findViewById(R.id.area_changepincode);
        // This runs before onCreateView restores the login toggle, so a row's toggle and edit
        // button start disabled unless the layout checks the toggle by default. A stored flag only
        // pre-checks the toggle. Its listener is attached below, so this setChecked does not open
        // the PIN pad or remove a PIN.
        if (!mLoginToggle.isChecked()) {
            if (isBioAreaOn(areaNum)) {
                // Set data
                toggle.setChecked(true);
                toggle.setEnabled(false);
                editButton.setEnabled(false);
            }
            else {
                // Disable toggle
                toggle.setEnabled(false);
                editButton.setEnabled(false);
            }
        }

        mAreaToggle.add(toggle);
        mAreaEditButton.add(editButton);
        mAreaTextView.add(areaLabel);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking opens the PIN pad only after setup and enables the edit button.
                // Unchecking, whether by the user or from code after a wrong PIN or a cancel,
                // disables the edit button and erases the stored PIN for that area.
                if (isChecked) {
                    // Show PIN Code UI
                    if (mAlreadySetup) {
                        showPinCodeUI(areaNum, false);
                    }
                    editButton.setEnabled(true);
                    editButton.setAlpha(1.0f);

                } else {
                    // Disable editbutton
                    editButton.setEnabled(false);
                    editButton.setAlpha(0.3f);
                    // Remove pincode of this area
                    removeBioAreaPincode(areaNum);
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit pin code
                showPinCodeUI(areaNum, true);
            }
        });
        rowPart.setClickable(false);
    }

    /**
     * Loads the PIN map saved under user name plus panel MAC. Gson returns null for the empty
     * default string, so a missing entry gives a new empty map instead.
     */
    private void initPincodeMap() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        String currUserName = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String currPanelID = GlobalInfo.INSTANCE.getSMacID();
        String jsonMap = sharedPreferences.getString(currUserName+currPanelID, "");
        HashMap<String, String> userMap = new Gson().fromJson(jsonMap, new TypeToken<HashMap<String, String>>(){}.getType());
        if (userMap != null) {
            mPincodeMap = userMap;
        } else {
            mPincodeMap = new HashMap<>();
        }
    }
}
