/*
 * Validates a username: it must be non-empty, within the bounds and free of characters matched by
 * isContainsSpecialCharsPattern, and it is returned unchanged on success.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.isContainsSpecialCharsPattern
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class UserNameValidator(val minLength: Int, val maxLength: Int): ValidatorConvertible {
    init {
        Log.d("UserNameValidator","min: $minLength, max: $maxLength")
    }

    override fun validated(value: String): String {
        if (value.isEmpty()) throw ValidationException.IsEmptyException(
            MyApplication.instance.getString(R.string.v2_mg_required_userid))
        // Length is checked before characters, so a value that is both too long and has special
        // characters reports the length error. Too short and too long carry different messages,
        // and both exceptions include minLength and maxLength.
        if (value.length < minLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_account_username_too_short), minLength, maxLength)
        if (value.length > maxLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength)

        if (value.isContainsSpecialCharsPattern()) throw ValidationException.ContainsSpecialCharException(
            MyApplication.instance.getString(R.string.v2_mg_no_special_char_allowed))

        return value
    }
}
