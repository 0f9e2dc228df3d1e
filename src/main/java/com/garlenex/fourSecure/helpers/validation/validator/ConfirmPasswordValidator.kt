/*
 * Checks a confirm-password entry against the password captured when this validator was built, so
 * a new validator is needed whenever the password changes.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class ConfirmPasswordValidator(val password: String, val minLength: Int, val maxLength: Int): ValidatorConvertible {
    init {
        Log.d("ConfirmPasswordValidator","min: $minLength, max: $maxLength")
    }

    /**
     * Checks run in the order empty, length, match. An empty entry reports the required message
     * even when minLength is 0, and a length outside the bounds gets the same max-limit message
     * whether it is too short or too long.
     */
    override fun validated(value: String): String {
        if (value.isEmpty()) throw ValidationException.IsEmptyException(
            MyApplication.instance.getString(R.string.v2_mg_required_pw)
        )
        if (value.length < minLength || value.length > maxLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength
        )
        if (value != password) throw ValidationException.ConfirmPasswordNotMatchPasswordException(
            MyApplication.instance.getString(R.string.v2_mg_confirm_password_failed))

        return value
    }
}
