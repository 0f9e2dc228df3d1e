/*
 * Shows the accounts linked to the logged-in master user and lets that user create a new account
 * or link an existing one. On every resume, doGetPanelAccount sends a REST command and its
 * response listener clears mSlaveAccountsBlock and fills it again with one row per account through
 * initSlaveBlock. The add button opens a two-choice dialog that leads to a create dialog or a link
 * dialog; each dialog validates its fields, then calls doAddSlaveAccount or doRegisterLinkUser. A
 * successful request opens showSuccessfulDialog, whose OK button reloads the list. The edit-text
 * fields are shared state: the dialog shown last assigns them, and the request methods read them
 * afterwards.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.userinfo.DeleteAccountActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.garlenex.fourSecure.models.EncodeType
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as a token-expiration listener in onCreateView, so the CommandFragment base can
 * route an expired-token event to onTokenExpired.
 */
class AccountListFragment : CommandFragment(), CommandFragment.TokenExpirationListener {
    /**
     * Set by the list response to accountListMaxLimit + 1, so a server value of "2" gives 3. It
     * stays 0 until the first limited-flavor response arrives. It caps the number of rows shown
     * and decides whether the add button is enabled.
     */
    private var mAccountLimit: Int = 0
    private lateinit var mAddUserButton: ImageView
    private lateinit var mDeleteUserButton: ImageView
    /**
     * The three edit-text fields are reassigned each time a create or link dialog is built. Only
     * the create dialog assigns the email field, so doAddSlaveAccount must run after
     * showAddNewUserDialog has been shown at least once.
     */
    private lateinit var mNewUseridEditText: EditText
    private lateinit var mNewUserPasswordEditText: EditText
    private lateinit var mNewUserEmailEditText: EditText
    private lateinit var mEmptyListHintTextView: TextView

    /**
     * Holds one inflated row per listed account. Each list response empties it and fills it again.
     */
    private lateinit var mSlaveAccountsBlock: LinearLayout
    val TAG = AccountListFragment::class.java.name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        addUniqueTokenExpirationListener(this)
        val v = inflater.inflate(R.layout.fragment_account_list, container, false)

        mAddUserButton = v.findViewById(R.id.add_slave_user_button)
        mAddUserButton.setOnClickListener { showAddNewUserOptionsDialog() }

        mDeleteUserButton = v.findViewById(R.id.delete_slave_user_button)
        // Account deletion happens in a separate activity. The list is brought up to date when
        // onResume runs on return.
        mDeleteUserButton.setOnClickListener { startNewActivity(false, DeleteAccountActivity.newIntent(requireContext())) }

        mSlaveAccountsBlock = v.findViewById(R.id.slave_accounts)
        mEmptyListHintTextView = v.findViewById(R.id.empty_hint_text_view)

        return v
    }


    /**
     * Reloads the account list on every resume, so changes made in other screens, such as deletion
     * or captcha entry, appear when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        doGetPanelAccount()
    }

    /**
     * Casts the host activity to SingleFragmentActivity. Hosting this fragment in any other
     * activity type would throw ClassCastException when the token expires.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Appends one tappable row for the given user. Rows appear in the order of the calls, which
     * follows the order of the response array.
     */
    fun initSlaveBlock(userInfo: SimpleUserInfo) {
        val scale = requireContext().resources.displayMetrics.density
        val v = LayoutInflater.from(context).inflate(R.layout.include_slave_account_info, null)
        // The row height is 50 dp converted to pixels with the display density; at density 2.0
        // that is 100 px. The params are set here because the row is inflated with no parent.
        v.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (50 * scale).toInt())
        mSlaveAccountsBlock.addView(v)

        val userIdTextView = v.findViewById<View>(R.id.id_text_view) as TextView
        userIdTextView.text = userInfo.userID
        v.isClickable = true
        v.setOnClickListener { showUserInfoDialog(userInfo) }
    }

    /**
     * Offers two choices: create a new account or link an existing one.
     */
    private fun showAddNewUserOptionsDialog() {
        val addDialogBuilder = AlertDialog.Builder(requireContext())

        val addDialogStrings = arrayOf(getString(R.string.v2_newuser_wizard_create_new),
                getString(R.string.v2_newuser_wizard_link_to_existing))

        // The clicked entry's text is compared with the same two string resources, so each choice
        // opens its dialog whatever its position in the array.
        addDialogBuilder.setItems(addDialogStrings) { _, which ->
            when (addDialogStrings[which]) {
                getString(R.string.v2_newuser_wizard_create_new) -> showAddNewUserDialog()
                getString(R.string.v2_newuser_wizard_link_to_existing) -> showAddLinkedNewUserDialog()
            }
        }

        val alertDialog = addDialogBuilder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        // Kept in mDialogs, the list inherited from CommandFragment, like every other dialog this
        // fragment opens.
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * The positive button is given a null listener here and a real listener in onShowListener.
     * AlertDialog dismisses itself when its own button listener runs, so this setup keeps the
     * dialog open when validation fails. getButton returns the button only after the dialog is
     * shown, which is why the listener is attached on show.
     */
    fun showAddNewUserDialog() {
        val addSlaveUserDialogBuilder = AlertDialog.Builder(requireContext())
        val dialogView = LayoutInflater.from(addSlaveUserDialogBuilder.context).inflate(R.layout.dialog_add_slave_user, null)
        addSlaveUserDialogBuilder.setView(dialogView)
        mNewUserPasswordEditText = dialogView.findViewById<View>(R.id.password_editText) as EditText
        mNewUseridEditText = dialogView.findViewById<View>(R.id.userid_editText) as EditText
        mNewUserEmailEditText = dialogView.findViewById<View>(R.id.email_editText) as EditText
        addSlaveUserDialogBuilder.setPositiveButton(R.string.v2_save, null)
        addSlaveUserDialogBuilder.setNegativeButton(R.string.v2_cancel) { dialog, _ -> dialog.dismiss() }

        val addSlaveUserDialog = addSlaveUserDialogBuilder.create()
        addSlaveUserDialog.setCancelable(true)
        addSlaveUserDialog.setCanceledOnTouchOutside(false)
        addSlaveUserDialog.setOnShowListener { dialog ->
            val alertDialog = dialog as AlertDialog
            val saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                try {
                    // Fields are checked in this order: id, password, then email. The first
                    // validator that throws stops the checks after it.
                    mNewUseridEditText.text.toString().validated(ValidatorType.username, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                    mNewUserPasswordEditText.text.toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                    mNewUserEmailEditText.text.toString().validated(ValidatorType.email, 0, 63)
                } catch (e: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                }
                // Dismissed before the request is sent. The dismissed dialog's edit texts still
                // hold the entered values, and doAddSlaveAccount reads them from there.
                addSlaveUserDialog.dismiss()
                doAddSlaveAccount()
            }
        }
        mDialogs.add(addSlaveUserDialog)
        addSlaveUserDialog.show()
    }

    /**
     * Asks only for id and password, and does not reassign the email field. Unlike the create
     * flow, this dialog is passed to doRegisterLinkUser, which dismisses it only after a
     * successful server response, so a failed attempt keeps what the user entered.
     */
    fun showAddLinkedNewUserDialog() {
        val addSlaveUserDialogBuilder = AlertDialog.Builder(requireContext())
        val dialogView = LayoutInflater.from(addSlaveUserDialogBuilder.context).inflate(R.layout.dialog_add_linked_slave_user, null)
        addSlaveUserDialogBuilder.setView(dialogView)
        mNewUseridEditText = dialogView.findViewById<View>(R.id.userid_editText) as EditText
        mNewUserPasswordEditText = dialogView.findViewById<View>(R.id.password_editText) as EditText
        addSlaveUserDialogBuilder.setPositiveButton(R.string.v2_save, null)
        addSlaveUserDialogBuilder.setNegativeButton(R.string.v2_cancel) { dialog, _ -> dialog.dismiss() }

        val addSlaveUserDialog = addSlaveUserDialogBuilder.create()
        addSlaveUserDialog.setCancelable(true)
        addSlaveUserDialog.setCanceledOnTouchOutside(false)
        addSlaveUserDialog.setOnShowListener { dialog ->
            val alertDialog = dialog as AlertDialog
            val saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                try {
                    mNewUseridEditText.text.toString().validated(ValidatorType.username, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                    mNewUserPasswordEditText.text.toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits(), 63)
                } catch (e: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message!!)
                    return@setOnClickListener
                }
                doRegisterLinkUser(addSlaveUserDialog)
            }
        }
        mDialogs.add(addSlaveUserDialog)
        addSlaveUserDialog.show()
    }

    /**
     * Read-only details dialog opened by tapping a row. The email line can scroll, so a long
     * address can still be read in full.
     */
    private fun showUserInfoDialog(userInfo: SimpleUserInfo) {
        val builder = AlertDialog.Builder(requireContext())
        val dialogView = LayoutInflater.from(builder.context).inflate(R.layout.dialog_slave_user_info, null)
        builder.setView(dialogView)
        val useridTextView = dialogView.findViewById<View>(R.id.userid_text_view) as TextView
        useridTextView.text = userInfo.userID
        // The real password is not available, a fixed placeholder is shown instead
        val passwordTextView = dialogView.findViewById<View>(R.id.password_text_view) as TextView
        passwordTextView.text = "1234567890"
        val mailTextView = dialogView.findViewById<View>(R.id.email_text_view) as TextView
        mailTextView.text = userInfo.mailAddress
        // A ScrollingMovementMethod lets the user scroll the TextView when the address is longer
        // than the view.
        mailTextView.movementMethod = ScrollingMovementMethod.getInstance()
        builder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }

        val userInfoDialog = builder.create()
        userInfoDialog.setCancelable(true)
        userInfoDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(userInfoDialog)
        userInfoDialog.show()
    }

    /**
     * Cannot be cancelled by back or outside touch, so the user must press OK. That press triggers
     * doGetPanelAccount, which reloads the list with the new account.
     */
    fun showSuccessfulDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.v2_mg_update_successful)
        builder.setPositiveButton(R.string.v2_ok) { dialog, _ ->
            dialog.dismiss()
            doGetPanelAccount()
        }
        val successDialog = builder.create()
        successDialog.setCancelable(false)
        successDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(successDialog)
        successDialog.show()
    }

    /**
     * The flavor flag selects the command and the response shape. The limited command returns data
     * as an object holding accountListMaxLimit and a users array; the other command returns data
     * directly as an array.
     */
    private fun doGetPanelAccount() {
        val panelAccountCommand = if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) HomePortalCommands.PANEL_ACCOUNT_LIST else HomePortalCommands.PANEL_ACCOUNT
        val params = JSONObject()
        val commandResponseListener = object : VolleyResponseListener(this@AccountListFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val fragment = referencedFragment as AccountListFragment

                // Rows are rebuilt only when the response passes this check. Otherwise the rows
                // already shown stay as they are.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) {
                        val dataJsonObject = responseJsonObject.getJSONObject("data")
                        // A missing key gives "0" and therefore a limit of 1. A non-numeric value
                        // would make parseInt throw NumberFormatException, which this method does
                        // not catch.
                        val limitNumberString = dataJsonObject.optString("accountListMaxLimit", "0")
                        fragment.mAccountLimit = Integer.parseInt(limitNumberString) + 1
                        val jsonArray = dataJsonObject.getJSONArray("users")
                        if (jsonArray != null) {
                            var count = 0
                            // Cleared before refilling, so repeated resumes do not add the same
                            // rows twice.
                            fragment.mSlaveAccountsBlock.removeAllViews()
                            val size = jsonArray.length()
                            for (i in 0 until size) {
                                val slaveUserRecord = jsonArray.getJSONObject(i)
                                if (slaveUserRecord != null) {
                                    val user = getUserInfo(slaveUserRecord)
                                    // The logged-in user's own entry is skipped. A user who is not
                                    // the master gets no rows at all, so the empty hint is shown.
                                    if (user.userID != GlobalInfo.sUserID && GlobalInfo.sIsMasterUser) {
                                        // Shows at most mAccountLimit rows. With a limit of 3 and
                                        // five other users, only the first three in array order
                                        // are shown.
                                        if (count < fragment.mAccountLimit) {
                                            fragment.initSlaveBlock(user)
                                            count++
                                        }
                                    }
                                }
                            }
                            mEmptyListHintTextView.visibility = if (count == 0) View.VISIBLE else View.GONE
                            if (GlobalInfo.sIsMasterUser) {
                                // Uses the full array length, including the user's own entry. For
                                // example, an array of 3 entries with a limit of 3 disables the
                                // add button.
                                fragment.checkMaxSlaveAccountNumber(jsonArray.length())
                            }
                        }
                    } else {
                        // In this branch there is no row cap, and the add button's enabled state
                        // is never changed.
                        val jsonArray = responseJsonObject.getJSONArray("data")
                        if (jsonArray != null) {
                            var count = 0
                            fragment.mSlaveAccountsBlock.removeAllViews()
                            val size = jsonArray.length()
                            for (i in 0 until size) {
                                val slaveUserRecord = jsonArray.getJSONObject(i)
                                if (slaveUserRecord != null) {
                                    val user = getUserInfo(slaveUserRecord)
                                    if (user.userID != GlobalInfo.sUserID && GlobalInfo.sIsMasterUser) {
                                        fragment.initSlaveBlock(user)
                                        count++
                                    }
                                }
                            }
                            mEmptyListHintTextView.visibility = if (count == 0) View.VISIBLE else View.GONE
                        }
                    }
                }
            }
        }
        // The override adds no handling, so a failed fetch leaves the current rows and the empty
        // hint unchanged.
        val errorListener = object : VolleyErrorListener(this@AccountListFragment, true, panelAccountCommand) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }
        // Sent with the session token in GlobalInfo.sToken and an empty parameter object.
        sendRESTCommand(panelAccountCommand, GlobalInfo.sToken, params, commandResponseListener, errorListener, true, null)
    }

    /**
     * Returns true and enables the add button when accountAmount is below mAccountLimit. Otherwise
     * it disables the button and returns false; for example, an amount of 4 with a limit of 4
     * gives false. A MULTIPLY filter with gray darkens the icon, and one with white leaves its
     * colors unchanged.
     */
    fun checkMaxSlaveAccountNumber(accountAmount: Int): Boolean {
        var ret = false
        if (accountAmount >= mAccountLimit) {
            mAddUserButton.isEnabled = false
            mAddUserButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        } else {
            mAddUserButton.isEnabled = true
            mAddUserButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            ret = true
        }
        return ret
    }

    /**
     * Builds the create request from the create dialog's fields. Both passwd and passwd_confirm
     * are read from the single password field, so they always carry the same value after encoding.
     */
    fun doAddSlaveAccount() {
        val command = HomePortalCommands.REGISTER_USER_POST
        val params = JSONObject()
        var passwd = mNewUserPasswordEditText.text.toString()
        var confirm = mNewUserPasswordEditText.text.toString()
        val type = FlavorFactory.getFlavorInstance().encodeType
        try {
            params.put("id", mNewUseridEditText.text.toString())
            // With Base64 encoding, pw_encrypted is set to the type's own value. With MD5, it is
            // set to "hashed". Any other type sends the password as typed with no pw_encrypted
            // key. A null result from an encoder becomes an empty string.
            when (type) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", type.type)
                    passwd = passwd.base64Encoded() ?: ""
                    confirm = confirm.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    passwd = passwd.md5Hashed() ?: ""
                    confirm = confirm.md5Hashed() ?: ""
                }
                else -> {}
            }
            params.put("passwd", passwd)
            params.put("passwd_confirm", confirm)
            params.put("mail", mNewUserEmailEditText.text.toString())

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // On an accepted response, the success dialog opens, and its OK button refreshes the list.
        val commandResponseListener = object : VolleyResponseListener(this@AccountListFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (result) {
                    showSuccessfulDialog()
                }
            }
        }
        // Shows the server's error message as a toast when ErrorHandler extracts a non-empty one.
        val errorListener = object : VolleyErrorListener(this@AccountListFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                val error = ErrorHandler.getErrorResponse(volleyError)
                if (error != null && error.message.isNotEmpty()) {
                    UIHelper.showToast(error.message)
                }
            }
        }
        sendRESTCommand(command, GlobalInfo.sToken, params, commandResponseListener, errorListener, true, null)
    }

    /**
     * The id is copied to a local value when the request is built. The captcha screen therefore
     * receives the id that was submitted, even if the field is edited later.
     */
    fun doRegisterLinkUser(dialog: AlertDialog) {
        val command = HomePortalCommands.REGISTER_LINK_USER_POST
        val params = JSONObject()
        val id = mNewUseridEditText.text.toString()
        var passwd = mNewUserPasswordEditText.text.toString()
        val type = FlavorFactory.getFlavorInstance().encodeType
        try {
            params.put("id", id)
            when (type) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", type.type)
                    passwd = passwd.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    passwd = passwd.md5Hashed() ?: ""
                }
                else -> {}
            }
            // Sends no confirmation field, unlike the create request. The password is encoded by
            // the same flavor rules as in doAddSlaveAccount.
            params.put("passwd", passwd)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val commandResponseListener = object : VolleyResponseListener(this@AccountListFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (result) {
                    // The link dialog is closed only here, after the server accepts the request.
                    dialog.dismiss()
                    showSuccessfulDialog()
                }
            }
        }
        val errorListener = object : VolleyErrorListener(this@AccountListFragment, false, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                val error = ErrorHandler.getErrorResponse(volleyError, command)
                if (error != null) {
                    // Code "011" tints the password field with the wrongPW color. Code "018" opens
                    // LoginCaptchaActivity with the ADD_LINKED_USER entry and the submitted id.
                    // Other codes get only the toast. In every error case the link dialog stays
                    // open.
                    when (error.code) {
                        "011" -> UIHelper.tintWidget(mNewUserPasswordEditText, R.color.wrongPW)
                        "018" -> startNewActivity(false, LoginCaptchaActivity.newIntent(requireContext(), LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER, id))
                    }
                    if (error.message.isNotEmpty()) {
                        UIHelper.showToast(error.message)
                    }
                }
            }
        }
        sendRESTCommand(command, GlobalInfo.sToken, params, commandResponseListener, errorListener, false, null)
    }

    /**
     * Converts one account record, filling any missing key with a default: "" for id, mail and
     * phone, "0" for user_id, and "1" for has_master. The password is always empty because no key
     * is read for it.
     */
    fun getUserInfo(userJsonObject: JSONObject): SimpleUserInfo {
        val userID = userJsonObject.optString("id", "")
        val email = userJsonObject.optString("mail_address", "")
        val incomingUserID = userJsonObject.optString("user_id", "0")
        val incomingUserPW = ""
        val incomingPhoneNum = userJsonObject.optString("mobile_phone", "")
        val incomingHasMaster = userJsonObject.optString("has_master", "1")
        return SimpleUserInfo(userID, email, incomingUserID, incomingUserPW, incomingPhoneNum, incomingHasMaster)
    }

    /**
     * All fields are strings as read from the JSON. index holds the record's user_id value, and
     * hasMaster holds its has_master value.
     */
    data class SimpleUserInfo(val userID: String, val mailAddress: String, val index: String, val password: String, val phone: String, val hasMaster: String)

    companion object {

        /**
         * Takes no arguments. The fragment loads all of its data itself when it resumes.
         */
        fun newInstance(): AccountListFragment {
            return AccountListFragment()
        }
    }
}
