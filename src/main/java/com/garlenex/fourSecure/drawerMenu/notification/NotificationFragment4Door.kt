/*
 * Shows two switches, one for push reports and one for email reports. Once the view exists, it
 * fetches the user's report settings and sets both switches from them. Each later tap sends that
 * switch's new state to the server. Push state goes through sendRESTCommand as a JSON body. Email
 * state goes as a form POST that is queued directly on the Volley singleton under mTagString. For
 * both switches "3" means on and "0" means off, and parseJSON turns report-setting arrays into
 * ReportSettings entries.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class NotificationFragment4Door : CommandFragment() {

    /**
     * Both switches are assigned in onCreateView, and the !! accesses below rely on the view
     * having been created first.
     */
    private var mPushSwitch: SwitchCompat? = null
    private var mEmailSwitch: SwitchCompat? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_settings_notification_4door, container, false)

        mPushSwitch = view.findViewById(R.id.push_toggle)
        mEmailSwitch = view.findViewById(R.id.email_toggle)

        // These are click listeners, not checked-change listeners, so a setting is sent only on a
        // user tap. Setting isChecked from the fetched data does not send anything back.
        mPushSwitch!!.setOnClickListener { doSetPushNotificationReportSettings() }
        mEmailSwitch!!.setOnClickListener { doSetEmailReportSettings() }

        val emailReportButton = view.findViewById<RelativeLayout>(R.id.email_report_button)
        val emailReportSeparator = view.findViewById<View>(R.id.email_report_separator)

        // The fetch starts before the view is returned, and its callback writes to the switches
        // assigned above.
        doGetUserReportSettings()

        return view
    }

    private fun doGetUserReportSettings() {

        val jsonObject = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_REPORT_SETTINGS, GlobalInfo.sToken, jsonObject,
            object : VolleyResponseListener(this, true) {

                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                    // The data is parsed only when the response passes the server-status check,
                    // which otherwise shows an error toast.
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                        try {

                            val dataJSONObject = responseJsonObject.getJSONObject("data")

                            dataJSONObject?.let {

                                // If pn_report_settings or send_pn_report is missing, a
                                // JSONException is thrown here. It is logged and both switches
                                // stay unchanged.
                                val pushChoice = it.getJSONObject("pn_report_settings").getString("send_pn_report")
                                val emailReportSettingsList = parseJSON(it, "email_report_settings")

                                // Push shows on only for exactly "3". A level of "1", "0" or any
                                // other value shows off.
                                mPushSwitch!!.isChecked = pushChoice != null && pushChoice == "3"

                                // The email switch reflects a setting only when exactly one email
                                // entry comes back. Zero entries or several entries show it as
                                // off. For example, one entry with send_email_report "3" turns it
                                // on.
                                if (emailReportSettingsList != null && emailReportSettingsList.size == 1) {

                                    mEmailSwitch!!.isChecked = emailReportSettingsList[0].mSetting == "3"
                                } else {

                                    mEmailSwitch!!.isChecked = false
                                }
                            }

                        } catch (ex: JSONException) {

                            Helper.logExecptionStackTrace(ex)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@NotificationFragment4Door, true, HomePortalCommands.USER_REPORT_SETTINGS) {

                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            }, true, null)
    }

    private fun doSetEmailReportSettings() {

        val params = HashMap<String, String>()

        // SwitchCompat has already toggled when the click fires, so isChecked is the new state:
        // "3" when checked and "0" otherwise.
        params["main_level"] = if (mEmailSwitch!!.isChecked) "3" else "0"

        val commandPrefix = HomePortalCommands.commandPrefix
        // On success the raw response string is only logged, and the switch keeps its toggled
        // state whatever the reply says.
        val postRequest = Command.makePostStringRequest(commandPrefix, HomePortalCommands.USER_MAIL_REPORT, GlobalInfo.sToken, params,
            Response.Listener { volleyString ->

                LogUtils.d("climax.4secure", "Command response: $volleyString")

            }, Response.ErrorListener { error ->

            VolleyClient.handleVolleyClientError(HomePortalCommands.USER_MAIL_REPORT, error)
        })
        // Volley can cancel every queued request that carries this tag in one call.
        postRequest.tag = mTagString
        VolleySingleton.getInstance(context).addToRequestQueue(postRequest)
    }

    private fun doSetPushNotificationReportSettings() {

        // Uses the same "3"/"0" encoding that the fetch reads back from send_pn_report.
        val choiceStr = if (mPushSwitch!!.isChecked) "3" else "0"

        val jsonObject = JSONObject()

        try {

            jsonObject.put("level", choiceStr)

        } catch (ex: JSONException) {

            Helper.logExecptionStackTrace(ex)
        }

        sendRESTCommand(HomePortalCommands.USER_PUSHED, GlobalInfo.sToken, jsonObject,
            object : VolleyResponseListener(this, true) {

                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                    // The check result only drives the error toast, and the switch is left in its
                    // tapped state.
                    CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                }
            },
            object : VolleyErrorListener(this@NotificationFragment4Door, true, HomePortalCommands.USER_PUSHED) {

                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            }, true, null)
    }

    /**
     * Never returns null: it starts from an empty list, and a JSONException stops parsing but
     * keeps any entries already read. Only the names sms_report_settings and email_report_settings
     * add entries, so any other name yields an empty list.
     */
    fun parseJSON(data: JSONObject, arrayName: String): ArrayList<ReportSettings>? {

        val resultList = ArrayList<ReportSettings>()
        var myName: String
        var myValue: String
        var myChoice: String

        try {

            val reportArray = data.getJSONArray(arrayName)

            (0 until reportArray.length())
                .asSequence()
                .map { reportArray.getJSONObject(it) }
                .forEach {

                if (arrayName == "sms_report_settings") {

                    myName = it.getString("mobile_phone")
                    myChoice = it.getString("send_sms_report")
                    // SMS entries store a display title, so for example "2" becomes the hd-status
                    // string. Email entries below keep the raw send_email_report code instead of a
                    // title.
                    myValue = mapReportSettingChoiceToTitle(myChoice)

                    resultList.add(ReportSettings(myName, myValue))

                } else if (arrayName == "email_report_settings") {

                    myName = it.getString("mail_address")
                    myChoice = it.getString("send_email_report")

                    resultList.add(ReportSettings(myName, myChoice))
                }
            }

        } catch (ex: JSONException) {

            Helper.logExecptionStackTrace(ex)
        }

        return resultList
    }

    private fun mapReportSettingChoiceToTitle(choice: String): String {

        // Unlike toReportSettingTitle, this gives "2" its own title. Any code outside 0 to 2 shows
        // the all title.
        return when (choice) {

            "0" -> UIHelper.getResString(R.string.v2_none)
            "1" -> UIHelper.getResString(R.string.v2_burglar)
            "2" -> UIHelper.getResString(R.string.v2_hd_status)
            else -> UIHelper.getResString(R.string.v2_all)
        }
    }

    companion object {

        /**
         * Takes no arguments, because the fragment loads its state from the server once its view
         * is created.
         */
        fun newInstance(): NotificationFragment4Door {
            return NotificationFragment4Door()
        }
    }
}
