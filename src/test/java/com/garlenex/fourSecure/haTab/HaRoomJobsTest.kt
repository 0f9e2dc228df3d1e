package com.garlenex.fourSecure.haTab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab.MAC
import com.garlenex.fourSecure.haTab.HaTab.Other
import com.garlenex.fourSecure.haTab.room.RoomAddDeviceActivity
import com.garlenex.fourSecure.haTab.room.RoomDeleteDeviceActivity
import com.garlenex.fourSecure.haTab.room.RoomDetailActivity
import com.garlenex.fourSecure.haTab.room.RoomFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HaRoomJobsTest {

    private fun rooms(): List<JSONObject> {
        val a: JSONArray = Other.call("GET", "room/$MAC/data").getJSONArray("data")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun roomId(name: String): String? = rooms().firstOrNull { it.optString("room_name") == name }?.optString("room_id")

    private fun newRoom(name: String): String = Other.call("POST", "room/$MAC/data", JSONObject().put("room_name", name)).getJSONObject("data").getString("room_id")

    private fun dropRoom(id: String) {
        if (rooms().any { it.optString("room_id") == id }) Other.call("DELETE", "room/$MAC/data", JSONObject().put("room_id", id))
    }

    private fun roomPage(main: MainActivity, shows: String = "Living room"): RecyclerView {
        val page = HaTab.page(main, R.id.room_button, RoomFragment::class.java)
        val list = page.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        Cloud.await { HaTab.rows(list).any { HaTab.texts(it).contains(shows) } }
        return list
    }

    /** Signs in, and opens the room [name] from the room list ([turned]: then turns the phone). */
    private fun openRoom(name: String, turned: Boolean = false): RoomDetailActivity {
        val main = HaTab.open()
        HaTab.row(roomPage(main, name), name).performClick()
        return HaTab.follow(main, RoomDetailActivity::class.java, turned)
    }

    private fun enterName(main: MainActivity, name: String) {
        shadowOf(main).clickMenuItem(R.id.add_button)
        val d = shownDialog()
        d.findViewById<EditText>(R.id.room_name_edit_text)!!.setText(name)
        d.ok()
    }

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun roomsAreListedAndANewRoomNeedsAFreeNameThenTakesDevices() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val list = roomPage(main)
        assertTrue(HaTab.rows(list).any { HaTab.texts(it).contains("Bedroom") })
        val before = rooms().size
        Cloud.await { HaTab.rows(list).size == before }            // this test's list, not the one an earlier test left

        enterName(main, "")
        assertNotNull(ShadowToast.getTextOfLatestToast())
        enterName(main, "Bedroom")
        assertEquals(text(R.string.v2_mg_name_exists_try_another), shownDialog().message())
        shownDialog().dismiss()
        assertEquals(before, rooms().size)

        val name = "Study " + System.nanoTime() % 100000
        enterName(main, name)
        val add = HaTab.follow(main, RoomAddDeviceActivity::class.java)
        val id = roomId(name)!!
        try {
            tick(add.findViewById(R.id.recycler_view), "Temperature sensor")
            add.findViewById<View>(R.id.btn_add).performClick()
            Cloud.await { HaTab.device("ZB0019").optString("room_id") == id }
            Cloud.await { add.isFinishing }
            Cloud.await { HaTab.rows(list).any { HaTab.texts(it).contains(name) } }
        } finally {
            Other.call("DELETE", "room/$MAC/devices", JSONObject().put("room_id", id).put("device_id", "ZB0019"))
            dropRoom(id)
        }
    }

    @Test
    fun noRoomIsAddedPastTheFlavorsCount() = HaTab.withAutomationPlan {
        val added = ArrayList<String>()
        try {
            for (i in rooms().size until 20) added.add(newRoom("Full $i"))
            val main = HaTab.open()
            val list = roomPage(main)
            Cloud.await { HaTab.rows(list).size >= 20 }
            shadowOf(main).clickMenuItem(R.id.add_button)
            assertEquals(text(R.string.v2_mg_max_limit_reached), shownDialog().message())
            assertEquals(20, rooms().size)
        } finally {
            added.forEach { dropRoom(it) }
        }
    }

    @Test
    fun aRoomIsRenamedAndDeletedFromItsRow() = HaTab.withAutomationPlan {
        val name = "Attic " + System.nanoTime() % 100000
        val id = newRoom(name)
        try {
            val list = roomPage(HaTab.open(), name)
            HaTab.row(list, name).performLongClick()
            shownDialog().pick(0)
            val d = shownDialog()
            d.findViewById<EditText>(R.id.room_name_edit_text)!!.setText("$name b")
            d.ok()
            Cloud.await { roomId("$name b") == id }
            Cloud.await { HaTab.rows(list).any { HaTab.texts(it).contains("$name b") } }

            HaTab.row(list, "$name b").performLongClick()
            shownDialog().pick(1)
            shownDialog().ok()
            Cloud.await { roomId("$name b") == null }
            Cloud.await { HaTab.rows(list).none { HaTab.texts(it).contains("$name b") } }
        } finally {
            dropRoom(id)
        }
    }

    @Test
    fun aRoomOpensToControlItsDevicesAndTakesAndLosesDevices() = HaTab.withAutomationPlan {
        val name = "Den " + System.nanoTime() % 100000
        val id = newRoom(name)
        Other.call("POST", "room/$MAC/devices", JSONObject().put("room_id", id).put("device_id", "ZB0005"))
        try {
            // each screen with the phone turned once it shows
            val room = openRoom(name, turned = true)
            val devices = room.findViewById<RecyclerView>(R.id.recycler_view)
            Cloud.await { HaTab.names(devices) == listOf("Lamp switch") }

            val toggle = HaTab.row(devices, "Lamp switch").findViewById<SwitchCompat>(R.id.toggle)
            val on = !toggle.isChecked
            toggle.performClick()
            Cloud.await { HaTab.device("ZB0005").optString("status_switch") == if (on) "device_status.on" else "device_status.off" }

            room.findViewById<View>(R.id.delete_image_view).performClick()
            val del = HaTab.follow(room, RoomDeleteDeviceActivity::class.java, turned = true)
            tick(del.findViewById(R.id.recycler_view), "Lamp switch")
            del.findViewById<View>(R.id.btn_delete).performClick()
            Cloud.await { HaTab.device("ZB0005").optString("room_id") == "" }
            Cloud.await { del.isFinishing }
            HaTab.comeBack(room)
            Cloud.await { HaTab.names(devices).isEmpty() }

            room.findViewById<View>(R.id.add_image_view).performClick()
            val add = HaTab.follow(room, RoomAddDeviceActivity::class.java, turned = true)
            tick(add.findViewById(R.id.recycler_view), "Lamp switch")
            add.findViewById<View>(R.id.btn_add).performClick()
            Cloud.await { HaTab.device("ZB0005").optString("room_id") == id }
        } finally {
            Other.call("DELETE", "room/$MAC/devices", JSONObject().put("room_id", id).put("device_id", "ZB0005"))
            dropRoom(id)
        }
    }

    @Test
    fun aPictureFromTheGalleryIsUploadedForTheRoom() = HaTab.withAutomationPlan {
        val name = "Porch " + System.nanoTime() % 100000
        val id = newRoom(name)
        try {
            val room = openRoom(name)
            room.findViewById<View>(R.id.camera_image_view).performClick()
            val choose = shownDialog()
            choose.pick(choose.listView.adapter.count - 1)
            val asked = shadowOf(room).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, asked.intent.action)

            val picture = Uri.parse("content://media/external/images/media/77")
            val png = java.io.ByteArrayOutputStream().also {
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
            }.toByteArray()
            shadowOf(room.contentResolver).registerInputStream(picture, java.io.ByteArrayInputStream(png))
            shadowOf(room).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picture))
            Cloud.await { rooms().first { it.optString("room_id") == id }.optInt("img_uploaded_bytes") > 0 }
        } finally {
            dropRoom(id)
        }
    }

    @Test
    fun aPhotoFromTheCameraIsUploadedForTheRoom() = HaTab.withAutomationPlan {
        val name = "Patio " + System.nanoTime() % 100000
        val id = newRoom(name)
        try {
            val room = openRoom(name)
            // a phone with a camera app and its storage mounted
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
            val pm = shadowOf(room.packageManager)
            pm.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true)
            pm.addResolveInfoForIntent(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.camera"; this.name = "com.example.camera.Shoot" }
            })
            room.findViewById<View>(R.id.camera_image_view).performClick()
            shownDialog().pick(0)
            val asked = shadowOf(room).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
            assertNotNull(asked.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT))

            // the camera app writes its photo into the file it was given
            val photo = room.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single { it.name.startsWith("JPEG_") }
            java.io.FileOutputStream(photo).use {
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(30, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
            }
            shadowOf(room).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
            Cloud.await { rooms().first { it.optString("room_id") == id }.optInt("img_uploaded_bytes") > 0 }
        } finally {
            dropRoom(id)
        }
    }

    @Test
    fun aDevicesDetailPutsItInARoomAndTakesItOut() = HaTab.withAutomationPlan {
        Other.call("DELETE", "room/$MAC/devices", JSONObject().put("room_id", "2").put("device_id", "ZB0011"))
        try {
            val main = HaTab.open()
            val d = detail(main, devicePage(main), "Power meter")
            d.findViewById<View>(R.id.rooming_image_view).performClick()
            val choose = shownDialog()
            val rooms = choose.findViewById<RecyclerView>(R.id.recycler_view)!!
            HaTab.row(rooms, "Bedroom").performClick()
            choose.ok()
            Cloud.await { HaTab.device("ZB0011").optString("room_id") == "2" }
            Cloud.await { d.findViewById<View>(R.id.room_added_view).visibility == View.VISIBLE }
            assertEquals("Bedroom", d.findViewById<android.widget.TextView>(R.id.room_name_text_view).text.toString())

            d.findViewById<View>(R.id.room_added_view).performClick()
            shownDialog().pick(0)
            shownDialog().ok()
            Cloud.await { HaTab.device("ZB0011").optString("room_id") == "" }
        } finally {
            Other.call("DELETE", "room/$MAC/devices", JSONObject().put("room_id", "2").put("device_id", "ZB0011"))
        }
    }
}
