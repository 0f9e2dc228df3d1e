/*
 * Exercises the Wi-Fi setup wizard under Robolectric. The wizard is opened from the camera tab of
 * a signed-in account and stepped through by clicking buttons, and each step is awaited by
 * checking which fragment is visible in the container. The tests cover choosing a device type,
 * keeping that choice across recreation, the full access-point route against a local device server
 * that records the requests it receives, and the QR route, whose generated code is decoded and
 * checked. A LAN scan reached from the sign-in screen is also covered. The companion prepares the
 * shadow WifiManager state that the access-point route needs before the wizard starts.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.garlenex.fourSecure.login.LoginActivity
import android.widget.GridView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.scanLocalDevices.WebviewActivity
import com.garlenex.fourSecure.scanLocalDevices.WebviewFragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import com.garlenex.fourSecure.healthcareTab.HealthcareJobsTest.Companion.rows
import standin.finder.FinderStandIn
import standin.wifi.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class WifiWizardJobsTest {
    companion object {
        /** The phone's Wi-Fi (run-app starts with it too): on, the camera's access point and HomeNet in range; joined to the former, with this machine its gateway. */
        fun phoneOnTheCameraAccessPoint(app: Context) {
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
            // The secured HomeNet entry and an open entry ([ESS] only) are listed, and the
            // connection info reports that same open SSID, so the phone appears already joined to
            // it.
            shadowOf(wifi).setScanResults(listOf(
                ScanResult().apply { SSID = "HomeNet"; BSSID = "02:00:00:00:00:01"; capabilities = "[WPA2-PSK-CCMP]" },
                ScanResult().apply { SSID = "1818_0A1B40"; BSSID = "02:00:00:00:00:02"; capabilities = "[ESS]" }))
            val info = ShadowWifiInfo.newInstance()
            shadowOf(info).setSSID("1818_0A1B40")
            shadowOf(wifi).setConnectionInfo(info)
            shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })   // 127.0.0.1
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The wizard as the camera tab's add button opens it (this build's camera tab: the video-door panel's main screen
     * opens on it), the phone's location permission given.
     */
    private fun wizardFromTheCameraTab(): ActivityController<WifiSetupActivity> {
        // Location permission is granted before the wizard starts, because Android withholds Wi-Fi
        // scan results without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // This is a different account from the demo default used by SignIn.asDemo elsewhere.
        val main = SignIn.asDemo("vdoor", "vdoor1234")
        // The add button is clicked only once IPCamDeviceFragment is resumed, so the menu item
        // acts for the camera tab.
        Cloud.await { main.supportFragmentManager.fragments.any { it is IPCamDeviceFragment && it.isResumed } }
        shadowOf(main).clickMenuItem(R.id.add_button)
        // Robolectric does not launch started activities by itself, so the intent from the add
        // button is fed into a new WifiSetupActivity and taken through create, start and resume.
        return Robolectric.buildActivity(WifiSetupActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * Takes the last visible fragment in the container, because a replaced fragment may still be
     * listed. last throws when none is visible, which fails the test.
     */
    private fun shown(wizard: WifiSetupActivity) =
        wizard.supportFragmentManager.fragments.last { it.isVisible && it.id == R.id.fragment_container }

    /** Ticks the [index]th device type of the first step and goes on. */
    private fun chooseType(wizard: WifiSetupActivity, index: Int) {
        val grid = wizard.findViewById<GridView>(R.id.grid)
        // A fresh row is taken from the adapter for that position rather than a laid-out child of
        // the grid, so the check box clicked is the one the adapter wires for that index.
        grid.adapter.getView(index, null, grid).findViewById<CheckBox>(R.id.check).performClick()
        wizard.findViewById<View>(R.id.next_button).performClick()
        // Every type choice is expected to lead to WifiSetupFragment1_WifiSetup first. The routes
        // differ only after this step.
        Cloud.await { shown(wizard) is WifiSetupFragment1_WifiSetup }
    }

    @Test
    fun theDeviceTypeChoiceLeadsToItsInstructionsAndTheFactoryResetHelp() {
        val wizard = wizardFromTheCameraTab().get()
        assertEquals(3, wizard.findViewById<GridView>(R.id.grid).adapter.count)   // door station, two kinds of camera
        // Index 1 is the first kind of camera, so the instructions must carry the IP-camera text.
        chooseType(wizard, 1)
        val page = shown(wizard).view!!
        assertEquals(wizard.getString(R.string.v2_wifi_wizard_start_info_button_ipcam), page.findViewById<TextView>(R.id.descriptionC).text.toString())
        page.findViewById<View>(R.id.reset_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment1_FactoryReset }
    }

    @Test
    fun theCameraChoiceOutlivesTurningThePhone() {
        // recreate() also runs before the choice, so the choice is made on an already restored
        // wizard and must then survive a second recreation.
        val wizard = wizardFromTheCameraTab().recreate()
        chooseType(wizard.get(), 1)                            // a camera of the camera list, not a panel of the Wi-Fi list
        // The description is read from the fragment restored after recreation. A choice held only
        // in state lost on recreation would show a different text here.
        val page = shown(wizard.recreate().get()).view!!
        assertEquals(wizard.get().getString(R.string.v2_wifi_wizard_start_info_button_ipcam), page.findViewById<TextView>(R.id.descriptionC).text.toString())
    }

    @Test
    fun theWizardJoinsTheCameraAccessPointSendsTheHomeNetworkAndItsPasswordNamesTheCameraAndEnds() {
        // The device server is started before the wizard, so its requests are recorded from the
        // first step.
        DeviceStandIn.start()
        // The phone must already report the camera's access point when the access-point list step
        // scans.
        phoneOnTheCameraAccessPoint(app)

        val controller = wizardFromTheCameraTab()
        val wizard = controller.get()
        chooseType(wizard, 1)
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment1_5_WifiSetup }
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await(15_000) { shown(wizard) is WifiSetupFragment2_6_AutoScannedIPCamAPListShown }
        val aps = shown(wizard).view!!.findViewById<RecyclerView>(R.id.list)
        // Exactly one row is expected: the secured HomeNet entry from the shadow scan results must
        // not be offered as a camera access point.
        Cloud.await { aps.adapter!!.itemCount == 1 }            // only the camera's access point
        rows(aps)[0].findViewById<View>(R.id.clickable_row).performClick()
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()

        Cloud.await(15_000) { shown(wizard) is WifiSetupFragment4_ScannedListShown }
        // The home-network list comes from the device's own site survey, not from the phone's
        // scan, which is why Neighbour appears even though the phone's scan results never contain
        // it.
        assertTrue(DeviceStandIn.requests().any { it.startsWith("wireless/actions/wlsitesurvey") })
        val homes = shown(wizard).view!!.findViewById<RecyclerView>(R.id.list)
        // At least two rows are expected because the list also ends with a row for typing another
        // network by hand, which is used next.
        Cloud.await { homes.adapter!!.itemCount >= 2 }
        val names = rows(homes).map { it.findViewById<TextView>(R.id.wifi_ap_text_view).text.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("HomeNet", "Neighbour")))

        // another network by hand: an empty SSID is refused (the dialog stays)
        rows(homes).last().findViewById<View>(R.id.clickable_row).performClick()
        val other = ShadowDialog.getLatestDialog()
        other.findViewById<View>(R.id.ok_button).performClick()
        // OK with an empty SSID must leave the dialog open. Cancel then closes it so that the list
        // can be used again.
        assertTrue(other.isShowing)
        other.findViewById<View>(R.id.cancel_button).performClick()
        assertFalse(other.isShowing)

        // the home network and its password: the camera is told to connect, then to keep it
        val home = shown(wizard)
        // names was built from rows in the same order, so indexOf finds the HomeNet row.
        rows(homes)[names.indexOf("HomeNet")].findViewById<View>(R.id.clickable_row).performClick()
        home.view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment5_0_EnterWifiPassword_4Secure }
        val password = shown(wizard).view!!
        // endsWith allows for text placed before the network name in the label.
        assertTrue(password.findViewById<TextView>(R.id.selected_wifi_name).text.endsWith("HomeNet"))
        password.findViewById<EditText>(R.id.password_text_field).setText("home-secret")
        password.findViewById<View>(R.id.next_button).performClick()
        // the app is left while the camera is being told, and come back to: it is told again
        wizard.supportFragmentManager.executePendingTransactions()
        // After the resume the wizard is expected to send the connect request again, which is why
        // the last connect request is the one checked below.
        controller.pause().resume()
        // the device name (the panel learns the camera), then the device restarts
        Cloud.await(15_000) { shown(wizard) is WifiSetupFragment5_5_EnterDeviceName }
        val naming = shown(wizard).view!!
        naming.findViewById<EditText>(R.id.name_text_field).setText("Porch camera")
        naming.findViewById<View>(R.id.next_button).performClick()
        Cloud.await(15_000) { shown(wizard) is WifiSetupFragment6_Finished }
        // Each recorded request is split at its first space into its path and the rest.
        val sent = DeviceStandIn.requests().map { it.substringBefore(' ') to it.substringAfter(' ') }
        val connect = sent.last { it.first == "wireless/actions/connect" }.second
        // The body is form-encoded, so the password appears as wpapsk=home-secret, and the space
        // in the device name appears as '+' in the add_devices check below.
        assertTrue(connect, connect.contains("ssid=HomeNet") && connect.contains("wpapsk=home-secret"))
        assertTrue(sent.toString(), sent.any { it.first == "wireless/actions/post" && it.second.contains("ssid=HomeNet") })
        assertTrue(sent.toString(), sent.any { it.first == "panel/actions/add_devices" && it.second.contains("Porch+camera") })
        // panel/reset must come after the connect, the keep (wireless/actions/post) and the
        // device-add requests.
        assertEquals(sent.toString(), "panel/reset", sent.last().first)

        // finished: back to sign-in
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        // peekNextStartedActivity leaves the intent in place, so polling it repeatedly cannot
        // consume it before the match.
        Cloud.await(15_000) { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun theQrRouteShowsTheHomeNetworkAsAQrCodeForTheCamera() = Flavors.with(Flavor4SecureTWFlavor()) {
        val wizard = wizardFromTheCameraTab().get()
        // Index 2, the second kind of camera, leads to a choice of route instead of the
        // access-point scan.
        chooseType(wizard, 2)                                  // the second kind of camera
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment1_5_WifiSetup }
        shown(wizard).view!!.findViewById<View>(R.id.next_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment2_SelectRouteToSetup }
        shown(wizard).view!!.findViewById<View>(R.id.qrcode_button).performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment3_QRcodeGenerate }
        val form = shown(wizard).view!!
        val generate = form.findViewById<View>(R.id.generate_button)
        val ssid = form.findViewById<EditText>(R.id.ssid_editText)
        // typed as on the keyboard (into the field's own text)
        ssid.text.append("   ")
        assertFalse(generate.isEnabled)                        // a blank SSID is refused
        // The field is cleared before typing, or the spaces would remain in front of the SSID.
        ssid.text.clear()
        ssid.text.append("HomeNet")
        form.findViewById<EditText>(R.id.password_editText).text.append("home-secret")
        assertTrue(generate.isEnabled)
        generate.performClick()
        Cloud.await { shown(wizard) is WifiSetupFragment4_QRcode_Result }

        // The cast fails the test if the image view holds anything but a bitmap drawable.
        val bitmap = (shown(wizard).view!!.findViewById<ImageView>(R.id.qrcode_imageview).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies every pixel row by row as ARGB ints, the layout that RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // QRCodeReader.decode throws when it finds no code, which fails the test before any field
        // is checked.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        val json = JSONObject(text)
        assertEquals("HomeNet", json.getString("ssid"))
        // auth is WPA2PSK even though the form offered no security type to choose.
        assertEquals("WPA2PSK", json.getString("auth"))
        assertEquals("home-secret", json.getString("wpapsk"))
        // a TW 4Secure build reaches the camera tab only with a video-door panel (SXML 6), whose code carries no panel MAC
        assertEquals("", json.getString("mac"))
    }

    @Test
    fun theLanScanFromTheSignInScreenListsThePanelsThatAnswerAndOpensTheWebPageOfOne() = Flavors.with(FlavorSecomMergeFlavor()) {
        // The finder server is started before the sign-in screen, so it is already there to answer
        // the LAN scan.
        FinderStandIn.start()
        val login = SignIn.form()
        // The LAN button becomes visible only after the settings toggle is clicked.
        login.findViewById<View>(R.id.setting_showhide).performClick()
        val lan = login.findViewById<View>(R.id.lanButton)
        assertEquals(View.VISIBLE, lan.visibility)
        lan.performClick()
        val scan = Robolectric.buildActivity(LanScanActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val list = scan.findViewById<RecyclerView>(R.id.recycler_view)
        // Exactly one row is expected: the one panel that answered the scan.
        Cloud.await(15_000) { list.adapter!!.itemCount == 1 }
        val row = rows(list)[0]
        // The row shows the answering panel's MAC and hardware version, separated by a space.
        assertEquals("${FinderStandIn.MAC} ${FinderStandIn.HW_VER}", row.findViewById<TextView>(R.id.description_text_view).text.toString())
        row.performClick()
        val page = Robolectric.buildActivity(WebviewActivity::class.java, shadowOf(scan).nextStartedActivity).setup().get()
        val web = page.supportFragmentManager.fragments.first { it is WebviewFragment }.view as WebView
        // The web page must load the answering panel's address with no path, which here is the
        // local host.
        assertEquals("http://127.0.0.1", shadowOf(web).lastLoadedUrl)
    }
}
