/*
 * Robolectric tests of the events tab, with its day sections, unread marks, filters, paging and
 * date picker, and of the detail screens an event opens. The tests also cover the unread badge and
 * the announcements tab. Each test signs in, switches tabs with Screens.tab and reads list rows
 * through Screens.rows, row and texts. It opens detail screens with Screens.follow and uses
 * Other.call to read or change the cloud's data directly, to compare the UI with it. Announcements
 * posted to the cloud are deleted in finally, and GlobalInfo.sToken is put back, so later tests
 * see the same data and session. After each test, every dialog still showing is closed.
 */
package com.garlenex.fourSecure.eventTab

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.garlenex.fourSecure.announcementTab.AnnouncementDetailActivity
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.eventTab.Screens.Other
import com.garlenex.fourSecure.eventTab.Screens.row
import com.garlenex.fourSecure.eventTab.Screens.rows
import com.garlenex.fourSecure.eventTab.Screens.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tests share the cloud's event and announcement data, and GlobalInfo's static fields.
 */
@RunWith(RobolectricTestRunner::class)
class EventJobsTest {

    /** A dialog left showing would be torn down in the next test, after Robolectric has reset the looper: close them here. */
    @org.junit.After
    fun closeDialogs() {
        // Dismisses the dialogs that are still showing.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        // Runs the dismissals now, while this test's looper is still live.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun eventsTab(main: MainActivity): RecyclerView {
        Screens.tab(main, -1)
        var list: RecyclerView? = null
        // Waits until the events list exists and has items, and keeps the view in list through
        // also.
        Cloud.await { main.findViewById<RecyclerView>(R.id.events_recycler_view)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 }?.also { list = it } != null }
        Cloud.settle()      // a page asked for before a filter is chosen must not land after the filter's own
        return list!!
    }

    private fun eventCount(list: RecyclerView): Int {
        // Counts positions that aren't section headers. Seven items with two day headers give 5
        // events.
        val a = list.adapter as SimpleSectionedRecyclerViewAdapter
        return (0 until a.itemCount).count { !a.isSectionHeaderPosition(it) }
    }

    /** Picks a day in the list's date picker (month from 0); the list then shows that day's one [event]. */
    private fun showDay(main: MainActivity, list: RecyclerView, y: Int, m: Int, d: Int, event: String) {
        pickDay(main, y, m, d)
        // Waits until the chosen day holds exactly one event and that event's title matches.
        Cloud.await { eventCount(list) == 1 && rows(list).any { title(it) == event } }
    }

    private fun pickDay(main: MainActivity, y: Int, m: Int, d: Int) {
        main.findViewById<View>(R.id.date_text_view).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(y, m, d)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Null for rows without the description view, such as section headers.
     */
    private fun title(row: View) = row.findViewById<TextView>(R.id.event_description_text_view)?.text?.toString()

    @Test
    fun theListShowsEventsByDayMarksUnreadAndPagesToOlderOnes() {
        val main = SignIn.asDemo()
        Other.disarm() // a new unread event of today
        val list = eventsTab(main)
        // Five events on the first page.
        assertEquals(5, eventCount(list))

        val shown = rows(list)
        // Today's date in the same yyyy-MM-dd form as the section headers.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(today, shown[0].findViewById<TextView>(R.id.section_text).text.toString())
        // Index 0 is the day header, so index 1 is the newest event.
        val top = shown[1]
        assertEquals("mode disarm", title(top))
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.unread_dot).visibility)
        // Masks the bold bit, so a bold-italic face would also pass.
        assertEquals(Typeface.BOLD, top.findViewById<TextView>(R.id.event_description_text_view).typeface.style and Typeface.BOLD)
        assertEquals(false, top.performLongClick()) // this build's flavor deletes no events
        // Only header rows have section_text, so this keeps the day labels of the first page.
        val firstPageDays = shown.mapNotNull { it.findViewById<TextView>(R.id.section_text)?.text?.toString() }

        // scrolling to the end fetches the next, older page
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Cloud.await { rows(list); eventCount(list) > 5 }
        val days = rows(list).mapNotNull { it.findViewById<TextView>(R.id.section_text)?.text?.toString() }
        assertTrue(days.containsAll(firstPageDays))
        // yyyy-MM-dd strings sort in date order, so a descending sort that leaves the list
        // unchanged shows the days run newest first.
        assertEquals(days, days.sortedDescending())
    }

    @Test
    fun theAlarmAndMediaFiltersListTheirEventsAndACaptureOpensWithTheImagePager() {
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        main.findViewById<View>(R.id.alarm_text_view).performClick()
        // The alarm filter drops the capture and keeps the motion event.
        Cloud.await { rows(list).none { title(it) == "Camera capture" } && rows(list).any { title(it) == "Motion detected" } }
        // Lets the alarm filter's reply land before the media filter is asked for.
        Cloud.settle()
        main.findViewById<View>(R.id.media_text_view).performClick()
        // The media filter drops the arming event. The motion event, which has an image, stays
        // listed for the click below.
        Cloud.await { rows(list).none { title(it) == "Armed by demo" } && rows(list).any { title(it) == "Camera capture" } }

        row(list, "Motion detected").performClick()
        val detail = Screens.follow(main, EventDetailActivity::class.java)
        assertEquals("Motion detected", detail.findViewById<TextView>(R.id.name_text_view).text.toString())
        assertEquals("2024-05-02 10:02:00", detail.findViewById<TextView>(R.id.date_text_view).text.toString())
        val next = detail.findViewById<View>(R.id.next_image)
        val prev = detail.findViewById<View>(R.id.prev_image)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.image_view).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.downloadButton).visibility)
        // Next is shown on the first image. After one step, prev appears and next hides, so this
        // capture has two images.
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        assertEquals(View.VISIBLE, prev.visibility)
        assertEquals(View.INVISIBLE, next.visibility)
        // the capture is marked read on the cloud
        Cloud.await {
            // Reads the captures from the cloud and checks that capture "2" has read set to the
            // string "true".
            val all = Other.call("GET", "event/getCaptureImage").getJSONArray("data")
            (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("id") == "2" }.getString("read") == "true"
        }
    }

    @Test
    fun anEventWithAPositionOpensOnTheMap() {
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        // a day without events empties the list and shows the empty view
        pickDay(main, 2024, 3, 26)
        // The empty view belongs to the single EventsFragment.
        val empty = main.supportFragmentManager.fragments.filterIsInstance<EventsFragment>().single().view!!.findViewById<View>(R.id.list_empty)
        // A day with no events must both empty the list and show the empty view.
        Cloud.await { empty.visibility == View.VISIBLE && eventCount(list) == 0 }
        showDay(main, list, 2024, 3, 27, "Panic from phone")
        assertEquals(View.GONE, empty.visibility)
        assertEquals("2024-04-27", rows(list)[0].findViewById<TextView>(R.id.section_text).text.toString())

        row(list, "Panic from phone").performClick()
        val map = Screens.follow(main, EventDetailMapActivity::class.java, turned = true)
        // Latitude 25.03300 in degrees, minutes and seconds: 0.033 × 60 = 1.98, so 1', and 0.98 ×
        // 60 = 58.8".
        assertTrue(map.findViewById<TextView>(R.id.area_zone_text_view).text.toString().startsWith("N: 25° 1' 58.8\""))
        Cloud.await { texts(map.window.decorView).any { it.startsWith("Panic from phone (25.03300, 121.56540)") } }
    }

    @Test
    fun readingOneEventThenLeavingTheTabReadsAllAndTheBadgeFollows() {
        val main = SignIn.asDemo()
        // Two new unread events, so the unread count is at least 2.
        Other.disarm()
        Other.disarm()
        // The badge count is compared with the cloud's own unread count, read here.
        val unread = Other.unread()
        val badge = main.findViewById<View>(R.id.badge)
        val count = main.findViewById<TextView>(R.id.badge_textview)
        // Waits up to 25 s for the badge to show that count.
        Cloud.await(25_000) { badge.visibility == View.VISIBLE && count.text.toString() == unread.toString() }

        val list = eventsTab(main)
        // Opening the events tab hides the badge.
        assertTrue(badge.visibility != View.VISIBLE)
        val top = rows(list)[1]
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.unread_dot).visibility)
        top.performClick()
        Screens.follow(main, EventDetailActivity::class.java)
        // Opening one event marks only that one read on the cloud.
        Cloud.await { Other.unread() == unread - 1 }
        // The list row loses its dot without a reload.
        assertEquals(View.INVISIBLE, rows(list)[1].findViewById<View>(R.id.unread_dot).visibility)

        Screens.tab(main, 0)
        // Leaving the events tab marks every event read.
        Cloud.await { Other.unread() == 0 }
        Other.disarm()
        // A single new event brings the badge back with "1".
        Cloud.await(25_000) { badge.visibility == View.VISIBLE && count.text.toString() == "1" }
    }

    @Test
    fun aReportPushRefreshesTheList() {
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        // Keeps the newest event's time, to tell a refreshed row from the old one.
        val before = rows(list)[1].findViewById<TextView>(R.id.event_time_text_view).text.toString()
        // Waits over a second, so the new event's time text can differ from the old one's.
        Thread.sleep(1100)
        Other.disarm() // the stand-in pushes REPORT
        Cloud.await {
            val top = rows(list)[1]
            title(top) == "mode disarm" && top.findViewById<TextView>(R.id.event_time_text_view).text.toString() != before
        }
    }

    @Test
    fun anEventWithAVideoPlaysItInItsDetail() {
        val url = Other.call("GET", "event/event/9").getJSONObject("data").getJSONArray("video_list").getString(0)
        // Registers the clip's URL with the media player shadow at 65 000 ms, so preparing it
        // succeeds. 65 s shows as "01:05" in the controls.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(65_000, 0))
        val main = SignIn.asDemo()
        val list = eventsTab(main)
        showDay(main, list, 2024, 3, 25, "Camera video clip")

        row(list, "Camera video clip").performClick()
        val detail = Screens.follow(main, EventDetailActivity::class.java)
        assertEquals("Camera video clip", detail.findViewById<TextView>(R.id.name_text_view).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.downloadButton).visibility)
        // the screen's surface comes up: the video is prepared from its URL and plays under the controls
        val surface = detail.findViewById<SurfaceView>(R.id.surface_view)
        // Fires surfaceCreated on a copy of the callback list, since the callbacks may change the
        // list while it is walked. Preparing the video starts from this.
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
        val box = detail.findViewById<ViewGroup>(R.id.videoSurfaceContainer)
        var controls: VideoControllerView? = null
        // Waits for the controller view to be added to the container, and keeps it in controls.
        Cloud.await { (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<VideoControllerView>().firstOrNull()?.also { controls = it } != null }
        assertTrue(controls!!.isShowing)
        assertTrue(texts(controls!!).contains("01:05"))
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.loadingAnimation).visibility)
        // The pause button is the first child of the controller's first child.
        val pause = (controls!!.getChildAt(0) as ViewGroup).getChildAt(0) as ImageButton
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(pause.drawable).createdFromResId)
        pause.performClick()
        // A click while playing pauses and swaps the icon to play.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(pause.drawable).createdFromResId)
    }

    /**
     * Waits until the announcement list has exactly count rows, so a list loaded before a change
     * can't satisfy the caller.
     */
    private fun announcements(main: MainActivity, count: Int): RecyclerView {
        Screens.tab(main, 4)
        var list: RecyclerView? = null
        Cloud.await { main.findViewById<RecyclerView>(R.id.announcement_list)?.takeIf { (it.adapter?.itemCount ?: 0) == count }?.also { list = it } != null }
        return list!!
    }

    private fun unread(list: RecyclerView, title: String) =
            row(list, title).findViewById<View>(R.id.announcement_unread_image_view).visibility == View.VISIBLE

    /**
     * Null when the main screen has no such badge view.
     */
    private fun badge(main: MainActivity) = main.findViewById<View>(R.id.tab_announcement_unread_image_view)?.visibility

    /** The Secom merge build's main screen has the announcements tab. */
    @Test
    fun announcementsAreListedOpenAndStayReadForTheUserWhoReadThem() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = SignIn.asDemo()
        val list = announcements(main, 2)
        // The titles are checked in list order, not just as a set.
        assertEquals(listOf("Service window", "New monitoring centre"),
                rows(list).map { it.findViewById<TextView>(R.id.announcement_title_text_view).text.toString() })
        assertTrue(unread(list, "Service window") && unread(list, "New monitoring centre"))

        row(list, "Service window").performClick()
        val detail = Screens.follow(main, AnnouncementDetailActivity::class.java)
        assertEquals("Service window", detail.findViewById<TextView>(R.id.title_text_view).text.toString())
        assertEquals("2024-05-06 09:00", detail.findViewById<TextView>(R.id.data_time_text_view).text.toString())
        assertEquals("The service is paused on Sunday from 2 to 4.", detail.findViewById<TextView>(R.id.content_text_view).text.toString())
        // Opening one announcement marks only that one read.
        assertTrue(!unread(list, "Service window") && unread(list, "New monitoring centre"))

        // leaving the tab keeps the list as read for this user
        Screens.tab(main, 0)
        // Waits for the tab to be torn down, so the next lookup finds a newly built list.
        Cloud.await { main.findViewById<View>(R.id.announcement_list) == null }
        val again = announcements(main, 2)
        assertTrue(!unread(again, "Service window") && !unread(again, "New monitoring centre"))
        Screens.tab(main, 0)

        // A unique id per run; finally deletes it by the same id.
        val new = JSONObject().put("id", "a-${System.nanoTime()}").put("dataTime", "2024-05-08 09:00").put("title", "Holiday hours")
                .put("content", "Closed on the 9th.").put("mediaUrl", JSONArray())
        Other.call("POST", "noticeService", new)
        // The finally delete brings the cloud back to two announcements, which other tests expect.
        try {
            // the next sign-in lights the tab's badge for the new one only
            val next = SignIn.asDemo()
            // A fresh sign-in's badge lights only because the new announcement is unread.
            Cloud.await { badge(next) == View.VISIBLE }
            val three = announcements(next, 3)
            assertTrue(unread(three, "Holiday hours") && !unread(three, "Service window") && !unread(three, "New monitoring centre"))

            // another user of this phone has read none of them
            val other = SignIn.asDemo("fahr", "fahr1234")
            val theirs = announcements(other, 3)
            assertTrue(unread(theirs, "Holiday hours") && unread(theirs, "Service window") && unread(theirs, "New monitoring centre"))
        } finally {
            Other.call("DELETE", "noticeService", JSONObject().put("id", new.getString("id")))
        }
    }

    /** A refused announcement request (here a session the cloud no longer knows) ends the tab's wait at once. */
    @Test
    fun aRefusedAnnouncementRequestEndsTheTabsWait() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = SignIn.asDemo()
        // The token is static and outlives this test, so it is kept here to be put back in
        // finally.
        val token = GlobalInfo.sToken
        GlobalInfo.sToken = "expired"
        try {
            Screens.tab(main, 4)
            Cloud.await { main.findViewById<View>(R.id.announcement_list) != null }
            // A refused reply must close the progress dialog within 5 s.
            Cloud.await(5_000) { ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing } }
        } finally {
            GlobalInfo.sToken = token
        }
    }
}
