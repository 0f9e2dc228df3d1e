package com.garlenex.fourSecure.camTab

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.gcm.IncomingDoorbellActivity
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.drawerMenu.SetDeviceNameActivity
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {

    /** The camera tab, as the main screen's camera tab puts it in its container, once the first cell shows a still. */
    private fun cameraTab(): MainActivity {
        phoneLocked()
        val main = SignIn.asDemo()
        main.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, IPCamDeviceFragment.newInstance()).commitNow()
        val cell = main.findViewById<View>(R.id.cam1)
        Cloud.await(20_000) { cell.isShown && (cell.findViewById<ImageView>(R.id.mjpeg_view).drawable as? BitmapDrawable)?.bitmap != null }
        return main
    }

    @Test
    fun theCameraTabShowsEachCameraWithItsLiveStillAndAddsACameraThroughTheWizard() {
        val main = cameraTab()
        val cell = main.findViewById<View>(R.id.cam1)
        assertTrue(cell.findViewById<TextView>(R.id.name_text_view).text.startsWith("Garden camera"))
        val still = (cell.findViewById<ImageView>(R.id.mjpeg_view).drawable as BitmapDrawable).bitmap
        assertEquals(320, still.width)                    // the camera stand-in's JPEG
        Cloud.await { cell.findViewById<View>(R.id.play).visibility == View.VISIBLE }

        shadowOf(main).clickMenuItem(R.id.add_button)
        assertEquals(WifiSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theFullScreenLiveViewConnectsOverP2PShowsTheVideoAndTakesASnapshot() {
        val main = cameraTab()
        val play = main.findViewById<View>(R.id.cam1).findViewById<View>(R.id.play)
        Cloud.await { play.visibility == View.VISIBLE && play.tag == "play" }
        play.performClick()
        val live = Robolectric.buildActivity(IPCamDeviceDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val device = DevicesCenter.getInstace().getIPCamDevices()[0]
        val connected = live.getString(R.string.v2_p2p_channel_ice_video_audio_connected)
        Cloud.await(20_000) { device.mCurrentStatus == connected }
        // connected: the status line gives way to the video, and the snapshot button is enabled
        val snapshot = live.findViewById<View>(R.id.capture_image_view)
        Cloud.await { snapshot.isEnabled }
        assertEquals(View.INVISIBLE, live.findViewById<View>(R.id.connection_status_text_view).visibility)
        snapshot.performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() == live.getString(R.string.v2_mg_cm_snapshot_ok) }
    }

    @Test
    fun aCameraIsRenamedInItsSettingsAndAnEmptyOrOverlongNameIsRefused() {
        val main = cameraTab()
        val cell = main.findViewById<View>(R.id.cam1)
        Cloud.await { cell.findViewById<View>(R.id.setting).visibility == View.VISIBLE }
        cell.findViewById<View>(R.id.setting).performClick()
        val list = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        val i = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }.indexOf(Constants.CAM_SETTING_DEVICE_NAME)
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        val rename = Robolectric.buildActivity(SetDeviceNameActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val field = rename.findViewById<EditText>(R.id.device_name_edit_text)
        assertEquals("Garden camera", field.text.toString().replace(Regex(" \\d+$"), ""))
        val save = rename.findViewById<View>(R.id.save_button)

        field.setText("")
        save.performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() == rename.getString(R.string.v2_mg_required_cannot_be_blank) }
        field.setText("x".repeat(31))
        save.performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() == rename.getString(R.string.v2_mg_max_limit_length) }
        assertTrue(!rename.isFinishing)

        val newName = "Garden camera " + System.nanoTime() % 1000
        field.setText(newName)
        save.performClick()
        Cloud.await { rename.isFinishing }
        val devices = DevicesCenter.getInstace()
        var renamed = false
        devices.requestDataUpdate(null, object : com.garlenex.fourSecure.models.DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() { renamed = devices.getIPCamDevices()[0].deviceData.name == newName }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        })
        Cloud.await { renamed }
    }

    @Test
    fun aDoorbellPushRingsDeclineClosesItAndAnswerSignsInWithTheSavedAccountAndOpensTheLiveView() {
        phoneLocked()
        val login = SignIn.form()
        login.findViewById<android.widget.CheckBox>(R.id.remember_me_checkBox).isChecked = true
        SignIn.submit(login, "demo", "demo1234")
        Cloud.await { shadowOf(login).nextStartedActivity != null }
        val push = Intent(RuntimeEnvironment.getApplication(), IncomingDoorbellActivity::class.java)
            .putExtra("device_name", "Garden camera").putExtra("area", "2").putExtra("zone", "16")
            .putExtra("user_id", GlobalInfo.sId).putExtra("mac", GlobalInfo.sMacID)

        val declined = Robolectric.buildActivity(IncomingDoorbellActivity::class.java, push).setup().get()
        assertEquals("Garden camera", declined.findViewById<TextView>(R.id.name_text_view).text.toString())
        declined.findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(declined.isFinishing)

        val answered = Robolectric.buildActivity(IncomingDoorbellActivity::class.java, push).setup().get()
        answered.findViewById<View>(R.id.answer_button).performClick()
        var next: Intent? = null
        Cloud.await { shadowOf(answered).nextStartedActivity?.also { next = it } != null }
        assertEquals(IPCamDeviceDetailActivity::class.java.name, next!!.component!!.className)
        assertTrue(next!!.getBooleanExtra("IPCAM_INCOMING_CALL", false))
        assertEquals("16", next!!.getStringExtra("IPCAM_DEVICE_ZONE"))
        assertTrue(answered.isFinishing)
    }

    /** The phone: microphone allowed, screen locked (the live view and the doorbell show over the lock screen). */
    private fun phoneLocked() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    companion object {
        fun find(v: View, text: String): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text?.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
            return null
        }
    }
}
