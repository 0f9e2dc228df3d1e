/*
 * Shows a wizard step where the user enters the last three octets of a panel's MAC address and a
 * device name, then posts a link-panel registration. Submit checks that all three octet fields are
 * filled, and only when GlobalInfo.sRegisterNewPanelUser is set does it call doRegisterLinkPanel.
 * That command sends the global user ID with a password read from the stored encrypted credential
 * map. On success it moves to RegisterUserFragmentFinished carrying both values, and on error code
 * "018" it opens the captcha activity. Dialogs created here are added to the inherited mDialogs
 * list.
 */
package com.garlenex.fourSecure.register

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.json.JSONObject

class RegisterLinkPanelInfoFragment : CommandFragment() {

    /* UI Elements */
    internal lateinit var mMac4: EditText
    /**
     * Each octet field supplies one pair after the fixed prefix built in doRegisterLinkPanel.
     */
    internal lateinit var mMac5: EditText
    internal lateinit var mMac6: EditText
    private lateinit var mDeviceNameEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Enable the options menu holding the cancel button
        setHasOptionsMenu(true)

        val rootView = inflater.inflate(R.layout.fragment_register_link_panel_info, container, false)

        // initButtons runs before the fields are bound, which works because the click handlers
        // only read the lateinit fields later, when tapped.
        initButtons(rootView)
        initEditTextFields(rootView)

        return rootView
    } //end onCreateView()

    private fun initButtons(rootView: View) {
        val backBtn = rootView.findViewById<Button>(R.id.back_button)
        backBtn.setOnClickListener {
            UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, RegisterUserFragment1.newInstance())
        }

        val submitBtn = rootView.findViewById<Button>(R.id.submit_button)
        submitBtn.setOnClickListener {
            // isNotEmpty only checks length, so one character or non-hex text passes, and when
            // sRegisterNewPanelUser is false a filled form triggers nothing and shows no message.
            if(mMac4.text.toString().isNotEmpty() && mMac5.text.toString().isNotEmpty() && mMac6.text.toString().isNotEmpty()) {
                if (GlobalInfo.sRegisterNewPanelUser) {
                    doRegisterLinkPanel()
                }//end if
            }//end if
            else {
                UIHelper.showToast(getString(R.string.v2_mg_required_mac))
            }//end else
        } //end setOnClickListener
    } //end initButtons()

    private fun initEditTextFields(rootView: View) {
        mMac4 = rootView.findViewById(R.id.mac_address_4)
        mMac5 = rootView.findViewById(R.id.mac_address_5)
        mMac6 = rootView.findViewById(R.id.mac_address_6)
        mDeviceNameEditText =  rootView.findViewById(R.id.device_name_text_field)

        //for the first 2 mac textfields: add to the InitEditTextFieldsWatcher()
        val initEditTextWatcherList: MutableList<EditText> = ArrayList()
        initEditTextWatcherList.add(mMac4)
        initEditTextWatcherList.add(mMac5)

        // text watchers
        for(macEditText in initEditTextWatcherList){
            macEditText.addTextChangedListener(InitEditTextFieldsWatcher(macEditText, this))
        }
    } //end initTextFields()

    /**
     * Functions to handle the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_cancel_button, menu)

        val itemCancel = menu!!.findItem(com.sonisafe.nt.R.id.cancel_button)
        itemCancel?.isVisible = true
    }//end onCreateOptionsMenu()

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Cancel asks for confirmation instead of leaving at once, and any other item goes to the
        // default handling.
        if(item!!.itemId == com.sonisafe.nt.R.id.cancel_button) {
            showExitWizardDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showExitWizardDialog() {
        // The dialog has an empty title and only a yes button, and yes finishes the whole hosting
        // activity rather than just this fragment.
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("")
        alertDialogBuilder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        alertDialogBuilder.setPositiveButton(R.string.v2_yes) { _, _ ->
                requireActivity().finish()
        } //end setPositiveButton()

        val alertDialog = alertDialogBuilder.create()
        // Tracked in mDialogs, the same list showDialog adds to.
        mDialogs.add(alertDialog)
        alertDialog.show()
    } //end showExitWizardDialog()

    /**
     * Function to handle the command.
     */
    private fun doRegisterLinkPanel() {

        val cmd = HomePortalCommands.REGISTER_LINK_PANEL_POST
        val jsonObj = JSONObject()
        val userID = GlobalInfo.sUserID
        // An empty string is sent as the password when there is no stored entry for this user ID
        // or the map fails to parse.
        val userPassword = loadCredentialsIfPreferred(userID)

        jsonObj.put("id", userID)
        jsonObj.put("passwd", userPassword)
        // The prefix already ends in a colon, so the fields "ab", "cd", "ef" give
        // "00:1d:94:ab:cd:ef", and the text is sent as typed with no case change or length check.
        val macAddress = String.format("%s%s:%s:%s", "00:1d:94:", mMac4.text.toString(), mMac5.text.toString(), mMac6.text.toString())
        jsonObj.put("mac", macAddress)
        jsonObj.put("panel_name", mDeviceNameEditText.text.toString())

        sendRESTCommand(cmd, null, jsonObj, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // The wizard only advances when this check accepts the response body.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val nextFragment = RegisterUserFragmentFinished.newInstance()
                    val bundle = Bundle()

                    // The same user ID and password that were sent are handed to the finished
                    // screen as the "username" and "password" arguments.
                    bundle.putString("username", userID)
                    bundle.putString("password", userPassword)

                    nextFragment.arguments = bundle
                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, nextFragment)
                }//end if
            }//end onResponseExecute()
        }, object : VolleyErrorListener(this@RegisterLinkPanelInfoFragment, true, cmd) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                val errorResponse = ErrorHandler.getErrorResponse(volleyError, cmd)

                if (errorResponse != null) {
                    // After the captcha screen is started, the message check below still runs, so
                    // a non-empty message is also shown here, and a null errorResponse shows
                    // nothing at all.
                    if ("018" == errorResponse.code) {
                        //show a captcha page
                        startNewActivity(
                            false, LoginCaptchaActivity.newIntent(
                                this@RegisterLinkPanelInfoFragment.context,
                                LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL, userID)
                        )
                    }//end if

                    if (errorResponse.message.isNotEmpty()) {
                        showDialog(errorResponse.message)
                    }//end if
                } //end if
            } //end onErrorExecute()
        }, true, null)
    } //end doRegisterLinkPanel()

    /**
     * Decrypts the stored credential map, parses it as JSON into a string map keyed by user ID,
     * and returns the entry for userId. A null decryption falls back to an empty string, and a
     * null map or missing key leaves the result empty. Only JsonSyntaxException is caught, so
     * other exceptions reach the caller.
     */
    private fun loadCredentialsIfPreferred(userId: String): String {
        var credentials = ""
        try {
            val preferencesHelper = SharedPreferencesHelper(context)
            val jsonMap = preferencesHelper.getCredentialMap("").decryptedWithAES128() ?: ""
            val credentialMap = Gson().fromJson<HashMap<String, String>?>(jsonMap, HashMap::class.java)

            credentialMap?.get(userId)?.let {
                credentials = it
            }//end let{}
        } catch (exception: JsonSyntaxException) {
            LogUtils.e("climax.4secure", "[RegisterLinkPanelInfoFragment] loadCredentialsIfPreferred(), load credential map failed.")
        }//end catch JsonSyntaxException
        return credentials
    }//end loadCredentialsIfPreferred()


    /**
     * Public Methods
     */
    fun showDialog(msg: String) {
        // Public so the error listener can call it, and it shows msg with a single OK button that
        // dismisses the dialog.
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setMessage(msg)
        alertDialogBuilder.setPositiveButton(R.string.v2_ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        val alertDialog = alertDialogBuilder.create()
        // Back and taps outside also close the dialog, so the user is never forced to press OK.
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)

        mDialogs.add(alertDialog)
        alertDialog.show()
    } //end showDialog()


    /**
     * Creates a new instance.
     */
    companion object {
        /**
         * Takes no arguments, because the fragment reads its input only from its fields and
         * GlobalInfo.
         */
        fun newInstance(): RegisterLinkPanelInfoFragment = RegisterLinkPanelInfoFragment()
    }
}//end class
