package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiWizardJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The wizard as the camera tab's add button opens it, the phone's location permission given. */
    private fun wizardFromTheCameraTab(): WifiSetupActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val main = SignIn.asDemo()
        return Robolectric.buildActivity(WifiSetupActivity::class.java, WifiSetupActivity.newIntentFromCamTab(main)).setup().get()
    }

    private fun shown(wizard: WifiSetupActivity) =
        wizard.supportFragmentManager.fragments.last { it.isVisible && it.id == R.id.fragment_container }

    /** Ticks the [index]th device type of the first step and goes on. */
    private fun chooseType(wizard: WifiSetupActivity, index: Int) {
        val grid = wizard.findViewById<GridView>(R.id.grid)
        assertEquals(3, grid.adapter.count)                    // door station, two kinds of camera
        grid.adapter.getView(index, null, grid).findViewById<CheckBox>(R.id.check).performClick()
        wizard.findViewById<View>(R.id.next_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment1_WifiSetup }
    }

    @Test
    fun theDeviceTypeChoiceLeadsToItsInstructionsAndTheFactoryResetHelp() {
        val wizard = wizardFromTheCameraTab()
        chooseType(wizard, 1)
        val page = shown(wizard).view!!
        assertEquals(wizard.getString(R.string.v2_wifi_wizard_start_info_button_ipcam), page.findViewById<TextView>(R.id.descriptionC).text.toString())
        page.findViewById<View>(R.id.reset_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment1_FactoryReset }
    }
}
