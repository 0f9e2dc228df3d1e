/*
 * Base fragment that sends REST commands through a Command instance and keeps one shared progress
 * dialog up while commands are pending. Requests sent without an explicit tag are tagged with the
 * fragment's class name, so clearGarbages can cancel them when the fragment pauses or leaves.
 * sendRESTCommand counts the commands that asked for the dialog. The first of them shows the
 * dialog and starts a timeout thread, which lowers the count once per waiting period and dismisses
 * the dialog at zero. The companion holds a process-wide, weakly referenced token-expiration
 * listener and checks command responses, showing toasts for failure codes.
 */
package com.garlenex.fourSecure.command

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.lang.ref.WeakReference
import java.util.Timer
import org.json.JSONException
import org.json.JSONObject

/**
 * This class provide command methods and interface to the related activity
 */
open class CommandFragment : BaseFragment() {
    /** Command class instance */
    protected lateinit var mCommand: Command

    /**
     * The timeout loop starts i at 1 and pre-increments it after each one-second sleep, so the
     * check first passes after 29 sleeps, about 29 seconds.
     */
    protected val COMMAND_WAITING_TIME_IN_SECS = 30

    /**
     * Set in onCreate to the runtime class name, so each subclass gets its own default cancel tag.
     */
    protected lateinit var mTagString: String

    /**
     * Number of pending commands that asked for the progress dialog; raised under
     * synchronized(this) in sendRESTCommand, lowered by the timeout thread, and set to 0 by
     * clearCommandSentDialog.
     */
    @Volatile
    var mDialogCount = 0

    /**
     * Every dialog in this list is dismissed in onDestroy.
     */
    var mDialogs: ArrayList<Dialog> = ArrayList()

    /**
     * Cancelled and set to null by clearGarbages.
     */
    private var mValidateTokenTimer: Timer? = null

    /**
     * Shown for the first pending command and dismissed on timeout or by clearCommandSentDialog.
     */
    internal var mCommandSentDialog: ProgressDialog? = null

    /**
     * Keeps the timeout thread looping; clearing it ends any running loop after that thread's
     * current one-second sleep.
     */
    @Volatile
    var mCommandSentDialogControlFlag = false

    /** The timeout thread that currently owns the command-sent dialog. */
    @Volatile
    private var mCommandSentThread: Thread? = null

    /**
     * The timeout thread reaches the fragment through this reference and ends at once if it has
     * been cleared.
     */
    private val mThisWeakRef: WeakReference<CommandFragment?> = WeakReference(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommand = Command()
        mValidateTokenTimer = null
        // Built here because the fragment has no context when its fields are initialised.
        mCommandSentDialog = ProgressDialog(context)
        mTagString = javaClass.name
        mCommandSentDialogControlFlag = false
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Pausing cancels the default-tagged requests, stops the timer and removes the dialog, so
        // none of them outlive the visible screen.
        clearGarbages()
    }

    override fun onDestroy() {
        super.onDestroy()
        for (progressDialog in mDialogs) {
            progressDialog.dismiss()
        }
    }

    fun startNewActivity(finishSelf: Boolean, intent: Intent) {
        clearGarbages()
        if (finishSelf) {
            requireActivity().finish()
        }
        requireActivity().startActivity(intent)
    }

    fun finishCurrentActivity() {
        clearGarbages()
        requireActivity().finish()
    }

    fun sendRESTCommand(
        command: String,
        token: String?,
        params: JSONObject,
        responseListener: VolleyResponseListener,
        errorListener: VolleyErrorListener,
        showProgressDialog: Boolean,
        tag: Any?
    ) {
        // A null tag falls back to mTagString, which makes the request cancellable by
        // clearGarbages.
        mCommand.sendCommand(command, token, params, responseListener, errorListener, tag ?: (mTagString))
        if (showProgressDialog) {
            // The check and increment are atomic against the timeout thread's decrement; only the
            // change from 0 to 1 shows the dialog, so three commands give one dialog and a count
            // of 3.
            synchronized(this) {
                if (mDialogCount == 0) {
                    showCommandSentDialog()
                }
                mDialogCount++
            }
        }
    }

    fun showCommandSentDialog() {
        // With no attached activity nothing is shown and no timeout thread starts.
        val activity = getActivity()
        if (activity != null) {
            activity.runOnUiThread {
                // Shows the waiting dialog on the UI thread
                mCommandSentDialog?.show()
            }

            // Dismisses the dialog once the waiting time runs out
            Thread {
                val fragment = mThisWeakRef.get() ?: return@Thread
                // If the fragment is not added at this moment, the thread ends without looping.
                if (fragment.isAdded) {
                    var i = 1
                    // Starting a new timeout thread replaces the owner, so an older thread leaves
                    // this loop after its next sleep.
                    while (fragment.mCommandSentDialogControlFlag && fragment.mCommandSentThread === Thread.currentThread()) {
                        try {
                            Thread.sleep(1000)
                            LogUtils.v(
                                TAG,
                                Thread.currentThread().name + " waited " + i + " secs"
                            )
                        } catch (e: Exception) {
                            // An interrupted sleep is only logged, and the loop goes on.
                            Helper.logExecptionStackTrace(e)
                        }

                        if (++i >= COMMAND_WAITING_TIME_IN_SECS && fragment.mCommandSentThread === Thread.currentThread()) {
                            LogUtils.d(
                                TAG,
                                "-----------------command sent time out--------------------"
                            )

                            // One count is removed per waiting period; with a count of 3 the
                            // dialog stays up for three periods, about 87 seconds, unless it is
                            // cleared first.
                            synchronized(fragment) { fragment.mDialogCount-- }
                            LogUtils.d(
                                TAG,
                                "timeout a progress dialog, count = ${fragment.mDialogCount}"
                            )


                            if (fragment.mDialogCount <= 0) {
                                fragment.mCommandSentDialogControlFlag = false
                                LogUtils.d(
                                    TAG,
                                    Thread.currentThread().name + " dismisses dialog"
                                )

                                fragment.mCommandSentDialog!!.dismiss()
                            }

                            // This thread stops once the count reaches zero; otherwise it waits
                            // the full time again for the commands still pending.
                            if (fragment.mDialogCount <= 0) break
                            // Restarts the waiting period for the commands still counted.
                            i = 1
                        }
                    }
                    LogUtils.v(
                        TAG,
                        "-----------------break command sent thread loop--------------------"
                    )
                }
            }.also {
                // Flag and owner are set before start() so the loop condition holds on the
                // thread's first check.
                mCommandSentDialogControlFlag = true
                mCommandSentThread = it
            }.start()
        }
    }

    /**
     * Zeroing the count and the flag stops any running timeout thread; needs onCreate to have run,
     * because the dialog is dereferenced with !!.
     */
    fun clearCommandSentDialog() {
        mDialogCount = 0
        mCommandSentDialogControlFlag = false
        mCommandSentDialog!!.dismiss()

    }

    /**
     * Shared by onPause, startNewActivity and finishCurrentActivity.
     */
    private fun clearGarbages() {

        // Cancels all NetworkRequest of this activity
        mCommand.cancelAllRequests(mTagString)
        // Stops validate token timer
        if (mValidateTokenTimer != null) {
            mValidateTokenTimer!!.cancel()
            mValidateTokenTimer = null
        }
        clearCommandSentDialog()
    }


    open interface TokenExpirationListener {
        fun onTokenExpired()
    }

    /**
     * Returns the Command object itself for use as a request tag, distinct from the default
     * mTagString.
     */
    fun commandCancelTag(): Any {
        return mCommand
    }

    companion object {
        private const val TAG = "climax.4secure"
        /**
         * Null until the first add and again after clear; because add empties it first, it holds
         * at most one weakly held listener.
         */
        private var sTokenExpirationListeners: ArrayList<WeakReference<TokenExpirationListener?>>? = null

        /**
         * After this call, the given listener is the only entry.
         */
        @Synchronized
        fun addUniqueTokenExpirationListener(listener: TokenExpirationListener) {
            if (sTokenExpirationListeners == null) {
                sTokenExpirationListeners = ArrayList<WeakReference<TokenExpirationListener?>>()
            } else {
                sTokenExpirationListeners!!.clear()
            }
            LogUtils.d(TAG, "[CommandFragment]addUniqueTokenExpirationListener")
            sTokenExpirationListeners!!.add(WeakReference(listener))
        }

        @Synchronized
        fun clearTokenExpirationListener() {
            if (sTokenExpirationListeners != null) {
                sTokenExpirationListeners!!.clear()
            }
            LogUtils.d(TAG, "[CommandFragment]clearTokenExpirationListener")
            sTokenExpirationListeners = null
        }

        @Synchronized
        fun informTokenExpirationListener() {
            if (sTokenExpirationListeners != null) {
                LogUtils.d(
                    TAG,
                    "[CommandFragment]clearTokenExpirationListener, sTokenExpirationListeners:" + sTokenExpirationListeners
                )
                // Only the first listener still alive is informed
                for (listenerReference in sTokenExpirationListeners!!) {
                    val tokenExpirationListener = listenerReference.get()
                    if (tokenExpirationListener != null) {
                        tokenExpirationListener.onTokenExpired()
                        return
                    }
                }
            }
        }

        /**
         * Returns true only when "result" is true and "code" is "000" or "0"; a null response, a
         * missing "result", a failure or a JSON error all give false.
         */
        fun checkCommandResponseAndShowServerErrorToast(response: JSONObject?): Boolean {
            if (response != null) {
                try {
                    // The copy is made through toString, so removing "token" for the log leaves
                    // the caller's object untouched.
                    val responseCopy = JSONObject(response.toString())
                    responseCopy.remove("token")
                    LogUtils.v(TAG, "Command response: $responseCopy")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            if (response != null) {
                var code = ""
                var message = ""
                if (response.has("result")) {
                    try {
                        val commandResult = response.getBoolean("result")
                        if (!commandResult) {
                            // If "code" or "message" is absent, getString throws; the catch logs
                            // it and the method returns false with no toast.
                            code = response.getString("code")
                            message = response.getString("message")
                            LogUtils.d(
                                TAG,
                                "checkCommandResponseAndShowServerErrorToast" + " result code = " + code + " , " + message
                            )
                            // On this code a toast appears only if the flavor allows it, then the
                            // stored listener is told.
                            if (code == "999") {
                                // Token is invalid
                                if (FlavorFactory.getFlavorInstance()
                                        .isShowLogoutToast
                                ) {
                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_login_timeout))
                                }
                                // Inform activity of token expired
                                informTokenExpirationListener()

                            } else if ("015" == code) {
                                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_user_not_exist))
                            } else if ("011" == code || ("010" == code) || "996" == code || "998" == code || "004" == code) {
                            } else if ("500" == code) {
                            } else {
                                // Any other failure code shows the generic failure text followed
                                // by the code, for example "... 042".
                                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_command_error_other_failure) + " " + code)
                            }
                        } else {
                            // With result true, any code other than "000" or "0" falls through to
                            // false.
                            code = response.getString("code")
                            if (code == "000") {
                                return true
                            } else if (code == "0") {
                                return true
                            }
                        }

                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            }
            return false
        }
    }
}
