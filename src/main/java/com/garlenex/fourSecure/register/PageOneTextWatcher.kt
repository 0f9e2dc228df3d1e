/*
 * Copies the text of each first-page field into the matching property of the fragment's
 * mRegisterUser every time that field changes. One watcher is built per EditText. afterTextChanged
 * picks the target property by comparing its own EditText by reference with the fragment's fields.
 * A watcher attached to any other EditText writes nothing.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PageOneTextWatcher(private val edittext: EditText, private val fragment: RegisterUserFragment2) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    /**
     * mRegisterUser must already be non-null when text changes, or the !! throws; the stored value
     * is always the field's full current text.
     */
    override fun afterTextChanged(editable: Editable?) {
        when {
            edittext === fragment.mPasswordEditText -> fragment.mRegisterUser!!.mUserPW = fragment.mPasswordEditText.text.toString()
            edittext === fragment.mConfirmPasswordEditText -> fragment.mRegisterUser!!.mUserConfirmPW = fragment.mConfirmPasswordEditText.text.toString()
            edittext === fragment.mEmailEditText -> fragment.mRegisterUser!!.mEmail = fragment.mEmailEditText.text.toString()
            edittext === fragment.mMobilePhoneEditText -> fragment.mRegisterUser!!.mMobile = fragment.mMobilePhoneEditText.text.toString()
            edittext === fragment.mLandlineEditText -> fragment.mRegisterUser!!.mLandline = fragment.mLandlineEditText.text.toString()
        }
    }
}
