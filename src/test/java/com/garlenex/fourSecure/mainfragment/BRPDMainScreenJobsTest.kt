/*
 * Signs in with an account whose panel leads to BRPDMainFragment, then checks the events list, the
 * alarm filter and the right-hand drawer. Flavors.with(null, AppType._GX) wraps the whole test
 * body, so the app type applies while it runs. Fragments, rows and drawer text arrive
 * asynchronously, so each check after sign-in goes through Cloud.await.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.helpers.AppType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BRPDMainScreenJobsTest {

    /** A GX build's user with a panel of SXML version 10: the BRPD main screen, its events and its drawer. */
    @Test
    fun aVersion10PanelOpensTheBRPDScreenWithItsEventsAndDrawer() = Flavors.with(null, AppType._GX) {
        val main = SignIn.asDemo("gx", "gx1234")
        // single() fails if no MainFragment is attached, or more than one, and the is check
        // requires the BRPD subtype.
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is BRPDMainFragment)
        var events: EventsFragment? = null
        Cloud.await { main.supportFragmentManager.fragments.filterIsInstance<EventsFragment>().firstOrNull()?.also { events = it } != null }
        // the BRPD events layout: the bound device's name and state above the list, no media filter
        val root = events!!.view!!
        assertTrue(root.findViewById<View>(R.id.device_name) != null && root.findViewById<View>(R.id.br_connect_icon) != null)
        // The media filter is hidden in this layout.
        assertEquals(View.GONE, root.findViewById<View>(R.id.media_text_view).visibility)
        val list = root.findViewById<RecyclerView>(R.id.events_recycler_view)
        // A row showing either of the two emergency labels is enough.
        Cloud.await { Screens.rows(list).any { Screens.texts(it).any { t -> t.contains("Pendant panic") || t.contains("Personal emergency") } } }
        root.findViewById<View>(R.id.alarm_text_view).performClick()
        // Settling lets the list refresh after the alarm filter is tapped. The emergency rows must
        // still be there afterwards.
        Cloud.settle()
        assertTrue(Screens.rows(list).any { Screens.texts(it).any { t -> t.contains("Pendant panic") || t.contains("Personal emergency") } })

        shadowOf(main).clickMenuItem(R.id.open_drawer)
        val drawer = main.findViewById<View>(R.id.nav_right_view)
        // The drawer's email is filled in asynchronously, after the drawer opens.
        Cloud.await { drawer.findViewById<TextView>(R.id.email_text_view).text.toString() == "gx@example.com" }
        assertEquals(View.GONE, drawer.findViewById<View>(R.id.code).visibility)
        val rows = mapOf(R.id.user_info to UserInfoActivity::class.java, R.id.notification_setting to NotificationActivity::class.java,
                R.id.about to AboutActivity::class.java, R.id.brpd to BRPDActivity::class.java)
        for ((id, screen) in rows) {
            val row = drawer.findViewById<View>(id)
            // The resource entry name is the assertion message, so a failure names the row that
            // was hidden.
            assertEquals(main.resources.getResourceEntryName(id), View.VISIBLE, row.visibility)
            row.performClick()
            var started: android.content.Intent? = null
            // Each click's intent is taken off the queue, so the next row's check reads only its
            // own intent.
            Cloud.await { shadowOf(main).nextStartedActivity?.also { started = it } != null }
            assertEquals(screen.name, started!!.component!!.className)
        }
    }
}
