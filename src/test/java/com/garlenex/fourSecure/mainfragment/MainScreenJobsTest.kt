package com.garlenex.fourSecure.mainfragment

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.GspMainFragment.GspMainFragment
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.panelManagement.PanelManagementActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.SecomZ1HomeFragment
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.login.LoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What a main screen shows in its tab's place: its added fragments other than the main fragment itself. */
internal fun tabContent(main: MainActivity): List<Fragment> =
        main.supportFragmentManager.fragments.filter { it !is MainFragment && it.isAdded }

@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    /** A dialog left showing would be torn down in the next test, after Robolectric has reset the looper: close them here. */
    @org.junit.After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Fails unless the single MainFragment is GspMainFragment, and returns only once the tab bar
     * has at least one tab.
     */
    private fun mainScreen(): MainActivity {
        val main = SignIn.asDemo()
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is GspMainFragment)
        // the tabs come after the voucher-level reply
        Cloud.await { main.findViewById<TabLayout>(R.id.tabs).tabCount > 0 }
        return main
    }

    @Test
    fun eachTabSwapsInItsFragment() {
        val main = mainScreen()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // demo panel on service plan level 1: no automation tab in this flavor
        assertEquals(3, tabs.tabCount)
        Cloud.await { tabContent(main).any { it is HomeFragment } }
        tabs.getTabAt(1)!!.select()
        Cloud.await { tabContent(main).any { it is AllDevicesFragment } }
        // Checked once, without waiting: by the time AllDevicesFragment is added, HomeFragment
        // must already be gone. This is stricter than the two-part waits used elsewhere.
        assertTrue(tabContent(main).none { it is HomeFragment })
        tabs.getTabAt(2)!!.select()
        Cloud.await { tabContent(main).any { it is EventsFragment } }
        assertTrue(tabContent(main).none { it is AllDevicesFragment })
        tabs.getTabAt(0)!!.select()
        Cloud.await { tabContent(main).any { it is HomeFragment } && tabContent(main).none { it is EventsFragment } }
    }

    @Test
    fun theDrawerShowsTheUserAndStartsEachEntry() {
        val main = mainScreen()
        StandInPanel.mode("disarm") // the code and bypass entries open only while the panel is disarmed
        shadowOf(main).clickMenuItem(R.id.open_drawer)
        val drawer = main.findViewById<View>(R.id.nav_right_view)
        Cloud.await { drawer.findViewById<TextView>(R.id.email_text_view).text.isNotEmpty() }
        assertEquals("demo@example.com", drawer.findViewById<TextView>(R.id.email_text_view).text.toString())
        assertEquals("5550100", drawer.findViewById<TextView>(R.id.phone_text_view).text.toString())
        assertTrue(drawer.findViewById<TextView>(R.id.name_text_view).text.isNotEmpty())

        val entries = mapOf(R.id.user_info to UserInfoActivity::class.java, R.id.notification_setting to NotificationActivity::class.java,
                R.id.startup to StartupActivity::class.java, R.id.about to AboutActivity::class.java,
                R.id.panel_management to PanelManagementActivity::class.java, R.id.code to CodeActivity::class.java,
                R.id.device_bypass to ByPassActivity::class.java)
        // nextStartedActivity pops one recorded start per round. If an entry started two
        // activities, the next round would read the leftover one and fail.
        for ((id, screen) in entries) {
            val entry = drawer.findViewById<View>(id)
            assertEquals(main.resources.getResourceEntryName(id), View.VISIBLE, entry.visibility)
            entry.performClick()
            // typedInto holds the pad that has already had four presses. Cloud.await may run its
            // body many times, so this keeps each pad from being typed into more than once.
            var started: android.content.Intent? = null
            var typedInto: android.app.Dialog? = null
            Cloud.await {
                // the code and bypass entries first ask for the master code on the PIN pad
                ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !== typedInto && it.findViewById<View>(R.id.button1) != null }?.let { pad ->
                    pad.findViewById<View>(R.id.button1)?.let { one -> repeat(4) { one.performClick() }; typedInto = pad }
                }
                // also stores the intent before the null test, so the wait ends on the first
                // recorded activity start.
                shadowOf(main).nextStartedActivity?.also { started = it } != null
            }
            // Only the component class is compared; extras and flags are not checked.
            assertEquals(screen.name, started!!.component!!.className)
        }
    }

    @Test
    fun pollingKeepsOnlineStateAndUnreadBadgeFresh() {
        val main = mainScreen()
        val blocker = main.findViewById<View>(R.id.offline_blocker)
        val badge = main.findViewById<View>(R.id.badge)
        // Starts from an online panel, so a VISIBLE blocker later can only come from polling.
        Cloud.await { blocker.visibility == View.GONE }
        try {
            StandInPanel.set(JSONObject().put("online", false))
            StandInPanel.mode("disarm") // a mode change is a new unread event
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            Cloud.await { blocker.visibility == View.VISIBLE && badge.visibility == View.VISIBLE }
            // The badge text must parse as an integer above zero. Text that is not a number throws
            // NumberFormatException and fails the test.
            assertTrue(main.findViewById<TextView>(R.id.badge_textview).text.toString().toInt() > 0)
        } finally {
            StandInPanel.set(JSONObject().put("online", true))
        }
        // Another ten seconds lets a poll read the restored online flag, after which the blocker
        // must hide again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Cloud.await { blocker.visibility == View.GONE }
    }

    /** Of the other main screens, this build (ntact: app type _4Secure) reaches only the video-door one, for a panel of XML version 6. */
    @Test
    fun aVideoDoorPanelOpensTheVideoDoorScreen() {
        // Granted before sign-in, so the video-door screen starts with the audio permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val main = SignIn.asDemo("vdoor", "vdoor1234")
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is FourDoorClimaxMainFragment)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        Cloud.await { tabContent(main).any { it is IPCamDeviceFragment } }
        // the door station's play button (its way to the live view), scrolled to as a person would, lies whole in its cell and the window
        val play = main.findViewById<View>(R.id.cam1).findViewById<View>(R.id.play)
        Cloud.await { play.isShown && play.height > 0 }
        // With immediate set to true, the scroll happens at once, so the next lines can measure
        // the button's visible area.
        play.requestRectangleOnScreen(android.graphics.Rect(0, 0, play.width, play.height), true)
        val seen = android.graphics.Rect()
        // getGlobalVisibleRect returns false when no part of the view is visible. Equal heights
        // mean no part of the button is clipped vertically; its width is not checked.
        assertTrue(play.getGlobalVisibleRect(seen) && seen.height() == play.height)
        tabs.getTabAt(1)!!.select()
        Cloud.await { tabContent(main).any { it is EventsFragment } && tabContent(main).none { it is IPCamDeviceFragment } }
    }

    /** The Secom merge build's main screen: security (the Z1 home), automation, cameras, events, announcements. */
    @Test
    fun theSecomMergeBuildOpensItsMainScreenWithItsTabs() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = SignIn.asDemo()
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is Secom4SecureMainFragment)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(5, tabs.tabCount)
        Cloud.await { tabContent(main).any { it is SecomZ1HomeFragment } }
        // Index 2 is the cameras tab and index 3 the events tab. Tabs 1 and 4 are not visited.
        tabs.getTabAt(2)!!.select()
        Cloud.await { tabContent(main).any { it is IPCamDeviceFragment } && tabContent(main).none { it is SecomZ1HomeFragment } }
        tabs.getTabAt(3)!!.select()
        Cloud.await { tabContent(main).any { it is EventsFragment } && tabContent(main).none { it is IPCamDeviceFragment } }
        tabs.getTabAt(0)!!.select()
        Cloud.await { tabContent(main).any { it is SecomZ1HomeFragment } && tabContent(main).none { it is EventsFragment } }
    }

    /** The Secom merge build opens its own video-door screen for a panel of XML version 6. */
    @Test
    fun theSecomMergeBuildOpensItsVideoDoorScreen() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = SignIn.asDemo("vdoor", "vdoor1234")
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is FourDoorSecomMainFragment)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        Cloud.await { tabContent(main).any { it is IPCamDeviceFragment } }
        tabs.getTabAt(1)!!.select()
        Cloud.await { tabContent(main).any { it is EventsFragment } && tabContent(main).none { it is IPCamDeviceFragment } }
    }

    @Test
    fun backKeyAsksToSignOut() {
        val main = mainScreen()
        // onKeyDown is called directly with a back key-down event, so the activity's own key
        // handler must raise the prompt.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
        // The last AlertDialog shown is taken as the quit prompt, and its message must be the
        // v2_mg_confirm_quit string.
        val ask = ShadowDialog.getShownDialogs().filterIsInstance<android.support.v7.app.AlertDialog>().last()
        assertTrue(ask.isShowing)
        assertEquals(main.getString(R.string.v2_mg_confirm_quit), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The login start is read from the shadow application rather than the activity's shadow.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: android.content.Intent? = null
        Cloud.await { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
    }
}
