package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import com.garlenex.fourSecure.healthcareTab.HealthcareJobsTest.Companion.rows
import standin.wifi.DeviceStandIn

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

    @Test
    fun theWizardFindsTheCameraAccessPointJoinsItAndReadsTheNetworksTheCameraSees() {
        DeviceStandIn.start()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // the phone's Wi-Fi: the camera's access point in range; once joined, this machine is its gateway
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        shadowOf(wifi).setScanResults(listOf(
            ScanResult().apply { SSID = "HomeNet"; BSSID = "02:00:00:00:00:01"; capabilities = "[WPA2-PSK-CCMP]" },
            ScanResult().apply { SSID = "1818_0A1B40"; BSSID = "02:00:00:00:00:02"; capabilities = "[ESS]" }))
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("1818_0A1B40")
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })   // 127.0.0.1

        val wizard = wizardFromTheCameraTab()
        chooseType(wizard, 1)
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment1_5_WifiSetup }
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await(15_000) { shown(wizard) is WifiSetupFragment2_6_AutoScannedIPCamAPListShown }
        val aps = shown(wizard).view!!.findViewById<RecyclerView>(R.id.list)
        Cloud.await { aps.adapter!!.itemCount == 1 }            // only the camera's access point
        rows(aps)[0].findViewById<View>(R.id.clickable_row).performClick()
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()

        Cloud.await(15_000) { shown(wizard) is WifiSetupFragment4_ScannedListShown }
        assertTrue(DeviceStandIn.requests().any { it.startsWith("wireless/actions/wlsitesurvey") })
        val homes = shown(wizard).view!!.findViewById<RecyclerView>(R.id.list)
        Cloud.await { homes.adapter!!.itemCount >= 2 }
        val names = rows(homes).map { it.findViewById<TextView>(R.id.wifi_ap_text_view).text.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("HomeNet", "Neighbour")))
    }
}
