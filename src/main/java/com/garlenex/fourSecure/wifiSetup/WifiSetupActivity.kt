/*
 * Runs the wifi setup wizard as a single-fragment activity. Each entry point has a factory method
 * that puts an ENTER_SOURCE value in the intent, and createFragment maps that value to the first
 * wizard fragment and its settings. onCreate reads the same extra into mSource and sets the action
 * bar title. The back key first closes the end drawer. After that it pops the fragment back stack,
 * or asks before finishing while one of five tagged scan-step fragments is visible. The shared tag
 * constants let those fragments be found by tag in the fragment manager.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import java.io.Serializable

class WifiSetupActivity : SingleFragmentActivity() {

    companion object {
        /**
         * Key of the Serializable ENTER_SOURCE extra; createFragment and onCreate both cast it
         * back to a non-null ENTER_SOURCE.
         */
        val ENTER_SOURCE_EXTRA = "enterSourceExtra"

        const val TAG_WIFISETUPFRAGMENT3_QRCODEGENERATE = "wifi_setup_fragment3_qr_code_generate"
        /**
         * Tags built from simpleName change if the class is renamed, and isEnableBack only finds
         * fragments added under exactly these strings.
         */
        val TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP = WifiSetupFragment2_5_AutoScanIPCamAP::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN = WifiSetupFragment2_6_AutoScannedIPCamAPListShown::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION = WifiSetupFragment2_LeaveAppDescription::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN = WifiSetupFragment3_VDPScan::class.java.simpleName
        val TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN = WifiSetupFragment4_ScannedListShown ::class.java.simpleName
        const val TAG_WIFISETUPFRAGMENT4_SELECTSSID = "wifi_setup_fragment4_select_ssid"
        const val TAG_WIFISETUPFRAGMENT4_QRRESULT = "wifi_setup_fragment4_qr_result"
        const val TAG_WIFISETUPFRAGMENT5_ENTERPASSWORD = "wifi_setup_fragment5_enter_password"

        /**
         * The factories below differ only in the ENTER_SOURCE they store; an intent started
         * without this extra would make the non-null casts in createFragment and onCreate throw.
         */
        fun newIntentFromLogin(packageContext: Context): Intent {
            val intent = Intent(packageContext , WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA , ENTER_SOURCE.LOGIN as Serializable)
            return intent
        }

        fun newIntentFromCamTab(packageContext: Context): Intent {
            val intent = Intent(packageContext , WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA , ENTER_SOURCE.CAMTAB as Serializable)
            return intent
        }

        fun newIntentFromEditVDP(packageContext: Context): Intent {

            val intent = Intent(packageContext , WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA , ENTER_SOURCE.CAMEDIT_VDP as Serializable)
            return intent
        }

        fun newIntentFromEditR1(packageContext: Context): Intent {

            val intent = Intent(packageContext , WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA , ENTER_SOURCE.CAMEDIT_R1 as Serializable)
            return intent
        }

        fun newIntentFromEditR3(packageContext: Context): Intent {

            val intent = Intent(packageContext , WifiSetupActivity::class.java)
            intent.putExtra(ENTER_SOURCE_EXTRA , ENTER_SOURCE.CAMEDIT_R3 as Serializable)
            return intent
        }

    }


    override fun createFragment(): Fragment {
        // Read from the intent here rather than taken from mSource, so the result does not depend
        // on whether the assignment in onCreate, made after super.onCreate, has run yet.
        mSource = intent.getSerializableExtra(ENTER_SOURCE_EXTRA) as ENTER_SOURCE

        // The when covers every ENTER_SOURCE constant with no else branch, so adding a constant
        // requires a new case here. For example, CAMEDIT_R1 starts at WifiSetupFragment1_WifiSetup
        // with setType(3) and edit mode on.
        return when (mSource) {
            ENTER_SOURCE.LOGIN -> {
                WifiSetupFragment0_ChooseDeviceType.newInstance()
            }
            ENTER_SOURCE.CAMTAB -> {
                // Same first screen as LOGIN, differing only by setType(1).
                WifiSetupFragment0_ChooseDeviceType.newInstance().apply {
                    setType(1)
                }

            }
            ENTER_SOURCE.CAMEDIT_VDP -> {

                WifiSetupFragment1_FactoryReset.newInstance()

            }
            ENTER_SOURCE.CAMEDIT_R1 -> {

                WifiSetupFragment1_WifiSetup.newInstance().apply {
                    setType(3)
                    setIsEdit(true)
                }
            }
            ENTER_SOURCE.CAMEDIT_R3 -> {

                WifiSetupFragment1_WifiSetup.newInstance().apply {
                    setType(4)
                    setIsEdit(true)
                }
            }
        }
    }

    /**
     * Defaults to LOGIN until one of the reads from the intent replaces it.
     */
    internal var mSource: ENTER_SOURCE = ENTER_SOURCE.LOGIN


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSource = intent.getSerializableExtra(ENTER_SOURCE_EXTRA) as ENTER_SOURCE
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(R.string.v2_wifi_wizard_new_ipcam_vdp_setup_header)
            // When sXML_Version is 6, this second setTitle overrides the first one.
            if (GlobalInfo.sXML_Version == 6) {
                supportActionBar!!.setTitle(R.string.v2_wifi_setup)
            }
        }
        mCheckIdle = false
    }

    /**
     * While a scan step is visible, back asks to leave the wizard instead of popping the back stack.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A repeatCount of 0 handles only the first press, so holding the back key does not cause
        // repeated pops or stacked dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {

            // An open end drawer takes priority and consumes the press.
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END)
                return true
            }

            // With an empty back stack, the event falls through to the default handling at the
            // end.
            if (supportFragmentManager.backStackEntryCount > 0) {

                if (isEnableBack) {
                    supportFragmentManager.popBackStack()
                } else {
                    // Only a positive button is set, so dismissing the dialog leaves the wizard
                    // where it is; the dialog is also added to mDialogs.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
                    builder.setPositiveButton(R.string.v2_yes, DialogInterface.OnClickListener { dialog, which -> finish() })

                    val dialog = builder.create()
                    mDialogs.add(dialog)
                    dialog.show()
                }

                // The press is consumed in both branches, so super.onKeyDown does not also run.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private val isEnableBack: Boolean
        get() {

            val f2_5 = supportFragmentManager.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP)

            val f2_6 = supportFragmentManager.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN)

            val f2 = supportFragmentManager.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)

            val f3 = supportFragmentManager.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)

            val f4 = supportFragmentManager.findFragmentByTag(TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN)

            // A missing fragment counts as not visible through ?: false. For example, if only the
            // VDP scan fragment is showing, the or-chain is true and back is disabled.
            return ! (f2_5?.isVisible ?: false || f2_6?.isVisible ?: false || f2?.isVisible ?: false || f3?.isVisible ?: false || f4?.isVisible ?: false)
        }


    /**
     * Names the screen that launched the wizard; it is stored in the intent as Serializable.
     */
    enum class ENTER_SOURCE {
        LOGIN, CAMTAB, CAMEDIT_VDP, CAMEDIT_R1, CAMEDIT_R3
    }

}
