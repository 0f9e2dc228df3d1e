/*
 * Installer login screen that POSTs the typed user id, installer code and password as a form-style
 * body, and opens MainActivity after filling GlobalInfo from a reply that carries a token.
 * onCreateView binds the fields and buttons, and submit calls doLogin, which builds one HTTP
 * client and Volley queue the first time and reuses them. getBody reads the fields when Volley
 * serializes the request. Both listeners clear the progress dialog shown before enqueueing, and
 * errors give the fields a red wrong-credentials look. onDestroy cancels pending requests and
 * releases the queue and client.
 */
package com.garlenex.fourSecure.login

import android.net.http.AndroidHttpClient
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class SecomInstallerLoginFragment : CommandFragment() {

    private lateinit var mWrongPasswordTextView: TextView
    /**
     * These are assigned in onCreateView and read by doLogin, getBody and the success listener, so
     * none of those may run before the view is created.
     */
    lateinit var mUsernameEditText: AutoCompleteTextView
    lateinit var mPasswordEditText: EditText
    lateinit var mInstallerCodeEditText: EditText
    /**
     * Both stay null until the first doLogin and are reset to null in onDestroy, so a later submit
     * builds a fresh pair.
     */
    private var mHttpClient: AndroidHttpClient? = null
    private var mRequestQueue: RequestQueue? = null

    companion object {

        private const val LEVEL_MANAGER = "0"
        private const val LEVEL_NORMAL = "9"

        fun instance() : SecomInstallerLoginFragment {
            return SecomInstallerLoginFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_installer_login, container, false)
        mWrongPasswordTextView = view.findViewById<TextView>(R.id.wrong_password_reminder_text_view)

        mUsernameEditText = view.findViewById<AutoCompleteTextView>(R.id.username_text_field)
        mPasswordEditText = view.findViewById<EditText>(R.id.password_text_field)
        mInstallerCodeEditText = view.findViewById<EditText>(R.id.installer_code_text_field)
        val submitButton = view.findViewById<Button>(R.id.submit_button)
        submitButton.setOnClickListener {
            doLogin()
        }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            requireActivity().finish()
        }
        return view
    }

    private fun doLogin(){
        val appPackageName = context!!.packageName
        val curPackageInfo = context!!.packageManager.getPackageInfo(appPackageName, 0)
        val userAgent = "$appPackageName/${curPackageInfo.versionCode}"
        // User agent is "<package name>/<versionCode>", e.g. "<package>/42" for version 42.
        // The HTTP client and request queue are built once and reused by later submits.
        val requestQueue = mRequestQueue ?: run {
            val httpClient = AndroidHttpClient.newInstance(userAgent)
            mHttpClient = httpClient
            val baseHTTPClient: HttpStack = OwnHttpClientStack(httpClient)
            Volley.newRequestQueue(context, baseHTTPClient).also { mRequestQueue = it }
        }
        val url = "${UIHelper.getResString(R.string.base_url)}installer/login_m2m"
        val installerLoginRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    response?.let {
                        val responseBody = JSONObject(it)
                        // Nothing below runs unless the shared response check passes and a token
                        // is present; if either fails, only the dialog is cleared and the screen
                        // stays open.
                        if (checkCommandResponseAndShowServerErrorToast(responseBody) && responseBody.has("token")) {
                            try {
                                // update GlobalInfo's Token
                                GlobalInfo.sToken = responseBody.getString("token")
                                // update data in GlobalInfo
                                val data = responseBody.getJSONObject("data")
                                GlobalInfo.sIsMasterUser = true
                                GlobalInfo.sXML_Version = Integer.valueOf(data.getString("xml_version"))
                                GlobalInfo.sUserID = mUsernameEditText.text.toString()
                                GlobalInfo.sMacID = data.getString("mac")
                                GlobalInfo.sId  = data.getString("user_id")
                                GlobalInfo.sBioActivated  = data.getString("is_bio_activated")
                                if (data.has("ipcam_view_time"))
                                    GlobalInfo.sIpcamViewTime = data.getString("ipcam_view_time")

                                when {
                                    // Only a non-null level of "9" sets Normal; any other value,
                                    // "0" included, leaves sSecomUserLevel as it was.
                                    !data.isNull("level") && data.getString("level") == LEVEL_NORMAL ->
                                        GlobalInfo.sSecomUserLevel = LevelType.Normal
                                }

                                if (data.has("temperature_format"))
                                    GlobalInfo.sTempertureFormat = data.getString("temperature_format")

                                val wsTopic = data.getString("ws_topic")
                                WebsocketReceiver.getInstance().setTopic(wsTopic)
                                // The stored fingerprint-binding user is decrypted, falling back
                                // to an empty string on null; if biometrics are not activated
                                // ("1"), this is a fingerprint login, and the bound user matches
                                // the typed one, the saved login type is reset to 0.
                                val finger_print_user = SharedPreferencesHelper(context!!).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
                                if (GlobalInfo.sBioActivated != "1" && GlobalInfo.sIsFingerprintLogin
                                        && finger_print_user ==  mUsernameEditText.text.toString())
                                    SharedPreferencesHelper(context!!).putLoginType(0)
                                val fwVersion = when {
                                    data.has("fw_version") ->  data.getString("fw_version")
                                    else -> ""
                                }
                                // finishSelf = true closes this login screen as MainActivity
                                // opens.
                                startNewActivity (finishSelf = true,
                                        intent = MainActivity.newIntentForLogin(context!!, fwVersion))

                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                    // Runs after every successful HTTP response, whether the check passed or not,
                    // so the dialog from doLogin is dismissed.
                    clearCommandSentDialog()
                },
                Response.ErrorListener {
                    // Any Volley error, network failure included, is shown as wrong credentials
                    // and clears the password field.
                    clearCommandSentDialog()
                    loginWrongCredentials()
                    Helper.logExecptionStackTrace(it)
                }
        ) {

            // Builds the body by hand and passes each value through URLEncoder. For user "ab c",
            // code "12" and a non-Base64 flavor, the body is
            // user_id=ab+c&user_code=12&password=<encoded password>. With the Base64 flavor, the
            // password is Base64-encoded first and pw_encrypted=<type>& is inserted before it, so
            // any '+', '/' or '=' in the Base64 text arrives percent-encoded.
            override fun getBody(): ByteArray {
                var encodedPwStr: String    = mPasswordEditText.text.toString()
                val installerCodeStr: String = mInstallerCodeEditText.text.toString()
                val userId: String           = mUsernameEditText.text.toString()

                var bodyForApp = "user_id=${URLEncoder.encode(userId, "UTF-8")}&user_code=${URLEncoder.encode(installerCodeStr, "UTF-8")}&"
                when (FlavorFactory.getFlavorInstance().encodeType) {
                    EncodeType.Base64 -> {
                        bodyForApp += "pw_encrypted=${EncodeType.Base64.type}&"
                        // A null result from base64Encoded sends an empty password.
                        encodedPwStr = encodedPwStr.base64Encoded() ?: ""
                    }

                    else -> { }
                }
                bodyForApp += "password=${URLEncoder.encode(encodedPwStr, "UTF-8")}"
                return bodyForApp.toByteArray()
            }

        }

        showCommandSentDialog()
        requestQueue.add(installerLoginRequest)
    }

    override fun onDestroy() {
        // Cancelling first keeps Volley from delivering responses to listeners that use this
        // fragment's views and context after destruction. The queue is then stopped and dropped
        // before the client it wraps is closed.
        mRequestQueue?.cancelAll(RequestQueue.RequestFilter { true })
        mRequestQueue?.stop()
        mRequestQueue = null
        mHttpClient?.close()
        mHttpClient = null
        super.onDestroy()
    }

    private fun loginWrongCredentials() {
        // Index 0 is the left compound drawable. Its bounds are copied to both red icons because
        // setCompoundDrawables needs the bounds already set, and this keeps the icons the size of
        // the originals.
        var oldLeft = mPasswordEditText.compoundDrawables[0]
        var pwDrawable = ContextCompat.getDrawable(context!!, R.drawable.icon_pw_red)
        pwDrawable?.setBounds(oldLeft.bounds)
        var nameDrawable = ContextCompat.getDrawable(context!!, R.drawable.icon_username_red)
        nameDrawable?.setBounds(oldLeft.bounds)
        mPasswordEditText.setCompoundDrawables(pwDrawable, null, null, null)
        mUsernameEditText.setCompoundDrawables(nameDrawable, null, null, null)
        // Only the password is cleared; the user id stays for the next attempt.
        mPasswordEditText.setText("")
        tintWidget(mPasswordEditText, R.color.wrongPW)
        tintWidget(mUsernameEditText, R.color.wrongPW)
        mWrongPasswordTextView.visibility = View.VISIBLE
    }

    /**
     * The background is wrapped and mutated so the tint changes only this view's copy, not other
     * views that share the same drawable state.
     */
    private fun tintWidget(view : View, color : Int) {
        val wrapDrawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(wrapDrawable.mutate(), ContextCompat.getColor(context!!, color))
        view.background = wrapDrawable
    }
}
