package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import org.json.JSONObject

/**
 * The panel took the off: the row's switch shows it.
 */
class DynamicControlOffResponseListener(private val owner: DynamicControlSeekBarListener) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        owner.holder.mToggle.isChecked = false
    }
}
