package com.garlenex.fourSecure.drawerMenu

import android.support.v7.widget.SwitchCompat
import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartAlertJobsTest {

    @Test
    fun geofencingTurnsOffAndOnAndKeepsTheChosenTrigger() {
        val main = SignIn.asDemo()
        // the smart-alert row belongs to another app type's drawer: its geofencing screen itself
        val geo = Robolectric.buildActivity(GeoFencingActivity::class.java, GeoFencingActivity.newIntent(main)).setup().get()
        val toggle = geo.findViewById<SwitchCompat>(R.id.geo_toggle)
        val db = GeoFencingDatabaseHandler(geo)

        toggle.isChecked = false
        assertFalse(GlobalInfo.sEnableGeoFencing)
        assertEquals(View.GONE, geo.findViewById<View>(R.id.radio_block).visibility)

        toggle.isChecked = true
        assertTrue(GlobalInfo.sEnableGeoFencing)
        assertEquals(1, db.getGeoDatasByUserId(GlobalInfo.sUserID)!!.isEnable)

        geo.findViewById<View>(R.id.exit_button).performClick()
        assertEquals(2, db.getGeoDatasByUserId(GlobalInfo.sUserID)!!.method)
        assertEquals(View.VISIBLE, geo.findViewById<View>(R.id.exit_check).visibility)
        geo.findViewById<View>(R.id.both_button).performClick()
        assertEquals(3, db.getGeoDatasByUserId(GlobalInfo.sUserID)!!.method)
    }
}
