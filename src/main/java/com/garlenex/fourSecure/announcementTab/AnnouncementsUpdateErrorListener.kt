package com.garlenex.fourSecure.announcementTab

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.helpers.LogUtils

/**
 * A failed update leaves the stored announcements as they are.
 */
internal object AnnouncementsUpdateErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        LogUtils.e("climax.4secure", "[AnnouncementsManager] update failed: " + error.message)
    }
}
