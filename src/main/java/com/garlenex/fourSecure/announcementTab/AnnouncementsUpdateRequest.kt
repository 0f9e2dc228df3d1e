package com.garlenex.fourSecure.announcementTab

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.helpers.LogUtils

/**
 * The announcement list request of AnnouncementsManager, sent with the session token; the reply
 * goes to the given listener, which parses it and hands the list to updateDataListener.
 */
internal class AnnouncementsUpdateRequest(url: String,
                                          private val updateDataListener: (ArrayList<Announcement>) -> Unit,
                                          method: Int,
                                          private val urlPath: String,
                                          listener: Response.Listener<String>,
                                          errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    init {
        LogUtils.d("climax.4secure", "[AnnouncementsManager] update $urlPath")
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["token"] = GlobalInfo.sToken
        return headers
    }
}
