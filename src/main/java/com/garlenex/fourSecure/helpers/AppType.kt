package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.BuildConfig

enum class AppType {
    _4Control, _GX, _4Door, _4Secure, _4Both;

    companion object {
        // The app type follows the build's flavor; "ntact" is a 4Secure build.
        fun getCurrent(): AppType {
            return when (BuildConfig.FLAVOR) {
                "ntact" -> _4Secure
                else -> _4Secure
            }
        }

        val current: AppType
            @JvmName("currentProperty") get() = getCurrent()

        val Current: AppType
            @JvmName("currentAlias") get() = getCurrent()
    }
}
