/*
 * Robolectric tests that drive the camera features through the app's own screens as a person
 * would: sign in, reach a camera cell, open its settings or live view, act, and check the outcome.
 * Outcomes are read on screen, in toasts and dialogs, or in the cloud through a second session
 * made with OtherPhone. Every screen built with `open` is recorded in `opened`; `covered` and
 * `comeBack` find those controllers to pause and resume the main screen as the system would, and
 * `leaveTheScreens` ends them all after each test, newest first. Most tests run inside
 * Flavors.with for the Secom merge or the 4Secure TW flavor; `find` and `texts` search view trees
 * by their text.
 */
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
import com.garlenex.fourSecure.fcm.PushJobsTest
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.support.v7.widget.SwitchCompat
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import com.garlenex.fourSecure.camTab.settings.DoorLockBindingActivity
import com.garlenex.fourSecure.camTab.settings.MotionDetectedActivity
import com.garlenex.fourSecure.camTab.settings.PlayBackSettingActivity
import com.garlenex.fourSecure.drawerMenu.ChimeActivity
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.healthcareTab.HealthcareJobsTest
import android.app.Activity
import com.garlenex.fourSecure.login.LoginActivity
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.widget.RadioButton
import com.garlenex.fourSecure.camTab.settings.RollerShutterActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.TimeZoneActivity
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.homeTab.Z1HomeFragment
import com.garlenex.fourSecure.session.OtherPhone
import org.json.JSONObject
import org.junit.After
import org.robolectric.android.controller.ActivityController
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

    /**
     * The Secom merge build's camera tab (its main screen's third tab; this build's main screen has none), once the
     * first cell shows a still.
     */
    private fun cameraTab(account: String = "demo", password: String = "demo1234"): MainActivity {
        // The phone is locked and the microphone granted before sign-in, so every screen opened
        // afterwards starts in that state.
        phoneLocked()
        val main = signIn(account, password)
        val cell = camerasTab(main)
        try {
            // Waits, within a 20_000 bound, until the first cell is shown and its mjpeg ImageView
            // holds a BitmapDrawable whose bitmap is non-null, meaning a still has actually been
            // drawn.
            Cloud.await(20_000) { cell.isShown && (cell.findViewById<ImageView>(R.id.mjpeg_view).drawable as? BitmapDrawable)?.bitmap != null }
        } catch (e: IllegalStateException) {
            // When the wait gives up with an IllegalStateException, the first IP camera's MJPEG
            // and P2P state fields are packed into the assertion message. getOrNull(0) lets the
            // message be built even when there is no camera, showing nulls instead.
            val d = DevicesCenter.getInstace().getIPCamDevices().getOrNull(0)
            throw AssertionError("no still: shown=${cell.isShown} mjpg=${d?.isMJPGConnected} init=${d?.isMJPGInitializing} " +
                "mjpgStatus=${d?.mMJPGCurrentStatus} p2p=${d?.mCurrentStatus} session=${d?.mMotionJPEGStreamSession}", e)
        }
        return main
    }

    /** The screens this test opened, left (back) after it as a person leaves them. */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /**
     * The controller is added to `opened` before setup() runs. A screen whose setup throws is
     * therefore still ended after the test.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent?): A =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    @After
    fun leaveTheScreens() {
        // Ends screens in reverse order of opening. Each lifecycle step is wrapped in runCatching,
        // so a screen that already finished, or a step that throws, does not stop the remaining
        // screens from being ended.
        for (c in opened.reversed()) {
            runCatching { c.pause() }
            runCatching { c.stop() }
            runCatching { c.destroy() }
        }
        opened.clear()
    }

    /** Taps the Secom main screen's camera tab: its first cell. */
    private fun camerasTab(main: MainActivity): View {
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // The tabs arrive after sign-in, so the test waits until there are more than two before
        // selecting index 2, the third tab.
        Cloud.await { tabs.tabCount > 2 }
        tabs.getTabAt(2)!!.select()
        var camTab: IPCamDeviceFragment? = null
        // The camera fragment is accepted only once its view exists; the first such fragment is
        // kept in camTab for the lookup of the first cell, cam1.
        Cloud.await { main.supportFragmentManager.fragments.filterIsInstance<IPCamDeviceFragment>().firstOrNull { it.view != null }?.also { camTab = it } != null }
        val cell = camTab!!.view!!.findViewById<View>(R.id.cam1)
        Cloud.await { cell.isShown }
        return cell
    }

    /**
     * The Z1 panel's own camera as its security tab shows it: the way to a camera in this build and in the TW build,
     * whose main screen for a Z1 panel has no camera tab.
     */
    private fun z1Camera(): Pair<MainActivity, View> {
        phoneLocked()
        // Signs in with the z1 account, whose main screen carries the panel's camera inside the Z1
        // home fragment.
        val main = signIn("z1", "z11234")
        var cell: View? = null
        // Searches the Z1HomeFragment's child fragments for a P2PCameraDeviceFragment whose view
        // is shown. That view becomes the cell returned alongside the main screen.
        Cloud.await {
            main.supportFragmentManager.fragments.filterIsInstance<Z1HomeFragment>().firstOrNull()?.childFragmentManager?.fragments
                ?.filterIsInstance<P2PCameraDeviceFragment>()?.firstOrNull { it.view?.isShown == true }?.view?.also { cell = it } != null
        }
        return main to cell!!
    }

    /** Signs in as demo on the sign-in screen; the main screen it opens. */
    private fun signIn(account: String = "demo", password: String = "demo1234"): MainActivity {
        Cloud.start()
        val login = open(LoginActivity::class.java, null)
        SignIn.submit(login, account, password)
        var next: Intent? = null
        // Signing in starts the next screen through an intent. The test captures that intent and
        // opens MainActivity with it, so MainActivity receives whatever extras the login screen
        // put there.
        Cloud.await { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        val main = open(MainActivity::class.java, next)
        // The main screen counts as ready once its fragment manager holds at least one fragment.
        Cloud.await { main.supportFragmentManager.fragments.isNotEmpty() }
        return main
    }

    /** Taps the first camera's settings button and [item] in its list; returns the screen it starts. */
    private fun openSetting(main: MainActivity, item: String, cell: View = main.findViewById(R.id.cam1)): Intent {
        // The settings button is only tapped once it is VISIBLE on the given cell, which defaults
        // to cam1.
        Cloud.await { cell.findViewById<View>(R.id.setting).visibility == View.VISIBLE }
        cell.findViewById<View>(R.id.setting).performClick()
        val list = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        // Reads every entry's text from the settings dialog's list. If the item is missing, the
        // assertion message shows what the list did offer.
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val i = items.indexOf(item)
        assertTrue("$item in $items", i >= 0)
        // Clicks the entry as the list would, passing its view, position and id, so the dialog's
        // item listener starts the matching settings screen.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        // Returns the started intent without opening it, so each caller builds the screen class it
        // expects with that intent.
        return shadowOf(main).nextStartedActivity
    }

    /** Taps the first camera's play button: its full-screen live view. */
    private fun liveView(main: MainActivity, cell: View = main.findViewById(R.id.cam1)): IPCamDeviceDetailActivity {
        val play = cell.findViewById<View>(R.id.play)
        // Waits for the play button's tag to read "play"; the time-up test shows the same button
        // tagged "reload" when viewing is stopped.
        Cloud.await { play.visibility == View.VISIBLE && play.tag == "play" }
        play.performClick()
        // The intent is taken and the main screen is paused as covered before the live view is
        // built, matching the order the system follows.
        val next = shadowOf(main).nextStartedActivity
        covered(main)
        return open(IPCamDeviceDetailActivity::class.java, next)
    }

    /** Leaves the live view as a person does: back, and yes to closing the connection. */
    private fun leave(live: IPCamDeviceDetailActivity) {
        live.findViewById<View>(R.id.back_button).performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Leaving ends with the live view finishing, which happens after the confirmation's
        // positive button.
        Cloud.await { live.isFinishing }
    }

    /** Drags a seek bar as a person would: its listener sees the new place and the end of the touch. */
    private fun drag(bar: SeekBar, progress: Int) {
        // Uses the listener the seek bar already has. The progress is set between start and stop
        // of the touch, so a listener that acts when the touch ends sees the new value.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
    }

    /** Turns the first camera's SD recording on or off in its settings (the flavor shows that setting). */
    private fun setSdRecording(main: MainActivity, cell: View, on: Boolean) {
        val screen = open(PlayBackSettingActivity::class.java, openSetting(main, Constants.CAM_SETTING_SD_CARD_RECORDING, cell))
        Cloud.settle()
        val toggle = screen.findViewById<SwitchCompat>(R.id.toggle)
        // The switch is clicked only when its current state differs from the wanted one, so the
        // helper works whichever state the cloud kept from an earlier run.
        val clicked = toggle.isChecked != on
        if (clicked) {
            // The switch is held pressed across the click and released afterwards, as under a
            // finger.
            toggle.isPressed = true
            toggle.performClick()
            toggle.isPressed = false
        }
        // Lists each camera's sid with its SD recording flag. The wait passes once the first
        // camera's flag equals `on`; on timeout the message shows the click, the switch, the
        // screen's camera extra and every camera.
        val cameras = { DevicesCenter.getInstace().getIPCamDevices().map { it.deviceData.sid to it.deviceData.isEnableSDRecord } }
        runCatching { Cloud.await { cameras()[0].second == on } }.onFailure {
            throw AssertionError("SD recording $on: clicked=$clicked toggle=${toggle.isChecked} " +
                "screen's camera=${screen.intent.getStringExtra(PlayBackSettingActivity.PLAYBACK_SETTING_EXTRA)} cameras=${cameras()}", it)
        }
        Cloud.settle()
        // The settings screen is finished and the main screen resumed, so it is active again
        // before the caller opens the next settings screen.
        screen.finish()
        comeBack(main)
    }

    /** [screen] goes to the background under the one it started (as the system pauses it). */
    private fun covered(screen: Activity) {
        // Finds the controller by identity; first() throws if the screen was not opened through
        // `open`.
        opened.first { it.get() === screen }.pause()
    }

    /** The person comes back to [screen] from the one it started. */
    private fun comeBack(screen: Activity) {
        // Pauses and then resumes, so the screen passes through onResume as when a person returns
        // to it.
        opened.first { it.get() === screen }.pause().resume()
    }

    @Test
    fun theCameraTabShowsEachCameraWithItsLiveStillAndAddsACameraThroughTheWizard() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab()
        val cell = main.findViewById<View>(R.id.cam1)
        // startsWith is used because the rename test appends a number to this camera's name.
        assertTrue(cell.findViewById<TextView>(R.id.name_text_view).text.startsWith("Garden camera"))
        val still = (cell.findViewById<ImageView>(R.id.mjpeg_view).drawable as BitmapDrawable).bitmap
        // The still's width must be 320 pixels.
        assertEquals(320, still.width)                    // the camera stand-in's JPEG
        Cloud.await { cell.findViewById<View>(R.id.play).visibility == View.VISIBLE }

        shadowOf(main).clickMenuItem(R.id.add_button)
        // The add menu item must start the Wi-Fi setup wizard, compared by class name.
        assertEquals(WifiSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theLiveStillsStopWhenTheAccountsViewTimeIsUp() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab("fahr", "fahr1234")            // this account may watch for one minute at a time
        val cell = main.findViewById<View>(R.id.cam1)
        val play = cell.findViewById<View>(R.id.play)
        Cloud.await { play.tag == "play" }
        // The test measures how long viewing lasted before the button turned to "reload". More
        // than 50 seconds must have passed, so the stop comes near the minute and not early; the
        // 90_000 bound leaves room past it.
        val watching = System.currentTimeMillis()
        Cloud.await(90_000) { play.tag == "reload" }
        assertTrue(System.currentTimeMillis() - watching > 50_000)
        val thumbnail = cell.findViewById<ImageView>(R.id.thumbnail)
        assertEquals(View.VISIBLE, thumbnail.visibility)
        // Once time is up, the thumbnail is shown with the time-up icon, checked by the resource
        // id the drawable was created from.
        assertEquals(R.drawable.icon_timeup, shadowOf(thumbnail.drawable).createdFromResId)
        play.performClick()                                  // reload: another minute
        Cloud.await { play.tag == "play" }
        // the camera object outlives this test in this JVM: its one-minute session must not end a later test's view
        DevicesCenter.getInstace().getIPCamDevices()[0].killMJPEGChannel()
    }

    @Test
    fun theFullScreenLiveViewConnectsOverP2PTakesASnapshotRecordsAndTalksBack() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab()
        val device = DevicesCenter.getInstace().getIPCamDevices()[0]
        // The current session is kept so the wait below can tell when the live view has made a new
        // one.
        val before = device.mSession
        val live = liveView(main)
        val connected = live.getString(R.string.v2_p2p_channel_ice_video_audio_connected)
        // The Robolectric phone's SurfaceView has no surface, so the session ends the moment it would start decoding
        // (right after it connects). Its video thread takes the session's lock on connecting (setIsAlive) before it
        // turns to decoding: holding that lock keeps the connected session as the screen sees it.
        Cloud.await { device.mSession != null && device.mSession !== before }
        // The lock is taken on the session object read at this moment. The talk-back steps run
        // inside the block; the snapshot and record steps come after the lock is released.
        synchronized(device.mSession) {
            // Connected means the status field equals the resource string for a connected ICE
            // video and audio channel, within a 20_000 bound.
            Cloud.await(20_000) { device.mCurrentStatus == connected }
            Cloud.await { live.findViewById<View>(R.id.connection_status_text_view).visibility == View.INVISIBLE }
            // talk-back: the microphone is offered once the P2P picture has taken over; turning it on unmutes the camera
            val mic = live.findViewById<ImageView>(R.id.mic_image_view)
            Cloud.await { mic.isEnabled }
            mic.performClick()
            assertEquals(R.drawable.icon_mic, shadowOf(mic.drawable).createdFromResId)
            val other = OtherPhone.signIn()
            // A second sign-in reads the camera's settings from the cloud. The first microphone
            // tap must leave "speak" set to "unmute" there, while the icon switches to icon_mic.
            Cloud.await { camera(other, "00:1d:94:0a:1b:40").optString("speak") == "unmute" }
            mic.performClick()
            // A second tap turns talk-back off again, and the icon shows icon_mute.
            assertEquals(R.drawable.icon_mute, shadowOf(mic.drawable).createdFromResId)
        }
        // connected: the status line gives way to the video, and the snapshot button is enabled
        val snapshot = live.findViewById<View>(R.id.capture_image_view)
        Cloud.await { snapshot.isEnabled }
        assertEquals(View.INVISIBLE, live.findViewById<View>(R.id.connection_status_text_view).visibility)
        snapshot.performClick()
        // The snapshot and record taps are confirmed only by their toasts' text matching the ok
        // strings.
        Cloud.await { ShadowToast.getTextOfLatestToast() == live.getString(R.string.v2_mg_cm_snapshot_ok) }
        live.findViewById<View>(R.id.record_image_view).performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() == live.getString(R.string.v2_mg_cm_record_ok) }
        leave(live)
    }

    @Test
    fun theChimeVolumeAndTheVideoAdjustmentAreSetInTheSettingsAndKept() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab()
        val chime = open(ChimeActivity::class.java, openSetting(main, Constants.CAM_SETTING_SPEAKER_VOLUME))
        Cloud.settle()
        // System.nanoTime() % 14 gives 0..13, so the volume is 20 + 5·n; for example n = 7 gives
        // 55. A value that changes between runs proves the reread value comes from the save and
        // not from a previous run.
        val volume = 20 + (System.nanoTime() % 14).toInt() * 5                 // 20..85, a step of 5
        drag(chime.findViewById(R.id.chime_seekBar), volume)
        // The label must show the new volume as soon as the drag ends.
        assertEquals(volume.toString(), chime.findViewById<TextView>(R.id.chime_value).text.toString())
        Cloud.settle()
        chime.finish()
        val chimeAgain = open(ChimeActivity::class.java, openSetting(main, Constants.CAM_SETTING_SPEAKER_VOLUME))
        Cloud.settle()
        // A fresh chime screen opened through the settings list must read back the same volume.
        assertEquals(volume.toString(), chimeAgain.findViewById<TextView>(R.id.chime_value).text.toString())
        chimeAgain.finish()

        val video = open(VideoAdjustmentActivity::class.java, openSetting(main, Constants.CAM_SETTING_VIDEO_ADJUSTMENT))
        val brightness = video.findViewById<TextView>(R.id.brightness_value)
        // The brightness label is empty until the camera's settings are read, so the test waits
        // for it to hold an integer before dragging.
        Cloud.await { brightness.text.toString().toIntOrNull() != null }       // the camera's settings are read
        Cloud.settle()
        // The level is -50..49 and the bar is dragged to level + 100, so the label shows the bar
        // position minus 100. For example, level -20 means a drag to 80 and a label of "-20".
        val level = -50 + (System.nanoTime() % 100).toInt()
        drag(video.findViewById(R.id.brightness_seekBar), level + 100)
        assertEquals(level.toString(), brightness.text.toString())
        Cloud.settle()
        video.finish()
        val videoAgain = open(VideoAdjustmentActivity::class.java, openSetting(main, Constants.CAM_SETTING_VIDEO_ADJUSTMENT))
        val brightnessAgain = videoAgain.findViewById<TextView>(R.id.brightness_value)
        // The reopened screen must come to show the same level once its read completes.
        Cloud.await { brightnessAgain.text.toString() == level.toString() }
    }

    @Test
    fun aDoorLockBoundToTheCameraIsUnlockedFromTheLiveView() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab()
        val binding = open(DoorLockBindingActivity::class.java, openSetting(main, Constants.CAM_SETTING_DOORLOCK_BINDING))
        Cloud.settle()
        // Takes the binding list's rows through HealthcareJobsTest.rows and requires exactly one
        // row containing the text "Door lock".
        val rows = HealthcareJobsTest.rows(binding.findViewById(R.id.recycler_view))
        val lock = rows.single { find(it, "Door lock") != null }.findViewById<CheckBox>(R.id.checkbox)
        // The lock is clicked only when unchecked, so it ends up bound whatever the cloud kept.
        if (!lock.isChecked) lock.performClick()
        binding.findViewById<View>(R.id.submit_button).performClick()
        Cloud.await { binding.isFinishing }

        val live = liveView(main)
        val unlock = live.findViewById<View>(R.id.unlock_image_view)
        Cloud.await { unlock.isEnabled }
        unlock.performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val unlocked = live.getString(R.string.v2_mg_door_has_been_unlocked)
        Cloud.await { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == unlocked }
        ShadowDialog.getLatestDialog().dismiss()
        leave(live)
    }

    @Test
    fun aDoorLockUncheckedInTheBindingStaysUnboundWhenTheScreenComesBackBeforeSubmit() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab()
        val intent = openSetting(main, Constants.CAM_SETTING_DOORLOCK_BINDING)
        // The camera's MAC is taken from the binding screen's intent extra "macID", so the cloud
        // calls address the same camera.
        val mac = intent.getStringExtra("macID")!!
        val other = OtherPhone.signIn()
        // The cloud's current door_lock_list is saved and written back in the finally block,
        // whatever the test does in between.
        val before = camera(other, mac).optString("door_lock_list")
        val sid = DevicesCenter.getInstace().getDevices().single { it.name == "Door lock" }.sid
        try {
            // The lock is bound directly through the cloud by a second session, so the screen
            // opens with it checked.
            OtherPhone.call("POST", "ipCam/settings", other, JSONObject().put("ipcam_mac", mac).put("door_lock_list", sid))   // bound
            val binding = open(DoorLockBindingActivity::class.java, intent)
            val list = binding.findViewById<RecyclerView>(R.id.recycler_view)
            // Looks up the checkbox again on each call, after the list has settled and laid out at
            // least one child. Rows can be rebound after a reload, so a checkbox found earlier may
            // no longer belong to the "Door lock" row.
            val lock = {
                Cloud.settle()
                Cloud.await { !list.hasPendingAdapterUpdates() && !list.isLayoutRequested && list.childCount > 0 }
                (0 until list.childCount).map { list.getChildAt(it) }.single { find(it, "Door lock") != null }.findViewById<CheckBox>(R.id.checkbox)
            }
            assertTrue(lock().isChecked)
            lock().performClick()                                                   // unchecked
            // Drives the binding screen through pause, stop, restart, start and resume, as when
            // the person goes home and comes back.
            opened.first { it.get() === binding }.pause().stop().restart().start().resume()   // away (home) and back: read again
            // The unsaved uncheck must survive the screen reading its data again after coming
            // back.
            assertTrue("unchecked after coming back", !lock().isChecked)
            binding.findViewById<View>(R.id.submit_button).performClick()
            Cloud.await { binding.isFinishing }
            // After submit, the cloud's door_lock_list for this camera must be the empty string.
            assertEquals("", camera(other, mac).optString("door_lock_list"))
        } finally {
            OtherPhone.call("POST", "ipCam/settings", other, JSONObject().put("ipcam_mac", mac).put("door_lock_list", before))
        }
    }

    @Test
    fun motionRegionsAreSwitchedOnWithASensitivityAndKept() = Flavors.with(Flavor4SecureTWFlavor()) {
        val (main, cell) = z1Camera()
        val motion = open(MotionDetectedActivity::class.java, openSetting(main, Constants.CAM_SETTING_MOTION_DETECTED, cell))
        Cloud.settle()
        // The sensitivity is 10..89, chosen from nanoTime so it differs between runs.
        val sensitivity = 10 + (System.nanoTime() % 80).toInt()
        val region2 = motion.findViewById<SwitchCompat>(R.id.region2_switch)
        // Switching region 2 on must enable its sensitivity spinner, which is asserted before it
        // is set.
        region2.isChecked = true
        val spinner = motion.findViewById<Spinner>(R.id.region2_sensitivity_spinner)
        assertTrue(spinner.isEnabled)
        // Position p holds sensitivity p + 1, as the check on the reopened screen shows. For
        // example, sensitivity 42 is set at position 41.
        spinner.setSelection(sensitivity - 1)
        motion.findViewById<View>(R.id.save_button).performClick()
        Cloud.settle()
        motion.finish()

        val again = open(MotionDetectedActivity::class.java, openSetting(main, Constants.CAM_SETTING_MOTION_DETECTED, cell))
        val spinnerAgain = again.findViewById<Spinner>(R.id.region2_sensitivity_spinner)
        // The reopened screen must select the saved sensitivity and keep region 2 switched on.
        Cloud.await { spinnerAgain.selectedItem == sensitivity }
        assertTrue(again.findViewById<SwitchCompat>(R.id.region2_switch).isChecked)
    }

    @Test
    fun sdRecordingIsSwitchedOnAndOffInTheSettings() = Flavors.with(Flavor4SecureTWFlavor()) {
        val (main, cell) = z1Camera()
        // Turns recording on and then off, checking a reopened settings screen each time. The loop
        // ends with recording off, the state the playback check below needs.
        for (on in listOf(true, false)) {
            setSdRecording(main, cell, on)
            val screen = open(PlayBackSettingActivity::class.java, openSetting(main, Constants.CAM_SETTING_SD_CARD_RECORDING, cell))
            Cloud.settle()
            assertEquals(on, screen.findViewById<SwitchCompat>(R.id.toggle).isChecked)   // as the cloud keeps it
            screen.finish()
        }
        // off: the playback button asks to turn SD recording on first
        val playback = cell.findViewById<View>(R.id.playback)
        Cloud.await { playback.visibility == View.VISIBLE }
        playback.performClick()
        // Playback with recording off must show a dialog containing the enable-SD-recording-first
        // text, searched for among its visible views.
        assertNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView, main.getString(R.string.v2_cm_enable_sdrecording_first)))
    }

    @Test
    fun thePlaybackTimelineShowsTheSdRecordingsAndAChosenTimeIsPlayed() = Flavors.with(Flavor4SecureTWFlavor()) {
        val (main, cell) = z1Camera()
        setSdRecording(main, cell, true)
        val playback = cell.findViewById<View>(R.id.playback)
        Cloud.await { playback.visibility == View.VISIBLE }
        playback.performClick()
        val next = shadowOf(main).nextStartedActivity
        // If playback started no screen, the failure lists the texts of whatever dialog appeared
        // instead.
        assertNotNull("playback opened, not: " + ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }, next)
        covered(main)
        val screen = open(PlayBackDetailActivity::class.java, next)
        // the recordings are read: "drag to play"
        val dragToPlay = screen.getString(R.string.v2_cm_sdplayback_drag_to_play)
        try {
            // If the drag-to-play dialog never appears, the failure carries the latest dialog's
            // texts.
            Cloud.await { ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, dragToPlay) } != null }
        } catch (e: IllegalStateException) {
            throw AssertionError("dialog: " + ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }, e)
        }
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.ok_button).performClick()

        // a time between the recordings (three hours back): nothing to play there
        val rule = screen.findViewById<TimeRuleView>(R.id.trv_time)
        // The timeline is moved 3 · 3600 = 10800 seconds back, to a time without a recording, and
        // the no-video dialog is expected.
        slide(rule, 3 * 3600)
        val noVideo = screen.getString(R.string.v2_cm_sdplayback_no_video)
        Cloud.await { ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, noVideo) } != null }
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.ok_button).performClick()

        // an hour and a half back, in the recording of two to one hours ago: the camera is called to play from there
        val device = DevicesCenter.getInstace().getIPCamDevices()[0]
        val before = device.mSession
        // Slides are relative: 10800 - 5400 leaves the timeline 5400 seconds, an hour and a half,
        // back from now.
        slide(rule, -5400)
        val shown = screen.findViewById<TextView>(R.id.tv_time).text.toString()
        val chosen = java.time.LocalTime.now().minusSeconds(5400).withNano(0)
        // The shown clock time is compared with now minus 5400 seconds. A gap over 86400 - 120
        // also passes, because LocalTime has no date: shown 23:59:30 against chosen 00:00:30 gives
        // an absolute gap of 86340 seconds.
        val diff = Math.abs(java.time.Duration.between(java.time.LocalTime.parse(shown), chosen).seconds)
        assertTrue("$shown for $chosen", diff < 120 || diff > 86400 - 120)
        // the camera is called over a new P2P session, and plays from there once it connects (the session held
        // connected as in the live view test: the Robolectric phone has no surface to decode on)
        val loading = screen.findViewById<View>(R.id.loadingAnimation)
        // The loading animation must be visible right after the choice, before the new session's
        // answer.
        assertEquals(View.VISIBLE, loading.visibility)
        Cloud.await { device.mSession != null && device.mSession !== before }
        synchronized(device.mSession) {
            Cloud.await { loading.visibility != View.VISIBLE }                  // the camera's answer to "play"
            // playing: leaving asks first
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView, screen.getString(R.string.v2_cm_sdplayback_exit)))
            assertTrue(!screen.isFinishing)
        }
    }

    /** Drags the timeline by [seconds] (positive: back in time) and lets go. */
    private fun slide(rule: TimeRuleView, seconds: Int) {
        // The scale is 2 · border time / width. For example, a border time of 3600 over a
        // 720-pixel view gives 10 seconds per pixel, so 5400 seconds becomes 540 pixels. A view
        // with no width falls back to 1 second per pixel.
        val secondsPerPixel = if (rule.width > 0) 2f * rule.getmBorderTime() / rule.width else 1f
        val pixels = seconds / secondsPerPixel
        val t = SystemClock.uptimeMillis()
        // Presses at x 0, moves to the target x at 100 ms, holds there until 4900 ms and lifts at
        // 5000 ms, all from the same down time.
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, pixels, 10f, 0))
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t + 4900, MotionEvent.ACTION_MOVE, pixels, 10f, 0))   // held still
        rule.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, pixels, 10f, 0))
    }

    @Test
    fun aCameraIsRenamedInItsSettingsAndAnEmptyOrOverlongNameIsRefused() = Flavors.with(FlavorSecomMergeFlavor()) {
        val main = cameraTab()
        val rename = open(SetDeviceNameActivity::class.java, openSetting(main, Constants.CAM_SETTING_DEVICE_NAME))
        val field = rename.findViewById<EditText>(R.id.device_name_edit_text)
        // Trailing " <digits>" is stripped, so a number appended by an earlier run does not fail
        // the check.
        assertEquals("Garden camera", field.text.toString().replace(Regex(" \\d+$"), ""))
        val save = rename.findViewById<View>(R.id.save_button)

        field.setText("")
        save.performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() == rename.getString(R.string.v2_mg_required_cannot_be_blank) }
        // A name of 31 characters must be refused with the maximum-length toast, and the screen
        // must stay open after both refusals.
        field.setText("x".repeat(31))
        save.performClick()
        Cloud.await { ShadowToast.getTextOfLatestToast() == rename.getString(R.string.v2_mg_max_limit_length) }
        assertTrue(!rename.isFinishing)

        // The name gets a suffix of 0..999 from nanoTime, so the cloud's copy differs from the
        // previous run.
        val newName = "Garden camera " + System.nanoTime() % 1000
        field.setText(newName)
        save.performClick()
        Cloud.await { rename.isFinishing }
        val devices = DevicesCenter.getInstace()
        var renamed = false
        // the center holds its listener weakly: this one stays reachable until the reply
        val listener = object : com.garlenex.fourSecure.models.DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() { renamed = devices.getIPCamDevices()[0].deviceData.name == newName }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        // Asks the devices center for a fresh update. The listener marks the rename done only when
        // the first IP camera's name in the new data equals the saved name.
        devices.requestDataUpdate(null, listener)
        Cloud.await { renamed }
        // The fence keeps the listener strongly reachable until after the wait, not only up to its
        // last use in requestDataUpdate.
        java.lang.ref.Reference.reachabilityFence(listener)
    }

    @Test
    fun aDoorbellPushRingsDeclineClosesItAndAnswerSignsInWithTheSavedAccountAndOpensTheLiveView() {
        phoneLocked()
        Cloud.start()
        val login = open(LoginActivity::class.java, null)
        // Remember me is ticked before signing in, giving the answer path a saved account to sign
        // in with.
        login.findViewById<android.widget.CheckBox>(R.id.remember_me_checkBox).isChecked = true
        SignIn.submit(login, "demo", "demo1234")
        Cloud.await { shadowOf(login).nextStartedActivity != null }
        // the camera's doorbell push, as Firebase hands it to the app's messaging service: the ringing screen it starts
        fun ring(): Intent {
            PushJobsTest.deliver("title" to "Home", "message" to "Doorbell", "category" to "VDP", "cid_type" to "2",
                "device_name" to "Garden camera", "area" to "2", "zone" to "16", "user_id" to GlobalInfo.sId, "mac" to GlobalInfo.sMacID)
            return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }

        val declined = open(IncomingDoorbellActivity::class.java, ring())
        assertEquals("Garden camera", declined.findViewById<TextView>(R.id.name_text_view).text.toString())
        declined.findViewById<View>(R.id.cancel_button).performClick()
        // Decline must finish the ringing screen at once, without waiting.
        assertTrue(declined.isFinishing)

        val answered = open(IncomingDoorbellActivity::class.java, ring())
        answered.findViewById<View>(R.id.answer_button).performClick()
        var next: Intent? = null
        Cloud.await { shadowOf(answered).nextStartedActivity?.also { next = it } != null }
        // Answering must start the camera's live view marked as an incoming call. The zone extra
        // must be "16", the zone the push carried.
        assertEquals(IPCamDeviceDetailActivity::class.java.name, next!!.component!!.className)
        assertTrue(next!!.getBooleanExtra("IPCAM_INCOMING_CALL", false))
        assertEquals("16", next!!.getStringExtra("IPCAM_DEVICE_ZONE"))
        assertTrue(answered.isFinishing)
    }

    @Test
    fun theCamerasTimeZoneIsSetInItsSettingsAndKept() {
        val (main, cell) = z1Camera()                                           // this build shows the time zone setting
        val screen = open(TimeZoneActivity::class.java, openSetting(main, Constants.CAM_SETTING_TIMEZONE, cell))
        Cloud.settle()                                                          // the camera's own time zone is read
        val spinner = screen.findViewById<Spinner>(R.id.time_zone_spinner)
        // Picks position 2, or position 3 when 2 is already selected, so saving always changes the
        // stored time zone.
        val pick = if (spinner.selectedItemPosition == 2) 3 else 2
        spinner.setSelection(pick)
        val chosen = spinner.getItemAtPosition(pick).toString()
        screen.findViewById<View>(R.id.btn_save).performClick()
        Cloud.await { screen.isFinishing }

        val again = open(TimeZoneActivity::class.java, openSetting(main, Constants.CAM_SETTING_TIMEZONE, cell))
        val spinnerAgain = again.findViewById<Spinner>(R.id.time_zone_spinner)
        // The reopened screen must come to show the chosen entry once it has read the camera's
        // time zone.
        Cloud.await { spinnerAgain.selectedItem?.toString() == chosen }
    }

    /** A Z1 panel's own camera (its sid is the panel's MAC) sounds the panel's siren from the live view. */
    @Test
    fun theZ1PanelsCameraSoundsTheSirenFromTheLiveView() {
        val (main, cell) = z1Camera()
        val live = liveView(main, cell)
        val panic = live.findViewById<View>(R.id.panic)
        Cloud.await { panic.visibility == View.VISIBLE }
        panic.performClick()
        val ask = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // The panic button must ask with the siren-activation message before anything is sent.
        assertEquals(live.getString(R.string.v2_mg_panic_button_activate_siren), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.settle()
        val other = OtherPhone.signIn("z1", "z11234")
        // A second session must see the camera's "beep" object named "burglar" after the
        // confirmation.
        Cloud.await { camera(other, "00:1d:94:0a:1b:7f").optJSONObject("beep")?.optString("name") == "burglar" }
        leave(live)
    }

    /** The Secom merge build: a window covering is bound to the Z1 panel's camera, then raised from the live view. */
    @Test
    fun aRollerShutterBoundToTheCameraIsRaisedFromTheLiveView() = Flavors.with(FlavorSecomMergeFlavor()) {
        phoneLocked()
        val main = signIn("z1", "z11234")
        val cell = camerasTab(main)
        val binding = open(RollerShutterActivity::class.java, openSetting(main, Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING, cell))
        Cloud.settle()
        val list = binding.findViewById<RecyclerView>(R.id.recycler_view)
        var row: View? = null
        // Waits for the binding list to finish updating and keeps the row showing "Studio
        // shutter".
        Cloud.await { !list.hasPendingAdapterUpdates() && (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { find(it, "Studio shutter") != null }?.also { row = it } != null }
        assertEquals(1, list.adapter!!.itemCount)                                // window coverings only
        val radio = row!!.findViewById<RadioButton>(R.id.radio_button)
        // The radio is clicked only when unchecked, and the test then waits for the list to finish
        // relaying out before submitting.
        if (!radio.isChecked) {
            radio.performClick()
            Cloud.await { !list.hasPendingAdapterUpdates() && !list.isLayoutRequested }
        }
        binding.findViewById<View>(R.id.submit_button).performClick()
        Cloud.await { binding.isFinishing }

        val live = liveView(main, cell)
        val control = live.findViewById<View>(R.id.shutter_control_image_view)
        Cloud.await { control.isEnabled }
        control.performClick()
        // The shutter control tap must show the tool controls.
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.tool_control).visibility)
        live.findViewById<View>(R.id.up_image_view).performClick()
        // Raising shows a warning with a never-ask-again check box, which the test confirms.
        val warning = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertNotNull(warning.findViewById<View>(R.id.never_ask_again_check_box))
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.settle()
        val other = OtherPhone.signIn("z1", "z11234")
        Cloud.await {
            // Reads the panel's devices as the cloud keeps them. The single ZW0003 entry must
            // report status_dim_level "100" after the raise.
            val devices = JSONObject(OtherPhone.connect("GET", "controller/00:1d:94:0a:1b:7f/devices", other).inputStream.bufferedReader().readText())
                .getJSONArray("data")
            (0 until devices.length()).map { devices.getJSONObject(it) }.single { it.getString("device_id") == "ZW0003" }
                .optString("status_dim_level") == "100"
        }
        leave(live)
    }

    /** The camera [mac]'s settings as the cloud keeps them, read by another phone signed in with [token]. */
    private fun camera(token: String, mac: String): JSONObject =
        JSONObject(OtherPhone.connect("GET", "ipCam?ipcam_mac=$mac", token).inputStream.bufferedReader().readText())
            .getJSONArray("data").getJSONObject(0)

    /** The phone: microphone allowed, screen locked (the live view and the doorbell show over the lock screen). */
    private fun phoneLocked() {
        // Grants RECORD_AUDIO and sets the keyguard as locked on the application's shadows. Every
        // screen opened afterwards sees both.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    companion object {
        /**
         * Collects text depth first, in child order, and includes hidden views, unlike `find`. A
         * view that is neither a TextView nor a ViewGroup contributes nothing.
         */
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * Returns the first visible view, depth first, whose text equals `text` exactly. A view
         * that is not VISIBLE hides its whole subtree, so text inside a hidden parent is never
         * found.
         */
        fun find(v: View, text: String): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text?.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
            return null
        }
    }
}
