package com.garlenex.fourSecure.eventTab

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.eventTab.Screens.Other
import com.garlenex.fourSecure.eventTab.Screens.row
import com.garlenex.fourSecure.eventTab.Screens.rows
import com.garlenex.fourSecure.eventTab.Screens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EventJobsTest {

    private fun eventsTab(main: MainActivity): RecyclerView {
        Screens.tab(main, -1)
        var list: RecyclerView? = null
        Cloud.await { main.findViewById<RecyclerView>(R.id.events_recycler_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 }?.also { list = it } != null }
        return list!!
    }

    private fun eventCount(list: RecyclerView): Int {
        val a = list.adapter as SimpleSectionedRecyclerViewAdapter
        return (0 until a.itemCount).count { !a.isSectionHeaderPosition(it) }
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.event_description_text_view)?.text?.toString()

    @Test
    fun theListShowsEventsByDayMarksUnreadAndPagesToOlderOnes() {
        val main = SignIn.asDemo()
        Other.disarm() // a new unread event of today
        val list = eventsTab(main)
        assertEquals(5, eventCount(list))

        val shown = rows(list)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(today, shown[0].findViewById<TextView>(R.id.section_text).text.toString())
        val top = shown[1]
        assertEquals("mode disarm", title(top))
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.unread_dot).visibility)
        assertEquals(Typeface.BOLD, top.findViewById<TextView>(R.id.event_description_text_view).typeface.style and Typeface.BOLD)
        val firstPageDays = shown.mapNotNull { it.findViewById<TextView>(R.id.section_text)?.text?.toString() }

        // scrolling to the end fetches the next, older page
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Cloud.await { rows(list); eventCount(list) > 5 }
        val days = rows(list).mapNotNull { it.findViewById<TextView>(R.id.section_text)?.text?.toString() }
        assertTrue(days.containsAll(firstPageDays))
        assertEquals(days, days.sortedDescending())
    }

    @Test
    fun anEventWithCapturedImagesOpensItsDetailWithTheImagePager() {
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        main.findViewById<View>(R.id.media_text_view).performClick()
        Cloud.await { rows(list).none { title(it) == "Armed by demo" } && rows(list).any { title(it) == "Motion detected" } }

        row(list, "Motion detected").performClick()
        val detail = Screens.follow(main, EventDetailActivity::class.java)
        assertEquals("Motion detected", detail.findViewById<TextView>(R.id.name_text_view).text.toString())
        assertEquals("2024-05-02 10:02:00", detail.findViewById<TextView>(R.id.date_text_view).text.toString())
        val next = detail.findViewById<View>(R.id.next_image)
        val prev = detail.findViewById<View>(R.id.prev_image)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.image_view).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.downloadButton).visibility)
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        assertEquals(View.VISIBLE, prev.visibility)
        assertEquals(View.INVISIBLE, next.visibility)
        // the capture is marked read on the cloud
        Cloud.await {
            val all = Other.call("GET", "event/getCaptureImage").getJSONArray("data")
            (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("id") == "2" }.getString("read") == "true"
        }
    }

    @Test
    fun anEventWithAPositionOpensOnTheMap() {
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        main.findViewById<View>(R.id.date_text_view).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, 3, 27)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.await { eventCount(list) == 1 && rows(list).any { title(it) == "Panic from phone" } }
        assertEquals("2024-04-27", rows(list)[0].findViewById<TextView>(R.id.section_text).text.toString())

        row(list, "Panic from phone").performClick()
        val map = Screens.follow(main, EventDetailMapActivity::class.java)
        assertTrue(map.findViewById<TextView>(R.id.area_zone_text_view).text.toString().startsWith("N: 25° 1' 58.8\""))
        Cloud.await { texts(map.window.decorView).any { it.startsWith("Panic from phone (25.03300, 121.56540)") } }
    }

    @Test
    fun readingOneEventThenLeavingTheTabReadsAllAndTheBadgeFollows() {
        val main = SignIn.asDemo()
        Other.disarm()
        Other.disarm()
        val unread = Other.unread()
        val badge = main.findViewById<View>(R.id.badge)
        val count = main.findViewById<TextView>(R.id.badge_textview)
        Cloud.await(25_000) { badge.visibility == View.VISIBLE && count.text.toString() == unread.toString() }

        val list = eventsTab(main)
        assertTrue(badge.visibility != View.VISIBLE)
        val top = rows(list)[1]
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.unread_dot).visibility)
        top.performClick()
        Screens.follow(main, EventDetailActivity::class.java)
        Cloud.await { Other.unread() == unread - 1 }
        assertEquals(View.INVISIBLE, rows(list)[1].findViewById<View>(R.id.unread_dot).visibility)

        Screens.tab(main, 0)
        Cloud.await { Other.unread() == 0 }
        Other.disarm()
        Cloud.await(25_000) { badge.visibility == View.VISIBLE && count.text.toString() == "1" }
    }

    @Test
    fun aReportPushRefreshesTheList() {
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        val before = rows(list)[1].findViewById<TextView>(R.id.event_time_text_view).text.toString()
        Thread.sleep(1100)
        Other.disarm() // the stand-in pushes REPORT
        Cloud.await {
            val top = rows(list)[1]
            title(top) == "mode disarm" && top.findViewById<TextView>(R.id.event_time_text_view).text.toString() != before
        }
    }
}
