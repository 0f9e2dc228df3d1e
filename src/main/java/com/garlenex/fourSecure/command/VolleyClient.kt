/*
 * Wraps one Volley request queue. Requests added through it get a fixed retry policy and have
 * caching switched off before they are queued, and they can be cancelled by tag. The companion
 * maps a failed request's error class to a log entry and a toast for the user.
 */
package com.garlenex.fourSecure.command

import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

open class VolleyClient(context: Context) {

    /**
     * Built from the application context so the queue does not keep the passed context alive.
     */
    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    /**
     * Volley cancels every queued or in-flight request whose tag matches this one.
     */
    fun cancelAllRequests(tag: Any) {
        LogUtils.d("climax.4secure", "[VolleyClient] cancels all requests for " + tag.toString())
        requestQueue.cancelAll(tag)
    }

    open fun <T> addToRequestQueue(req: Request<T>) {
        if (req.method == Request.Method .POST) {
            // The initial timeout is 10000 ms, with Volley's default retry count and backoff
            // multiplier applied on each retry.
            req.retryPolicy = DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        } else {
            req.retryPolicy = DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        }

        // Responses are neither served from nor stored in Volley's cache, so every call goes out
        // over the network.
        req.setShouldCache(false)

        requestQueue.add(req)
    }

    companion object {

        /**
         * Handles Volley Responses/Errors of typing VolleyError
         * Evaluates whether the failure was due to No/Poor Connection or Generic HTTP Error
         */
        fun handleVolleyClientError(command: String, error: VolleyError) {

            LogUtils.e("climax.4secure", "[VolleyClient] command + " + command + " Error: " + error.javaClass + ", " + error.message)
            if (error.networkResponse != null) {
                LogUtils.e("climax.4secure", "[VolleyClient] http status code = " + error.networkResponse.statusCode + ", message = " + error.message)
            }

            // Checked before NetworkError because NoConnectionError is its subclass in Volley.
            // AuthFailureError and any other unmatched classes get only the log lines.
            if (error is NoConnectionError) {

                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_no_connection_error))

            } else if (error is ServerError || error is ParseError) {

                val stMessage = UIHelper.getResString(R.string.v2_mg_connection_error_server_error)

                // For example, a ServerError with status 503 shows "(503) " followed by the
                // server-error text.
                if (error.networkResponse != null) {
                    UIHelper.showToast("(" + error.networkResponse.statusCode + ") " + stMessage)
                } else {
                    UIHelper.showToast(stMessage)
                }

            } else if (error is NetworkError) {

                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_no_connection_error))

            } else if (error is TimeoutError) {

                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_connection_error_timeout_error))
            }
        }
    }
}
