package com.garlenex.fourSecure.mainfragment

import android.support.design.widget.TabLayout
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.GspMainFragment.GspMainFragment
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.session.OtherPhone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 4Both build (4Secure and video door in one app) and the 4Door build (the video-door app). */
@RunWith(RobolectricTestRunner::class)
class DoorAppTypesJobsTest {

    private fun mainFragment(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()

    /** A video-door panel opens the video-door screen and its camera list; another panel the flavor's main screen. */
    @Test
    fun theFourBothBuildOpensTheVideoDoorScreenOrTheMainScreenByPanel() = Flavors.with(null, AppType._4Both) {
        val door = SignIn.asDemo("vdoor", "vdoor1234")
        assertTrue(mainFragment(door) is FourDoorClimaxMainFragment)
        Cloud.await { tabContent(door).any { it is IPCamDeviceFragment } }
        Cloud.settle()

        val main = SignIn.asDemo()
        assertTrue(mainFragment(main) is GspMainFragment)
        Cloud.await { main.findViewById<TabLayout>(R.id.tabs).tabCount > 0 && tabContent(main).any { it is HomeFragment } }
    }

    /** The video-door app signs in as that client and opens the video-door screen. */
    @Test
    fun theFourDoorBuildSignsInToTheVideoDoorScreen() = Flavors.with(null, AppType._4Door) {
        val door = SignIn.asDemo("vdoor", "vdoor1234")
        assertTrue(mainFragment(door) is FourDoorClimaxMainFragment)
        Cloud.await { tabContent(door).any { it is IPCamDeviceFragment } }
        val user = JSONObject(OtherPhone.connect("GET", "standin/user", GlobalInfo.sToken).inputStream.bufferedReader().readText())
        assertEquals("VDP-1", user.getJSONObject("data").getString("login_entry"))
    }
}
