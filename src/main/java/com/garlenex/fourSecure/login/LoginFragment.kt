/*
 * Shows the login form, restores remembered credentials from encrypted preferences, sends the
 * login request and acts on the server's answer. onCreateView builds the widgets according to
 * AppType and flavor flags, and loadCredentialsIfPreferred fills the fields and the username
 * dropdown from three decrypted JSON maps. A login starts from the login button after validation,
 * or from the fingerprint dialog's dismissal, and both end in doLogin. AUTH_LOGINResponseListener
 * then fills GlobalInfo, saves credentials through rememberUserName and opens the next activity,
 * while error codes from either listener mark the fields, open captcha or clear the fingerprint
 * binding. The in-memory maps must be loaded in onCreateView before any save or remove touches
 * them, because saveNewCredential and removeCredential write each whole map back.
 */
package com.garlenex.fourSecure.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Relies on sendRESTCommand, startNewActivity and mDialogs from CommandFragment. The nested
 * listeners receive this fragment as a CommandFragment and cast it back to LoginFragment.
 */
class LoginFragment : CommandFragment() {

    private val TAG = LoginFragment::class.java.simpleName

    /**
     * Autocomplete over the saved usernames. Its text is also copied into GlobalInfo.sUserID, both
     * in doLogin and again on a successful response.
     */
    internal lateinit var mUsernameEditText: AutoCompleteTextView
    /**
     * Filled from the saved maps when a username is restored or picked from the dropdown. It is
     * cleared after a wrong-credential error.
     */
    internal lateinit var mPasswordEditText: EditText
    private lateinit var mLoginButton: Button
    private lateinit var mNewUserButton: Button
    /**
     * Nullable because only initInstallerLoginButton assigns it, and only when the flavor shows
     * installer login. The show/hide toggle therefore reaches it with safe calls.
     */
    private var mInstallerLoginButton: Button? = null
    private lateinit var mWifiSetupButton: Button
    /**
     * Assigned only inside initWifiSetupButton, which runs for three AppTypes. For any other type
     * it stays null, and the safe calls in the show/hide toggle skip it.
     */
    private var mLanButton: Button? = null
    /**
     * Maps username to password. It is persisted as encrypted JSON through putCredentialMap, and
     * its keys feed the username dropdown. saveNewCredential and removeCredential write the whole
     * map, so an in-memory change here is stored on the next save.
     */
    private lateinit var mSavedUsernameMap: HashMap<String, String>
    /**
     * Maps the server's user_id to a username. saveNewCredential adds an entry only when it gets a
     * non-null userid. removeCredential drops every entry whose value is the removed username.
     */
    private lateinit var mUseridToUsernameMap: HashMap<String, String>
    private lateinit var mWrongPassowordViewText: TextView
    private lateinit var mApploginTitleText: TextView
    private lateinit var mShowHideButton: ImageView
    /**
     * True while the settings buttons are expanded by the show/hide button. It starts false, which
     * matches the buttons being hidden when the setting button exists.
     */
    private var mShow = false
    // username -> password of the account bound to fingerprint login
    private lateinit var mFingerprintUserInfoMap: HashMap<String, String>

    /**
     * Picks the icon and tint used by updateUserNameEditText and updatePasswordEditText. DEFAULT
     * keeps the normal drawables, and ERROR switches to the red ones.
     */
    enum class EditTextStatus {
        DEFAULT, ERROR
    }


    /**
     * The order matters. initEditTextFields restores the credentials before its text watchers are
     * attached, so setting the restored text does not call resetLoginButtonEnabledState before
     * mLoginButton exists. initLoginButton then sets the button's enabled state from the restored
     * text.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(FlavorFactory.getFlavorInstance().loginFragmentLayoutResourceID(), container, false)

        initEditTextFields(v)
        initLoginButton(v)
        initNewUserButton(v)

        // The show/hide toggle is wired only for these four AppTypes, and only when the flavor
        // also enables the login setting button.
        if (AppType.current === AppType._4Door || AppType.current === AppType._4Secure || AppType.current === AppType._4Both || AppType.current === AppType._GX) {
            val shouldShowLoginSettingButton = FlavorFactory.getFlavorInstance().isShowLoginSettingButton
            if (shouldShowLoginSettingButton) {
                initShowHideButton(v)
            }
        }

        // The Wi-Fi setup and LAN buttons are initialised only for these three types. For _GX and
        // _4Control, mWifiSetupButton and mLanButton are never assigned here.
        if (AppType.current === AppType._4Door || AppType.current === AppType._4Secure || AppType.current === AppType._4Both) {
            initWifiSetupButton(v)
        }

        // The installer button starts GONE. Only the show/hide toggle makes it visible.
        val shouldShowInstallerLogin_Secom = FlavorFactory.getFlavorInstance().isShowInstallerLogin_Secom
        if (shouldShowInstallerLogin_Secom) {
            initInstallerLoginButton(v)
        }

        val isShowCCTV_Sp = FlavorFactory.getFlavorInstance().isShowCCTV_Sp
        if (isShowCCTV_Sp) {
            initCCTVButton(v)
        }

        // initOthers assigns mWrongPassowordViewText. It has to run before any validation or
        // server error calls updateErrorTextView.
        initOthers(v)

        return v
    }

    /**
     * The fingerprint prompt is checked on every resume, not only on first creation. Returning
     * from another activity can therefore show it again.
     */
    override fun onResume() {
        super.onResume()

        val isShowFingerprint = FlavorFactory.getFlavorInstance().isShowFingerprint
        if (isShowFingerprint) showFingerprintAuth()
    }

    /**
     * Shows the prompt only when loginType is 1, a bound user decrypts to a non-empty name, the
     * device has fingerprint hardware and at least one fingerprint is enrolled. Otherwise it
     * returns without any UI. The dialog cannot be cancelled, and its dismiss listener drives the
     * actual login.
     */
    private fun showFingerprintAuth() {
        val loginType = SharedPreferencesHelper(context).getLoginType(0)
        var userID = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
        if (loginType === 1 && userID != "") {
            val fingerPrintManager = FingerprintManagerCompat.from(context)
            if (!fingerPrintManager.isHardwareDetected || !fingerPrintManager.hasEnrolledFingerprints()) {
                return
            } else {
                // The app name is formatted into the title template.
                val title = String.format(getString(R.string.v2_mg_fp_login_title_android), getString(R.string.app_name))
                val fingerprintDialog = FingerprintDialogFragment.newInstance(title, mFingerprintdismissListener)
                fingerprintDialog.isCancelable = false
                // The dialog is shown through the activity's framework fragmentManager under
                // FRAGMENT_TAG.
                fingerprintDialog.show(requireActivity().fragmentManager, FingerprintDialogFragment.FRAGMENT_TAG)
            }
        }
    }

    /**
     * Runs when the fingerprint dialog closes and reads the preferences again rather than reusing
     * showFingerprintAuth's values. When the binding is still active, it fills both fields from
     * mFingerprintUserInfoMap for the bound user. doLogin is then called whatever the branch,
     * bypassing the login button's validation, so it sends whatever the fields hold.
     */
    private val mFingerprintdismissListener = DialogInterface.OnDismissListener { dialog ->
        val loginType = SharedPreferencesHelper(context).getLoginType(0)
        var userID = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

        LogUtils.d("[login][fingerprint] getFingerprintBindingUser = ", userID)
        LogUtils.d("[login][fingerprint] mFingerprintUserInfoMap = ", mFingerprintUserInfoMap.keys.toString())

        if (loginType === 1 && userID != "") {
            mUsernameEditText.setText(userID)

            mPasswordEditText.setText(mFingerprintUserInfoMap[userID])
        }

        doLogin()
    }

    /**
     * Wires the secondary controls: forgot password, remember-me, the optional call button, the
     * title and the version label.
     */
    private fun initOthers(v: View) {
        mWrongPassowordViewText = v.findViewById(R.id.wrong_password_reminder_text_view)
        mApploginTitleText = v.findViewById(R.id.app_title_text_view)

        v.findViewById<TextView>(R.id.forget_password_text_view).setOnClickListener {
            startNewActivity(false, LoginForgetPasswordActivity.newIntent(context))
        }

        // Any toggle calls rememberUserName(null). Checking saves the current field pair without a
        // user_id mapping. Unchecking removes the username and may open the fingerprint warning
        // dialog.
        v.findViewById<CheckBox>(R.id.remember_me_checkBox).setOnCheckedChangeListener { buttonView, isChecked ->
            rememberUserName(null)
        }

        // findViewById may return null when the flavor's layout has no call image, so the listener
        // is attached with a safe call. The click opens the dialer with service_number, not a
        // direct call.
        val hasCallButtonOnLoginFragment = FlavorFactory.getFlavorInstance().hasCallButtonOnLoginFragment()
        if (hasCallButtonOnLoginFragment) {
            val callImageView = v.findViewById<ImageView>(R.id.call_image_view)
            callImageView?.setOnClickListener {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_number))))
            }
        }


        // A true flag hides the title text view, and a false one leaves it as the layout defines
        // it.
        val isShowLoginAppTitle = FlavorFactory.getFlavorInstance().isShowLoginAppTitle
        if (isShowLoginAppTitle) {
            mApploginTitleText.visibility = View.GONE
        }

        val versionText = v.findViewById<TextView>(R.id.version_text_view)
        versionText.text = Helper.getVersion()
    }

    /**
     * loadCredentialsIfPreferred runs before the listeners are attached. Its setText calls
     * therefore fire no watcher, and the mSavedUsernameMap read by the item-click listener already
     * exists.
     */
    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById(R.id.password_text_field)
        mUsernameEditText = v.findViewById(R.id.username_text_field)

        loadCredentialsIfPreferred(v)

        // The size guard ignores a picked position that lies beyond the saved map. Picking a row
        // fills the stored password. Setting remember-me to true fires its change listener only if
        // it was unchecked, and that listener saves the pair again through rememberUserName(null).
        mUsernameEditText.setOnItemClickListener { parent, itemView, position, id ->
            if (mSavedUsernameMap.size > position) {
                val key = parent.getItemAtPosition(position).toString()

                val pass = mSavedUsernameMap[key]
                mPasswordEditText.setText(pass)
                // The fragment's view is assumed to exist here; the click can only come from that
                // view.
                view!!.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true

                UIHelper.hideSoftKeyboard(requireActivity() as Activity)
                LogUtils.d("climax.4secure", "[LoginFragment][mUsernameEditText.setOnItemClickListener] key = $key")
            }
        }

        // A tap opens the full dropdown even before any character is typed. Otherwise threshold 1
        // shows suggestions only after one character.
        mUsernameEditText.setOnClickListener {
            if (!mUsernameEditText.isPopupShowing) {
                mUsernameEditText.showDropDown()
            }
        }

        // Together with the password watcher, this keeps the login button enabled only while both
        // fields are non-empty.
        mUsernameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabledState()
            }
        })

        mPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabledState()
            }
        })
    }

    /**
     * Each stored value is decrypted, and a null result becomes an empty string. Gson returns null
     * for empty input, so the safe cast turns a missing value into an empty map, and malformed
     * JSON is caught and also gives an empty map. Afterwards it chooses what to prefill from the
     * remember flag, the fingerprint binding and the last login name.
     */
    private fun loadCredentialsIfPreferred(v: View) {
        val rememberMeCheckBox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)
        val isUserRemembered = SharedPreferencesHelper(context).getIsUserRemembered(false)

        var jsonCredentialMap: String? = SharedPreferencesHelper(context).getCredentialMap("").decryptedWithAES128()
        if (jsonCredentialMap == null) jsonCredentialMap = ""

        var jsonUseridToUsernameMap: String? = SharedPreferencesHelper(context).getUserIDMap("").decryptedWithAES128()
        if (jsonUseridToUsernameMap == null) jsonUseridToUsernameMap = ""

        var lastLoginUserName: String? = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128()
        if (lastLoginUserName == null) lastLoginUserName = ""


        // decode get data
        var jsonFingerprintMap = SharedPreferencesHelper(context).getFingerprintMap("").decryptedWithAES128()
        if (jsonFingerprintMap == null) jsonFingerprintMap = ""
        var fingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
        if (fingerprintBindingUser == null) fingerprintBindingUser = ""

        try {
            // Gson parses into a raw HashMap, and the cast to String values is unchecked. A stored
            // JSON value that is not a string keeps its parsed type until it is read.
            mSavedUsernameMap = Gson().fromJson(jsonCredentialMap, HashMap::class.java) as? HashMap<String, String> ?: HashMap()

        } catch (exception: JsonSyntaxException) {
            mSavedUsernameMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved credential map failed.")
        }

        try {
            mUseridToUsernameMap = Gson().fromJson(jsonUseridToUsernameMap, HashMap::class.java) as? HashMap<String, String> ?: HashMap()

        } catch (exception: JsonSyntaxException) {
            mUseridToUsernameMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved mUseridToUsernameMap failed.")
        }

        try {
            // transform decode data to map
            mFingerprintUserInfoMap = Gson().fromJson(jsonFingerprintMap, HashMap::class.java) as? HashMap<String, String> ?: HashMap()
            LogUtils.d("[login][fingerprint][hashmap] mFingerprintUserInfoMap = ", mFingerprintUserInfoMap.keys.toString())
        } catch (exception: JsonSyntaxException) {
            mFingerprintUserInfoMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved mFingerprintUserInfoMap failed.")
        }

        // Worked case: remembered is true, the fingerprint map is {user1: pw}, and the bound and
        // last names are both user1. The fields get user1 and pw, the pair is saved into the
        // credential map, and the method returns early. If the last name were user2, it would fall
        // through to the saved-map lookup below.
        if (isUserRemembered) {
            // The fingerprint branch applies only when the bound user is also the last user who
            // logged in. Even when the map lacks that user, this branch still returns after
            // building the dropdown, so the fields keep their layout defaults.
            if (!mFingerprintUserInfoMap.isEmpty() && fingerprintBindingUser.isNotEmpty() && fingerprintBindingUser == lastLoginUserName) {
                // 如果有綁定指紋登入
                // load map
                if (mFingerprintUserInfoMap.containsKey(fingerprintBindingUser)) {
                    // new hashmap(key: 帳號 / value: 密碼) 做登入
                    saveNewCredential(fingerprintBindingUser, mFingerprintUserInfoMap[fingerprintBindingUser].toString(), null)
                    rememberMeCheckBox.isChecked = true
                    mUsernameEditText.setText(fingerprintBindingUser)
                    mPasswordEditText.setText(mFingerprintUserInfoMap[fingerprintBindingUser])
                }
                initAutocompleteDropdownList()
                return
            }

            // With the single-account multiple-panels flavor, the map is cut down to the last user
            // only. The change is made in memory, so the dropdown lists one name, and the next
            // saveNewCredential persists the reduced map.
            if (mSavedUsernameMap.containsKey(lastLoginUserName)) {
                val isEnableSingleAccountMultiplePanels = FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels
                if (isEnableSingleAccountMultiplePanels) {
                    val pass = mSavedUsernameMap[lastLoginUserName]
                    mSavedUsernameMap.clear()
                    mSavedUsernameMap[lastLoginUserName!!] = pass ?: ""
                }
                rememberMeCheckBox.isChecked = true
                mUsernameEditText.setText(lastLoginUserName)
                mPasswordEditText.setText(mSavedUsernameMap[lastLoginUserName])
            } else {
                rememberMeCheckBox.isChecked = false
                mUsernameEditText.setText("")
                mPasswordEditText.setText("")
            }
        } else {
            rememberMeCheckBox.isChecked = false
            mUsernameEditText.setText("")
            mPasswordEditText.setText("")
        }

        // The dropdown is built after every branch settles mSavedUsernameMap, so it shows the
        // final key set.
        initAutocompleteDropdownList()
    }

    /**
     * Opened when remember-me is unchecked for the fingerprint-bound user. OK resets the login
     * type and stores an encrypted empty JSON map as the fingerprint map. When the bound user is
     * also the last login user, it also clears the binding, the bio-login flag and the per-area
     * flags. Cancel, or a back press, re-checks remember-me instead.
     */
    private fun showWarningDialog(v: View) {
        val rememberMeCheckBox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)

        val dialogBuilder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)

        dialogBuilder.setView(dialogView)

        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val cancelButton = dialogView.findViewById<Button>(com.sonisafe.nt.R.id.cancel_button)
        val separatorCancel = dialogView.findViewById<View>(R.id.separator_cancel)
        val titleText = dialogView.findViewById<TextView>(R.id.title)
        val text2 = dialogView.findViewById<TextView>(R.id.text2)


        text2.text = getString(R.string.v2_mg_bio_uncheck_remember_me_disable_fast_login)
        titleText.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        separatorCancel.visibility = View.VISIBLE

        val alertDialog = dialogBuilder.create()
        // Cancelable lets the back key reach the cancel listener below. Touching outside is
        // disabled, so only the two buttons or back can close it.
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)

        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The "_isEncrypted" marker flags live in a separate preferences file named by
                // GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID. They are collected on one editor and
                // applied once after the branch.
                val globalInfoPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                // 暫存登入資訊 在解除綁定中覆寫
                var userID = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
                var userAccountUserName = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""
                var macID = GlobalInfo.sMacID
                // 移除儲存資料
                val newMap: HashMap<String, String> = HashMap()
                // reset shareprefence
                val newMapJson = Gson().toJson(newMap)
                val edit = globalInfoPref.edit()

                SharedPreferencesHelper(context).putLoginType(0)
                SharedPreferencesHelper(context).putFingerprintMap(newMapJson.encryptedWithAES128() ?: "")
                edit.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true)
                // The per-user cleanup runs only when the binding belongs to the last login user.
                // The fingerprint map and login type are reset in every case.
                if (userID == userAccountUserName) {
                    SharedPreferencesHelper(context).putFingerprintBindingUser("".encryptedWithAES128() ?: "")
                    edit.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true)
                    SharedPreferencesHelper(context).putIsBioLoginActived(false)
                    // One flag per area is set false under the key username + mac + index. For
                    // example, 3 areas, user1 and mac M give user1M0, user1M1 and user1M2.
                    val numberOfAreas = PanelCenter.getInstace().panel.mNumberOfAreas
                    for (index in 0 until numberOfAreas) {
                        edit.putBoolean(userAccountUserName + macID + index, false)
                    }
                }
                edit.apply()

                alertDialog.dismiss()
            }
        })

        // The cancel button goes through cancel(), so it shares the cancel listener with the back
        // key.
        cancelButton.setOnClickListener { alertDialog.cancel() }
        // cancelling keeps remember-me checked
        alertDialog.setOnCancelListener {
            // Re-checking fires the checkbox listener, which saves the current fields again
            // through rememberUserName(null).
            rememberMeCheckBox.isChecked = true
            alertDialog.dismiss()
        }
        // Added to the inherited mDialogs list, like the dialog in showNotSupportedAccontDialog.
        mDialogs.add(alertDialog)

        alertDialog.show()
    }

    /**
     * Threshold 1 makes suggestions appear after the first typed character.
     */
    private fun initAutocompleteDropdownList() {
        val keySet = mSavedUsernameMap.keys

        val autocompleteList = ArrayList(keySet)
        // The adapter gets a copy of the key set. Later changes to mSavedUsernameMap do not reach
        // the dropdown until this method runs again.
        val autocompleteListAdapter = ArrayAdapter(context, R.layout.credential_list_row, autocompleteList)

        mUsernameEditText.threshold = 1
        mUsernameEditText.setAdapter(autocompleteListAdapter)
    }

    /**
     * Each press first resets both fields to DEFAULT, then validates the username and then the
     * password. The first failure shows its message, marks its field and stops the press. A
     * special-character error on the username blocks only when the flavor flag is set; otherwise
     * validation moves on to the password.
     */
    private fun initLoginButton(v: View) {
        mLoginButton = v.findViewById(R.id.submit_button)
        mLoginButton.setOnClickListener {
            updateUserNameEditText(EditTextStatus.DEFAULT)
            updatePasswordEditText(EditTextStatus.DEFAULT)

            try {
                mUsernameEditText.text.toString().validated(ValidatorType.username)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updateUserNameEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updateUserNameEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException) {
                val isCheckContainsSpecialCharException = FlavorFactory.getFlavorInstance().isCheckContainsSpecialCharException
                if (isCheckContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null) updateErrorTextView(true, e.message)
                    updateUserNameEditText(EditTextStatus.ERROR)
                    return@setOnClickListener
                }
            }

            // The password check, unlike the username check, also rejects InvalidFormatException.
            try {
                mPasswordEditText.text.toString().validated(ValidatorType.password)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) updateErrorTextView(true, e.message)
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            }

            doLogin()
        }

        // Sets the initial enabled state from whatever loadCredentialsIfPreferred put into the
        // fields.
        resetLoginButtonEnabledState()
    }

    /**
     * The button is shown only when the flavor allows new users. When the login setting button
     * exists it is hidden again, and initShowHideButton reveals it. The click listener is attached
     * only in the allowed case.
     */
    private fun initNewUserButton(v: View) {
        mNewUserButton = v.findViewById(R.id.new_user_button)

        val isShowNewUser = FlavorFactory.getFlavorInstance().isShowNewUser
        if (isShowNewUser) {
            mNewUserButton.visibility = View.VISIBLE
            val isShowLoginSettingButton = FlavorFactory.getFlavorInstance().isShowLoginSettingButton
            if (isShowLoginSettingButton) {
                mNewUserButton.visibility = View.GONE
            }

            mNewUserButton.setOnClickListener {
                val typeInFlavor = FlavorFactory.getFlavorInstance().registerTypeBeforeLogin()
                startNewActivity(false, RegisterUserActivity.newIntent(context, RegisterUserActivity.RegisterUserEntry.LOGIN, typeInFlavor))
            }
        }
    }

    /**
     * Uses the same visibility rule as the new-user button. The LAN button is set up here too:
     * when the flavor has no LAN scan it is hidden outright, otherwise it is shown or left to the
     * toggle.
     */
    private fun initWifiSetupButton(v: View) {
        mWifiSetupButton = v.findViewById(R.id.wifiSetupButton)

        val isShowWifiWizard = FlavorFactory.getFlavorInstance().isShowWifiWizard
        if (isShowWifiWizard) {
            mWifiSetupButton.visibility = View.VISIBLE
            val isShowLoginSettingButton = FlavorFactory.getFlavorInstance().isShowLoginSettingButton
            if (isShowLoginSettingButton) {
                mWifiSetupButton.visibility = View.GONE
            }


            mWifiSetupButton.setOnClickListener {
                startNewActivity(false, WifiSetupActivity.newIntentFromLogin(context))
            }
        }

        mLanButton = v.findViewById(R.id.lanButton)
        if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
            mLanButton?.visibility = View.VISIBLE
            val isShowLoginSettingButton = FlavorFactory.getFlavorInstance().isShowLoginSettingButton
            if (isShowLoginSettingButton) {
                mLanButton?.visibility = View.GONE
            }

            mLanButton?.setOnClickListener {
                startNewActivity(false, LanScanActivity.newIntent(context))
            }
        } else {
            mLanButton?.visibility = View.GONE
        }

    }

    /**
     * The image is made visible unconditionally. A click launches the installed app for the
     * package if it has a launch intent. Otherwise it opens the store listing through the market
     * scheme, and falls back to the web URL when no activity handles that scheme.
     */
    private fun initCCTVButton(v: View) {
        val image = v.findViewById<ImageView>(R.id.cctv_image_view)
        image.visibility = View.VISIBLE
        image.setOnClickListener {
            val context = requireActivity()
            val appIntent = context.packageManager.getLaunchIntentForPackage("com.gzch.lsplat.bitdog")
            if (appIntent != null) {
                startActivity(appIntent)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gzch.lsplat.bitdog")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gzch.lsplat.bitdog")))
                }
            }
        }
    }

    /**
     * Each press flips mShow. Collapsing hides all four buttons. Expanding always shows Wi-Fi
     * setup and new user, but shows LAN and installer login only when their flavor flags allow it.
     */
    private fun initShowHideButton(v: View) {
        mShowHideButton = v.findViewById(R.id.setting_showhide)
        mShowHideButton.setOnClickListener {
            if (mShow) {
                mLanButton?.visibility = View.GONE
                mWifiSetupButton.visibility = View.GONE
                mNewUserButton.visibility = View.GONE

                mInstallerLoginButton?.visibility = View.GONE
                mShow = false
            } else {
                if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                    mLanButton?.visibility = View.VISIBLE
                }
                mWifiSetupButton.visibility = View.VISIBLE
                mNewUserButton.visibility = View.VISIBLE

                val isShowInstallerLogin_Secom = FlavorFactory.getFlavorInstance().isShowInstallerLogin_Secom
                if (isShowInstallerLogin_Secom) {
                    mInstallerLoginButton?.visibility = View.VISIBLE
                }
                mShow = true
            }

        }
    }

    /**
     * Created hidden, so only the show/hide toggle can make it visible.
     */
    private fun initInstallerLoginButton(v: View) {
        mInstallerLoginButton = v.findViewById(R.id.installer_login_button)
        mInstallerLoginButton!!.setOnClickListener {
            startNewActivity(false, SecomInstallerLoginActivity.newIntent(context))
        }
        mInstallerLoginButton!!.visibility = View.GONE
    }

    /**
     * Called by both text watchers and once from initLoginButton. The button is enabled only when
     * both fields hold at least one character.
     */
    private fun resetLoginButtonEnabledState() {
        val isLoginButtonEnabled = mPasswordEditText.text.isNotEmpty() && mUsernameEditText.text.isNotEmpty()
        mLoginButton.isEnabled = isLoginButtonEnabled
    }

    /**
     * Reads the fields through the fragment's view by id. Checked saves the pair, plus the userid
     * mapping when one is given, and marks the user remembered. Unchecked removes the username
     * from the maps but still stores the encrypted password and last login name. Called with null
     * from the checkbox and with the server user_id after a successful login.
     */
    private fun rememberUserName( userid: String?) {
        val rememberMeCheckBox = view!!.findViewById<CheckBox>(R.id.remember_me_checkBox)

        var userID = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
        val userNameEditText = view!!.findViewById<EditText>(R.id.username_text_field)
        val passwordEditText = view!!.findViewById<EditText>(R.id.password_text_field)

        val currentUsername = userNameEditText.text.toString()
        val currentPassword = passwordEditText.text.toString()

        if (rememberMeCheckBox.isChecked) {
            saveNewCredential(currentUsername, currentPassword ,userid)
            SharedPreferencesHelper(context).putIsUserRemembered(rememberMeCheckBox.isChecked)
        } else {
            removeCredential(currentUsername)

            val globalInfoPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val edit = globalInfoPref.edit()
            //  key : password
            SharedPreferencesHelper(context).putPassword(currentPassword.encryptedWithAES128()?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyPassword() + "_isEncrypted", true)
            //  key : lastLoginUserName
            SharedPreferencesHelper(context).putLastLoginUserName(currentUsername.encryptedWithAES128()?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyLastLoginUserName() + "_isEncrypted", true)
            edit.apply()
            SharedPreferencesHelper(context).putIsUserRemembered(rememberMeCheckBox.isChecked)

            // uncheck remember me , If 指紋登入暫存是相同帳號 需要開啟Dialog提醒重設
            if (currentUsername == userID) {
                showWarningDialog(view!!)
            }
        }
    }

    /**
     * Does nothing when either value is empty. Example: map {a:1} plus ("b", "2", "7") gives the
     * map {a:1, b:2}, stored password "2", last name "b" and the userid map {"7": "b"}. Each
     * encrypted value gets a matching "_isEncrypted" flag in the separate preferences file.
     */
    private fun saveNewCredential(username: String, password: String, userid: String?) {
        if (username.isNotEmpty() && password.isNotEmpty()) {
            // UPDATE/CONC : move this block to post-login flow?
            mSavedUsernameMap[username] = password

            val jsonMap = Gson().toJson(mSavedUsernameMap)

            val globalInfoPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val edit = globalInfoPref.edit()

            //  key : credentialMap
            SharedPreferencesHelper(context).putCredentialMap(jsonMap.encryptedWithAES128() ?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true)//username
            //  key : password
            SharedPreferencesHelper(context).putPassword(password.encryptedWithAES128() ?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyPassword() + "_isEncrypted", true)
            //  key : lastLoginUserName
            SharedPreferencesHelper(context).putLastLoginUserName(username.encryptedWithAES128() ?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyLastLoginUserName() + "_isEncrypted", true)
            // commit writes the flags synchronously before the optional userid step. The second
            // commit on the same editor stores the extra userid flag.
            edit.commit()

            if (userid != null) {
                mUseridToUsernameMap[userid] = username
                val useridJsonMap = Gson().toJson(mUseridToUsernameMap)

                //  key : userIDMap
                SharedPreferencesHelper(context).putUserIDMap(useridJsonMap.encryptedWithAES128() ?: "")
                edit.putBoolean(Constants.Secure.getSharedPrefKeyUserID() + "_isEncrypted", true)

                edit.commit()
            }
        }
    }

    /**
     * Does nothing for an empty username. Removes it from the credential map and, through the
     * iterator, every user_id entry pointing at it, because removing from the map while looping
     * over it directly would fail. Both maps are then written back encrypted.
     */
    private fun removeCredential(username: String) {
        if (username.isNotEmpty()) {
            // UPDATE/CONC : move this block to post-login flow?
            mSavedUsernameMap.remove(username)

            val iter = mUseridToUsernameMap.entries.iterator()
            while (iter.hasNext()) {
                val (_, value) = iter.next()
                if (username == value) {
                    iter.remove()
                }
            }

            val jsonMap = Gson().toJson(mSavedUsernameMap)

            val globalInfoPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val edit = globalInfoPref.edit()

            //  key : credentialMap
            SharedPreferencesHelper(context).putCredentialMap(jsonMap.encryptedWithAES128() ?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true)//username
            edit.commit()

            val useridJsonMap = Gson().toJson(mUseridToUsernameMap)

            //  key : userIDMap
            SharedPreferencesHelper(context).putUserIDMap(useridJsonMap.encryptedWithAES128() ?: "")
            edit.putBoolean(Constants.Secure.getSharedPrefKeyUserID() + "_isEncrypted", true)
            edit.commit()
        }
    }

    /**
     * Opened only for server code "009" on a 406 response.
     */
    private fun showNotSupportedAccontDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.v2_mg_login_userid_not_supported)
        builder.setPositiveButton(R.string.v2_ok) { dialog, which -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Builds the AUTH_LOGIN body from the fields without validating them, since the fingerprint
     * path calls this directly. GlobalInfo.sUserID is set before sending, so the captcha path in
     * both listeners can use it.
     */
    private fun doLogin() {
        val postJsonParam = JSONObject()
        // The when has no else, so a new AppType value will not compile until it gets an entry
        // string here.
        val entry = when (AppType.current) {
            AppType._4Control, AppType._GX -> "Homeportal-4Secure"
            AppType._4Door -> "VDP-1"
            AppType._4Secure, AppType._4Both -> "Homeportal-1"
        }
        var password = mPasswordEditText.text.toString()

        // Base64 sends the encoded password with pw_encrypted set to the encode type. MD5 sends
        // the hash with pw_encrypted set to "hashed". Any other encode type sends the plain
        // password with no pw_encrypted key. A null encoding result becomes an empty password.
        val encodeType = FlavorFactory.getFlavorInstance().encodeType
        try {
            postJsonParam.put("account", mUsernameEditText.text.toString())
            when(encodeType) {
                EncodeType.Base64 -> {
                    postJsonParam.put("pw_encrypted", encodeType.type)
                    password = password.base64Encoded() ?: ""
                }

                EncodeType.MD5 -> {
                    postJsonParam.put("pw_encrypted", "hashed")
                    password = password.md5Hashed() ?: ""
                }

                else -> { }
            }

            postJsonParam.put("password", password)
            postJsonParam.put("login_entry", entry)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        GlobalInfo.sUserID = mUsernameEditText.text.toString()

        sendRESTCommand(HomePortalCommands.AUTH_LOGIN, null, postJsonParam,
                AUTH_LOGINResponseListener(this, true),
                AUTH_LOGINErrorListener(this, true, HomePortalCommands.AUTH_LOGIN), true, null)
    }

    /**
     * Sets the message text and shows the view, or hides it when isVisible is false.
     */
    private fun updateErrorTextView(isVisible: Boolean, textMessgage: String?) {
        mWrongPassowordViewText.text = textMessgage
        mWrongPassowordViewText.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Replaces only the left compound drawable and copies the old bounds onto the new one, because
     * setCompoundDrawables does not size drawables itself. The other sides are set to null. Called
     * by the login button and by both listeners.
     */
    fun updateUserNameEditText(status: EditTextStatus) {
        val currentDrawable = mUsernameEditText.compoundDrawables[0]
        var newDrawableResID = R.drawable.icon_username
        var newTintColor = R.color.usernameDefaultBackgroundTintColor

        when (status) {
            EditTextStatus.DEFAULT -> {
            }

            EditTextStatus.ERROR -> {
                newDrawableResID = R.drawable.icon_username_red
                newTintColor = R.color.wrongPW
            }
        }

        val newDrawable = ContextCompat.getDrawable(context, newDrawableResID)
        newDrawable?.bounds = currentDrawable.bounds
        mUsernameEditText.setCompoundDrawables(newDrawable, null, null, null)
        UIHelper.tintWidget(mUsernameEditText, newTintColor)
    }

    /**
     * Same swap as updateUserNameEditText, using the password icons.
     */
    fun updatePasswordEditText(status: EditTextStatus) {
        val currentDrawable = mPasswordEditText.compoundDrawables[0]
        var newDrawableResID = R.drawable.icon_pw
        var newTintColor = R.color.usernameDefaultBackgroundTintColor

        when (status) {
            EditTextStatus.DEFAULT -> {
            }

            EditTextStatus.ERROR -> {
                newDrawableResID = R.drawable.icon_pw_red
                newTintColor = R.color.wrongPW
            }
        }

        val newDrawable = ContextCompat.getDrawable(context, newDrawableResID)
        newDrawable?.bounds = currentDrawable.bounds

        mPasswordEditText.setCompoundDrawables(newDrawable, null, null, null)
        UIHelper.tintWidget(mPasswordEditText, newTintColor)
    }

    /**
     * Called on code "010". Resets the login type and stores an empty fingerprint map. Unlike
     * showWarningDialog, it compares the binding with the typed username and leaves the bio-login
     * and per-area flags alone.
     */
    private fun removeFingerPrintBindingUserID() {
        var userID = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
        // 現在的登入帳號
        var currentUserID = mUsernameEditText.text.toString()
        // 移除儲存資料
        val newMap: HashMap<String, String> = HashMap()
        // reset shareprefence
        val newMapJson = Gson().toJson(newMap)
        val globalInfoPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        val edit = globalInfoPref.edit()
        SharedPreferencesHelper(context).putLoginType(0)
        SharedPreferencesHelper(context).putFingerprintMap(newMapJson.encryptedWithAES128() ?: "")
        edit.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true)
        if (userID == currentUserID) {
            SharedPreferencesHelper(context).putFingerprintBindingUser("".encryptedWithAES128() ?: "")
            edit.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true)
        }
        edit.apply()
    }

    /**
     * Handles the AUTH_LOGIN response. A checked response with a token is a successful login;
     * otherwise a "code" field selects the error handling.
     */
    private class AUTH_LOGINResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: (JSONObject), referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment

            // A passing response without "token" does nothing further.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (responseJsonObject.has("token")) {
                    try {
                        GlobalInfo.sToken = responseJsonObject.getString("token")
                        val dataJsonObj = responseJsonObject.getJSONObject("data")
                        // Only the string "1" marks a master user.
                        GlobalInfo.sIsMasterUser = dataJsonObj.getString("master") == "1"
                        GlobalInfo.sXML_Version = Integer.valueOf(dataJsonObj.getString("xml_version"))
                        // Reads the field again on success, overwriting the value doLogin set.
                        GlobalInfo.sUserID = fragment.mUsernameEditText.text.toString()
                        GlobalInfo.sMacID = dataJsonObj.getString("mac")
                        GlobalInfo.sMasterMacID = GlobalInfo.sMacID
                        GlobalInfo.sId = dataJsonObj.getString("user_id")

                        if (dataJsonObj.has("ipcam_view_time")){
                            GlobalInfo.sIpcamViewTime = dataJsonObj.getString("ipcam_view_time")
                        }

                        // Only a level equal to LEVEL_NORMAL changes sSecomUserLevel. Any other
                        // level, or a null one, leaves the previous value.
                        if (!dataJsonObj.isNull("level") && dataJsonObj.getString("level") == LEVEL_NORMAL) {
                            GlobalInfo.sSecomUserLevel = LevelType.Normal
                        }

                        if (dataJsonObj.has("temperature_format")) {
                            GlobalInfo.sTempertureFormat = dataJsonObj.getString("temperature_format")
                        }

                        if (dataJsonObj.has("weight_format")) {
                            GlobalInfo.sWeightFormat = dataJsonObj.getString("weight_format")
                        }

                        WebsocketReceiver.getInstance().setTopic(dataJsonObj.getString("ws_topic"))

                        val globalInfoPref = fragment.requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                        val edit = globalInfoPref.edit()
                        // Stores the panel mac encrypted per username, and flags it under the
                        // username + MacID key + "_isEncrypted".
                        SharedPreferencesHelper(fragment.context).putPanelMacByUserID(fragment.mUsernameEditText.text.toString(), dataJsonObj.getString("mac").encryptedWithAES128()?:"")
                        edit.putBoolean(fragment.mUsernameEditText.text.toString() + Constants.Secure.getSharePreKeyMacID() + "_isEncrypted", true)
                        edit.apply()
                        // Credentials are saved here, before fw_version and the later keys are
                        // read. If a required key is missing, the JSONException is caught below
                        // after saving and no activity is opened.
                        fragment.rememberUserName(dataJsonObj.getString("user_id"))

                        val fw_version = dataJsonObj.getString("fw_version")
                        if (dataJsonObj.has("security")) {
                            GlobalInfo.sSecurity = dataJsonObj.getString("security")
                        }
                        if (dataJsonObj.has("pers")){
                            GlobalInfo.sPers = dataJsonObj.getString("pers")
                        }
                        if (dataJsonObj.has("medical")) {
                            GlobalInfo.sMedical = dataJsonObj.getString("medical")
                        }
                        // Geofencing
                        val isSupportGeofencing = FlavorFactory.getFlavorInstance().isSupportGeofencing
                        // The method defaults to 1. The distance data is ready only when longitude
                        // is non-empty and latitude and radius are both present and non-empty.
                        // Example: a non-empty longitude and latitude with radius "" updates
                        // sGeoFencingLong and sGeoFencingLat but leaves the data not ready.
                        if (isSupportGeofencing) {
                            var geoLatitude: Float = 0f
                            var geoLongitude: Float = 0f
                            var geoRadius: Float = 0f
                            var method = 1
                            var isCaculateDistance = false
                            if (dataJsonObj.has("geo_fencing")) {
                                if (dataJsonObj.getString("geo_fencing").length > 0) {
                                    method = Integer.parseInt(dataJsonObj.getString("geo_fencing"))
                                }
                            }
                            if (dataJsonObj.has("geo_fencing_info")) {
                                val jsonObj = dataJsonObj.getJSONObject("geo_fencing_info")
                                if (jsonObj.has("longitude")) {
                                    if (jsonObj.getString("longitude").length > 0) {
                                        geoLongitude = jsonObj.getString("longitude").toFloat()
                                        GlobalInfo.sGeoFencingLong = geoLongitude
                                        isCaculateDistance = true
                                    }else{
                                        isCaculateDistance = false
                                    }
                                } else {
                                    isCaculateDistance = false
                                }
                                if (jsonObj.has("latitude")) {
                                    if (jsonObj.getString("latitude").length > 0) {
                                        geoLatitude = jsonObj.getString("latitude").toFloat()
                                        GlobalInfo.sGeoFencingLat = geoLatitude
                                    }else{
                                        isCaculateDistance = false
                                    }
                                } else {
                                    isCaculateDistance = false
                                }
                                if (jsonObj.has("radius")){
                                    if (jsonObj.getString("radius").length > 0) {
                                        geoRadius = jsonObj.getString("radius").toFloat()
                                        GlobalInfo.sGeoFencingRadius = geoRadius
                                    }else{
                                        isCaculateDistance = false
                                    }
                                } else {
                                    isCaculateDistance = false
                                }
                            }
                            // Only 1, 2 and 3 are kept; any other parsed value, such as 5, becomes
                            // 1.
                            if (method == 0x01 || method == 0x02 || method == 0x03){
                                GlobalInfo.sGeofencingMethod = method
                            }else{
                                GlobalInfo.sGeofencingMethod = 1
                            }
                            GlobalInfo.sGeofencingDataReady = isCaculateDistance
                            // Looks up the stored record by user id, and if none exists adds one
                            // built from the current values. sEnableGeoFencing follows that
                            // record's isEnable. Only an enabled record has its method and
                            // coordinates refreshed and written through addGeofencing again.
                            if (GlobalInfo.sGeofencingDataReady){
                                val databaseHandler = GeoFencingDatabaseHandler(fragment.context)
                                var geoData = databaseHandler.getGeoDatasByUserId(GlobalInfo.sUserID)
                                if (geoData == null){
                                    geoData = GeoFencingData(GlobalInfo.sUserID,
                                            GlobalInfo.sMacID,
                                            GlobalInfo.sUserID,
                                            geoLatitude,
                                            geoLongitude,
                                            geoRadius,
                                            0,
                                            GlobalInfo.sGeofencingMethod,
                                            0)
                                    databaseHandler.addGeofencing(geoData)
                                }
                                GlobalInfo.sEnableGeoFencing = geoData!!.isEnable == 1
                                if (GlobalInfo.sEnableGeoFencing){
                                    geoData.method = GlobalInfo.sGeofencingMethod
                                    geoData.lat = geoLatitude
                                    geoData.long = geoLongitude
                                    geoData.radius = geoRadius
                                    databaseHandler.addGeofencing(geoData)
                                }
                            }
                        }
                        // A missing num_of_panels counts as one panel. With the multiple-panels
                        // flavor, "3" opens PanelSelectionActivity, while "1" goes straight to
                        // MainActivity with fw_version.
                        GlobalInfo.sOwnPanelsCount = dataJsonObj.optString("num_of_panels", "1").toInt()
                        GlobalInfo.sPanelType = dataJsonObj.optString("type", "")
                        val isNeedPanelSelection = FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels && GlobalInfo.sOwnPanelsCount > 1
                        if (isNeedPanelSelection) {
                            fragment.startNewActivity(true, PanelSelectionActivity.newIntent(fragment.context))
                        } else {
                            fragment.startNewActivity(true, MainActivity.newIntentForLogin(fragment.context, fw_version))
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
            } else if (responseJsonObject.has("code")) {
                val code  = try {
                    responseJsonObject.getString("code")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    ""
                }
                if (code == "011" || code == "010"){
                    fragment.updateUserNameEditText(EditTextStatus.ERROR)
                    fragment.updatePasswordEditText(EditTextStatus.ERROR)
                    fragment.mPasswordEditText.setText("")
                    fragment.updateErrorTextView(true,UIHelper.getResString(R.string.v2_mg_login_wrong_id_password))
                    if (code == "010") fragment.removeFingerPrintBindingUserID()
                }else if (code == "018"){
                    fragment.startNewActivity(true, LoginCaptchaActivity.newIntent(fragment.context, LoginCaptchaActivity.CaptchaEntry.LOGIN, GlobalInfo.sUserID))
                }
            }
        }

    }

    /**
     * Handles a failed AUTH_LOGIN request. A missing connection, when the flavor has LAN scan,
     * shows a non-cancelable dialog with the switch-to-LAN message and stops. Otherwise only a v2
     * base URL leads to reading the error body.
     */
    internal class AUTH_LOGINErrorListener(val outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: (VolleyError), referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment

            if (volleyError is NoConnectionError && FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                val builder = AlertDialog.Builder(fragment.context)

                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_before_login)
                builder.setPositiveButton(R.string.v2_ok) { dialog, which -> dialog.dismiss() }

                val dialog = builder.create()
                dialog.setCancelable(false)
                fragment.mDialogs.add(dialog)

                dialog.show()
                return
            }

            // v2 login should display the correct error from server body .
            val isV2Version = UIHelper.getResString(R.string.base_url).contains("v2")
            // Parses the response body as a JSON map. A 409 with "040" shows the billing dialog or
            // a toast with the body's message. A 406 repeats the response listener's code handling
            // and adds "009". Other statuses and codes show nothing here.
            if (isV2Version) {
                val networkResponse = volleyError.networkResponse
                networkResponse?.data?.let {
                    try {
                        val bodyJson = Gson().fromJson(String(it), Map::class.java)

                        bodyJson?.let { existBodyJson ->
                            LogUtils.d("climax.4secure", "[LoginFragment][doLogin] body json = $bodyJson")
                            if (bodyJson.containsKey("code")) {
                                // The code is cast to String. A non-string value throws, and the
                                // catch below only prints the trace.
                                val serverErrorCode = bodyJson["code"] as String
                                when (networkResponse.statusCode) {
                                    409 -> {
                                        when (serverErrorCode) {
                                            "040" -> {
                                                val isEnableServicePlanLevel = FlavorFactory.getFlavorInstance().isEnableServicePlanLevel
                                                if (isEnableServicePlanLevel) {
                                                    showBillingDialog(fragment)
                                                } else {
                                                    UIHelper.showToast(existBodyJson["message"] as String)
                                                }
                                            }
                                        }
                                    }
                                    406 -> {
                                        if (serverErrorCode == "011" || serverErrorCode == "010") {
                                            fragment.updateUserNameEditText(EditTextStatus.ERROR)
                                            fragment.updatePasswordEditText(EditTextStatus.ERROR)
                                            fragment.mPasswordEditText.setText("")
                                            fragment.updateErrorTextView(true,UIHelper.getResString(R.string.v2_mg_login_wrong_id_password))
                                            if (serverErrorCode == "010") fragment.removeFingerPrintBindingUserID()
                                        } else if (serverErrorCode == "018") {
                                            fragment.startNewActivity(true, LoginCaptchaActivity.newIntent(fragment.context, LoginCaptchaActivity.CaptchaEntry.LOGIN, GlobalInfo.sUserID))
                                        } else if (serverErrorCode == "009"){
                                            fragment.showNotSupportedAccontDialog()
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        /**
         * Builds the dialog from outerclass's context. It cannot be cancelled by back or an
         * outside touch, so only OK closes it.
         */
        private fun showBillingDialog(referencedFragment: CommandFragment) {
            val builder = AlertDialog.Builder(outerclass.context)
            builder.setTitle(R.string.v2_mg_login_service_suspend)
            builder.setMessage(R.string.v2_mg_go_to_billing)
            builder.setPositiveButton(R.string.v2_ok) { dialog, which -> dialog.dismiss() }
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

    }

    companion object {

        private const val LEVEL_MANAGER = "0"
        /**
         * Compared with the response's "level" string to set LevelType.Normal.
         */
        private var LEVEL_NORMAL = "9"


        /**
         * Creates the fragment with no arguments. All its state comes from preferences in
         * onCreateView.
         */
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
