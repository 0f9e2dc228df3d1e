/*
 * First screen of a user registration wizard. It picks a layout from the app type and flavor
 * flags, lets the user choose a device kind, and writes that choice to
 * GlobalInfo.sRegisterNewPanelUser before the next button replaces this fragment. In the Blaupunkt
 * first-time flow, the next button first steps through three guide images, tracked by
 * mBlauPunktSteps. switchGuideImg walks those steps back, and from the first step asks to leave.
 * The cancel menu item opens a confirmation dialog that finishes the host activity.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper

class RegisterUserFragment1 : CommandFragment() {

    /**
     * These three views are assigned only when isShowBlaupunktFirstTimeRegistration is set, so the
     * step branches and switchGuideImg may only run in that flow.
     */
    private lateinit var mBPguideIMG: ImageView
    /**
     * Index of the current Blaupunkt guide step, kept in 0..2, so the step number shown is the
     * index plus one.
     */
    private var mBlauPunktSteps: Int = 0
    private lateinit var mStepNums: TextView
    private lateinit var mDescription: TextView

    private var mMenuItemCancelButton: MenuItem? = null

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu to be called and the cancel item to
     * appear.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)

        // The first matching branch wins, so the order matters. For example, a _GX app whose
        // flavor has isShowDeviceSelectedMode gets the generic setup1 layout, not the gx one. Only
        // the final branch sets the global panel flag here. For VDP registration it is set to
        // false.
        val layout_id: Int = if (AppType.current === AppType._4Both) {
            R.layout.fragment_new_user_setup1

        } else if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {
            R.layout.fragment_new_user_setup1

        } else if (AppType.current === AppType._GX) {
            R.layout.fragment_new_user_setup1_gx

        } else if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            R.layout.fragment_new_user_step1_bp
        } else {
            // Assumes the host activity is a RegisterUserActivity; the cast throws otherwise.
            if ((activity as RegisterUserActivity).mRegisterType === RegisterUserActivity.RegisterType.VDP) {
                GlobalInfo.sRegisterNewPanelUser = false
                R.layout.fragment_new_user_setup1_vdp
            } else {
                GlobalInfo.sRegisterNewPanelUser = true
                R.layout.fragment_new_user_setup1_panel
            }
        }


        val v = inflater.inflate(layout_id, container, false)

        // The device-select layout is trimmed per flavor. VDP radio and image are hidden when VDP
        // is unsupported, and the Z-series pair is made visible when ZX registration is supported.
        if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {

            if (!FlavorFactory.getFlavorInstance().isShowVDP) {
                val rbtnVdp = v.findViewById<RadioButton>(R.id.radio_vdp)
                rbtnVdp.visibility = View.GONE

                val ivVdpImg = v.findViewById<ImageView>(R.id.vdp_image_view)
                ivVdpImg.visibility = View.GONE
            }

            if (FlavorFactory.getFlavorInstance().isSupportZXRegistration) {
                val ivZSeriesImg = v.findViewById<ImageView>(R.id.z_series_image_view)
                val rbtnZSeries = v.findViewById<RadioButton>(R.id.radio_z_series)

                ivZSeriesImg.visibility = View.VISIBLE
                rbtnZSeries.visibility = View.VISIBLE
            }
        }

        val button = v.findViewById<Button>(R.id.next_button)


        // The guide views exist only in the Blaupunkt layout, so they are looked up only under the
        // same flag that chose it.
        if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            mBPguideIMG = v.findViewById(R.id.description_image) as ImageView
            mStepNums = v.findViewById(R.id.steps_numbs_text_view) as TextView
            mDescription = v.findViewById(R.id.description_text_view) as TextView
        }


        button.setOnClickListener {

            val rg: RadioGroup

            // The radio group is read only for _4Both, _GX or device-select mode. Other paths keep
            // the flag already set during layout choice. Z-series counts as a panel choice.
            if (AppType.current !== AppType._4Both && AppType.current !== AppType._GX) {
                if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {
                    rg = v.findViewById<View>(R.id.radio_group) as RadioGroup
                    GlobalInfo.sRegisterNewPanelUser = rg.checkedRadioButtonId == R.id.radio_panel || rg.checkedRadioButtonId == R.id.radio_z_series
                }
            } else {
                rg = v.findViewById<View>(R.id.radio_group) as RadioGroup
                GlobalInfo.sRegisterNewPanelUser = rg.checkedRadioButtonId == R.id.radio_panel || rg.checkedRadioButtonId == R.id.radio_z_series
            }

            if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
                // Each press advances one step. From 0 it shows image 2 and the text "2" (0 + 2)
                // and moves to 1. From 1 it shows image 3_4 and the text "3" and moves to 2. At 2
                // it leaves for RegisterUserFragment2 without changing the index.
                when (mBlauPunktSteps) {
                    0 -> {
                        ImageViewAnimatedNext(mBPguideIMG, R.drawable.blaupunkt_login_animate_2)
                        mStepNums.text = (mBlauPunktSteps + 2).toString()
                        mDescription.setText(R.string.v2_registration_connect_power)
                        mBlauPunktSteps = mBlauPunktSteps + 1
                    }
                    1 -> {
                        ImageViewAnimatedNext(mBPguideIMG, R.drawable.blaupunkt_login_animate_3_4)
                        mStepNums.text = (mBlauPunktSteps + 2).toString()
                        mDescription.setText(R.string.v2_registration_light_up)
                        mBlauPunktSteps = mBlauPunktSteps + 1
                    }
                    2 -> {

                        val fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        fragmentTransaction.replace(R.id.fragment_container, RegisterUserFragment2.newInstance(), "bp_register_user_2")
                        fragmentTransaction.commit()
                    }
                }
            } else {
                // Outside the Blaupunkt flow the next screen depends on how the wizard was
                // entered: PANEL_SELECTION goes to the link panel info screen, anything else to
                // RegisterUserFragment2.
                UIHelper.replaceFragmentWithAnimationNext(getActivity() as SingleFragmentActivity,
                        if ((getActivity() as RegisterUserActivity).mEntry === RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION) {
                            RegisterLinkPanelInfoFragment.newInstance()
                        } else {
                            RegisterUserFragment2.newInstance()
                        }
                )

            }
        }

        // For _4Both and _GX the radios are preset from the stored flag, so a recreated view shows
        // the last choice. The images also act as tap targets that check their radio.
        if (AppType.current === AppType._4Both || AppType.current === AppType._GX) {
            val rbtnPanel = v.findViewById<RadioButton>(R.id.radio_panel)
            val rbtnVdp = v.findViewById<RadioButton>(R.id.radio_vdp)

            val ivPanelImg = v.findViewById<ImageView>(R.id.panel_image_view)
            val ivVdpImg = v.findViewById<ImageView>(R.id.vdp_image_view)

            rbtnPanel.isChecked = GlobalInfo.sRegisterNewPanelUser
            rbtnVdp.isChecked = !GlobalInfo.sRegisterNewPanelUser

            ivPanelImg.setOnClickListener { rbtnPanel.isChecked = true }
            ivVdpImg.setOnClickListener { rbtnVdp.isChecked = true }
        }

        return v
    }

    /**
     * Slides the image out to the left. When that animation ends it swaps in the new drawable and
     * slides it in from the right. The 200 ms set here replaces the duration in the animation
     * resources.
     */
    fun ImageViewAnimatedNext(v: ImageView, new_image: Int) {
        val anim_out = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val anim_in = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)
        anim_out.setDuration(200)
        anim_in.setDuration(200)
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                v.setImageResource(new_image)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }

    /**
     * Mirror of ImageViewAnimatedNext for going back: it exits to the right and enters from the
     * left, with the same 200 ms timing and the same swap at the end of the exit animation.
     */
    fun ImageViewAnimatedBack(v: ImageView, old_image: Int) {
        val anim_out = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val anim_in = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        anim_out.setDuration(200)
        anim_in.setDuration(200)
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                v.setImageResource(old_image)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu resource comes from this app's R, but the cancel item id is looked up through
        // com.sonisafe.nt.R, and onOptionsItemSelected matches the same id.
        inflater!!.inflate(R.menu.menu_cancel_button, menu)
        mMenuItemCancelButton = menu!!.findItem(com.sonisafe.nt.R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == com.sonisafe.nt.R.id.cancel_button) {
            showExitWizardDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Has only a positive button, which finishes the whole activity. Backing out of the dialog
     * leaves the wizard where it was. The dialog is added to the inherited mDialogs list.
     */
    private fun showExitWizardDialog() {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle("")
        dialogBuilder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        dialogBuilder.setPositiveButton(R.string.v2_yes) { di, i -> requireActivity().finish() }
        val alertDialog = dialogBuilder.create()
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * Reverse of the next button's steps. The step text is set before decrementing, so it equals
     * the new index plus one. From 1 it shows image 1 with "1" and returns to 0. From 2 it shows
     * image 2 with "2" and returns to 1. At 0 there is nothing to go back to, so it offers to
     * exit.
     */
    fun switchGuideImg() {
        when (mBlauPunktSteps) {
            0 -> {
                showExitWizardDialog()
            }
            1 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_1)
                mStepNums.text = mBlauPunktSteps.toString()
                mDescription.setText(R.string.v2_registration_connect_ethernet)
                mBlauPunktSteps = mBlauPunktSteps - 1
            }
            2 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_2)
                mStepNums.text = mBlauPunktSteps.toString()
                mDescription.setText(R.string.v2_registration_connect_power)
                mBlauPunktSteps = mBlauPunktSteps - 1
            }
        }
    }


    companion object {
        /**
         * Takes no arguments. All state comes from the host activity and GlobalInfo.
         */
        fun newInstance(): RegisterUserFragment1 {
            return RegisterUserFragment1()
        }
    }
}
