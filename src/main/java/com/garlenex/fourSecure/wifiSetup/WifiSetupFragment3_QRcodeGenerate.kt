/*
 * Collects a Wi-Fi network's SSID, security type, password and hidden flag on one wizard screen,
 * then passes them as a QRCodeGenerateData to WifiSetupFragment4_QRcode_Result. onCreateView
 * inflates the form and attaches listeners that write the local variables mode and hidden, which
 * the generate button's click handler reads later. The button is enabled only while the SSID holds
 * non-blank text. A click hides the keyboard, builds the data, stores it in the next fragment's
 * arguments and swaps fragments through UIHelper. A cancel menu item asks for confirmation before
 * finishing the host activity.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.content.Context
import android.content.DialogInterface

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment3_QRcodeGenerate : CommandFragment() {

    companion object {
        fun newInstance(): WifiSetupFragment3_QRcodeGenerate {
            return WifiSetupFragment3_QRcodeGenerate()
        }
    }

    /**
     * These values are positions in R.array.qrcode_network_type, which onItemSelected compares
     * against the selected index.
     */
    private var AUTH_MODE_NONE = 0
    private val AUTH_MODE_WEP = 0X1
    private val AUTH_MODE_WPAorWPA2 = 0X2

    private var mMenuItemCancelButton: MenuItem? = null


    private lateinit var mSSIDEditText: EditText
    private lateinit var mGenerateButton :Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wifi_setup3_qrcode_setting, container, false)
        setHasOptionsMenu(true)
        val passwordBlock = view.findViewById<RelativeLayout>(R.id.password_block)
        mSSIDEditText = view.findViewById<EditText>(R.id.ssid_editText)
        val passwordReditText =  view.findViewById<EditText>(R.id.password_editText)
        val networktypeSpinner = view.findViewById<Spinner>(R.id.network_type_spinner)
        val hiddenCheckbox = view.findViewById<CheckBox>(R.id.hidden_checkbox)
        mGenerateButton = view.findViewById<Button>(R.id.generate_button)

        val adapter = ArrayAdapter.createFromResource(
            context, R.array.qrcode_network_type,
            R.layout.spinner_text
        )
        adapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        networktypeSpinner.adapter = adapter
        // Position 2 (WPA/WPA2) is the default selection.
        networktypeSpinner.setSelection(AUTH_MODE_WPAorWPA2)
        
        // ssid and pwd hold the fields' Editable buffers rather than copies, so toString() in the
        // click handler reads whatever text is present at click time.
        var ssid = mSSIDEditText.getText()
        var pwd = passwordReditText.getText()
        // mode and hidden are captured by the listeners below and read when the button is clicked.
        // mode is empty until the spinner reports a selection, and hidden starts as "0".
        var mode = ""
        var hidden = "0"

        mSSIDEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {

            }
            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                // The SSID must contain a non-whitespace character. For example, "   " has length
                // 3 but trims to "", so the button stays disabled.
                mGenerateButton.isEnabled = (mSSIDEditText.text.length > 0) &&
                        (mSSIDEditText.getText().toString().trim() != ""              );
            }
            override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {

            }
        })

        networktypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 gives "OPEN" and hides the password block. Positions 1 and 2 give
                // "WEP" and "WPA2PSK" and show it. Any other position leaves both mode and
                // visibility unchanged. The password text is still passed on when the block is
                // hidden.
                if (position == AUTH_MODE_NONE) {
                    mode = "OPEN"
                    passwordBlock.visibility = View.GONE
                } else if (position == AUTH_MODE_WEP) {
                    mode = "WEP"
                    passwordBlock.visibility = View.VISIBLE
                } else if (position == AUTH_MODE_WPAorWPA2) {
                    mode = "WPA2PSK"
                    passwordBlock.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }


        hiddenCheckbox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(checkbox: CompoundButton?, ischeck: Boolean) {
                hidden = isHiddenChecked(ischeck)
            }
        })

        mGenerateButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(button: View?) {
                if(ssid!= null && ssid.length >0) {
                    hideKeyBoard(button!!)
                    // When GlobalInfo.sXML_Version is 6, an empty MAC id is sent; for any other
                    // version, GlobalInfo.sMacID is sent.
                    val macId = if (GlobalInfo.sXML_Version != 6) GlobalInfo.sMacID else ""
                    val qrcodeData = QRCodeGenerateData(ssid.toString(), mode, pwd.toString(), hidden, macId)
                    val bundle = Bundle().apply {
                        // The data travels as a Serializable under this key, so the receiving
                        // fragment must read the same key.
                        putSerializable("key_extra_qrcode_data", qrcodeData)
                    }
                    val fragment = WifiSetupFragment4_QRcode_Result.newInstance()
                    fragment.arguments = bundle
                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment)
                }
            }
        })


        return view
    }

    /**
     * Converts the checkbox state to the "1" or "0" string stored in hidden.
     */
    fun isHiddenChecked(ischeck: Boolean): String {
        return when (ischeck) {
            true -> "1"
            false -> "0"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_cancel_button, menu)

        // The cancel item is looked up by id and made visible after the menu is inflated.
        mMenuItemCancelButton = menu!!.findItem(com.sonisafe.nt.R.id.cancel_button)
        mMenuItemCancelButton?.setVisible(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returning true consumes the cancel tap; any other item falls through to the
            // superclass handling.
            com.sonisafe.nt.R.id.cancel_button -> {
                showExitWizardDialog()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    private fun hideKeyBoard(v: View){
        // The keyboard is closed using the window token of the view passed in, which is the
        // clicked button.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun showExitWizardDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                requireActivity().finish()
            }
        })
        val _dialog = builder.create()
        // The dialog is kept in mDialogs from the parent class. It has only a positive button, so
        // confirming finishes the activity and any other dismissal leaves the wizard open.
        mDialogs.add(_dialog)
        _dialog.show()
    }


}
