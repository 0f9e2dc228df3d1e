/*
 * Shows which scene each of a device's four buttons triggers, and opens that scene when its block
 * is tapped. When the view is created, it looks up the device from the id argument and sets fixed
 * button images on four inflated blocks. It then starts scene polling and asks for a scene update.
 * Each successful update reads the device's four SResp button values. Each value is mapped to a
 * scene number and used to fill in the matching block's name, icon and click handler.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.scene.SceneDetailActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

class WssDetailFragment : PollingCommandFragment() {


    private lateinit var mSceneBlock1: View
    private lateinit var mSceneBlock2: View
    private lateinit var mSceneBlock3: View
    private lateinit var mSceneBlock4: View

    private var mDeviceID: String = ""
    private var mDevice: Device? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Fragment arguments survive recreation while the field set in newInstance does not, so
        // the argument is preferred, with the current field value as the fallback.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID

        // Looked up once per view; if no device has this id, mDevice stays null and the blocks
        // keep only their inflated content and button images.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        val v = inflater.inflate(R.layout.fragment_wss_detail, container, false)

        mSceneBlock1 = v.findViewById<View>(R.id.sceneBlock1)
        mSceneBlock2 = v.findViewById<View>(R.id.sceneBlock2)
        mSceneBlock3 = v.findViewById<View>(R.id.sceneBlock3)
        mSceneBlock4 = v.findViewById<View>(R.id.sceneBlock4)

        // All four blocks use the same layout, so these fixed images are what tell the buttons
        // apart.
        mSceneBlock1.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_1)
        mSceneBlock2.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_2)
        mSceneBlock3.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_3)
        mSceneBlock4.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_4)

        // Only the success callback acts; after a failed update the blocks keep what was last
        // drawn.
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessful() {
                if (mDevice != null) {
                    // The button values are read again on every successful update rather than once
                    // in onCreateView.
                    val sRespNo1 = mDevice!!.srespButton1
                    val sRespNo2 = mDevice!!.srespButton2
                    val sRespNo3 = mDevice!!.srespButton3
                    val sRespNo4 = mDevice!!.srespButton4
                    setupSceneBlock(sRespNo1, mSceneBlock1)
                    setupSceneBlock(sRespNo2, mSceneBlock2)
                    setupSceneBlock(sRespNo3, mSceneBlock3)
                    setupSceneBlock(sRespNo4, mSceneBlock4)
                }
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }

        // Sync Scenes
        startPollingScenesCenterPeriodically(null)

        // Passes the listener built just above, whose success callback fills the four blocks; the
        // !! cannot fail because the field was assigned a few lines earlier.
        ScenesCenter.getInstace().requestDataUpdate(null,
                this, mScenesCenterListener!!, true)

        return v
    }

    private fun setupSceneBlock(sRespNo: String, sceneBlock: View) {
        if (mDevice == null) return

        val sceneNameTextView = sceneBlock.findViewById<TextView>(R.id.scene_name_text_view)
        val sceneIconView = sceneBlock.findViewById<ImageView>(R.id.icon1)
        val scene = mapSRespNoToSceneNo(mDevice!!, sRespNo)

        // A null result covers an empty SResp value as well as a number that matches no scene;
        // both show the not-assigned text in the out-of-order colour, and the icon is hidden.
        if (scene == null) { // No scene is being assigned
            sceneNameTextView.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
            sceneNameTextView.setTextColor(ContextCompat.getColor(
                    context, R.color.outOfOrderColorDeviceNameColor))
            sceneIconView.setImageResource(R.drawable.scene_misc)
            sceneIconView.visibility = View.INVISIBLE
        } else {
            sceneNameTextView.text = scene.mName
            sceneIconView.setImageResource(UIHelper.getSceneIconResourceID(scene))
            // The listener captures this scene, and each successful update replaces it, so a tap
            // opens the scene from the latest mapping.
            sceneBlock.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    startNewActivity(false,
                            SceneDetailActivity.newIntent(context, scene))
                }
            })
        }
    }

    // Scene number is the SResp number - 79 on SXML version 2, otherwise the SResp number + 9900
    private fun mapSRespNoToSceneNo(device: Device, sRespNo: String) : Scene? {
        // An empty value means the button has no binding; a non-empty value that is not an integer
        // makes toInt throw NumberFormatException.
        if (sRespNo.isEmpty()) return null
        // For example, on version 2 an SResp of "80" looks up scene "1".
        val number = if (GlobalInfo.sXML_Version == 2) {
            val asInt = sRespNo.toInt()
            (asInt - 79).toString()
        } else {
            val asInt = sRespNo.toInt()
            // 300 + 9900 = 10200
            (asInt + 9900).toString()
        }

        // Returns null when no scene has the computed number, which setupSceneBlock shows as not
        // assigned.
        return ScenesCenter.getInstace().getSceneBySceneNo(number)
    }

    companion object {
        private const val ARG_DEVICE_ID = "deviceID"

        /**
         * The id goes into both the field and the arguments; onCreateView reads the argument
         * first, so it still works after the system recreates the fragment.
         */
        fun newInstance(deviceID: String) : WssDetailFragment {
            val newFragment = WssDetailFragment()
            newFragment.mDeviceID = deviceID
            newFragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }

            return newFragment
        }
    }
}
