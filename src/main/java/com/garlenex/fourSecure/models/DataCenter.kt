/*
 * Contracts for shared data sources: a DataService fetches on request and reports through
 * OnDataCenterUpdatedListener, and invalidateInstance lets a source drop its shared instance.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.command.CommandFragment

import org.json.JSONObject

interface DataCenter {

    interface OnDataCenterUpdatedListener {
        fun onDataUpdatedSuccessful()
        fun onDataUpdatedFailed()
        fun onDataUpdatedSuccessfulForControl()
    }

    interface DataService {
        fun requestDataUpdate(params: JSONObject?, fragment: CommandFragment, listener: OnDataCenterUpdatedListener, showWaitingWindow: Boolean)
        fun requestDataUpdate(params: JSONObject?, listener: OnDataCenterUpdatedListener)
        fun invalidateInstance()
    }
}
