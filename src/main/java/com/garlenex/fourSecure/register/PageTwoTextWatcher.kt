/*
 * Copies the name and address fields of the second page into the matching properties of the
 * fragment's mRegisterUser on every text change. The watcher's own EditText is compared by
 * reference with each fragment field to pick the property. An EditText that matches none of them
 * is ignored.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PageTwoTextWatcher(private val edittext: EditText, private val fragment: RegisterUserFragment2) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        // A null Editable skips the update. mRegisterUser must be non-null here, as the !! throws
        // otherwise.
        if (editable != null) {
            when {
                edittext === fragment.mFirstNameEditText -> fragment.mRegisterUser!!.mFirstName = fragment.mFirstNameEditText.text.toString()
                edittext === fragment.mLastNameEditText -> fragment.mRegisterUser!!.mLastName = fragment.mLastNameEditText.text.toString()
                edittext === fragment.mStreetAddressEditText -> fragment.mRegisterUser!!.mStreetAddress = fragment.mStreetAddressEditText.text.toString()
                edittext === fragment.mStateEditText -> fragment.mRegisterUser!!.mState = fragment.mStateEditText.text.toString()
                edittext === fragment.mZIPcodeEditText -> fragment.mRegisterUser!!.mZipCode = fragment.mZIPcodeEditText.text.toString()
            }
        }
    }
}
