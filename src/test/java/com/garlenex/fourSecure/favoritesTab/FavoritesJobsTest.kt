package com.garlenex.fourSecure.favoritesTab

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CheckBox
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.devicePage
import com.garlenex.fourSecure.haTab.ok
import com.garlenex.fourSecure.haTab.scene.HaScreens
import com.garlenex.fourSecure.haTab.shownDialog
import com.garlenex.fourSecure.helpers.AppType
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesJobsTest {

    /** Taps the star of a list row (shown in 4Control builds only). */
    private fun star(row: View) = row.findViewById<CheckBox>(R.id.favorite_checkbox).also { assertTrue(it.isShown) }.performClick()

    /** A 4Control build's user stars a device and a scene in the automation tab, works them from the favourites tab, and unstars one. */
    @Test
    fun starredDeviceAndSceneAreWorkedFromTheFavouritesTabAndRemovedAfterTheConfirmation() = Flavors.with(null, AppType._4Control) {
        val main = SignIn.asDemo()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        Cloud.await { main.findViewById<View>(R.id.device_button)?.isShown == true }
        Cloud.settle()      // the panel's online state: a tab tap is ignored while it is offline
        star(HaTab.row(devicePage(main), "Lamp switch"))
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()
        Cloud.await { main.findViewById<View>(R.id.scene_button)?.isShown == true }
        val scenes = HaScreens.scenes(main)
        Cloud.await { HaScreens.row(HaScreens.list(scenes), "Good night") != null }
        star(HaScreens.row(HaScreens.list(scenes), "Good night")!!)

        tabs.getTabAt(1)!!.select()
        var list: RecyclerView? = null
        Cloud.await {
            list = main.supportFragmentManager.fragments.firstOrNull { it is FavoritesFragment && it.view != null }?.view?.findViewById(R.id.recycler_view)
            list != null && HaTab.rows(list!!).map { HaTab.texts(it) }.let { r -> r.any { "Lamp switch" in it } && r.any { "Good night" in it } }
        }
        Cloud.settle()
        val toggle = HaTab.row(list!!, "Lamp switch").findViewById<SwitchCompat>(R.id.toggle)
        if (toggle.isChecked) toggle.performClick()     // the lamp off first, where it is on
        Cloud.await { HaTab.device("ZB0005").optString("status_switch") == "device_status.off" }
        HaTab.row(list!!, "Lamp switch").findViewById<View>(R.id.toggle).performClick()
        Cloud.await { HaTab.device("ZB0005").optString("status_switch") == "device_status.on" }
        HaTab.row(list!!, "Good night").findViewById<View>(R.id.toggle).performClick()
        Cloud.await { HaTab.device("ZB0005").optString("status_switch") == "device_status.off" }

        star(HaTab.row(list!!, "Lamp switch"))
        shownDialog().ok()
        Cloud.await { HaTab.rows(list!!).none { "Lamp switch" in HaTab.texts(it) } }
        assertTrue(HaTab.rows(list!!).any { "Good night" in HaTab.texts(it) })
    }
}
