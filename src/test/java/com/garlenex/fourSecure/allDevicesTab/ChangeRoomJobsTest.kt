/*
 * Checks that a device can be moved into a room from its detail screen. The test signs in as demo,
 * opens the device list, opens "Lamp switch" and picks "Bedroom" in the rooming dialog. It then
 * expects the room on the detail screen and in the cloud's deviceStatus reply for ZB0005. The plan
 * level is raised to 3 for the run and set back to 1 in the finally block. The device is taken out
 * of room 2 both before and after, so every run starts from the same state and leaves none behind.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.eventTab.Screens
import com.garlenex.fourSecure.eventTab.Screens.MAC
import com.garlenex.fourSecure.eventTab.Screens.Other
import com.garlenex.fourSecure.eventTab.Screens.row
import com.garlenex.fourSecure.haTab.device.deviceDetail.DeviceDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChangeRoomJobsTest {

    /**
     * Sends DELETE to the room's devices route with room_id "2" and device_id "ZB0005". It is
     * called both before the test body and in its finally block.
     */
    private fun leaveRoom() = Other.call("DELETE", "room/$MAC/devices", JSONObject().put("room_id", "2").put("device_id", "ZB0005"))

    @Test
    fun aDeviceIsPutIntoTheRoomPickedInTheDialog() {
        // the automation pages (where a device's detail is) come with plan level 3 in this flavor
        Other.call("POST", "voucher/level/upgrade", JSONObject().put("level", "3"))
        leaveRoom()
        try {
            val main = SignIn.asDemo()
            Screens.tab(main, 2)
            // The tab's button only appears once the screen has loaded, so the test waits for it
            // to be shown before clicking.
            Cloud.await { main.findViewById<View>(R.id.device_button)?.isShown == true }
            main.findViewById<View>(R.id.device_button).performClick()
            var list: RecyclerView? = null
            // Polls until the recycler view exists and has a row whose texts include "Lamp
            // switch". The matching list is stored in `list` as a side effect, so the `!!` after
            // the wait cannot see null.
            Cloud.await {
                main.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { l -> Screens.rows(l).any { Screens.texts(it).contains("Lamp switch") } }
                        ?.also { list = it } != null
            }
            row(list!!, "Lamp switch").performClick()
            val detail = Screens.follow(main, DeviceDetailActivity::class.java)
            val rooming = detail.findViewById<View>(R.id.rooming_image_view)
            Cloud.await { rooming.isShown }
            var dialog: AlertDialog? = null
            // The click is repeated inside the poll, not made once. A click made before the rooms
            // arrive opens no dialog, and the loop stops only when the latest dialog is a showing
            // AlertDialog.
            Cloud.await {
                rooming.performClick() // ignored until the rooms are loaded
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.also { dialog = it } != null
            }
            val rooms = dialog!!.findViewById<RecyclerView>(R.id.recycler_view)!!
            row(rooms, "Bedroom").performClick()
            dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            val name = detail.findViewById<TextView>(R.id.room_name_text_view)
            // Both conditions must hold in the same poll: the room badge is shown and the room
            // name label reads "Bedroom".
            Cloud.await { detail.findViewById<View>(R.id.room_added_view).isShown && name.text.toString() == "Bedroom" }
            // Confirms the cloud side independently of the screen by reading room_name from the
            // first entry of the deviceStatus "data" array for ZB0005.
            assertEquals("Bedroom", Other.call("GET", "controller/$MAC/deviceStatus?deviceId=ZB0005").getJSONArray("data")
                    .getJSONObject(0).getString("room_name"))
        } finally {
            leaveRoom()
            Other.call("POST", "voucher/level/upgrade", JSONObject().put("level", "1"))
        }
    }
}
