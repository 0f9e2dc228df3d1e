/*
 * Shows and edits the user's notification report settings: push level, VDP push, SMS reports and
 * e-mail reports. Each time the fragment resumes, it fetches the settings from the server and
 * writes them into the status text views. The push and VDP rows open single-choice dialogs. A tap
 * only stores a pending value; Apply sends it, and a successful reply triggers a fresh fetch so
 * the status text shows the saved value. The SMS and e-mail rows open separate activities. SMS row
 * visibility comes either from a flavor flag or from a voucher level fetched from the server.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends CommandFragment. Every server call here goes through its sendRESTCommand with a response
 * listener and an error listener bound to this fragment.
 */
class NotificationFragment4Secure : CommandFragment() {
    /**
     * These lateinit views are assigned in onCreateView. The settings response callback writes to
     * them, so it depends on the view having been created first.
     */
    private lateinit var mPushStatusText: TextView
    private lateinit var mSmshStatusText: TextView
    private lateinit var mEMailStatusText: TextView
    private lateinit var mVDPStatusText: TextView

    /**
     * These two are fields, unlike the other rows, because the voucher-level callback changes
     * their visibility after onCreateView has returned.
     */
    private lateinit var smsSeparator: View
    private lateinit var smsReportButton: View

    /**
     * Holds the server's send_pn_report code. The status text maps "0" to none, "1" to burglar and
     * "3" to all. The mNew field holds the dialog's pending choice until Apply sends it.
     */
    var mPushNotificationSettings = ""
    private var mNewPushNotificationSettingsValue = ""
    /**
     * Holds the server's send_voip_report code. Only "0" displays as disabled; any other value
     * displays as enabled.
     */
    var mVDPSettingValue = ""
    private var mNewVDPSettingValue = ""

    private fun showPushSettingsAlertDialog() {
        // Seeds the pending value with the current one, so pressing Apply without tapping an item
        // resends the current level unchanged.
        mNewPushNotificationSettingsValue = this.mPushNotificationSettings

        // The item order is tied to the click mapping below: index 0, 1 and 2 become "3", "1" and
        // "0". Reordering the items means changing that mapping and the preselection conversion
        // too.
        val items = arrayOf<CharSequence>(resources.getString(R.string.v2_all), resources.getString(R.string.v2_burglar), resources.getString(R.string.v2_none))
        val adb = AlertDialog.Builder(context)
        // Nothing reaches the server until Apply is pressed. Closing the dialog any other way
        // leaves the server value and the status text untouched.
        adb.setPositiveButton(R.string.v2_apply) { _, _ -> doSetPushNotificationReportSettings() }
        val dialog = adb.setSingleChoiceItems(items, mNewPushNotificationSettingsValue.toPushNotificationSingleChoiceIndex()) { _,pos ->

            when (pos) {
                // For example, tapping the burglar item (index 1) stores "1", the same code the
                // status text later maps back to v2_burglar.
                0 -> mNewPushNotificationSettingsValue = "3"
                1 -> mNewPushNotificationSettingsValue = "1"
                2 -> mNewPushNotificationSettingsValue = "0"
                else -> {
                    // Do nothing.
                }
            }

        }.create()

        mDialogs.add(dialog)
        dialog.show()
    }

    private fun showVDPSettingsAlertDialog() {
        // Seeds the pending value with the current one, as the push dialog does, so Apply alone
        // resends the current value.
        mNewVDPSettingValue =  this.mVDPSettingValue

        val items = arrayOf<CharSequence>(resources.getString(R.string.v2_enable), resources.getString(R.string.v2_disable))

        val adb = AlertDialog.Builder(context)
        adb.setPositiveButton(R.string.v2_apply) { _, _ ->  doSetVDPNotificationReportSettings() }
        val dialog = adb.setSingleChoiceItems(items, mNewVDPSettingValue.toVDPNotificationSingleChoiceIndex()) { _, pos ->

            when (pos) {
                // Enable stores "3" and Disable stores "0". Because the status display treats only
                // "0" as disabled, either nonzero code reads as enabled.
                0 -> mNewVDPSettingValue = "3"
                1 -> mNewVDPSettingValue = "0"
                else -> {
                    // Do nothing.
                }
            }

        }.create()

        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Called from onCreateView only when the flavor enables service plan levels. It asks the
     * server for the voucher level and shows the SMS row only if the mapped level qualifies.
     */
    private fun doGetVoucherLevel() {
        val command = HomePortalCommands.VOUCHER_LEVEL
        val commandJSONData = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, commandJSONData, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val isSuccess = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                // The callback works through referencedFragment, cast back to this class, rather
                // than through the enclosing instance.
                val fragment = referencedFragment as NotificationFragment4Secure
                // SMS reports stay hidden unless the service plan level allows them
                fragment.smsReportButton.visibility = View.GONE
                fragment.smsSeparator.visibility = View.GONE
                if (isSuccess) {
                    if (responseJsonObject.has("data")) {
                        val dataObject = responseJsonObject.getJSONObject("data")
                        if (dataObject.has("level")) {
                            val level = dataObject.getString("level")
                            if (level.isNotEmpty()) {
                                // The level string must be a decimal integer for toInt. The number
                                // is then remapped by the current flavor before any comparison.
                                val mappedLevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(dataObject.getString("level").toInt())
                                val levels2and3 = 2..3
                                // For the NTact flavor, only mapped levels 2 and 3 show the row,
                                // so 1 or 4 hides it. For other flavors, any mapped level above 1
                                // shows it, so 4 shows and 1 hides.
                                if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                                    if (levels2and3.contains(mappedLevel)) {
                                        fragment.smsReportButton.visibility = View.VISIBLE
                                        fragment.smsSeparator.visibility = View.VISIBLE
                                    } else {
                                        fragment.smsReportButton.visibility = View.GONE
                                        fragment.smsSeparator.visibility = View.GONE
                                    }
                                } else {
                                    val availableSettingsForLevel2 = mappedLevel > 1
                                    if (availableSettingsForLevel2) {
                                        fragment.smsReportButton.visibility = View.VISIBLE
                                        fragment.smsSeparator.visibility = View.VISIBLE
                                    } else {
                                        fragment.smsReportButton.visibility = View.GONE
                                        fragment.smsSeparator.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }, object : VolleyErrorListener(this@NotificationFragment4Secure, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // Only error responses that carry a body are examined. Without one, this handler
                // shows nothing.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    // The error body is read as a JSON map. A body that is not a JSON object, or a
                    // message that is not a string, shows nothing.
                    val map = try {
                        Gson().fromJson(String(volleyError.networkResponse.data), Map::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }
                    if (map != null && map.containsKey("code") && map.containsKey("message")) {
                        // A missing or non-string code becomes an empty string and takes the else
                        // branch. Every code currently ends in the same toast of the server
                        // message.
                        val errorCode: String = map["code"] as? String ?: ""
                        val errorMessage: String = map["message"] as? String ?: return
                        when (errorCode) {
                            "030" -> {
                                UIHelper.showToast(errorMessage)
                            }
                            else -> {
                                UIHelper.showToast(errorMessage)
                            }
                        }
                    }
                }
            }
        }, true, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On token expiry, the user is logged out through the hosting activity. The cast requires
        // this fragment to be hosted by a SingleFragmentActivity.
        addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        // The layout is inflated with attachToRoot false; the fragment manager attaches the
        // returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_settings_notification_4secure, container, false)

        val pushSettingButton: View = rootView.findViewById(R.id.push_setting_button)
        val emailReportButton: View = rootView.findViewById(R.id.email_report_button)
        smsReportButton = rootView.findViewById(R.id.sms_report_button)
        val emailReportSeparator: View = rootView.findViewById(R.id.email_report_separator)
        smsSeparator = rootView.findViewById(R.id.sms_report_separator)

        val vdpPushButton: View = rootView.findViewById(R.id.vdp_push_button)

        mPushStatusText = rootView.findViewById<View>(R.id.push_status) as TextView
        mVDPStatusText = rootView.findViewById<View>(R.id.vdp_status) as TextView
        mSmshStatusText = rootView.findViewById<View>(R.id.sms_status) as TextView
        mEMailStatusText = rootView.findViewById<View>(R.id.email_status) as TextView


        // When the flavor disables the incoming-call toggle, the VDP row is hidden. Its click
        // listener is still set below but cannot be reached.
        if (!FlavorFactory.getFlavorInstance().isEnableIncomingCalltoggle)
        {
            vdpPushButton.visibility = View.GONE
        }

        pushSettingButton.setOnClickListener {
            showPushSettingsAlertDialog()
        }

        // The e-mail and SMS rows leave this fragment. On return, onResume fetches the settings
        // again, so changes made in those activities appear in the status texts.
        emailReportButton.setOnClickListener {
            startNewActivity(false,
                    Notification_Email_Report_Activity.newIntent(context))
        }

        smsReportButton.setOnClickListener {

            startNewActivity(false,
                    Notification_SMS_Report_Activity.newIntent(context))

        }

        vdpPushButton.setOnClickListener {
            showVDPSettingsAlertDialog()
        }

        // Until the voucher-level response arrives, the SMS row keeps the visibility the layout
        // gives it. The callback then hides it first and shows it only for a qualifying level.
        if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
            doGetVoucherLevel()
        } else{
            if (FlavorFactory.getFlavorInstance().isShowSMS) {
                smsReportButton.visibility = View.VISIBLE
                smsSeparator.visibility = View.VISIBLE
            }
            else {
                smsReportButton.visibility = View.GONE
                smsSeparator.visibility = View.GONE
            }

        }

        return rootView
    }

    /**
     * Refetching on every resume keeps the status texts current after dialogs, returns from the
     * report activities, and app switches.
     */
    override fun onResume() {
        super.onResume()
        doGetUserReportSettings()
    }


    companion object {

        fun newInstance() : NotificationFragment4Secure {
            return NotificationFragment4Secure()
        }
        /**
         * Shared by every instance through the companion object. Each successful settings fetch
         * replaces it with the SMS entries from that fetch.
         */
        var sSMS_Settings: ArrayList<ReportSettings> = ArrayList()
    }


    /**
     * Fills every status text from one USER_REPORT_SETTINGS response. It also runs after each
     * successful push or VDP update, so the displayed values always come from the server.
     */
    fun doGetUserReportSettings() {
        val command = HomePortalCommands.USER_REPORT_SETTINGS
        val commandJSONData = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, commandJSONData, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    try {
                        val dataObject = responseJsonObject.getJSONObject("data")
                        if (dataObject != null) {
                            // A missing pn_report_settings object or send_pn_report key throws a
                            // JSONException. The catch below only logs it, so none of the later
                            // status texts are updated on that fetch.
                            mPushNotificationSettings =  dataObject.getJSONObject("pn_report_settings").getString("send_pn_report")
                            // This when has no else, so a code other than "0", "1" or "3" leaves
                            // the push status text showing its previous value.
                            when (mPushNotificationSettings) {
                                "0" -> mPushStatusText.setText(R.string.v2_none)
                                "1" -> mPushStatusText.setText(R.string.v2_burglar)
                                "3" -> mPushStatusText.setText(R.string.v2_all)
                            }

                            sSMS_Settings.clear()

                            // parseJSON catches its own errors, so a missing or malformed SMS
                            // array yields an empty list, not an exception, and the e-mail and VDP
                            // values are still read.
                            sSMS_Settings = parseJSON(dataObject, "sms_report_settings")
                            // Only the first entry's setting is shown; an empty list shows none.
                            mSmshStatusText.setText(sSMS_Settings.getOrNull(0)?.mSetting)


                            val mail_settings = parseJSON(dataObject, "email_report_settings")
                            mEMailStatusText.setText(mail_settings.getOrNull(0)?.mSetting)


                            // This value is read after the SMS and e-mail lists, so a
                            // JSONException thrown earlier in the block leaves mVDPSettingValue
                            // and its text at their previous values.
                            mVDPSettingValue =  dataObject.getJSONObject("pn_report_settings").getString("send_voip_report")

                            if (mVDPSettingValue == "0"){
                                mVDPStatusText.setText(R.string.v2_disable)
                            } else {
                                mVDPStatusText.setText(R.string.v2_enable)
                            }


                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            }
        }, object : VolleyErrorListener(this@NotificationFragment4Secure, true, command) {
            // Failures of the settings fetch are ignored here, and the status texts keep whatever
            // they showed before.
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }



    /**
     * Sends the pending push level as "level" on the USER_PUSHED command. On success, it refetches
     * all settings so the push status text shows what the server stored.
     */
    private fun doSetPushNotificationReportSettings() {
        val command = HomePortalCommands.USER_PUSHED
        val commandJSONData = JSONObject()
        try {
            commandJSONData.put("level", mNewPushNotificationSettingsValue)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, GlobalInfo.sToken, commandJSONData, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    doGetUserReportSettings()
                }
            }
        }, object : VolleyErrorListener(this@NotificationFragment4Secure, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }


    /**
     * Uses the same USER_PUSHED command as the push setting, but sends only "voip_level". Each
     * request therefore carries just one of the two settings.
     */
    private fun doSetVDPNotificationReportSettings() {
        val command = HomePortalCommands.USER_PUSHED
        val commandJSONData = JSONObject()
        try {
            commandJSONData.put("voip_level", mNewVDPSettingValue)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, GlobalInfo.sToken, commandJSONData, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    doGetUserReportSettings()
                }
            }
        }, object : VolleyErrorListener(this@NotificationFragment4Secure, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }

    // Builds the report settings list for the SMS or e-mail settings array; other names yield no entries
    fun parseJSON(data: JSONObject, arrayName: String): ArrayList<ReportSettings> {
        val list = ArrayList<ReportSettings>()
        try {
            // If the named array is missing, the JSONException is logged and an empty list is
            // returned.
            val jsonArray = data.getJSONArray(arrayName)
            (0..jsonArray.length() - 1).map { jsonArray.getJSONObject(it) }.forEach {
                val settings = when (arrayName) {
                    "sms_report_settings" -> ReportSettings(it.getString("mobile_phone"), it.getString("send_sms_report").toReportSettingTitle())
                    "email_report_settings" -> ReportSettings(it.getString("mail_address"), it.getString("send_email_report").toReportSettingTitle())
                    else -> null
                }
                // The when yields null for any array name other than the two report arrays. Those
                // nulls are dropped here, so such names return an empty list.
                if (settings != null) {
                    list.add(settings)
                }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        return list
    }

}
