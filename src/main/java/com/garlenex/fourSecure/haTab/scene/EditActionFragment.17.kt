package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.ToggleButton
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

/**
 * Fragment for editing a scene action; this part holds the Taiseia mode, fan-speed and temperature
 * controls.
 */
class EditActionFragment : CommandFragment() {


    /**
     * The spinner's selected position indexes this list, so its order must match the spinner
     * entries.
     */
    private var mCurrentShownDeviceList = ArrayList<Device>()

    private lateinit var mTaiseiaModeCool: ToggleButton
    private lateinit var mTaiseiaModeDry: ToggleButton
    private lateinit var mTaiseiaModeFan: ToggleButton
    private lateinit var mTaiseiaModeAuto: ToggleButton
    private lateinit var mTaiseiaModeHeat: ToggleButton
    private lateinit var mTaiseiaTempSeekbar: SeekBar
    private lateinit var mTaiseiaFanAutoBtn: RadioButton
    private lateinit var mTaiseiaFanOneBtn: RadioButton
    private lateinit var mTaiseiaFanTwoBtn: RadioButton
    private lateinit var mTaiseiaFanThreeBtn: RadioButton
    private lateinit var mTaiseiaFanFourBtn: RadioButton
    /**
     * Mode index: 0 cool, 1 dry, 2 fan, 3 auto, 4 heat. It must name the toggle that is currently
     * checked, because each mode listener unchecks only that one toggle.
     */
    private var mTaiseiaCurMode: Int = 0
    /**
     * Fan speed: 0 auto, 1 to 4 fixed speeds, set by the radio listeners and clamped when the mode
     * changes.
     */
    private var mTaiseiaFanSpeed = 0

    // Wires the Taiseia mode, fan speed and temperature controls and keeps
    // the selected mode and the allowed fan speeds in step with each other.
    private fun setupTaiseiaData() {
        // mode onclick process

        mTaiseiaModeCool.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v : View?) {
                // Unchecks the previous mode's toggle so that only one mode toggle stays checked.
                when (mTaiseiaCurMode) {
                    0 -> {}
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> mTaiseiaModeAuto.isChecked = false
                    4 -> mTaiseiaModeHeat.isChecked = false
                }
                mTaiseiaCurMode = 0
                // A click on an already checked toggle flips it off, so it is forced back on to
                // keep one mode always selected.
                mTaiseiaModeCool.isChecked = true
                mTaiseiaTempBlock.visibility = View.VISIBLE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                // Cool allows every fan speed, so the stored speed is left unchanged.
                mTaiseiaFanAutoBtn.visibility = View.VISIBLE
                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE
                mTaiseiaFanThreeBtn.visibility = View.VISIBLE
                mTaiseiaFanFourBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = true
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true

            }
        })
        mTaiseiaModeDry.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> {}
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> mTaiseiaModeAuto.isChecked = false
                    4 -> mTaiseiaModeHeat.isChecked = false
                }

                mTaiseiaCurMode = 1
                mTaiseiaModeDry.isChecked = true
                mTaiseiaTempBlock.visibility = View.VISIBLE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                // Dry offers only speeds 1 and 2.
                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE
                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                mTaiseiaFanFourBtn.visibility = View.INVISIBLE

                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = false
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true

                // Clamps the speed into 1..2 and checks the matching button, e.g. auto (0) becomes
                // 1 and 4 becomes 2.
                if(mTaiseiaFanSpeed < 1) {
                    mTaiseiaFanSpeed = 1
                    mTaiseiaFanOneBtn.isChecked = true
                }
                if(mTaiseiaFanSpeed > 2) {
                    mTaiseiaFanSpeed = 2
                    mTaiseiaFanTwoBtn.isChecked = true
                }
            }
        })
        mTaiseiaModeFan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> {}
                    3 -> mTaiseiaModeAuto.isChecked = false
                    4 -> mTaiseiaModeHeat.isChecked = false
                }

                mTaiseiaCurMode = 2
                mTaiseiaModeFan.isChecked = true
                // Fan mode has no temperature setting, so the block is removed from the layout.
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                // Fan mode has no auto speed.
                mTaiseiaFanAutoBtn.visibility = View.INVISIBLE


                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE
                mTaiseiaFanThreeBtn.visibility = View.VISIBLE
                mTaiseiaFanFourBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = false
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true

                // Auto speed (0) is not allowed here, so it moves to 1. Speeds 1 to 4 are kept.
                if(mTaiseiaFanSpeed < 1) {
                    mTaiseiaFanSpeed = 1
                    mTaiseiaFanOneBtn.isChecked = true
                }
            }
        })
        mTaiseiaModeAuto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                when (mTaiseiaCurMode) {
                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> {}
                    4 -> mTaiseiaModeHeat.isChecked = false
                }

                mTaiseiaCurMode = 3
                mTaiseiaModeAuto.isChecked = true
                mTaiseiaTempBlock.visibility = View.GONE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                // Auto mode offers only auto, 1 and 2.
                mTaiseiaFanThreeBtn.visibility = View.INVISIBLE
                mTaiseiaFanFourBtn.visibility = View.INVISIBLE
                mTaiseiaFanAutoBtn.visibility = View.VISIBLE
                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = true
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = false
                mTaiseiaFanFourBtn.isEnabled = false

                // Speeds 3 and 4 are capped at 2. Auto (0) stays valid.
                if(mTaiseiaFanSpeed > 2) {
                    mTaiseiaFanSpeed = 2
                    mTaiseiaFanTwoBtn.isChecked = true
                }
            }
        })
        mTaiseiaModeHeat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                // There is no branch for 4, so clicking heat while already in heat unchecks
                // nothing.
                when (mTaiseiaCurMode) {

                    0 -> mTaiseiaModeCool.isChecked = false
                    1 -> mTaiseiaModeDry.isChecked = false
                    2 -> mTaiseiaModeFan.isChecked = false
                    3 -> mTaiseiaModeAuto.isChecked = false
                }
                mTaiseiaCurMode = 4
                mTaiseiaModeHeat.isChecked = true
                mTaiseiaTempBlock.visibility = View.VISIBLE
                mTaiseiaFanBlock.visibility = View.VISIBLE

                // Heat allows every fan speed, like cool, and keeps the stored speed.
                mTaiseiaFanAutoBtn.visibility = View.VISIBLE
                mTaiseiaFanOneBtn.visibility = View.VISIBLE
                mTaiseiaFanTwoBtn.visibility = View.VISIBLE
                mTaiseiaFanThreeBtn.visibility = View.VISIBLE
                mTaiseiaFanFourBtn.visibility = View.VISIBLE

                mTaiseiaFanAutoBtn.isEnabled = true
                mTaiseiaFanOneBtn.isEnabled = true
                mTaiseiaFanTwoBtn.isEnabled = true
                mTaiseiaFanThreeBtn.isEnabled = true
                mTaiseiaFanFourBtn.isEnabled = true
            }
        })
        mTaiseiaFanAutoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                // The speed changes only while the button is checked.
                if(mTaiseiaFanAutoBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x00
                }
            }
        })
        mTaiseiaFanOneBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanOneBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x01
                }
            }
        })
        mTaiseiaFanTwoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanTwoBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x02
                }
            }
        })
        mTaiseiaFanThreeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanThreeBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x03
                }
            }
        })
        mTaiseiaFanFourBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                if(mTaiseiaFanFourBtn.isChecked) {
                    mTaiseiaFanSpeed = 0x04
                }
            }
        })

        mTaiseiaTempSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar : SeekBar, progress : Int, fromUser : Boolean) {
                // Requires the list to hold an entry at the spinner's position. Otherwise the
                // index throws.
                val selectedDevice = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                // seek bar progress 0 stands for 16 degrees
                val degree = (seekBar.progress + 16).toString()

                mTaiseiaTempText.text = UIHelper.getDegreeWithCurrentMeasurementUnit(selectedDevice, degree , resources)
            }

            override fun onStartTrackingTouch(seekBar : SeekBar?) {}
            override fun onStopTrackingTouch(seekBar : SeekBar) {}
        })
    }
}
