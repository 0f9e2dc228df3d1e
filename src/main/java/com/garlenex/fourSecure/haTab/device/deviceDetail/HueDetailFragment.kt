/*
 * Shows a detail screen for one color light, where the user picks a color from a color wheel, a
 * whites picker or nine preset buttons and sends it to the panel as a device-control REST command.
 * Three tabs switch which picker block is visible and clear the pending choice. Each picker or
 * preset stores the chosen color in mLastColor (and, for whites, in mLastColorRGB), repaints the
 * swatch drawable and enables the apply button. Applying turns the color into either hue and
 * saturation scaled to 0..254 or a temperature value, sends it, and updates the cached Device at
 * once. Updates from DevicesCenter and the websocket are turned back into the swatch color and the
 * power on/off view.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Uses the inherited sendRESTCommand, mDevicesCenterListener and mDialogs. Create it through
 * newInstance so that the device SID is kept in the arguments bundle.
 */
class HueDetailFragment : PollingCommandFragment() {

    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView
    private var mSelectorColor: GradientDrawable? = null
    private var currentColorDrawable: GradientDrawable? = null
    private var mColorTextview: TextView? = null
    private var mWhitesTextview: TextView? = null
    private var mPresetTextview: TextView? = null
    private var mCurrentSelected: TextView? = null
    /**
     * Color chosen but not yet applied. 0 means nothing is chosen, which keeps the apply button
     * dimmed and makes its click do nothing. Every tab switch sets it back to 0.
     */
    private var mLastColor: Int = 0
    private lateinit var mLastPoint: Point
    /**
     * Red, green and blue of the pending white, read only by the temperature branch of
     * changeSetting. Only the whites picker and presets 8 and 9 write it, so it keeps the last
     * white after another color is picked.
     */
    private var mLastColorRGB = IntArray(3)
    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View
    private lateinit var mSelectBarBlock: View
    private lateinit var mPowerOffBlock: View
    private lateinit var mDeviceDetailBlock: View
    private var mFirstTouch: Boolean = false

    private lateinit var mApplyButton: Button
    private var mActualColor: View? = null

    private var mParams: HashMap<String, Any>? = null
    /**
     * Looked up by SID in onCreateView and again on every data update. It is null when the SID is
     * not found, and changeSetting then sends nothing.
     */
    private var mDevice: Device? = null

    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    /**
     * Shared click handler for all nine preset buttons: it marks the clicked button selected,
     * repaints the swatch and stores the color. Presets 8 and 9 also fill mLastColorRGB because
     * changeSetting sends them as a temperature rather than as hue and saturation.
     */
    private val presetColorBtnListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.color_preset_1 -> {
                updatePresetColorChecked(mPresetColor1)
                currentColorDrawable!!.setColor(Color.parseColor("#d900ff"))
                mLastColor = Color.parseColor("#d900ff")
            }

            R.id.color_preset_2 -> {
                updatePresetColorChecked(mPresetColor2)
                currentColorDrawable!!.setColor(Color.parseColor("#ff0080"))
                mLastColor = Color.parseColor("#ff0080")
            }

            R.id.color_preset_3 -> {
                updatePresetColorChecked(mPresetColor3)
                currentColorDrawable!!.setColor(Color.parseColor("#ff6a00"))
                mLastColor = Color.parseColor("#ff6a00")
            }

            R.id.color_preset_4 -> {
                updatePresetColorChecked(mPresetColor4)
                currentColorDrawable!!.setColor(Color.parseColor("#fff700"))
                mLastColor = Color.parseColor("#fff700")
            }

            R.id.color_preset_5 -> {
                updatePresetColorChecked(mPresetColor5)
                currentColorDrawable!!.setColor(Color.parseColor("#26ff00"))
                mLastColor = Color.parseColor("#26ff00")
            }

            R.id.color_preset_6 -> {
                updatePresetColorChecked(mPresetColor6)
                currentColorDrawable!!.setColor(Color.parseColor("#0d00ff"))
                mLastColor = Color.parseColor("#0d00ff")
            }

            R.id.color_preset_7 -> {
                updatePresetColorChecked(mPresetColor7)
                currentColorDrawable!!.setColor(Color.parseColor("#00f7ff"))
                mLastColor = Color.parseColor("#00f7ff")
            }

            R.id.color_preset_8 -> {
                updatePresetColorChecked(mPresetColor8)
                currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
                mLastColor = Color.parseColor("#fcecdc")
                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }

            R.id.color_preset_9 -> {
                updatePresetColorChecked(mPresetColor9)
                currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                mLastColor = Color.parseColor("#f1a253")
                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
        }

        // Full alpha shows the apply button as active. It stays at 125 while nothing is chosen.
        if (mLastColor != 0) mApplyButton.background.alpha = 255
    }

    /**
     * Set by newInstance and read back from the arguments in onCreateView. The error listener also
     * uses it to request fresh data for this device.
     */
    private var mDeviceID: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Refresh the device on DevicesCenter updates so the light color and power status stay current.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // The arguments bundle takes priority over the field, so the ID survives when the fragment
        // is recreated from its saved arguments.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                // Reverses the 0..254 scaling used when sending: a stored hue of 127 gives
                // 127/254*360 = 180 degrees and a saturation of 254 gives 1.0. The dim level
                // 0..100 gives the HSV value 0..1. A missing device or non-numeric status throws
                // here.
                val hsvValue = floatArrayOf(java.lang.Float.parseFloat(mDevice!!.statusHue) / 254f * 360f, java.lang.Float.parseFloat(mDevice!!.statusSaturation) / 254f, java.lang.Float.parseFloat(mDevice!!.statusDimLevel) / 100f)
                currentColorDrawable!!.setColor(Color.HSVToColor(hsvValue))
                checkDevicePower(mDevice!!)
            }

            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        // Starts a data update whose success is reported to the listener above. That listener
        // repaints the swatch and sets the power view.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)
        val view = inflater.inflate(R.layout.fragment_hue_detail, container, false)
        mColorPickerView = view.findViewById(R.id.colorPickerView)
        mWhitesPickerView = view.findViewById(R.id.whitesPickerView)
        mColorTextview = view.findViewById(R.id.color_text_view)
        mWhitesTextview = view.findViewById(R.id.whites_text_view)
        mPresetTextview = view.findViewById(R.id.preset_text_view)
        mColorPresetBlock = view.findViewById(R.id.preset_block)
        mColorPickerBlock = view.findViewById(R.id.color_block)
        mWhitesPickerBlock = view.findViewById(R.id.whites_block)
        mActualColorBlock = view.findViewById(R.id.actualcolor_block)
        mSelectBarBlock = view.findViewById(R.id.selector_block)
        mPowerOffBlock = view.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = view.findViewById(R.id.device_detail_blcok)
        mApplyButton = view.findViewById(R.id.apply_button)
        mActualColor = view.findViewById(R.id.light_color)

        // 125 of 255 draws the button dimmed until a color is chosen.
        mApplyButton.background.alpha = 125
        mApplyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // mLastColor of 0 means nothing is chosen yet, so the click neither animates nor
                // sends.
                if (mLastColor != 0) {
                    v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.apply_btn))
                    changeSetting()

                }
            }
        })

        // Every picker and preset repaints this background drawable in place, so the swatch shows
        // the pending color. It stays null if the layout has no light_color view, and the picker
        // listeners then ignore selections.
        currentColorDrawable = if (mActualColor != null) mActualColor!!.background as GradientDrawable? else null
        // Starts on the color tab. mCurrentSelected must match the selected tab because
        // updateColorPicker and changeSetting compare against it.
        mColorTextview!!.isSelected = true
        mCurrentSelected = mColorTextview

        // These attach listeners to the views bound above, so they must run after the findViewById
        // calls.
        initColorPicker()
        initSelectorBar()
        initPresetColor(view)

        return view
    }

    private fun initPresetColor(view: View) {
        mPresetColor1 = view.findViewById(R.id.color_preset_1)
        mPresetColor2 = view.findViewById(R.id.color_preset_2)
        mPresetColor3 = view.findViewById(R.id.color_preset_3)
        mPresetColor4 = view.findViewById(R.id.color_preset_4)
        mPresetColor5 = view.findViewById(R.id.color_preset_5)
        mPresetColor6 = view.findViewById(R.id.color_preset_6)
        mPresetColor7 = view.findViewById(R.id.color_preset_7)
        mPresetColor8 = view.findViewById(R.id.color_preset_8)
        mPresetColor9 = view.findViewById(R.id.color_preset_9)

        mPresetColor1.setOnClickListener(presetColorBtnListener)
        mPresetColor2.setOnClickListener(presetColorBtnListener)
        mPresetColor3.setOnClickListener(presetColorBtnListener)
        mPresetColor4.setOnClickListener(presetColorBtnListener)
        mPresetColor5.setOnClickListener(presetColorBtnListener)
        mPresetColor6.setOnClickListener(presetColorBtnListener)
        mPresetColor7.setOnClickListener(presetColorBtnListener)
        mPresetColor8.setOnClickListener(presetColorBtnListener)
        mPresetColor9.setOnClickListener(presetColorBtnListener)
    }

    /**
     * Clears all nine presets and then selects v if it is one of them. Passing any other view, as
     * updateColorPicker does with the color wheel, just clears every preset, so changeSetting no
     * longer treats preset 8 or 9 as chosen.
     */
    private fun updatePresetColorChecked(v: View) {
        mPresetColor1.isSelected = false
        mPresetColor2.isSelected = false
        mPresetColor3.isSelected = false
        mPresetColor4.isSelected = false
        mPresetColor5.isSelected = false
        mPresetColor6.isSelected = false
        mPresetColor7.isSelected = false
        mPresetColor8.isSelected = false
        mPresetColor9.isSelected = false

        if (v == mPresetColor1) {
            mPresetColor1.isSelected = true
        } else if (v == mPresetColor2) {
            mPresetColor2.isSelected = true
        } else if (v == mPresetColor3) {
            mPresetColor3.isSelected = true
        } else if (v == mPresetColor4) {
            mPresetColor4.isSelected = true
        } else if (v == mPresetColor5) {
            mPresetColor5.isSelected = true
        } else if (v == mPresetColor6) {
            mPresetColor6.isSelected = true
        } else if (v == mPresetColor7) {
            mPresetColor7.isSelected = true
        } else if (v == mPresetColor8) {
            mPresetColor8.isSelected = true
        } else if (v == mPresetColor9) {
            mPresetColor9.isSelected = true
        }

    }

    /**
     * Each tab marks itself selected, clears the other two and records itself in mCurrentSelected
     * before updateColorPicker reads it.
     */
    private fun initSelectorBar() {

        mColorTextview!!.setOnClickListener {
            mColorTextview!!.isSelected = true
            mWhitesTextview!!.isSelected = false
            mPresetTextview!!.isSelected = false
            mCurrentSelected = mColorTextview
            updateColorPicker()
        }

        mWhitesTextview!!.setOnClickListener {
            mColorTextview!!.isSelected = false
            mWhitesTextview!!.isSelected = true
            mPresetTextview!!.isSelected = false
            mCurrentSelected = mWhitesTextview
            updateColorPicker()
        }

        mPresetTextview!!.setOnClickListener {
            mColorTextview!!.isSelected = false
            mWhitesTextview!!.isSelected = false
            mPresetTextview!!.isSelected = true
            mCurrentSelected = mPresetTextview
            updateColorPicker()
        }
    }

    /**
     * Shows only the block for the current tab and drops any pending choice: mLastColor goes to 0
     * and the apply button dims, so the user must pick again after switching. The wheel and the
     * whites picker move back to center with a fully transparent selector.
     */
    private fun updateColorPicker() {
        if (mCurrentSelected == mColorTextview) {
            mColorPickerBlock.visibility = View.VISIBLE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            // If this fires the color listener, the center check in initColorPicker keeps it from
            // counting as a choice.
            mColorPickerView.selectCenter()
            updatePresetColorChecked(mColorPickerView)
            mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
            mLastColor = 0
            mApplyButton.background.alpha = 125
        } else if (mCurrentSelected == mWhitesTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.VISIBLE
            mActualColorBlock.visibility = View.GONE
            mWhitesPickerView.selectCenter()
            mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))
            mLastColor = 0
            mApplyButton.background.alpha = 125
        } else if (mCurrentSelected == mPresetTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.VISIBLE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            mLastColor = 0
            mApplyButton.background.alpha = 125
        }

    }

    /**
     * Both listeners ignore a selection at the exact center of the picker, where selectCenter()
     * leaves it; for a 600x600 view that is the point (300, 300). Any other point repaints the
     * swatch, draws an opaque selector in the picked color, stores the color and enables apply.
     */
    private fun initColorPicker() {
        mColorPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(envelope: ColorEnvelope) {

                val point = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)
                if (currentColorDrawable != null && mColorPickerView.selectedPoint != point) {
                    mFirstTouch = true

                    currentColorDrawable!!.setColor(envelope.color)
                    mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, 255))
                    mLastPoint = mColorPickerView.selectedPoint
                    mLastColor = mColorPickerView.color

                    if (mLastColor != 0) mApplyButton.background.alpha = 255

                }
            }
        })

        mWhitesPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(envelope: ColorEnvelope) {

                val point = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)
                if (currentColorDrawable != null && mWhitesPickerView.selectedPoint != point) {
                    mFirstTouch = true

                    currentColorDrawable!!.setColor(envelope.color)
                    mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, 255))
                    mLastPoint = mWhitesPickerView.selectedPoint
                    mLastColor = mWhitesPickerView.color
                    // Only the whites picker fills mLastColorRGB here, and the temperature branch
                    // of changeSetting reads it.
                    mLastColorRGB = mWhitesPickerView.colorRGB

                    if (mLastColor != 0) mApplyButton.background.alpha = 255
                }
            }
        })
    }

    /**
     * Builds a round selector marker 40 dp across with a 2 dp light stroke, converted to pixels by
     * display density; at density 3 that is 120 px and 6 px. Alpha 0 hides the marker and 255
     * shows it fully.
     */
    private fun reDrawColorPickerSelector(color: Int, alpha: Int): GradientDrawable {
        val strokeWidth = (2 * resources.displayMetrics.density).toInt()
        val size = (40 * resources.displayMetrics.density).toInt()
        val strokeColor = Color.parseColor("#eeeeee")

        val gd = GradientDrawable()
        gd.setShape(GradientDrawable.OVAL)
        gd.setColor(color)
        gd.setSize(size, size)
        gd.setStroke(strokeWidth, strokeColor)
        gd.alpha = alpha
        return gd
    }


    /**
     * Registers under the same type and class-name key that onPause removes, so each resumed
     * instance holds one DEVICE_STATUS listener.
     */
    override fun onResume() {
        super.onResume()
        // set receiver callback listener
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    /**
     * Clears the saved selection state of both pickers and removes the websocket listener added in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        mColorPickerView.clearSavedData()
        mWhitesPickerView.clearSavedData()
        // remove receiver callback listener
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    /**
     * Sends the pending choice and then writes the new state into the cached Device before any
     * response arrives. If the request fails, the error listener requests fresh data, which
     * replaces these fields.
     */
    private fun changeSetting() {
        if (mDevice == null)
            return

        // Whites and the two white presets are sent as a color temperature, everything else as hue/saturation
        if (mCurrentSelected == mWhitesTextview || mPresetColor8.isSelected || mPresetColor9.isSelected) {
            // The mod value depends on GlobalInfo.sXML_Version. It is 1 in this branch and 2 in
            // the hue branch, but when the version is 2 both branches send 0.
            val moduleSelect = if (GlobalInfo.sXML_Version != 2) "1" else "0"
            val temp = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
            // The temperature sent is 10^6 divided by the result of testRGBtoTemp, rounded. A
            // result of 4000 sends 250, and 2500 sends 400.
            val mapTemp = Math.round(Math.pow(10.0, 6.0) / temp).toInt()

            val moreParams = HashMap<String, Any>()
            moreParams["temperature"] = mapTemp
            moreParams["mod"] = moduleSelect
            mParams = moreParams

            // Both branches send request_value "1" together with the extra keys. The device is
            // marked switched on locally so the screen reflects the choice at once.
            doDeviceControlRequest(mDevice!!, "1", moreParams)
            mDevice!!.setSwitchedOn()
            mDevice!!.statusCtemp = mapTemp.toString()
        } else {
            val moduleSelect = if (GlobalInfo.sXML_Version != 2) "2" else "0"
            val hsv = FloatArray(3)
            Color.colorToHSV(mLastColor, hsv)
            // colorToHSV gives hue 0..360 and saturation 0..1, and both are scaled to 0..254 and
            // truncated. For #ff6a00 the hue is about 24.9 degrees, which sends hue 17 and
            // saturation 254.
            val mapHueValue = (hsv[0] / 360.0f * 254).toInt()
            val mapSaturationValue = (hsv[1] * 254).toInt()
            val mapBrightnessValue = hsv[2]

            val moreParams = HashMap<String, Any>()
            moreParams["saturation"] = mapSaturationValue
            moreParams["hue"] = mapHueValue
            moreParams["mod"] = moduleSelect
            mParams = moreParams

            doDeviceControlRequest(mDevice!!, "1", moreParams)
            mDevice!!.setSwitchedOn()
            mDevice!!.statusSaturation = mapSaturationValue.toString()
            mDevice!!.statusHue = mapHueValue.toString()
        }
    }

    private fun mapProgressLevelToSaturationValue(progressLevel: Int): Int {
        val ratio = progressLevel / 10.0f
        val ret = (ratio * 254).toInt()

        LogUtils.d("climax.4secure", "map progressLevel from $progressLevel to Saturation $ret")

        return ret
    }

    /**
     * Builds the control body from the device's area, zone, SID and type, plus request_value and
     * every key of moreParams, then sends PANEL_DEVICE_CONTROL with the global token. Area and
     * zone must be numeric strings, because Integer.valueOf throws NumberFormatException, which
     * the JSONException catch does not handle. A JSONException is only logged, and the partly
     * built body is still sent.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, Any>?) {
        val jsonParams = JSONObject()
        try {
            jsonParams.put("area", Integer.valueOf(device.area).toInt())
            jsonParams.put("zone", Integer.valueOf(device.zone).toInt())
            jsonParams.put("device_sid", device.sid)
            jsonParams.put("device_type", device.type)
            jsonParams.put("request_value", requestValue)
            if (moreParams != null) {
                for (key in moreParams.keys) {
                    jsonParams.put(key, moreParams[key])
                }
            }

        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }

        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, jsonParams, PANEL_DEVICE_CONTROLResponseListener(this, true), PANEL_DEVICE_CONTROLErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)

    }

    /**
     * Only checks the response for a server error and shows a toast if there is one. The Device
     * fields that changeSetting already set are left as they are.
     */
    private class PANEL_DEVICE_CONTROLResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * On failure, asks DevicesCenter for fresh data for this device so the listener repaints from
     * the panel's state. On a timeout it also shows a dialog.
     */
    private class PANEL_DEVICE_CONTROLErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as HueDetailFragment
            val json = JSONObject()
            try {
                json.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(json, referencedFragment, fragment.mDevicesCenterListener!!, false)

            // Detects a timeout by comparing the error's string form with the TimeoutError class
            // name. The dialog is added to mDialogs as it is shown, and its empty button and
            // cancel handlers just let it close.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(fragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { dialog, which -> }
                builder.setOnCancelListener { dialog -> }
                val alertDialog = builder.create()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(alertDialog)
                alertDialog.show()

            }
        }
    }

    private fun mapProgressToHueValue(progress: Int): Int {
        val progressMax = 1535
        val hueMax = 254

        val ret = progress * hueMax / progressMax
        return if (ret > hueMax) hueMax else ret

    }

    /**
     * Shows the detail controls while the device reports on, and the power-off block otherwise. It
     * runs on every successful DevicesCenter update.
     */
    private fun checkDevicePower(device: Device) {
        if (device.isSwitchedOn()) {
            mDeviceDetailBlock.visibility = View.VISIBLE
            mPowerOffBlock.visibility = View.GONE

        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    private fun updateActualColor() {
    }


    companion object {

        val MGRADIENT_COLORS = intArrayOf(-0x10000, -0x100, -0xff0100, -0xff0001, -0xffff01, -0xff01, -0x10000)

        private const val ARG_DEVICE_ID = "deviceID"

         /**
          * Stores the SID both in the field and in the arguments bundle. onCreateView prefers the
          * bundle, which is what remains when the system recreates the fragment.
          */
         fun newInstance(deviceID: String): HueDetailFragment {
            val fragment = HueDetailFragment()
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }

    }

}
