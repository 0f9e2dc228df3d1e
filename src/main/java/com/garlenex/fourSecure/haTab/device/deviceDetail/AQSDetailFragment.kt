/*
 * Shows one device's detail: a CO2 level indicator and, for aqs devices, extra views drawn by the
 * flavor instance. onCreateView finds the device and builds a listener that re-reads it and
 * redraws. It passes that listener to DevicesCenter for a data update and, while resumed, to the
 * websocket "DEVICE_STATUS" feed. updateViews handles both the first draw and each refresh.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class AQSDetailFragment : PollingCommandFragment(){

    private var mDeviceID: String? = null
    private var mDevice: Device? = null
    private var mAQSImageView: ImageView? = null
    private var mCO2ImageView: ImageView? = null
    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Arguments win over the field, so the ID survives when the fragment is recreated with
        // arguments but a fresh field.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Each successful update looks the device up again instead of reusing the old object, so
        // the redraw uses the latest data; failures change nothing.
        mDevicesCenterListener = (object: DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

                updateViews()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }


        })

        // The listener must already be assigned here because it is passed with a non-null
        // assertion.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        var view = inflater.inflate(R.layout.fragment_aqs_detail, container, false)

        val co2TextView = view.findViewById<View>(R.id.co2_text_view) as TextView
        val pm25TextView = view.findViewById<View>(R.id.pm25_text_view) as TextView
        mCO2ImageView = view.findViewById<View>(R.id.co2_level_img) as ImageView
        // A co2 detector has no pm25 reading, so the pm25 text and aqs image are hidden.
        if(mDevice!!.type == "device_type.co2_detector") {
            val aqstImageView = view.findViewById<View>(R.id.aqs_img) as ImageView
            pm25TextView.visibility = View.GONE
            aqstImageView.visibility = View.GONE
        }
        // Any type other than these two keeps the layout's own visibility for the pm25 text.
        if(mDevice!!.type == "device_type.aqs")
            pm25TextView.visibility = View.VISIBLE


        co2TextView.text = UIHelper.co2Text()
        // Kept so the flavor hook in updateViews can reach the inflated views later.
        rootView = view
        updateViews()

        return view
    }

    override fun onResume() {
        super.onResume()
        // Keyed by class name so onPause removes exactly this registration; updates are only
        // received while resumed.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    private fun updateViews() {
        if(mDevice == null)
            return

        var co2Level = mDevice!!.getCO2Level()
        var aqsLevel = mDevice!!.aqsLevel

        if(co2Level != null) {
            // "1", "2" and "3" map to green, orange and red; any other value leaves the current
            // image unchanged.
            when(co2Level) {
                "1" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_green_l)
                "2" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_orange_l)
                "3" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_red_l)
            }
        }


        if(mDevice!!.type == "device_type.aqs")
        {
            FlavorFactory.getFlavorInstance().onPost_AQSDetailFragment_updateViews(rootView, aqsLevel, context)
        }


    }

    companion object {
        private const val ARG_DEVICE_ID = "deviceID"

        fun newInstance(deviceID: String): AQSDetailFragment {
            val fragment = AQSDetailFragment()
            // The ID goes both into the field and into the arguments, which onCreateView reads
            // first.
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return fragment
        }

    }
}
