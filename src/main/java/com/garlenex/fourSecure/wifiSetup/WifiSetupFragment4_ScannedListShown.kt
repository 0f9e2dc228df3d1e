/*
 * Shows the Wi-Fi networks the device reported in its scan, lets the user pick one or type one in
 * by hand, and passes the choice to a password step. A caller first feeds the scan JSON into
 * setsWifiList, and then the view is created. mWifiList backs the RecyclerView adapter, and both
 * row clicks and the manual-entry dialog set mSelectedAP, which the Next path hands to the next
 * fragment. Refresh asks the device for a new site survey through a private VolleyClient, while a
 * hidden loading fragment is shown in place of this one. mScanPending ties that request to the
 * lifecycle: onPause cancels tagged requests, and onResume sends the request again if no reply
 * arrived.
 */
package com.garlenex.fourSecure.wifiSetup

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment4_ScannedListShown: CommandFragment(){
    /**
     * Scanned networks in the order the device listed them, filled only by setsWifiList. It is
     * lateinit and read by the adapter and by the refresh handler, so setsWifiList must run before
     * the list is bound or Refresh is tapped.
     */
    lateinit var mWifiList: ArrayList<WifiAP>
    /**
     * The network the Next step sends on. It is either an entry of mWifiList, the same object, so
     * its isSelected flag shows the choice, or a new WifiAP built in the manual dialog. While it
     * is null, Next stays disabled.
     */
    var mSelectedAP : WifiAP ?= null
    lateinit var mNextButton : Button
    /**
     * These values are compared directly with the encryption spinner position, so the mapping
     * follows the entry order of R.array.encryption_type.
     */
    private var ENCRYPT_TYPE_NONE  = 0
    private val ENCRYPT_TYPE_AES   =  1
    private val ENCRYPT_TYPE_TKIP  =  2
    /**
     * These values are compared directly with the auth spinner position, so the mapping follows
     * the entry order of R.array.authentication_mode.
     */
    private var AUTH_MODE_NONE = 0
    private val AUTH_MODE_WEP      =  1
    private val AUTH_MODE_WPAPSK   =  2
    private val AUTH_MODE_WPA2PSK  =  3

    /**
     * Loading screen added to the activity's container in onCreateView. It is swapped with this
     * fragment while a scan runs, and removed before moving to the password step.
     */
    private lateinit var mWaitingCursorFragment : WifiSetupFragment3_VDPScan

    private lateinit var mAdapter : WifiListAdapter
    /**
     * True from the moment a survey request is queued until its response or error callback runs.
     * It stays true when onPause cancels the request, which is what makes onResume resend it.
     */
    private var mScanPending = false
    /**
     * Rebuilds mWifiList from the device's site-survey array and replaces any earlier list. Each
     * element is read field by field, and a JSON error stops reading that element. So an element
     * whose ssid was read but a later field failed is still added with the remaining fields null,
     * while an element without a readable ssid is dropped. A null array leaves an empty list.
     * Example: two elements where only the first has "ssid" give one AP.
     */
    fun setsWifiList(sWifiList: JSONArray?){
        mWifiList=ArrayList()

        if (sWifiList!=null){
            for (i in 0 until sWifiList.length()){
                var ssid:String?=null
                var authMode:String?=null
                var encryptType:String?=null
                var signalLevel:String?=null
                try {
                    ssid = sWifiList.getJSONObject(i).getString("ssid")
                    authMode=sWifiList.getJSONObject(i).getString("auth_mode")
                    encryptType=sWifiList.getJSONObject(i).getString("encryp_type")
                    signalLevel=sWifiList.getJSONObject(i).getString("signal_level")
                }catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                if(ssid!=null){
                    mWifiList.add(WifiAP(ssid,authMode,encryptType,signalLevel))
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; the scan list is supplied afterwards through setsWifiList.
         */
        fun newInstance(): WifiSetupFragment4_ScannedListShown {
            return WifiSetupFragment4_ScannedListShown()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels every request that carries this fragment's tag, so no callback runs against the
        // paused fragment. mScanPending is deliberately left unchanged for onResume.
        mVolleyClient.cancelAllRequests(mTagString)
    }

    override fun onResume() {
        super.onResume()
        // A survey cancelled in onPause never reached its callbacks, so it is sent again. The
        // loading screen was never hidden in between, so it is still showing.
        if (mScanPending) {
            doGetWifiScannedResult()
        }
    }

    /**
     * Set in onCreateView. Its queue method stamps every request with mTagString so that onPause
     * can cancel them as a group.
     */
    private lateinit var mVolleyClient : VolleyClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                // Each attempt waits up to 15000 ms, with Volley's default retry count and
                // backoff. Caching is off, so every survey asks the device again.
                req.retryPolicy = DefaultRetryPolicy(
                        15000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )

                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }
        }

        // The loading fragment is added to the activity's container and hidden in the same
        // transaction. This way it already exists when showWaitingCursorFragment and
        // hideWaitingCursorFragment toggle it.
        mWaitingCursorFragment = WifiSetupFragment3_VDPScan()

        mWaitingCursorFragment.setDescription(getString(R.string.v2_wifi_wizard_mobile_retrive_wifi_loading_message))
        mWaitingCursorFragment.setDoOperation(false)
        val fm = requireActivity().supportFragmentManager
        val loadingFragmentTransaction: FragmentTransaction = fm.beginTransaction()
            .add(R.id.fragment_container, mWaitingCursorFragment).hide(mWaitingCursorFragment)
        loadingFragmentTransaction.commit()

        val view= inflater.inflate(R.layout.fragment_wifi_setup4, container, false)

        mNextButton=view.findViewById(R.id.next_button)
        val refreshButton=view.findViewById<Button>(R.id.refresh_button)
        val descriptionA=view.findViewById<TextView>(R.id.descriptionA)
        val stepdotlayout =view.findViewById<CircleIndicator>(R.id.steps_indicator)


        // The description changes only for these two app types, and only when the wizard was
        // entered from CAMTAB. Every other case keeps the layout's text.
        when {
            AppType.current == AppType._4Secure -> {
                if((activity as WifiSetupActivity).mSource==WifiSetupActivity.ENTER_SOURCE.CAMTAB){
                    descriptionA.text = getString(R.string.v2_wifi_wizard_select_ssid_match)
                }

            }
            AppType.current == AppType._4Both -> {
                if((activity as WifiSetupActivity).mSource==WifiSetupActivity.ENTER_SOURCE.CAMTAB){
                    descriptionA.text = getString(R.string.v2_wifi_wizard_select_ssid_match)
                }

            }

        }

        val wifiListRecyclerView= view.findViewById<RecyclerView>(R.id.list)
        wifiListRecyclerView.layoutManager= LinearLayoutManager(activity)
        mAdapter= WifiListAdapter(this)
        wifiListRecyclerView.adapter=mAdapter

        // Keeps Next enabled when the view is recreated while a selection is still held.
        mNextButton.isEnabled=(mSelectedAP!=null)
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setWifiResultToNextFragment(false)

            }
        })
        refreshButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Refresh drops the selection and clears every row flag, then swaps to the loading
                // screen and queues a new survey. The old rows stay until a successful response
                // replaces them.
                mSelectedAP=null
                mNextButton.isEnabled=false
                for(wifi in mWifiList){ wifi.isSelected = false }
                showWaitingCursorFragment()
                doGetWifiScannedResult()
            }
        })
        setStepDotsCount(stepdotlayout)

        return view
    }

    /**
     * Asks the device for its site-survey list with an empty JSON body. Both callbacks receive
     * this fragment back as referencedFragment and cast it, then hide the loading screen and clear
     * mScanPending. Only a response with result 1 has its "aps" read. Any other result, a missing
     * key or a network error leaves mWifiList and the rows unchanged.
     */
    private fun doGetWifiScannedResult(){
        val request = Command.makeCommandRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_WLSITESURVEYLIST,
            null,
            JSONObject(),
            object : VolleyResponseListener(this@WifiSetupFragment4_ScannedListShown,false) {
                override fun onResponseExecute(
                    response: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    LogUtils.d("acme.4secure", "Command response: $response")
                    var sWifiList: JSONArray? = null
                    val iWifiListStatus:Boolean


                    (referencedFragment as WifiSetupFragment4_ScannedListShown).hideWaitingCursorFragment()
                    referencedFragment.mScanPending = false
                    try {
                        // iWifiListStatus is true on failure: result 1 gives false and any other
                        // value gives true. A missing "result" key throws here, so the "aps" read
                        // is skipped.
                        iWifiListStatus=!(response.getInt("result")==1)
                        if (!iWifiListStatus){
                            try { sWifiList = response.getJSONArray("aps") } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)}
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                    // Only a non-null array rebuilds the list, so a successful response without
                    // "aps" keeps the previous rows.
                    if(sWifiList!=null){
                        referencedFragment.setsWifiList(sWifiList)
                        referencedFragment.mAdapter.notifyDataSetChanged()
                    }
                }
            },
            object : VolleyErrorListener(this@WifiSetupFragment4_ScannedListShown,false, VDPCommands.ACTION_WLSITESURVEYLIST) {
                override fun onErrorExecute(response: VolleyError, referencedFragment: CommandFragment) {
                    (referencedFragment as WifiSetupFragment4_ScannedListShown).hideWaitingCursorFragment()
                    referencedFragment.mScanPending = false
                }
            }
        )
        // Set before queuing, so a pause anywhere between here and the reply still leads to a
        // resend in onResume.
        mScanPending = true
        mVolleyClient.addToRequestQueue(request)
    }

    private fun showWaitingCursorFragment() {
        // Fades the loading fragment in and hides this one. Both are managed by the activity's
        // fragment manager.
        val ft = requireActivity().supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.show(mWaitingCursorFragment).hide(this).commit()
    }

    private fun hideWaitingCursorFragment() {
        // Reverse of showWaitingCursorFragment. It is called from both survey callbacks, so the
        // list comes back whether the scan succeeds or fails.
        val ft = requireActivity().supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.hide(mWaitingCursorFragment).show(this).commit()
    }

    /**
     * Manual network entry, opened from the Other row. The two spinner listeners keep
     * authModeString and encryptTypeString current. OK then builds mSelectedAP from the text
     * fields and those strings and moves on, marking the network as custom.
     */
    internal fun showWifiSettingDialog() {

        val dialogBuilder = AlertDialog.Builder(context)

        val customView = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_setup_wizard_others, null)
        dialogBuilder.setView(customView)

        val ok_button = customView.findViewById<Button>(R.id.ok_button)
        val cancel_button = customView.findViewById<Button>(com.sonisafe.nt.R.id.cancel_button)

        val ssidEditText = customView.findViewById<EditText>(R.id.ssid_editText)
        val passwordEditText = customView.findViewById<EditText>(R.id.password_editText)

        val authenModeSpinner = customView.findViewById<Spinner>(R.id.auth_mode_spinner)
        val encryptionTypeSpinner = customView.findViewById<Spinner>(R.id.encryption_spinner)


        //create ArrayAdapter using the string array and default spinner layout
        var authArrayAdapter: ArrayAdapter<CharSequence?> = ArrayAdapter.createFromResource(context, R.array.authentication_mode, R.layout.wifi_setup_spinner_text)
        var encryType_Adapter: ArrayAdapter<CharSequence?> =
            ArrayAdapter.createFromResource(context, R.array.encryption_type, R.layout.wifi_setup_spinner_text)

        //specify the layout to use when the list of choices appears
        authArrayAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        encryType_Adapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)

        //apply the adapter to the spinner
        authenModeSpinner.adapter = authArrayAdapter
        encryptionTypeSpinner.adapter = encryType_Adapter

        // create alert dialog
        val alertDialog = dialogBuilder.create()

        // The back button dismisses the dialog, but taps outside it do not.
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)

        var authModeString : String ="";
        var encryptTypeString : String ="";

        ssidEditText.text
        passwordEditText.text




        authenModeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Maps the spinner position to the auth string that is sent on; for example,
                // position 2 gives WPAPSK. A position outside 0 to 3 leaves the previous string in
                // place.
                if (position == AUTH_MODE_NONE) {
                    authModeString ="OPEN"
                } else if (position == AUTH_MODE_WEP) {
                    authModeString = "WEP"
                } else if ( position == AUTH_MODE_WPAPSK) {
                    authModeString ="WPAPSK"
                } else if (position == AUTH_MODE_WPA2PSK) {
                    authModeString ="WPA2PSK"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }


        })


        encryptionTypeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The same kind of mapping for encryption: position 0 gives NONE, 1 gives AES and
                // 2 gives TKIP. Any other position keeps the previous string.
                if (position == ENCRYPT_TYPE_NONE) {
                    encryptTypeString = "NONE"
                } else if (position == ENCRYPT_TYPE_AES) {
                    encryptTypeString = "AES"
                } else if (position == ENCRYPT_TYPE_TKIP) {
                    encryptTypeString = "TKIP"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }


        })





        ok_button.setOnClickListener(View.OnClickListener {
            // Only a non-empty SSID acts. With an empty field, OK does nothing and the dialog
            // stays open.
            if(ssidEditText.text.toString()!=null && ssidEditText.text.toString()!=""){
                // The typed values go into a new access point, so no scanned entry is changed.
                mSelectedAP = WifiAP()
                mSelectedAP!!.ssid = ssidEditText.text.toString()
                mSelectedAP!!.authMode = authModeString
                mSelectedAP!!.encryptType = encryptTypeString
                mSelectedAP!!.wifipassword = passwordEditText.text.toString()

                LogUtils.d("[WifiSetupFragment4_ScannedListShown][Others] Setting = ", "ssid=${ssidEditText.text}, auth=$authModeString, encrypt=$encryptTypeString")


                // The true flag tells the password fragment that this network was typed in rather
                // than picked from the scan. Navigation happens before the dialog is dismissed.
                setWifiResultToNextFragment(true)
                alertDialog.dismiss()
            }
        })

        cancel_button.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })

        // The dialog is kept in mDialogs, the fragment's list of open dialogs.
        mDialogs.add(alertDialog)
        alertDialog.show()

    }


    /**
     * Picks the password fragment by app type and device XML version, gives it mSelectedAP, the
     * custom flag and this fragment as the previous step, then opens it. _4Secure and _GX get the
     * 4Secure screen. _4Both gets it unless sXML_Version is 6, in which case it gets the 4Door
     * screen. Every other type gets 4Door. Nothing happens when no network is selected.
     */
    private fun setWifiResultToNextFragment(iscustomwifi: Boolean){
        if(mSelectedAP!=null){
            val destinationFragment : CommandFragment
            if (AppType.current == AppType._4Secure||AppType.current == AppType._GX) {
                destinationFragment=
                    WifiSetupFragment5_0_EnterWifiPassword_4Secure.newInstance()
                destinationFragment.setWifiAP(mSelectedAP!!)
                destinationFragment.setCustomWifi(iscustomwifi)
                destinationFragment.setPreviousFragment(this)

            }else if (AppType.current == AppType._4Both) {
                if (GlobalInfo.sXML_Version !=6) {
                    destinationFragment=
                        WifiSetupFragment5_0_EnterWifiPassword_4Secure.newInstance()
                    destinationFragment.setWifiAP(mSelectedAP!!)
                    destinationFragment.setCustomWifi(iscustomwifi)
                    destinationFragment.setPreviousFragment(this)
                }else {
                    destinationFragment= WifiSetupFragment5_0_EnterWifiPassword_4Door.newInstance()
                    destinationFragment.setWifiAP(mSelectedAP!!)
                    destinationFragment.setCustomWifi(iscustomwifi)
                    destinationFragment.setPreviousFragment(this)
                }
            }else {
                destinationFragment= WifiSetupFragment5_0_EnterWifiPassword_4Door.newInstance()
                destinationFragment.setWifiAP(mSelectedAP!!)
                destinationFragment.setCustomWifi(iscustomwifi)
                destinationFragment.setPreviousFragment(this)
            }

            val fm = requireActivity().supportFragmentManager
            val ft = fm.beginTransaction()
            // The loading fragment belongs to the activity's fragment manager, not to this
            // fragment. It is removed here so it does not stay in the container after the
            // replacement.
            ft.remove(mWaitingCursorFragment).commit()

            UIHelper.replaceFragmentWithAnimationNext(
                activity as SingleFragmentActivity,
                destinationFragment,
                "wifi_setup_fragment5_enter_password"
            )
        }
    }
    /*set dots count and selected dot position*/
    private fun setStepDotsCount(stepdots:CircleIndicator){

        // _4Both has one more step than the other types and marks this step as current 2 instead
        // of 1. Version 6 has one step fewer in either case. Example: _4Both with version 5 shows
        // 6 dots with current 2, and any other type with version 6 shows 4 dots with current 1.
        if(AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 6
                stepdots.current = 2
            }else{
                stepdots.count = 5
                stepdots.current = 2
            }
        }else if(GlobalInfo.sXML_Version != 6){
            stepdots.count=5
            stepdots.current=1
        }else{
            stepdots.count=4
            stepdots.current=1
        }

    }
    /**
     * Holds the row views, looked up once for each inflated row. The check icon marks the selected
     * network.
     */
    inner class WifiListRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mWifiAPName: TextView = itemView.findViewById(R.id.wifi_ap_text_view)
        val mClickableRow: View = itemView.findViewById(R.id.clickable_row)
        val mSelectIcon: ImageView = itemView.findViewById(R.id.checked_image_view)
        val mWifiIcon: ImageView = itemView.findViewById(R.id.wifi_icon)
    }

    /**
     * Shows one row per scanned network plus, when the flavor allows it, a trailing Other row. Row
     * clicks keep a single selection through the isSelected flags on the WifiAP objects.
     */
    inner class WifiListAdapter(private val mCommandFragment: CommandFragment) : RecyclerView.Adapter<WifiListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListRowViewHolder {
            return WifiListRowViewHolder(LayoutInflater
                .from(mCommandFragment.activity)
                .inflate(R.layout.wifi_list_row, parent, false))
        }

        override fun onBindViewHolder(holder: WifiListRowViewHolder, position: Int) {

            // The row after the scanned networks lets the user enter a network manually
            if (position==mWifiList.size){
                holder.mWifiAPName.text = getString(R.string.v2_other)
                // The Other row hides both icons and opens the manual dialog instead of selecting
                // anything.
                holder.mWifiIcon.visibility=View.GONE
                holder.mSelectIcon.visibility=View.INVISIBLE
                holder.mClickableRow.setOnClickListener(View.OnClickListener { showWifiSettingDialog() })
            }else{
                val ap = mWifiList[position]
                holder.mWifiIcon.visibility=View.VISIBLE
                holder.mWifiAPName.text = ap.ssid


                // A row's check icon depends only on isSelected, so recycled rows always redraw
                // their own state.
                if (ap.isSelected){
                    holder.mSelectIcon.visibility=View.VISIBLE
                }else{
                    holder.mSelectIcon.visibility=View.INVISIBLE
                }

                holder.mClickableRow.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Single selection: clear every flag, set this one, enable Next, then
                        // redraw all rows so the old check icon disappears.
                        mSelectedAP=ap
                        mNextButton.isEnabled=true
                        for(wifi in mWifiList){ wifi.isSelected = false }
                        mSelectedAP!!.isSelected = true
                        notifyDataSetChanged()
                    }

                })
            }
        }

        override fun getItemCount(): Int {
            val flavor: FlavorBase = FlavorFactory.getFlavorInstance()

            // When isVDPShowOtherSSID_Secom is true, the Other row is left out. Example: with 3
            // scanned networks, false gives 4 rows with Other at position 3, and true gives 3
            // rows.
            return when (flavor.isVDPShowOtherSSID_Secom) {
                true -> {
                    mWifiList.size
                }
                false -> {
                    mWifiList.size+1
                }
            }
        }

    }
}
