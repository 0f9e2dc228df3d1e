package com.garlenex.fourSecure.fcm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingReceiver
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.garlenex.fourSecure.session.OtherPhone
import org.json.JSONObject
import com.garlenex.fourSecure.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    companion object {
        /** Hands a message to the app's own messaging service, as Firebase does. */
        fun deliver(vararg data: Pair<String, String>) {
            val intent = Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService::class.java)
            data.forEach { (k, v) -> intent.putExtra(k, v) }
            intent.putExtra("google.message_id", "m" + System.nanoTime())
            Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        }
    }

    @Test
    fun aPushMessageIsShownOnItsChannelAndATapOpensTheApp() {
        Cloud.start()
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        deliver("title" to "Home", "message" to "Burglar alarm, area 1 zone 3", "cid_type" to "1",
                "area" to "1", "zone" to "3", "device_name" to "Door")
        deliver("title" to "Home", "message" to "Disarmed", "cid_type" to "3")

        val shown = shadowOf(nm).allNotifications
        assertEquals(2, shown.size)
        val alarm = shown.first { it.extras.getCharSequence("android.text")?.toString() == "Burglar alarm, area 1 zone 3" }
        assertEquals("my_channel_alarm", alarm.channelId)
        assertTrue(nm.getNotificationChannel("my_channel_alarm").sound.toString().endsWith("/" + R.raw.alertring))
        val low = shown.first { it.extras.getCharSequence("android.text")?.toString() == "Disarmed" }
        assertEquals("my_channel_01", low.channelId)

        val tap = shadowOf(alarm.contentIntent).savedIntent
        assertEquals(LoginActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun enteringAFenceShowsTheReminderNotification() = Flavors.with(Flavor4SecureUSFlavor()) {  // a build with geofencing
        Cloud.start()
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val fence = Geofence.Builder().setRequestId("Home").setCircularRegion(25.033, 121.5654, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        // the transition as location services hand it to the fence's receiver
        val event = Intent(app, GeoFencingReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list",
                arrayListOf(SafeParcelableSerializer.serializeToBytes(fence as SafeParcelable)))
        app.sendBroadcast(event)
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val shown = shadowOf(nm).allNotifications.single { it.channelId == "my_channel_02" }
        val text = shown.extras.getCharSequence("android.text").toString()
        assertTrue(text, text.endsWith(app.getString(R.string.v2_mg_geo_enter) + " Home"))
    }

    @Test
    fun thePushTokenGoesToTheCloudAtSignIn() {
        Cloud.start()
        val token = "token-" + System.nanoTime()
        deliver("token" to token)                                              // Firebase hands the app its token
        SignIn.asDemo()
        val other = OtherPhone.signIn()
        Cloud.await {
            val user = JSONObject(OtherPhone.connect("GET", "standin/user", other).inputStream.bufferedReader().readText())
            user.getJSONObject("data").optString("mobile_token") == token
        }
    }
}
