/*
 * Shows a description screen whose Next button replaces it with a WifiSetupFragment3_VDPScan set
 * to run its operation, and sets the step indicator on creation.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType

class WifiSetupFragment2_LeaveAppDescription : CommandFragment() {
	companion object {
		fun newInstance(): WifiSetupFragment2_LeaveAppDescription {
			return WifiSetupFragment2_LeaveAppDescription()
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_wifi_setup2, container, false)
		val nextButton: Button = v.findViewById(R.id.next_button)
		val stepsIndicator = v.findViewById<CircleIndicator>(R.id.steps_indicator)
		nextButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				val connectionOperationFragment = WifiSetupFragment3_VDPScan.newInstance()
				// Unlike the hidden copy attached by the list screen, this instance is told to run
				// its operation.
				connectionOperationFragment.setDoOperation(true)
				requireActivity().supportFragmentManager
						.beginTransaction()
						.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
						.replace(R.id.fragment_container, connectionOperationFragment, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)
						.commit()
			}
		})
		
		setStepDotsCount(stepsIndicator)
		
		return v
	}
	
	/**
	 * Uses the same rules as the list screen, so both routes show the same dots; for example, a
	 * non-_4Both app with a version other than 6 gets 5 dots with index 0 current.
	 */
	private fun setStepDotsCount(stepsIndicator: CircleIndicator){
		if(AppType.Current == AppType._4Both) {
			if(GlobalInfo.sXML_Version != 6) {
				stepsIndicator.setCount(6)
				stepsIndicator.setCurrent(1)
			}
			else{
				stepsIndicator.setCount(5)
				stepsIndicator.setCurrent(1)
			}
		}
		else {
			if(GlobalInfo.sXML_Version != 6) {
				stepsIndicator.setCount(5)
				stepsIndicator.setCurrent(0)
			}
			else{
				stepsIndicator.setCount(4)
				stepsIndicator.setCurrent(0)
			}
		}
	}
}
