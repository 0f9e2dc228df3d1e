/*
 * Shows a live camera preview with two motion-detection regions overlaid, and lets the user switch
 * each region on or off, set its sensitivity and save the result to the server. onCreateView
 * builds the views and requests a device-data refresh; on success the camera is chosen, the
 * preview is loaded (possibly after an audio-permission prompt) and the saved region settings are
 * fetched. Region values live in mRegionDataMap in camera-frame pixels (a 640x360 space). updateUI
 * scales them up into on-screen rects, and transformRegionData scales the rects back down before
 * doPostIPCamSetting sends them. The scale ratios are set only in the preview layout's first
 * layout pass, and every conversion depends on that pass having run.
 */
package com.garlenex.fourSecure.camTab.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter

import org.json.JSONObject

/**
 * Motion Detected客製化功能
 */

class MotionDetectedFragment : PollingCommandFragment() {

    //view
    private lateinit var mCameraLayout: FrameLayout
    /**
     * The text of each region label doubles as that region's key in mRegionDataMap, so every read
     * and write of the map goes through these two views' text.
     */
    private lateinit var mRegion1TextView: TextView
    /**
     * Overlay view placed on the preview; its position and size are in screen pixels, not camera
     * pixels.
     */
    private lateinit var mRegion1Rect: MotionDetectedRect
    private lateinit var mRegion1Switch: SwitchCompat
    private lateinit var mRegion1Spinner: Spinner
    private lateinit var mRegion2TextView: TextView
    private lateinit var mRegion2Rect: MotionDetectedRect
    private lateinit var mRegion2Switch: SwitchCompat
    private lateinit var mRegion2Spinner: Spinner
    private lateinit var mSaveButton: Button

    //ipcam device
    internal var mIPCam: IPCamDevice? = null

    //比例
    private var mWidthRatio: Float = 0.toFloat()
    private var mHeightRatio: Float = 0.toFloat()
    /**
     * Holds camera-space values for "Region 1" and "Region 2"; it stays empty until the GET
     * succeeds, and while empty, transform and post skip both regions.
     */
    private val mRegionDataMap = HashMap<String, RegionData>()

    /**
     * 初始化
     *
     * @return 填充Motion Detected FRAGMENT 佈局
     * inflate Motion Detected Fragment layout
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireActivity().window.setBackgroundDrawable(null)

        setHasOptionsMenu(true)

        val v = inflater.inflate(R.layout.fragment_motion_detected, container, false)

        // The switch listeners set here reach the spinners and rects, which are assigned later
        // (spinners below, rects in the layout callback), so the switches must not change state
        // before then.
        initRegionTextView(v)

        initRegionSwitch(v)

        initSensitivitySpinner(v)

        initCameraLayout(v)

        initSaveButton(v)

        // Runs after the device data refreshes: it picks the camera, starts the preview and
        // fetches its region settings.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // A missing or empty "camera_sid" extra falls back to the first IP camera in the
                // device list.
                val camSid = requireActivity().intent.getStringExtra("camera_sid") ?: ""
                mIPCam = if (camSid.isEmpty()) {
                    DevicesCenter.getInstace().ipCamDevices[0] as IPCamDevice
                } else {
                    DevicesCenter.getInstace().getCamDeviceBySid(camSid)
                }
                // With no matching camera, nothing further happens: no preview and no settings
                // fetch.
                if (mIPCam != null) {
                    // The audio permission is asked at most once per process; the global flag is
                    // set before the prompt, so a later refresh goes straight to the preview.
                    if (!GlobalInfo.sAskedRecordAudioPermission) {
                        GlobalInfo.sAskedRecordAudioPermission = true
                        //check Record Audio Permission
                        if (ContextCompat.checkSelfPermission(requireActivity(),
                                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            val builder = AlertDialog.Builder(requireContext())
                            builder.setTitle(R.string.v2_mg_android_permission_request)
                            builder.setMessage(R.string.v2_mg_android_permission_record_audio)
                            // The user's choice arrives in onRequestPermissionsResult, which is
                            // what loads the preview on this path.
                            builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), Constants.PERMISSION_REQUEST_RECORD_AUDIO)
                            }
                            val dialog = builder.create()
                            dialog.setCancelable(false)
                            mDialogs.add(dialog)
                            dialog.show()
                        } else {
                            loadVideoFragments()
                        }
                    } else {
                        loadVideoFragments()
                    }
                    // The settings fetch starts right away, whether or not the preview has been
                    // loaded yet.
                    doGetIPCamDevice()
                }
            }

            override fun onDataUpdatedFailed() {}

            override fun onDataUpdatedSuccessfulForControl() {}
        }
        // The listener above is the only consumer of this refresh; the failure callbacks are
        // no-ops, so a failed refresh leaves the screen without a camera.
        DevicesCenter.getInstace().requestDataUpdate(null, this,
                mDevicesCenterListener!!, true)

        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Granted or denied, the preview is loaded either way; only the request code decides
        // whether anything happens.
        if (requestCode == Constants.PERMISSION_REQUEST_RECORD_AUDIO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadVideoFragments()
            } else {
                loadVideoFragments()
            }
        }
    }

    /**
     * 載入Camera Preview Layout，並設置Region Rect寬高
     *
     * @param v root view
     */
    private fun initCameraLayout(v: View) {
        mCameraLayout = v.findViewById(R.id.camera_layout)
        // One-shot listener: it removes itself on its first call, so the ratios and rect sizes are
        // computed once from the first measured size.
        mCameraLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mCameraLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The ratio is the layout size divided by the camera frame size, e.g. 1280 wide /
                // 640 = 2.0.
                mWidthRatio = mCameraLayout.width / IPCAM_WIDTH
                mHeightRatio = mCameraLayout.height / IPCAM_HEIGHT
                // Rect sizes from the layout are treated as camera pixels and scaled to screen
                // pixels here.
                initRegionRect(v, mWidthRatio, mHeightRatio)
                // Hidden until loadVideoFragments makes it visible, so the overlay is not shown
                // over an empty preview.
                mCameraLayout.visibility = View.INVISIBLE
                // Brings rect visibility and spinner state in line with whatever the switches hold
                // by now, which may already reflect fetched settings.
                enableRegion1(mRegion1Switch.isChecked)
                enableRegion2(mRegion2Switch.isChecked)
            }
        })
    }

    /**
     * 設置Region Rect寬高
     *
     * @param v           root view
     * @param widthRatio  寬的比例
     * @param heightRatio 高的比例
     */
    private fun initRegionRect(v: View, widthRatio: Float, heightRatio: Float) {

        mRegion1Rect = v.findViewById(R.id.region1_rect)
        // The measured preview size is handed to each rect before it is resized.
        mRegion1Rect.setParentBorder(mCameraLayout.width, mCameraLayout.height)
        mRegion1Rect.setSize(mRegion1Rect.width * widthRatio, mRegion1Rect.height * heightRatio)
        mRegion1Rect.text = UIHelper.getResString(R.string.v2_cm_region) + " 1"

        mRegion2Rect = v.findViewById(R.id.region2_rect)
        mRegion2Rect.setParentBorder(mCameraLayout.width, mCameraLayout.height)
        mRegion2Rect.setSize(mRegion2Rect.width * widthRatio, mRegion2Rect.height * heightRatio)
        mRegion2Rect.text = UIHelper.getResString(R.string.v2_cm_region) + " 2"

    }

    /**
     * 設置Region號碼
     *
     * @param v root view
     */
    private fun initRegionTextView(v: View) {
        mRegion1TextView = v.findViewById(R.id.region1_text_view)
        mRegion1TextView.text = UIHelper.getResString(R.string.v2_cm_region) + " 1"

        mRegion2TextView = v.findViewById(R.id.region2_text_view)
        mRegion2TextView.text = UIHelper.getResString(R.string.v2_cm_region) + " 2"
    }

    /**
     * 設置Region Switch 開關
     *
     * @param v root view
     */
    private fun initRegionSwitch(v: View) {
        mRegion1Switch = v.findViewById(R.id.region1_switch)
        mRegion1Switch.setOnCheckedChangeListener { _, isChecked -> enableRegion1(isChecked) }
        // Sets both regions off as the starting state, before any server values arrive.
        mRegion1Switch.isChecked = false

        mRegion2Switch = v.findViewById(R.id.region2_switch)
        mRegion2Switch.setOnCheckedChangeListener { _, isChecked -> enableRegion2(isChecked) }
        mRegion2Switch.isChecked = false
    }

    /**
     * 啟用/禁用Region 1 Rect,Sensitivity
     *
     * @param enable 是否啟用Region
     */
    private fun enableRegion1(enable: Boolean) {
        // The sensitivity spinner and the rect are shown or hidden together with the switch.
        mRegion1Spinner.isEnabled = enable
        mRegion1Rect.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    /**
     * 啟用/禁用Region 2 Rect,Sensitivity
     *
     * @param enable 是否啟用Region
     */
    private fun enableRegion2(enable: Boolean) {
        mRegion2Spinner.isEnabled = enable
        mRegion2Rect.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    /**
     * 建立Sensitivity 1~99
     *
     * @param v root view
     */
    private fun initSensitivitySpinner(v: View) {
        // Values 1..99 in order, so a spinner position equals the sensitivity minus one; updateUI
        // relies on this to map a value to a position.
        val sensitivityValues = (1..99).toList().toTypedArray()
        val arrayAdapter = ArrayAdapter<Int>(context!!,
                R.layout.spinner_motion_detected_sensitivity_text, sensitivityValues)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_text)

        mRegion1Spinner = v.findViewById(R.id.region1_sensitivity_spinner)
        // Both spinners share one adapter; only the selected position differs per spinner.
        mRegion1Spinner.adapter = arrayAdapter
        mRegion1Spinner.isEnabled = false

        mRegion2Spinner = v.findViewById(R.id.region2_sensitivity_spinner)
        mRegion2Spinner.adapter = arrayAdapter
        mRegion2Spinner.isEnabled = false
    }

    /**
     * 設置按鈕事件
     *
     * @param v root view
     */
    private fun initSaveButton(v: View) {
        mSaveButton = v.findViewById(R.id.save_button)
        mSaveButton.setOnClickListener {
            // The map must be refreshed from the rects first, because the post reads only the map.
            transformRegionData(mWidthRatio, mHeightRatio)
            this.doPostIPCamSetting()
        }
    }

    /**
     * 根據拉出的Rect調整Region值
     *
     * @param widthRatio  寬的比例
     * @param heightRatio 高的比例
     */
    private fun transformRegionData(widthRatio: Float, heightRatio: Float) {

        // A region missing from the map (settings never loaded) is left untouched, and its fields
        // are then left out of the request.
        var regionData: RegionData? = mRegionDataMap[mRegion1TextView.text.toString()]
        if (regionData != null) {
            regionData.enable = if (mRegion1Switch.isChecked) 1 else 0
            // Screen to camera pixels, truncated: a rect at x=300 with ratio 1.5 gives 200.
            regionData.x = (mRegion1Rect.x / widthRatio).toInt()
            regionData.y = (mRegion1Rect.y / heightRatio).toInt()
            regionData.w = (mRegion1Rect.width / widthRatio).toInt()
            regionData.h = (mRegion1Rect.height / heightRatio).toInt()
            // The adapter holds Int values, so the selected item casts directly to the
            // sensitivity.
            regionData.sensitivity = mRegion1Spinner.selectedItem as Int
        }

        regionData = mRegionDataMap[mRegion2TextView.text.toString()]
        if (regionData != null) {
            regionData.enable = if (mRegion2Switch.isChecked) 1 else 0
            regionData.x = (mRegion2Rect.x / widthRatio).toInt()
            regionData.y = (mRegion2Rect.y / heightRatio).toInt()
            regionData.w = (mRegion2Rect.width / widthRatio).toInt()
            regionData.h = (mRegion2Rect.height / heightRatio).toInt()
            regionData.sensitivity = mRegion2Spinner.selectedItem as Int
        }
    }

    /**
     * 根據Region 值，調整Rect
     *
     * @param widthRatio  寬的比例
     * @param heightRatio 高的比例
     */
    private fun updateUI(widthRatio: Float, heightRatio: Float) {
        var regionData: RegionData? = mRegionDataMap[mRegion1TextView.text.toString()]
        if (regionData != null) {
            // Any value other than 1 counts as disabled.
            if (regionData.enable != 1) {
                mRegion1Switch.isChecked = false
                enableRegion1(false)
            } else {
                mRegion1Switch.isChecked = true
                enableRegion1(true)
            }
            // Camera to screen pixels: a region at x=320 with ratio 1.5 is drawn at 480.
            val x = (regionData.x * widthRatio).toInt()
            val y = (regionData.y * heightRatio).toInt()
            mRegion1Rect.setPosition(x, y)
            mRegion1Rect.setSize(regionData.w * widthRatio, regionData.h * heightRatio)
            // Sensitivity 90 selects position 89, per the 1..99 adapter order.
            val spinnerSelection = regionData.sensitivity - 1
            mRegion1Spinner.setSelection(spinnerSelection)
        }

        regionData = mRegionDataMap[mRegion2TextView.text.toString()]
        if (regionData != null) {
            if (regionData.enable != 1) {
                mRegion2Switch.isChecked = false
                enableRegion2(false)
            } else {
                mRegion2Switch.isChecked = true
                enableRegion2(true)
            }
            val x = (regionData.x * widthRatio).toInt()
            val y = (regionData.y * heightRatio).toInt()
            mRegion2Rect.setPosition(x, y)
            mRegion2Rect.setSize(regionData.w * widthRatio, regionData.h * heightRatio)
            val spinnerSelection = regionData.sensitivity - 1
            mRegion2Spinner.setSelection(spinnerSelection)
        }
    }

    /**
     * 顯示攝影機串流的初始化
     */
    internal fun loadVideoFragments() {
        // Called from both the data callback and the permission callback, so it posts to the UI
        // thread and does nothing if the fragment is no longer added.
        UIHelper.runOnUIThread(object : Runnable {
            override fun run() {
                if (!isAdded) {
                    return
                }

                // Expects the layout to host a P2PCameraDeviceFragment as the child with id cam1;
                // the cast fails otherwise.
                val cam1Fragment = childFragmentManager.findFragmentById(R.id.cam1) as P2PCameraDeviceFragment
                mCameraLayout.visibility = View.VISIBLE
                cam1Fragment.setDevice(mIPCam)
                cam1Fragment.setControlBarVisibility(false)
            }
        })
    }

    /**
     * 取得Region資訊
     */
    internal fun doGetIPCamDevice() {
        val command = HomePortalCommands.IPCAM_DEVICE
        val jsonRequestData = JSONObject()
        // The camera's MAC ID identifies which camera's settings to fetch.
        jsonRequestData.put("ipcam_mac", mIPCam!!.p2PMACID)
        sendRESTCommand(
                command,
                GlobalInfo.sToken,
                jsonRequestData,
                object : VolleyResponseListener(this@MotionDetectedFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                                && responseJsonObject.has("data")) {
                            // Only the first element of the "data" array is used.
                            val data: JSONObject = responseJsonObject.getJSONArray("data").getJSONObject(0)
                            // Server index 0 is stored under the Region 1 label, and index 1 under
                            // Region 2.
                            var regionData = getRegionData(0, data)
                            mRegionDataMap[mRegion1TextView.text.toString()] = regionData

                            regionData = getRegionData(1, data)
                            mRegionDataMap[mRegion2TextView.text.toString()] = regionData
                            // Redraws with the current ratios, so it depends on the layout pass
                            // having set them.
                            updateUI(mWidthRatio, mHeightRatio)
                        }
                    }
                },
                object : VolleyErrorListener(this@MotionDetectedFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // A failed fetch leads to a dialog whose only button closes the activity.
                        showGetIPCamDeviceErrorDialog()
                    }
                },
                true,
                null)

    }

    /**
     * 取得Server JSON資訊顯示錯誤訊息Dialog
     */
    internal fun showGetIPCamDeviceErrorDialog() {
        // Non-cancelable, so the OK button, which finishes the activity, is the only way out.
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.v2_loading_setting_error))
        builder.setPositiveButton(getString(R.string.v2_ok)) { di, _ ->
            di.dismiss()
            finishCurrentActivity()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * 取得Region資料
     *
     * @param keyNumber Region號碼
     * @param data      JSONObject資料
     * @return RegionData
     */
    private fun getRegionData(keyNumber: Int, data: JSONObject): RegionData {
        // Server keys are "region_<index>_<field>", and sensitivity travels under "_threshold".
        val keyEnable = "region_" + keyNumber + "_enable"
        val keyX = "region_" + keyNumber + "_x"
        val keyY = "region_" + keyNumber + "_y"
        val keyW = "region_" + keyNumber + "_w"
        val keyH = "region_" + keyNumber + "_h"
        val keySensitivity = "region_" + keyNumber + "_threshold"

        // Defaults for absent keys: index 1 is a 100x100 box at x=320, and index 0 covers the full
        // 640x360 frame; both are disabled with sensitivity 90.
        val regionData =
                when (keyNumber) {
                    1 -> RegionData(0, 320, 0, 100, 100, 90)
                    else -> RegionData(0, 0, 0, 640, 360, 90)
                }

        if (data.has(keyEnable))
            // Values arrive as strings and are parsed to Int; a non-numeric string throws
            // NumberFormatException.
            regionData.enable = data.getString(keyEnable).toInt()
        if (data.has(keyX))
            regionData.x = data.getString(keyX).toInt()
        if (data.has(keyY))
            regionData.y = data.getString(keyY).toInt()
        if (data.has(keyW))
            regionData.w = data.getString(keyW).toInt()
        if (data.has(keyH))
            regionData.h = data.getString(keyH).toInt()
        if (data.has(keySensitivity))
            regionData.sensitivity = data.getString(keySensitivity).toInt()

        return regionData
    }

    /**
     * 設定Region資訊
     */
    private fun doPostIPCamSetting() {
        val command = HomePortalCommands.IPCAM_SETTING
        // "1" if either region switch is on, otherwise "0".
        val isNeedEnableMotionDetected = isEnableMotionDetected
        val jsonRequestData = JSONObject()
        jsonRequestData.put("ipcam_mac", mIPCam!!.p2PMACID)
        // The same flag is sent under both "mdup" and "motion_enable".
        jsonRequestData.put("mdup", isNeedEnableMotionDetected)
        jsonRequestData.put("motion_enable", isNeedEnableMotionDetected)

        var regionData: RegionData? = mRegionDataMap[mRegion1TextView.text.toString()]
        if (regionData != null) {
            // Sent as strings, in the same form getRegionData reads back.
            jsonRequestData.put("region_0_enable", regionData.enable.toString())
            jsonRequestData.put("region_0_x", regionData.x.toString())
            jsonRequestData.put("region_0_y", regionData.y.toString())
            jsonRequestData.put("region_0_w", regionData.w.toString())
            jsonRequestData.put("region_0_h", regionData.h.toString())
            jsonRequestData.put("region_0_threshold", regionData.sensitivity.toString())
        }

        regionData = mRegionDataMap[mRegion2TextView.text.toString()]
        if (regionData != null) {
            jsonRequestData.put("region_1_enable", regionData.enable.toString())
            jsonRequestData.put("region_1_x", regionData.x.toString())
            jsonRequestData.put("region_1_y", regionData.y.toString())
            jsonRequestData.put("region_1_w", regionData.w.toString())
            jsonRequestData.put("region_1_h", regionData.h.toString())
            jsonRequestData.put("region_1_threshold", regionData.sensitivity.toString())
        }

        sendRESTCommand(
                command,
                GlobalInfo.sToken,
                jsonRequestData,
                object : VolleyResponseListener(this@MotionDetectedFragment, true) {
                    // A successful save changes nothing on screen and does not close it.
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                    }
                },
                object : VolleyErrorListener(this@MotionDetectedFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // Offers retry or revert instead of leaving the screen.
                        showPostIPCamSettingErrorDialog()
                    }
                },
                true,
                null)
    }

    /**
     * 設定Region資訊失敗時顯示錯誤訊息Dialog
     */
    internal fun showPostIPCamSettingErrorDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.v2_saving_error))
        builder.setPositiveButton(getString(R.string.v2_retry)) { di, _ ->
            di.dismiss()
            // Retry re-sends the map as it stands and does not re-read the rects.
            doPostIPCamSetting()
        }
        builder.setNegativeButton(getString(R.string.v2_cancel)) { di, _ ->
            di.dismiss()
            // Cancel reloads the server settings, so the rects and switches go back to the saved
            // state and unsaved edits are dropped.
            doGetIPCamDevice()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * 判斷該攝影機是否啟用Motion Detected
     *
     * @return return 1 攝影機啟用Motion Detected; 0 攝影機禁用Motion Detected
     */
    private val isEnableMotionDetected: String
        get() = if (mRegion1Switch.isChecked || mRegion2Switch.isChecked) "1" else "0"

    /**
     * Mutable, in camera-frame pixels; enable is 1 for on, and sensitivity is in the spinner's
     * 1..99 range when set from the UI.
     */
    data class RegionData(var enable: Int, var x: Int, var y: Int, var w: Int, var h: Int, var sensitivity: Int)

    companion object {
        /**
         * Plain factory; the camera comes from the activity intent, not from arguments.
         */
        fun newInstance(): MotionDetectedFragment {
            return MotionDetectedFragment()
        }

        //攝影機預設RAW
        private val IPCAM_WIDTH = 640f
        /**
         * Camera frame size that defines the coordinate space of server region values; the screen
         * ratios divide the layout size by these.
         */
        private val IPCAM_HEIGHT = 360f
    }
}
