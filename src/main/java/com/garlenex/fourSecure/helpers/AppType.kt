package com.garlenex.fourSecure.helpers

enum class AppType {
    _4Control, _GX, _4Door, _4Secure, _4Both;

    companion object {
        // One app type per build, as FlavorFactory's flavor is: this build (BuildConfig.FLAVOR "ntact") is a 4Secure build.
        private var sCurrent: AppType = _4Secure

        fun getCurrent(): AppType = sCurrent

        val current: AppType
            @JvmName("currentProperty") get() = sCurrent

        val Current: AppType
            @JvmName("currentAlias") get() = sCurrent
    }
}
