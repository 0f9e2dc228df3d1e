/*
 * Shows a remote-control screen for one UPIC device: it loads the device's appliance list from the
 * server, builds five appliance tabs from it, and sends a control number to the server when an
 * on-screen button is released. onCreateView finds the device, and doGetUPIC5Info posts
 * DEVICE_UPIC5_ITEM. UPIC5ResponseListener then stores the type-code string in mDeviceNo and the
 * custom names in mDeviceNames, and it calls updateApplianceTypeSegments only when that string has
 * at least five characters. Each tab click sets mCurrentSelectedSegment and calls
 * updateButtonsByType, which relabels the nine buttons and attaches touch listeners for that
 * appliance type. A released button calls doUPIC5Control, which posts DEVICE_UPIC5_CONTROL with
 * the selected tab number and a control number; both request types show a dialog for message-less
 * timeouts.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

import org.json.JSONException
import org.json.JSONObject

/**
 * The network callbacks are nested classes that reach this instance only through their
 * referencedFragment parameter, casting it back to this type to write mDeviceNo and mDeviceNames.
 */
class UPICDetailFragment : PollingCommandFragment() {

    /**
     * Fallback device ID. newInstance sets it, and onCreateView keeps it when the arguments Bundle
     * is missing or lacks the key; it stays empty if neither supplies a value.
     */
    private var mDeviceID: String = ""
    /**
     * Result of the DevicesCenter lookup in onCreateView. Both doGetUPIC5Info and doUPIC5Control
     * do nothing while this is null, so a failed lookup leaves the screen with no tabs and no
     * working buttons.
     */
    private var mDevice: Device? = null

    /**
     * One type code per tab, in tab order, taken from the info response. 'A' to 'E' select a
     * button layout in updateButtonsByType. In the image and label helpers, any other character is
     * treated like 'E'.
     */
    private var mDeviceNo = ""
    /**
     * Custom names indexed like the tabs. The info response rebuilds this list, and an empty entry
     * keeps the default "appliance N" label.
     */
    internal var mDeviceNames: ArrayList<String> = ArrayList()

    /**
     * One-based number of the selected tab, sent as deviceIndex with every control request. It
     * stays 0 until the first tab click, and buttons only get touch listeners through a tab click,
     * which also sets this value.
     */
    internal var mCurrentSelectedSegment: Int = 0

    /**
     * Set in onCreateView before any other method looks up views through it. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mRoot: View

    /**
     * Inflates the layout and starts the info request at once. The tabs and buttons stay unwired
     * until the response arrives and passes the length check in UPIC5ResponseListener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The Bundle value wins over the field, so an instance recreated by the system still finds
        // its device ID. If no value is found, the field's current value is kept.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mRoot = inflater.inflate(R.layout.fragment_upic_detail, container, false)
        // The info request below depends on this lookup. A null result skips it silently and
        // leaves the screen empty.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // The request is sent on each view creation, so recreating the view fetches the appliance
        // list again and rebuilds the tabs from the new data.
        doGetUPIC5Info()

        return mRoot

    }

    /**
     * Gives the nine buttons the images and touch handlers for one appliance type code. Every call
     * replaces each button's touch listener, so switching tabs rebinds all of them. For a code
     * other than 'A' to 'E', nothing changes and the buttons keep the previous type's images and
     * listeners.
     */
    internal fun updateButtonsByType(type: Char) {
        val btn1 = mRoot.findViewById<ImageView>(R.id.btn1)
        val btn2 = mRoot.findViewById<ImageView>(R.id.btn2)
        val btn3 = mRoot.findViewById<ImageView>(R.id.btn3)
        val btn4 = mRoot.findViewById<ImageView>(R.id.btn4)
        val btn5 = mRoot.findViewById<ImageView>(R.id.btn5)
        val btn6 = mRoot.findViewById<ImageView>(R.id.btn6)
        val btn7 = mRoot.findViewById<ImageView>(R.id.btn7)
        val btn8 = mRoot.findViewById<ImageView>(R.id.btn8)
        val btn9 = mRoot.findViewById<ImageView>(R.id.btn9)

        // List position is what the touch handlers map to control numbers: index 0 is btn1 and
        // index 8 is btn9. btn2 is in the list and gets a listener, but none of the branches below
        // sets its initial image.
        val btnArray = arrayListOf(btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9)

        val text1 = mRoot.findViewById<TextView>(R.id.text1)
        val text2 = mRoot.findViewById<TextView>(R.id.text2)
        val text3 = mRoot.findViewById<TextView>(R.id.text3)
        val text4 = mRoot.findViewById<TextView>(R.id.text4)
        val text5 = mRoot.findViewById<TextView>(R.id.text5)
        val text6 = mRoot.findViewById<TextView>(R.id.text6)
        val text7 = mRoot.findViewById<TextView>(R.id.text7)
        val text8 = mRoot.findViewById<TextView>(R.id.text8)

        val textArray = arrayListOf(text1, text2, text3, text4, text5, text6, text7, text8)

        // Each branch sets the idle images, then attaches listeners that send a command and
        // restore the idle image on ACTION_UP. On every other action, such as ACTION_DOWN or
        // ACTION_MOVE, the listeners show the matching _p pressed image.
        when (type) {
            'A', 'B' -> {
                // TV and box codes share one layout: power, quit, channel down and up, function,
                // volume down, mute and volume up.
                btn1.setImageResource(R.drawable.upicbtn_power)
                btn3.setImageResource(R.drawable.upicbtn_quit)
                btn4.setImageResource(R.drawable.upicbtn_ch_decrease)
                btn5.setImageResource(R.drawable.upicbtn_function)
                btn6.setImageResource(R.drawable.upicbtn_ch_increase)
                btn7.setImageResource(R.drawable.upicbtn_vol_decrease)
                btn8.setImageResource(R.drawable.upicbtn_mute)
                btn9.setImageResource(R.drawable.upicbtn_vol_increase)

                // The flavor flag inside this listener is read on every release, not when the
                // listener is attached. For 'A' to 'C', the control number therefore follows the
                // flavor in effect at the time of the tap.
                btnArray.forEachIndexed { index, btn ->
                    btn.setOnTouchListener { view, motionEvent ->
                        if (motionEvent.action == MotionEvent.ACTION_UP) {
                            // With the flavor flag set, positions map to a fixed table. For
                            // example, btn4 (index 3) sends 5, btn6 (index 5) sends 4, and btn2
                            // (index 1) falls to the else branch and sends 2.
                            if (FlavorFactory.getFlavorInstance().isSecomUPIC) {
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    2 -> {
                                        doUPIC5Control(8)
                                    }
                                    3 -> {
                                        doUPIC5Control(5)
                                    }
                                    4 -> {
                                        doUPIC5Control(7)
                                    }
                                    5 -> {
                                        doUPIC5Control(4)
                                    }
                                    6 -> {
                                        doUPIC5Control(3)
                                    }
                                    7 -> {
                                        doUPIC5Control(6)
                                    }
                                    else -> {
                                        doUPIC5Control(2)
                                    }
                                }
                            }
                            else {
                                // Without the flag, index 0 is raised to 1 and every other index
                                // is sent as is. So btn1 and btn2 both send 1, btn4 (index 3)
                                // sends 3, and btn9 (index 8) sends 8.
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    else -> {
                                        doUPIC5Control(index)
                                    }
                                }
                            }
                            // The listener is attached to btn itself, so view is always that same
                            // button and this when only picks its idle image. Every button not
                            // listed, btn9 included, takes the else branch.
                            when (view) {
                                btn1 -> {
                                    btn.setImageResource(R.drawable.upicbtn_power)
                                }
                                btn3 -> {
                                    btn.setImageResource(R.drawable.upicbtn_quit)
                                }
                                btn4 -> {
                                    btn.setImageResource(R.drawable.upicbtn_ch_decrease)
                                }
                                btn5 -> {
                                    btn.setImageResource(R.drawable.upicbtn_function)
                                }
                                btn6 -> {
                                    btn.setImageResource(R.drawable.upicbtn_ch_increase)
                                }
                                btn7 -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_decrease)
                                }
                                btn8 -> {
                                    btn.setImageResource(R.drawable.upicbtn_mute)
                                }
                                else -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_increase)
                                }
                            }
                        }
                        else {
                            // Every action other than ACTION_UP, including repeated ACTION_MOVE
                            // events while the finger is down, sets the pressed variant. The image
                            // then stays pressed until an ACTION_UP arrives.
                            when (view) {
                                btn1 -> {
                                    btn.setImageResource(R.drawable.upicbtn_power_p)
                                }
                                btn3 -> {
                                    btn.setImageResource(R.drawable.upicbtn_quit_p)
                                }
                                btn4 -> {
                                    btn.setImageResource(R.drawable.upicbtn_ch_decrease_p)
                                }
                                btn5 -> {
                                    btn.setImageResource(R.drawable.upicbtn_function_p)
                                }
                                btn6 -> {
                                    btn.setImageResource(R.drawable.upicbtn_ch_increase_p)
                                }
                                btn7 -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_decrease_p)
                                }
                                btn8 -> {
                                    btn.setImageResource(R.drawable.upicbtn_mute_p)
                                }
                                else -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_increase_p)
                                }
                            }
                        }

                        // Returning true consumes every event, so the button receives the
                        // ACTION_UP this handler relies on. No separate click listener is needed
                        // or reached.
                        return@setOnTouchListener true
                    }
                }
            }
            'C' -> {
                // Audio layout: play, previous, pause, next and stop replace the TV controls,
                // while power and the volume pair stay in place.
                btn1.setImageResource(R.drawable.upicbtn_power)
                btn3.setImageResource(R.drawable.upicbtn_play)
                btn4.setImageResource(R.drawable.upicbtn_prev)
                btn5.setImageResource(R.drawable.upicbtn_pause)
                btn6.setImageResource(R.drawable.upicbtn_next)
                btn7.setImageResource(R.drawable.upicbtn_vol_decrease)
                btn8.setImageResource(R.drawable.upicbtn_stop)
                btn9.setImageResource(R.drawable.upicbtn_vol_increase)

                btnArray.forEachIndexed { index, btn ->
                    btn.setOnTouchListener { view, motionEvent ->
                        if (motionEvent.action == MotionEvent.ACTION_UP) {
                            // This flag table differs from the TV one. Here btn3 (index 2) sends 4
                            // and btn4 (index 3) sends 8, while btn1 still sends 1 and btn9 sends
                            // 2 through the else branch.
                            if (FlavorFactory.getFlavorInstance().isSecomUPIC) {
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    2 -> {
                                        doUPIC5Control(4)
                                    }
                                    3 -> {
                                        doUPIC5Control(8)
                                    }
                                    4 -> {
                                        doUPIC5Control(5)
                                    }
                                    5 -> {
                                        doUPIC5Control(7)
                                    }
                                    6 -> {
                                        doUPIC5Control(3)
                                    }
                                    7 -> {
                                        doUPIC5Control(6)
                                    }
                                    else -> {
                                        doUPIC5Control(2)
                                    }
                                }
                            }
                            else {
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    else -> {
                                        doUPIC5Control(index)
                                    }
                                }
                            }
                            // Restores the audio idle images, mirroring the assignments made
                            // before the listeners were attached.
                            when (view) {
                                btn1 -> {
                                    btn.setImageResource(R.drawable.upicbtn_power)
                                }
                                btn3 -> {
                                    btn.setImageResource(R.drawable.upicbtn_play)
                                }
                                btn4 -> {
                                    btn.setImageResource(R.drawable.upicbtn_prev)
                                }
                                btn5 -> {
                                    btn.setImageResource(R.drawable.upicbtn_pause)
                                }
                                btn6 -> {
                                    btn.setImageResource(R.drawable.upicbtn_next)
                                }
                                btn7 -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_decrease)
                                }
                                btn8 -> {
                                    btn.setImageResource(R.drawable.upicbtn_stop)
                                }
                                else -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_increase)
                                }
                            }
                        }
                        else {
                            when (view) {
                                btn1 -> {
                                    btn.setImageResource(R.drawable.upicbtn_power_p)
                                }
                                btn3 -> {
                                    btn.setImageResource(R.drawable.upicbtn_play_p)
                                }
                                btn4 -> {
                                    btn.setImageResource(R.drawable.upicbtn_prev_p)
                                }
                                btn5 -> {
                                    btn.setImageResource(R.drawable.upicbtn_pause_p)
                                }
                                btn6 -> {
                                    btn.setImageResource(R.drawable.upicbtn_next_p)
                                }
                                btn7 -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_decrease_p)
                                }
                                btn8 -> {
                                    btn.setImageResource(R.drawable.upicbtn_stop_p)
                                }
                                else -> {
                                    btn.setImageResource(R.drawable.upicbtn_vol_increase_p)
                                }
                            }
                        }

                        return@setOnTouchListener true
                    }
                }
            }
            'D' -> {
                // For 'D' and 'E', the flavor flag is checked once, when the buttons are bound. It
                // chooses both the images and a listener that has a single fixed control table,
                // unlike 'A' to 'C', where the table is chosen at each release.
                if (FlavorFactory.getFlavorInstance().isSecomUPIC) {
                    btn1.setImageResource(R.drawable.upicbtn_power)
                    btn3.setImageResource(R.drawable.upicbtn_power_off)
                    btn4.setImageResource(R.drawable.upicbtn_temp_decrease)
                    btn5.setImageResource(R.drawable.upicbtn_wind)
                    btn6.setImageResource(R.drawable.upicbtn_temp_increase)
                    btn7.setImageResource(R.drawable.upicbtn_sleep)
                    btn8.setImageResource(R.drawable.upicbtn_timer)
                    btn9.setImageResource(R.drawable.upicbtn_wind_direction)

                    btnArray.forEachIndexed { index, btn ->
                        btn.setOnTouchListener { view, motionEvent ->
                            if (motionEvent.action == MotionEvent.ACTION_UP) {
                                // Fixed table for this layout. For example, btn3 (index 2) sends
                                // 2, btn6 (index 5) sends 3, btn7 (index 6) sends 8 and btn9 sends
                                // 6.
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    2 -> {
                                        doUPIC5Control(2)
                                    }
                                    3 -> {
                                        doUPIC5Control(4)
                                    }
                                    4 -> {
                                        doUPIC5Control(5)
                                    }
                                    5 -> {
                                        doUPIC5Control(3)
                                    }
                                    6 -> {
                                        doUPIC5Control(8)
                                    }
                                    7 -> {
                                        doUPIC5Control(7)
                                    }
                                    else -> {
                                        doUPIC5Control(6)
                                    }
                                }

                                // Idle images for this layout, matching the assignments made just
                                // before binding.
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power_off)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_decrease)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_increase)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_sleep)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_direction)
                                    }
                                }
                            }
                            else {
                                // Pressed images for this layout. btn3 is given
                                // upicbtn_temp_decrease_p here.
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power_p)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_decrease_p)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_decrease_p)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_p)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_increase_p)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_sleep_p)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer_p)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_direction_p)
                                    }
                                }
                            }

                            return@setOnTouchListener true
                        }
                    }
                }
                else {
                    // Without the flag, the AC layout shows power-off, function, three cold levels
                    // and three heat levels. Its listener uses the plain index mapping.
                    btn1.setImageResource(R.drawable.upicbtn_poweroff)
                    btn3.setImageResource(R.drawable.upicbtn_function)
                    btn4.setImageResource(R.drawable.upicbtn_cold_1)
                    btn5.setImageResource(R.drawable.upicbtn_cold_2)
                    btn6.setImageResource(R.drawable.upicbtn_cold_3)
                    btn7.setImageResource(R.drawable.upicbtn_heat_1)
                    btn8.setImageResource(R.drawable.upicbtn_heat_2)
                    btn9.setImageResource(R.drawable.upicbtn_heat_3)

                    btnArray.forEachIndexed { index, btn ->

                        btn.setOnTouchListener { view, motionEvent ->
                            if (motionEvent.action == MotionEvent.ACTION_UP) {
                                // Same rule as the other non-flag branches: btn1 and btn2 send 1,
                                // and btnN for N at least 3 sends N minus 1. For example, btn5
                                // (cold level 2) sends 4.
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    else -> {
                                        doUPIC5Control(index)
                                    }
                                }
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_poweroff)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_function)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_cold_1)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_cold_2)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_cold_3)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_heat_1)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_heat_2)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_heat_3)
                                    }
                                }
                            }
                            else {
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_poweroff_p)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_function_p)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_cold_1_p)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_cold_2_p)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_cold_3_p)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_heat_1_p)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_heat_2_p)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_heat_3_p)
                                    }
                                }
                            }

                            return@setOnTouchListener true
                        }
                    }
                }
            }
            'E' -> {
                // Fan layout with the flag set: power, eco, wind down and up, wind mode, timer
                // down and up, and wind direction.
                if (FlavorFactory.getFlavorInstance().isSecomUPIC) {
                    btn1.setImageResource(R.drawable.upicbtn_power)
                    btn3.setImageResource(R.drawable.upicbtn_e_c_o)
                    btn4.setImageResource(R.drawable.upicbtn_wind_decrease)
                    btn5.setImageResource(R.drawable.upicbtn_wind_mode)
                    btn6.setImageResource(R.drawable.upicbtn_wind_increase)
                    btn7.setImageResource(R.drawable.upicbtn_timer_decrease)
                    btn8.setImageResource(R.drawable.upicbtn_wind_direction)
                    btn9.setImageResource(R.drawable.upicbtn_timer_increase)

                    btnArray.forEachIndexed { index, btn ->

                        btn.setOnTouchListener { view, motionEvent ->
                            if (motionEvent.action == MotionEvent.ACTION_UP) {
                                // Fixed table for this fan layout. For example, btn3 (index 2)
                                // sends 7, btn6 (index 5) sends 2 and btn9 sends 4 through the
                                // else branch.
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    2 -> {
                                        doUPIC5Control(7)
                                    }
                                    3 -> {
                                        doUPIC5Control(3)
                                    }
                                    4 -> {
                                        doUPIC5Control(6)
                                    }
                                    5 -> {
                                        doUPIC5Control(2)
                                    }
                                    6 -> {
                                        doUPIC5Control(5)
                                    }
                                    7 -> {
                                        doUPIC5Control(8)
                                    }
                                    else -> {
                                        doUPIC5Control(4)
                                    }
                                }
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_e_c_o)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_decrease)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_mode)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_increase)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer_decrease)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_direction)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer_increase)
                                    }
                                }
                            }
                            else {
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power_p)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_e_c_o_p)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_decrease_p)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_mode_p)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_increase_p)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer_decrease_p)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_direction_p)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer_increase_p)
                                    }
                                }
                            }

                            return@setOnTouchListener true
                        }
                    }

                }
                else {
                    // Fan layout without the flag. It reuses the sleep, temperature, function,
                    // wind, wind direction and timer images.
                    btn1.setImageResource(R.drawable.upicbtn_power)
                    btn3.setImageResource(R.drawable.upicbtn_sleep)
                    btn4.setImageResource(R.drawable.upicbtn_temp_decrease)
                    btn5.setImageResource(R.drawable.upicbtn_function)
                    btn6.setImageResource(R.drawable.upicbtn_temp_increase)
                    btn7.setImageResource(R.drawable.upicbtn_wind_direction)
                    btn8.setImageResource(R.drawable.upicbtn_wind)
                    btn9.setImageResource(R.drawable.upicbtn_timer)
                    btnArray.forEachIndexed { index, btn ->
                        btn.setOnTouchListener { view, motionEvent ->
                            if (motionEvent.action == MotionEvent.ACTION_UP) {
                                // Plain mapping again: btn1 and btn2 send 1, and btn9 sends 8.
                                when (index) {
                                    0 -> {
                                        doUPIC5Control(1)
                                    }
                                    else -> {
                                        doUPIC5Control(index)
                                    }
                                }
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_sleep)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_decrease)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_function)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_increase)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_direction)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer)
                                    }
                                }
                            }
                            else {
                                when (view) {
                                    btn1 -> {
                                        btn.setImageResource(R.drawable.upicbtn_power_p)
                                    }
                                    btn3 -> {
                                        btn.setImageResource(R.drawable.upicbtn_sleep_p)
                                    }
                                    btn4 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_decrease_p)
                                    }
                                    btn5 -> {
                                        btn.setImageResource(R.drawable.upicbtn_function_p)
                                    }
                                    btn6 -> {
                                        btn.setImageResource(R.drawable.upicbtn_temp_increase_p)
                                    }
                                    btn7 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_direction_p)
                                    }
                                    btn8 -> {
                                        btn.setImageResource(R.drawable.upicbtn_wind_p)
                                    }
                                    else -> {
                                        btn.setImageResource(R.drawable.upicbtn_timer_p)
                                    }
                                }
                            }

                            return@setOnTouchListener true
                        }
                    }
                }
            }
            else -> {
                // do nothing
            }
        }

    }

    /**
     * Wires the five tabs to the first five type codes and selects the first tab. It is called
     * from the info response only after mDeviceNo has been checked to hold at least five
     * characters. Each call replaces the tabs' click listeners.
     */
    private fun updateApplianceTypeSegments() {

        val tab1 = mRoot.findViewById<ImageView>(R.id.tab1)
        val tab2 = mRoot.findViewById<ImageView>(R.id.tab2)
        val tab3 = mRoot.findViewById<ImageView>(R.id.tab3)
        val tab4 = mRoot.findViewById<ImageView>(R.id.tab4)
        val tab5 = mRoot.findViewById<ImageView>(R.id.tab5)

        // Tab order matches the character order of mDeviceNo and the order of mDeviceNames.
        val tabArray = arrayListOf(tab1, tab2, tab3, tab4, tab5)
        val applianceImage = mRoot.findViewById<ImageView>(R.id.appliance_image)

        val applianceType = mRoot.findViewById<TextView>(R.id.appliance_type)
        val name = mRoot.findViewById<TextView>(R.id.name)

        // Each character becomes one tab's type. For example, "ADCEB" makes tab 1 a TV, tab 2 an
        // AC, tab 3 audio, tab 4 a fan and tab 5 a box. Characters beyond the fifth are never
        // read.
        val typeArray = mDeviceNo.toList()


        tabArray.forEachIndexed { index, tab ->

            tab.setOnClickListener {

                // The inner index shadows the outer one and walks all five tabs. This reset needs
                // typeArray to hold five entries, which the caller's length check ensures.
                tabArray.forEachIndexed { index, deviceTab ->
                    deviceTab.isSelected = false
                    // Every tab first returns to its unselected image, so exactly one tab shows
                    // the on image after the click.
                    deviceTab.setImageResource(tabImageResource(typeArray[index]))
                }

                tab.isSelected = true

                // Always true under the caller's length check. It sets the clicked tab's on image,
                // the large appliance image, the type label and the default name, then rebinds the
                // nine buttons.
                if (index < typeArray.size) {
                    tab.setImageResource(clickedTabImageResource(typeArray[index]))
                    applianceImage.setImageResource(applianceImageResource(typeArray[index]))
                    applianceType.text = typeString(typeArray[index])
                    // Default label, for example the appliance string followed by " 3" for the
                    // third tab. The custom-name step below may overwrite it.
                    name.text = getString(R.string.v2_ha_upic_appliance) + " ${index + 1}"
                    // Rebinds the buttons before mCurrentSelectedSegment changes below. This order
                    // is harmless because the new listeners read the field only when a button is
                    // released.
                    this.updateButtonsByType(typeArray[index])
                }

                // Names arrive in a separate list that may be shorter than five. A missing or
                // empty entry leaves the default label. For example, names ["", "Lounge"] rename
                // only tab 2.
                if (index < mDeviceNames.size) {
                    if (mDeviceNames[index] != "") {
                        name.text = mDeviceNames[index]
                    }
                }



                // Converts to the one-based number sent as deviceIndex. Clicking tab 3 stores 3,
                // and every later control request carries 3 until another tab is chosen.
                mCurrentSelectedSegment = index + 1
            }

        }

        // Selects the first tab as soon as the data is ready, so labels and buttons are set up
        // without a user tap. Without this call, no button would respond until a tab was clicked.
        tab1.performClick()
    }

    /**
     * Maps a type code to its label. 'E' and any unknown character both get the fan label.
     */
    internal fun typeString(tabType: Char): String {
        var typeString = ""
        when (tabType) {
            'A' -> typeString = getString(R.string.v2_de_upic_tv)
            'B' -> typeString = getString(R.string.v2_de_upic_box)
            'C' -> typeString = getString(R.string.v2_de_upic_audio)
            'D' -> typeString = getString(R.string.v2_de_upic_ac)
            else -> typeString = getString(R.string.v2_de_upic_fan)
        }

        return  typeString
    }

    /**
     * Asks the server for the device's appliance list, identified by area, zone and device_sid.
     * The result is handled by UPIC5ResponseListener.
     */
    private fun doGetUPIC5Info() {
        // mDevice is a mutable property, so this check does not smart-cast it, and each access
        // below uses !!.
        if (mDevice != null) {

            val params = JSONObject()
            try {
                params.put("area", mDevice!!.getArea())
                params.put("zone", mDevice!!.getZone())
                params.put("device_sid", mDevice!!.getSid())
            }
            catch (e: JSONException) {
                // A failure while building params is only logged. The request still goes out with
                // whatever keys were added before the exception.
                Helper.logExecptionStackTrace(e)
            }

            // Passes true for the progress-dialog flag to both listeners. The error listener is
            // given the command name, matching its constructor.
            sendRESTCommand(
                HomePortalCommands.DEVICE_UPIC5_ITEM,
                GlobalInfo.sToken,
                params,
                UPIC5ResponseListener(this, true),
                UPIC5ErrorListener(
                    this,
                    true,
                    HomePortalCommands.DEVICE_UPIC5_ITEM
                ),
                true,
                null
            )
        }

    }

    /**
     * Parses the info response into mDeviceNo and mDeviceNames, then builds the tabs when enough
     * type codes arrived. Any parsing exception inside the try is logged and leaves the tabs
     * unbuilt.
     */
    private class UPIC5ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Nothing is parsed unless this check passes.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // Android's JSONObject.getJSONObject throws when "data" is absent and never
                // returns null, so the let below always runs when this line succeeds.
                val upicInfo = responseJsonObject.getJSONObject("data")

                upicInfo?.let {

                    try {

                        // "equipment_templates" is preferred over "deviceNo". If neither key
                        // exists, mDeviceNo keeps its earlier value, which is empty on first load,
                        // and the length check below then skips the tabs.
                        if (it.has("equipment_templates")) {
                            (referencedFragment as UPICDetailFragment).mDeviceNo = it.getString("equipment_templates") ?: ""
                        }
                        else if (it.has("deviceNo")) {
                            (referencedFragment as UPICDetailFragment).mDeviceNo = it.getString("deviceNo") ?: ""
                        }

                        // getJSONArray throws when "customizeName" is missing. The catch then logs
                        // the error after mDeviceNo has already been stored, but before the names
                        // are cleared and the tabs are built.
                        val customizeName = it.getJSONArray("customizeName")

                        (referencedFragment as UPICDetailFragment).mDeviceNames.clear()
                        // The old names are cleared first, so a reload never appends to them.
                        customizeName?.let {
                            // For an empty array, the range 0..-1 runs no iterations, and every
                            // tab keeps its default name. A non-string element makes the cast
                            // throw, which the catch below logs.
                            for (index in 0..it.length() - 1) {
                                referencedFragment.mDeviceNames.add(
                                    it[index] as String
                                )
                            }
                        }

                        // The tabs are only built for a resolved device, since their buttons send
                        // commands through mDevice.
                        if (referencedFragment.mDevice != null) {
                            // Five is the number of tabs, and updateApplianceTypeSegments reads
                            // typeArray at positions 0 to 4 for every click. A shorter string
                            // leaves the screen without tabs or working buttons.
                            if (referencedFragment.mDeviceNo.length >= 5) {
                                referencedFragment.updateApplianceTypeSegments()
                            }
                        }

                    }
                    catch (e: Exception) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            }
        }
    }

    /**
     * Handles network errors from the info request. It only reacts to a timeout whose toString is
     * exactly the TimeoutError class name, which holds when the error carries no message; any
     * other error gets no dialog from this method.
     */
    class UPIC5ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
        VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Throwable.toString gives the bare class name only when there is no message. A
            // timeout with a message appends it after a colon and so does not match.
            val errorMessage = volleyError.toString()

            if (errorMessage == "com.android.volley.TimeoutError") {

                // context!! requires the fragment to still be attached when the error arrives.
                val builder = AlertDialog.Builder(referencedFragment.context!!)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(
                    R.string.v2_ok
                ) { _, _ ->
                }

                // Both the OK button and cancel only dismiss the dialog; neither retries the
                // request.
                builder.setOnCancelListener { _ ->
                }

                val dialog = builder.create()
                // The dialog can be closed with the back button or by tapping outside it.
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                // The dialog is added to the fragment's mDialogs list before it is shown.
                referencedFragment.mDialogs.add(dialog)

                dialog.show()
            }
        }
    }

    /**
     * Sends one control number for the selected tab. It is called only from the button touch
     * listeners, on ACTION_UP, with values from their mapping tables. It does nothing while
     * mDevice is null.
     */
    internal fun doUPIC5Control(control: Int) {
        if (mDevice != null) {

            val params = JSONObject()
            try {
                params.put("area", mDevice!!.getArea())
                params.put("zone", mDevice!!.getZone())
                params.put("device_sid", mDevice!!.getSid())
                // One-based tab number from the latest tab click. Because it is read at send time,
                // a control number always goes to the tab selected when the button is released.
                params.put("deviceIndex", mCurrentSelectedSegment)
                // Control numbers seen in the mapping tables run from 1 to 8.
                params.put("controlNo", control)
            }
            catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Each release sends its own request; repeated taps are not merged.
            sendRESTCommand(
                HomePortalCommands.DEVICE_UPIC5_CONTROL,
                GlobalInfo.sToken,
                params,
                UPIC5ControlResponseListener(this, true),
                UPIC5ControlErrorListener(
                    this,
                    true,
                    HomePortalCommands.DEVICE_UPIC5_CONTROL
                ),
                true,
                null
            )
        }
    }

    /**
     * The check's result is discarded. Success changes nothing on screen, and a pressed button's
     * image is restored locally on ACTION_UP, not from this response.
     */
    private class UPIC5ControlResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * Same timeout-only dialog as UPIC5ErrorListener, but tied to the control command name, so a
     * timed-out button press is reported the same way as a timed-out load.
     */
    class UPIC5ControlErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
        VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val errorMessage = volleyError.toString()

            if (errorMessage == "com.android.volley.TimeoutError") {

                val builder = AlertDialog.Builder(referencedFragment.context!!)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(
                    R.string.v2_ok
                ) { _, _ ->
                }

                builder.setOnCancelListener { _ ->
                }

                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                referencedFragment.mDialogs.add(dialog)

                dialog.show()
            }
        }
    }

    /**
     * Large picture shown above the buttons for the selected tab. Every code other than 'A' to 'D'
     * gets the fan picture, matching typeString.
     */
    internal fun applianceImageResource(tabType: Char): Int {
        var image = R.drawable.upic_fan
        when (tabType) {
            'A' -> image = R.drawable.upic_tv
            'B' -> image = R.drawable.upic_setupbox
            'C' -> image = R.drawable.upic_audio
            'D' -> image = R.drawable.upic_ac
            else -> image = R.drawable.upic_fan
        }

        return image
    }

    /**
     * Image for the selected tab. It uses the same code mapping as tabImageResource, so a tab's on
     * and off images always show the same appliance.
     */
    internal fun clickedTabImageResource(tabType: Char): Int {
        var image = R.drawable.upic_tab_fan_on
        when (tabType) {
            'A' -> image = R.drawable.upic_tab_tv_on
            'B' -> image = R.drawable.upic_tab_setupbox_on
            'C' -> image = R.drawable.upic_tab_audio_on
            'D' -> image = R.drawable.upic_tab_ac_on
            else -> image = R.drawable.upic_tab_fan_on
        }

        return image
    }

    /**
     * Image for an unselected tab, applied to all five tabs on every click before the clicked one
     * switches to its on image.
     */
    internal fun tabImageResource(tabType: Char): Int {
        var image = R.drawable.upic_tab_fan
        when (tabType) {
            'A' -> image = R.drawable.upic_tab_tv
            'B' -> image = R.drawable.upic_tab_setupbox
            'C' -> image = R.drawable.upic_tab_audio
            'D' -> image = R.drawable.upic_tab_ac
            else -> image = R.drawable.upic_tab_fan
        }

        return image
    }

    companion object {
        /**
         * Bundle key shared by newInstance, which writes the device ID, and onCreateView, which
         * reads it back.
         */
        private const val ARG_DEVICE_ID = "deviceID"
        /**
         * The ID is stored in a field and in the arguments Bundle, so a recreated instance reads
         * it again in onCreateView.
         */
        fun newInstance(deviceID: String): UPICDetailFragment {
            var upicDetailFragment = UPICDetailFragment()
            upicDetailFragment.mDeviceID = deviceID
            upicDetailFragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            return  upicDetailFragment
        }
    }
}
