/*
 * Validates an email field by checking, in order, that it is non-empty, within the length bounds
 * and accepted by isEmailValid, and returns the value unchanged when all checks pass.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.isEmailValid
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class EmailValidator(val minLength: Int, val maxLength: Int): ValidatorConvertible {
    init {
        Log.d("EmailValidator","min: $minLength, max: $maxLength")
    }

    override fun validated(value: String): String {
        if (value.isEmpty()) throw ValidationException.IsEmptyException(
            MyApplication.instance.getString(R.string.v2_mg_required_email))
        // Too-short and too-long values both get the max-limit message, and callers can read
        // minLength and maxLength from the exception. With the defaults 0 and 63, a 64-character
        // address fails here before the format check runs.
        if (value.length < minLength || value.length > maxLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)
        if (!value.isEmailValid()) throw ValidationException.InvalidFormatException(
            MyApplication.instance.getString(R.string.v2_mg_invalid_format_email))
        return value
    }

}
