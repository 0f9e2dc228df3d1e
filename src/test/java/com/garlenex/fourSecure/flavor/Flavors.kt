package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.helpers.AppType

/**
 * For tests of screens that another build selects (BuildConfig.FLAVOR picks one flavor per build, and each build has one
 * app type; this build is "ntact", a 4Secure build): runs [block] with [flavor] as FlavorFactory's instance (null: this
 * build's) and [appType] as the app type, as that build would have them, and puts this build's back.
 */
object Flavors {
    private val field = FlavorFactory::class.java.getDeclaredField("sFlavorInstance").apply { isAccessible = true }
    private val type = AppType::class.java.getDeclaredField("sCurrent").apply { isAccessible = true }

    fun <T> with(flavor: FlavorBase?, appType: AppType = AppType._4Secure, block: () -> T): T {
        field.set(null, flavor)
        type.set(null, appType)
        try {
            return block()
        } finally {
            field.set(null, null)
            type.set(null, AppType._4Secure)
        }
    }
}
