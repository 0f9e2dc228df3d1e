package com.garlenex.fourSecure.command

import com.android.volley.Response

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Success counterpart of VolleyErrorListener, with the same weak fragment reference and the same
 * dialog counter handling.
 */
abstract class VolleyResponseListener(
    outerclass: CommandFragment?,
    private val mShowProgressDialog: Boolean = false
) : Response.Listener<JSONObject> {
    private val mOuterClassRef: WeakReference<CommandFragment> = WeakReference(outerclass)

    /**
     * Constructor
     *
     * @param outerclass           must pass 'this' to make sure it doesnt crash if fragment
     * is no longer attached
     * @param mShowProgressDialog  This will subtract the global progress dialog counter
     * to make sure it disappears when all listeners have returned
     */

    override fun onResponse(jsonObject: JSONObject) {
        val referencedFragment = mOuterClassRef.get()
        // A response that arrives after the fragment is collected or detached is dropped without
        // calling onResponseExecute.
        if (null != referencedFragment && referencedFragment.isAdded) {

            // The counter drops before onResponseExecute runs, so the dialog may already be
            // cleared when the subclass runs.
            if (mShowProgressDialog) {
                //--------------------------------------------------------------------------------------------------
                //- D E C R E M E N T  -  T H E  -  G L O B A L  -  P R O G R E S S  -  D I A L O G  -  C O U N T E R
                //--------------------------------------------------------------------------------------------------
                synchronized(referencedFragment) { referencedFragment.mDialogCount-- }
                if (referencedFragment.mDialogCount <= 0) {
                    referencedFragment.clearCommandSentDialog()
                }
            }

            onResponseExecute(jsonObject, referencedFragment)
        }
    }

    // Called with the response while the referenced fragment is still attached
    abstract fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment)
}
