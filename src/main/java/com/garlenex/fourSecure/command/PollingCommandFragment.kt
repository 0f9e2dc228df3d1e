/*
 * Keeps several data centers refreshed on a fixed period while the fragment is resumed. Subclasses
 * switch each kind of poll on with a start method, which may also supply new request params, and
 * off with a stop method. They must also assign the matching listener, because a tick requests an
 * update only for kinds whose flag is set and whose listener is non-null. onResume starts a daemon
 * Timer when any flag is set and onPause cancels it. Flags, params and listeners all survive the
 * pause, so polling picks up again on the next resume. Each tick runs ValidateTokenTimerTask on
 * the timer thread, which calls requestDataUpdate on each enabled center's singleton with the
 * fragment and its listener.
 */
package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.models.PanelStatusCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.models.ScenesCenter

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Open so that concrete screens can extend it and call the protected start and stop methods.
 */
open class PollingCommandFragment : CommandFragment() {

    /**
     * Used both as the first delay and as the repeat interval: 10000 ms gives the first request 10
     * s after the timer starts, then one every 10 s.
     */
    val PERIOD_IN_MILLISECS = 10000

    /**
     * Each listener gates one kind of poll together with its flag; while it stays null, that kind
     * is skipped even if its start method was called.
     */
    var mDevicesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mScenesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mRoomsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mGroupsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mPanelStatusListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mRulesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mPanelOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mEventUreadOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mPanelGSMListener: DataCenter.OnDataCenterUpdatedListener? = null

    var mMedicalsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    /**
     * Non-null only between a start on a resumed fragment and the next onPause; startIfResumed
     * tests it for null to avoid creating a second timer.
     */
    private var mTimer: Timer? = null

    /**
     * Set by the start methods and cleared by the stop methods. They are read on the timer thread
     * at every tick, so a stop takes effect from the next tick without cancelling the timer.
     */
    private var doGetDeviceStatusPeriodically: Boolean = false
    private var doGetScenesStatusPeriodically: Boolean = false
    private var doGetRoomsStatusPeriodically: Boolean = false
    private var doGetRoomDevicesStatusPeriodically: Boolean = false
    private var doGetGroupsStatusPeriodically: Boolean = false
    private var doGetGroupDevicesStatusPeriodically: Boolean = false
    private var doGetPanelStatusPeriodically: Boolean = false
    private var doGetRulesPeriodically: Boolean = false
    private var doGetPanelOnlinePeriodically: Boolean = false
    private var doGetEventUnreadPeriodically: Boolean = false
    private var doGetPanelGSMPeriodically: Boolean = false
    private var doGetMedicalsStatusPeriodically: Boolean = false

    /**
     * Request bodies handed to each center on every tick; they begin as empty objects and are
     * replaced only by a start call with non-null params.
     */
    var mDevicesParams: JSONObject = JSONObject()
    var mScenesParams: JSONObject = JSONObject()
    var mRoomsParams: JSONObject = JSONObject()
    var mGroupsParams: JSONObject = JSONObject()
    var mPanelsParams: JSONObject = JSONObject()
    var mRulesParams: JSONObject = JSONObject()
    var mPanelOnlineParams: JSONObject = JSONObject()
    var mEventUnreadOnlineParams: JSONObject = JSONObject()
    var mPanelGSMParams: JSONObject = JSONObject()
    var mMedicalsParams: JSONObject = JSONObject()

    override fun onResume() {
        super.onResume()
        // A start call made while already resumed starts the timer itself (startIfResumed).
        if (doGetDeviceStatusPeriodically || doGetScenesStatusPeriodically || doGetRoomsStatusPeriodically
                || doGetRoomDevicesStatusPeriodically || doGetGroupsStatusPeriodically || doGetPanelStatusPeriodically || doGetPanelOnlinePeriodically
                || doGetRulesPeriodically || doGetEventUnreadPeriodically || doGetPanelGSMPeriodically
                || doGetMedicalsStatusPeriodically)
            // The timer is always null here: it starts null and onPause clears it, so this creates
            // a fresh timer rather than adding a task to an old one.
            doUpdateDataPeriodically()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling discards the scheduled task. Nulling the field lets the next onResume or
        // startIfResumed build a new Timer, because a cancelled Timer cannot schedule again.
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    /**
     * Before the fragment is resumed this only leaves the flag set, and onResume starts polling
     * later.
     */
    private fun startIfResumed() {
        if (isResumed && mTimer == null) doUpdateDataPeriodically()
    }

    private fun doUpdateDataPeriodically() {
        if (mTimer == null)
            // The true argument makes the timer thread a daemon, so it does not keep the process
            // alive.
            mTimer = Timer(true)
        // There is no immediate run. For example, a start call on a resumed fragment produces its
        // first request after 10000 ms.
        mTimer!!.schedule(ValidateTokenTimerTask(this), PERIOD_IN_MILLISECS.toLong(), PERIOD_IN_MILLISECS.toLong())
    }

    // Runs on the timer's background thread and holds the fragment only weakly
    private class ValidateTokenTimerTask(fragment: PollingCommandFragment) : TimerTask() {
        /**
         * A weak reference lets the fragment be collected while the timer still holds the task;
         * run then finds null and does nothing.
         */
        private val mThisWeakRef: WeakReference<PollingCommandFragment>

        init {
            mThisWeakRef = WeakReference(fragment)
        }

        override fun run() {
            val fragment = mThisWeakRef.get()
            // isAdded keeps a tick that fires while the fragment is detached from sending requests
            // for it.
            if (fragment != null && fragment.isAdded) {
                // Within one tick the order is devices, scenes, rooms, groups, medicals, panel,
                // rules, panel online, unread events and then panel GSM. Each request is
                // independent of the others.
                if (fragment.mDevicesCenterListener != null && fragment.doGetDeviceStatusPeriodically) {
                    DevicesCenter.getInstace().requestDataUpdate(fragment.mDevicesParams, fragment, fragment.mDevicesCenterListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetDeviceStatusPeriodically ")
                }
                if (fragment.mScenesCenterListener != null && fragment.doGetScenesStatusPeriodically) {
                    ScenesCenter.getInstace().requestDataUpdate(fragment.mScenesParams, fragment, fragment.mScenesCenterListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetScenesStatusPeriodically ")
                }
                if (fragment.mRoomsCenterListener != null && fragment.doGetRoomsStatusPeriodically) {
                    RoomsCenter.getInstace().requestDataUpdate(fragment.mRoomsParams, fragment, fragment.mRoomsCenterListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetRoomsStatusPeriodically ")
                }
                if (fragment.mGroupsCenterListener != null && fragment.doGetGroupsStatusPeriodically) {
                    GroupsCenter.getInstace().requestDataUpdate(fragment.mGroupsParams, fragment, fragment.mGroupsCenterListener!!, false)
                }
                if (fragment.mMedicalsCenterListener != null && fragment.doGetMedicalsStatusPeriodically) {
                    MedicalsCenter.getInstace().requestDataUpdate(fragment.mMedicalsParams, fragment, fragment.mMedicalsCenterListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetMedicalsStatusPeriodically ")
                }
                if (fragment.mPanelStatusListener != null && fragment.doGetPanelStatusPeriodically) {
                    PanelCenter.getInstace().requestDataUpdate(fragment.mPanelsParams, fragment, fragment.mPanelStatusListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetPanelStatusPeriodically ")
                }
                if (fragment.mRulesCenterListener != null && fragment.doGetRulesPeriodically) {
                    RulesCenter.getInstace().requestDataUpdate(fragment.mRulesParams, fragment, fragment.mRulesCenterListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetRulesPeriodically ")
                }
                if (fragment.mPanelOnlineListener != null && fragment.doGetPanelOnlinePeriodically) {
                    PanelOnlineCenter.getInstace().requestDataUpdate(fragment.mPanelOnlineParams, fragment, fragment.mPanelOnlineListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetPanelOnlinePeriodically ")
                }
                if (fragment.mEventUreadOnlineListener != null && fragment.doGetEventUnreadPeriodically) {
                    EventUnreadCenter.getInstace().requestDataUpdate(fragment.mEventUnreadOnlineParams, fragment, fragment.mEventUreadOnlineListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetPanelOnlinePeriodically ")
                }
                if (fragment.mPanelGSMListener != null && fragment.doGetPanelGSMPeriodically) {
                    // The GSM listener, flag and params are served by PanelStatusCenter;
                    // startPollingPanelStatusCenterPeriodically and
                    // stopPollingPanelStatusCenterPeriodically are the calls that drive this
                    // branch.
                    PanelStatusCenter.getInstace().requestDataUpdate(fragment.mPanelGSMParams, fragment, fragment.mPanelGSMListener!!, false)
                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetPanelGSMPeriodically ")
                }
            }
        }
    }

    protected fun startPollingDevicesCenterPeriodically(params: JSONObject?) {
        // Passing null keeps the previous params, which are the initial empty object if none were
        // ever given.
        if (params != null) mDevicesParams = params
        doGetDeviceStatusPeriodically = true
        startIfResumed()
    }

    /**
     * Only clears the flag. The timer keeps ticking until onPause, even when every flag is off,
     * and the next start call just sets a flag again.
     */
    protected fun stopPollingDevicesCenterPeriodically() {
        doGetDeviceStatusPeriodically = false
    }

    protected fun startPollingScenesCenterPeriodically(params: JSONObject?) {
        if (params != null) mScenesParams = params
        doGetScenesStatusPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingScenesCenterPeriodically() {
        doGetScenesStatusPeriodically = false
    }

    protected fun startPollingRoomsCenterPeriodically(params: JSONObject?) {
        if (params != null) mRoomsParams = params
        doGetRoomsStatusPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingRoomsCenterPeriodically() {
        doGetRoomsStatusPeriodically = false
    }

    protected fun startPollingMedicalsCenterPeriodically(params: JSONObject?) {
        if (params != null) mMedicalsParams = params
        doGetMedicalsStatusPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingMedicalsCenterPeriodically() {
        doGetMedicalsStatusPeriodically = false
    }

    /**
     * There is no matching start method, and the timer task reads neither this flag nor the group
     * devices flag.
     */
    protected fun stopPollingRoomDevicesCenterPeriodically() {
        doGetRoomDevicesStatusPeriodically = false
    }

    protected fun startPollingGroupsCenterPeriodically(params: JSONObject?) {
        if (params != null) mGroupsParams = params
        doGetGroupsStatusPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingGroupsCenterPeriodically() {
        doGetGroupsStatusPeriodically = false
    }

    protected fun stopPollingGroupDevicesCenterPeriodically() {
        doGetGroupDevicesStatusPeriodically = false
    }

    protected fun startPollingPanelCenterPeriodically(params: JSONObject?) {
        if (params != null) mPanelsParams = params
        doGetPanelStatusPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingPanelCenterPeriodically() {
        doGetPanelStatusPeriodically = false
    }

    protected fun startPollingRulesCenterPeriodically(params: JSONObject?) {
        if (params != null) mRulesParams = params
        doGetRulesPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingRulesCenterPeriodically() {
        doGetRulesPeriodically = false
    }

    protected fun startPollingPanelOnlineCenterPeriodically(params: JSONObject?) {
        if (params != null) mPanelOnlineParams = params
        doGetPanelOnlinePeriodically = true
        startIfResumed()
    }

    protected fun stopPollingPanelOnlineCenterPeriodically() {
        doGetPanelOnlinePeriodically = false
    }

    protected fun startPollingEventUnreadCenterPeriodically(params: JSONObject?) {
        if (params != null) mEventUnreadOnlineParams = params
        doGetEventUnreadPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingEventUnreadCenterPeriodically() {
        doGetEventUnreadPeriodically = false
    }

    /**
     * Sets the GSM flag and params, which the tick sends to PanelStatusCenter with
     * mPanelGSMListener.
     */
    protected fun startPollingPanelStatusCenterPeriodically(params: JSONObject?) {
        if (params != null) mPanelGSMParams = params
        doGetPanelGSMPeriodically = true
        startIfResumed()
    }

    protected fun stopPollingPanelStatusCenterPeriodically() {
        doGetPanelGSMPeriodically = false
    }

}
