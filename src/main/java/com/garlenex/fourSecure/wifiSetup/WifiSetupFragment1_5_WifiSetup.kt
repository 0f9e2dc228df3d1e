/*
 * Shows device-specific reset instructions and then routes the user to the next Wi-Fi setup step,
 * or first asks for location permission. mType selects the illustration shown, and it also decides
 * the route that the Next button takes. When the view is created, the code checks for coarse and
 * fine location permission. If either is missing, it shows a dialog that cannot be cancelled, and
 * its OK button requests both permissions with request code 200. When Next is pressed, permissions
 * are checked again: without them the user goes to the leave-app description screen, and with them
 * the type and two flavor flags choose between the auto-scan screen and the route selection
 * screen.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest.permission
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity.Companion.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity.Companion.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION

class WifiSetupFragment1_5_WifiSetup : CommandFragment() {
    /**
     * Device type, saved under KEY_TYPE; the values 0, 1, 3 and 4 have their own illustration
     * below.
     */
    private var mType: Int = 0
    var mIsEditIPCAm: Boolean = false//default is not edit
    companion object {
        private const val KEY_TYPE = "wifi_setup_1_5_type"
        fun newInstance(): WifiSetupFragment1_5_WifiSetup {
            return WifiSetupFragment1_5_WifiSetup()
        }
    }

    fun setType(type: Int) {
        mType = type
    }

    fun setIsEdit(bEdit: Boolean) {
        mIsEditIPCAm = bEdit
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TYPE, mType)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mType is restored here rather than in onCreate, so a restored value overrides one set
        // through setType before the view was built.
        savedInstanceState?.let { mType = it.getInt(KEY_TYPE, mType) }
        val view = inflater.inflate(
            R.layout.fragment_wifi_setup1_5_secom_z1,
            container, false
        )
        val ok_button = view.findViewById(R.id.next_button) as Button
        val descriptionA = view.findViewById(R.id.descriptionA) as TextView
        val descriptionB = view.findViewById(R.id.descriptionB) as TextView
        val icon = view.findViewById(R.id.app_image_view) as ImageView
        // All four branches use the same two strings and differ only in the icon; any other type
        // keeps the text and image from the layout.
        when (mType) {
            0 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                icon.setImageResource(R.drawable.factory_reset_h)
            }
            1 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                icon.setImageResource(R.drawable.factory_reset_z_1)
            }
            3 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                icon.setImageResource(R.drawable.factory_reset_ipcam_2)
            }
            4 -> {
                descriptionA.text = getString(R.string.v2_wifi_wizard_ap_duration)
                descriptionB.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                icon.setImageResource(R.drawable.factory_reset_ipcam_1)
            }
        }
        // actions
        ok_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Permissions are checked again at click time because they may have been granted
                // or refused through the dialog after the view was built.
                val coarse_permission =
                        ContextCompat.checkSelfPermission(requireActivity(),
                                permission.ACCESS_COARSE_LOCATION)
                val fine_permission =
                        ContextCompat.checkSelfPermission(requireActivity(),
                                permission.ACCESS_FINE_LOCATION)
                if (coarse_permission != PackageManager.PERMISSION_GRANTED
                        || fine_permission != PackageManager.PERMISSION_GRANTED) {
                    // Either permission missing sends the user to the leave-app description
                    // screen, tagged so it can be found later by that tag.
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        WifiSetupFragment2_LeaveAppDescription.newInstance(),
                            TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                    )
                } else {
                    // move to auto scan ipcam
                    if (mType == 0 || mType == 3) {
                        // Types 0 and 3 always go to the auto-scan screen, through a direct
                        // transaction that uses the enter-from-right and exit-to-left animations
                        // and the auto-scan tag.
                        val context = requireActivity()
                        context.supportFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                            .replace(
                                R.id.fragment_container,
                                WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(),
                                TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP
                            )
                            .commit()
                    } else {
                        // For types 1 and 4 the flavor decides the route. With both flags set,
                        // type 4 goes to auto-scan and type 1 goes to route selection. With only
                        // isShowQRcodeSetup set, both types go to route selection. With
                        // isShowQRcodeSetup unset, both go to auto-scan.
                        if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup && FlavorFactory.getFlavorInstance().isHideR3QRcode) {
                            if (mType==4) {
                                UIHelper.replaceFragmentWithAnimationNext(
                                    activity as SingleFragmentActivity,
                                    WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                                )
                            } else {
                                UIHelper.replaceFragmentWithAnimationNext(
                                    activity as SingleFragmentActivity,
                                    WifiSetupFragment2_SelectRouteToSetup.newInstance()
                                )
                            }
                        } else if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup) {
                            UIHelper.replaceFragmentWithAnimationNext(
                                activity as SingleFragmentActivity,
                                WifiSetupFragment2_SelectRouteToSetup.newInstance()
                            )
                        } else {
                            UIHelper.replaceFragmentWithAnimationNext(
                                activity as SingleFragmentActivity,
                                WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                            )
                        }
                    }
                }
            }
        })

        // This check runs on every view creation, so the dialog below appears again each time the
        // screen is built while either permission is still missing.
        val coarse_permission =
            ContextCompat.checkSelfPermission(
                requireActivity(),
                permission.ACCESS_COARSE_LOCATION
            )
        val fine_permission =
            ContextCompat.checkSelfPermission(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )
        if (coarse_permission != PackageManager.PERMISSION_GRANTED
            || fine_permission != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(
                "climax.4secure",
                "[WifiSetupFragment1_5_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted "
            )
            // The log message names only coarse location, but this branch is reached when either
            // the coarse or the fine permission is missing.
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.v2_mg_android_permission_request)
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            // Both permissions are requested together with code 200, which is the only code
            // onRequestPermissionsResult handles.
            builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                requestPermissions(
                    arrayOf(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION),
                    200
                )
            }
            // Because the dialog cannot be cancelled, the user can only leave it through OK. It is
            // also added to mDialogs, which comes from CommandFragment.
            builder.create().let {
                it.setCancelable(false)
                mDialogs.add(it)
                it.show()
            }
        }
        return view
    }

    /**
     * Only logs the outcome; it does not navigate, so the user continues by pressing Next, which
     * checks the permissions again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        LogUtils.i(
            "climax.4secure",
            "[WifiSetupFragment1_5_WifiSetup][onRequestPermissionsResult] requescode = $requestCode"
        )
        when (requestCode) {
            200 -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    LogUtils.i(
                        "climax.4secure",
                        "[WifiSetupFragment1_5_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted"
                    )

                } else {
                    LogUtils.w(
                        "climax.4secure",
                        "[WifiSetupFragment1_5_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected"
                    )

                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }
}
