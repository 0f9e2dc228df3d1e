/*
 * Shows and edits email report levels: the signed-in user's own address and level and, for a
 * master user, the other panel accounts and extra report addresses. Creating the view fetches the
 * panel account list for every user. For master users only, it also fetches the extra-address
 * list, and each response rebuilds its list of rows from scratch. Tapping a row or the main button
 * opens a single-choice dialog that edits the backing JSONObject in place, posts the chosen level
 * and refetches the accounts on success. Extra addresses are added, edited or removed in separate
 * activities, and any return from them refetches the extra list.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Notification_Email_Report_Fragment : CommandFragment() {
    /**
     * Extra report addresses parsed from the user mail report response; replaced wholesale on each
     * fetch and handed to the remove activity.
     */
    private var mSettings = ArrayList<NewReportSettings>()
    /**
     * Other users' account objects, filled only for master users; rows keep references to these
     * same objects, so dialog edits write straight into them.
     */
    private var mAccounts = ArrayList<JSONObject>()
    /**
     * The signed-in user's own entry from the account list; null until the first account response
     * arrives, so the main settings button does nothing before then.
     */
    private var mMailData: JSONObject? = null
    private lateinit var mMailStatus: TextView
    private lateinit var mMailText: TextView
    private lateinit var mMailSetButton: Button
    private lateinit var mAccountBlock: View
    private lateinit var mAccountList: LinearLayout
    private lateinit var mExtraBlock: View
    private lateinit var mExtraList: LinearLayout
    private lateinit var mExtraAddButton: ImageView
    private lateinit var mExtraDeleteButton: ImageView

    override fun onPause() {
        super.onPause()
        // Cancels queued requests tagged with mTagString, which includes both POSTs made by
        // doSetReportSettings, so their success callbacks cannot refetch after the fragment
        // pauses.
        VolleySingleton.getInstance(MyApplication.getInstance()).requestQueue.cancelAll(mTagString)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.v2_email_setting)
        val v = inflater.inflate(R.layout.fragment_settings_notification_email, container, false)
        mMailText = v.findViewById(R.id.mail_textview)
        mMailStatus = v.findViewById(R.id.mail_push_text)
        mMailSetButton = v.findViewById(R.id.mail_setting)
        mAccountBlock = v.findViewById(R.id.account_block)
        mExtraBlock = v.findViewById(R.id.extra_block)
        mAccountList = v.findViewById(R.id.slave_accounts)
        mExtraList = v.findViewById(R.id.extra_mails)
        mExtraAddButton = v.findViewById(R.id.add_group)
        mExtraDeleteButton = v.findViewById(R.id.delete_group)

        mMailSetButton.setOnClickListener {
            mMailData?.let { showSettingsAlertDialog(true, it) }
        }

        mExtraAddButton.setOnClickListener {
            startAddEmail()
        }

        mExtraDeleteButton.setOnClickListener {
            startRemoveEmail()
        }

        // Non-master users see only their own address; the account and extra blocks are hidden and
        // the extra-address list is never requested.
        if (!GlobalInfo.sIsMasterUser) {
            mAccountBlock.visibility = View.GONE
            mExtraBlock.visibility = View.GONE
        } else {
            // The flavor can hide the account list while the extra block still shows; accounts are
            // still fetched and rows are still built into the hidden list.
            if (FlavorFactory.getFlavorInstance().isHideAccountList)
                mAccountBlock.visibility = View.GONE
            else
                mAccountBlock.visibility = View.VISIBLE
            mExtraBlock.visibility = View.VISIBLE

            doGetUserReportSettings()

            v.findViewById<TextView>(R.id.slave_title).apply {
                visibility = View.VISIBLE
                text = getString(R.string.v2_account_list)
            }
            v.findViewById<TextView>(R.id.extra_title).apply {
                visibility = View.VISIBLE
                text = getString(R.string.v2_email_extra_report_list)
            }
        }

        v.findViewById<TextView>(R.id.mail_title).apply {
            visibility = View.VISIBLE
            text = getString(R.string.v2_email)
        }

        // Runs for every user, after the view fields are bound, since the response writes into
        // mMailText, mMailStatus and mAccountList.
        doGetPanelAccount()

        return v
    }

    /**
     * isMain picks which endpoint doSetReportSettings uses. settings must hold a send_email_report
     * string, or getString throws before the dialog is built. Each tapped item is written into
     * settings at once, so the caller's object reflects the choice even before Apply is pressed.
     */
    private fun showSettingsAlertDialog(isMain:Boolean, settings:JSONObject) {
        val items : Array<CharSequence?> = arrayOf(resources.getString(R.string.v2_all),resources.getString(R.string.v2_burglar),resources.getString(R.string.v2_none))
        val status_backup = settings.getString("send_email_report")
        val builder = AlertDialog.Builder(context).apply {
            // Apply sends whatever level the choice listener last stored; pressing Apply without
            // tapping an item re-sends the original level.
            setPositiveButton(R.string.v2_apply) { _, _ ->
               doSetReportSettings(isMain,settings)
            }
            // restore the original level when the dialog is cancelled
            setOnCancelListener {
                settings.put("send_email_report",status_backup)
            }
            // item order is all / burglar / none, stored as levels "3" / "1" / "0"
            setSingleChoiceItems(items,status_backup.toPushNotificationSingleChoiceIndex()) { _, which ->
                when (which) {
                    0 ->
                        settings.put("send_email_report","3")
                    1 ->
                        settings.put("send_email_report","1")
                    2 ->
                        settings.put("send_email_report","0")
                }
            }
        }
        builder.create().apply {
            mDialogs.add(this)
            this.show()
        }
    }

    private fun doGetPanelAccount() {
        val jsonParams = JSONObject()
        var panelAccount = HomePortalCommands.PANEL_ACCOUNT
        // The flavor's user account limit switches the request to PANEL_ACCOUNT_LIST; the response
        // is parsed the same way either way, expecting data.users.
        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) {
            panelAccount = HomePortalCommands.PANEL_ACCOUNT_LIST
        }
        sendRESTCommand(panelAccount, GlobalInfo.sToken, jsonParams, PanelAccountResponseListener(this, true), PanelAccountErrorListener(this, true), true, null)
    }

    /**
     * Rebuilds account state from a response shaped like data.users: the entry whose id matches
     * the signed-in user becomes mMailData and fills the main text and status, and for a master
     * user every other entry goes into a fresh mAccounts. A missing data or users key throws
     * JSONException, which is logged and leaves the previous rows in place.
     */
    private class PanelAccountResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean):VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val self = referencedFragment as Notification_Email_Report_Fragment

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                try {
                    val data = responseJsonObject.getJSONObject("data")
                    val userList = data.getJSONArray("users")

                    if (userList != null) {
                        self.mAccountList.removeAllViews()
                        self.mAccounts.clear()
                        self.mAccounts = ArrayList()

                        for (i in 0 until userList.length()) {
                            val user = userList.getJSONObject(i)

                            if (user != null) {
                                // getString throws if an entry lacks id or send_email_report,
                                // ending the loop; initSlaveBlock is then skipped, so the account
                                // list stays empty since its views were already removed.
                                if (user.getString("id") == GlobalInfo.sUserInfo.mUserID) {
                                    self.mMailData = user
                                    // A missing mail_address shows as an empty string rather than
                                    // failing.
                                    val mail = user.optString("mail_address","")
                                    self.mMailText.text = mail
                                    val setting = user.getString("send_email_report")
                                    self.mMailStatus.text = setting.toReportSettingTitle()
                                } else if (GlobalInfo.sIsMasterUser) {
                                    self.mAccounts.add(user)
                                }
                            }
                        }
                        if (GlobalInfo.sIsMasterUser) { self.initSlaveBlock() }
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    private class PanelAccountErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean)
        : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_ACCOUNT_LIST) {
        /**
         * Adds no handling of its own; whatever VolleyErrorListener does is the only reaction to a
         * failed account fetch.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Makes one row per mAccounts entry showing its id and level. Each row is 50 dp high,
     * converted to pixels by screen density: at density 2.0 that is 100 px. Tapping a row opens
     * the dialog on that same JSONObject with isMain false.
     */
    private fun initSlaveBlock() {
        mAccountList.removeAllViews()

        for (i in 0 until mAccounts.size) {
            val account = mAccounts[i]
            val ratio = context.resources.displayMetrics.density
            val view = LayoutInflater.from(context).inflate(R.layout.notification_settings_list_row, null)
            val row_length = (50 * ratio).toInt()
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, row_length)

            view.layoutParams = params
            mAccountList.addView(view)
            view.findViewById<TextView>(R.id.value_text_view).text = account.getString("id")
            val settingTextView = view.findViewById<TextView>(R.id.settings_text_view)
            val level = account.getInt("send_email_report")
            // Levels 0, 1 and 3 map to none, burglar and all; any other value, such as 2, also
            // shows as all.
            when (level) {
                0 ->
                    settingTextView.text = getString(R.string.v2_none)
                1 ->
                    settingTextView.text = getString(R.string.v2_burglar)
                3 ->
                    settingTextView.text = getString(R.string.v2_all)
                else -> settingTextView.text = getString(R.string.v2_all)
            }
            view.setOnClickListener {
                showSettingsAlertDialog(false, account)
            }
        }
    }

    /**
     * Same row layout and level text as initSlaveBlock, built from mSettings. mSetting must parse
     * as an integer, or toInt throws NumberFormatException, which nothing here catches. Tapping a
     * row opens the add activity in edit mode instead of the dialog.
     */
    private fun initExtraBlock() {
        mExtraList.removeAllViews()

        for (i in 0 until mSettings.size) {
            val setting = mSettings[i]
            val ratio = context.resources.displayMetrics.density
            val view = LayoutInflater.from(context).inflate(R.layout.notification_settings_list_row, null)
            val row_length = (50 * ratio).toInt()
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, row_length)

            view.layoutParams = params
            mExtraList.addView(view)
            view.findViewById<TextView>(R.id.value_text_view).text = setting.mValue
            val settingTextView = view.findViewById<TextView>(R.id.settings_text_view)
            val level = setting.mSetting.toInt()
            when (level) {
                0 ->
                    settingTextView.text = getString(R.string.v2_none)
                1 ->
                    settingTextView.text = getString(R.string.v2_burglar)
                3 ->
                    settingTextView.text = getString(R.string.v2_all)
                else -> settingTextView.text = getString(R.string.v2_all)
            }
            view.setOnClickListener {
                startEditEmail(setting)
            }
        }
    }

    /**
     * Main changes post main_level to USER_MAIL_REPORT; other accounts post user_id and
     * send_email_report to REGISTER_USER_PUT. settings must hold send_email_report, and for other
     * accounts also user_id, or getString throws. Either success refetches the account list, so
     * the displayed level comes back from the server; failures go to VolleyClient with the command
     * name.
     */
    private fun doSetReportSettings(isMain:Boolean, settings:JSONObject) {
        val params: HashMap<String, String> = HashMap()
        val value = settings.getString("send_email_report")

        if (isMain) {
            params["main_level"] = value
            val request = Command.makePostStringRequest(HomePortalCommands.commandPrefix, HomePortalCommands.USER_MAIL_REPORT, GlobalInfo.sToken, params, Response.Listener {
                doGetPanelAccount()
            }, Response.ErrorListener { error: VolleyError ->
                VolleyClient.handleVolleyClientError(HomePortalCommands.USER_MAIL_REPORT, error)
            })
            // Tagging with mTagString lets onPause cancel this request.
            request.tag = mTagString
            VolleySingleton.getInstance(context).addToRequestQueue(request)
        } else {
            params["user_id"] = settings.getString("user_id")
            params["send_email_report"] = value
            val request = Command.makePostStringRequest(HomePortalCommands.commandPrefix, HomePortalCommands.REGISTER_USER_PUT, GlobalInfo.sToken, params, Response.Listener {
                doGetPanelAccount()
            }, Response.ErrorListener { error: VolleyError ->
                VolleyClient.handleVolleyClientError(HomePortalCommands.REGISTER_USER_PUT, error)
            })
            request.tag = mTagString
            VolleySingleton.getInstance(context).addToRequestQueue(request)
        }
    }

    /**
     * Fetches the extra report addresses; called on creation for master users and after every
     * return from the add, edit or remove activities.
     */
    private fun doGetUserReportSettings() {
        val jsonParams = JSONObject()
        sendRESTCommand(HomePortalCommands.GET_USER_MAIL_REPORT, GlobalInfo.sToken, jsonParams, UserReportSettingsResponseListener(this, true), UserReportSettingsErrorListener(this, true, HomePortalCommands.GET_USER_MAIL_REPORT), true, null)

    }

    private class UserReportSettingsResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        /**
         * Replaces mSettings with the parsed data array and redraws the extra list.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                try {
                    val self = referencedFragment as Notification_Email_Report_Fragment
                    self.mSettings.clear()
                    self.mSettings = self.parseJSON(responseJsonObject, "data")
                    LogUtils.d("climax.4secure", "[Extra Email] mSettings = " + self.mSettings)
                    self.initExtraBlock()
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    private class UserReportSettingsErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, mCommandName:String)
        : VolleyErrorListener(outerclass, showProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Reads each element of the named array into a NewReportSettings from its id, name,
     * mail_address and send_email_report strings. A JSONException is logged and stops parsing, so
     * the result holds only the entries read before it: if the third element lacks name, two
     * entries come back, and a missing array gives an empty list.
     */
    private fun parseJSON(jsonObject:JSONObject, arrayName:String) : ArrayList<NewReportSettings> {
        val list: ArrayList<NewReportSettings> = ArrayList()
        try {
            val jsonArray = jsonObject.getJSONArray(arrayName)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val id = obj.getString("id")
                val name = obj.getString("name")
                val mail = obj.getString("mail_address")
                val setting = obj.getString("send_email_report")
                list.add(NewReportSettings(id, name, mail, setting))
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        return list
    }

    /**
     * Set before each launch; onActivityResult receives its own requestCode parameter, which
     * shadows this field.
     */
    private var requestCode = 0
    internal var ADD_OK = 1
    internal var REMOVE_OK = 2
    private fun startAddEmail() {
        val intent = Intent(activity, Notification_Email_Add_Activity::class.java)
        requestCode = ADD_OK
        startActivityForResult(intent,requestCode)
    }

    private fun startEditEmail(setting:NewReportSettings) {
        // Editing reuses the add activity with the entry under extraMail and shares the ADD_OK
        // request code.
        val intent = Intent(activity, Notification_Email_Add_Activity::class.java)
        intent.putExtra("extraMail",setting as Serializable)
        requestCode = ADD_OK
        startActivityForResult(intent,requestCode)
    }

    private fun startRemoveEmail() {
        val intent = Intent(activity, Notification_Email_Remove_Activity::class.java)
        // Passes the current mSettings list to the remove activity.
        intent.putExtra("settings",mSettings as Serializable)
        requestCode = REMOVE_OK
        startActivityForResult(intent,requestCode)
    }

    /**
     * Ignores both codes and the result data, so any return, including a cancelled one, refetches
     * the extra addresses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        doGetUserReportSettings()
    }

    companion object {
        /**
         * Builds the fragment with no arguments bundle; all of its data is fetched from the server
         * in onCreateView.
         */
        fun newInstance() : Notification_Email_Report_Fragment {
            return Notification_Email_Report_Fragment()
        }
    }
}
