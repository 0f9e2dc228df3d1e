/*
 * Wraps android.util.Log with one method per level, logging a null message as an empty string so
 * callers can pass null directly.
 */
package com.garlenex.fourSecure.helpers

import android.util.Log

object LogUtils {

    fun v(tag: String, msg: String?) {
        Log.v(tag, msg ?: "")
    }

    fun d(tag: String, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun i(tag: String, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    fun w(tag: String, msg: String?) {
        Log.w(tag, msg ?: "")
    }

    fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "")
    }
}
