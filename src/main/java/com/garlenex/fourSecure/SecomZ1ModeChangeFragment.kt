/*
 * Shows arm, disarm and home buttons for one alarm panel area at a time, and sends a mode change
 * with a pincode to the server. On resume it asks PanelCenter for panel data through
 * PanelStatusListener; that listener then asks DevicesCenter for devices, whose success runs
 * updateAreaUIByLearned to build the area tabs and draw the selected area's mode from
 * panel.mAreaModes. Tapping a mode button either sends a stored per-area fingerprint pincode or
 * opens one of two keypad dialogs chosen by the flavor, and every path ends in doVerifyingPincode,
 * which posts area, mode and pincode and redraws the buttons on success. mCurrentAreaShown, mMode
 * and mAreas are the shared state: onResume clears mAreas so the tab row is rebuilt once fresh
 * device data arrives, and the same status listener is registered with the websocket receiver only
 * between onResume and onPause.
 */
package com.garlenex.fourSecure

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.homeTab.ModeChangeFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

/**
 * mDialogs, mPanelStatusListener, mDevicesCenterListener and sendRESTCommand are not declared
 * here, so they come from the superclass chain.
 */
class SecomZ1ModeChangeFragment : PollingCommandFragment() {

    /**
     * While true, updateModeUI returns without drawing. The field is public; within this class
     * only afterLoading writes it, setting it back to false and redrawing from mMode.
     */
    var bLoading: Boolean = false

    private var mDisarmButton: ImageView? = null
    private var mArmButton: ImageView? = null
    private var mHomeButton: ImageView? = null
    /**
     * Points at whichever of the three buttons matches the shown area's mode. The click handler
     * reads it to decide whether an arm-to-home change needs the flavor check.
     */
    private var mCurrentModeButton: ImageView? = null
    private var mArea1Textview: TextView? = null
    private var mArea2Textview: TextView? = null
    private var mArea3Textview: TextView? = null
    private var mArea4Textview: TextView? = null
    private var mArea5Textview: TextView? = null
    private var mAreasBlock: LinearLayout? = null

    var m_HomeFragment: CommandFragment? = null

    /**
     * One-based area number. The stored pincode map and the fingerprint flag are keyed by this
     * value minus one, so area 2 uses key "1".
     */
    var mCurrentAreaShown = 1
    /**
     * Visible area tabs in display order. While it is empty, the next updateAreaUIByLearned
     * rebuilds the tab row; once it is filled, later calls only redraw the mode.
     */
    private var mAreas = ArrayList<AreaTextview>()
    /**
     * Each getBioAreaPincode call overwrites this flag for the area currently shown, so callers
     * read it right after that call.
     */
    private var mBioActived = false

    /**
     * These values are only used to build the default tab labels below.
     */
    private val AREA1 = "1"
    private val AREA2 = "2"
    private val AREA3 = "3"
    private val AREA4 = "4"
    private val AREA5 = "5"

    /**
     * Mode of the last request made by doVerifyingPincode, kept so afterLoading can redraw the
     * buttons without looking the mode up again.
     */
    private var mMode = ""
    /**
     * Each listener gets the one-based area number whenever the selected tab changes, including
     * the initial selection made after a rebuild.
     */
    private var mAreaChangedListeners: ArrayList<ModeChangeFragment.AreaChangedListener> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home_mode_change_secom, container, false)

        // Find component in view
        mAreasBlock = view.findViewById<View>(R.id.areas) as LinearLayout
        mDisarmButton = view.findViewById<View>(R.id.center_button) as ImageView
        mArmButton = view.findViewById<View>(R.id.right_button) as ImageView
        mHomeButton = view.findViewById<View>(R.id.left_button) as ImageView
        // Defaults to disarm until panel data selects the real mode through updateModeButtons.
        mCurrentModeButton = mDisarmButton

        // The casts are nullable, so an id missing from the layout leaves the field null, and the
        // ?. assignments below skip it instead of throwing.
        mArea1Textview = view.findViewById<View>(R.id.area1_text_view) as TextView?
        mArea2Textview = view.findViewById<View>(R.id.area2_text_view) as TextView?
        mArea3Textview = view.findViewById<View>(R.id.area3_text_view) as TextView?
        mArea4Textview = view.findViewById<View>(R.id.area4_text_view) as TextView?
        mArea5Textview = view.findViewById<View>(R.id.area5_text_view) as TextView?

        mAreasBlock = view.findViewById<View>(R.id.areas) as LinearLayout

        // Set default area name
        val areaName1 = resources.getString(R.string.v2_area) + " " + AREA1
        // Each label is the localized area word, a space, and the number; area 3 becomes the
        // v2_area string followed by " 3".
        val areaName2 = resources.getString(R.string.v2_area) + " " + AREA2
        val areaName3 = resources.getString(R.string.v2_area) + " " + AREA3
        val areaName4 = resources.getString(R.string.v2_area) + " " + AREA4
        val areaName5 = resources.getString(R.string.v2_area) + " " + AREA5

        mArea1Textview?.text = areaName1
        LogUtils.d("climax.4secure", "mArea1Textview = " + areaName1)
        mArea2Textview?.text = areaName2
        mArea3Textview?.text = areaName3
        mArea4Textview?.text = areaName4
        mArea5Textview?.text = areaName5

        // Set button event
        val modeButtons = arrayOf(mDisarmButton!!, mArmButton!!, mHomeButton!!)
        // All three buttons share the same handler logic; the clicked view v tells which mode is
        // being requested.
        for (modeButton in modeButtons) {
            modeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Changing straight from arm to home is blocked when the flavor forbids it. A
                    // message dialog is shown and the handler returns before any pincode is asked
                    // for or sent.
                    if (mCurrentModeButton === mArmButton && v === mHomeButton) {
                        if (!FlavorFactory.getFlavorInstance().isAllowArmToHome) {
                            val builder = AlertDialog.Builder(context)
                            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed)
                            val alert = builder.create()
                            alert.setCancelable(true)
                            alert.setCanceledOnTouchOutside(true)
                            mDialogs.add(alert)
                            alert.show()
                            return
                        }
                    }
                    // Use the stored pincode of the area when logged in by fingerprint
                    if (GlobalInfo.sIsFingerprintLogin) {
                        // This call also refreshes mBioActived for the current area, which the
                        // check below depends on.
                        val bioPincodeHashMap = getBioAreaPincode()
                        // The map keys are zero-based strings, so area 1 looks up "0".
                        val bioPincode = bioPincodeHashMap[mCurrentAreaShown.minus(1).toString()]
                        if (bioPincode != "" && bioPincode != null) {
                            // The stored pincode is sent without showing a keypad only when it is
                            // non-empty and the fingerprint flag for this area is on; in every
                            // other case the code falls through to the keypad.
                            if (mBioActived) {
                                doVerifyingPincode(mCurrentAreaShown.toString(), v, bioPincode)
                                return
                            }
                        }
                    }
                    // Opens the keypad, which later calls doVerifyingPincode with the typed code.
                    showPinCodeUI(v)
                }
            })
        }

        // Created here so onResume can both request panel data with it and register it for
        // websocket pushes.
        mPanelStatusListener = PanelStatusListener(this@SecomZ1ModeChangeFragment)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Clearing mAreas here makes the device-data callback rebuild the tab row from current
        // data.
        resetAreaTextAppearance()
        if (mPanelStatusListener != null) {
            // On success, the listener chains into a devices request and then into
            // updateAreaUIByLearned.
            PanelCenter.getInstace().requestDataUpdate(null, this,
                    mPanelStatusListener!!, true)
        }

        // The "MODE_CHANGE" key and the class name form the registration identity; onPause must
        // pass the same pair to remove it.
        WebsocketReceiver.getInstance()
                .setOnDataChangeListener("MODE_CHANGE",
                        this@SecomZ1ModeChangeFragment::class.java.toString(),
                        mPanelStatusListener)
    }

    /**
     * Uses the same key and class name string as onResume, so pushes stop reaching this fragment
     * while it is paused.
     */
    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance()
                .removeOnDataChangeListener("MODE_CHANGE",
                        this@SecomZ1ModeChangeFragment::class.java.toString())
    }

    /**
     * Gives every child of the tab row an unselected background before clearing mAreas. With five
     * children, count is 4: children 0 and 4 get the left selector and children 1 to 3 get the
     * center selector. The rebuild in updateAreaUIByLearned later overrides the last visible tab.
     */
    fun resetAreaTextAppearance() {
        // count is the last child index; with no children it is -1 and the loop is skipped.
        val count = mAreasBlock!!.childCount - 1
        if (count >= 0) {
            for (i in 0..count) {
                val modeTextview = mAreasBlock!!.getChildAt(i)
                if (i == 0) {
                    modeTextview.background = ActivityCompat.getDrawable(context,
                            R.drawable.selector_home_area_button_left)
                    modeTextview.isSelected = false
                } else if (i == count) {
                    modeTextview.background = ActivityCompat.getDrawable(context,
                            R.drawable.selector_home_area_button_left)
                    modeTextview.isSelected = false
                } else {
                    modeTextview.background = ActivityCompat.getDrawable(context,
                            R.drawable.selector_home_area_button_center)
                    modeTextview.isSelected = false
                }
            }
        }
        mAreas.clear()
    }

    /**
     * Duplicates are compared with contains, that is by equals, so registering the same listener
     * twice keeps a single entry.
     */
    fun addOnAreaChangedListener(listener: ModeChangeFragment.AreaChangedListener) {
        if (!mAreaChangedListeners.contains(listener)) {
            mAreaChangedListeners.add(listener)
        }
    }

    fun removeAllOnAreaChangedListener() {
        mAreaChangedListeners.clear()
    }

    /**
     * Builds the tabs only while mAreas is empty, using the panel's area count and the areas that
     * have devices, then always redraws the mode for the selected area.
     */
    internal fun updateAreaUIByLearned() {
        val panel = PanelCenter.getInstace().panel
        val devicesCenter = DevicesCenter.getInstace()
        if (mAreas.isEmpty()) {
            val numberOfArrears = panel.mNumberOfAreas
            val childCount = mAreasBlock!!.childCount
            // The panel's area count must be between 1 and the number of tab views. Otherwise the
            // row is left as it is, mAreas stays empty, and only updateModeUI runs below.
            if (numberOfArrears in 1..childCount) {
                for (i in 0..numberOfArrears.minus(1)) {
                    val textView = mAreasBlock!!.getChildAt(i)
                    // Area i+1 gets a visible tab only when DevicesCenter reports devices for it.
                    // With 3 areas where only area 2 has devices, mAreas ends up holding just area
                    // 2.
                    val devices = devicesCenter.getDevicesByArea((i + 1).toString())
                    if (!devices.isEmpty()) {
                        textView.visibility = View.VISIBLE
                        mAreas.add(AreaTextview(i + 1, textView as TextView))
                    } else {
                        textView.visibility = View.GONE
                    }
                }
                // The last tab gets its end shape. A single visible tab uses the only-one
                // background. With none, area 1 is forced visible so there is always a tab to
                // select. With several, the last one gets the right-hand background.
                if (mAreas.size == 1) {
                    val lastTextView = mAreas[mAreas.size - 1].mTextview
                    lastTextView.background = ActivityCompat.getDrawable(context,
                            R.drawable.selector_home_area_button_only_one)
                } else if (mAreas.size == 0) {
                    val textView = mAreasBlock!!.getChildAt(0)
                    textView.visibility = View.VISIBLE
                    mAreas.add(AreaTextview(1, textView as TextView))
                    val lastTextView = mAreas[0].mTextview
                    lastTextView.background = ActivityCompat.getDrawable(context,
                            R.drawable.selector_home_area_button_only_one)
                } else {
                    val lastTextView = mAreas[mAreas.size - 1].mTextview
                    lastTextView.background = ActivityCompat.getDrawable(context,
                            R.drawable.selector_home_area_button_right)
                }

                // Each tab captures its own index. A click deselects all tabs, selects this one,
                // switches mCurrentAreaShown, redraws the mode and notifies the listeners.
                for (selfIndex in 0 until mAreas.size) {
                    mAreas[selfIndex].mTextview.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            for (i in 0 until mAreas.size) {
                                mAreas[i].mTextview.isSelected = false
                            }
                            mAreas[selfIndex].mTextview.isSelected = true
                            mCurrentAreaShown = mAreas[selfIndex].mArea
                            updateModeUI()
                            for (listener in mAreaChangedListeners) {
                                listener.onAreaChanged(mCurrentAreaShown)
                            }
                        }

                    })
                }
                // The first visible area becomes the initial selection; indexOf on the first
                // element gives 0, so selfIndex is 0 here.
                val first = mAreas.first()
                var selfIndex = mAreas.indexOf(first)
                mCurrentAreaShown = mAreas.first().mArea
                mAreas[selfIndex].mTextview.isSelected = true // update UI
                for (listener in mAreaChangedListeners) {
                    listener.onAreaChanged(mAreas[selfIndex].mArea)
                }
            }
        }
        // Runs whether or not the tabs were rebuilt, so panel updates always refresh the buttons.
        updateModeUI()
    }

    fun getCurrentAreaShown(): Int {
        return mCurrentAreaShown
    }

    /**
     * Finds the panel's mode entry for the shown area and redraws from it. If no entry matches the
     * area number, nothing changes.
     */
    private fun updateModeUI() {
        if (bLoading) return
        val panel = PanelCenter.getInstace().panel
        // Check mode
        panel.mAreaModes.firstOrNull {
            it.mArea == mCurrentAreaShown.toString()
        }?.apply {
            // Inside apply the matched entry is the innermost receiver, so these names are looked
            // up on that entry before on the fragment.
            updateModeButtons(mMode, mBurglar)
        }
    }

    /**
     * Only the three known modes move mCurrentModeButton or change images; any other string leaves
     * both untouched. burglar swaps the active arm or home image for the red variant, while disarm
     * draws all three buttons off either way. For example, ARM with burglar true shows the red arm
     * image and the other two off.
     */
    private fun updateModeButtons(mode: String, burglar: Boolean = false) {
        when (mode) {
            Panel.DISARM -> mCurrentModeButton = mDisarmButton
            Panel.ARM -> mCurrentModeButton = mArmButton
            Panel.HOME -> mCurrentModeButton = mHomeButton
        }
        if (burglar) {
            if (mode == Panel.DISARM) {
                mDisarmButton!!.setImageResource(R.drawable.mode_disarm_off)
                mArmButton!!.setImageResource(R.drawable.mode_arm_off)
                mHomeButton!!.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.ARM) {
                mDisarmButton!!.setImageResource(R.drawable.mode_disarm_off)
                mArmButton!!.setImageResource(R.drawable.mode_arm_red)
                mHomeButton!!.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.HOME) {
                mDisarmButton!!.setImageResource(R.drawable.mode_disarm_off)
                mArmButton!!.setImageResource(R.drawable.mode_arm_off)
                mHomeButton!!.setImageResource(R.drawable.mode_home_red)
            }
        } else {
            if (mode == Panel.DISARM) {
                mDisarmButton!!.setImageResource(R.drawable.mode_disarm_off)
                mArmButton!!.setImageResource(R.drawable.mode_arm_off)
                mHomeButton!!.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.ARM) {
                mDisarmButton!!.setImageResource(R.drawable.mode_disarm_off)
                mArmButton!!.setImageResource(R.drawable.mode_arm_on)
                mHomeButton!!.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.HOME) {
                mDisarmButton!!.setImageResource(R.drawable.mode_disarm_off)
                mArmButton!!.setImageResource(R.drawable.mode_arm_off)
                mHomeButton!!.setImageResource(R.drawable.mode_home_on)
            }
        }
    }

    /**
     * The flavor's layout id picks the dialog style. A layout other than these two leaves dialog
     * null, so nothing is shown and no request is sent.
     */
    private fun showPinCodeUI(modeButton: View) {
        val pinCodeLayoutId = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID()
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(pinCodeLayoutId, null)

        var dialog: Dialog? = null
        when (pinCodeLayoutId) {
            R.layout.fragment_pin_code -> {
                // Fixed four-digit keypad inside a standard alert dialog.
                val alertBuilder = AlertDialog.Builder(context)
                alertBuilder.setView(view)
                dialog = alertBuilder.create()
                initPinCodeUI(view, dialog, modeButton)
            }
            R.layout.fragment_pin_code_2 -> {
                // Full-screen translucent dialog for the variable-length keypad with an OK button.
                dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.setContentView(view)
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                initPinCodeUI2(view, dialog, modeButton)
            }
        }
        if (dialog != null) {
            // Back dismisses the dialog, but taps outside do not. Adding it to mDialogs keeps it
            // tracked by the superclass.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            mDialogs.add(dialog)
            dialog.show()
        }
    }

    /**
     * Four-digit keypad in which each filled bullet marks one entered digit. The code is sent on
     * its own as soon as the fourth digit arrives, with no OK step.
     */
    private fun initPinCodeUI(root: View, dialog: Dialog, modeButton: View) {
        // Init UI
        val bullet1 = root.findViewById<View>(R.id.bullet1) as ImageView
        val bullet2 = root.findViewById<View>(R.id.bullet2) as ImageView
        val bullet3 = root.findViewById<View>(R.id.bullet3) as ImageView
        val bullet4 = root.findViewById<View>(R.id.bullet4) as ImageView
        val bullets = arrayOf(bullet1, bullet2, bullet3, bullet4)

        val button1 = root.findViewById<View>(R.id.button1) as TextView
        val button2 = root.findViewById<View>(R.id.button2) as TextView
        val button3 = root.findViewById<View>(R.id.button3) as TextView
        val button4 = root.findViewById<View>(R.id.button4) as TextView
        val button5 = root.findViewById<View>(R.id.button5) as TextView
        val button6 = root.findViewById<View>(R.id.button6) as TextView
        val button7 = root.findViewById<View>(R.id.button7) as TextView
        val button8 = root.findViewById<View>(R.id.button8) as TextView
        val button9 = root.findViewById<View>(R.id.button9) as TextView
        val button0 = root.findViewById<View>(R.id.button0) as TextView
        val buttonC = root.findViewById<View>(R.id.buttonC) as TextView
        val buttonB = root.findViewById<View>(R.id.buttonB) as ImageView

        val listener = object : View.OnClickListener {
            var code = ""
            // Bullet for the next digit. The code starts empty, so this begins at bullets[0].
            private var currentBullet = bullets[code.length]

            override fun onClick(v: View) {
                if (v === button1) {
                    // Once four digits are stored, further digit presses do not change the code.
                    if (code.length < bullets.size) {
                        code += "1"
                    }
                } else if (v === button2) {
                    if (code.length < bullets.size) {
                        code += "2"
                    }
                } else if (v === button3) {
                    if (code.length < bullets.size) {
                        code += "3"
                    }
                } else if (v === button4) {
                    if (code.length < bullets.size) {
                        code += "4"
                    }
                } else if (v === button5) {
                    if (code.length < bullets.size) {
                        code += "5"
                    }
                } else if (v === button6) {
                    if (code.length < bullets.size) {
                        code += "6"
                    }
                } else if (v === button7) {
                    if (code.length < bullets.size) {
                        code += "7"
                    }
                } else if (v === button8) {
                    if (code.length < bullets.size) {
                        code += "8"
                    }
                } else if (v === button9) {
                    if (code.length < bullets.size) {
                        code += "9"
                    }
                } else if (v === button0) {
                    if (code.length < bullets.size) {
                        code += "0"
                    }
                } else if (v === buttonC) {
                    // Cancel only closes the dialog; nothing is sent.
                    dialog.dismiss()
                } else if (v === buttonB) {
                    // Backspace empties the last filled bullet and points currentBullet back at
                    // it, so the next digit refills that same slot.
                    if (code.length > 0) {
                        currentBullet = bullets[code.length - 1]
                        code = code.substring(0, code.length - 1)
                        currentBullet.setImageResource(R.drawable.pw_input)
                    }
                }

                // Update textView
                if (code.length <= 4 && v !== buttonC && v !== buttonB) {
                    // After a digit key, the current bullet is marked filled and the pointer moves
                    // on, except after the fourth digit, when there is no next slot.
                    currentBullet.setImageResource(R.drawable.pw_inputted)

                    if (code.length < bullets.size) {
                        currentBullet = bullets[code.length]
                    }
                }

                if (code.length == bullets.size) {
                    // The send is scheduled rather than done inline, so this click finishes first.
                    // run cancels the timer, which ends its thread, then hops to the UI thread. If
                    // the fragment has lost its activity, nothing is dismissed or sent.
                    val timer = Timer(false)
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            val activity = activity
                            if (activity != null) {
                                activity.runOnUiThread {
                                    dialog.dismiss()
                                    // Uses the area shown at send time and the button that opened
                                    // the keypad.
                                    doVerifyingPincode(mCurrentAreaShown.toString(), modeButton, code)
                                }
                            }
                        }
                    }, 1)
                }

            }
        }

        // One listener serves all keys and tells them apart by identity.
        val buttons: List<View> = listOf(button1, button2, button3, button4, button5, button6,
                button7, button8, button9, button0, buttonC, buttonB)
        for (button in buttons) {
            button.setOnClickListener(listener)
        }
    }


    /**
     * Keypad whose length ranges from four digits up to the flavor's pincodeDigits; the code is
     * sent only when OK is pressed with a valid length. For example, if pincodeDigits were 6,
     * codes of 4 to 6 digits would be accepted and 3 digits would leave OK disabled.
     */
    private fun initPinCodeUI2(root: View, dialog: Dialog, modeButton: View) {
        val pinCodeEditText = root.findViewById<EditText>(R.id.pin_code_edit_text)
        // Keeps the system keyboard from opening, so digits only come from these keys.
        pinCodeEditText.showSoftInputOnFocus = false
        val clearImageView = root.findViewById<ImageView>(R.id.pin_code_clear_image_view)
        val button1 = root.findViewById<TextView>(R.id.button1)
        val button2 = root.findViewById<TextView>(R.id.button2)
        val button3 = root.findViewById<TextView>(R.id.button3)
        val button4 = root.findViewById<TextView>(R.id.button4)
        val button5 = root.findViewById<TextView>(R.id.button5)
        val button6 = root.findViewById<TextView>(R.id.button6)
        val button7 = root.findViewById<TextView>(R.id.button7)
        val button8 = root.findViewById<TextView>(R.id.button8)
        val button9 = root.findViewById<TextView>(R.id.button9)
        val button0 = root.findViewById<TextView>(R.id.button0)
        val buttonC = root.findViewById<TextView>(R.id.buttonC)
        val buttonB = root.findViewById<TextView>(R.id.buttonB) // OK
        // OK stays disabled until the code reaches the minimum length.
        buttonB.isEnabled = false

        val listener = object : View.OnClickListener {
            var code = ""
            val pinCodeDigitsMin = 4
            val pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits()

            override fun onClick(v: View) {
                if (v === button1) {
                    if (code.length < pinCodeDigits) {
                        code += "1"
                    }
                } else if (v === button2) {
                    if (code.length < pinCodeDigits) {
                        code += "2"
                    }
                } else if (v === button3) {
                    if (code.length < pinCodeDigits) {
                        code += "3"
                    }
                } else if (v === button4) {
                    if (code.length < pinCodeDigits) {
                        code += "4"
                    }
                } else if (v === button5) {
                    if (code.length < pinCodeDigits) {
                        code += "5"
                    }
                } else if (v === button6) {
                    if (code.length < pinCodeDigits) {
                        code += "6"
                    }
                } else if (v === button7) {
                    if (code.length < pinCodeDigits) {
                        code += "7"
                    }
                } else if (v === button8) {
                    if (code.length < pinCodeDigits) {
                        code += "8"
                    }
                } else if (v === button9) {
                    if (code.length < pinCodeDigits) {
                        code += "9"
                    }
                } else if (v === button0) {
                    if (code.length < pinCodeDigits) {
                        code += "0"
                    }
                } else if (v === buttonC) {
                    // Cancel only closes the dialog; nothing is sent.
                    dialog.dismiss()
                } else if (v === buttonB) {
                    if (code.length in pinCodeDigitsMin..pinCodeDigits) {
                        // Same deferred dismiss-and-send as in the four-digit keypad; it is
                        // skipped if OK is somehow pressed with an invalid length.
                        val timer = Timer(false)
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                timer.cancel()
                                val activity = activity
                                if (activity != null) {
                                    activity
                                            .runOnUiThread {
                                                dialog.dismiss()
                                                doVerifyingPincode(mCurrentAreaShown.toString(), modeButton, code)
                                            }
                                }
                            }
                        }, 1)
                    }
                } else if (v === clearImageView) {
                    // Clearing empties the field and the code and disables OK again.
                    pinCodeEditText.text.clear()
                    code = ""
                    buttonB.isEnabled = false
                }

                // Update textView
                if (v !== buttonC && v !== buttonB) {
                    // The field mirrors the code after digit and clear presses; it is not edited
                    // directly.
                    pinCodeEditText.setText(code)
                }

                // Enable OK once the code length is valid
                if (code.length in pinCodeDigitsMin..pinCodeDigits) {
                    // This keypad has no backspace, so a valid length stays valid until clear, and
                    // nothing else turns OK off.
                    buttonB.isEnabled = true
                }
            }
        }

        val buttons: List<View> = listOf(button1, button2, button3, button4, button5, button6,
                button7, button8, button9, button0, buttonC, buttonB, clearImageView)
        for (button in buttons) {
            button.setOnClickListener(listener)
        }
    }

    /**
     * Reads fingerprint pincode data from the preferences file named by
     * SHARED_PREF_KEY_LAST_GCM_ID. The fingerprint-binding user is decrypted, falling back to an
     * empty string when decryption gives null. Keys are that user plus GlobalInfo.sMacID, so user
     * "u" with id "M" stores the map under "uM", and area 2's flag under "uM1".
     */
    private fun getBioAreaPincode(): HashMap<String, String> {
        val sharedPref = requireActivity()
                .getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID,
                        Context.MODE_PRIVATE)

        val shareHelper = SharedPreferencesHelper(context)
        val username = shareHelper.getFingerprintBindingUser("").decryptedWithAES128() ?: ""
        // Side effect: sets mBioActived for mCurrentAreaShown, defaulting to false when no flag is
        // stored.
        mBioActived = sharedPref.getBoolean(username + GlobalInfo.sMacID +
                mCurrentAreaShown.minus(1).toString(), false)

        val pinCodeJson = sharedPref
                .getString(username + GlobalInfo.sMacID, "")
        val type = object : TypeToken<HashMap<String, String>>() {

        }.type
        var pinCodeHashMap = hashMapOf<String, String>()
        // An empty stored string yields an empty map; otherwise the JSON object is parsed into
        // zero-based area keys mapped to pincodes.
        if (pinCodeJson != "") {
            pinCodeHashMap = Gson().fromJson<HashMap<String, String>>(pinCodeJson, type)
        }
        return pinCodeHashMap
    }

    /**
     * Builds the mode-change request body and posts it; the response listeners redraw the buttons
     * or show server messages.
     */
    internal fun doVerifyingPincode(area: String, modeButton: View, pincode: String) {
        val requestJsonObject = JSONObject()
        // Check mode
        val mode: String
        // Any view other than the home or arm button means disarm.
        mode = when {
            modeButton === mHomeButton -> Panel.HOME
            modeButton === mArmButton -> Panel.ARM
            else -> Panel.DISARM
        }
        // Stored before the request, so afterLoading can redraw with the requested mode.
        mMode = mode
        // check bioPinCode first
        val bioPinCodeHashMap = getBioAreaPincode()
        val bioPinCode = bioPinCodeHashMap[area.toInt().minus(1).toString()]
        // After a fingerprint login, a stored fingerprint pin, when present and active for the
        // area, takes precedence over the pincode passed in, so the bio value from the caller is
        // replaced here.
        if (GlobalInfo.sIsFingerprintLogin && bioPinCodeHashMap.isNotEmpty() && bioPinCode != "" && mBioActived) {
            try {
                requestJsonObject.put("area", area)
                requestJsonObject.put("mode", mode)
                requestJsonObject.put("pincode", bioPinCode)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        } else {
            try {
                requestJsonObject.put("area", area)
                requestJsonObject.put("mode", mode)
                requestJsonObject.put("pincode", pincode)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        // The mode is handed to the response listener, which redraws with it on success. The error
        // listener gets the command name and handles HTTP 400 bodies.
        sendRESTCommand(HomePortalCommands.PANEL_MODE_POST, GlobalInfo.sToken, requestJsonObject,
                VerifyingPinCodeResponseListener(this, true, mode),
                VerifyingPinCodeErrorListener(this, true,
                        HomePortalCommands.PANEL_MODE_POST), true, null)
    }


    /**
     * Redraws from mMode with burglar left at its default of false.
     */
    fun afterLoading() {
        bLoading = false
        updateModeButtons(mMode)
    }

    /**
     * Holds the mode that was requested, so a successful reply can redraw without reading the
     * panel again.
     */
    private class VerifyingPinCodeResponseListener(fragment: CommandFragment, bShowProgressDialog: Boolean,
                                                 private val mode: String) : VolleyResponseListener(fragment, bShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject,
                                                   referencedFragment: CommandFragment) {
            val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val myfragment = referencedFragment as SecomZ1ModeChangeFragment
            if (isSuccess) {
                // Success redraws with the requested mode and no burglar state.
                myfragment.updateModeButtons(mode)
            } else {
                var code = ""
                var message = ""
                try {
                    // If "code" is missing, the exception leaves both strings empty; if only
                    // "message" is missing, the code is kept and the message stays empty.
                    code = responseJsonObject.getString("code")
                    message = responseJsonObject.getString("message")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // Only code "996" shows the server message in a dialog; other failures show
                // nothing from this listener.
                if (code == "996") {
                    val builder = AlertDialog.Builder(myfragment.context)
                    builder
                            .setMessage(message)
                            .setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                    val alert = builder.create()
                    alert.setCancelable(true)
                    alert.setCanceledOnTouchOutside(true)
                    myfragment.mDialogs.add(alert)
                    alert.show()
                }
            }
        }

    }

    /**
     * Acts only when the base_url resource contains "v2", a network response exists and its status
     * is HTTP 400.
     */
    private class VerifyingPinCodeErrorListener(fragment: CommandFragment, bShowProgressDialog: Boolean,
                                                 commandName: String) : VolleyErrorListener(fragment,
                                                                                                       bShowProgressDialog,
                                                                                                       commandName) {
        override fun onErrorExecute(volleyError: VolleyError,
                                                referencedFragment: CommandFragment) {
            if (UIHelper.getResString(R.string.base_url).contains("v2")) { // Only do it when in new version
                val response = volleyError.networkResponse
                if (response != null) {
                    if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        val myfragment = referencedFragment as SecomZ1ModeChangeFragment
                        if (volleyError.networkResponse.data != null) {
                            try {
                                val body = volleyError.networkResponse.data
                                // Decodes the body with the platform default charset before
                                // parsing it as a JSON map.
                                val res = String(body)
                                val gson: Gson? = Gson()
                                val responseBodyJson = gson?.fromJson(res, Map::class.java)
                                responseBodyJson?.let {
                                    LogUtils.d("climax.4secure",
                                            "[ModeChangeFragment][doVerifyingPincode] body json = $responseBodyJson")
                                    val code: String?
                                    if (it.containsKey("code")) {
                                        // Gson reads JSON numbers as Double, so a numeric code
                                        // makes this cast null and no dialog is shown; only the
                                        // string "996" matches.
                                        code = it["code"] as? String
                                        val message = it["message"] as? String
                                        if (code == "996") {
                                            val builder = AlertDialog.Builder(myfragment.context)
                                            builder
                                                    .setMessage(message)
                                                    .setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss() }
                                            val alert = builder.create()
                                            alert.setCancelable(true)
                                            alert.setCanceledOnTouchOutside(true)
                                            referencedFragment.mDialogs.add(alert)
                                            alert.show()
                                        }
                                    }
                                }
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so pending data callbacks do not keep it alive. Panel success
     * leads to a devices request, and devices success runs updateAreaUIByLearned.
     */
    private class PanelStatusListener(fragment: SecomZ1ModeChangeFragment): DataCenter.OnDataCenterUpdatedListener {

        var mFragmentWeakReference: WeakReference<SecomZ1ModeChangeFragment> =
                WeakReference(fragment)
        /**
         * For Panel
         */
        override fun onDataUpdatedSuccessful() {
            // Returns at once when the fragment has been collected; inside the block, this is the
            // fragment.
            with(mFragmentWeakReference.get() ?: return) {
                if (isAdded) {
                    // The devices listener is created once and reused on later panel updates.
                    if (mDevicesCenterListener == null) {
                        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
                            override fun onDataUpdatedSuccessful() {
                                updateAreaUIByLearned()
                            }

                            override fun onDataUpdatedFailed() {
                                // Do nothing
                            }

                            override fun onDataUpdatedSuccessfulForControl() {
                                // Do nothing
                            }
                        }
                    }
                    // The request passes the fragment and the cached devices listener; the final
                    // argument is false here, while onResume passes true for the panel request.
                    DevicesCenter.getInstace()
                            .requestDataUpdate(null, this,
                                    mDevicesCenterListener!!, false)
                }
            }
        }

        override fun onDataUpdatedFailed() {
            // Do nothing
        }

        override fun onDataUpdatedSuccessfulForControl() {
            // Do nothing
        }
    }

    companion object {

        /**
         * Returns a fragment with no arguments; all state is loaded after the view is created.
         */
        fun newInstance(): SecomZ1ModeChangeFragment {
            return SecomZ1ModeChangeFragment()
        }
    }
}
