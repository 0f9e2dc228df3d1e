/*
 * Holds the latest Medical records fetched from the server. requestDataUpdate sends
 * MEDICAL_GET_LAST_RECORD through the calling CommandFragment. The response listener gets the
 * singleton again, has parseGetMedicalsResponse rebuild lastMedicals from the data array, and
 * tells the listener whether that worked; the error listener reports failure on a network error.
 * The list lives in the companion singleton until invalidateInstance, and getMedicalByAreaZone
 * reads whatever the last parse left.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MedicalsCenter private constructor(): DataCenter.DataService {
    /**
     * This list is returned by reference, and each parse refills it in place.
     */
    val lastMedicals = ArrayList<Medical>()
        get() = field

    /**
     * After this, getInstace creates a fresh empty instance, and any later reply is parsed into
     * it.
     */
    override fun invalidateInstance() {
        lastMedicals.clear()
        sMedicalsCenter = null
    }

    override fun requestDataUpdate(params: JSONObject?, sender: CommandFragment, listener: DataCenter.OnDataCenterUpdatedListener, showProgressDialog: Boolean) {
        val p = params ?: JSONObject()
        // Held weakly so a pending request does not keep the listener alive; a collected listener
        // simply gets no callback.
        val refListener = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        sender.sendRESTCommand(HomePortalCommands.MEDICAL_GET_LAST_RECORD, GlobalInfo.sToken, p, MedicalDataResponseListener(sender, showProgressDialog, refListener),
                MedicalDataErrorListener(sender, showProgressDialog, refListener, HomePortalCommands.MEDICAL_GET_LAST_RECORD), showProgressDialog, null)
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
    }

    companion object {
        private var sMedicalsCenter: MedicalsCenter? = null

        @Synchronized
        fun getInstace(): MedicalsCenter {
            if (sMedicalsCenter == null) {
                sMedicalsCenter = MedicalsCenter()
            }
            return sMedicalsCenter as MedicalsCenter
        }

        fun rangeTo(requestDataUpdate: Any) {
        }
    }

    //get medicals data
    private class MedicalDataResponseListener(referencedFragment: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>) : VolleyResponseListener(referencedFragment, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // A server-reported error shows a toast inside this check and ends in
            // onDataUpdatedFailed without touching lastMedicals.
            val successful = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener = mListenerWeakReference.get()
            if (successful) {
                val hasParsed = MedicalsCenter.getInstace().parseGetMedicalsResponse(responseJsonObject)
                if (hasParsed && listener != null)
                    listener.onDataUpdatedSuccessful()
                else if (!hasParsed && listener != null)
                    listener.onDataUpdatedFailed()
            } else {
                if (listener != null)
                    listener.onDataUpdatedFailed()
            }
        }
    }

    private class MedicalDataErrorListener(referencedFragment: CommandFragment, showProgressDialog: Boolean, private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, commandName: String) : VolleyErrorListener(referencedFragment, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val listener = mListenerWeakReference.get()
            if (listener != null)
                listener.onDataUpdatedFailed()
        }

    }

    /**
     * When there is no data array, this returns false and leaves lastMedicals unchanged. Otherwise
     * the list is cleared and one Medical is built per entry, in order; an empty array yields true
     * with an empty list.
     */
    private fun parseGetMedicalsResponse(responseJsonObject: JSONObject): Boolean {
        val dataArr: JSONArray
        try {
            dataArr = responseJsonObject.getJSONArray("data")
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
            return false
        }

        if (dataArr != null) {
            lastMedicals.clear()

            for (i in 0..(dataArr.length() - 1)) {
                try {
                    val obj = dataArr.getJSONObject(i)
                    if (obj != null) {
                        lastMedicals.add(Medical(obj))
                    }
                } catch (ex: JSONException) {
                    // A JSONException from any entry stops the parse with false and keeps the
                    // records built before it: if entries 0 and 1 are fine and entry 2 fails, two
                    // records remain.
                    Helper.logExecptionStackTrace(ex)
                    return false
                }
            }
            LogUtils.d("climax.4secure", "parseGetMedicalsResponse ${lastMedicals.size} medicals")
            return true
        }
        return false
    }

    /**
     * Returns the first record whose area and zone both equal the arguments, or null. Both must
     * match, so a record with the same area in another zone is skipped.
     */
    fun getMedicalByAreaZone(area: String, zone: String): Medical? {
        for (m in lastMedicals) {
            if (m.area == area && m.zone == zone) {
                return m
            }
        }
        return null
    }
}
