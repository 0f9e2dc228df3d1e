package com.garlenex.fourSecure.eventTab

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.helpers.LogUtils

/**
 * DELETE of events by the ids in the URL's query, with the session token as the other requests
 * carry it.
 */
internal class EventDeleteRequest(private val adapter: EventsFragment.EventListAdapter,
                                  url: String,
                                  method: Int,
                                  private val urlPath: String,
                                  listener: Response.Listener<String>,
                                  errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    init {
        LogUtils.d("climax.4secure", "[EventsFragment] delete events $urlPath")
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["token"] = GlobalInfo.sToken
        return headers
    }
}
