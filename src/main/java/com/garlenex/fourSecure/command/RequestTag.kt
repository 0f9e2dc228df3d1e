/*
 * Holds a fixed description and returns it unchanged from toString.
 */
package com.garlenex.fourSecure.command

class RequestTag(private val mDescription: String) {
    override fun toString(): String {
        return mDescription
    }
}
