/*
 * Validates a password by presence and length only; no content or character rules are applied
 * here.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class PasswordValidator(val minLength: Int, val maxLength: Int): ValidatorConvertible {
    init {
        Log.d("PasswordValidator","min: $minLength, max: $maxLength")
    }

    override fun validated(value: String): String {
        if (value.isEmpty()) throw ValidationException.IsEmptyException(
            MyApplication.instance.getString(R.string.v2_mg_required_pw))
        // Too short and too long get separate messages here. With minLength 8, a 5-character
        // password gets the too-short message, and with the default maxLength 63, a 64-character
        // one gets the max-limit message.
        if (value.length < minLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_account_pw_too_short), minLength, maxLength)
        if (value.length > maxLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)

        return value
    }
}
