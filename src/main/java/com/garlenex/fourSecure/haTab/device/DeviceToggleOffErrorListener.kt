/*
 * Shared Volley error callback for device toggle-off requests; it ignores the error.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.android.volley.VolleyError

object DeviceToggleOffErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {

    }


}
