/*
 * Exercises the GX main screen under AppType._GX. A demo sign-in must reach GXMainFragment, whose
 * five tabs each swap in one fragment and whose start-up launches BackgroundService. Its drawer
 * must show the demo user and open each of five entry screens. The last test signs in twice, so
 * the start page chosen in StartupActivity during the first sign-in is read back by the second.
 * After each test, closeDialogs dismisses any dialog still showing and drains the main looper.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.Drawer
import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.healthcareTab.HealthCareFragment
import com.garlenex.fourSecure.helpers.AppType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The GX build's main screen (app type _GX): its five tabs, its drawer and what MainActivity starts for it. */
@RunWith(RobolectricTestRunner::class)
class GXMainScreenJobsTest {

    @org.junit.After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * single() throws if no MainFragment or more than one is attached, so this fails unless
     * exactly one exists and it is GXMainFragment.
     */
    private fun mainScreen(): MainActivity {
        val main = SignIn.asDemo()
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is GXMainFragment)
        return main
    }

    @Test
    fun eachTabSwapsInItsFragment() = Flavors.with(null, AppType._GX) {
        val main = mainScreen()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(5, tabs.tabCount)
        Cloud.await { tabContent(main).any { it is AllDevicesFragment } }
        val order = listOf(HAFragment::class.java, HealthCareFragment::class.java, IPCamDeviceFragment::class.java,
                EventsFragment::class.java, AllDevicesFragment::class.java)
        // Tracks the fragment class the previous tap should have removed. It starts as
        // AllDevicesFragment because the screen opens on that fragment.
        var before: Class<*> = AllDevicesFragment::class.java
        for ((i, screen) in order.withIndex()) {
            // The order list starts from tab 1, so (i + 1) % 5 selects tabs 1, 2, 3, 4 and then 0.
            // For i = 4, (4 + 1) % 5 = 0 returns to the first tab, which brings AllDevicesFragment
            // back.
            tabs.getTabAt((i + 1) % 5)!!.select()
            // Copied into a val so the await lambda reads this step's class, not the var that the
            // loop reassigns afterwards.
            val left = before
            Cloud.await { tabContent(main).any { screen.isInstance(it) } && tabContent(main).none { left.isInstance(it) } }
            Cloud.settle()
            before = screen
        }
    }

    @Test
    fun theMainScreenStartsTheBluetoothBackgroundService() = Flavors.with(null, AppType._GX) {
        mainScreen()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence keeps calling nextStartedService until it returns null, which drains
        // every service start the shadow application recorded. The list becomes the failure
        // message.
        val started = generateSequence { app.nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), BackgroundService::class.java.name in started)
    }

    @Test
    fun theDrawerShowsTheUserAndStartsEachEntry() = Flavors.with(null, AppType._GX) {
        val main = mainScreen()
        shadowOf(main).clickMenuItem(R.id.open_drawer)
        val drawer = main.findViewById<View>(R.id.nav_right_view)
        Cloud.await { drawer.findViewById<TextView>(R.id.email_text_view).text.isNotEmpty() }
        assertEquals("demo@example.com", drawer.findViewById<TextView>(R.id.email_text_view).text.toString())
        assertEquals("demo", drawer.findViewById<TextView>(R.id.name_text_view).text.toString())

        val entries = mapOf(R.id.user_info to UserInfoActivity::class.java, R.id.notification_setting to NotificationActivity::class.java,
                R.id.smartalert_setting to SmartAlertActivity::class.java, R.id.startup to StartupActivity::class.java,
                R.id.about to AboutActivity::class.java)
        for ((id, screen) in entries) {
            assertEquals(main.resources.getResourceEntryName(id), View.VISIBLE, drawer.findViewById<View>(id).visibility)
            val opened = Drawer.open(main, id)
            // Compares the exact class, so a subclass of the expected screen fails here, unlike
            // the isInstance checks in the other tests.
            assertEquals(screen, opened.javaClass)
            // each screen is one SingleFragmentActivity: opened, it holds its page
            Cloud.await { (opened as android.support.v4.app.FragmentActivity).supportFragmentManager.fragments.isNotEmpty() }
            assertTrue(screen.simpleName, !opened.isFinishing)
            opened.finish()
        }
    }

    /** The start page offers the GX pages; the one chosen is the tab the next sign-in opens. */
    @Test
    fun theChosenStartPageOpensAtTheNextSignIn() = Flavors.with(null, AppType._GX) {
        val main = mainScreen()
        val startup = Drawer.open(main, R.id.startup)
        startup.findViewById<View>(R.id.startup_button).performClick()
        val choices = Drawer.dialog()
        val list = choices.listView
        val gx = listOf(R.string.v2_hd_all_device, R.string.v2_hd_automation, R.string.v2_hd_healthcare, R.string.v2_hd_cam, R.string.v2_hd_event)
                .map { main.getString(it) }
        val offered = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Nine choices in all. The five GX pages must be among them and the security page must
        // not.
        assertEquals(9, offered.size)
        assertTrue(offered.toString(), offered.containsAll(gx))
        assertTrue(offered.none { it == main.getString(R.string.v2_hd_security) })
        val healthcare = offered.indexOf(main.getString(R.string.v2_hd_healthcare))
        // performItemClick needs a view, a position and an id, so the view is built by the adapter
        // for the healthcare position. The positive button then confirms the pick, and
        // startup_current must show the healthcare label.
        list.performItemClick(list.adapter.getView(healthcare, null, list), healthcare, list.adapter.getItemId(healthcare))
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(main.getString(R.string.v2_hd_healthcare), startup.findViewById<TextView>(R.id.startup_current).text.toString())

        // A second sign-in must open on tab position 2, the tab that eachTabSwapsInItsFragment
        // reaches with (1 + 1) % 5 to show HealthCareFragment.
        val next = mainScreen()
        Cloud.await { tabContent(next).any { it is HealthCareFragment } }
        assertEquals(2, next.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
    }
}
