/*
 * Shows a dialog that asks for a PIN, a master code or a password and reports the result to an
 * OnConfirmPasswordListener. The style argument chooses the layout and how the dialog is built: a
 * keypad dialog whose layout comes from the flavor, an AlertDialog with a master-code field, or an
 * AlertDialog with a password field. A password is compared on the device. A PIN or master code
 * goes through doCheckCode as a USER_CHANGE_ROLE request, and CheckCodeResponseListener judges the
 * reply by checkType. The dialog is built on the first read of `dialog`, and it is dismissed
 * before onSuccess is called.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128

import org.json.JSONObject

/**
 * password is the saved password in encrypted form and is only read by the password style, which
 * decrypts it before comparing. checkType affects only the keypad label and how the server reply
 * for a sent code is judged.
 */
class CodeDialogManager(private val fragment: CommandFragment,
                        private val password: String,
                        private val style: Int = STYLE_PINCODE,
                        private val checkType: Int = CHECK_TYPE_MASTER_CODE,
                        private val confirmPasswordListener: OnConfirmPasswordListener) {
    /**
     * Lazy, so requireContext is called only when the dialog is first built or a request is sent.
     * requireContext throws if the fragment is not attached at that moment.
     */
    private val context by lazy { fragment.requireContext() }
    /**
     * Fixed at construction. For the PIN style the flavor picks the layout, and createPinCodeUI
     * then matches it against the two keypad layouts it handles.
     */
    private val contentViewRes = when (style) {
        STYLE_PINCODE -> {
            FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID()
        }
        STYLE_DIALOG_MASTER_CODE -> R.layout.dialog_cofirm_mastercode
        else -> R.layout.dialog_confirm_password
    }
    /**
     * Built on first access, with all its listeners. CheckCodeResponseListener also reads it to
     * dismiss the dialog after a valid reply.
     */
    val dialog by lazy { createDialog(context) }

    /**
     * Keypad listeners post their submit step to this main-thread handler instead of running it
     * inside the click.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Wraps the code as {"code": code} under USER_CHANGE_ROLE with the global token and queues it
     * without a progress dialog. The answer arrives later in CheckCodeResponseListener, so this
     * call returns before anything is known.
     */
    fun doCheckCode(code: String) {
        val cmdName = HomePortalCommands.USER_CHANGE_ROLE
        val dataObject = JSONObject()
        dataObject.put("code", code)
        val request = Command.makeCommandRequest(HomePortalCommands.getCommandPrefix(),
                cmdName,
                GlobalInfo.sToken,
                dataObject,
                CheckCodeResponseListener(fragment, false),
                CheckCodeErrorListener(fragment, false, cmdName))
        VolleySingleton.getInstance(context).requestQueue.add(request)
    }

    /**
     * In both AlertDialog styles the positive button is created with a null listener and gets its
     * real listener in the show listener. A listener set through getButton does not close the
     * dialog by itself, so the dialog stays open after wrong or empty input.
     */
    private fun createDialog(context: Context): Dialog {
        return when (style) {
            STYLE_PINCODE -> createPinCodeUI()
            STYLE_DIALOG_MASTER_CODE -> {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.v2_mg_enter_master_code)
                val view = LayoutInflater.from(context).inflate(contentViewRes, null)
                builder.setView(view)
                builder.setPositiveButton(R.string.v2_submit, null)
                builder.setNegativeButton(R.string.v2_cancel, null)
                val dialog = builder.create()
                // Asks for the soft keyboard to be visible when the dialog takes focus, so typing
                // can start at once.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.setOnShowListener {
                    // The button exists only once the dialog is shown, which is why it is looked
                    // up here and not at build time.
                    val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                    button.setOnClickListener { _ ->
                        val checkPassword = view.findViewById<EditText>(R.id.check_password)
                        // check Master Code
                        val masterCode = checkPassword.text.toString()
                        // Empty or whitespace-only input is rejected here with a failure message,
                        // and no request is sent.
                        if (masterCode.isNullOrBlank()) {
                            confirmPasswordListener.onFailure(context.getString(R.string.v2_mg_required_master_code))
                        } else {
                            // The dialog stays open. It is closed only by
                            // CheckCodeResponseListener when the reply is valid.
                            doCheckCode(masterCode)
                        }
                    }
                }
                dialog
            }
            else -> { //STYLE_DIALOG_PASSWORD
                // Handles STYLE_DIALOG_PASSWORD and also any other style value not matched above.
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.v2_pw)
                val view = LayoutInflater.from(context).inflate(contentViewRes, null)
                builder.setView(view)
                builder.setPositiveButton(R.string.v2_submit, null)
                builder.setNegativeButton(R.string.v2_cancel, null)
                val dialog = builder.create()
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.setOnShowListener {
                    val button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                    button.setOnClickListener { _ ->
                        val checkPassword = view.findViewById<EditText>(R.id.check_password)
                        // The password is checked locally against the constructor value (the
                        // saved password, kept encrypted), with no request. The dialog is
                        // dismissed before onSuccess runs.
                        if (checkPassword.text.toString() == password.decryptedWithAES128()) {
                            dialog.dismiss()
                            confirmPasswordListener.onSuccess()
                        } else {
                            // On a mismatch the dialog stays open so the user can try again.
                            confirmPasswordListener.onFailure(context.getString(R.string.v2_mg_pw_wrong))
                        }
                    }
                }
                dialog
            }
        }
    }

    /**
     * fragment_pin_code gets an AlertDialog with a fixed four-digit keypad. fragment_pin_code_2
     * gets a full-screen translucent Dialog with a variable-length keypad.
     */
    private fun createPinCodeUI(): Dialog {
        val view = LayoutInflater.from(context).inflate(contentViewRes, null)
        val dialog = when (contentViewRes) {
            R.layout.fragment_pin_code -> {
                val uiBuilder = AlertDialog.Builder(context)
                uiBuilder.setView(view)
                uiBuilder.create().also {
                    initPinCodeUI(view, it)
                }
            }
            R.layout.fragment_pin_code_2 -> {
                Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).also {
                    it.setContentView(view)
                    // Stretches the translucent window to the whole screen, so the keypad layout
                    // fills the display.
                    it.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT)
                    initPinCodeUI2(view, it)
                }
            }
            else -> null
        }
        // The back key can cancel the dialog, but a touch outside it cannot.
        return dialog!!.apply {
            setCancelable(true)
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Sets up the four-bullet keypad. The code length is fixed at bullets.size, and the code is
     * sent as soon as all bullets are filled.
     */
    private fun initPinCodeUI(root: View, dialog: Dialog) {
        val pinCodeLabel = root.findViewById<TextView>(R.id.pin_code_label)
        // Any checkType other than the PIN type gets the master-code label.
        pinCodeLabel.text = when (checkType) {
            CHECK_TYPE_PINCODE -> {
                UIHelper.getResString(R.string.v2_mg_enter_pin)
            }
            CHECK_TYPE_MASTER_CODE -> {
                UIHelper.getResString(R.string.v2_mg_enter_master_code)
            }
            else -> {
                UIHelper.getResString(R.string.v2_mg_enter_master_code)
            }
        }
        // The number of bullets sets the code length. With four bullets, every sent code has four
        // digits.
        val bullets = arrayOf<ImageView>(
                root.findViewById(R.id.bullet1),
                root.findViewById(R.id.bullet2),
                root.findViewById(R.id.bullet3),
                root.findViewById(R.id.bullet4))
        val b1 = root.findViewById<TextView>(R.id.button1)
        val b2 = root.findViewById<TextView>(R.id.button2)
        val b3 = root.findViewById<TextView>(R.id.button3)
        val b4 = root.findViewById<TextView>(R.id.button4)
        val b5 = root.findViewById<TextView>(R.id.button5)
        val b6 = root.findViewById<TextView>(R.id.button6)
        val b7 = root.findViewById<TextView>(R.id.button7)
        val b8 = root.findViewById<TextView>(R.id.button8)
        val b9 = root.findViewById<TextView>(R.id.button9)
        val b0 = root.findViewById<TextView>(R.id.button0)
        val buttonC = root.findViewById<TextView>(R.id.buttonC)
        val buttonB = root.findViewById<ImageView>(R.id.buttonB)
        // One listener object serves every key, so code and currentBullet keep their state across
        // clicks.
        val numButtonsListener = object : View.OnClickListener {
            var code = ""
            // Starts at bullets[0] because code is empty when the listener is created.
            var currentBullet = bullets[code.length]

            override fun onClick(v: View) {
                // A digit is appended only while fewer than four are entered, so extra presses add
                // nothing.
                if (v == b1 && code.length < bullets.size) code += "1"
                else if (v == b2 && code.length < bullets.size) code += "2"
                else if (v == b3 && code.length < bullets.size) code += "3"
                else if (v == b4 && code.length < bullets.size) code += "4"
                else if (v == b5 && code.length < bullets.size) code += "5"
                else if (v == b6 && code.length < bullets.size) code += "6"
                else if (v == b7 && code.length < bullets.size) code += "7"
                else if (v == b8 && code.length < bullets.size) code += "8"
                else if (v == b9 && code.length < bullets.size) code += "9"
                else if (v == b0 && code.length < bullets.size) code += "0"
                else if (v == buttonC) {
                    // Cancel / close
                    dialog.dismiss()
                } else if (v == buttonB) {
                    //delete last number
                    if (code.length > 0) {
                        // The last filled bullet sits at index length - 1. With code "123",
                        // currentBullet becomes bullets[2], the code becomes "12", and bullet 2
                        // shows the empty image again, ready for the next digit.
                        currentBullet = bullets[code.length - 1]
                        code = code.substring(0, code.length - 1)
                        currentBullet.setImageResource(R.drawable.pw_input)
                    }
                }
                // After a digit press the current bullet is marked filled, then the next one
                // becomes current. Once all four are filled it stays on the last until the code is
                // sent, when all bullets are emptied and the first is current again.
                if (code.length <= bullets.size && v != buttonC && v != buttonB) {
                    currentBullet.setImageResource(R.drawable.pw_inputted)
                    if (code.length < bullets.size) {
                        currentBullet = bullets[code.length]
                    }
                }
                // Reached on the click that makes the code four digits long. For "123" followed by
                // 4, bullets[3] is filled and stays current.
                if (code.length == bullets.size) {
                    // submit the complete code on the main thread
                    mHandler.postDelayed({
                        // The submit and the reset run in a later main-thread message. Code,
                        // bullets and currentBullet are cleared there, so the keypad is ready for
                        // another try while the reply is pending.
                        doCheckCode(code)
                        code = ""
                        bullets.forEach { it.setImageResource(R.drawable.pw_input) }
                        currentBullet = bullets[0]
                    }, 1)
                }
            }
        }
        // Both control keys use the same listener as the digits, which tells them apart by
        // comparing views.
        listOf<View>(b1,
                b2,
                b3,
                b4,
                b5,
                b6,
                b7,
                b8,
                b9,
                b0,
                buttonC,
                buttonB).forEach {
            it.setOnClickListener(numButtonsListener)
        }
    }

    /**
     * Sets up the variable-length keypad. The entered digits are shown in an EditText. buttonB
     * acts as the submit key, and it is enabled only once the code has between four digits and the
     * flavor's maximum.
     */
    private fun initPinCodeUI2(root: View, dialog: Dialog) {
        val pinCodeLabel = root.findViewById<TextView>(R.id.pin_code_label)
        pinCodeLabel.text = when (checkType) {
            CHECK_TYPE_PINCODE -> {
                UIHelper.getResString(R.string.v2_mg_enter_pin)
            }
            CHECK_TYPE_MASTER_CODE -> {
                UIHelper.getResString(R.string.v2_mg_enter_master_code)
            }
            else -> {
                UIHelper.getResString(R.string.v2_mg_enter_master_code)
            }
        }
        val pinCodeEditText = root.findViewById<EditText>(R.id.pin_code_edit_text).also {
            // Stops the system keyboard from opening when the field gains focus, so digits come
            // only from the on-screen keys.
            it.showSoftInputOnFocus = false
        }
        val pinCodeClearImageView = root.findViewById<ImageView>(R.id.pin_code_clear_image_view)
        with(root) {
            val b1 = findViewById<TextView>(R.id.button1)
            val b2 = findViewById<TextView>(R.id.button2)
            val b3 = findViewById<TextView>(R.id.button3)
            val b4 = findViewById<TextView>(R.id.button4)
            val b5 = findViewById<TextView>(R.id.button5)
            val b6 = findViewById<TextView>(R.id.button6)
            val b7 = findViewById<TextView>(R.id.button7)
            val b8 = findViewById<TextView>(R.id.button8)
            val b9 = findViewById<TextView>(R.id.button9)
            val b0 = findViewById<TextView>(R.id.button0)
            val buttonC = findViewById<TextView>(R.id.buttonC)
            // Starts disabled because an empty code is below the four-digit minimum.
            val buttonB = findViewById<TextView>(R.id.buttonB).also { it.isEnabled = false }
            val numButtonsListener = object : View.OnClickListener {
                var code = ""
                private val pinCodeDigitsMin = 4
                // The flavor sets the maximum length. With a maximum of 6, codes of 4, 5 or 6
                // digits can be sent, and a seventh press adds nothing.
                private val pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits()

                override fun onClick(v: View) {
                    if (v == b1 && code.length < pinCodeDigits) code += "1"
                    else if (v == b2 && code.length < pinCodeDigits) code += "2"
                    else if (v == b3 && code.length < pinCodeDigits) code += "3"
                    else if (v == b4 && code.length < pinCodeDigits) code += "4"
                    else if (v == b5 && code.length < pinCodeDigits) code += "5"
                    else if (v == b6 && code.length < pinCodeDigits) code += "6"
                    else if (v == b7 && code.length < pinCodeDigits) code += "7"
                    else if (v == b8 && code.length < pinCodeDigits) code += "8"
                    else if (v == b9 && code.length < pinCodeDigits) code += "9"
                    else if (v == b0 && code.length < pinCodeDigits) code += "0"
                    else if (v == buttonC) {
                        // Cancel / close
                        dialog.dismiss()
                    } else if (v == buttonB && code.length >= pinCodeDigitsMin && code.length <= pinCodeDigits) {
                        // submit the code on the main thread
                        mHandler.postDelayed({
                            // The code is cleared after it is sent. The text field is not
                            // rewritten on a submit press, because the setText step below skips
                            // buttonB.
                            doCheckCode(code)
                            code = ""
                        }, 1)
                    } else if (v == pinCodeClearImageView) {
                        //clear all digits
                        pinCodeEditText.text.clear()
                        // Clearing empties the code and disables the submit key. It is the only
                        // step that disables submit.
                        code = ""
                        buttonB.isEnabled = false
                    }
                    if (v != buttonC && v != buttonB) {
                        // Keeps the field in step with code after each digit or clear press.
                        pinCodeEditText.setText(code)
                    }
                    if (pinCodeDigitsMin <= code.length && pinCodeDigits >= code.length) {
                        // Enables submit whenever the length is within the allowed range. For
                        // example, 4 digits with a maximum of 6 enables it, while 3 digits leaves
                        // it as it was.
                        buttonB.isEnabled = true
                    }
                }
            }
            // The clear icon shares the listener too, and it is told apart by view identity.
            listOf<View>(
                    b1,
                    b2,
                    b3,
                    b4,
                    b5,
                    b6,
                    b7,
                    b8,
                    b9,
                    b0,
                    buttonC,
                    buttonB,
                    pinCodeClearImageView
            ).forEach { b ->
                b.setOnClickListener(numButtonsListener)
            }
        } // end root.with
    }

    /**
     * Inner class, so it reads checkType, context, dialog and confirmPasswordListener from the
     * enclosing manager. A valid reply dismisses the dialog and then calls onSuccess. An invalid
     * reply, or one that fails the response check, calls onFailure with the wrong-PIN or
     * wrong-master-code message.
     */
    private inner class CheckCodeResponseListener(referencedFragment: CommandFragment, isShowProgressDialog: Boolean) : VolleyResponseListener(referencedFragment, isShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Its boolean result decides whether the "data" object is read at all.
            val isResponse = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val invalidMessage: String
            // Any checkType other than the PIN type gets the master-code message.
            invalidMessage = when (checkType) {
                CHECK_TYPE_PINCODE -> {
                    context.getString(R.string.v2_mg_pin_wrong)
                }
                CHECK_TYPE_MASTER_CODE -> {
                    context.getString(R.string.v2_mg_master_code_wrong)
                }
                else -> {
                    context.getString(R.string.v2_mg_master_code_wrong)
                }
            }
            if (isResponse) {
                if (responseJsonObject.has("data")) {
                    val data = responseJsonObject.getJSONObject("data")
                    // A missing flag counts as false. With CHECK_TYPE_MASTER_CODE, data
                    // {"isMatch": true} has no isMaster, so the code is judged invalid.
                    val isMatch = if (data.has("isMatch")) data.getBoolean("isMatch") else false
                    val isMaster = if (data.has("isMaster")) data.getBoolean("isMaster") else false

                    // PIN needs only isMatch. Master code needs isMatch and isMaster together. Any
                    // other checkType needs only isMaster.
                    val valid = when (checkType) {
                        CHECK_TYPE_PINCODE -> {
                            isMatch
                        }
                        CHECK_TYPE_MASTER_CODE -> {
                            isMatch && isMaster
                        }
                        else -> {
                            isMaster
                        }
                    }
                    if (valid) {
                        dialog.dismiss()
                        confirmPasswordListener.onSuccess()
                    } else {
                        //show error message
                        confirmPasswordListener.onFailure(invalidMessage)
                    }
                }
            } else {
                //show error message
                confirmPasswordListener.onFailure(invalidMessage)
            }
        }
    }

    /**
     * Hands the command name to VolleyErrorListener. Its own override adds no handling.
     */
    private class CheckCodeErrorListener(fragment: CommandFragment, isShowProgressDialog: Boolean, val command: String) : VolleyErrorListener(fragment, isShowProgressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }


    /**
     * onFailure receives a localized message ready to show. On the password and server paths,
     * onSuccess runs after the dialog has been dismissed.
     */
    interface OnConfirmPasswordListener {
        fun onSuccess()
        fun onFailure(message: String)
    }

    companion object {
        /**
         * A style value that matches none of these constants is built as the password dialog with
         * the password layout.
         */
        const val STYLE_PINCODE = 0
        const val STYLE_DIALOG_MASTER_CODE = 1
        const val STYLE_DIALOG_PASSWORD = 2

        /**
         * A checkType that matches neither constant gets master-code texts, and its validity
         * depends on isMaster alone.
         */
        const val CHECK_TYPE_PINCODE = 0
        const val CHECK_TYPE_MASTER_CODE = 1
    }
}
