/*
 * Shows the four scene slots of one device and lets the user reassign each of them. onCreateView
 * reads the device ID, looks up the Device, and gives the four blocks fixed icons and captions. It
 * then starts scene polling and a ScenesCenter update whose success listener fills each block
 * through setupSceneBlock. Each block resolves its scene with mapSRespNoToSceneNo and, when
 * tapped, opens SceneSelectActivity with a WssSelect that carries the block index.
 * onActivityResult sends the chosen scene number back to the block with that index, so the blocks
 * must be bound before any of these callbacks run.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Intent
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
import com.garlenex.fourSecure.haTab.scene.SceneSelectActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.WssSelect

class SecomWssDetailFragment : PollingCommandFragment() {
    /**
     * Set by newInstance but restored from the arguments in onCreateView, because only the
     * arguments Bundle survives when the fragment is re-created.
     */
    private var mDeviceID = ""
    /**
     * Null when DevicesCenter has no device for the ID, and every block update is then skipped.
     */
    private var mDevice: Device? = null

    private lateinit var mSceneBlock1: View
    private lateinit var mSceneBlock2: View
    private lateinit var mSceneBlock3: View
    private lateinit var mSceneBlock4: View

    /**
     * Request code that onActivityResult checks to recognise results from the scene picker.
     */
    val SELECT_SCENE_REQUEST = 1
    companion object {
        private const val ARG_DEVICE_ID = "deviceID"
        fun newInstance(deviceID:String): SecomWssDetailFragment {
            val fragment = SecomWssDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The stored argument wins, and the field value is used only when the arguments lack the
        // key.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        val view = inflater.inflate(R.layout.fragment_wss_detail, container, false)

        mSceneBlock1 = view.findViewById(R.id.sceneBlock1)
        mSceneBlock2 = view.findViewById(R.id.sceneBlock2)
        mSceneBlock3 = view.findViewById(R.id.sceneBlock3)
        mSceneBlock4 = view.findViewById(R.id.sceneBlock4)

        mSceneBlock1.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_leisure);
        mSceneBlock2.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_out);
        mSceneBlock3.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_home);
        mSceneBlock4.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_sleep);

        mSceneBlock1.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_leisure)
        mSceneBlock2.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_away)
        mSceneBlock3.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_home)
        mSceneBlock4.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_sleep)

        // Each successful ScenesCenter update redraws all four blocks from the device's
        // srespButton values, so they follow the latest scene list. Failed updates and control
        // updates leave the blocks as they are.
        mScenesCenterListener = object :  DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                if (mDevice != null) {
                    setupSceneBlock(mDevice!!.srespButton1, mSceneBlock1, 1)
                    setupSceneBlock(mDevice!!.srespButton2, mSceneBlock2, 2)
                    setupSceneBlock(mDevice!!.srespButton3, mSceneBlock3, 3)
                    setupSceneBlock(mDevice!!.srespButton4, mSceneBlock4, 4)
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }

        startPollingScenesCenterPeriodically(null)

        ScenesCenter.getInstace().requestDataUpdate(null,this, mScenesCenterListener!!, true)

        return view
    }

    /**
     * index, 1 to 4, names the block and is passed to the picker so its result can find the same
     * block again.
     */
    private fun setupSceneBlock(sRespNo:String, sceneBlock: View, index: Int) {
        if (mDevice != null) {
            val sceneName = sceneBlock.findViewById<TextView>(R.id.scene_name_text_view)
            val icon = sceneBlock.findViewById<ImageView>(R.id.icon1)

            var scene = mapSRespNoToSceneNo(mDevice!!, sRespNo)

            // When no scene matches, a placeholder Scene numbered "9900" is built so that the
            // click handler still has a name to send.
            if (scene == null) {
                sceneName.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
                scene = Scene("", resources.getString(R.string.v2_de_wss_not_assigned), "9900", "", "", "")
            } else {
                sceneName.setTextColor(ContextCompat.getColor(context, R.color.generalTextColor))
                // A scene with an empty name shows a generic scene label instead.
                sceneName.text = if (scene.mName != "") scene.mName else UIHelper.getResString(R.string.v2_ha_scene_name)
            }

            // The listener is replaced on every call, so the picker always receives the most
            // recently resolved scene.
            sceneBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var wssSelect = WssSelect(mDeviceID, index, if (scene != null) scene?.mName else null)
                    startActivityForResult(SceneSelectActivity.newIntent(context, wssSelect), SELECT_SCENE_REQUEST)
                }
            })
        }
    }

    // SXML v2 derives the scene from the device's scene trigger (offset 79); otherwise from the button number (offset 9900)
    private fun mapSRespNoToSceneNo(device: Device, sRespNo: String):Scene? {
        // In version 2, a sceneTrigger of "85" gives 85 - 79 = 6, which looks up scene "6".
        // Otherwise, an sRespNo of "2" gives 2 + 9900, which looks up scene "9902".
        if (GlobalInfo.sXML_Version ==2) {
            if (device.sceneTrigger != null) {
                // Integer.valueOf throws NumberFormatException when the trigger is not numeric,
                // and the same applies to sRespNo below.
                val sTrigger = Integer.valueOf(device.sceneTrigger!!)
                val s_scene_no = (sTrigger - 79).toString()
                return ScenesCenter.getInstace().getSceneBySceneNo(s_scene_no)
            }
        } else {
            val sTrigger = Integer.valueOf(sRespNo)
            val s_scene_no = (sTrigger + 9900).toString()
            return ScenesCenter.getInstace().getSceneBySceneNo(s_scene_no)
        }
        // Reached only in version 2 when the device has no sceneTrigger.
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // 0xFFFFFFFF.toInt() is -1, the value of Activity.RESULT_OK, so cancelled or other results
        // are ignored.
        if (requestCode == SELECT_SCENE_REQUEST && resultCode == 0xFFFFFFFF.toInt()) {
            // The index defaults to block 1 when the picker leaves it out. Values outside 1 to 4
            // match no branch of the when and change nothing.
            val sceneIndex = data.getIntExtra("index", 1)
            val sSceneNo = data.getStringExtra("sceneNO")

            when(sceneIndex) {
                // The returned scene number is passed in as sRespNo, so it goes through the same
                // mapping as a button number.
                1->setupSceneBlock(sSceneNo, mSceneBlock1, 1)
                2->setupSceneBlock(sSceneNo, mSceneBlock2, 2)
                3->setupSceneBlock(sSceneNo, mSceneBlock3, 3)
                4->setupSceneBlock(sSceneNo, mSceneBlock4, 4)
            }
        }
    }
}
