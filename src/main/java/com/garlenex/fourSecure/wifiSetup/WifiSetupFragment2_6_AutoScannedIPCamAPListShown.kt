/*
 * Shows the access points from a Wi-Fi scan as a list with one selectable row each, and passes the
 * picked one to a new WifiSetupFragment3_VDPScan that replaces this screen when Next is tapped.
 * setsScanResultList has to run before the view is created, because the adapter reads mWifiList
 * directly. The selection is kept in two places, mSelectedAP and each WifiAP's isSelected flag,
 * and the row click handler updates both before it redraws the list. Each onCreateView also adds a
 * hidden scan fragment to the same container, and sets the step indicator from the app type and
 * XML version.
 */
package com.garlenex.fourSecure.wifiSetup

import android.net.wifi.ScanResult
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType

class WifiSetupFragment2_6_AutoScannedIPCamAPListShown : CommandFragment(){
	companion object {
		fun newInstance(): WifiSetupFragment2_6_AutoScannedIPCamAPListShown {
			return WifiSetupFragment2_6_AutoScannedIPCamAPListShown()
		}
	}
	
	/**
	 * The tapped entry, or null until a row is clicked; while it is null, Next stays disabled and
	 * its click does nothing.
	 */
	var mSelectedAP: WifiAP? = null
	
	/**
	 * Read by the adapter for its size and rows, so using the list before setsScanResultList
	 * throws UninitializedPropertyAccessException.
	 */
	lateinit var mWifiList: ArrayList<WifiAP>

	lateinit var mNextButton: Button
	
	/**
	 * Replaces the whole list with one WifiAP per scan result, keeping only the SSID and empty
	 * strings for the other three fields; repeated SSIDs become separate rows.
	 */
	fun setsScanResultList(scanResultList: ArrayList<ScanResult>) {
		mWifiList = ArrayList()
		for (scanResult in scanResultList){
			mWifiList.add(WifiAP(scanResult.SSID, "", "", ""))
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Attach a hidden scan fragment that does not run its operation
		with(WifiSetupFragment3_VDPScan()) {
			setDoOperation(false)
			// this@with is the new scan fragment, and it is added and hidden in one transaction so
			// it sits in the container without showing.
			this@WifiSetupFragment2_6_AutoScannedIPCamAPListShown.requireActivity().supportFragmentManager.beginTransaction().add(R.id.fragment_container, this@with).hide(this).commit()
		}
		
		val v = inflater.inflate(R.layout.fragment_wifi_setup3_autoscan_list, container, false)
		
		mNextButton = v.findViewById(R.id.next_button)
		val stepsIndicator = v.findViewById<CircleIndicator>(R.id.steps_indicator)
		
		//List Adapter
		val wifiListRecyclerView: RecyclerView = v.findViewById(R.id.list)
		wifiListRecyclerView.layoutManager = LinearLayoutManager(activity)
		wifiListRecyclerView.adapter = WifiListAdapter(this)
		
		// Restores the button state on a rebuilt view, so a selection made earlier keeps Next
		// enabled.
		mNextButton.isEnabled = mSelectedAP != null
		
		mNextButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if(mSelectedAP != null){
					val connectionOperationFragment = WifiSetupFragment3_VDPScan.newInstance()
					// The chosen AP is handed over before the transaction commits, so the next
					// fragment has it when it starts.
					connectionOperationFragment.setmAutoScannedWifiAP(mSelectedAP!!)
					connectionOperationFragment.setDescription(getString(R.string.v2_wifi_wizard_mobile_retrive_wifi_loading_message))
					requireActivity().supportFragmentManager
							.beginTransaction()
							.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
							.replace(R.id.fragment_container, connectionOperationFragment, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)
							.commit()
				}
			}
		})
		
		setStepDotsCount(stepsIndicator)
		
		return v
	}
	
	/**
	 * Dot count depends on the app type and on whether sXML_Version is 6; for example, _4Both with
	 * version 6 gives 5 dots with index 1 current, and any other type with version 6 gives 4 dots
	 * with index 0 current.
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
	
	inner class WifiListAdapter(private val mCommandFragment: CommandFragment) : RecyclerView.Adapter<WifiListRowViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListRowViewHolder {
			// The passed fragment is used only to get the context for inflating rows.
			return WifiListRowViewHolder(LayoutInflater.from(mCommandFragment.activity).inflate(R.layout.wifi_list_row, parent, false))
		}
		
		override fun onBindViewHolder(holder: WifiListRowViewHolder, position: Int) {
			val wifiAP = mWifiList[position]
			holder.mWifiAPName.text = wifiAP.ssid
			if (wifiAP.isSelected)
				// INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
				// not they are checked.
				holder.mSelectIcon.visibility = View.VISIBLE
			else
				holder.mSelectIcon.visibility = View.INVISIBLE
			
			// Clears every flag and then sets only the clicked one, so exactly one row is marked;
			// notifyDataSetChanged rebinds all rows so the old check icon disappears.
			holder.mClickableRow.setOnClickListener {
				mSelectedAP = wifiAP
				mNextButton.isEnabled = true
				for (item in mWifiList){
					item.isSelected = false
				}
				mSelectedAP!!.isSelected = true
				notifyDataSetChanged()
			}
		}
		
		override fun getItemCount(): Int {
			return mWifiList.size
		}
	}
	
	/**
	 * Looks up the three child views once per inflated row so rebinding only sets text and
	 * visibility.
	 */
	inner class WifiListRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val mWifiAPName: TextView = itemView.findViewById(R.id.wifi_ap_text_view)
		val mClickableRow: View = itemView.findViewById(R.id.clickable_row)
		val mSelectIcon: ImageView = itemView.findViewById(R.id.checked_image_view)
	}
}
