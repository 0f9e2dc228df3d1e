/*
 * Offers two routes into setup: the QR code button moves to WifiSetupFragment3_QRcodeGenerate
 * through UIHelper, and the manual button replaces this screen with
 * WifiSetupFragment2_5_AutoScanIPCamAP. Both routes are started only by their button's click
 * listener.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment2_SelectRouteToSetup : CommandFragment(){
	companion object {
		fun newInstance(): WifiSetupFragment2_SelectRouteToSetup {
			return WifiSetupFragment2_SelectRouteToSetup()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_wifi_setup2_select, container, false)

		val qrCodeGenerateButton: Button = v.findViewById(R.id.qrcode_button)
		val manualSetupButton: Button = v.findViewById(R.id.manual_button)

		qrCodeGenerateButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				// The cast requires the host activity to be a SingleFragmentActivity, and the
				// click throws if it is not or if the fragment is detached.
				UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment3_QRcodeGenerate.newInstance(), "wifi_setup_fragment3_qr_code_generate")
			}
		})
		
		manualSetupButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				// The manual route commits its own transaction with the same slide animations and
				// registers the new fragment under the auto-scan tag so it can be found again by
				// that tag.
				requireActivity().supportFragmentManager
						.beginTransaction()
						.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
						.replace(R.id.fragment_container, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP)
						.commit()
			}
		})

		return v
	}
}
