/*
 * Copies the device name and three MAC address parts into mRegisterUser as the user types. It also
 * moves focus through mMac4, mMac5 and mMac6, so the address can be entered in one pass. As with
 * the other page watchers, the target is chosen by comparing the attached EditText by reference
 * with the fragment's fields.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PageThreeTextWatcher(private val edittext: EditText,
                                         private val fragment: RegisterUserFragment2) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        if (editable != null) {
            // The device name is stored at any length. A MAC part is stored only when the text is
            // exactly 2 characters long; any other length leaves mRegisterUser unchanged.
            if (editable.length == 2 || edittext === fragment.mDeviceNameEditText) {
                when {
                    edittext === fragment.mDeviceNameEditText -> fragment.mRegisterUser!!.mPanelName = fragment.mDeviceNameEditText.text.toString()
                    edittext === fragment.mMac4 -> {
                        fragment.mRegisterUser!!.mMac4 = fragment.mMac4.text.toString()
                        // Once mMac4 holds two characters, typing continues in mMac5 without a
                        // tap. mMac6 is the last part and moves focus nowhere.
                        fragment.mMac5.requestFocus()
                    }
                    edittext === fragment.mMac5 -> {
                        fragment.mRegisterUser!!.mMac5 = fragment.mMac5.text.toString()
                        fragment.mMac6.requestFocus()
                    }
                    edittext === fragment.mMac6 -> fragment.mRegisterUser!!.mMac6 = fragment.mMac6.text.toString()
                }
            }
        }
    }
}
