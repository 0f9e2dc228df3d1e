/*
 * Shows a captcha image requested for the user id in the activity's intent and posts the typed
 * answer back to the same server endpoint. Loading an image stores the response's Set-Cookie value
 * in mCookie, and the POST sends it back as its only header, so the answer can be matched to that
 * image. A reload clears the cookie, image and input before fetching again. On success the
 * CaptchaEntry from the intent picks the next step. A false result, or a 405 error with code
 * "019", shows the captcha error message instead.
 */
package com.garlenex.fourSecure.login

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class LoginCaptchaFragment : CommandFragment() {
    private lateinit var mSubmitButton: Button

    private lateinit var mCaptchaInputEditText: EditText
    private lateinit var mCaptchaImage: ImageView
    private lateinit var mReloadButton: ImageView
    /**
     * Read from the "user_id" intent extra and appended as-is to the captcha image URL.
     */
    private lateinit var mUserId: String
    private lateinit var mMessageTextView: TextView

    /**
     * Chooses both the layout (header views hidden unless LOGIN) and what happens after a correct
     * answer.
     */
    private lateinit var mEntry: LoginCaptchaActivity.CaptchaEntry

    /**
     * Empty until an image response has been parsed, and emptied again on each reload, so a submit
     * sent before the new image arrives carries an empty Cookie header.
     */
    var mCookie: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing or non-CaptchaEntry extra makes this cast throw, so the activity must always
        // be started with "captcha_entry" set.
        mEntry = this.requireActivity().intent.getSerializableExtra("captcha_entry") as LoginCaptchaActivity.CaptchaEntry
        mUserId = this.requireActivity().intent.getStringExtra("user_id")

        val rootView = inflater.inflate(R.layout.fragment_login_captcha, container, false)

        // Only the LOGIN entry keeps the header image and app name visible.
        if (mEntry != LoginCaptchaActivity.CaptchaEntry.LOGIN) {
            rootView.findViewById<ImageView>(R.id.imageView4).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.app_name_textview).visibility = View.GONE
        }

        mSubmitButton = rootView.findViewById(R.id.submit_button)
        val cancelButton: Button = rootView.findViewById(R.id.cancel_button)
        mCaptchaImage = rootView.findViewById(R.id.captcha_image)
        mReloadButton = rootView.findViewById(R.id.reload_button)
        mCaptchaInputEditText = rootView.findViewById(R.id.captcha_input)
        mMessageTextView = rootView.findViewById(R.id.message_text)

        mSubmitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doUserPostCaptcha()
            }

        })

        mReloadButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                doGetCaptchaImage()
            }

        })

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishCurrentActivity()
            }

        })

        // The watcher is attached before the first load, so the setText("") in doGetCaptchaImage
        // already goes through it.
        initEditTextFields()
        // The first captcha is requested as soon as the view is built, with no user action needed.
        doGetCaptchaImage()
        return rootView

    }

    private fun initEditTextFields() {
        mCaptchaInputEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Called on every text change, so Submit follows the input, for example disabled after the
     * field is cleared to "" and enabled again once one character is typed.
     */
    private fun resetLoginButtonEnabledState() {
        mSubmitButton.isEnabled = mCaptchaInputEditText.text.isNotEmpty()
    }

    /**
     * The cookie is cleared first so that an answer can never be posted with the previous image's
     * session while the new image is loading.
     */
    private fun doGetCaptchaImage() {
        mCookie = ""
        mCaptchaImage.setImageBitmap(null)
        mCaptchaInputEditText.setText("")
        // For a user id of 42 this becomes base_url + "user/captcha?userid=42"; the id is not
        // URL-encoded.
        val url: String =
            UIHelper.getResString(R.string.base_url) + "user/captcha?userid=" + mUserId

        // A max width and height of 0 keep the bitmap at its decoded size, and the empty error
        // listener means a failed load just leaves the image blank.
        val request: ImageRequest = object : ImageRequest(url, object : Response.Listener<Bitmap> {
            override fun onResponse(response: Bitmap?) {
                if (response != null) {
                    mCaptchaImage.setImageBitmap(response)
                }
            }
        }, 0, 0, null, null, Response.ErrorListener { }) {
            // Runs before the bitmap is delivered, which is the only point where the response
            // headers are available; Volley's header map keeps one value per header name.
            override fun parseNetworkResponse(response: NetworkResponse): Response<Bitmap> {
                val header = response.headers
                // Keep the session cookie so the captcha answer is checked against this image
                mCookie = header?.get("Set-Cookie") ?: ""
                return super.parseNetworkResponse(response)
            }
        }

        request.tag = mTagString
        // Caching is off so each reload hits the server and gets a new image together with a new
        // cookie.
        request.setShouldCache(false)
        VolleySingleton.getInstance(this.context).addToRequestQueue(request)
        LogUtils.d("climax.4secure", "Command sendCommand " + request.url)
    }

    /**
     * Posts {"captcha_text": <input>} with the cookie from the last image load, then shows the
     * command-sent dialog while waiting.
     */
    private fun doUserPostCaptcha() {
        var payload = JSONObject()
        try {
            payload.put("captcha_text", mCaptchaInputEditText.text.toString())

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        val url: String = UIHelper.getResString(R.string.base_url) + "user/captcha"

        val fragment: CommandFragment = this
        val request: JsonObjectRequest = object : JsonObjectRequest(
            Request.Method.POST,
            url,
            payload,
            object : VolleyResponseListener(fragment, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    LogUtils.d("climax.4secure", "Command response: $responseJsonObject")
                    val fragment = referencedFragment as LoginCaptchaFragment

                    try {
                        // Success needs both result true and code "000" or "0"; result true with
                        // any other code does nothing here, and a missing "result" or "code" field
                        // lands in the empty catch below.
                        if (responseJsonObject.getBoolean("result")) {

                            if (responseJsonObject.getString("code") == "000" || responseJsonObject.getString(
                                    "code"
                                ) == "0"
                            ) {
                                // LOGIN shows a dialog that leads to a new LoginActivity, while
                                // both linked-panel and linked-user entries simply close this
                                // screen.
                                when (mEntry) {
                                    LoginCaptchaActivity.CaptchaEntry.LOGIN -> {
                                        val builder = AlertDialog.Builder(this@LoginCaptchaFragment.context)
                                        builder.setMessage(R.string.v2_mg_login_account_restored_ok)
                                        builder.setPositiveButton(R.string.v2_ok, object: DialogInterface.OnClickListener {
                                            override fun onClick(di: DialogInterface?, i: Int) {
                                                fragment.startNewActivity(true, LoginActivity.newIntent(requireActivity()))
                                            }

                                        })
                                        val dialog = builder.create()
                                        // Not cancelable and not closable by an outside touch, so
                                        // OK is the only way on.
                                        dialog.setCancelable(false)
                                        dialog.setCanceledOnTouchOutside(false)
                                        // Kept in the fragment's inherited mDialogs list along
                                        // with its other dialogs.
                                        fragment.mDialogs.add(dialog)
                                        dialog.show()
                                    }

                                    LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL, LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER -> {
                                        finishCurrentActivity()
                                    }
                                }

                            }
                        } else {
                            // A false result means a wrong answer; the image is not reloaded, so
                            // the user retries against the same captcha.
                            updateCaptchaErrorUI()
                        }
                    } catch (e: JSONException) {
                    }
                }

            },
            object: VolleyErrorListener(fragment, true, url) {
                // The error body is read as a JSON map, and only HTTP 405 with code "019" is
                // handled here, by showing the captcha error; every other status or code is
                // ignored in this method.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {

                    if (volleyError.networkResponse != null) {
                        val statusCode = volleyError.networkResponse.statusCode
                        if (volleyError.networkResponse.data!= null) {
                            val responseBody: String = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            try {
                                // A body that is not JSON throws JsonSyntaxException, which is
                                // caught below and only printed.
                                val data = Gson().fromJson(responseBody, MutableMap::class.java)
                                if ( data!= null && data.containsKey("code") ) {
                                    val alertCode: String = data["code"] as String
                                    val message: String? = data["message"] as String?

                                    when (statusCode) {
                                        405 -> when (alertCode) {
                                            "019" -> updateCaptchaErrorUI()
                                            else -> {}
                                        }
                                    }
                                }
                            } catch (e: com.google.gson.JsonSyntaxException) {
                                // data receive was not in json format
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }) {
            // Replaces the request's headers with just the Cookie value; if no image response has
            // been parsed yet, the value sent is "".
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Cookie"] = mCookie
                return headers
            }
        }
        request.tag = mTagString
        VolleySingleton.getInstance(this.context).addToRequestQueue(request)
        showCommandSentDialog()
        LogUtils.d("climax.4secure", "Command sendCommand ${request.url}"+payload.toString())
    }

    /**
     * The message is set here and not cleared by anything in this class, so it stays visible after
     * a reload.
     */
    fun updateCaptchaErrorUI() {
        mMessageTextView.setText(R.string.v2_mg_login_captcha_error)
        mMessageTextView.setTextColor(ContextCompat.getColor(this.context, R.color.wrongPW ))
    }

    companion object{
        /**
         * Takes no arguments; the fragment reads what it needs from its activity's intent in
         * onCreateView.
         */
        fun newInstance(): LoginCaptchaFragment {
            return LoginCaptchaFragment()
        }
    }

}
