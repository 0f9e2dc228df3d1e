/*
 * Checks that under the _4Control app type, set by Flavors.with, a demo sign-in lands on
 * FourControlMainFragment with two tabs. Tab taps must swap HAFragment and FavoritesFragment in
 * and out of tabContent. The drawer must hide the code, startup and user-info rows, while its
 * about and notification rows open their own screens. Each step waits on Cloud.await rather than
 * asserting at once, because the fragments and the panel state arrive asynchronously.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.design.widget.TabLayout
import android.view.View
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.FourControlMainFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.Drawer
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.favoritesTab.FavoritesFragment
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.AppType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FourControlJobsTest {

    /** The 4Control build's main screen: automation and favourites tabs; its drawer has only notifications, about and logout. */
    @Test
    fun theFourControlBuildOpensItsTabsAndDrawerRows() = Flavors.with(null, AppType._4Control) {
        val main = SignIn.asDemo()
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is FourControlMainFragment)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        val shown = { tabContent(main) }
        Cloud.await { shown().any { it is HAFragment } }
        Cloud.settle()      // the panel's online state: a tab tap is ignored while it is offline
        tabs.getTabAt(1)!!.select()
        // Both halves are needed: the new tab's fragment can be added before the old one is
        // removed, so waiting only for the new one could pass while both are still attached.
        Cloud.await { shown().any { it is FavoritesFragment } && shown().none { it is HAFragment } }
        tabs.getTabAt(0)!!.select()
        Cloud.await { shown().any { it is HAFragment } && shown().none { it is FavoritesFragment } }

        shadowOf(main).clickMenuItem(R.id.open_drawer)
        val drawer = main.findViewById<View>(R.id.nav_right_view)
        // The hidden rows must be GONE, so a row that was only made INVISIBLE would fail this
        // check.
        for (id in listOf(R.id.code, R.id.startup, R.id.user_info)) assertEquals(View.GONE, drawer.findViewById<View>(id).visibility)
        for ((id, screen) in mapOf(R.id.about to AboutActivity::class.java, R.id.notification_setting to NotificationActivity::class.java)) {
            assertTrue(screen.isInstance(Drawer.open(main, id)))
        }
    }
}
