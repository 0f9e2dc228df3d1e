/*
 * Contract for types that return a validated form of a string.
 */
package com.garlenex.fourSecure.helpers.validation

interface ValidatorConvertible {
    fun validated(value: String): String
}
