package com.garlenex.fourSecure.command

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelStatusCenter
import com.google.gson.Gson

import java.lang.ref.WeakReference

/**
 * Holds its fragment weakly, so a late error neither keeps the fragment alive nor touches one that
 * is detached.
 */
abstract class VolleyErrorListener(
    outerclass: CommandFragment?,
    private val mShowProgressDialog: Boolean = false,
    private val mCommandName : String
) : Response.ErrorListener {
    private val mOuterClassRef: WeakReference<CommandFragment> = WeakReference(outerclass)

    /**
     * Constructor
     *
     * @param outerclass           must pass 'this' to make sure it doesnt crash if fragment
     * is no longer attached
     * @param mShowProgressDialog  This will subtract the global progress dialog counter
     * to make sure it disappears when all listeners have returned
     */

    override fun onErrorResponse(volleyError: VolleyError) {

        //Handle V2 VDP
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            // Without a network response there is no status to map; those errors go to
            // handleVolleyClientError below.
            if (volleyError.networkResponse != null) {
                val statusCode = volleyError.networkResponse.statusCode

                val message = volleyError.message

                // Bodies are parsed only below 500; a 5xx reply, or one with no body, goes
                // straight to handleHTTPErrorCode.
                if (volleyError.networkResponse.data != null && statusCode < 500) {
                    try {
                        val body = volleyError.networkResponse.data
                        val bodyJsonStrg =  body.toString(charset("UTF-8"))
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $bodyJsonStrg")
                        // A body that is not JSON throws here and ends in the catch, which maps
                        // the status.
                        val jsonObject = Gson().fromJson(bodyJsonStrg, Map::class.java) as Map<String, Any>?
                        if (jsonObject != null) {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $jsonObject")
                            if (jsonObject.containsKey("code")) {
                                // A code or message that is not a string throws
                                // ClassCastException, which also lands in the catch.
                                val code = jsonObject["code"] as String
                                val bodyMessage = jsonObject["message"] as String
                                // A 409 with code "036" or "040" shows nothing; any other coded
                                // body is mapped by status, and a body without "code" shows
                                // nothing.
                                if (statusCode != 409 || code != "036" && code != "040") {
                                    handleHTTPErrorCode(statusCode)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        handleHTTPErrorCode(statusCode)
                    }

                } else {
                    handleHTTPErrorCode(statusCode)
                }
            }
        }


        // The counter and the callbacks run only while the fragment is still alive and added.
        val referencedFragment = mOuterClassRef.get()
        if (null != referencedFragment && referencedFragment.isAdded) {

            if (mShowProgressDialog) {
                //--------------------------------------------------------------------------------------------------
                //- D E C R E M E N T  -  T H E  -  G L O B A L  -  P R O G R E S S  -  D I A L O G  -  C O U N T E R
                //--------------------------------------------------------------------------------------------------
                synchronized(referencedFragment) { referencedFragment.mDialogCount-- }
                LogUtils.d("climax.4secure", "on ERROR: finishes a progress dialog, count = " + referencedFragment.mDialogCount)
                // Uses <= 0 so the dialog still clears if the counter has dropped below zero.
                if (referencedFragment.mDialogCount <= 0) {
                    referencedFragment.clearCommandSentDialog()
                }
            }

            // Runs for every error that reaches the fragment, whatever its body held.
            onErrorExecute(volleyError, referencedFragment)


            // Runs after the subclass callback and only while the fragment is attached; HTTP
            // replies were handled above.
            if (volleyError.networkResponse == null) {
                VolleyClient.handleVolleyClientError(mCommandName, volleyError)
            }
        }
    }

    /**
     * Default no-op; onErrorResponse only ever calls the two-argument form.
     */
    open fun onErrorExecute(volleyError: VolleyError) {}
    abstract fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment)

    companion object {

        // 401 shows a toast if the flavor allows and informs the token-expiration listener; 400
        // and 404 to 406 stay silent; 410 sets mPanelGSM to "0"; others show a toast with the
        // code.
        fun handleHTTPErrorCode(code: Int) {
            LogUtils.e("climax.4secure", "[CommandFragment][sendComand] http status code = $code")
            if (code == 401) {
                val flavor = FlavorFactory.getFlavorInstance()

                // Throws if FlavorFactory has no instance.
                if (flavor!!.isShowLogoutToast) {
                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_login_timeout))
                }

                CommandFragment.informTokenExpirationListener()
            } else if (code == 404 || code == 405 || code == 406 || code == 400) {
                // These codes show no message
            } else if (code == 410) {
                PanelStatusCenter.getInstace().panel.mPanelGSM = "0"
            } else {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_command_error_other_failure) + " " + code)
            }
        }
    }
}
