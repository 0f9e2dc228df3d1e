/*
 * Turns "METHOD:path" command strings into Volley requests against a base URL and queues them on
 * the app-wide VolleySingleton queue. sendCommand builds a JSON request through makeCommandRequest
 * with HomePortalCommands.commandPrefix as the base, tags it and enqueues it, so cancelAllRequests
 * can later drop it by that tag. For JSON requests, a non-null token becomes a "token" header, and
 * GET and DELETE also copy the params into the query string. makePostStringRequest instead sends
 * the params as form fields through getParams and never puts them in the URL.
 */
package com.garlenex.fourSecure.command

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class Command {
    /**
     * Cancels requests on the shared queue whose tag matches tagString; requests queued with a
     * null or non-matching tag are not affected.
     */
    fun cancelAllRequests(tagString: String) {
        VolleySingleton.getInstance(MyApplication.getInstance()).requestQueue.cancelAll(
            tagString
        )
    }

    fun sendCommand(
        command: String,
        token: String?,
        params: JSONObject,
        responseListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener,
        tag: Any?
    ) {
        // commandPrefix is joined directly to the path part of the command, so it must supply any
        // separator the path lacks.
        val request = makeCommandRequest(
            HomePortalCommands.commandPrefix,
            command,
            token,
            params,
            responseListener,
            errorListener
        )
        // The tag is set before queueing so cancelAllRequests can find this request; a null tag
        // leaves it reachable only by other means.
        request.tag = tag
        VolleySingleton.getInstance(MyApplication.getInstance())
            .addToRequestQueue(request)
    }

    /**
     * A plain JsonObjectRequest that only logs the HTTP status code before the default JSON
     * parsing runs.
     */
    private class JSONObjectRequestWithoutToken(method: Int, url: String, params: JSONObject,
                                        listener: Response.Listener<JSONObject>,
                                        errorListener: Response.ErrorListener) :
        JsonObjectRequest(method, url, params, listener, errorListener) {
        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            LogUtils.v(
                "climax.4secure",
                "[Command][makeCommandRequest] parseNetworkResponse status code = "
                        + response.statusCode
            )
            return super.parseNetworkResponse(response)
        }
    }

    /**
     * JSON request whose headers carry the session token; chosen by makeCommandRequest whenever a
     * token is given.
     */
    private class JSONObjectRequestWithToken(method: Int, url: String, params: JSONObject,
                                     listener: Response.Listener<JSONObject>,
                                     errorListener: Response.ErrorListener, token: String
    ) : JsonObjectRequest(method, url, params, listener, errorListener) {

        private var mToken = ""

        init {
            mToken = token
        }

        /**
         * Builds a new map on each call holding only the "token" header, so nothing from the
         * superclass's headers is carried over.
         */
        public override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["token"] = mToken
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            LogUtils.v(
                "climax.4secure",
                "[Command][makeCommandRequest] parseNetworkResponse status code = "
                        + response.statusCode
            )
            return super.parseNetworkResponse(response)
        }
    }

    /**
     * String request whose body is the form-encoded mParams map, with the token sent as a header.
     */
    private class CommandStringRequest(method: Int, url: String, listener: Response.Listener<String>,
                               errorListener: Response.ErrorListener, private val mParams: MutableMap<String, String>,
                               private val mToken: String) :
        StringRequest(method, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String>? {
            return mParams
        }

        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["token"] = mToken
            return headers
        }

        /**
         * Matches the form encoding Volley applies to the getParams map when it writes the body.
         */
        override fun getBodyContentType(): String? {
            return "application/x-www-form-urlencoded; charset=UTF-8"
        }
    }

    /**
     * Same form-encoded request as CommandStringRequest but with no token header.
     */
    private class CommandNoTokenStringRequest(method: Int,
                                      url: String, listener: Response.Listener<String>,
                                      errorListener: Response.ErrorListener,
                                      private val mParams: MutableMap<String, String>) :
        StringRequest(method, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String>? {
            return mParams
        }

        override fun getBodyContentType(): String? {
            return "application/x-www-form-urlencoded; charset=UTF-8"
        }
    }

    companion object {
        // The command has the form "METHOD:path"; GET and DELETE carry the params in the query string.
        fun makeCommandRequest(
            commandURL: String,
            command: String,
            token: String?,
            params: JSONObject,
            responseListener: Response.Listener<JSONObject>,
            errorListener: Response.ErrorListener
        ): JsonObjectRequest {
            var newCommand: String
            // Trailing empty pieces are dropped, so "GET:" or a command without a colon leaves one
            // element and the [1] lookup below throws; only the first colon splits, since a path
            // may hold the panel MAC.
            val methodAndCommand =
                command.split(":".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Matching below is case-sensitive, so "post:/x" falls through to GET.
            val method = methodAndCommand[0]
            val urlString = commandURL + methodAndCommand[1]
            val methodInt: Int
            // Anything other than POST, PUT or DELETE becomes GET, e.g. "PATCH:/x" is sent as GET.
            when (method) {
                "POST" -> methodInt = Request.Method.POST
                "PUT" -> methodInt = Request.Method.PUT
                "DELETE" -> methodInt = Request.Method.DELETE
                else -> methodInt = Request.Method.GET
            }
            newCommand = urlString
            // Example: command "GET:/devices" with params {"q":"a b"} yields commandPrefix +
            // "/devices?q=a+b"; the same params are still passed to the request as its JSON body.
            if (methodInt == Request.Method.GET || methodInt == Request.Method.DELETE) {
                newCommand = appendRequestParams(params, urlString)
            }

            val request: JsonObjectRequest
            // Only null selects the header-less request; an empty token string still sends a
            // "token" header with an empty value.
            if (token == null) {
                request = JSONObjectRequestWithoutToken(
                    methodInt, newCommand, params, responseListener,
                    errorListener
                )
            } else {
                request = JSONObjectRequestWithToken(
                    methodInt,
                    newCommand,
                    params,
                    responseListener,
                    errorListener,
                    token
                )
            }
            // The log line holds the URL and params, not the token header.
            LogUtils.d(
                "climax.4secure",
                "[Command] " + method + " " + request.url + params.toString()
            )
            return request
        }

        /**
         * Parses the command the same way as makeCommandRequest, but the params map is sent only
         * as form fields, whatever the method.
         */
        fun makePostStringRequest(
            commandURL: String,
            command: String,
            token: String?,
            params: MutableMap<String, String>,
            responseListener: Response.Listener<String>,
            errorListener: Response.ErrorListener
        ): StringRequest {
            val methodAndCommand =
                command.split(":".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
            val method = methodAndCommand[0]
            val urlString = commandURL + methodAndCommand[1]
            // Starts at GET, so any unlisted method leaves the request as GET.
            var methodInt = Request.Method.GET
            when (method) {
                "POST" -> methodInt = Request.Method.POST
                "PUT" -> methodInt = Request.Method.PUT
                "DELETE" -> methodInt = Request.Method.DELETE
            }

            val request: StringRequest
            // Same token rule as the JSON path: non-null, even empty, adds the header.
            if (token != null) {
                request = CommandStringRequest(
                    methodInt, urlString,
                    responseListener,
                    errorListener, params, token
                )
            } else {
                request = CommandNoTokenStringRequest(
                    methodInt,
                    urlString,
                    responseListener,
                    errorListener,
                    params
                )
            }
            // The params map is printed through its toString right after the URL.
            LogUtils.d("climax.4secure", "[Command] $method ${request.url}$params")

            return request
        }

        /**
         * Keys come in the JSONObject's own iteration order; only values are URL-encoded, keys are
         * appended as they are.
         */
        private fun appendRequestParams(params: JSONObject, url: String): String {
            val iterator = params.keys()
            val requestParams = StringBuilder(url)
            var i = 0
            while (iterator.hasNext()) {
                val key = iterator.next()
                var value = ""
                try {
                    // If reading the value fails, the exception is logged and the key is still
                    // appended with an empty value, as "key=".
                    value = params.getString(key)
                    value = URLEncoder.encode(value, "UTF-8")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                // The first pair opens the query with "?" and later pairs use "&"; with no keys
                // the URL is returned unchanged.
                if (i == 0) {
                    requestParams.append("?$key=$value")
                } else {
                    requestParams.append("&$key=$value")
                }
                i++
            }
            return requestParams.toString()
        }
    }
}
