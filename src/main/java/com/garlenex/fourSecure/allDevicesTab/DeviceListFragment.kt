/*
 * Shows the devices a panel reports while it is in learning (add) mode or exclusion mode, and lets
 * the user pick one to add. On resume it asks the server to start the mode. Only after that
 * succeeds does it start two timers: one polls the device list every 5 s and the other drives the
 * refresh animation. On pause it asks the server to stop, then stops the timers and finishes the
 * activity. Polled results land in the shared mGroupData list, plus mChildData for multi-sensors,
 * which the inner adapter renders. In learning mode, confirming runs a chain of POST, PUT and
 * status requests; the result feeds the confirm dialog and then the edit screen.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class DeviceListFragment : CommandFragment() {
    /**
     * Built on first use by ConfirmDialogInitializer. It is shown only after createDeviceInfos has
     * filled mDeviceInfos, which its OK button passes to the edit screen.
     */
    private val mConfirmDialog: AlertDialog by lazy(ConfirmDialogInitializer(this))
    /**
     * Shown by UpdateTimerListener once the update timer passes UPDATE_TIMEOUT_IN_MS; its OK
     * button finishes the activity.
     */
    internal val mTimeoutDialog: AlertDialog by lazy(TimeoutDialogInitializer(this))
    /**
     * Has a timeout of 0, so it fires every period until stopped; RefreshAnimationTimerListener
     * forwards each tick to the UI thread.
     */
    internal val mRefreshAnimationTimer: TimerManager by lazy(RefreshAnimationTimerInitializer(this))
    /**
     * Times out after UPDATE_TIMEOUT_IN_MS; each tick polls the learning or exclusion list for the
     * current mode.
     */
    internal val mUpdateTimer: TimerManager by lazy(UpdateTimerInitializer(this))
    /**
     * Maps a group device's sid to every device sharing its 7-character sid prefix, the group
     * device included. Only sortData fills it; the adapter reads it to show multi-sensors and
     * their children.
     */
    private val mChildData: HashMap<String, List<Device>> = HashMap()

    private lateinit var mExpandableListView: ExpandableListView
    internal lateinit var mAdapter: ExpandableListAdapter
    lateinit var mPanelMode: PanelMode
    internal lateinit var mRefreshButton: ImageView
    /**
     * Assigned only in createDeviceInfos, before the confirm dialog is shown, so reading it
     * earlier throws the lateinit access exception.
     */
    internal lateinit var mDeviceInfos: ArrayList<EditDeviceFragment.DeviceInfo>
    internal lateinit var mConfirmButton: Button
    private lateinit var mCancelButton: Button
    /**
     * Z-Wave devices known when the screen opened in exclusion mode; getExclusionDeviceList
     * matches reported device ids against it. Stays null in learning mode.
     */
    var mZWaveSnapshot: ArrayList<com.garlenex.fourSecure.models.Device>? = null

    companion object {
        fun instance() = DeviceListFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The hosting activity must pass a PanelMode under "panel_mode"; without it the !! or the
        // cast throws.
        mPanelMode = requireActivity().intent.extras!!.getSerializable("panel_mode") as PanelMode
        val root = inflater.inflate(R.layout.fragment_add_device_scan_list, container, false)

        // setup views, including header, buttons, and expandable list view
        initHeader(root)
        // initButtons reads mPanelMode, so the assignment above must come first. The learning-mode
        // confirm listener reads mAdapter only when clicked, after initExpandableListView has set
        // it.
        initButtons(root)
        initExpandableListView(root)
        if (mPanelMode == PanelMode.EXCLUSION_MODE) {
            // The snapshot is taken once here, so devices that reach DevicesCenter later are not
            // matched in exclusion results.
            mZWaveSnapshot = DevicesCenter.getInstace().getDevices { device -> device.sid.startsWith(Z_WAVE_PREFIX) }
        }
        return root
    }

    override fun onResume() {
        super.onResume()

        // start operation & intervals
        startOperation(true)
    }

    /**
     * Sends the stop request. When it succeeds, the timers stop and the activity finishes, so
     * leaving this screen ends the mode session.
     */
    override fun onPause() {
        super.onPause()

        // end operation & intervals
        startOperation(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup for the case where the stop response never arrived. Reading these lazy
        // properties here creates the timers if they were never used.
        mRefreshAnimationTimer.stop()
        mUpdateTimer.stop()
    }


    /** setups header title **/
    private fun initHeader(v: View) {
        val headerTextView = v.findViewById<TextView>(R.id.device_header_text_view)
        // The when is exhaustive over PanelMode, so a new mode needs its own title here.
        val title = when (mPanelMode) {
            PanelMode.LEARNING_MODE -> getString(R.string.v2_de_brpd_available)
            PanelMode.EXCLUSION_MODE -> getString(R.string.v2_setting_excluded_device)
        }
        headerTextView.text = title
    }

    /** setups header refresh, cancel, and confirm button **/
    private fun initButtons(v: View) {
        // refresh button while UI update
        mRefreshButton = v.findViewById(R.id.device_refresh_image_view)

        // cancel button -> cancels scanning, finish the activity
        mCancelButton = v.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener { finishCurrentActivity() }

        // confirm button
        mConfirmButton = v.findViewById(R.id.confirm_button)
        when (mPanelMode) {
            // Sends the sids of the selected group: every child for a multi-sensor, or an empty
            // list when nothing is selected.
            PanelMode.LEARNING_MODE -> mConfirmButton.setOnClickListener {
                val selectingDeviceSids = mAdapter.getSelectionSids()
                addDeviceToPanel(selectingDeviceSids)
            }
            PanelMode.EXCLUSION_MODE -> {
                // Exclusion mode has nothing to confirm. Only the confirm button stays, enabled,
                // labelled cancel, and it finishes the activity; getExclusionDeviceList later
                // relabels it OK.
                val separator = v.findViewById<View>(R.id.button_separator)
                separator.visibility = View.GONE
                mCancelButton.visibility = View.GONE
                mConfirmButton.alpha = 1.0F
                mConfirmButton.isEnabled = true
                mConfirmButton.text = getString(R.string.v2_cancel)
                mConfirmButton.setOnClickListener { finishCurrentActivity() }
            }
        }
    }

    /** setups expandable list view for devices list **/
    private fun initExpandableListView(v: View) {
        // setup the adapter that adapts device data to UI views
        mExpandableListView = v.findViewById(R.id.device_list)
        // hid expandable image
        mExpandableListView.setGroupIndicator(null)
        mAdapter = ExpandableListAdapter()
        mExpandableListView.setAdapter(mAdapter)
    }

    /** start the operation to fetch devices information and do the timer operation **/
    private fun startOperation(activated: Boolean) {
        // Picks the endpoint and the start/stop flag for each mode: learning uses the "mode" key
        // and exclusion uses the "action" key.
        var postCommandRelativeUrl = ""
        val params = JSONObject()
        when (mPanelMode) {
            PanelMode.LEARNING_MODE -> {
                postCommandRelativeUrl = HomePortalCommands.POST_PANEL_LEARNING
                if (activated) {
                    params.put("mode", "start")
                } else {
                    params.put("mode", "stop")
                }
            }
            PanelMode.EXCLUSION_MODE -> {
                postCommandRelativeUrl = HomePortalCommands.PANEL_EXCLUSION_POST
                if (activated) {
                    params.put("action", "start")
                } else {
                    params.put("action", "stop")
                }
            }
        }

        val postCommandListener = object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // Timers start only after the server accepts start, both with the same 5 s period.
                // After an accepted stop they are cancelled and the activity finishes.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    mRefreshAnimationTimer.apply {
                        if (activated) start(UPDATE_PERIOD_IN_MS) else stop()
                    }
                    mUpdateTimer.apply {
                        if (activated) start(UPDATE_PERIOD_IN_MS) else stop()
                    }
                    if (!activated) (referencedFragment as DeviceListFragment).finishCurrentActivity()
                }
            }
        }
        val errorListener = ErrorListener(false, postCommandRelativeUrl)
        sendRESTCommand(postCommandRelativeUrl, GlobalInfo.sToken, params, postCommandListener, errorListener, false, null)
    }

    /**
     * Polls the learning-mode device list, sending refresh_flag "1" only on the first poll. New
     * devices are merged into mGroupData by sid and regrouped by sortData, and then every group is
     * expanded so multi-sensor children show.
     */
    internal fun getLearningDeviceList(firstTime: Boolean) {
        val relativeUrl = HomePortalCommands.GET_PANEL_LEARNING
        val params = JSONObject()
        if (firstTime) params.put("refresh_flag", "1")
        val getCommandListener = object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // Without "data" the list stays as it is but is still redrawn.
                    if (responseJsonObject.has("data")) {
                        val dataArray = responseJsonObject.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val deviceJSONObject = dataArray.getJSONObject(i)
                            addDevice(deviceJSONObject)
                        }
                        sortData()
                    }
                    mAdapter.notifyDataSetChanged()
                    expandAllGroup()
                }
            }
        }
        val errorListener = ErrorListener(false, relativeUrl)
        sendRESTCommand(relativeUrl, GlobalInfo.sToken, params, getCommandListener, errorListener, false, null)
    }

    /**
     * Polls the exclusion result. A non-empty data array replaces mGroupData and relabels the
     * button OK; an empty one leaves both the list and the label unchanged.
     */
    internal fun getExclusionDeviceList(firstTime: Boolean) {
        val relativeUrl = HomePortalCommands.PANEL_EXCLUSION_GET
        val params = JSONObject()
        if (firstTime) params.put("refresh_flag", "1")
        val getCommandListener = object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val dataArray = responseJsonObject.getJSONArray("data")
                    if (dataArray.length() > 0) {
                        mConfirmButton.text = getString(R.string.v2_ok)
                        mGroupData.clear()
                        for (i in 0 until dataArray.length()) {
                            val deviceJSONObject = dataArray.getJSONObject(i)
                            // Matches each reported device_id against the Z-Wave snapshot. An
                            // unknown id still gets a row, built from an empty JSONObject, so the
                            // row count matches the response.
                            val found = mZWaveSnapshot?.firstOrNull { device ->
                                device.sid.startsWith(Z_WAVE_PREFIX) &&
                                        device.sid == deviceJSONObject.optString("device_id")
                            }
                            found?.run {
                                mGroupData.add(this)
                            } ?: run {
                                mGroupData.add(com.garlenex.fourSecure.models.Device(JSONObject()))
                            }
                        }

                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        val errorListener = ErrorListener(false, relativeUrl)
        sendRESTCommand(relativeUrl, GlobalInfo.sToken, params, getCommandListener, errorListener, false, null)
    }

    /** add a device to panel **/
    private fun addDeviceToPanel(sids: ArrayList<String>) {
        // First step of the add chain. It posts the selected sids as a JSON array on its own
        // request queue instead of through sendRESTCommand. On code "000" with result "true" it
        // continues with doPutPanelDevice; on any other code it toasts the server message.
        val queue = Volley.newRequestQueue(context)
        val requestUrl = UIHelper.getResString(R.string.base_url) + HomePortalCommands.PANEL_DEVICE
        val params = JSONObject()
        val array = JSONArray()
        for (sid in sids) array.put(sid)
        params.put("device_sids", array)

        val request = object : JsonObjectRequest(Request.Method.POST, requestUrl, params, Response.Listener<JSONObject> { response ->
            clearCommandSentDialog()
            // A response without "code", or with "000" but no "true" result, only clears the
            // dialog.
            if (response != null && response.has("code")) {
                var code = response.getString("code")
                // 000 -> ok
                if (code == "000") {
                    if (response.has("result") && response.getString("result") == "true") {
                        doPutPanelDevice(sids)
                    }
                } else {
                    val text = response.getString("message")
                    UIHelper.showToast(text)
                }
            }
        }, ErrorListener(false, HomePortalCommands.POST_PANEL_DEVICE)) {}

        // 30 s initial timeout with one retry.
        request.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
        // The dialog shown here is cleared by the POST response or by ErrorListener.
        showCommandSentDialog()
        // The queue is created per call, so it is stopped once its single request finishes.
        queue.addRequestFinishedListener<JSONObject> { queue.stop() }
        queue.add(request)
    }

    /** sends the PUT panel device command to apply the device settings on the panel **/
    private fun doPutPanelDevice(sids: ArrayList<String>) {
        // Second step: sends the PUT with empty parameters. Only a passing response check moves on
        // to createDeviceInfos with the same sids.
        val relativeUrl = HomePortalCommands.PANEL_DEVICE_PUT
        val params = JSONObject()
        showCommandSentDialog()

        val putCommandListener = object : VolleyResponseListener(this@DeviceListFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val success = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                // The dialog is cleared even when the check fails.
                clearCommandSentDialog()
                if (success) { createDeviceInfos(sids) }
            }
        }
        val errorListener = ErrorListener(false, relativeUrl)
        sendRESTCommand(relativeUrl, GlobalInfo.sToken, params, putCommandListener, errorListener, false, null)
    }

    /**
     * Adds a learning-mode device unless one with the same sid is already in mGroupData. Every
     * field is read with getString, so an entry missing any of them throws JSONException.
     */
    private fun addDevice(deviceJSONObject: JSONObject) {
        val sidJSON = deviceJSONObject.getString("sid")
        if (mGroupData.none { group ->
                    val item = group as Device
                    item.sid == sidJSON
                }) {
            mGroupData.add(Device(
                    deviceJSONObject.getString("id"),
                    deviceJSONObject.getString("sid"),
                    deviceJSONObject.getString("rssi"),
                    deviceJSONObject.getString("type"),
                    deviceJSONObject.getString("mac")
            ))
        }
    }

    /**
     * Groups devices whose sids share the first 7 characters. Each prefix held by more than one
     * device gets a mChildData entry keyed by the first such device in list order, and the other
     * members are dropped from the group list. Example: sids ABCDEFG1, ABCDEFG2 and XYZ12345 give
     * the groups ABCDEFG1 and XYZ12345, and ABCDEFG1 maps to both ABCDEFG devices.
     */
    private fun sortData() {
        val sortedData = mGroupData.map { i -> i as Device }
        val tempList: ArrayList<Device> = ArrayList(sortedData)
        val tempMap: HashMap<String, List<Device>> = HashMap()

        for (deviceBase in tempList) {
            val prefix = deviceBase.sid.take(7)
            val devices = tempList.filter { it.sid.startsWith(prefix) }
            val groupDevice = tempList.first { it.sid.startsWith(prefix) }
            // A device that is alone with its prefix stays a plain row with no child entry.
            if (devices.size > 1 && !tempMap.containsKey(groupDevice.sid)) {
                tempMap.put(groupDevice.sid, devices)
            }
        }
        val removeDevices = ArrayList<Device>()
        for (deviceBase in tempList) {
            val needRemoveMap = LinkedHashMap<String, List<Device>>()
            for (key in tempMap.keys) {
                val value = tempMap[key]
                // Marks every group member except the key device for removal. A device may be
                // added more than once, which removeAll tolerates.
                if (deviceBase.sid.startsWith(key.take(7)) && deviceBase.sid != key) {
                    removeDevices.add(deviceBase)
                }
                needRemoveMap.put(key, value!!)
            }
        }
        tempList.removeAll(removeDevices)

        // replace the adapter data
        mGroupData.clear()
        // Members dropped here leave mGroupData, so addDevice adds them again on the next poll and
        // this grouping runs again.
        mGroupData.addAll(tempList)
        mChildData.clear()
        mChildData.putAll(tempMap)
    }

    /**
     * Expands every group so child rows show without a tap.
     */
    private fun expandAllGroup() {
        for (i in 0 until mAdapter.groupCount) {
            mExpandableListView.expandGroup(i)
        }
    }

    /**
     * Third step: asks for the status of the given sids joined by commas, so A1 and A2 become
     * "A1,A2". It expects at least one sid, because the trailing comma is removed through
     * lastIndexOf. A passing response with data rebuilds mDeviceInfos from device_id, type, area,
     * no and name, then opens the confirm dialog.
     */
    fun createDeviceInfos(sids: ArrayList<String>) {
        val relativeUrl = HomePortalCommands.PANEL_DEVICE_STATUS
        val deviceids = StringBuilder()
        for (sid in sids) {
            deviceids.append(sid + ",")
        }
        deviceids.deleteCharAt(deviceids.lastIndexOf(","))
        val params = JSONObject()
        params.put("deviceId", deviceids.toString())
        showCommandSentDialog()

        val putCommandListener = object : VolleyResponseListener(this@DeviceListFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val success = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                clearCommandSentDialog()
                if (success) {
                    if (responseJsonObject.has("data")) {
                        val dataArray = responseJsonObject.getJSONArray("data")
                        mDeviceInfos = ArrayList()

                        for (i in 0 until dataArray.length()) {
                            val deviceJSONObject = dataArray.getJSONObject(i)
                            val deviceSid = deviceJSONObject.getString("device_id")
                            val deviceType = deviceJSONObject.getString("type")
                            val deviceArea = deviceJSONObject.getString("area")
                            val deviceNo = deviceJSONObject.getString("no")
                            val deviceName = deviceJSONObject.getString("name")
                            val deviceInfo = EditDeviceFragment.DeviceInfo(deviceSid, deviceType, deviceArea, deviceNo, deviceName)
                            mDeviceInfos.add(deviceInfo)
                        }

                        mConfirmDialog.show()
                    }
                }
            }
        }
        val errorListener = ErrorListener(false, relativeUrl)
        sendRESTCommand(relativeUrl, GlobalInfo.sToken, params, putCommandListener, errorListener, false, null)
    }

    /**
     * A device reported in learning mode; its sid drives grouping, duplicate checks and selection.
     */
    data class Device(val id: String, val sid: String, val rssi: String, val type: String, val mac: String)

    /**
     * Wraps a java.util.Timer whose tasks run on the timer's own thread, which is why the
     * listeners post to the UI thread. A timeout of 0 turns off the timeout check.
     */
    class TimerManager(val timeout: Long = 0L) {
        private var onTimerManagerListener: OnTimerManagerListener? = null
        private val timer: Timer = Timer()
        private var count: Int = 0

        /**
         * Runs at once, then every period. With a timeout, each run increments count and calls
         * onTimeout once count × period exceeds it. For example, period 5000 and timeout 300000
         * give 60 onSchedule calls, then onTimeout on the 61st run at 300 s and on every later run
         * until stopped.
         */
        fun start(period: Long) {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (timeout > 0L) {
                        if (++count * period > timeout) {
                            onTimerManagerListener?.onTimeout()
                            return
                        }
                    }

                    onTimerManagerListener?.onSchedule()
                }
            }, 0L, period)
        }

        fun stop() {
            // Cancelling discards the timer's scheduled tasks; count goes back to 0.
            timer.cancel()
            count = 0
        }

        fun setOnTimerManagerListener(onTimerManagerListener: OnTimerManagerListener) {
            this.onTimerManagerListener = onTimerManagerListener
        }

        interface OnTimerManagerListener {
            fun onSchedule()
            fun onTimeout()
        }
    }

    /**
     * Rows of the list: fragment Device objects in learning mode and models.Device objects in
     * exclusion mode. The adapter casts them according to the mode.
     */
    private val mGroupData: ArrayList<Any> = ArrayList()

    /** the adapter that adapts device data to the UI views **/
    inner class ExpandableListAdapter : BaseExpandableListAdapter() {
        private val mLayoutInflater: LayoutInflater by lazy(LayoutInflaterInitializer(this))
        // Position in mGroupData of the group picked by its radio button. -1 means none, and then
        // getSelectionSids returns an empty list.
        var mCurrentSelectionIndex = -1

        // Assumes the group has a mChildData entry. getChildrenCount returns 0 for the other
        // groups, so the list never asks for their children.
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            val group = mGroupData[groupPosition] as Device
            val childDeviceList = mChildData[group.sid]
            return childDeviceList!![childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.device_list_row_add_device_child, parent, false)
            }
            val device = getChild(groupPosition, childPosition) as Device

            view!!.findViewById<ImageView>(R.id.device_image_view)
                    .setImageResource(getDeviceIconResId(device.type))

            view.findViewById<TextView>(R.id.device_type_text_view).apply {
                text = UIHelper.mapTypeToReadableTypeNameByType(device.type)
            }
            return view
        }

        // Only learning mode shows children; exclusion rows never expand.
        override fun getChildrenCount(groupPosition: Int): Int {
            return when (mPanelMode) {
                PanelMode.LEARNING_MODE -> {
                    val group = mGroupData[groupPosition] as Device
                    mChildData[group.sid]?.size ?: 0
                }
                else -> 0
            }
        }

        override fun getGroup(groupPosition: Int) = mGroupData[groupPosition]

        override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

        // Inflates a layout for each mode. In learning mode, a group with a mChildData entry shows
        // the multi-sensor label and hides its icon.
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            when (mPanelMode) {
                PanelMode.LEARNING_MODE -> {
                    if (view == null) {
                        view = mLayoutInflater.inflate(R.layout.device_list_row_add_device_group, parent, false)
                    }
                    val device = getGroup(groupPosition) as Device

                    val deviceTypeImageView = view!!.findViewById<ImageView>(R.id.device_image_view)
                    deviceTypeImageView.setImageResource(getDeviceIconResId(device.type))

                    val deviceTypeTextView = view.findViewById<TextView>(R.id.device_type_text_view).apply {
                        text = UIHelper.mapTypeToReadableTypeNameByType(device.type)
                    }

                    val radioButton = view.findViewById<RadioButton>(R.id.device_radio_button)
                    // The checked state comes from the adapter, so recycled views show the right
                    // selection after notifyDataSetChanged.
                    radioButton.isChecked = (mCurrentSelectionIndex == groupPosition)
                    radioButton.setOnClickListener(GroupRadioClickListener(this@ExpandableListAdapter, groupPosition, radioButton))

                    // if the device is a multi sensor, show text "Multi sensor" instead of icon
                    val needShowMultiSensorUI = mChildData.containsKey(device.sid)
                    if (needShowMultiSensorUI) {
                        deviceTypeTextView.apply {
                            text = UIHelper.getResString(R.string.v2_de_multi_sensor)
                        }
                        deviceTypeImageView.visibility = View.GONE
                    } else {
                        deviceTypeImageView.visibility = View.VISIBLE
                    }
                }

                PanelMode.EXCLUSION_MODE -> {
                    if (view == null) {
                        view = mLayoutInflater.inflate(R.layout.device_list_row_exclude_device_group, parent, false)
                    }
                    val device = getGroup(groupPosition) as com.garlenex.fourSecure.models.Device
                    val iconId = getDeviceIconResId(device.type)
                    view!!.findViewById<ImageView>(R.id.device_image_view).setImageResource(iconId)

                    view.findViewById<TextView>(R.id.device_zone_text_view).apply {
                        val deviceNameOrZone = UIHelper.getDeviceNameOrZone(device)
                        // A value of "0" hides the zone text.
                        visibility = if (deviceNameOrZone == "0") View.GONE else View.VISIBLE
                        text = deviceNameOrZone
                    }

                    view.findViewById<TextView>(R.id.device_area_type_text_view).apply {
                        val area = device.area
                        // An area of "0" shows the unknown label instead of the area type.
                        text = if (area == "0") getString(R.string.v2_unknown)
                        else UIHelper.getAreaTypeString(device)
                    }
                }
            }

            return view!!
        }

        override fun hasStableIds() = true

        override fun isChildSelectable(groupPosition: Int, childPosition: Int) = false

        override fun getGroupCount() = mGroupData.size

        private fun getDeviceIconResId(type: String) = UIHelper.mapDeviceTypeToDeviceIconResourceID(type)

        // Returns every member sid for a multi-sensor group, including the group's own sid because
        // its mChildData list contains it. Otherwise it returns just the group's sid.
        fun getSelectionSids(): ArrayList<String> {
            val selectionSids = ArrayList<String>()

            if (mCurrentSelectionIndex >= 0) {
                val group = getGroup(mCurrentSelectionIndex) as Device
                if (mChildData.containsKey(group.sid)) {
                    mChildData[group.sid]?.forEach {
                        selectionSids.add(it.sid)
                    }
                } else {
                    selectionSids.add(group.sid)
                }
            }

            return selectionSids
        }
    }

    /**
     * Shared error handling for every request here. A response with no body counts as a network
     * error and goes to VolleyClient. Otherwise the body is parsed as JSON and its message is
     * toasted, with code 996 replaced by the system-armed text. In both cases the command dialog
     * is cleared and the activity finishes.
     */
    private inner class ErrorListener(showProgressDialog: Boolean, private val mCommandName: String) : VolleyErrorListener(this@DeviceListFragment, showProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            if (volleyError.networkResponse?.data == null) { //is network error
                VolleyClient.handleVolleyClientError(mCommandName, volleyError)
                clearCommandSentDialog()
                requireActivity().finish()
                return
            } else {
                val responseData = volleyError.networkResponse.data
                // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
                // Android.
                val utf8String = String(responseData)
                val serverResponseJSON = try {
                    Gson().fromJson(utf8String, Map::class.java) as? Map<String, Any?>
                } catch (e: JsonParseException) {
                    null
                }

                // A body that is not JSON, or that has no "code", shows no toast.
                if (serverResponseJSON != null && serverResponseJSON.containsKey("code")) {
                    val code = serverResponseJSON["code"] as String
                    var text = serverResponseJSON["message"] as String
                    when (code) {
                        "996" -> text = UIHelper.getResString(R.string.v2_mg_op_not_allowed_system_armed)
                    }

                    UIHelper.showToast(text)
                }
            }

            clearCommandSentDialog()
            requireActivity().finish()
        }
    }

    /**
     * Lazy initializer for mConfirmDialog, which needs the fragment attached when first shown. The
     * dialog cannot be cancelled, so the user must choose OK or cancel. OK passes the builder and
     * this initializer to ConfirmDialogOnClickListener.
     */
    inner class ConfirmDialogInitializer(val fragment: DeviceListFragment) : () -> AlertDialog {
        override fun invoke() = AlertDialog.Builder(activity!!).run {
            setCancelable(false)
            setTitle(R.string.v2_de_settings_config)
            setMessage(R.string.v2_de_continue_settings_config)
            setPositiveButton(R.string.v2_ok, ConfirmDialogOnClickListener(this, this@ConfirmDialogInitializer))
            setNegativeButton(R.string.v2_cancel) { di: DialogInterface?, i: Int ->
                di?.dismiss()
            }
            create()
        }

    }

    /**
     * Lazy initializer for mTimeoutDialog, which is built on the UI thread when
     * UpdateTimerListener first shows it.
     */
    inner class TimeoutDialogInitializer(val fragment: DeviceListFragment) : () -> AlertDialog {
        override fun invoke(): AlertDialog = AlertDialog.Builder(this@DeviceListFragment.requireActivity()).run {
            setMessage(R.string.v2_pai_adding_device_timeout)
            setPositiveButton(R.string.v2_ok) { _, _ ->
                requireActivity().finish()
            }
            create()
        }
    }

    /**
     * Lazy initializer for the refresh animation timer, which has no timeout.
     */
    inner class RefreshAnimationTimerInitializer(val fragment: DeviceListFragment) : () -> TimerManager {
        override fun invoke(): TimerManager = TimerManager().apply {
            setOnTimerManagerListener(RefreshAnimationTimerListener(this@RefreshAnimationTimerInitializer))
        }
    }

    /**
     * Lazy initializer for the polling timer, limited to UPDATE_TIMEOUT_IN_MS.
     */
    inner class UpdateTimerInitializer(val fragment: DeviceListFragment) : () -> TimerManager {
        override fun invoke(): TimerManager = TimerManager(UPDATE_TIMEOUT_IN_MS).apply {
            setOnTimerManagerListener(UpdateTimerListener(this@UpdateTimerInitializer))
        }
    }

    inner class LayoutInflaterInitializer(val adapter: ExpandableListAdapter) : () -> LayoutInflater {
        override fun invoke(): LayoutInflater = LayoutInflater.from(requireContext())
    }

    /**
     * Selects the tapped group (one at a time) and enables the confirm button.
     */
    inner class GroupRadioClickListener(private val adapter: ExpandableListAdapter, private val groupPosition: Int, private val radioButton: RadioButton) : View.OnClickListener {
        /**
         * notifyDataSetChanged redraws every group, so the previously checked radio button clears.
         */
        override fun onClick(v: View?) {
            adapter.mCurrentSelectionIndex = groupPosition
            radioButton.isChecked = true
            adapter.notifyDataSetChanged()
            mConfirmButton.alpha = 1.0F
            mConfirmButton.isEnabled = true
        }
    }

    enum class PanelMode { LEARNING_MODE, EXCLUSION_MODE }

    /**
     * Shared by both timers, which makes it the polling interval.
     */
    private val UPDATE_PERIOD_IN_MS = 5000L                    // 5 sec
    private val UPDATE_TIMEOUT_IN_MS = 5 * 60 * 1000L    // 5 min

    /**
     * Sid prefix used to pick Z-Wave devices for the exclusion snapshot.
     */
    val Z_WAVE_PREFIX = "ZW"
}
