/*
 * Plays back a camera's recorded video, chosen on a 24-hour timeline that ends at the moment the
 * fragment was created. onCreateView finds the camera matching mDeviceArea and mDeviceZone and
 * asks the server for its recording segments. RecordVideoTimeResponseListener turns those segments
 * into timeline offsets. When a fling stops inside a segment, checkP2PConnection sends a play
 * command over the P2P session or opens a new one, and a one-second status timer sends play once
 * that session connects. Accepted commands update mStatus and mLastControlValue, and each accepted
 * play starts a ten-second timer that pauses playback after three minutes.
 */
package com.garlenex.fourSecure.camTab

import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.camTab.TimeRuleView.formatTimeHHmmss
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Timeline offsets used throughout run from 0, exactly 24 hours before mCurrentTimeCalendar, to
 * 86400, that moment itself. Dialogs, timers and the P2P session all hang off the single camera
 * held in mDevice.
 */
class PlayBackDetailFragment : PollingCommandFragment() {
    /**
     * Period in milliseconds of the status poll started by startUpdateP2PStatusTimer.
     */
    private val P2P_STATUS_REFRESH_PERIOD = 1000
    private lateinit var mSurfaceView: SurfaceView
    /**
     * Background timer that polls the device's P2P status. It is replaced on every
     * checkP2PConnection and cancelled in onPause and afterSendingHangup.
     */
    private var mUpdateTimer: Timer? = null
    private lateinit var mRuleView: TimeRuleView
    /**
     * Area and zone are read in onCreateView to pick the camera, so they must be set before the
     * view is created. If either is null, no camera is looked up.
     */
    var mDeviceArea: String? = null
    var mDeviceZone: String? = null
    var mVDPMac: String? = null

    /**
     * Camera found by findIPCam in DevicesCenter. It stays null when no device has both a matching
     * zone and a matching area.
     */
    private var mDevice: IPCamDevice? = null

    //录像片段list
    private var mRecordList = arrayListOf<TimeRuleView.TimePart>()

    //时区，用来展示
    private var mTimeZone = ""
    /**
     * Captured when the fragment is constructed and never advanced, so "now" for the timeline is
     * fixed. Its time zone is replaced by the camera's zone once the segment list arrives, which
     * changes the fields it reports but not its instant.
     */
    private val mCurrentTimeCalendar = Calendar.getInstance()


    //当前时间轴的刻度值
    private var mCurrentValue = 0

    /**
     * Labels for the current selection, the window edges, the dates at the edges and the
     * half-window marks. They are filled in onCreateView, in the list response listener and in
     * onTimeChanged.
     */
    private lateinit var mCurrentTimeTV: TextView
    private lateinit var mLeftTimeTV: TextView
    private lateinit var mRightTimeTV: TextView
    private lateinit var mLeftTimeDateTV: TextView
    private lateinit var mRightTimeDateTV: TextView
    private lateinit var mQuarterLeftTimeTV: TextView
    private lateinit var mQuarterRightTimeTV: TextView
    /**
     * Spinning indicator shown while the segment list or a new P2P session is pending. It is
     * stopped by the list listeners, and by the control response once video is connected.
     */
    private var mLoadingView: ImageView? = null

    /**
     * Time of day at entry, in seconds since midnight. It is recomputed in the camera's zone once
     * the segment list arrives, and every label value is this plus the timeline offset.
     */
    private var mCurrentTimeValue = 0
    /**
     * Latest dialog made by showAlertDialog; each call replaces it. The isShowing checks elsewhere
     * need at least one dialog to have been created first.
     */
    private lateinit var mAlertDialog: AlertDialog

    /**
     * Set as soon as any control command is sent, whatever the outcome.
     */
    private var isPlayed: Boolean = false
    /**
     * Last control command the server accepted: one of the four command strings, or empty.
     * backKeyPressed asks for confirmation only while it is play.
     */
    private var mStatus = ""

    //支持的最大播放时长是3分钟
    internal var MAX_SESSION_TIMEOUT_MS = (3 * 60 * 1000L).toInt()
    //定时器间隔
    internal val PERIODIC_CHECK_PERIOD_MS = (10 * 1000L)
    //播放到3分钟月后的timer
    private var videoTimer: Timer? = null
    //播放达到时长上限的标志
    internal var mIsVideoEnd = false

    /**
     * Command words sent as the command field of IPCAM_RECORD_VIDEO_CONTROL; only play also
     * carries a date_time.
     */
    private val P2P_RECORDED_VIDEO_CONTROL_PLAY = "play"
    private val P2P_RECORDED_VIDEO_CONTROL_STOP = "stop"
    private val P2P_RECORDED_VIDEO_CONTROL_PAUSE = "pause"
    private val P2P_RECORDED_VIDEO_CONTROL_RESUME = "resume"
    /**
     * Milliseconds of playback counted by videoTimer since the last accepted play, reset to 0 on
     * each accepted play.
     */
    internal var mTotalSessionTimeMs: Int = 0


    /**
     * Guards the status timer so it sends play only once per newly created session. It is reset to
     * 0 only when checkP2PConnection starts a new session.
     */
    private var mCount = 0

    /**
     * Timeline offset recorded when a control command is accepted. Play is sent only when the
     * current offset differs from it, so stopping again on the same spot doesn't restart playback.
     */
    private var mLastControlValue = 0

    companion object {
        /**
         * Returns a bare instance; mDeviceArea and mDeviceZone must be set on it before its view
         * is created.
         */
        fun newInstance(): PlayBackDetailFragment {
            return PlayBackDetailFragment()
        }
    }

    /**
     * Builds the playback screen: binds the views, starts the segment request, seeds the labels
     * from the entry time and installs the timeline listeners. The labels set here use the
     * device's default zone and are set again in the camera's zone by
     * RecordVideoTimeResponseListener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity as SingleFragmentActivity).hideToolbar(true)

        val view = inflater.inflate(R.layout.fragment_p2p_playback, container, false)

        mRuleView = view.findViewById(R.id.trv_time) as TimeRuleView
        mLeftTimeDateTV = view.findViewById(R.id.text_left_date) as TextView
        mRightTimeDateTV = view.findViewById(R.id.text_right_date) as TextView
        // Both date labels start at the entry date; setDayChange moves them as the timeline
        // scrolls.
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

        mLeftTimeDateTV.text = sdf.format(mCurrentTimeCalendar.getTime())
        mRightTimeDateTV.text = sdf.format(mCurrentTimeCalendar.getTime())

        mLeftTimeTV = view.findViewById(R.id.text_left_time) as TextView
        mRightTimeTV = view.findViewById(R.id.text_right_time) as TextView

        mCurrentTimeTV = view.findViewById(R.id.tv_time) as TextView

        mQuarterLeftTimeTV = view.findViewById(R.id.tv_time_left) as TextView
        mQuarterRightTimeTV = view.findViewById(R.id.tv_time_right) as TextView

        mSurfaceView = view.findViewById(R.id.surface_view) as SurfaceView

        //loading
        mLoadingView = (view.findViewById(R.id.loadingAnimation) as ImageView)

        // The record list is fetched only when area and zone are set, the device list is not
        // empty and a matching camera is found. Otherwise the timeline stays without parts.
        if (mDeviceArea != null && mDeviceZone != null) {
            val devicesCenter = DevicesCenter.getInstace()
            if (devicesCenter.ipCamDevices.size != 0) {
                findIPCam()
                // getRecordVideoTime shows the loading view, so it has to run after mLoadingView
                // is bound above.
                if (mDevice != null) getRecordVideoTime()
            }
        }

        // Seconds since midnight; for example, 14:30:15 gives 50400 + 1800 + 15 = 52215.
        mCurrentTimeValue = mCurrentTimeCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + mCurrentTimeCalendar.get(Calendar.MINUTE) * 60 + mCurrentTimeCalendar.get(Calendar.SECOND)

        // Hands the entry time to the timeline so its scale lines up with the clock. The same
        // three calls are repeated once the camera's zone is known.
        mRuleView.setEnterTime(mCurrentTimeValue)
        mRuleView.setEnterSec(mCurrentTimeCalendar.get(Calendar.SECOND))
        mRuleView.setEnterMin(mCurrentTimeCalendar.get(Calendar.MINUTE))

        mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(mCurrentTimeValue)
        // The initial labels assume the selection sits at the right edge: the window spans one
        // border width back from the entry time, with the quarter mark half a border back.
        mQuarterLeftTimeTV.text = formatTimeHHmmss(mCurrentTimeValue - (mRuleView.getmBorderTime() * 0.5).toInt())
        mQuarterRightTimeTV.text = formatTimeHHmmss(mCurrentTimeValue)
        mLeftTimeTV.text = formatTimeHHmmss(mCurrentTimeValue - mRuleView.getmBorderTime())
        mRightTimeTV.text = formatTimeHHmmss(mCurrentTimeValue)

        // Time is the offset of the selection from the window start. Adding it to
        // mCurrentTimeValue gives the selected time of day plus one full day, because offset 0
        // lies exactly 24 hours before entry and so has the same time of day.
        mRuleView.setOnTimeChangedListener(object : TimeRuleView.OnTimeChangedListener {
            override fun onTimeChanged(time: Int) {
                mCurrentTimeTV.text = formatTimeHHmmss(mCurrentTimeValue + time)
                //更新时间和日期值
                if (time > mRuleView.getmBorderTime()) {
                    mLeftTimeTV.text = formatTimeHHmmss(mCurrentTimeValue + time - mRuleView.getmBorderTime())
                } else {
                    mLeftTimeTV.text = formatTimeHHmmss(mCurrentTimeValue)
                }

                // Near the right end the label clamps to mCurrentTimeValue, the entry time, since
                // nothing lies past offset 86400.
                if (time < 86400 - mRuleView.getmBorderTime()) {
                    mRightTimeTV.text = formatTimeHHmmss(mCurrentTimeValue + time + mRuleView.getmBorderTime())
                } else {
                    mRightTimeTV.text = formatTimeHHmmss(mCurrentTimeValue)
                }

                // The half-border marks use the same clamping as the edge labels.
                if (time > mRuleView.getmBorderTime() * 0.5) {
                    mQuarterLeftTimeTV.text = formatTimeHHmmss(mCurrentTimeValue + time - (mRuleView.getmBorderTime() * 0.5).toInt())
                } else {
                    mQuarterLeftTimeTV.text = formatTimeHHmmss(mCurrentTimeValue)
                }
                if (time < 86400 - mRuleView.getmBorderTime() * 0.5) {
                    mQuarterRightTimeTV.text = formatTimeHHmmss(mCurrentTimeValue + time + (mRuleView.getmBorderTime() * 0.5).toInt())
                } else {
                    mQuarterRightTimeTV.text = formatTimeHHmmss(mCurrentTimeValue)
                }

                // Kept for the fling listener, formatCurrentTime and the play checks, which all
                // work from this offset.
                mCurrentValue = time

                setDayChange(time)
            }

        })

        // When scrolling settles, the segments are scanned, and the first one containing the
        // offset (bounds inclusive) starts or reuses the P2P session. Only when no segment
        // contains it, as found at the last index, is playback paused and a no-video notice shown.
        // With an empty list nothing happens.
        mRuleView.setOnFlingStopListener(object : TimeRuleView.OnFlingStopListener {
            override fun onFlingStopped() {
                for (i in mRecordList.indices) {
                    if (mRecordList.get(i).startTime > mCurrentValue || mRecordList.get(i).endTime < mCurrentValue) {
                        if (i == mRecordList.size - 1) {
                            // Pause is sent only when a session exists, since the command carries
                            // the session's channel.
                            if (mDevice!!.mSession != null) {
                                doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PAUSE, "")
                            }
                            // Avoids stacking a second notice while one is already up.
                            if (!mAlertDialog.isShowing) {
                                showAlertDialog(R.string.v2_cm_sdplayback_no_video)
                            }
                        }
                    } else if (mDevice != null) {
                        checkP2PConnection()
                        return
                    }
                }
            }
        })

        // Touches on the video surface are passed to the timeline, so dragging over the picture
        // scrolls it too.
        mSurfaceView.setOnTouchListener(View.OnTouchListener { v, event -> mRuleView.onTouchEvent(event) })

        return view
    }

    //显示暂停画面
    internal fun showVideoDone() {
        // Called from videoTimer's background thread. It returns when the fragment has no activity
        // and otherwise moves the work onto the UI thread.
        if (activity == null) {
            return
        }
        activity!!.runOnUiThread {
            // Shows the time-limit notice and, when a session exists, sends pause. A successful
            // pause response then cancels videoTimer through cancelPlayVideoTimer.
            if (mIsVideoEnd) {

                if (mDevice!!.mSession != null) {
                    doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PAUSE, "")
                }

                showAlertDialog(R.string.v2_cm_sdplayback_time_limit_reached)
            }

        }
    }

    /**
     * Stops the three-minute counter. The control response calls it for every accepted command
     * other than play.
     */
    private fun cancelPlayVideoTimer() {
        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment] videoTimer canceled")
        }
    }

    /**
     * Updates the two date labels for the selected offset. leftCalendar is the selected instant,
     * the entry moment minus (86400 - value) seconds. The labels show the dates 900 seconds before
     * and after it, so a selection at 23:55 shows that date on the left and the next date on the
     * right.
     */
    private fun setDayChange(value: Int) {
        val leftCalendar = Calendar.getInstance()
        leftCalendar.time = mCurrentTimeCalendar.time
        leftCalendar.add(Calendar.SECOND, -(86400 - value))
        val leftTimeCalendar = Calendar.getInstance()
        leftTimeCalendar.time = leftCalendar.time
        leftTimeCalendar.add(Calendar.SECOND, -900)
        val rightTimeCalendar = Calendar.getInstance()
        rightTimeCalendar.time = leftCalendar.time
        rightTimeCalendar.add(Calendar.SECOND, 900)
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        mLeftTimeDateTV.text = sdf.format(leftTimeCalendar.time)
        mRightTimeDateTV.text = sdf.format(rightTimeCalendar.time)
    }


    /**
     * Stops both timers and the audio but leaves the P2P session open; checkP2PConnection restarts
     * the status timer on the next fling.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onPause]")

        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
        }

        mUpdateTimer = null

        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null
        }
        if (mDevice != null) {
            mDevice!!.setTurnOnAudio(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.i("climax.4secure", "[PlayBackDetailFragment][onDestroy]")
    }

    /**
     * Replaces any running status timer with a new one that calls setUIStatusTextOnMainThread at
     * once and then every P2P_STATUS_REFRESH_PERIOD milliseconds.
     */
    private fun startUpdateP2PStatusTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }

        mUpdateTimer = Timer()
        mUpdateTimer!!.schedule(object : TimerTask() {
            override fun run() {
                setUIStatusTextOnMainThread()
            }
        }, 0, P2P_STATUS_REFRESH_PERIOD.toLong())
    }

    /**
     * Takes the first camera whose zone and area both equal the fragment's; mDevice is left
     * unchanged when none matches.
     */
    private fun findIPCam() {
        val devicesCenter = DevicesCenter.getInstace()
        val ipcams = devicesCenter.ipCamDevices
        LogUtils.w("climax.4secure",
                "[PlayBackDetailFragment][findIPCam] ipcams size = " + ipcams!!.size)
        for (device in ipcams) {
            if (device.deviceData.zone != mDeviceZone) {
                continue
            }
            if (device.deviceData.area == mDeviceArea) {
                mDevice = device
                LogUtils.i("climax.4secure",
                        "[PlayBackDetailFragment][onCreateView] " + "found IPCAM device for area " + mDeviceArea + ", " + "zone " + mDeviceZone)
                break
            }
        }
    }

    /**
     * Requests the recording segments for the camera's MAC. The two listeners hide the loading
     * view and then either fill the timeline or show the list-error dialog, whose retry button
     * calls this again.
     */
    private fun getRecordVideoTime() {
        val params = JSONObject()
        try {
            params.put("ipcam_mac", mDevice!!.p2PMACID)
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }


        mLoadingView!!.visibility = View.VISIBLE
        mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())

        sendRESTCommand(HomePortalCommands.IPCAM_RECORD_VIDEO, GlobalInfo.sToken, params,
                RecordVideoTimeResponseListener(this, false),
                RecordVideoTimeErrorListener(this, false), false, null)
    }

    //计算选中的时间并转换为UTC时间
    private fun formatCurrentTime(timeValue: Int): String {
        // The selected instant is the entry moment minus (86400 - timeValue) seconds, so 86400
        // gives the entry moment and 0 the moment 24 hours earlier.
        val currentTimeCalendar = Calendar.getInstance()
        currentTimeCalendar.time = mCurrentTimeCalendar.time
        currentTimeCalendar.add(Calendar.SECOND, -(86400 - timeValue))

        val year = currentTimeCalendar.get(Calendar.YEAR)
        val month = currentTimeCalendar.get(Calendar.MONTH) + 1
        val day = currentTimeCalendar.get(Calendar.DAY_OF_MONTH)
        val hh = currentTimeCalendar.get(Calendar.HOUR_OF_DAY)
        val mm = currentTimeCalendar.get(Calendar.MINUTE)
        val ss = currentTimeCalendar.get(Calendar.SECOND)
        // One is added to the month because Calendar months start at 0.
        val date = String.format("%d-%02d-%02d %02d-%02d-%02d", year, month, day, hh, mm, ss)

        // The fields were read in the device's default zone and are parsed back in that same zone,
        // giving the same instant to the second.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        var selectedDate: Date? = null
        try {
            selectedDate = dateFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Formatting and parsing in the camera's zone keeps the instant, and the final format
        // writes it in UTC, the pattern convertStringToTimeValue reads. For example, 10:00:00
        // selected on a device at UTC+8 becomes 02-00-00 in the time part.
        val localeDateFromat = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        localeDateFromat.timeZone = TimeZone.getTimeZone(mTimeZone)
        val localeTime = localeDateFromat.parse(localeDateFromat.format(selectedDate))
        val targetDateFormat = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        targetDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return targetDateFormat.format(localeTime)
    }

    /**
     * Turns a UTC "yyyy-MM-dd HH-mm-ss" string into a timeline offset. The result is the seconds
     * after the start of the 24-hour window when the time falls inside it, 86399 when it lies
     * after the entry moment, and 0 when it lies before the window. With entry at 15:00:00,
     * 14:00:00 the same day maps to 86400 - 3600 = 82800. A string that fails to parse throws out
     * of this method.
     */
    private fun convertStringToTimeValue(date: String): Int {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dateDate = dateFormat.parse(date)

        val calendar = Calendar.getInstance()
        calendar.time = dateDate

        val startCalendar = Calendar.getInstance()
        startCalendar.time = mCurrentTimeCalendar.time
        startCalendar.add(Calendar.HOUR_OF_DAY, -24)

        val startTimeInMillis = startCalendar.timeInMillis
        val currentTimeInMillis = mCurrentTimeCalendar.timeInMillis
        val calendarTimeMillis = calendar.timeInMillis

        var timeValue = 0
        if (startTimeInMillis <= calendarTimeMillis && currentTimeInMillis >= calendarTimeMillis) {
            timeValue = ((calendar.timeInMillis - startCalendar.timeInMillis) / 1000).toInt()
        } else if (calendar.timeInMillis >= startTimeInMillis && calendar.timeInMillis > currentTimeInMillis) {
            timeValue = 86399
        }

        return timeValue
    }

    /**
     * Builds segments from the entries that have both begin and end and skips the rest. A
     * non-empty result replaces mRecordList, is drawn on the timeline and brings up the
     * drag-to-play notice. An empty one keeps the old list and shows the list-error dialog.
     */
    private fun parseRecordList(jsonArray: JSONArray) {

        val recordList = arrayListOf<TimeRuleView.TimePart>()
        for (i in 0 until jsonArray.length()) {
            var beginValue = 0
            var endValue = 0
            val recordJson = jsonArray.getJSONObject(i)
            if (recordJson.has("begin") && recordJson.has("end")) {
                val beginStr = recordJson.getString("begin")
                beginValue = convertStringToTimeValue(beginStr)
                val endStr = recordJson.getString("end")
                endValue = convertStringToTimeValue(endStr)

                val timePart = TimeRuleView.TimePart()
                timePart.startTime = beginValue
                timePart.endTime = endValue
                recordList.add(timePart)
            }
        }

        if (recordList.size > 0) {
            this.mRecordList = recordList
            mRuleView.setTimePartList(mRecordList)
            showAlertDialog(R.string.v2_cm_sdplayback_drag_to_play)
        } else {
            showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
        }
    }


    /**
     * Handles three cases by P2P state. If already connected, it sends play at once when the
     * offset has changed. If still connecting, it does nothing and leaves play to the status
     * timer. In any other state it tears down the channels and creates a new session, and the
     * status timer sends play once that session connects. The status timer and the audio are
     * started in every case.
     */
    private fun checkP2PConnection() {
        startUpdateP2PStatusTimer()
        mDevice!!.setTurnOnAudio(true)

        // Either connected flag counts as a usable video path.
        if (mDevice!!.isP2PIceVideoConnected || mDevice!!.isP2PIceAllConnected) {
            LogUtils.d("climax.4secure", "[PlayBackDetailFragment] onResume using original P2P session")

            if (mLastControlValue != mCurrentValue) {
                val currentTime = formatCurrentTime(mCurrentValue)
                LogUtils.d("[PlayBackDeatilFragment] current select time = ", currentTime)
                doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, currentTime)
                //p2p 开始播放后计算总时间归0
                mDevice!!.mSession.resetTotalSessionTimeToZero()
            }
        } else if (mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_creation_starts) || mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_audio_starts_connecting) || mDevice!!.mCurrentStatus == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_starts_connecting)) {
            LogUtils.d("climax.4secure",
                    "[PlayBackDetailFragment][connectToDevice] trying connect to p2p ")

        } else {
            // Cleared so the status timer's one-time play fires for this new session.
            mCount = 0
            LogUtils.d("climax.4secure",
                    "[PlayBackDetailFragment][connectToDevice] onResume start new createNewP2PSession")
            mDevice!!.killChannels()    // Kill the channel to initiate to create a new P2P session
            mDevice!!.mCurrentStatus = ""
            mDevice!!.isP2PDeviceBad = false
            // The status is set to channel-creation-starts so that a fling before the status
            // changes lands in the connecting branch above instead of starting another session.
            mDevice!!.mCurrentStatus = UIHelper.getResString(R.string.v2_p2p_channel_creation_starts)
            mDevice!!.createNewP2PSessionWithoutListener(this, mSurfaceView, mDevice!!)
            mLoadingView!!.visibility = View.VISIBLE
            mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())
        }

    }

    /**
     * Runs each status tick on the UI thread. Failure, stopped or private-mode statuses show the
     * lost-connection dialog, whose OK hangs up. Busy shows the no-connection dialog, whose OK
     * closes the activity. A connected status sends the pending play once per session.
     */
    private fun setUIStatusTextOnMainThread() {
        if (activity == null) {
            return
        }
        activity!!.runOnUiThread(Runnable {
            val status = mDevice!!.mCurrentStatus
            if (status == UIHelper.getResString(R.string.v2_p2p_channel_creation_failed) || status == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_disconnected) || status == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_fail_connected) || status == UIHelper.getResString(R.string.v2_p2p_channel_ice_audio_disconnected) || status == UIHelper.getResString(R.string.v2_p2p_channel_session_stopped) || status == UIHelper.getResString(R.string.v2_cm_private_mode)) {
                if (!mAlertDialog.isShowing) {
                    showAlertDialog(R.string.v2_mg_cm_lost_connection_message)
                }
            } else if (status == UIHelper.getResString(R.string.v2_cm_busy)) {
                if (!mAlertDialog.isShowing) showAlertDialog(R.string.v2_mg_no_connection_error)
            } else if (status == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_audio_connected) || status == UIHelper.getResString(R.string.v2_p2p_channel_ice_video_connected)) {
                // mCount limits this to a single send per new session, and the offset check skips
                // it when play has already been accepted for this spot.
                if (mCount == 0 && mLastControlValue != mCurrentValue) {
                    val currentTime = formatCurrentTime(mCurrentValue)
                    LogUtils.d("[PlayBackDeatilFragment] current select time = ", currentTime)
                    doRecordedVideoControl(P2P_RECORDED_VIDEO_CONTROL_PLAY, currentTime)
                    mCount++
                }
            }
        })
    }

    /**
     * Builds and shows a non-cancellable message dialog for the given string resource and stores
     * it in mAlertDialog. The resource also decides which buttons appear and what OK does.
     */
    private fun showAlertDialog(msg: Int) {
        val li = requireActivity().layoutInflater
        val dialogView = li.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val okbtn = dialogView.findViewById<Button>(R.id.ok_button)
        val cancelBtn = dialogView.findViewById<Button>(com.sonisafe.nt.R.id.cancel_button)
        val separatorCancel = dialogView.findViewById<View>(R.id.separator_cancel)
        val tx3Block = dialogView.findViewById<View>(R.id.text3_block)
        val tx3 = dialogView.findViewById<TextView>(R.id.text3)
        tx3Block.visibility = View.VISIBLE
        tx3.text = resources.getString(msg)

        val textTitle = dialogView.findViewById<TextView>(R.id.title)
        val text2Block = dialogView.findViewById<View>(R.id.text2_block)

        text2Block.visibility = View.GONE
        textTitle.visibility = View.GONE
        // Only the exit confirmation and the list error show a cancel button; for the list error
        // it is relabelled to retry.
        if (msg == R.string.v2_cm_sdplayback_exit) {
            cancelBtn.visibility = View.VISIBLE
            separatorCancel.visibility = View.VISIBLE
        }

        if (msg == R.string.v2_cm_sdplayback_get_list_error) {
            cancelBtn.text = resources.getString(R.string.v2_retry)
            cancelBtn.visibility = View.VISIBLE
            separatorCancel.visibility = View.VISIBLE
        }

        mAlertDialog = builder.create()
        // Back presses and outside touches can't close it, so one of its buttons must be used.
        mAlertDialog.setCancelable(false)
        mAlertDialog.setCanceledOnTouchOutside(false)

        mDialogs.add(mAlertDialog)

        okbtn.setOnClickListener {
            // Lost connection and exit hang up and close, busy and list error close the activity,
            // and anything else just dismisses.
            when (msg) {
                R.string.v2_mg_cm_lost_connection_message -> afterSendingHangup()
                R.string.v2_mg_no_connection_error ->
                    //back to other fragment
                    finishCurrentActivity()
                R.string.v2_cm_sdplayback_exit ->
                    //back to other fragment
                    afterSendingHangup()
                R.string.v2_cm_sdplayback_no_video -> mAlertDialog.dismiss()
                R.string.v2_cm_sdplayback_get_list_error ->
                    //back to other fragment
                    finishCurrentActivity()
                else -> mAlertDialog.dismiss()
            }
        }

        cancelBtn.setOnClickListener {
            // Retry fetches the segment list again, and the new response may show another dialog.
            if (msg == R.string.v2_cm_sdplayback_get_list_error) {
                getRecordVideoTime()
                mAlertDialog.dismiss()
            } else {
                mAlertDialog.dismiss()
            }
        }
        mAlertDialog.show()
    }

    /**
     * Sends a control command for the current session channel. The outcome arrives in
     * RecordedVideoControlResponseListener, which updates mStatus and mLastControlValue only on
     * success.
     */
    fun doRecordedVideoControl(command: String, date: String) {
        isPlayed = true
        val params = JSONObject()
        try {
            params.put("ipcam_mac", mDevice!!.p2PMACID)
            params.put("p2p_channel", mDevice!!.mSession.mChannel)
            params.put("command", command)
            // Only play carries a position, and date must be the UTC string from
            // formatCurrentTime.
            if (command == P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                params.put("date_time", date)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }


        sendRESTCommand(HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL, GlobalInfo.sToken, params,
                RecordedVideoControlResponseListener(this, false, command),
                RecordedVideoControlErrorListener(this, false), false, null)
    }

    /**
     * Ends playback: stops the status poll, closes the device's channels, clears its flags and
     * status so the next screen starts fresh, and finishes the activity.
     */
    private fun afterSendingHangup() {
        stopP2PupdateTimerAndMJPG()
        mDevice!!.killChannels()
        mDevice!!.isP2PDeviceBad = false
        mDevice!!.setEnterFullView(false)
        mDevice!!.mCurrentStatus = ""
        finishCurrentActivity()
    }

    /**
     * Cancels only the status poll timer; videoTimer is left to onPause or to a non-play response.
     */
    private fun stopP2PupdateTimerAndMJPG() {
        if (mUpdateTimer != null) {
            mUpdateTimer!!.cancel()
            mUpdateTimer = null
        }
    }

    /**
     * Asks for confirmation while the last accepted command was play; otherwise hangs up straight
     * away.
     */
    fun backKeyPressed() {
        if (mStatus == P2P_RECORDED_VIDEO_CONTROL_PLAY) {
            showAlertDialog(R.string.v2_cm_sdplayback_exit)
        } else {
            afterSendingHangup()
        }
    }

    /**
     * Handles the segment-list reply. Only a reply with result true and a data object fills the
     * timeline, and result false shows the list-error dialog. A reply without result does nothing.
     * Any exception, such as one from a missing key, is logged and stops the remaining steps.
     */
    private class RecordVideoTimeResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, thisFragment: CommandFragment) {
            val fragment = thisFragment as PlayBackDetailFragment
            if (responseJsonObject.has("result")) {
                try {
                    val result = responseJsonObject.getBoolean("result")
                    if (result) {
                        if (responseJsonObject.has("data")) {
                            val jsonObject = responseJsonObject.getJSONObject("data")
                            LogUtils.d("[PlaBackDetailFragment] data =", jsonObject.toString())
                            if (jsonObject != null) {
                                //关闭loading
                                UIHelper.stopAnimation(fragment.mLoadingView)
                                fragment.mLoadingView!!.visibility = View.INVISIBLE
                                //录像片段时间list
                                val videoList = jsonObject.getJSONArray("video")
                                // Offsets depend only on instants, so parsing before the zone is
                                // set gives the same values. A missing timezone key then leaves
                                // the segments shown but the labels in the device's zone.
                                fragment.parseRecordList(videoList)

                                fragment.mTimeZone = jsonObject.getString("timezone")
                                // An empty zone string falls back to the device's default zone.
                                if (fragment.mTimeZone != "") {
                                    fragment.mCurrentTimeCalendar.timeZone = TimeZone.getTimeZone(fragment.mTimeZone)
                                } else {
                                    fragment.mCurrentTimeCalendar.timeZone = TimeZone.getDefault()
                                }
                                // Same seconds-since-midnight sum as in onCreateView, now read in
                                // the camera's zone. The labels below are reset to the right-edge
                                // layout using this value.
                                fragment.mCurrentTimeValue = fragment.mCurrentTimeCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + fragment.mCurrentTimeCalendar.get(Calendar.MINUTE) * 60 + fragment.mCurrentTimeCalendar.get(Calendar.SECOND)

                                fragment.mRuleView.setEnterTime(fragment.mCurrentTimeValue)
                                fragment.mRuleView.setEnterSec(fragment.mCurrentTimeCalendar.get(Calendar.SECOND))
                                fragment.mRuleView.setEnterMin(fragment.mCurrentTimeCalendar.get(Calendar.MINUTE))

                                fragment.mCurrentTimeTV.text = TimeRuleView.formatTimeHHmmss(fragment.mCurrentTimeValue)
                                fragment.mQuarterLeftTimeTV.text = formatTimeHHmmss(fragment.mCurrentTimeValue - (fragment.mRuleView.getmBorderTime() * 0.5).toInt())
                                fragment.mQuarterRightTimeTV.text = formatTimeHHmmss(fragment.mCurrentTimeValue)
                                fragment.mLeftTimeTV.text = formatTimeHHmmss(fragment.mCurrentTimeValue - fragment.mRuleView.getmBorderTime())
                                fragment.mRightTimeTV.text = formatTimeHHmmss(fragment.mCurrentTimeValue)
                            }
                        }
                    } else {
                        //关闭loading
                        UIHelper.stopAnimation(fragment.mLoadingView)
                        fragment.mLoadingView!!.visibility = View.INVISIBLE
                        fragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
                    }
                } catch (e: Exception) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    /**
     * Handles a failed segment request: reports the error, hides the loading view and offers the
     * retry dialog.
     */
    private class RecordVideoTimeErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.IPCAM_RECORD_VIDEO) {

        override fun onErrorExecute(volleyError: VolleyError, thisFragment: CommandFragment) {
            val fragment = thisFragment as PlayBackDetailFragment
            VolleyClient.handleVolleyClientError(HomePortalCommands.IPCAM_RECORD_VIDEO, volleyError)

            //关闭loading
            UIHelper.stopAnimation(fragment.mLoadingView)
            fragment.mLoadingView!!.visibility = View.INVISIBLE

            fragment.showAlertDialog(R.string.v2_cm_sdplayback_get_list_error)
        }
    }

    /**
     * Records the outcome of a control command, keeping the command it was sent for.
     */
    internal class RecordedVideoControlResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, var mCommand: String) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, thisFragment: CommandFragment) {
            // A false result, shown through the server error toast, leaves every field as it was.
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val fragment = thisFragment as PlayBackDetailFragment
            if (result) {
                // Stores the offset that is current when the reply arrives, which later play
                // checks compare against.
                fragment.mLastControlValue = fragment.mCurrentValue
                if (mCommand == fragment.P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                    fragment.mStatus = fragment.P2P_RECORDED_VIDEO_CONTROL_PLAY
                } else if (mCommand == fragment.P2P_RECORDED_VIDEO_CONTROL_PAUSE) {
                    fragment.mStatus = fragment.P2P_RECORDED_VIDEO_CONTROL_PAUSE
                } else if (mCommand == fragment.P2P_RECORDED_VIDEO_CONTROL_RESUME) {
                    fragment.mStatus = fragment.P2P_RECORDED_VIDEO_CONTROL_RESUME
                } else if (mCommand == fragment.P2P_RECORDED_VIDEO_CONTROL_STOP) {
                    fragment.mStatus = fragment.P2P_RECORDED_VIDEO_CONTROL_STOP
                }


                // The spinner stays up while video isn't connected yet.
                if (fragment.mDevice!!.isP2PIceVideoConnected) {
                    //关闭loading
                    UIHelper.stopAnimation(fragment.mLoadingView)
                    fragment.mLoadingView!!.visibility = View.INVISIBLE
                }

                // Play restarts the limit counter from zero: the counters are reset, the old
                // videoTimer is cancelled, and a new one ticks every 10000 ms after a first delay
                // of 10000 ms.
                if (mCommand == fragment.P2P_RECORDED_VIDEO_CONTROL_PLAY) {
                    fragment.mTotalSessionTimeMs = 0
                    if (fragment.mDevice!!.mSession != null) {
                        fragment.mDevice!!.mSession.resetTotalSessionTimeToZero()
                    }
                    if (fragment.videoTimer != null) {
                        fragment.videoTimer!!.cancel()
                        fragment.videoTimer = null
                    }
                    if (fragment.videoTimer == null) {
                        fragment.videoTimer = Timer()
                        LogUtils.d("climax.4secure",
                                "[PlayBackDetailFragment] videoTimer will start in " + fragment.PERIODIC_CHECK_PERIOD_MS + " secs")
                        fragment.videoTimer!!.schedule(object : TimerTask() {
                            override fun run() {
                                //解决 Can't create handler inside thread that has not called Looper.prepare()
                                if (Looper.myLooper() == null) {
                                    Looper.prepare()
                                }

                                // Each tick adds 10000, so this counter holds milliseconds and is
                                // compared with MAX_SESSION_TIMEOUT_MS of 180000. The limit is
                                // reached on the 18th tick, 180 seconds after play was accepted.
                                fragment.mTotalSessionTimeMs += fragment.PERIODIC_CHECK_PERIOD_MS.toInt()
                                // The flag is cleared each tick and set only once the total
                                // reaches the limit, so showVideoDone acts on every tick from the
                                // 18th until a later response cancels the timer.
                                fragment.mIsVideoEnd = false
                                if (fragment.mTotalSessionTimeMs >= fragment.MAX_SESSION_TIMEOUT_MS) {
                                    fragment.mIsVideoEnd = true
                                    fragment.showVideoDone()
                                }
                            }
                        }, fragment.PERIODIC_CHECK_PERIOD_MS, fragment.PERIODIC_CHECK_PERIOD_MS)
                    }
                } else {
                    // Pause, resume and stop all halt the limit counter, and resume doesn't
                    // restart it.
                    fragment.cancelPlayVideoTimer()
                }
            }
        }
    }

    /**
     * On a failed control command only the loading view is hidden. mStatus and mLastControlValue
     * keep their old values, so the next check at this offset sends play again.
     */
    private class RecordedVideoControlErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.IPCAM_RECORD_VIDEO) {

        override fun onErrorExecute(volleyError: VolleyError, thisFragment: CommandFragment) {
            val fragment = thisFragment as PlayBackDetailFragment
            VolleyClient.handleVolleyClientError(HomePortalCommands.IPCAM_RECORD_VIDEO_CONTROL, volleyError)
            //关闭loading
            UIHelper.stopAnimation(fragment.mLoadingView)
            fragment.mLoadingView!!.visibility = View.INVISIBLE
        }
    }
}
