package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import org.json.JSONObject

/**
 * The panel took the level: the row's switch shows the device on.
 */
class DynamicControlOnResponseListener(private val owner: DynamicControlSeekBarListener) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        owner.holder.mToggle.isChecked = true
    }
}
