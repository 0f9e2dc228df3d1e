/*
 * The last wizard screen picks its texts and its Next action from the way the wizard was entered
 * (mSource) and the current app type. Entered from LOGIN as _4Secure or _4Both, it reveals
 * descriptionC, and Next closes the task and relaunches the login screen. Entered from CAMTAB as
 * either of those types, it swaps descriptionA for the success message. Every other pairing except
 * _4Door makes Next call UIHelper.logout.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginActivity

class WifiSetupFragment6_Finished : CommandFragment() {

    companion object {
        fun newInstance(): WifiSetupFragment6_Finished {
            return WifiSetupFragment6_Finished()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wifi_setup6, container, false)
        val nextButton = view.findViewById<Button>(R.id.next_button)
        val stepdots = view.findViewById<CircleIndicator>(R.id.steps_indicator)
        val descriptionC = view.findViewById<TextView>(R.id.descriptionC)
        // Each check casts the host to WifiSetupActivity, so this screen throws if another
        // activity hosts it.
        if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN) {
            if (AppType.current == AppType._4Secure) {
                descriptionC.visibility = View.VISIBLE
            }
        }
        if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN) {
            if (AppType.current == AppType._4Both) {
                descriptionC.visibility = View.VISIBLE
            }
        }
        val descriptionA = view.findViewById<TextView>(R.id.descriptionA)
        // For any other source or app type, descriptionA keeps the text from the layout.
        if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.CAMTAB) {
            if (AppType.current == AppType._4Secure) {
                descriptionA.text = getString(R.string.v2_wifi_wizard_learning_success)
            }
        }
        if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.CAMTAB) {
            if (AppType.current == AppType._4Both) {
                descriptionA.text = getString(R.string.v2_wifi_wizard_learning_success)
            }
        }
        nextButton.setOnClickListener {
            // Becomes true only for _4Secure or _4Both entered from LOGIN.
            var loginSource = false
            if (AppType.current == AppType._4Secure) {
                if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                    loginSource = true
                }
            }
            if (AppType.current == AppType._4Both) {
                if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                    loginSource = true
                }
            }
            // For example, _4Secure entered from CAMTAB logs out. _4Door takes the restart branch
            // whatever the source.
            if (!loginSource && AppType.current != AppType._4Door) {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            } else {
                // Restart the app at the login screen
                requireActivity().finishAffinity()
                // finishAffinity has already closed this task's activities, so static state is
                // cleared and the login screen is started from the application instance instead.
                UIHelper.logoutOrQuitCleanUpStaticItems()
                MyApplication.getInstance().startActivity(LoginActivity.newIntent(MyApplication.getInstance()))
            }
        }

        setStepDotsCount(stepdots)
        return view
    }

    /**
     * Compared with the name screen, the current index moves up by one only when sXML_Version is
     * not 6. For example, _4Both with version 5 goes from index 4 of 6 to index 5 of 6, while
     * version 6 stays at index 4 of 5.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 6
                stepdots.current = 5
            } else {
                stepdots.count = 5
                stepdots.current = 4
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 5
                stepdots.current = 4
            } else {
                stepdots.count = 4
                stepdots.current = 3
            }
        }
    }
}
