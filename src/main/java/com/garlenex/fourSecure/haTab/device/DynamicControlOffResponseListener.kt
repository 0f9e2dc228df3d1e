package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import org.json.JSONObject

/**
 * Ignores the response; the row already shows the level the slider set.
 */
class DynamicControlOffResponseListener(private val owner: DynamicControlSeekBarListener) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
    }
}
