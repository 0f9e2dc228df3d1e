/*
 * Defines the errors that validators throw when input is rejected; callers can match on the sealed
 * subtypes, and only the length error carries its bounds.
 */
package com.garlenex.fourSecure.helpers.validation

sealed class ValidationException(msg: String): Exception(msg) {
    class IsEmptyException(msg: String): ValidationException(msg)
    class LengthLimitException(msg: String, val minLength: Int, val maxLength: Int): ValidationException(msg)
    class InvalidFormatException(msg: String): ValidationException(msg)
    class ContainsSpecialCharException(msg: String): ValidationException(msg)
    class ConfirmPasswordNotMatchPasswordException(msg: String): ValidationException(msg)
}
