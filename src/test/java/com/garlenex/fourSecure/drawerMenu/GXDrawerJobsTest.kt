/*
 * Drives two GX-build journeys end to end under Robolectric: a Bluetooth personal device is
 * scanned, paired, kept connected, raises an alarm and is forgotten, and a geofence is turned on,
 * crossed and turned off. radio() must run before pair(), because it grants permissions, turns on
 * location and the adapter, binds BluetoothLeService and queues the scan results that pair() then
 * reads through the drawer's Bluetooth screen. The notify characteristic is shared state: pair()
 * hangs its descriptor and service on it, and the first test later rewrites its value and
 * descriptor to drive notifications and alarms. closeDialogs runs after each test so that no
 * dialog stays showing.
 */
package com.garlenex.fourSecure.drawerMenu

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.brpd.SampleGattAttributes
import com.garlenex.fourSecure.drawerMenu.brpd.UnpairActivity
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.gcm.BRPDEmergencyActivity
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import android.app.NotificationManager
import android.support.v7.widget.SwitchCompat
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.mainfragment.GXMainFragment
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.session.OtherPhone
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class GXDrawerJobsTest {

    /**
     * Dismisses every dialog still showing, then idles the main looper so the work those
     * dismissals queue runs before the test ends.
     */
    @org.junit.After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Getters rather than stored values, so each read goes to the current test's application and
     * Bluetooth adapter.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The personal device's address: radio() names it BRPD-4455 and advertises it, pair() bonds
     * and connects it, and the first test checks this address on the paired list and the settings
     * screen.
     */
    private val brpd: BluetoothDevice get() = adapter().getRemoteDevice("C0:11:22:33:44:55")
    /**
     * One notifying, readable characteristic for each test instance; pair() adds the client config
     * descriptor whose value the app's notification enabling writes, and the test later sets its
     * value to the alarm flag.
     */
    private val notify = BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.BRPD_NOTIFY),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)

    /**
     * Robolectric's BluetoothManager shadow supplies the adapter whose shadow radio() turns on and
     * whose scanner it fills.
     */
    private fun adapter() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The phone's radio (Robolectric's Bluetooth shadows): on, a personal device and a headset advertise. */
    private fun radio() {
        // Location, call and the two Bluetooth permissions are granted as strings or constants
        // together, so the scan and the later emergency call are not stopped by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")   // the user allowed them
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(adapter()).setEnabled(true)
        // the system binds the app's own GATT service
        val le = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        // Registers the binder of a BluetoothLeService built here as the answer to any bindService
        // for that class, so the app talks to a real instance of its own GATT service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, BluetoothLeService::class.java),
                ComponentName(app, BluetoothLeService::class.java), le.onBind(null))
        shadowOf(brpd).setName("BRPD-4455")
        val headset = adapter().getRemoteDevice("C0:11:22:33:44:66").also { shadowOf(it).setName("Headset") }
        // Both devices advertise at -60 dBm; the headset is there so that pair() can check the
        // scan list leaves it out.
        listOf(brpd, headset).forEach { shadowOf(adapter().bluetoothLeScanner).addScanResult(ScanResult(it, null, -60, 0L)) }
    }

    /** From the drawer's Bluetooth row: scans, lists only the personal device, bonds and connects to it. */
    private fun pair(main: MainActivity): Pair<BRPDActivity, BluetoothGatt> {
        // Opens the drawer from the toolbar, then picks the Bluetooth row, which must open
        // BRPDActivity or the cast fails.
        shadowOf(main).clickMenuItem(R.id.open_drawer)
        val screen = Drawer.open(main, R.id.brpd) as BRPDActivity
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }   // the remembered-login notice
        screen.findViewById<View>(R.id.scan_icon).performClick()
        Drawer.settle(100)
        val found = screen.findViewById<RecyclerView>(R.id.scan_recycler_view)
        // Exactly one row, whose sorted texts are the name and the address: the headset that also
        // advertised must be filtered out.
        assertEquals(listOf(listOf("BRPD-4455", "C0:11:22:33:44:55")), Screens.rows(found).map { Screens.texts(it).sorted() })
        Screens.rows(found).single().performClick()                                      // bond
        // The row click only asks for a bond; the test plays the system, marking the device bonded
        // and broadcasting ACTION_BOND_STATE_CHANGED so the app's receiver goes on to connect.
        shadowOf(brpd).setBondState(BluetoothDevice.BOND_BONDED)                         // the system reports the bond
        shadowOf(brpd).setCreatedBond(true)                                              // (and can remove it)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, brpd))
        Drawer.settle(100)
        var gatt: BluetoothGatt? = null
        // Waits until the app has opened a GATT connection to the device and keeps that
        // BluetoothGatt for the steps below and for the caller.
        Cloud.await { shadowOf(brpd).bluetoothGatts.firstOrNull()?.also { gatt = it } != null }
        // its GATT service with the notifying characteristic
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(SampleGattAttributes.BRPD_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        // The service is registered on the GATT the app opened, so the discovery that follows the
        // connection change finds the characteristic and can enable its notifications.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(brpd).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // The latest AlertDialog still showing, or null; once connected the app asks about the
        // device's zone with one.
        fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it is android.app.AlertDialog && it.isShowing } as android.app.AlertDialog?
        Cloud.await { shown() != null }                                                  // paired: its zone is next
        // Accepts the zone dialog so the pairing finishes and the device is kept.
        shown()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Drawer.settle(100)
        // The screen is returned so the test can read its paired list, and the GATT so it can
        // raise notifications through its callback.
        return screen to gatt!!
    }

    /**
     * A GX build's user with a personal-device panel (SXML version 10): the drawer's Bluetooth row scans, lists the
     * BRPD that advertises, pairs it and keeps it; the background service keeps it connected and its alarm opens the
     * emergency screen; its settings screen unpairs it.
     */
    @Test
    fun aPersonalDeviceIsScannedPairedKeptConnectedRaisesTheAlarmAndIsUnpaired() = Flavors.with(null, AppType._GX) {
        // The radio must be ready before sign-in, since MainActivity starts the background service
        // straight away.
        radio()
        val main = SignIn.asDemo("gx", "gx1234")
        // The first service MainActivity started must be BackgroundService; its intent is kept so
        // the same service can be built and started later.
        val background = shadowOf(main).nextStartedService
        assertEquals(BackgroundService::class.java.name, background.component!!.className)
        val (screen, gatt) = pair(main)                                                  // GX, version 10: kept as it is
        val list = screen.findViewById<RecyclerView>(R.id.paired_recycler_view)
        // After pairing the paired block shows, with one row naming the device and its address.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.paired_block).visibility)
        assertEquals(listOf(listOf("BRPD-4455", "C0:11:22:33:44:55")), Screens.rows(list).map { Screens.texts(it).sorted() })

        // the service MainActivity started keeps the bound devices connected (another one was bound before), turns on
        // this one's notifications though the other's link is made last, and raises its alarm
        val other = adapter().getRemoteDevice("C0:11:22:33:44:77")
        // A second bound device in the local table, so the service has two devices to connect and
        // the test can check that the second link does not take over the first one's
        // notifications.
        BRPDDatabaseHandler(app).addBind(BRPDBindData(GlobalInfo.sMacID, GlobalInfo.sUserID, other.address, "BRPD-4477", "0", 0))
        val ccc = notify.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG))
        ccc.value = null                                                                 // (the pairing screen had turned them on)
        // Builds BackgroundService from MainActivity's intent and runs onCreate and onStartCommand
        // with start id 1; it is kept so it can be destroyed at the end.
        val keeper = Robolectric.buildService(BackgroundService::class.java, background).create().startCommand(0, 1).get()
        Drawer.settle(100)
        // The app's brpdsharedpreferences file holds true under this device's address once the
        // service has reached it.
        assertTrue(app.getSharedPreferences("brpdsharedpreferences", 0).getBoolean("C0:11:22:33:44:55", false))
        // The service itself wrote ENABLE_NOTIFICATION_VALUE to the descriptor that was cleared
        // above.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.value)
        // A disconnect from the device; after the settle the same preference still reads true.
        shadowOf(brpd).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        Drawer.settle(100)                                                               // reconnected
        assertTrue(app.getSharedPreferences("brpdsharedpreferences", 0).getBoolean("C0:11:22:33:44:55", false))
        // Drains the activities started so far, so the next one read is the one the alarm starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // A one-byte value carrying BluetoothLeService.FLAG_ALARM, delivered through the callback
        // the app registered on its GATT.
        notify.value = byteArrayOf(BluetoothLeService.FLAG_ALARM.toByte())
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)                // the button is pressed
        Drawer.settle(100)
        val alarm = shadowOf(app).nextStartedActivity
        assertEquals(BRPDEmergencyActivity::class.java.name, alarm.component!!.className)
        // Builds the emergency screen from the alarm's intent and runs it through setup so its
        // button works.
        val emergency = Robolectric.buildActivity(BRPDEmergencyActivity::class.java, alarm).setup().get()
        emergency.findViewById<View>(R.id.btn_emergency).performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(emergency).nextStartedActivity.action)  // no emergency number saved
        // a saved emergency number, the call permission refused: the next alarm's tap opens the dialer with it
        SharedPreferencesHelper(app).putEmergencyPhone("0912345678")
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)                // pressed again
        val again = Drawer.follow(main) as BRPDEmergencyActivity
        again.findViewById<View>(R.id.btn_emergency).performClick()
        val dial = shadowOf(again).nextStartedActivity
        // The dialer intent carries the saved number as a tel: URI, and the screen finishes after
        // the tap.
        assertEquals(Intent.ACTION_DIAL to "tel:0912345678", dial?.action to dial?.dataString)
        assertTrue(again.isFinishing)

        // its settings, with the phone turned: the GX personal device, then forgotten
        Screens.rows(list).single().performClick()
        val settings = Drawer.follow(screen, turned = true) as UnpairActivity
        // The settings screen shows the user ID as the name and the device's address as its ID;
        // the unbind block is hidden for this device.
        assertEquals(GlobalInfo.sUserID, settings.findViewById<TextView>(R.id.name_text_view).text.toString())
        assertEquals("C0:11:22:33:44:55", settings.findViewById<TextView>(R.id.device_id_text_view).text.toString())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.unbind_block).visibility)
        settings.findViewById<View>(R.id.forget).performClick()
        // Forget asks for confirmation in a dialog with its own OK button.
        val confirm = Drawer.dialog()
        confirm.findViewById<View>(R.id.ok_button)!!.performClick()
        assertTrue(settings.isFinishing)
        // Only this device's bind is removed: the other device added above is still in the local
        // table.
        assertEquals(listOf(other.address), BRPDDatabaseHandler(app).getBindDatas(GlobalInfo.sMacID, GlobalInfo.sUserID).map { it.mac })
        // Forgetting also removes the system bond and closes the GATT connection the app had
        // opened.
        assertEquals(BluetoothDevice.BOND_NONE, brpd.bondState)
        assertTrue(shadowOf(gatt).isClosed)
        // Destroys the service built above so it does not outlive the test.
        keeper.onDestroy()
    }

    /**
     * A GX build with geofencing (the US flavor) on a panel of its own: smart alert shows the fence off, turns it on
     * (GEOFENCING_POST and the local table), picks leaving, and a leaving through the app's fence shows the reminder;
     * then it is turned off.
     */
    @Test
    fun smartAlertTurnsTheFenceOnPicksLeavingRemindsAndTurnsItOff() = Flavors.with(Flavor4SecureUSFlavor(), AppType._GX) {
        // Only location is granted here; the geofence needs no Bluetooth or call permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)        // the user allowed it
        val main = SignIn.asDemo("gxhome", "gxhome1234")
        // The GX build shows GXMainFragment as its single main fragment.
        assertTrue(main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single() is GXMainFragment)
        shadowOf(main).clickMenuItem(R.id.open_drawer)
        val alert = Drawer.open(main, R.id.smartalert_setting) as SmartAlertActivity
        // Before any change the smart alert screen shows the fence as off.
        assertEquals(alert.getString(R.string.v2_de_status_off), alert.findViewById<TextView>(R.id.geo_status).text.toString())
        alert.findViewById<View>(R.id.geo_fence_button).performClick()
        val fence = Drawer.follow(alert) as GeoFencingActivity
        Cloud.settle()                                                                   // the panel's name is in
        // The local geofence row for the signed-in user; the !! fails the test if no row exists.
        fun row() = GeoFencingDatabaseHandler(app).getGeoDatasByUserId(GlobalInfo.sUserID)!!
        // The geo_fencing value the cloud holds for the user, read with the session token;
        // optString gives an empty string when it is absent.
        fun sent() = JSONObject(OtherPhone.connect("GET", "standin/user", GlobalInfo.sToken).inputStream.bufferedReader().readText())
                .getJSONObject("data").getJSONObject("geo_fencing_info").optString("geo_fencing")

        // Turning the fence on shows the choice of transitions, enables the local row and copies
        // the panel's name into it.
        fence.findViewById<SwitchCompat>(R.id.geo_toggle).performClick()                 // on
        Cloud.settle()
        assertEquals(View.VISIBLE, fence.findViewById<View>(R.id.radio_block).visibility)
        assertEquals(1, row().isEnable)
        assertEquals("Cottage", row().panelName)
        assertEquals("3", sent())                                                        // enter and leave, as the panel had it
        // Picking leaving stores method 2 locally and sends "2"; 2 is
        // Geofence.GEOFENCE_TRANSITION_EXIT, and row().method is passed straight to
        // setTransitionTypes below.
        fence.findViewById<View>(R.id.exit_button).performClick()
        Cloud.settle()
        assertEquals(View.VISIBLE, fence.findViewById<View>(R.id.exit_check).visibility)
        assertEquals(2, row().method)
        assertEquals("2", sent())

        // location services hand the leaving of the registered fence to the app's receiver
        val geofence = Geofence.Builder().setRequestId(row().panelName).setCircularRegion(row().lat.toDouble(), row().long.toDouble(), row().radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(row().method).build()
        // Sends the app's geofence PendingIntent with the transition and serialized geofence
        // extras that a geofencing event is read from; the request ID is the panel name, which is
        // how the reminder names Cottage.
        main.geofencePendingIntent.send(app, 0, Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list",
                        arrayListOf(SafeParcelableSerializer.serializeToBytes(geofence as SafeParcelable))))
        // Idles the main looper so the receiver runs and posts its notification.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification on channel my_channel_02, whose text extra is checked.
        val text = shadowOf(nm).allNotifications.single { it.channelId == "my_channel_02" }.extras.getCharSequence("android.text").toString()
        // The text ends with the leaving message followed by a space and the panel name.
        assertTrue(text, text.endsWith(app.getString(R.string.v2_mg_geo_exit) + " Cottage"))

        // Turning the fence off disables the local row and hides the choice of transitions again.
        fence.findViewById<SwitchCompat>(R.id.geo_toggle).performClick()                 // off
        assertEquals(0, row().isEnable)
        assertEquals(View.GONE, fence.findViewById<View>(R.id.radio_block).visibility)
    }
}
