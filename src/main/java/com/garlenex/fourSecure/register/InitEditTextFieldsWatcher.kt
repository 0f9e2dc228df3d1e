package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Attached to the first two MAC fields of the link-panel page: once a field holds a full byte (two
 * characters), the focus moves on to the next MAC field.
 */
class InitEditTextFieldsWatcher(private val edittext: EditText, private val fragment: RegisterLinkPanelInfoFragment) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        if (editable?.length == 2) {
            when {
                edittext === fragment.mMac4 -> fragment.mMac5.requestFocus()
                edittext === fragment.mMac5 -> fragment.mMac6.requestFocus()
            }
        }
    }
}
