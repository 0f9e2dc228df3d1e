/*
 * Binds an RF zone to a BRPD device and shows a list of the devices that match BRPDPredicate. The
 * add icon opens a dialog that asks for an RF id, checks its length and sends the bind request to
 * the portal. On success, a BRPDBindData row is stored through BRPDDatabaseHandler and the hosting
 * activity is closed. On failure, any server message is shown and then a failure dialog appears.
 * mDeviceMac and mDeviceName come from newInstance or the arguments, and both go into every stored
 * bind record.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class BindingFragment : PollingCommandFragment() {

    /**
     * These are set directly by newInstance and then replaced in onCreateView by the values from
     * the arguments. After the system recreates the fragment, only the arguments hold them,
     * because the fields start out empty.
     */
    private var mDeviceMac: String = ""
    private var mDeviceName: String = ""
    private lateinit var mRecycler: RecyclerView
    private lateinit var mAdapter: bindDeviceListAdapter
    private lateinit var mAddIcon: ImageView

    companion object {
        /**
         * The values go into plain fields and an arguments Bundle, so a fragment recreated by the
         * system keeps mac and name.
         */
        fun newInstance(mac: String, name: String): BindingFragment {
            val fragment = BindingFragment()
            fragment.mDeviceMac = mac
            fragment.mDeviceName = name
            val args = Bundle()
            args.putString("mac", mac)
            args.putString("name", name)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_brpd_binding, container, false)
        // A key missing from the arguments leaves the field as it was. A key that is present
        // always wins over the field.
        arguments?.let {
            mDeviceMac = it.getString("mac") ?: mDeviceMac
            mDeviceName = it.getString("name") ?: mDeviceName
        }





        // The adapter takes this list once, when the view is created. Nothing shown here refreshes
        // it later, and the fragment is passed along so that rows can call back into it.
        val devices = DevicesCenter.getInstace().getDevices(DevicesCenter.BRPDPredicate)
        mAdapter = bindDeviceListAdapter(devices, this)

        mRecycler = view.findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(activity)
        mRecycler.layoutManager = layoutManager
        mRecycler.adapter = mAdapter

        mAddIcon = view.findViewById<ImageView>(R.id.binding_other)
        mAddIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showEnterNameDialog()
            }
        })


        return view
    }

    /**
     * Builds a dialog with a single text field for the RF id. OK checks the input and sends the
     * bind request, Cancel does nothing, and the request results come back through the two
     * listeners below.
     */
    fun showEnterNameDialog() {
        val builder = AlertDialog.Builder(context)
        // The view is inflated with no parent because the dialog takes it later through setView.
        val v = getLayoutInflater(null).inflate(R.layout.dialog_binding_add, null)
        val editText = v.findViewById<EditText>(R.id.device_id_edit_text)

        builder.setPositiveButton(R.string.v2_ok,
                { _, _ ->
                    val rf_id = editText.text.toString()
                    // Empty input shows the failure dialog and returns from the click lambda, so
                    // no request is sent.
                    if (rf_id.isEmpty()) {
                        val builder = android.app.AlertDialog.Builder(context)
                        builder.setTitle(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title)
                        builder.setMessage(getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful))
                        builder.setPositiveButton(getString(R.string.v2_ok), null)
                        builder.show()

                        return@setPositiveButton
                    }

                    // Only 10 or 14 characters are accepted, so an id of 9 or 12 characters is
                    // rejected. Only the length is checked, not the content.
                    if (rf_id.length != 10 && rf_id.length != 14) {
                        val builder = android.app.AlertDialog.Builder(context)
                        builder.setTitle(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title)
                        builder.setMessage(getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful))
                        builder.setPositiveButton(getString(R.string.v2_ok), null)
                        builder.show()

                        return@setPositiveButton
                    }

                    val params = JSONObject()
                    // If put fails, the exception is only logged and the request still goes out
                    // with whatever params holds.
                    try {
                        params.put("rf_id", rf_id)
                    }
                    catch (ex: JSONException) {
                        Helper.logExecptionStackTrace(ex);
                    }

                    // Uses the first 7 characters, lowercased, then adds "0". For example,
                    // "ABCDEF1234" gives "RD:abcdef10". The length check above guarantees at least
                    // 10 characters, so substring cannot fail. The value is computed here so the
                    // success callback can capture it.
                    val devID_RF = "RD:" + rf_id.substring(0, 7).lowercase() + "0"

                    sendRESTCommand(HomePortalCommands.BPDR_BIND_RF_POST, GlobalInfo.sToken, params,
                            object:VolleyResponseListener(this, true) {
                                // On success, a local record is saved with the global mac and user
                                // ids, this fragment's device mac and name, the derived RF id and
                                // 0. The activity is then finished, which does not pass through
                                // BindingActivity's back confirmation.
                                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                    referencedFragment as BindingFragment

                                    val mac_id = GlobalInfo.sMacID
                                    val user_id = GlobalInfo.sUserID
                                    val data = BRPDBindData(mac_id, user_id, mDeviceMac, mDeviceName, devID_RF, 0)
                                    var database = BRPDDatabaseHandler(context)
                                    database.addBind(data)

                                    requireActivity().finish()
                                }
                            },
                            object:VolleyErrorListener(this@BindingFragment, true, HomePortalCommands.BPDR_BIND_RF_POST) {
                                // With no network response, for example when no HTTP reply
                                // arrived, only the failure dialog below is shown. A status of 500
                                // or more, or a missing body, goes to handleHTTPErrorCode. Any
                                // other body is parsed for a server message.
                                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                                    referencedFragment as BindingFragment

                                    // Check http error code
                                    var errorMsg = ""
                                    val networkResponse = volleyError.networkResponse
                                    if(networkResponse != null) {
                                        val statusCode = networkResponse.statusCode
                                        errorMsg = volleyError.message ?: ""

                                        if (statusCode >= 500 || networkResponse.data == null) {
                                            VolleyErrorListener.handleHTTPErrorCode(statusCode)
                                        }
                                        else {
                                            try {
                                                // The body is decoded as UTF-8 text before it is
                                                // parsed as JSON.
                                                val body = volleyError.networkResponse.data.toString(Charsets.UTF_8)
                                                LogUtils.d("${GlobalInfo.sAppTag}", "[CommandFragment][sendCommand] body = $body")

                                                //Parse body into json
                                                val bodyJson = Gson().fromJson<MutableMap<String, Any>>(body, MutableMap::class.java)
                                                if (bodyJson != null) {
                                                    LogUtils.d("${GlobalInfo.sAppTag}", "[CommandFragment][sendCommand] body json = $bodyJson")

                                                    //Extract error code, ex: {"info":{"code":"HXXXX","message":"xxxxxxxxxxxxx"}}
                                                    if(bodyJson.containsKey("code")) {
                                                        val errorCode = bodyJson["code"] as String
                                                        val errorMessage = bodyJson["message"] as String
                                                        errorMsg = errorMessage

                                                        // The toast comes in addition to the failure dialog,
                                                        // which still follows.
                                                        UIHelper.showToast(errorMessage)

                                                /* -- binding failed message will be present on onErrorExecute -- */
                                                    }
                                                }
                                            }
                                            catch (ex: Exception) {
                                                // A parse or cast failure is only printed, and the
                                                // failure dialog is still shown.
                                                ex.printStackTrace()
                                            }
                                        }
                                    }

                                    // This runs for every error, whether or not a toast was shown.
                                    val builder = android.app.AlertDialog.Builder(context)
                                    builder.setTitle(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title)
                                    builder.setMessage(getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful))
                                    builder.setPositiveButton(getString(R.string.v2_ok), null)
                                    builder.show()
                                }
                            }, true, null)})

        // Cancel closes the dialog without sending anything.
        builder.setNegativeButton(getString(R.string.v2_cancel), null)

        builder.setView(v)
        val dialog = builder.create()
        // The dialog can also be closed with back or by touching outside it, and neither sends a
        // request.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

    }

    /**
     * Stores the same kind of record as the RF success path, but with the device_id passed in by
     * the caller and without a network request. It then finishes the activity.
     */
    fun Bind(device_id: String) {
        val mac_id = GlobalInfo.sMacID
        val user_id = GlobalInfo.sUserID
        val data = BRPDBindData(mac_id, user_id, mDeviceMac, mDeviceName, device_id, 0)
        var database = BRPDDatabaseHandler(this.context)
        database.addBind(data)

        requireActivity().finish()
    }


    /**
     * Only maps a position to a device and reports the list size. Creating and binding the row
     * views is passed to bindDeviceListAdapterDelegate, which is given both the fragment and this
     * adapter.
     */
    private class bindDeviceListAdapter (private var mDevices: ArrayList<Device>, private var mFragment: BindingFragment) : RecyclerView.Adapter<bindDeviceListRowViewHolder>() {

        private val mDelegate: bindDeviceListAdapterDelegate = bindDeviceListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): bindDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: bindDeviceListRowViewHolder, position: Int) {
            // The position indexes the list directly. Because getItemCount returns the list size,
            // the index stays in range as long as the list does not shrink between calls.
            val device = mDevices[position]

            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }
    }
}
