/*
 * Shows the alarm panel's event history as a date-sectioned list, with tabs for all, media, alarm
 * and date-filtered events. Each tab sends a REST command whose page_num sets how many records
 * come back, and every response listener feeds the same parser, which rebuilds mEvents and the
 * date sections. Scrolling near the end asks for a larger page_num, and a websocket "REPORT"
 * notification reloads the current tab while the fragment is resumed. In the BRPD layout (GX app
 * with XML version 10), onResume also binds a Bluetooth LE service and a broadcast receiver to
 * show the bound device's connection and battery state, and onPause undoes both.
 */
package com.garlenex.fourSecure.eventTab

import android.app.AlertDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Event
import com.garlenex.fourSecure.websocket.OnDataChangeListener
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the list state in mEvents, shared by the parser, the adapter and the section builder, and
 * offers row tap, long-press and delete handling through the inner adapter. The tab TextViews'
 * isSelected flags are the only record of which query is active, and updateEvent, the swipe
 * refresh and the scroll listener all dispatch on them.
 */
class EventsFragment : CommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mEmptyListView: View

    lateinit var mAllTextview: TextView
    lateinit var mMediaTextview: TextView

    lateinit var mAlarmTextview: TextView

    lateinit var mDateTextview: TextView
    /**
     * Set to the tapped tab by the three tab listeners, and set to mDateTextview by both date
     * listeners whether the date request succeeds or fails.
     */
    lateinit var mCurrentSelected: TextView

    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    /**
     * Inner adapter that renders mEvents rows; it is not attached to the RecyclerView directly but
     * wrapped by mSectionedAdapter.
     */
    private val mAdapter: EventsFragment.EventListAdapter = EventListAdapter()

    /**
     * Wraps mAdapter and inserts date headers at the positions given by createSections; it is
     * created after the initial performClick, so it is lateinit.
     */
    private lateinit var mSectionedAdapter: SimpleSectionedRecyclerViewAdapter

    /**
     * Replaced by a new instance each time a tab is picked, so only one such listener is attached
     * to the RecyclerView at a time.
     */
    private var mEndlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * Rows of the list in server order; parseGetAllEventResponse and handleDataNotFound clear it,
     * and onBindViewHolder indexes into it by position.
     */
    private var mEvents: ArrayList<Event> = ArrayList()

    /**
     * Registered with WebsocketReceiver in onResume and removed in onPause, so websocket reloads
     * only happen while the fragment is resumed.
     */
    private lateinit var mEventStatusListener: OnDataChangeListener

    /**
     * Sent unchanged as event_date by doGetDateEvents; it starts empty and is not validated here.
     */
    internal var mDateChosen = ""
    /**
     * Used both as the page_num of the first load of a tab and as the multiplier for later loads,
     * so page_num grows in steps of 5: 5, 10, 15 and so on.
     */
    internal val NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH = 5
    /**
     * Evaluates to 50; onLoadMore stops requesting once the next page would exceed it, which caps
     * page_num at 50 * 5 = 250.
     */
    private val MAXIMUM_DISPLAYED_PAGE = NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH * 10
    private lateinit var mDeviceName: TextView
    private lateinit var mAreaTypeText: TextView
    private lateinit var mConnectIcon: ImageView
    private lateinit var mLowBateryIcon: ImageView

    private var mGattCharacteristics: ArrayList<ArrayList<BluetoothGattCharacteristic>> = ArrayList()
    private var mBluetoothLeService: BluetoothLeService? = null
    /**
     * Created lazily on the first delete and reused for later deletes; onDestroy stops it and
     * clears the reference.
     */
    private var mDeleteRequestQueue: RequestQueue? = null
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"
    private val SHARED_PREFERENCES = "brpdsharedpreferences"

    /**
     * Non-empty only between a successful BRPD bind in onResume and the next onPause, and this is
     * what tells onPause that the receiver and service need releasing.
     */
    private var mBlueDeviceAddress = "" // uninit mac
    /**
     * Chooses the layout, wires the tab, date and swipe listeners, and triggers the first "All"
     * load before the sectioned adapter is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res: Int
        // The BRPD layout is used only for the GX app type with XML version 10; the same test
        // guards every access to the BRPD-only views below, because those lateinit fields stay
        // unset otherwise.
        if (AppType.getCurrent() === AppType._GX && GlobalInfo.sXML_Version == 10) {
            res = R.layout.fragment_events_brpd
        } else {
            res = R.layout.fragment_events
        }

        val fragmentEventsView = inflater.inflate(res, container, false)

        mRecyclerView = fragmentEventsView.findViewById(R.id.events_recycler_view)
        mRecyclerView.setHasFixedSize(true)

        mRecyclerView.layoutManager = LinearLayoutManager(context)

        mEmptyListView = fragmentEventsView.findViewById(R.id.list_empty)

        mAllTextview = fragmentEventsView.findViewById(R.id.all_text_view)
        mMediaTextview = fragmentEventsView.findViewById(R.id.media_text_view)
        mAlarmTextview = fragmentEventsView.findViewById(R.id.alarm_text_view)
        mDateTextview = fragmentEventsView.findViewById(R.id.date_text_view)

        // These four views exist only in fragment_events_brpd, so they are looked up only under
        // the same condition that chose that layout.
        if (AppType.getCurrent() === AppType._GX && GlobalInfo.sXML_Version == 10) {
            mDeviceName = fragmentEventsView.findViewById(R.id.device_name)
            mAreaTypeText = fragmentEventsView.findViewById(R.id.area_type_text_view)
            mConnectIcon = fragmentEventsView.findViewById(R.id.br_connect_icon)
            mLowBateryIcon = fragmentEventsView.findViewById(R.id.status_low_battery_image_view)
        }

        // With the flavor disabling the alarm segment, or with XML version 6, only the All and
        // Date tabs stay visible; in the BRPD layout only the media tab is hidden.
        if (!FlavorFactory.getFlavorInstance().shouldShowAlarmEventSegment() || GlobalInfo.sXML_Version == 6) {
            mAlarmTextview.visibility = View.GONE
            mMediaTextview.visibility = View.GONE
        } else if (AppType.getCurrent() === AppType._GX && GlobalInfo.sXML_Version == 10) {
            mMediaTextview.visibility = View.GONE
        }

        // Each tab listener selects exactly one tab, reloads the first
        // NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH pages for it, replaces the scroll listener and jumps
        // back to the top of the list.
        mAllTextview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAllTextview.isSelected = true
                mMediaTextview.isSelected = false
                mAlarmTextview.isSelected = false
                mDateTextview.isSelected = false
                mCurrentSelected = mAllTextview

                doGetAllEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)

                // A fresh scroll listener is installed so paging for the new tab does not continue
                // from the previous tab's listener.
                addEndlessRecyclerViewScrollListener()

                (mRecyclerView.getLayoutManager() as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })

        mMediaTextview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAllTextview.isSelected = false
                mMediaTextview.isSelected = true
                mAlarmTextview.isSelected = false
                mDateTextview.isSelected = false
                mCurrentSelected = mMediaTextview
                doGetMediaEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)

                addEndlessRecyclerViewScrollListener()

                (mRecyclerView.getLayoutManager() as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })

        mAlarmTextview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAllTextview.isSelected = false
                mMediaTextview.isSelected = false
                mAlarmTextview.isSelected = true
                mDateTextview.isSelected = false
                mCurrentSelected = mAlarmTextview

                doGetAlarmEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)

                addEndlessRecyclerViewScrollListener()
                (mRecyclerView.getLayoutManager() as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            }
        })


        // Date selection is handled by DateTextClickListener, which receives this fragment and can
        // use the internal mDateChosen and doGetDateEvents.
        mDateTextview.setOnClickListener(DateTextClickListener(this))

        // Marks "All" as the selected tab and issues its first request, so updateEvent and the
        // swipe refresh find a selected tab from the start.
        mAllTextview.performClick() //set initial selection to "All" event

        // The section headers use event_list_section with its section_text view, and positions in
        // mAdapter are the event indexes that createSections passes in.
        mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(this.context, R.layout.event_list_section, R.id.section_text, mAdapter)
        mRecyclerView.adapter = mSectionedAdapter

        mSwipeRefreshLayout = fragmentEventsView.findViewById(R.id.swipe_refresh)
        // Pull-to-refresh reloads only the first pages of whichever tab is selected; if no tab is
        // selected, nothing is requested.
        mSwipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is turned off at once; the request itself shows a progress dialog
            // because showProgressDialog is true.
            mSwipeRefreshLayout.isRefreshing = false

            if (mAllTextview.isSelected) {
                doGetAllEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            } else if (mMediaTextview.isSelected) {
                doGetMediaEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            } else if (mAlarmTextview.isSelected) {
                doGetAlarmEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            } else if (mDateTextview.isSelected) {
                doGetDateEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            }
        }

        // Holds the fragment only weakly, so the listener stored in the WebsocketReceiver
        // singleton does not by itself keep the fragment alive.
        mEventStatusListener = EventStatusListener(this)

        return fragmentEventsView
    }

    /**
     * Registers for websocket reports, reloads the current tab, and in the BRPD layout refreshes
     * the battery and connection icons and starts the Bluetooth LE service link.
     */
    override fun onResume() {
        super.onResume()
        // The listener is keyed by "REPORT" and this class's name, and onPause removes it with the
        // same pair.
        WebsocketReceiver.getInstance().setOnDataChangeListener("REPORT", javaClass.toString(), mEventStatusListener)

        updateEvent()

        val macid = GlobalInfo.sMacID
        val userid = GlobalInfo.sUserID
        // The BRPD section runs only in the layout that has mLowBateryIcon and mConnectIcon.
        if (AppType.getCurrent() === AppType._GX && GlobalInfo.sXML_Version == 10) {
            val db = BRPDDatabaseHandler(context)
            val mBindData = db.getBindByUserID(macid, userid)
            if (mBindData != null) {
                // A lowB value of 0 hides the low-battery icon; any other value shows it.
                if (mBindData.lowB == 0) mLowBateryIcon.visibility = View.GONE
                else mLowBateryIcon.visibility = View.VISIBLE
                val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                // bondedDevices returns devices already paired with the phone; a connection is not
                // implied.
                val pairedDevices = bluetoothAdapter.bondedDevices
                // With no paired devices at all, the icon shows disconnected; if devices are
                // paired but none match the bound MAC, the icon keeps whatever it showed before.
                if (pairedDevices.size == 0)
                    mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                for (device in pairedDevices) {// Loop through paired devices
                    val deviceHardwareAddress = device.address // MAC address
                    val btName = device.name
                    if (btName != null && btName.isNotEmpty()) {
                        // Only a paired device whose name begins with "BRPD-" and whose address
                        // equals the bound MAC decides the icon.
                        if (btName.startsWith("BRPD-")) {
                            if (deviceHardwareAddress == mBindData.mac) {
                                val preferences = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                                // The connected state comes from a boolean stored in the
                                // brpdsharedpreferences file under the device's MAC address, and
                                // it defaults to disconnected when that key is missing.
                                if (preferences != null && preferences.getBoolean(deviceHardwareAddress,false))
                                    mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                                else mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                            }
                        }

                    }
                }
                // The address must be stored before bindService, because onServiceConnected
                // connects to mBlueDeviceAddress; it also tells onPause that there is something to
                // release.
                mBlueDeviceAddress = mBindData.mac
                val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                // Binding with BIND_AUTO_CREATE creates the service if needed, and the matching
                // unbind happens in onPause.
                requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
            } else {
                // Without a bind record, the icons show no low battery and disconnected, and no
                // service or receiver is set up, so mBlueDeviceAddress stays empty.
                mLowBateryIcon.visibility = View.GONE
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            }
        }
    }

    /**
     * Stops websocket reloads and releases the Bluetooth LE receiver and service binding that
     * onResume set up.
     */
    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("REPORT", javaClass.toString())

        // Unregistering and unbinding happen only when onResume actually registered and bound,
        // which is exactly when it set a non-empty address.
        if (mBlueDeviceAddress.isNotEmpty()) {
            requireActivity().unregisterReceiver(mGattUpdateReceiver)
            requireActivity().unbindService(mServiceConnection)
        }
        mBlueDeviceAddress = ""
    }

    /**
     * Stops the delete request queue, if one was created, and drops the reference so no further
     * delete is sent through it.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDeleteRequestQueue?.stop()
        mDeleteRequestQueue = null
    }

    /**
     * Reloads the first NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH pages of the selected tab, always with
     * the progress dialog; it is called from onResume and from EventStatusListener.
     */
    internal fun updateEvent() {
        if (mAllTextview.isSelected) {
            doGetAllEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        } else if (mMediaTextview.isSelected) {
            doGetMediaEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        } else if (mAlarmTextview.isSelected) {
            doGetAlarmEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        } else if (mDateTextview.isSelected) {
            doGetDateEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        }
    }

    //replaces the scroll listener that loads more events when the end of the list is reached
    internal fun addEndlessRecyclerViewScrollListener() {
        // Detaches the previous listener, if any, so it stops triggering loads before the new one
        // is attached.
        if (mEndlessRecyclerViewScrollListener != null) {
            if (mEndlessRecyclerViewScrollListener != null) {
                mRecyclerView.removeOnScrollListener(mEndlessRecyclerViewScrollListener!!)
            }
            mEndlessRecyclerViewScrollListener = null
        }

        // The listener takes the RecyclerView's LinearLayoutManager, set in onCreateView, so the
        // cast holds for this fragment's list.
        mEndlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(mRecyclerView.getLayoutManager() as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Triggered only when there are new data need to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list


                LogUtils.d("climax.4secure", "[EventsFragment] onLoadMore page = $page, totalItemsCount = $totalItemsCount")

                // Worked example: page 1 gives pageToFetch 2, so page_num = 2 * 5 = 10; the server
                // then returns the first 10 pages again, because each response replaces the whole
                // list.
                val pageToFetch = page + 1

                // At page 49, pageToFetch 50 passes and requests page_num 250; at page 50,
                // pageToFetch 51 fails the check and no request is sent.
                if (pageToFetch <= MAXIMUM_DISPLAYED_PAGE) {
                    if (mAllTextview.isSelected) {
                        doGetAllEvents(pageToFetch * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
                    } else if (mMediaTextview.isSelected) {
                        doGetMediaEvents(pageToFetch * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
                    } else if (mAlarmTextview.isSelected) {
                        doGetAlarmEvents(pageToFetch * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
                    } else if (mDateTextview.isSelected) {
                        doGetDateEvents(pageToFetch * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
                    }
                }
            }
        }
        mEndlessRecyclerViewScrollListener?.let { mRecyclerView.addOnScrollListener(it) }
    }

    /**
     * Requests all events for the given page_num; is_merge is sent as the string "1". The response
     * goes to GetAllEventsResponseListener, which passes it to the shared parser.
     */
    private fun doGetAllEvents(numberOfPagesToFetch: Int, showProgressDialog: Boolean) {
        val parameters = JSONObject()
        try {
            parameters.put("page_num", numberOfPagesToFetch)
            // A JSONException here is only logged, and the command is still sent with whatever
            // parameters were set.
            parameters.put("is_merge", "1")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        LogUtils.d("climax.4secure", "[EventsFragment] doGetAllEvents with $numberOfPagesToFetch pages")
        sendRESTCommand(HomePortalCommands.EVENT_ALL, GlobalInfo.sToken, parameters, GetAllEventsResponseListener(this, showProgressDialog), GetAllEventsErrorListener(this, showProgressDialog, HomePortalCommands.EVENT_ALL), showProgressDialog, null)
    }

    /**
     * Requests the EVENT_CAPTURE command with only page_num; the response goes through the same
     * parser as the other tabs.
     */
    private fun doGetMediaEvents(numberOfPagesToFetch: Int, showProgressDialog: Boolean) {
        val parameters = JSONObject()
        try {
            parameters.put("page_num", numberOfPagesToFetch)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        LogUtils.v("climax.4secure", "[EventsFragment] doGetMediaEvents with $numberOfPagesToFetch pages")
        sendRESTCommand(HomePortalCommands.EVENT_CAPTURE, GlobalInfo.sToken, parameters, GetMediaEventsResponseListener(this, showProgressDialog), GetMediaEventsErrorListener(this, showProgressDialog, HomePortalCommands.EVENT_CAPTURE), showProgressDialog, null)
    }

    /**
     * Uses the EVENT_REPORT command with the filter "alarm", unlike the All and Date tabs, which
     * use EVENT_ALL.
     */
    private fun doGetAlarmEvents(numberOfPagesToFetch: Int, showProgressDialog: Boolean) {
        val parameters = JSONObject()
        try {
            parameters.put("filter", "alarm")
            parameters.put("page_num", numberOfPagesToFetch)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        LogUtils.v("climax.4secure", "[EventsFragment] doGetAlarmEvents with $numberOfPagesToFetch pages")
        sendRESTCommand(HomePortalCommands.EVENT_REPORT, GlobalInfo.sToken, parameters, GetAlarmEventsResponseListener(this, showProgressDialog), GetAlarmEventsErrorListener(this, showProgressDialog, HomePortalCommands.EVENT_REPORT), showProgressDialog, null)
    }

    /**
     * Same EVENT_ALL command as doGetAllEvents with event_date set to mDateChosen, so it differs
     * from the All tab only in that date filter.
     */
    internal fun doGetDateEvents(numberOfPagesToFetch: Int, showProgressDialog: Boolean) {
        val parameters = JSONObject()
        try {
            parameters.put("event_date", mDateChosen)
            parameters.put("page_num", numberOfPagesToFetch)
            parameters.put("is_merge", "1")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        LogUtils.d("climax.4secure", "[EventsFragment] doGetDateEvents with $numberOfPagesToFetch pages, date = $mDateChosen")

        sendRESTCommand(HomePortalCommands.EVENT_ALL, GlobalInfo.sToken, parameters, GetDateEventsResponseListener(this, showProgressDialog), GetDateEventsErrorListener(this, showProgressDialog, HomePortalCommands.EVENT_ALL), showProgressDialog, null)
    }

    /**
     * Shared by all four response listeners: it replaces mEvents with the events in the "data"
     * array and rebuilds the sections and the list.
     */
    private fun parseGetAllEventResponse(responseJsonObject: JSONObject) {
        var events: JSONArray? = null

        try {
            // If "data" is missing or is not an array, the exception is logged, events stays null,
            // and the previous list is kept unchanged with no refresh.
            events = responseJsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        if (events != null) {
            // The list is cleared only once a "data" array is present, so an empty array leaves an
            // empty list and no section headers.
            mEvents.clear()

            for (i in 0 until events.length()) {
                try {
                    val jsonObject = events.getJSONObject(i)
                    val id: String
                    val captureId: String
                    var baseId: String
                    var isAlarmEvent: Boolean

                    var jpgKeyNames: Array<String>? = null
                    var videoKeyNames: Array<String>? = null

                    var hasVideo: Boolean

                    hasVideo = false

                    // A jpg_list that is present but not an array throws here, and the catch below
                    // skips the whole event; an empty list leaves jpgKeyNames null.
                    if (jsonObject.has("jpg_list")) {
                        val jpgList = jsonObject.getJSONArray("jpg_list")
                        if (jpgList != null && jpgList.length() > 0) {
                            // Copies each entry of the JSON array as a string into a Kotlin array
                            // of the same length.
                            jpgKeyNames = Array(jpgList.length(), { jpgList.getString(it) })
                        }
                    }


                    if (jsonObject.has("video_list")) {
                        val videoList = jsonObject.getJSONArray("video_list")
                        if (videoList != null && videoList.length() > 0) {
                            videoKeyNames = Array(videoList.length(), { videoList.getString(it) })
                        }
                    }

                    // Defaults for missing keys: media_type becomes empty, type becomes
                    // "device_type.ipcam", request_type becomes "0", and read becomes "true", so
                    // an event without a read flag is shown as read.
                    val mediaType = if (jsonObject.has("media_type")) jsonObject.getString("media_type") else ""
                    val deviceType = if (jsonObject.has("type")) jsonObject.getString("type") else "device_type.ipcam"
                    val mediaRequestType = if (jsonObject.has("request_type")) jsonObject.getString("request_type") else "0"
                    // read is kept as a string, and onBindViewHolder compares it to "true", so any
                    // other value, such as "false" or "1", shows the event as unread.
                    val read = if (jsonObject.has("read")) jsonObject.getString("read") else "true"

                    if (jsonObject.has("id") && jsonObject.getString("id") != "") {
                        id = jsonObject.getString("id")
                    } else {
                        LogUtils.e("climax.4secure", "[EventsFragment][parseGetAllEventResponse] no event id found!")
                        id = ""
                    }

                    // hasVideo is set only by a non-empty capture_id; video_list does not affect
                    // it.
                    if (jsonObject.has("capture_id") && jsonObject.getString("capture_id") != "") {
                        captureId = jsonObject.getString("capture_id")
                        hasVideo = true
                    } else {
                        captureId = ""
                    }


                    if (jsonObject.has("base_id") && jsonObject.getString("base_id") != "") {
                        baseId = jsonObject.getString("base_id")
                    } else {
                        baseId = ""
                    }

                    // isAlarmEvent later decides the red emergency styling in onBindViewHolder; a
                    // missing key counts as not an alarm.
                    isAlarmEvent = if (jsonObject.has("is_alarm")) jsonObject.getBoolean("is_alarm") else false

                    if (id == "4800457")
                        LogUtils.e("climax.4secure", "[EventsFragment][parseGetAllEventResponse] no event id found!")

                    val cidcode = if (jsonObject.has("cid_code")) jsonObject.getString("cid_code") else ""

                    val user = if (jsonObject.has("user")) jsonObject.getString("user") else ""

                    // event_type, time, event_time, area, zone, name and cid_source are read with
                    // getString, so an item missing any of them throws and is skipped by the
                    // catch, while the other items still load.
                    val eventModel = Event(jsonObject.getString("event_type"),
                            jsonObject.getString("time"),
                            jsonObject.getString("event_time"),
                            mediaType, deviceType, jpgKeyNames, videoKeyNames,
                            jsonObject.getString("area"),
                            jsonObject.getString("zone"),
                            jsonObject.getString("name"),
                            jsonObject.getString("cid_source"),
                            mediaRequestType,
                            read,
                            id, captureId, hasVideo, baseId, cidcode, user,
                            if (jsonObject.has("user_trans")) jsonObject.getString("user_trans") else "",
                            if (jsonObject.has("cid_trans")) jsonObject.getString("cid_trans") else "",
                            if (jsonObject.has("area_trans")) jsonObject.getString("area_trans") else "",
                            if (jsonObject.has("latitude")) jsonObject.getString("latitude") else "",
                            if (jsonObject.has("longitude")) jsonObject.getString("longitude") else "",
                            isAlarmEvent
                    )

                    mEvents.add(eventModel)
                } catch (e: JSONException) {
                    // One malformed item is logged and dropped; the loop goes on with the next
                    // index.
                    Helper.logExecptionStackTrace(e)
                }

            }
            // Refresh runs once after all items are parsed, not for each item.
            refreshRecyclerView()
        }
    }

    /**
     * Called when the server response check fails; only the code "998" clears the list and shows
     * the empty view, and other failure codes leave the current list on screen.
     */
    internal fun handleDataNotFound(response: JSONObject) {
        try {
            // code is compared as a string, so a numeric 998 and the string "998" both match,
            // since getString converts numbers.
            if (response.has("code") && response.getString("code") == "998") {
                mEvents.clear()
                mAdapter.notifyDataSetChanged()

                mEmptyListView.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
    }

    /**
     * Rebuilds the sections before notifying the adapter, so the headers are placed against the
     * new mEvents.
     */
    private fun refreshRecyclerView() {
        LogUtils.d("climax.4secure", "[EventsFragment] parseGetAllEventResponse with " + mEvents.size + " events")
        // The sections must be computed from the same list the adapter will show, because their
        // indexes are positions in mEvents.
        createSections(mEvents)

        mAdapter.notifyDataSetChanged()
        // The empty view is shown only by handleDataNotFound; every successful parse hides it
        // again.
        mEmptyListView.visibility = View.GONE
    }

    /**
     * Starts a new section wherever an event's date differs from the one before it; this groups
     * correctly only when the server returns events already ordered by date.
     */
    private fun createSections(events: ArrayList<Event>) {
        // Date of a section and the position of its first event
        class CountingHelperPair(val mDate: String, val mIndex: Int)

        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        val indexArray = ArrayList<CountingHelperPair>()
        if (events.size > 0) {
            var previousDate = ""
            /**
             * Worked example: dates A, A, B, C, C give sections at index 0 (A), 2 (B) and 3 (C).
             * Dates A, B, A would give three sections, with A appearing twice.
             */
            for (i in events.indices) {
                val currentDate = events[i].date()
                // previousDate starts empty, so the first event always opens a section.
                if (currentDate != previousDate) {
                    indexArray.add(CountingHelperPair(currentDate, i))
                }
                previousDate = currentDate
            }

            /**
             * Converts each (date, first index) pair into a Section carrying the same values.
             */
            for (j in indexArray.indices) {
                sections.add(SimpleSectionedRecyclerViewAdapter.Section(indexArray[j].mIndex, indexArray[j].mDate))
            }
        }
        // Called even for an empty list, so stale headers from an earlier list are replaced by
        // none.
        mSectionedAdapter.setSections(sections.toTypedArray())
    }

    /**
     * Decides emergency styling for media events from their attachments; non-media events always
     * return false.
     */
    private fun isMediaEventEmergency(event: Event): Boolean {
        if (event.mEventType == "media") {
            // An image count above 1 counts as an emergency, before any video check.
            if (event.hasImage() && event.imageCount > 1) {
                return true
            } else if (event.hasVideo()) {
                val mediaRequestType: Int

                try {
                    // A request type that is not an integer, such as an empty string, returns
                    // false instead of throwing.
                    mediaRequestType = Integer.valueOf(event.mMediaRequestType)
                } catch (e: Exception) {
                    return false
                }

                // Only MEDIA_REQUEST_TYPE_ALARM_VIDEO returns true; every other value falls
                // through to false.
                when (mediaRequestType) {
                    Event.MEDIA_REQUEST_TYPE_ALARM_VIDEO -> return true
                    Event.MEDIA_REQUEST_TYPE_REQ_VIDEO -> return false
                }
            }
        }

        return false
    }

    /**
     * The red styling in onBindViewHolder uses only the server's is_alarm flag.
     */
    private fun isEmergency(event: Event): Boolean {
        return event.mIsAlarm
    }

    /**
     * Inner class, so it reads the fragment's mEvents and context directly; the row, long-click
     * and delete listeners receive this adapter and reach the fragment through fragment.
     */
    inner class EventListAdapter : RecyclerView.Adapter<EventListRowViewHolder>() {

        /**
         * The list's fragment, for the row and delete listeners.
         */
        internal val fragment: EventsFragment
            get() = this@EventsFragment

        /**
         * Each row is inflated from event_list_row without attaching it, and the holder looks up
         * its child views once.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventListRowViewHolder {
            return EventListRowViewHolder(LayoutInflater.from(activity).inflate(R.layout.event_list_row, parent, false))
        }

        /**
         * Fills one row: time, translated CID text, area/user line, an icon chosen by event source
         * and type, red or normal colours, click handlers and bold text for unread events.
         */
        override fun onBindViewHolder(holder: EventListRowViewHolder, position: Int) {
            // position is used directly as an index into mEvents.
            val event = mEvents[position]
            val displayTime = event.time()
            // Looked up only to detect device events whose device is not known to DevicesCenter.
            val correspondingDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(event.mZone, event.mArea)

            holder.mEventDateTextView.text = displayTime
            holder.mEventTitleTextView.text = event.mCidTrans
            // The area text is shown only when it is non-empty and the flavor enables area
            // display; for example, area "Hall" and user "Ann" give "Hall / Ann", and otherwise
            // the line shows just the user text.
            val areaUserText = if (event.mAreaTrans != "")
                if (FlavorFactory.getFlavorInstance().isShowAreaType())
                    event.mAreaTrans + " / " + event.mUserTrans
                else
                    event.mUserTrans
            else
                event.mUserTrans

            holder.mDeviceNameTextView.text = areaUserText

            // USER events get an icon chosen from fixed event-type codes, SYSTEM events a single
            // system icon, and any other source is treated as a device event.
            if (event.mCIDSource == "USER") {
                //User Event Icon
                if (event.mEventType == "1401" || event.mEventType == "1403" || event.mEventType == "1408") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_disarm)
                } else if (event.mEventType == "3401" || event.mEventType == "3403" || event.mEventType == "3408") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_arm)
                } else if (event.mEventType == "3456" || event.mEventType == "3710" || event.mEventType == "3711" ||
                        event.mEventType == "3712" || event.mEventType == "3713" ||
                        event.mEventType == "3714" || event.mEventType == "3715"
                        || event.mEventType == "3720"
                        || event.mEventType == "3721" || event.mEventType == "3722" || event.mEventType == "3723"
                        || event.mEventType == "3724" || event.mEventType == "3725" || event.mEventType == "3441") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_home)
                } else if (event.mEventType == "1121") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_remote_keypad)
                } else if (event.mEventType == "1407" || event.mEventType == "3407") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_remote_keypad)
                } else if (event.mEventType == "1400" || event.mEventType == "3400") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_r_c_15)
                } else {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_user)
                }
            }

            else if (event.mCIDSource == "SYSTEM") {
                //System Event Icon
                holder.mEventIconImageView.setImageResource(R.drawable.event_system)
            } else {
                //Device Event Icon

                holder.mEventIconImageView.setImageResource(UIHelper.mapTypeToEventIconResourceID(event.mDeviceType))

                // For a device event with no matching device in DevicesCenter, the mapped icon set
                // just above is replaced by the generic device icon.
                if (correspondingDevice == null) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_device)
                }
            }

            var isEmergency = isEmergency(event)

            // With XML version 6, every row gets the vdp icon and the normal colours; this also
            // writes "device_type.vdp" into the Event itself, so doDeleteEventEvent will add its
            // base id when deleting.
            if (GlobalInfo.sXML_Version == 6) {
                event.mDeviceType = "device_type.vdp"
                holder.mEventIconImageView.setImageResource(UIHelper.mapTypeToEventIconResourceID(event.mDeviceType))
                isEmergency = false
            }

            // Emergency rows get a red icon background and fault-coloured text; all three text
            // colours are set on both branches because holders are reused between rows.
            if (isEmergency) {
                holder.mEventIconBackground.setImageResource(R.drawable.event_bg_r) //Red background
                holder.mEventDateTextView.setTextColor(ContextCompat.getColor(context!!, R.color.faultColor))
                holder.mEventTitleTextView.setTextColor(ContextCompat.getColor(context!!, R.color.faultColor))
                holder.mDeviceNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.faultColor))
            } else {
                holder.mEventIconBackground.setImageResource(R.drawable.event_bg_y) //Yellow background
                holder.mEventDateTextView.setTextColor(ContextCompat.getColor(context!!, R.color.generalTextColor))
                holder.mEventTitleTextView.setTextColor(ContextCompat.getColor(context!!, R.color.generalTextColor))
                holder.mDeviceNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.generalTextColor))
            }

            // A new click listener is attached on every bind, so a reused holder always acts on
            // its current event.
            holder.mClickableView.setOnClickListener(ItemClickListener(this, holder, event))

            val flavorInstance = FlavorFactory.getFlavorInstance()

            // The long-click listener is attached only when the flavor enables deleting, and is
            // otherwise not set here.
            if (flavorInstance.isEnableDeleteEvents()) {
                holder.mClickableView.setOnLongClickListener(ItemLongClickListener(this, event))
            }

            // Read and unread styling are both set explicitly, so a recycled row never keeps the
            // bold text or the dot from a previous event.
            if (event.mRead == "true") {
                holder.mEventDateTextView.setTypeface(null, Typeface.NORMAL)
                holder.mEventTitleTextView.setTypeface(null, Typeface.NORMAL)
                holder.mDeviceNameTextView.setTypeface(null, Typeface.NORMAL)

                holder.mUreadDot.visibility = View.INVISIBLE
            } else {
                holder.mEventDateTextView.setTypeface(null, Typeface.BOLD)
                holder.mEventTitleTextView.setTypeface(null, Typeface.BOLD)
                holder.mDeviceNameTextView.setTypeface(null, Typeface.BOLD)

                holder.mUreadDot.visibility = View.VISIBLE
            }

        }

        override fun getItemCount(): Int {
            return mEvents.size
        }

        /**
         * Offers a single "delete" item; DeleteDialogClickListener receives the adapter and the
         * event.
         */
        fun showDeleteDialog(event: Event) {
            val builder = AlertDialog.Builder(context)
            val deleteOptions = arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_delete))

            builder.setItems(deleteOptions, DeleteDialogClickListener(this, event))

            val myDialog = builder.create()
            myDialog.setCancelable(true)
            myDialog.setCanceledOnTouchOutside(true)

            // The dialog is added to mDialogs, which comes from CommandFragment, before it is
            // shown.
            mDialogs.add(myDialog)
            myDialog.show()
        }

        /**
         * Asks for confirmation with an OK button only; cancelling by back or by touching outside
         * leaves the event untouched.
         */
        fun showConfirmDeleteDialog(event: Event) {
            val dialogBuilder = AlertDialog.Builder(context)

            dialogBuilder.setMessage(R.string.v2_mg_confirm_delete)
            // ConfirmDeleteClickListener receives the adapter and the event for the delete step.
            dialogBuilder.setPositiveButton(R.string.v2_ok, ConfirmDeleteClickListener(this, event))
            val alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)

            mDialogs.add(alertDialog)
            alertDialog.show()
        }

        /**
         * Builds a DELETE URL from the event's ids and queues it through Volley; an event with an
         * empty id sends nothing and shows no dialog.
         */
        fun doDeleteEventEvent(event: Event) {
            val eventId = event.mID
            val len = eventId.length

            // Worked example: id "12", a vdp event with base id "34" and capture id "56" give
            // "?eventId[]=12&eventId[]=34&captureId[]=56" after the base URL and EVENT_EVENT path.
            if (len > 0) {
                val sb = StringBuilder(UIHelper.getResString(R.string.base_url) + HomePortalCommands.EVENT_EVENT)
                sb.append("?eventId[]=" + eventId)

                // The base id is added as a second eventId[] entry only for vdp events.
                if (event.mDeviceType == "device_type.vdp") {
                    val baseId = event.mBaseID
                    if (baseId.isNotEmpty())
                        sb.append("&eventId[]=" + baseId)
                }

                // captureId is non-empty only when the server sent a non-empty capture_id, the
                // same condition that set hasVideo.
                val captureId = event.mCaptureID
                if (captureId.isNotEmpty()) {
                    sb.append("&captureId[]=" + captureId)
                }

                val urlPath = sb.toString()

                val deleteRequest = EventDeleteRequest(this, urlPath, Request.Method.DELETE, urlPath, EventDeleteResponseListener(this), EventDeleteErrorListener(this))
                showCommandSentDialog()
                // Reuses the queue across deletes and creates it on first use with the fragment's
                // context; onDestroy stops it.
                val queue = mDeleteRequestQueue ?: Volley.newRequestQueue(this@EventsFragment.context).also { mDeleteRequestQueue = it }
                queue.add(deleteRequest)
            }
        }
    }

    /**
     * Caches the row's child views once, so binding does not repeat the findViewById lookups.
     */
    class EventListRowViewHolder(val mClickableView: View) : RecyclerView.ViewHolder(mClickableView) {
        val mEventDateTextView = mClickableView.findViewById<TextView>(R.id.event_time_text_view)
        val mEventTitleTextView: TextView = mClickableView.findViewById<TextView>(R.id.event_description_text_view)
        val mEventIconImageView: ImageView = mClickableView.findViewById<ImageView>(R.id.event_icon_image_view)
        val mEventIconBackground: ImageView = mClickableView.findViewById<ImageView>(R.id.event_icon_background)
        val mDeviceNameTextView: TextView = mClickableView.findViewById<TextView>(R.id.device_name_text_view)

        val mUreadDot: ImageView = mClickableView.findViewById<ImageView>(R.id.unread_dot)
    }

    /**
     * Websocket callback that reloads the current tab when report data changes.
     */
    private class EventStatusListener constructor(eventsFragment: EventsFragment): OnDataChangeListener{
        /**
         * A weak reference, so a fragment that has been collected is simply skipped.
         */
        var mFragmentWeakReference: WeakReference<EventsFragment> = WeakReference(eventsFragment)

        override fun onDataChanged() {
            val eventsFragment = mFragmentWeakReference.get()
            // Reloads only while the fragment is still referenced and added to its activity,
            // because updateEvent touches views and sends commands.
            if(eventsFragment != null && eventsFragment.isAdded){
                eventsFragment.updateEvent()
            }
        }
    }

    /**
     * Routes the All tab's response into the shared parser, or into handleDataNotFound when the
     * server code check fails; the media and alarm listeners below do the same.
     */
    private class GetAllEventsResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // The check comes from CommandFragment and shows its own toast on a server error,
            // before the fragment sees the response.
            val isServerResponseCodeOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val eventsFragment = referencedFragment as EventsFragment

            if (isServerResponseCodeOK) {
                eventsFragment.parseGetAllEventResponse(responseJsonObject)
            } else {
                // Only a failing response reaches handleDataNotFound, which then acts only on code
                // "998".
                eventsFragment.handleDataNotFound(responseJsonObject)
            }
        }
    }

    /**
     * Adds no handling of its own on a Volley error; what happens comes from VolleyErrorListener
     * with this command name. The media and alarm error listeners below do the same.
     */
    private class GetAllEventsErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class GetMediaEventsResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isServerResponseCodeOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val eventsFragment = referencedFragment as EventsFragment

            if (isServerResponseCodeOK) {
                eventsFragment.parseGetAllEventResponse(responseJsonObject)
            } else {
                eventsFragment.handleDataNotFound(responseJsonObject)
            }
        }
    }

    private class GetMediaEventsErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class GetAlarmEventsResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isServerResponseCodeOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val eventsFragment = referencedFragment as EventsFragment

            if (isServerResponseCodeOK) {
                eventsFragment.parseGetAllEventResponse(responseJsonObject)
            } else {
                eventsFragment.handleDataNotFound(responseJsonObject)
            }
        }
    }

    private class GetAlarmEventsErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Like the All listener, but it also sets mCurrentSelected to the date tab after handling the
     * response.
     */
    private class GetDateEventsResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isServerResponseCodeOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val eventsFragment = referencedFragment as EventsFragment

            if (isServerResponseCodeOK) {
                eventsFragment.parseGetAllEventResponse(responseJsonObject)
            } else {
                eventsFragment.handleDataNotFound(responseJsonObject)
            }
            // Runs after parsing, whether the server check passed or failed.
            eventsFragment.mCurrentSelected = eventsFragment.mDateTextview
        }
    }

    /**
     * On a Volley error of the date request, mCurrentSelected is still moved to the date tab, just
     * as on success.
     */
    private class GetDateEventsErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val eventsFragment = referencedFragment as EventsFragment
            eventsFragment.mCurrentSelected = eventsFragment.mDateTextview
        }
    }

    /**
     * Maps Bluetooth LE service broadcasts to the BRPD icons; it is registered only in the BRPD
     * layout, whose lateinit icon views it uses.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Connected and disconnected switch the connection icon; services-discovered and
            // data-available change nothing on screen.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                // nothing to show
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
                // nothing to show
            } else if ("com.example.bluetooth.le.ACTION_LOW_BATTERY" == action) {
                mLowBateryIcon.visibility =  View.VISIBLE
            } else if ("com.example.bluetooth.le.ACTION_NORMAL_BATTERY" == action) {
                mLowBateryIcon.visibility =  View.GONE
            }
        }
    }

    /**
     * Links to BluetoothLeService while bound; the bind in onResume and the unbind in onPause
     * bracket its lifetime.
     */
    private val mServiceConnection = object : ServiceConnection {


        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The binder is cast to BluetoothLeService.LocalBinder, so the service must run in
            // this process, and connect is tried only when initialize returns true.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            if (mBluetoothLeService!!.initialize())
                mBluetoothLeService!!.connect(mBlueDeviceAddress)
        }


        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    /**
     * Lists the six actions mGattUpdateReceiver handles; any other broadcast is not delivered to
     * it.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_LOW_BATTERY")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NORMAL_BATTERY")
        return intentFilter
    }

    /**
     * newInstance just calls the no-argument constructor and passes no arguments Bundle.
     */
    companion object {
        fun newInstance(): EventsFragment {
            return EventsFragment()
        }
    }
}
