/*
 * Shows a factory-reset step of the Wi-Fi setup flow and decides where its Next button leads,
 * based on location permission. onCreateView inflates the layout and wires Next. If coarse or fine
 * location is not granted, it also shows a non-cancelable dialog whose OK button requests both
 * with code 200. onRequestPermissionsResult only logs the outcome. Permission is read again on
 * every Next click. With both granted, the flavor picks route selection or auto-scan; otherwise
 * the user goes to the leave-app description step.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment1_FactoryReset : CommandFragment() {
    companion object {
        fun newInstance() = WifiSetupFragment1_FactoryReset()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wifi_factory_reset, container, false)
        val next = view.findViewById<View>(R.id.next_button)
        // Permissions are checked at click time rather than reusing the values read during view
        // creation, because the user may have answered the dialog in between.
        next.setOnClickListener {
            val coarseLocationPermission = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            val fineLocationPermission = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            // Both must be granted: if only one is, for example coarse granted but fine denied,
            // the user is routed to the leave-app description step instead.
            if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED && fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
                // The flavor decides the next step: true goes to route selection, false goes
                // straight to the auto-scan step.
                if (flavor.isShowQRcodeSetup) {
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        WifiSetupFragment2_SelectRouteToSetup.newInstance())
                }
                else
                {
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        WifiSetupFragment2_5_AutoScanIPCamAP.newInstance())
                }
            } else {
                // This is the only navigation here that also passes a tag,
                // WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION, which the
                // two-argument calls above do not.
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity,
                    WifiSetupFragment2_LeaveAppDescription.newInstance(),
                    WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)

            }
        }


        // Checked once more at view creation so the prompt appears as soon as the step is shown,
        // without waiting for a Next click.
        val coarseLocationPermission = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val fineLocationPermission = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED && fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
        } else {
            LogUtils.w("climax.4secure","[WifiSetupFragment1_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted ")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.v2_mg_android_permission_request)
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            // OK requests both location permissions together under request code 200, the value
            // onRequestPermissionsResult filters on.
            builder.setPositiveButton(
                R.string.v2_ok
            ) { di, i -> requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 200) }
            val dialog = builder.create()
            // Non-cancelable, so the dialog can only be left through OK, which always starts the
            // system permission request.
            dialog.setCancelable(false)
            mDialogs.add(dialog)
            dialog.show()
        }
        return view
    }


    /**
     * Only logs: it neither navigates nor prompts again, so a denial takes effect only through the
     * next Next click, which then routes to the leave-app description step.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LogUtils.i("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] requescode = $requestCode")
        if (requestCode == 200) {
            // Results follow the order requested, so index 0 is coarse and index 1 is fine; an
            // empty array, which Android delivers when the request is interrupted, is logged as a
            // rejection.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.i("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted")
                }
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.i("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_FINE_LOCATION granted")
                }
            } else {
                LogUtils.w("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected")
            }
        }
    }


}
