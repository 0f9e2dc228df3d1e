/*
 * Steps through a list of devices passed in the activity's intent, one fragment per device, so the
 * user can set each device's zone, name and (for non-v2 panels) area. The static sIndex picks
 * which device the current fragment shows. After a successful save it is incremented and the
 * fragment is replaced by a fresh instance, and reset() clears the list and sets the index back to
 * 0. Confirm sends a set-devices POST and, on code "000", a panel PUT. Cancel either deletes every
 * listed device (add entry) or just finishes (edit entry). REST errors go to ErrorListener, which
 * turns server codes into dialogs.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelCenter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.Serializable

import org.json.JSONObject

class EditDeviceFragment : CommandFragment() {

    /**
     * Read lazily from the host activity's intent with an unchecked cast, so each new instance
     * gets it on first access; reset() empties it.
     */
    private val mDeviceInfos: ArrayList<DeviceInfo> by lazy {
        requireActivity().intent.getSerializableExtra(EditDeviceActivity.EXTRA_KEY_DEVICE_INFOS) as ArrayList<DeviceInfo>
    }

    /**
     * Compared in when blocks with no else branch against the two EntryPointType values, so any
     * other value makes cancel and the final save do nothing.
     */
    private val mEntryPointType: Serializable? by lazy {
        requireActivity().intent.getSerializableExtra(EditDeviceActivity.EXTRA_KEY_ENTRY_POINT)
    }

    private val mAddDeviceCompleteDialog: AlertDialog by lazy { createAddDeviceCompleteDialog() }

    private val mUpdateCompleteDialog: AlertDialog by lazy { createUpdateCompleteDialog() }

    /**
     * Set only by the cancel button; doPutPanelDevice's response handler checks it to reset and
     * finish instead of moving to the next device.
     */
    private var isCancel: Boolean = false

    private lateinit var mDeviceImageView: ImageView
    private lateinit var mDeviceTypeTextView: TextView
    private lateinit var mZoneSpinner: Spinner
    private lateinit var mNameEditText: EditText
    private lateinit var mAreaSpinner: Spinner


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // sIndex is shared by every instance and must be within 0 until mDeviceInfos.size,
        // otherwise this lookup throws.
        val deviceInfo = mDeviceInfos[sIndex]

        val rootView: View = inflater.inflate(R.layout.fragment_device_info, container, false)

        mDeviceImageView = rootView.findViewById(R.id.device_image_view)
        mDeviceImageView.setImageResource(UIHelper.mapDeviceTypeToDeviceIconResourceID(deviceInfo.type))

        mDeviceTypeTextView = rootView.findViewById(R.id.device_type_text_view)
        mDeviceTypeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(deviceInfo.type)


        initAreaSpinner(rootView, deviceInfo)
        initZoneSpinner(rootView, deviceInfo)

        mNameEditText = rootView.findViewById(R.id.device_name_edit_text)

        // An unnamed device gets a label made from the zone string resource plus its zone, e.g.
        // zone "5" becomes that label followed by " 5".
        val initialName: String = if (deviceInfo.name.isEmpty()) {
            UIHelper.getResString(R.string.v2_zone) + " " + deviceInfo.zone
        } else {
            deviceInfo.name
        }
        mNameEditText.setText(initialName)

        val cancelButton = rootView.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            isCancel = true
            when (mEntryPointType) {
                EntryPointType.ADD_DEVICE -> {
                    // One DELETE is sent per device; each successful delete calls
                    // doPutPanelDevice, and because isCancel is true the first PUT response resets
                    // and finishes the activity.
                    for (i in mDeviceInfos.indices) {
                        doDeletePanelDevice(mDeviceInfos[i])
                    }
                }
                EntryPointType.EDIT_DEVICE -> {
                    reset()
                    requireActivity().finish()
                }
            }
        }

        val confirmButton = rootView.findViewById<Button>(R.id.confirm_button)
        // With 3 devices, indices 0 and 1 show "next" and index 2 shows "save".
        if (sIndex < mDeviceInfos.size - 1) {
            confirmButton.setText(R.string.v2_next)
        } else {
            confirmButton.setText(R.string.v2_save)
        }
        confirmButton.setOnClickListener {
            doPostPanelDeviceSet()
        }

        return rootView
    }

    private fun initAreaSpinner(v: View, deviceInfo: DeviceInfo) {
        //area
        val areaTextView = v.findViewById<TextView>(R.id.area_header)

        mAreaSpinner = v.findViewById(R.id.area_spinner)

        // On v2 the area row is hidden, and doPostPanelDeviceSet then sends the device's existing
        // area as the new area.
        if (GlobalInfo.sXML_Version == 2) {
            areaTextView.visibility = View.GONE
            mAreaSpinner.visibility = View.GONE
        } else {
            val spinnerObjects = arrayListOf<String>()
            val panel = PanelCenter.getInstace().panel
            // IntRange is inclusive, so 4 areas give entries "1" to "4"; 0 areas give an empty
            // spinner.
            for (index in IntRange(1, panel.mNumberOfAreas)) {
                spinnerObjects.add(index.toString())
            }
            val adapter = SpinnerAdapter(context, spinnerObjects)
            // ArrayAdapter.getPosition matches by equals on the string and returns -1 when the
            // device's area is not among the entries.
            val selectedIndex = adapter.getPosition(deviceInfo.area)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mAreaSpinner.adapter = adapter
            mAreaSpinner.setSelection(selectedIndex)

        }
    }

    private fun initZoneSpinner(v: View, deviceInfo: DeviceInfo) {
        mZoneSpinner = v.findViewById(R.id.zone_spinner)

        val spinnerObjects = arrayListOf<String>()

        // The zone entries are the decimal strings of this range, and the device's current zone is
        // preselected by string match.
        val zoneRange: IntRange =
            if (GlobalInfo.sXML_Version == 2) {
                //v2: the zone count depends on the firmware version
                getMPanelZoneRange(GlobalInfo.sFMVersion)
            } else {
                //v1:the zone nums of area is fixed 80
                IntRange(1, 80)
            }

        for (index in zoneRange) {
            spinnerObjects.add(index.toString())
        }

        val adapter = SpinnerAdapter(context, spinnerObjects)
        val selectedIndex = adapter.getPosition(deviceInfo.zone)
        mZoneSpinner.adapter = adapter
        mZoneSpinner.setSelection(selectedIndex)

    }

    // The digit right before the first '.' of the firmware version selects the zone range
    private fun getMPanelZoneRange(fmVersion: String): IntRange {
        val builder = StringBuilder(fmVersion)
        // Example: "10.2" has '0' before its first '.' and gives zones 1 to 40, while "1.10" gives
        // 1 to 50. A version with no '.' gives index -2 and throws.
        return when (builder[builder.indexOf(".") - 1]) {
            '0' -> IntRange(1, 40)
            '1' -> IntRange(1, 50)
            else -> IntRange(1, 50)
        }
    }

    private fun doPostPanelDeviceSet() {
        val relativeUrl = HomePortalCommands.SET_DEVICES_POST

        val jsonObject = JSONObject()

        val deviceInfo = mDeviceInfos[sIndex]
        // newArea falls back to the unchanged area on v2, where the area spinner is hidden and
        // unset.
        val newArea: String = if (GlobalInfo.sXML_Version == 2) {
            deviceInfo.area
        } else {
            mAreaSpinner.selectedItem.toString()
        }
        val area = deviceInfo.area
        val newZone = mZoneSpinner.selectedItem.toString()
        val zone = deviceInfo.zone
        val sId = deviceInfo.sid
        val name = mNameEditText.text.toString()

        val areaStr = "area"
        val newAreaStr = "new_area"
        val zoneStr = "zone"
        val newZoneStr = "new_zone"
        val deviceSidStr = "device_sid"
        val nameStr = "name"

        // The old area and zone are sent next to the new_* values chosen in the spinners, together
        // with the device sid and the edited name.
        jsonObject.put(areaStr, area)
        jsonObject.put(newAreaStr, newArea)
        jsonObject.put(zoneStr, zone)
        jsonObject.put(newZoneStr, newZone)
        jsonObject.put(deviceSidStr, sId)
        jsonObject.put(nameStr, name)

        showCommandSentDialog()

        // Only a valid response with code "000" goes on to doPutPanelDevice. Any other code clears
        // the progress dialog and leaves the screen as it is.
        sendRESTCommand(
            relativeUrl,
            GlobalInfo.sToken,
            jsonObject,
            object : VolleyResponseListener(this, false) {
                override fun onResponseExecute(responseJSONObject: JSONObject, referencedFragment: CommandFragment) {
                    val isResponseValid = checkCommandResponseAndShowServerErrorToast(responseJSONObject)
                    clearCommandSentDialog()

                    if (responseJSONObject.has("code")) {
                        val code = responseJSONObject.getString("code")
                        if (isResponseValid) {
                            when (code) {
                                "000" -> {
                                    doPutPanelDevice()
                                }
                            }
                        }
                    }
                }
            },
            ErrorListener(false, relativeUrl),
            false,
            null
        )
    }

    /**
     * Sends an empty JSON object. It is reached from a successful set POST and from each delete
     * response, and its reply decides whether to finish, advance or complete.
     */
    private fun doPutPanelDevice() {
        val relativeUrl = HomePortalCommands.PANEL_DEVICE_PUT

        val jsonObject = JSONObject()

        showCommandSentDialog()

        sendRESTCommand(
            relativeUrl,
            GlobalInfo.sToken,
            jsonObject,
            object : VolleyResponseListener(this, false) {
                override fun onResponseExecute(responseJSONObject: JSONObject, referencedFragment: CommandFragment) {
                    val isResponseValid = checkCommandResponseAndShowServerErrorToast(responseJSONObject)
                    clearCommandSentDialog()

                    if (isResponseValid) {
                        if (isCancel) {
                            reset()
                            (referencedFragment as EditDeviceFragment).requireActivity().finish()
                        } else {
                            if (sIndex < mDeviceInfos.size - 1) {
                                // The static index is incremented before the replacement so the
                                // new instance's onCreateView reads the next device.
                                sIndex++
                                UIHelper.replaceFragmentWithAnimationNext(
                                    activity as SingleFragmentActivity,
                                    EditDeviceFragment.instance())
                            } else {
                                // Cleared before the completion dialog, whose OK button then
                                // finishes the activity.
                                reset()
                                when (mEntryPointType) {
                                    EntryPointType.ADD_DEVICE -> {
                                        mAddDeviceCompleteDialog.show()
                                    }
                                    EntryPointType.EDIT_DEVICE -> {
                                        mUpdateCompleteDialog.show()
                                    }
                                }

                            }
                        }

                    }

                }
            },
            ErrorListener(false, relativeUrl),
            false,
            null
        )

    }

    /**
     * Empties the device list and sets the shared index back to 0. It must run before leaving,
     * because sIndex is static and would otherwise carry over into the next session.
     */
    fun reset() {
        mDeviceInfos.clear()
        sIndex = 0
    }

    private fun doDeletePanelDevice(deviceInfo: DeviceInfo) {
        val context: Context? = context
        context?.let {
            // A new request queue is made for each delete; its HurlStack sends the DELETE body.
            val requestQueue = Volley.newRequestQueue(it)

            val relativeUrl = HomePortalCommands.PANEL_DEVICE
            // The full URL is built from the base_url string resource, because this request
            // bypasses sendRESTCommand.
            val requestUrl = UIHelper.getResString(R.string.base_url) + relativeUrl
            showCommandSentDialog()
            requestQueue.add(object : StringRequest(
                Request.Method.DELETE, requestUrl,
                Response.Listener<String> { response ->
                    requestQueue.stop()
                    clearCommandSentDialog()

                    response?.let {
                        // A response that is not a JSON object throws here. A "result" other than
                        // "true" only skips the log line.
                        val jsonObject = JSONObject(it)
                        if (jsonObject.has("result")) {
                            val result = jsonObject.getString("result")
                            if (result == "true") {
                                LogUtils.d("climax.4secure", "Device has been removed.")
                            }
                        }
                    }

                    // Runs whatever "result" held, so the PUT follows every successful delete.
                    doPutPanelDevice()
                },
                Response.ErrorListener { error ->
                    requestQueue.stop()
                    Helper.logExecptionStackTrace(error)
                    reset()
                    // Any delete failure drops the remaining session state and closes the screen.
                    requireActivity().finish()
                }
            )
            {
                // Replaces the request's headers with only the session token.
                override fun getHeaders(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    params["token"] = GlobalInfo.sToken
                    return params
                }

                // Form-style body: on v2 the device is named by zone, otherwise by sid, e.g. zone
                // "12" gives "device=12", encoded as UTF-8 by Kotlin's toByteArray default.
                override fun getBody(): ByteArray {
                    val stringBuilder = StringBuilder("device=")
                    if (GlobalInfo.sXML_Version == 2) {
                        stringBuilder.append(deviceInfo.zone)
                    } else {
                        stringBuilder.append(deviceInfo.sid)
                    }
                    return stringBuilder.toString().toByteArray()
                }
            })
        }
    }

    /**
     * The dialog can't be cancelled or dismissed by touching outside, so only OK, which finishes
     * the activity, closes it.
     */
    private fun createAddDeviceCompleteDialog(): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_add_devices_completed)
        builder.setNeutralButton(R.string.v2_ok) {
                dialog: DialogInterface?,
                which: Int ->
            dialog?.dismiss()
            activity!!.finish()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    private fun createUpdateCompleteDialog(): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_device_edit_completed)
        builder.setNeutralButton(R.string.v2_ok) {
                dialog: DialogInterface?,
                which: Int ->
            dialog?.dismiss()
            activity!!.finish()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Each request creates its own ErrorListener, and its four dialogs are built lazily on first
     * show.
     */
    inner class ErrorListener(showProgressDialog: Boolean, commandName: String)
        : VolleyErrorListener(this@EditDeviceFragment, showProgressDialog, commandName) {

        private val mPermissionDialog: AlertDialog by lazy { buildPermissionDialog() }
        private val mZoneInUseDialog: AlertDialog by lazy { buildZoneInUseDialog() }
        private val mOperationFailDialog: AlertDialog by lazy { buildOperationFailDialog() }
        private val mUpdateFailDialog: AlertDialog by lazy { buildUpdateFailDialog() }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            Helper.logExecptionStackTrace(volleyError)

            // Only errors that carry a response body are inspected; the others just log and clear
            // the progress dialog.
            val response: ByteArray? = volleyError.networkResponse?.data
            response?.let {
                val responseString = String(response)
                // A body that is not a JSON object shows no dialog, and the cast below throws if
                // "code" is not a string.
                val map = try {
                    // Gson parses a JSON object into a Map; a body that fails to parse becomes
                    // null and shows no dialog.
                    Gson().fromJson(responseString, Map::class.java) as Map<String, *>?
                } catch (e: JsonSyntaxException) {
                    null
                }
                if (map != null && map.containsKey("code")) {
                    // "008" shows the permission dialog, "996" the zone-in-use dialog, and any
                    // other code the edit-failed dialog.
                    when (map["code"] as String) {
                        "008" -> {
                            mPermissionDialog.show()
                        }
                        "996" -> {
                            mZoneInUseDialog.show()
                        }
                        else -> {
                            mOperationFailDialog.show()
                        }
                    }
                }
            }

            clearCommandSentDialog()
        }

        private fun buildPermissionDialog(): AlertDialog {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_no_permission)
            builder.setPositiveButton(R.string.v2_ok) {
                    dialog: DialogInterface?,
                    which: Int ->
                dialog?.dismiss()
                clearCommandSentDialog()
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

        private fun buildZoneInUseDialog(): AlertDialog {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_zone_in_use)
            builder.setPositiveButton(R.string.v2_ok) {
                    dialog: DialogInterface?,
                    which: Int ->
                dialog?.dismiss()
                clearCommandSentDialog()
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

        private fun buildOperationFailDialog(): AlertDialog {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_device_edit_failed)
            builder.setPositiveButton(R.string.v2_ok) {
                    dialog: DialogInterface?,
                    which: Int ->
                dialog?.dismiss()
                // After a failure the wizard still moves on like a success. On the last device, an
                // add session shows the add-complete dialog and an edit session shows the
                // update-failed dialog.
                if (sIndex < mDeviceInfos.size - 1) {
                    sIndex++
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        EditDeviceFragment.instance())
                } else {
                    reset()
                    when (mEntryPointType) {
                        EntryPointType.ADD_DEVICE -> {
                            mAddDeviceCompleteDialog.show()
                        }
                        EntryPointType.EDIT_DEVICE -> {
                            mUpdateFailDialog.show()
                        }
                    }

                }
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

        private fun buildUpdateFailDialog(): AlertDialog {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_device_edit_failed)
            builder.setNeutralButton(R.string.v2_ok) {
                    dialog: DialogInterface?,
                    which: Int ->
                dialog?.dismiss()
                activity!!.finish()
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

    }

    /**
     * Every row is inflated afresh, ignoring convertView (hence the ViewHolder suppression), and
     * getItem reads straight from the list passed in.
     */
    private class SpinnerAdapter(context: Context?,
                                 private val objects: ArrayList<out String>): ArrayAdapter<String>(
        context,
        R.layout.edit_device_spinner_text_dropdown,
        objects
    ) {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = mInflater.inflate(R.layout.edit_device_spinner_text, parent, false)
            val itemTextView = view.findViewById<TextView>(R.id.item_text_view)
            itemTextView.text = getItem(position)
            return view
        }

        @SuppressLint("ViewHolder")
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = mInflater.inflate(R.layout.edit_device_spinner_text_dropdown, parent, false)
            val itemTextView = view.findViewById<TextView>(R.id.item_text_view)
            itemTextView.text = getItem(position)
            return view
        }

        override fun getItem(position: Int): String? {
            return objects[position]
        }

    }

    companion object {
        fun instance(): EditDeviceFragment {
            return EditDeviceFragment()
        }

        /**
         * Static, so it is shared by all instances and survives fragment replacement; it selects
         * the device in onCreateView, doPostPanelDeviceSet and the advance checks.
         */
        var sIndex: Int = 0

    }

    /**
     * All fields are strings matched and sent as-is; Serializable lets the list travel as an
     * intent extra.
     */
    data class DeviceInfo(val sid: String,
                          val type: String,
                          val area: String,
                          val zone: String,
                          val name: String): Serializable

    enum class EntryPointType {
        ADD_DEVICE,
        EDIT_DEVICE
    }

}
