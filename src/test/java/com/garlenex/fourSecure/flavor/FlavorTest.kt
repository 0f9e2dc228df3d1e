package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlavorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theFactoryGivesThisBuildsFlavorOnce() {
        val flavor = FlavorFactory.getFlavorInstance()
        assertTrue(flavor is FlavorNTactFlavor)
        assertSame(flavor, FlavorFactory.getFlavorInstance())
    }

    @Test
    fun modeStrings() {
        val flavor = FlavorFactory.getFlavorInstance()
        assertEquals(context.getString(R.string.v2_security_mode_disarm), flavor.toModeString(context, "0"))
        assertEquals(context.getString(R.string.v2_security_mode_away), flavor.toModeString(context, "1"))
        assertEquals(context.getString(R.string.v2_security_mode_home), flavor.toModeString(context, "2"))
        assertEquals("", flavor.toModeString(context, "21"))

        // a flavor with several home modes names each, and folds the plain ones into "home"
        val zeno = FlavorMyZenoFlavor()
        assertEquals(context.getString(R.string.v2_security_mode_home_b), zeno.toModeString(context, "22"))
        assertEquals(context.getString(R.string.v2_security_mode_home), zeno.toModeString(context, "25"))
        assertEquals("", zeno.toModeString(context, "2"))
    }
}
