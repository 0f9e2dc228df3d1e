package com.garlenex.fourSecure.flavor

/**
 * For tests of screens that another build's flavor selects (BuildConfig.FLAVOR picks one flavor per build; this build is
 * "ntact"): runs [block] with [flavor] as FlavorFactory's instance, as that build would have it, and puts this build's back.
 */
object Flavors {
    private val field = FlavorFactory::class.java.getDeclaredField("sFlavorInstance").apply { isAccessible = true }

    fun <T> with(flavor: FlavorBase, block: () -> T): T {
        field.set(null, flavor)
        try {
            return block()
        } finally {
            field.set(null, null)
        }
    }
}
