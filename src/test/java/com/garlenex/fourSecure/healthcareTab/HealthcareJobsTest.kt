/*
 * Drives the healthcare tab of the GX app type through Robolectric: the device list with last
 * readings, a device's history as table and chart, renaming the users of a combined device, and
 * unit conversion per account. healthcareTab signs in, selects the tab and waits for its fragment
 * and rows. deviceHistory taps a row and builds HCDeviceDetailActivity from the intent that tap
 * starts. The companion's rows, find and clickUp bind list rows without layout, search view trees
 * by exact text and click the nearest clickable ancestor.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.helpers.AppType
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HealthcareJobsTest {

    /** The healthcare tab of the GX build's main screen (the app type that has one), as a tap on it opens it. */
    private fun healthcareTab(account: String = "demo", password: String = "demo1234", devices: Int = 2): HealthCareFragment {
        val main = SignIn.asDemo(account, password)
        // Tab index 2 is selected; getTabAt returns null for a missing index, which the !! turns
        // into an immediate failure.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        var tab: HealthCareFragment? = null
        // singleOrNull yields null when no added HealthCareFragment or more than one exists, so
        // the wait keeps polling until exactly one is attached, then captures it in tab.
        Cloud.await { main.supportFragmentManager.fragments.filterIsInstance<HealthCareFragment>().singleOrNull { it.isAdded }?.also { tab = it } != null }
        // The adapter must hold at least devices items before rows are read; devices defaults to
        // 2, and the gxhome test passes 1.
        Cloud.await { tab!!.getRecycleView().adapter!!.itemCount >= devices }
        return tab!!
    }

    /** Taps a device's row (the blood pressure monitor's unless named) and opens its history screen. */
    private fun deviceHistory(tab: HealthCareFragment = healthcareTab(), device: String = "Blood pressure"): HCDeviceDetailActivity {
        val main = tab.requireActivity()
        // firstNotNullOf takes the first row holding a visible text view whose text equals device
        // exactly, and throws if none does. clickUp then clicks that view or its nearest clickable
        // ancestor.
        clickUp(rows(tab.getRecycleView()).firstNotNullOf { find(it, device) })
        // The tap is expected to start the detail screen; the started intent is taken off the
        // shadow's list and used to build the real activity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HCDeviceDetailActivity::class.java.name, intent.component!!.className)
        // setup runs the activity through create, start and resume, so its loading has begun
        // before the assertions poll.
        return Robolectric.buildActivity(HCDeviceDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun theListShowsEachMedicalDeviceWithItsLastReading() = Flavors.with(null, AppType._GX) {
        val rows = rows(healthcareTab().getRecycleView())
        assertNotNull(rows.firstNotNullOfOrNull { find(it, "Weight scale") })
        val bp = rows.first { find(it, "Blood pressure") != null }
        // find compares whole texts, so these need views whose text is exactly 120 and 80, not one
        // combined string.
        assertNotNull(find(bp, "120"))   // last systolic of the blood pressure monitor
        assertNotNull(find(bp, "80"))
    }

    @Test
    fun aDeviceHistoryIsShownAsChartAndTable() = Flavors.with(null, AppType._GX) {
        val detail = deviceHistory()
        val table = detail.findViewById<TableLayout>(R.id.bp_records)
        Cloud.await { table.childCount == 3 }           // header + the two readings of the last week
        // shown = false drops the visibility check, so readings in views that are not VISIBLE
        // still count.
        assertNotNull(find(table, "118", shown = false))
        assertNotNull(find(table, "131", shown = false))
        val chart = detail.findViewById<LineChart>(R.id.bp_chart)
        // Three data sets are expected, each with two entries, matching the two readings in the
        // table.
        assertEquals(listOf(2, 2, 2), chart.data.dataSets.map { it.entries.size })
        // The highest y in the first data set is 131, the larger of the two readings found in the
        // table.
        assertEquals(131f, chart.data.dataSets[0].entries.maxOf { it.y })
    }

    @Test
    fun medicalUsersAreRenamedAndAnEmptyNameIsRefused() = Flavors.with(null, AppType._GX) {
        // the user picker is shown for a device that measures both blood pressure and glucose (gxhome's)
        val detail = deviceHistory(healthcareTab("gxhome", "gxhome1234", devices = 1), "Blood pressure and glucose")
        val users = detail.findViewById<View>(R.id.user_block)
        // The block is tapped only once it has turned VISIBLE; the tap starts
        // HCUserSelectActivity, built from the next started intent.
        Cloud.await { users.visibility == View.VISIBLE }
        users.performClick()
        val select = Robolectric.buildActivity(HCUserSelectActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val name1 = select.findViewById<EditText>(R.id.user1_name_edit)
        // Editing starts only after the stored names have filled the field.
        Cloud.await { name1.text.isNotEmpty() }

        // The remainder keeps the suffix within 0 to 9999, so a rerun most likely stores a
        // different name and the list check cannot pass on an old one.
        val newName = "Grandma " + System.nanoTime() % 10000
        select.findViewById<View>(R.id.edit_button).performClick()
        name1.setText(newName)
        select.findViewById<View>(R.id.save_button).performClick()
        Cloud.await { rows(select.findViewById(R.id.recycler_view)).any { find(it, newName) != null } }
        // After a successful save, select_block is expected to be VISIBLE.
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.select_block).visibility)

        select.findViewById<View>(R.id.edit_button).performClick()
        // An empty name is saved next. The refusal is recognised by the latest toast's text, and
        // then the field and the list must still hold the name saved above.
        name1.setText("")
        select.findViewById<View>(R.id.save_button).performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast()?.contains("061") == true }
        Cloud.await { name1.text.toString() == newName }   // reloaded: the stored name stays
        assertTrue(rows(select.findViewById(R.id.recycler_view)).any { find(it, newName) != null })
    }

    @Test
    fun anAccountThatWeighsInPoundsSeesTheLastWeightAndTheHistoryInPounds() = Flavors.with(null, AppType._GX) {
        val tab = healthcareTab("fahr", "fahr1234")                  // this account's weight unit is lb
        val scale = rows(tab.getRecycleView()).first { find(it, "Weight scale") != null }
        assertEquals("156", scale.findViewById<TextView>(R.id.bg_value).text.toString())   // 70.5 kg
        // The unit label must equal the app's lb string resource, whatever text that resource
        // holds.
        assertEquals(tab.getString(R.string.v2_de_weight_lb), scale.findViewById<TextView>(R.id.bg_unit).text.toString())

        // The name text view need not be clickable itself; clickUp climbs to the ancestor that is.
        clickUp(scale.findViewById(R.id.name_text_view))
        val detail = Robolectric.buildActivity(HCDeviceDetailActivity::class.java, shadowOf(tab.requireActivity()).nextStartedActivity).setup().get()
        val table = detail.findViewById<TableLayout>(R.id.bg_records)
        Cloud.await { table.childCount == 2 }                        // header + the reading of two days ago
        // The table header is built from the weight and lb strings in the form name (unit).
        val lb = detail.getString(R.string.v2_de_weight) + " (" + detail.getString(R.string.v2_de_weight_lb) + ")"
        assertNotNull(find(table, lb, shown = false))
        assertNotNull(find(table, "156", shown = false))
    }

    @Test
    fun theEarThermometerShowsItsReadingAndHistoryInTheUsersUnit() = Flavors.with(null, AppType._GX) {
        // demo reads °C, fahr (the same panel) °F: 36.6 °C is 97.9 °F, 37.2 °C is 99.0 °F
        for ((account, unit, last, past) in listOf(listOf("demo", "C", "36.6", "37.2"), listOf("fahr", "F", "97.9", "99.0"))) {
            val tab = healthcareTab(account, account + "1234")
            // F picks the Fahrenheit degree string, any other unit the Celsius one.
            val degree = tab.getString(if (unit == "F") R.string.v2_degree_f else R.string.v2_degree_c)
            val row = rows(tab.getRecycleView()).first { find(it, "Ear thermometer") != null }
            assertEquals(last, row.findViewById<TextView>(R.id.bg_value).text.toString())
            assertEquals(degree, row.findViewById<TextView>(R.id.bg_unit).text.toString())

            clickUp(row.findViewById(R.id.name_text_view))
            val detail = Robolectric.buildActivity(HCDeviceDetailActivity::class.java, shadowOf(tab.requireActivity()).nextStartedActivity).setup().get()
            val table = detail.findViewById<TableLayout>(R.id.bg_records)
            Cloud.await { table.childCount == 2 }                    // header + today's reading
            assertNotNull(find(table, detail.getString(R.string.v2_temperature) + " (" + degree + ")", shown = false))
            assertNotNull(find(table, past, shown = false))
            // The history chart holds one entry, equal to past parsed as a float, so "99.0"
            // compares as 99f.
            assertEquals(past.toFloat(), detail.findViewById<LineChart>(R.id.bg_chart).data.dataSets[0].entries.single().y)
            assertEquals(last, detail.findViewById<TextView>(R.id.last_device_value).text.toString())
        }
    }

    companion object {
        /** The list's rows as it shows them: a bound row view for each item. */
        fun rows(list: RecyclerView): List<View> {
            // Creates and binds a fresh view holder per position instead of reading the
            // RecyclerView's laid-out children, so every item is returned even when nothing has
            // been laid out. The views are not attached to the list. A missing adapter fails at
            // !!, and an empty one gives an empty list.
            val adapter = list.adapter!!
            return (0 until adapter.itemCount).map { i ->
                adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            }
        }

        /**
         * Searches depth first and returns the first TextView, in pre-order, whose text equals
         * text exactly. With shown true, a view that is not VISIBLE ends the search of its whole
         * subtree, so text under an INVISIBLE or GONE parent is not found.
         */
        fun find(v: View, text: String, shown: Boolean = true): View? {
            if (shown && v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text?.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text, shown)?.let { return it }
            return null
        }

        /**
         * Walks up from v to the first clickable view and clicks it; if none is found, v itself is
         * clicked. The as? cast stops the climb at the first parent that is not a View.
         */
        fun clickUp(v: View) {
            var c: View? = v
            while (c != null && !c.isClickable) c = c.parent as? View
            (c ?: v).performClick()
        }
    }
}
