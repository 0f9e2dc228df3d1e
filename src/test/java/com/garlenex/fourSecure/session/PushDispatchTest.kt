package com.garlenex.fourSecure.session

import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SignIn
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.websocket.OnDataChangeListener
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which listeners a push reaches: a device's control result, any other device change, a new event report. */
@RunWith(RobolectricTestRunner::class)
class PushDispatchTest {
    private var plain = 0
    private var control = 0
    private var reports = 0

    @Test
    fun eachPushKindReachesItsListeners() {
        SignIn.asDemo()
        val receiver = WebsocketReceiver.getInstance()
        receiver.setOnDataChangeListener("DEVICE_STATUS", "test", object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() { plain++ }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() { control++ }
        })
        receiver.setOnDataChangeListener("REPORT", "test", object : OnDataChangeListener {
            override fun onDataChanged() { reports++ }
        })
        val mac = GlobalInfo.sMacID
        val other = OtherPhone.signIn()

        // switched elsewhere: the control result, with the device's new state fetched
        OtherPhone.call("POST", "controller/$mac/deviceControl", other,
            JSONObject().put("device_id", "ZB0005").put("request_value", "1"))
        Cloud.await { control >= 1 }
        assertEquals(0, plain)

        // changed elsewhere without a control: a plain refresh
        OtherPhone.call("PUT", "controller/$mac/device", other, JSONObject().put("device_id", "ZB0011"))
        Cloud.await { plain >= 1 }
        assertEquals(0, reports)

        // a mode set elsewhere (here: to the one it has) reports a new event
        val modes = OtherPhone.connect("GET", "controller/$mac/mode", other).inputStream.bufferedReader().readText()
        val area1 = JSONObject(modes).getJSONArray("data").getJSONObject(0)
        OtherPhone.call("POST", "controller/$mac/mode/post", other,
            JSONObject().put("mode", area1.getString("mode")).put("area", area1.getString("area")))
        Cloud.await { reports >= 1 }
    }
}
