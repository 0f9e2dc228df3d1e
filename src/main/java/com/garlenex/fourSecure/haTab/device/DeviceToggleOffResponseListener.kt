/*
 * Shared Volley response callback for device toggle-off requests; it ignores the JSON reply.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import org.json.JSONObject

object DeviceToggleOffResponseListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {

    }


}
