/*
 * Shows the last step of the Wi-Fi setup wizard. It turns the network details passed in the
 * arguments into a JSON string, renders that string as a square QR code bitmap and displays it.
 * onCreateView builds the bitmap and wires two buttons: OK leaves the wizard, either by logging
 * out or by restarting at login depending on app type and entry source, and Manual swaps in the
 * access-point scan step. The bitmap lives from onCreateView until onDestroy recycles it, and a
 * cancel menu item asks for confirmation before finishing the activity.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginActivity
import com.google.zxing.EncodeHintType

import net.glxn.qrgen.android.QRCode

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment4_QRcode_Result : CommandFragment() {

    /**
     * Assigned in onCreateView, so it must have run before onDestroy reads this field.
     */
    private lateinit var mQRcodebitmap: Bitmap
    private var mMenuItemCancelButton: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wifi_setup4_qrcode_result, container, false)
        setHasOptionsMenu(true)

        val okButton = view.findViewById(R.id.ok_button) as Button
        val manualButton = view.findViewById(R.id.manual_button) as Button
        val qrcodeImageView = view.findViewById(R.id.qrcode_imageview) as ImageView

        // The arguments must hold a QRCodeGenerateData under KEY_EXTRA_QRCODE_DATA, or the unwrap
        // or cast throws.
        val qrcodeData = arguments!!.getSerializable(KEY_EXTRA_QRCODE_DATA) as QRCodeGenerateData
        mQRcodebitmap = createQRCodeBitmap(qrcodeData)

        qrcodeImageView.setImageBitmap(mQRcodebitmap)

        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Wizard started from login (or a 4Door app) goes back to login; otherwise log out
                run backToLogin@{
                    if (AppType.current == AppType._4Secure) {
                        if ((activity as WifiSetupActivity).mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                            return@backToLogin
                        }
                    }
                    if (AppType.current == AppType._4Both) {
                        if ((activity as WifiSetupActivity).mSource === WifiSetupActivity.ENTER_SOURCE.LOGIN) {
                            return@backToLogin
                        }
                    }

                    // _4Door apps skip this logout whatever the source and fall through to the
                    // quit-and-login steps.
                    if (AppType.current != AppType._4Door) {
                        UIHelper.logout(activity as SingleFragmentActivity, null)
                        return
                    }
                }

                // Quit app and go back to login
                requireActivity().finishAffinity()
                // finishAffinity has already closed this task's activities, so login is started
                // from the application instance rather than from the finishing activity.
                UIHelper.logoutOrQuitCleanUpStaticItems()
                MyApplication.getInstance()!!.startActivity(LoginActivity.newIntent(MyApplication.getInstance()!!))
            }
        })

        manualButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // No back-stack entry is added, so Back does not return to this QR step.
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fragment_container,
                        WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(),
                        WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP)
                    .commit()
            }
        })

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        //Release
        if (!mQRcodebitmap.isRecycled) {
            // The isRecycled check keeps recycle from running on a bitmap that was already
            // released.
            mQRcodebitmap.recycle()
            System.gc() //Force release ImageView of memory
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_cancel_button, menu)

        // Looked up after inflation so the item can be made visible every time the menu is built.
        mMenuItemCancelButton = menu.findItem(com.sonisafe.nt.R.id.cancel_button)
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
     * Builds a JSON object with keys ssid, auth, wpapsk (the password), hidden and mac, then
     * encodes its string form as a square QR bitmap of 250 dp. A JSONException is only logged, so
     * encoding goes on with whatever keys were already added.
     */
    private fun createQRCodeBitmap(qrcodeGenerateData: QRCodeGenerateData): Bitmap {
        val qrcodeDataJSONObject = JSONObject()
        try {
            qrcodeDataJSONObject.put("ssid", qrcodeGenerateData.ssid)
            qrcodeDataJSONObject.put("auth", qrcodeGenerateData.auth)
            qrcodeDataJSONObject.put("wpapsk", qrcodeGenerateData.password)
            qrcodeDataJSONObject.put("hidden", qrcodeGenerateData.hidden)
            qrcodeDataJSONObject.put("mac", qrcodeGenerateData.mac)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val qrcodeStringBuilder = QRCode.from(qrcodeDataJSONObject.toString())
        // Converts 250 dp to pixels for the current screen, so a density of 3.0 gives a 750-pixel
        // square.
        val sizeOfPixel = TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                250f,
                resources.displayMetrics
            ).toInt()

        qrcodeStringBuilder.withSize(sizeOfPixel, sizeOfPixel)
        // The ZXing MARGIN hint sets the quiet-zone border to 1 module.
        qrcodeStringBuilder.withHint(EncodeHintType.MARGIN, 1)
        return qrcodeStringBuilder.bitmap()
    }

    private fun showExitWizardDialog() {
        val builder = AlertDialog.Builder(getContext()!!)
        builder.setTitle("")
            .setMessage(R.string.v2_wifi_wizard_exit_alert)
            .setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    // Yes closes the whole wizard activity, and no negative button is set.
                    requireActivity().finish()
                }
            })

        val alertDialog = builder.create()
        // Recorded in the inherited mDialogs list before it is shown.
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    companion object {
        const val KEY_EXTRA_QRCODE_DATA = "key_extra_qrcode_data"

        /**
         * Returns a bare instance, so the caller must attach arguments holding
         * KEY_EXTRA_QRCODE_DATA before onCreateView runs.
         */
        fun newInstance(): WifiSetupFragment4_QRcode_Result {
            return WifiSetupFragment4_QRcode_Result()
        }
    }
}
