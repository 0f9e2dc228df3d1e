/*
 * Validates a general name-like field. It rejects empty input, input outside the length bounds and
 * input matching isContainsSpecialCharsPattern, and throws the first failure as a
 * ValidationException.
 */
package com.garlenex.fourSecure.helpers.validation.validator

import android.util.Log

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.isContainsSpecialCharsPattern
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorConvertible

class NormalValidator(val minLength: Int, val maxLength: Int): ValidatorConvertible {
    init {
        Log.d("NormalValidator","min: $minLength, max: $maxLength")
    }

    override fun validated(value: String): String {
        // The empty check gives the required-name message. Because it runs first, an empty value
        // never reaches the length check, even when minLength is above 0.
        if (value.isEmpty()) throw ValidationException.IsEmptyException(MyApplication.instance.getString(R.string.v2_mg_required_name)
        )
        if (value.length < minLength || value.length > maxLength) throw ValidationException.LengthLimitException(
            MyApplication.instance.getString(R.string.v2_mg_max_limit_length), minLength, maxLength
        )

        // This check runs only after the length passes, so an over-long value with special
        // characters reports the length error.
        if (value.isContainsSpecialCharsPattern()) throw ValidationException.ContainsSpecialCharException(
            MyApplication.instance.getString(R.string.v2_mg_no_special_char_allowed))

        return value
    }
}
