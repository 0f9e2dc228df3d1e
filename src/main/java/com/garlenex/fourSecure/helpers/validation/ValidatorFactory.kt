/*
 * Builds the validator for a field kind. The caller passes a ValidatorType and optional bounds,
 * gets back a ValidatorConvertible, then calls validated on each input and catches
 * ValidationException to show its message.
 */
package com.garlenex.fourSecure.helpers.validation

import com.garlenex.fourSecure.helpers.validation.validator.ConfirmPasswordValidator
import com.garlenex.fourSecure.helpers.validation.validator.EmailValidator
import com.garlenex.fourSecure.helpers.validation.validator.NormalValidator
import com.garlenex.fourSecure.helpers.validation.validator.PasswordValidator
import com.garlenex.fourSecure.helpers.validation.validator.UserNameValidator

class ValidatorFactory {
    companion object {
        /**
         * Bounds default to 0 and 63. The when has no else branch, so adding a ValidatorType
         * subtype stops this from compiling until a case is added.
         */
        fun validator(type: ValidatorType, minLength: Int = 0, maxLength: Int = 63): ValidatorConvertible {
            return when (type) {
                is ValidatorType.username -> UserNameValidator(minLength, maxLength)
                is ValidatorType.password -> PasswordValidator(minLength, maxLength)
                is ValidatorType.confirmPassword -> ConfirmPasswordValidator(type.password, minLength, maxLength)
                is ValidatorType.email -> EmailValidator(minLength, maxLength)
                is ValidatorType.normal -> NormalValidator(minLength, maxLength)
            }
        }
    }
}
