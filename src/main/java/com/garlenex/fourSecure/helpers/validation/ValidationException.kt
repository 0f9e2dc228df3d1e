package com.garlenex.fourSecure.helpers.validation

/**
 * Each nested exception carries a user-facing message; LengthLimitException also carries the
 * bounds that were checked.
 */
sealed class ValidationException(msg: String): Exception(msg) {
    class IsEmptyException(msg: String): Exception(msg)
    class LengthLimitException(msg: String, val minLength: Int, val maxLength: Int): Exception(msg)
    class InvalidFormatException(msg: String): Exception(msg)
    class ContainsSpecialCharException(msg: String): Exception(msg)
    class ConfirmPasswordNotMatchPasswordException(msg: String): Exception(msg)
}
