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
			val wifiSetupFragment2_LeaveAppDescription = WifiSetupFragment2_LeaveAppDescription()

			return wifiSetupFragment2_LeaveAppDescription
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_wifi_setup2, container, false)
		val mNextButton: Button = v.findViewById(R.id.next_button)
		val mStepsIndicator = v.findViewById<CircleIndicator>(R.id.steps_indicator)
		mNextButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				val connectionOperationFragment = WifiSetupFragment3_VDPScan.newInstance()
				// true makes this scan instance run its operation, unlike the hidden one the AP
				// list screen attaches with doOperation = false.
				connectionOperationFragment.setDoOperation(true)
				requireActivity().supportFragmentManager
						.beginTransaction()
						.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
						.replace(R.id.fragment_container, connectionOperationFragment, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)
						.commit()
			}
		})
		
		setStepDotsCount(mStepsIndicator)
		
		return v
	}
	
	/**
	 * Same step-dot rule as the AP list screen; change both together so the indicator stays
	 * consistent. For example, 4Both on version 6 gives 5 dots with dot 1 current.
	 */
	private fun setStepDotsCount(mStepsIndicator: CircleIndicator){
		if(AppType.Current == AppType._4Both) {
			if(GlobalInfo.sXML_Version != 6) {
				mStepsIndicator.setCount(6)
				mStepsIndicator.setCurrent(1)
			}
			else{
				mStepsIndicator.setCount(5)
				mStepsIndicator.setCurrent(1)
			}
		}
		else {
			if(GlobalInfo.sXML_Version != 6) {
				mStepsIndicator.setCount(5)
				mStepsIndicator.setCurrent(0)
			}
			else{
				mStepsIndicator.setCount(4)
				mStepsIndicator.setCurrent(0)
			}
		}
	}
}
