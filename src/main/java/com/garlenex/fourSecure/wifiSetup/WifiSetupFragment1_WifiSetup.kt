/*
 * Shows the first Wi-Fi setup step for a device type held in mType, together with an edit flag,
 * and routes the user onward. The caller sets both through setType and setIsEdit before the
 * fragment is shown. onSaveInstanceState and onCreate carry them across recreation, so they are in
 * place when onCreateView picks the layout, fills the description texts and step dots, and wires
 * the buttons. As in the factory-reset step, missing location permission brings up a
 * non-cancelable dialog that requests both permissions with code 200, and Next re-checks
 * permission on each click. The reset button swaps in the factory-reset step on the back stack.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment1_WifiSetup : CommandFragment() {
    /**
     * Type code: 2 selects the fragment_wifi_setup1 layout and skips the description setup. 0, 1,
     * 3 and 4 each pick texts and an image in setupDescription. Any other value uses the non-2
     * layout with its texts left as defined there.
     */
    var mType:Int = 0
    /**
     * Only types 3 and 4 read this flag in setupDescription; it is also handed to the next step
     * whenever mType is not 2.
     */
    var mIsEditIPCAm = false
    /**
     * Must be called before the view is created, since onCreateView reads mType once to choose the
     * layout and texts.
     */
    fun setType(type:Int){
        mType = type
    }

    fun setIsEdit(bEdit:Boolean){
        mIsEditIPCAm = bEdit
    }
    companion object {
        private const val KEY_TYPE = "wifi_setup_1_type"
        private const val KEY_IS_EDIT = "wifi_setup_1_is_edit"

        /**
         * Returns a fragment with type 0 and edit off; callers set both through the setters
         * afterwards.
         */
        fun newInstance() = WifiSetupFragment1_WifiSetup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The defaults fall back to the current field values, so a bundle missing a key leaves
            // the earlier setter's value in place.
            mType = savedInstanceState.getInt(KEY_TYPE, mType)
            mIsEditIPCAm = savedInstanceState.getBoolean(KEY_IS_EDIT, mIsEditIPCAm)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TYPE, mType)
        outState.putBoolean(KEY_IS_EDIT, mIsEditIPCAm)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Type 2 gets fragment_wifi_setup1; every other type, unknown ones included, gets the
        // other layout, whose description views setupDescription then fills.
        val view = if( mType == 2) inflater.inflate(R.layout.fragment_wifi_setup1, container, false)
        else inflater.inflate(R.layout.fragment_wifi_setup1_secom_z1, container, false)
        setupDescription(view)
        val next = view.findViewById<Button>(R.id.next_button)
        val reset = view.findViewById<Button>(R.id.reset_button)


        val stepDots = view.findViewById<CircleIndicator>(R.id.steps_indicator)
        // The null check lets a layout without R.id.steps_indicator simply show no dots.
        if (stepDots != null){
            setStepDotsCount(stepDots)
        }
        next.setOnClickListener {
            // Re-read at click time, so a grant made through the dialog below takes effect on the
            // next press.
            val coarseLocationPermission = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            val fineLocationPermission = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED && fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                // Non-2 types go to the 1_5 step with type and edit flag handed over, so that step
                // continues with the same settings; type 2 skips it and goes wherever the flavor
                // points.
                if (mType != 2 ) {
                    val wifiSetup =
                        WifiSetupFragment1_5_WifiSetup.newInstance()
                    wifiSetup.setType(mType)
                    wifiSetup.setIsEdit(mIsEditIPCAm)
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        wifiSetup)
                } else {

                    val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
                    if (flavor.isShowQRcodeSetup) {
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            WifiSetupFragment2_SelectRouteToSetup.newInstance())
                    }
                    else
                    {
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            WifiSetupFragment2_5_AutoScanIPCamAP.newInstance())
                    }
                }
            } else {
                // Missing either permission sends the user to the leave-app description step,
                // tagged so it can be found by
                // WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION.
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity,
                    WifiSetupFragment2_LeaveAppDescription.newInstance(),
                    WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)

            }
        }

        // Replaces directly through the fragment manager with a fade and adds to the back stack,
        // so Back returns to this step; no tag is given.
        reset.setOnClickListener {
            val ft = requireActivity().supportFragmentManager.beginTransaction()
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            ft.replace(R.id.fragment_container, WifiSetupFragment1_FactoryReset.newInstance())
                    .addToBackStack(null)
                    .commit()
        }

        // Checked at view creation so the permission prompt appears as soon as the step is shown.
        val coarseLocationPermission = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val fineLocationPermission = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED && fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
        } else {
            LogUtils.w("climax.4secure","[WifiSetupFragment1_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted ")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.v2_mg_android_permission_request)
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            // OK requests coarse and fine location together under code 200, matched in
            // onRequestPermissionsResult.
            builder.setPositiveButton(
                    R.string.v2_ok
            ) { di, i -> requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 200) }
            val dialog = builder.create()
            // Non-cancelable, so OK, which always starts the request, is the only way to dismiss
            // it.
            dialog.setCancelable(false)
            mDialogs.add(dialog)
            dialog.show()
        }
        return view
    }


    /**
     * Only logs. Only the first result, coarse location, is inspected, and an empty result array
     * counts as a rejection.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LogUtils.i("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] requescode = $requestCode")
        if (requestCode == 200) {
            if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.i("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted")
            } else {
                LogUtils.w("climax.4secure","[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected")
            }
        }
    }




    private fun setupDescription(v: View) {
        // Type 2's layout gets no description setup; the lookups below rely on the other layout
        // providing the four description views and the image view.
        if (mType != 2) {

            val descriptionA = v.findViewById<TextView>(R.id.descriptionA)
            val descriptionB = v.findViewById<TextView>(R.id.descriptionB)
            val descriptionC = v.findViewById<TextView>(R.id.descriptionC)
            val descriptionD = v.findViewById<TextView>(R.id.descriptionD)


            val imageView = v.findViewById<ImageView>(R.id.app_image_view)

            // Types without a branch, such as 5, leave the texts and image as the layout defines
            // them.
            when (mType) {
                0 -> {
                    descriptionA.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                    descriptionB.text = getString(R.string.v2_wifi_wizard_start_info_power)
                    descriptionC.text = getString(R.string.v2_wifi_wizard_start_info_button_panel)
                    descriptionD.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_panel)
                    imageView.setImageResource(R.drawable.factory_reset_h)
                }
                1 -> {
                    descriptionA.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                    descriptionB.text = getString(R.string.v2_wifi_wizard_start_info_power)
                    descriptionC.text = getString(R.string.v2_wifi_wizard_start_info_button_z)
                    descriptionD.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_panel)
                    imageView.setImageResource(R.drawable.factory_reset_z_1)
                }
                3 -> {
                    // In edit mode only two lines carry text; C and D are set to empty strings.
                    if( mIsEditIPCAm){
                        descriptionA.text = getString(R.string.v2_wifi_wizard_edit_info_button_ipcam)
                        descriptionB.text = getString(R.string.v2_wifi_wizard_edit_info_light_indication_ipcam)
                        descriptionC.text = ""
                        descriptionD.text = ""
                    }else {
                        descriptionA.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                        descriptionB.text = getString(R.string.v2_wifi_wizard_start_info_power)
                        descriptionC.text = getString(R.string.v2_wifi_wizard_start_info_button_ipcam)
                        descriptionD.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_ipcam)
                    }
                    imageView.setImageResource(R.drawable.factory_reset_ipcam_2)
                }

                // The texts match type 3; only the image differs.
                4 -> {
                    if( mIsEditIPCAm){
                        descriptionA.text = getString(R.string.v2_wifi_wizard_edit_info_button_ipcam)
                        descriptionB.text = getString(R.string.v2_wifi_wizard_edit_info_light_indication_ipcam)
                        descriptionC.text = ""
                        descriptionD.text = ""
                    }else {
                        descriptionA.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                        descriptionB.text = getString(R.string.v2_wifi_wizard_start_info_power)
                        descriptionC.text = getString(R.string.v2_wifi_wizard_start_info_button_ipcam)
                        descriptionD.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_ipcam)
                    }
                    imageView.setImageResource(R.drawable.factory_reset_ipcam_1)
                }
            }
        }
    }

    /**
     * The count depends on app type and GlobalInfo.sXML_Version: for _4Both it is 6 dots unless
     * the version is 6, which gives 5; any other app type gets 0 dots in both cases. The current
     * dot is always index 0, the first.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator){
        if (AppType.getCurrent() == AppType._4Both){
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.setCount(6)
                stepdots.setCurrent(0)
            }else{
                stepdots.setCount(5)
                stepdots.setCurrent(0)
            }
        }else{

            if (GlobalInfo.sXML_Version != 6){
                stepdots.setCount(0)
                stepdots.setCurrent(0)
            }else{
                stepdots.setCount(0)
                stepdots.setCurrent(0)
            }
        }

    }

}
