/*
 * String extensions that check email shape, look for special characters and hand typed validation
 * with length bounds to ValidatorFactory.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.helpers.validation.ValidatorFactory
import com.garlenex.fourSecure.helpers.validation.ValidatorType

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * The whole string must match, and CASE_INSENSITIVE lets the [A-Z]{2,4} ending accept lowercase
 * such as "com".
 */
fun String.isEmailValid(): Boolean =
    Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(this)
        .matches()

/**
 * find() returns true as soon as any one character matches the class.
 */
fun String.isContainsSpecialCharsPattern(specialCharsPattern: String = "[~,:;\\\\\"|<>’=!@#\$%^&*()-/]"): Boolean {
    val pattern: Pattern = Pattern.compile(specialCharsPattern)
    val matcher: Matcher = pattern.matcher(this)
    return matcher.find()
}

@Throws(Exception::class)
fun String.validated(validatorType: ValidatorType, minLength: Int = 0, maxLength: Int = 63): String {
    // Any exception from the built validator reaches the caller.
    return ValidatorFactory.validator(validatorType, minLength, maxLength).validated(this)
}
