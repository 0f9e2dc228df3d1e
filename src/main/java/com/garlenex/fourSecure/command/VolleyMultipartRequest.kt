/*
 * Builds a multipart/form-data POST body by hand. Each getParams entry becomes a text part and
 * each getByteData entry a file part, all separated by one boundary that getBodyContentType also
 * names; the body ends with the closing boundary. Subclasses supply the parts by overriding those
 * two methods. Responses are not parsed: the listener receives the NetworkResponse itself.
 */
package com.garlenex.fourSecure.command

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * POST request with a multipart/form-data body, built from getParams() as text parts and
 * getByteData() as file parts. The raw NetworkResponse is passed to the listener.
 */
open class VolleyMultipartRequest(url: String,
                                  private val mHeaders: Map<String, String>,
                                  private val mListener: Response.Listener<NetworkResponse>,
                                  errorListener: Response.ErrorListener) : Request<NetworkResponse>(Request.Method.POST, url, errorListener) {

    /**
     * Fixed per request instance, so the body and the Content-Type header name the same boundary.
     */
    private val boundary = "apiclient-" + System.currentTimeMillis()

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> = mHeaders

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    @Throws(AuthFailureError::class)
    override fun getBody(): ByteArray {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)

        val textParams = params
        if (textParams != null) {
            for ((key, value) in textParams) {
                // writeBytes keeps only the low byte of each char, so it is used only for ASCII
                // text. Names, file names and values are written as UTF-8 instead.
                dos.writeBytes("--$boundary$LINE_END")
                dos.write("Content-Disposition: form-data; name=\"$key\"$LINE_END".toByteArray(Charsets.UTF_8))
                dos.writeBytes("Content-Type: text/plain; charset=UTF-8$LINE_END")
                dos.writeBytes(LINE_END)
                dos.write(value.toByteArray(Charsets.UTF_8))
                dos.writeBytes(LINE_END)
            }
        }

        val data = getByteData()
        if (data != null) {
            for ((key, part) in data) {
                dos.writeBytes("--$boundary$LINE_END")
                dos.write("Content-Disposition: form-data; name=\"$key\"; filename=\"${part.fileName}\"$LINE_END".toByteArray(Charsets.UTF_8))
                dos.writeBytes("Content-Type: ${part.type}$LINE_END")
                dos.writeBytes(LINE_END)
                dos.write(part.content)
                dos.writeBytes(LINE_END)
            }
        }

        // The closing delimiter adds "--" after the boundary. With no params and no data, the body
        // holds only this line.
        dos.writeBytes("--$boundary--$LINE_END")
        dos.flush()
        return bos.toByteArray()
    }

    /**
     * File parts keyed by form field name; none by default.
     */
    @Throws(AuthFailureError::class)
    protected open fun getByteData(): MutableMap<String, DataPart>? = null

    /**
     * The cache entry comes from the response headers, and the response is delivered unchanged.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
            Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) {
        mListener.onResponse(response)
    }

    companion object {
        private const val LINE_END = "\r\n"
    }
}
