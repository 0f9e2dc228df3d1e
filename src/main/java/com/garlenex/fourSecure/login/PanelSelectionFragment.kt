/*
 * Lists the signed-in user's panels in a two-column grid and lets the user log into a panel,
 * rename it or delete it. Each onResume sends a user-info request and a panel-list request. The
 * panel response refills mPanelsInfo, which the adapter shares, and each success replaces
 * GlobalInfo.sToken. Tapping a panel icon calls doLogin, whose response listener copies the login
 * data into GlobalInfo, may store geofencing data, then starts MainActivity as the root of a fresh
 * task. Rename and delete both finish by calling doGetPanelsPanels again, so the grid is always
 * redrawn from a new server listing.
 */
package com.garlenex.fourSecure.login

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.StateListDrawable
import android.net.http.AndroidHttpClient
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Back presses and token expiry both lead off this screen: the back key asks for exit
 * confirmation, while an expired token logs out at once.
 */
class PanelSelectionFragment : CommandFragment(), BackPressedFragment, CommandFragment.TokenExpirationListener {
    private lateinit var mRootView: View
    private lateinit var mLogoutImageView: ImageView
    private lateinit var mPanelRecyclerView: RecyclerView
    private lateinit var mUserHeader: View
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mAddPanelImageView: ImageView

    /**
     * The adapter holds this same list instance, so every refresh clears and refills it in place
     * and then notifies the adapter; being a val, it can never be swapped for a new list the
     * adapter would not see.
     */
    private val mPanelsInfo = ArrayList<PanelInfo>()
    /**
     * Stays null until the first panel response that passes the server check; its nullness is what
     * tells the panel callback whether the RecyclerView still has to be built.
     */
    private var mPanelsAdapter: PanelListAdapter? = null
    companion object {
        fun newInstance() = PanelSelectionFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Registered each time the view is created, so a recreated view still gets onTokenExpired.
        addUniqueTokenExpirationListener(this)
        mRootView = inflater.inflate(R.layout.fragment_panel_selection,
                container, false)

        // Must run before onResume, because the user-info response writes into the header views
        // assigned here.
        initUi()
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        // Both requests go out on every resume, so coming back from UserInfoActivity or from
        // registering a new panel redraws the header and the grid. The two responses may arrive in
        // either order.
        doGetUserInfo()
        doGetPanelsPanels()
    }

    private fun initUi() {
        mUserHeader = mRootView.findViewById(R.id.user_header)
        // mAvatarURL is an empty string until a user-info response has been handled, so an early
        // tap passes an empty avatar_url extra.
        mUserHeader.setOnClickListener{
            val intent = UserInfoActivity.newIntent(context)
            intent.putExtra("avatar_url", mAvatarURL)
            startNewActivity(false, intent)
        }
        mUserAvatarImageView = mRootView.findViewById(R.id.avatar_imageView)
        mNameTextView = mRootView.findViewById(R.id.name_text_view)

        mLogoutImageView = mRootView.findViewById(R.id.logout_image_view)
        // The logout icon and the back key open the same exit-confirmation dialog.
        mLogoutImageView.setOnClickListener {
            UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
        }

        mAddPanelImageView = mRootView.findViewById(R.id.add_panel_image_view)
        // Opens registration with PANEL_SELECTION as the entry and PANEL as the type; the
        // panel-list request in onResume shows any panel added there once this screen resumes.
        mAddPanelImageView.setOnClickListener {
            startNewActivity(false, RegisterUserActivity.newIntent(context,
                    RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION,
                    RegisterUserActivity.RegisterType.PANEL))
        }
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    override fun onBackKeyPressed() {
        UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
    }

    /**
     * Runs once, from the first panel response.
     */
    private fun initPanelRecyclerView() {
        // mPanelRecyclerView is lateinit and is assigned only here, so touching it before the
        // first successful panel response would throw UninitializedPropertyAccessException.
        mPanelRecyclerView = mRootView.findViewById(R.id.panel_list)
        mPanelRecyclerView.setHasFixedSize(true)
        // Two vertical columns, not reversed: panels fill left to right, so three panels take two
        // rows with one cell left empty in the second.
        val gridLayoutManager = GridLayoutManager(context,
                2,
                GridLayoutManager.VERTICAL,
                false)
        mPanelRecyclerView.layoutManager = gridLayoutManager

        // The adapter gets mPanelsInfo itself, not a copy, which is why later responses only need
        // notifyDataSetChanged.
        mPanelsAdapter = PanelListAdapter(mPanelsInfo)
        mPanelRecyclerView.adapter = mPanelsAdapter
    }


    fun doGetPanelsPanels() {
        val command = HomePortalCommands.PANELS_PANELS_GET
        // The request carries the current token, and a successful response supplies the token that
        // the next request will use.
        sendRESTCommand(
                command, GlobalInfo.sToken, JSONObject(),
                object : VolleyResponseListener(this, true) {
                    @Throws(JSONException::class)
                    override fun onResponseExecute(responseJsonObject: JSONObject,
                                                   referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // optString yields an empty string when the key is missing, so a
                            // response without "token" leaves sToken empty.
                            GlobalInfo.sToken = responseJsonObject.optString("token")
                            // getJSONArray throws JSONException instead of returning null when
                            // "data" is missing or is not an array, so in that case the list stays
                            // as it was and the exception leaves onResponseExecute.
                            val panels = responseJsonObject.getJSONArray("data")
                            // An empty "data" array clears the list and sets sOwnPanelsCount to
                            // 0, so the screen matches the server.
                            if (panels != null) {
                                // Clearing first stops repeated resumes from piling up duplicate
                                // entries.
                                mPanelsInfo.clear()
                                for (i in 0 until panels.length()) {
                                    val panel = panels.getJSONObject(i)
                                    // Missing fields become empty strings, so a panel without
                                    // xml_version fails the version filter below and is never
                                    // shown.
                                    val panelInfo =
                                            PanelInfo(panel.optString("mac", ""),
                                                    panel.optString("name", ""),
                                                    panel.optString("xml_version", ""),
                                                    panel.optString("master", ""),
                                                    panel.optString("type", ""))

                                    // only panels with these XML versions are listed
                                    when (panelInfo.xmlVersion) {
                                        "2", "3", "6" -> {
                                            // The match is on exact strings: "6" is added, while
                                            // "4", "" or "6.0" are skipped.
                                            mPanelsInfo.add(panelInfo)
                                        }
                                    }
                                }
                                // Counts only the listed panels. If the server returns five panels
                                // and two have xml_version "4", the count is 3.
                                GlobalInfo.sOwnPanelsCount = mPanelsInfo.size
                                if (mPanelsAdapter != null) {
                                    mPanelsAdapter!!.notifyDataSetChanged()
                                } else {
                                    // The RecyclerView is set up only on the first response.
                                    // Later responses just refresh the existing adapter.
                                    initPanelRecyclerView()
                                }
                            }
                        }
                    }
                },
                object : VolleyErrorListener(this@PanelSelectionFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null)
    }

    private var mAvatarURL : String = ""
    /**
     * Refreshes GlobalInfo.sUserInfo and the header; doGetPanelsPanels does not depend on it.
     */
    private fun doGetUserInfo() {
        val command = HomePortalCommands.USER_INFO

        sendRESTCommand(command, GlobalInfo.sToken,
                JSONObject(),
                object : VolleyResponseListener(this, true) {
                    @Throws(JSONException::class)
                    override fun onResponseExecute(responseJsonObject: JSONObject,
                                                   referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // getJSONObject and getString throw JSONException for a missing key.
                            // sUserInfo is stored before "avatar" is read, so a missing avatar
                            // still updates sUserInfo but leaves mAvatarURL and the header
                            // unchanged.
                            val data = responseJsonObject.getJSONObject("data")
                            // A missing date_format counts as 0.
                            val dateFormat = data.optInt("date_format", 0)
                            GlobalInfo.sUserInfo = UserInfo(data.getString("id"),
                                    data.getString("dealer_id"),
                                    data.getString("mail_address"),
                                    data.getString("mobile_phone"),
                                    data.getString("first_name") + " " + data.getString("last_name"),
                                    dateFormat)

                            mAvatarURL = data.getString("avatar")
                            (referencedFragment as PanelSelectionFragment).updateUserInfoViews(mAvatarURL)
                        }
                    }
                },
                object : VolleyErrorListener(this@PanelSelectionFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null)
    }

    fun updateUserInfoViews(avatarURL: String) {
        // The header text is the mUserID of the UserInfo stored just before this call.
        mNameTextView.text = GlobalInfo.sUserInfo.mUserID

        // Width and height are read when the response arrives, so the avatar is resized to
        // whatever size layout has given the image view by then.
        val convertedSquareWidth = mUserAvatarImageView.width
        val convertedSquareHeight = mUserAvatarImageView.height
        // A blank URL becomes null because Picasso rejects an empty path but shows the placeholder
        // for a null one.
        Picasso.with(context).load(if (avatarURL.isBlank()) null else avatarURL).placeholder(R.drawable.icon_group_no_pic)
                .error(R.drawable.icon_group_no_pic).centerCrop().transform(CircleTransform())
                .resize(convertedSquareWidth, convertedSquareHeight).into(mUserAvatarImageView)
    }

    /**
     * The fields hold the strings from the panel listing. mac identifies the panel in the login,
     * rename and delete requests, master "1" unlocks renaming and changes the delete message, and
     * type picks the icon.
     */
    data class PanelInfo(val mac:String,
                         val name:String,
                         val xmlVersion:String,
                         val master:String,
                         val type:String)
    fun doLogin(panelMac: String) {
        val command: String = HomePortalCommands.PANELS_PANEL_POST

        val requestBody = JSONObject()
        /**
         * The body is {"mac": panelMac}. Results go to the two inner listeners below, not to
         * anonymous objects as in the other requests.
         */
        requestBody.put("mac", panelMac)
        sendRESTCommand(command, GlobalInfo.sToken,
                requestBody,
                AUTH_LOGINResponseListener(this, true),
                AUTH_LOGINErrorListener(this, true, command), true, null)
    }


    /**
     * Turns a successful panel login into app state: it fills GlobalInfo, sets the websocket
     * topic, records the panel MAC for the user, optionally writes geofencing data, then moves to
     * MainActivity.
     */
    private inner class AUTH_LOGINResponseListener(outerClass: CommandFragment,
                                                   showProgressDialog: Boolean) :
            VolleyResponseListener(outerClass, showProgressDialog) {
        private val LEVEL_MANAGER = "0"
        private val LEVEL_NORMAL = "9"
        override fun onResponseExecute(responseJsonObject: JSONObject,
                                       referencedFragment: CommandFragment) {
            // Nothing happens unless the server check passes and the response also has a "token"
            // key.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    && responseJsonObject.has("token")) {
                // The required keys are master, xml_version, id, mac, user_id, ws_topic and
                // fw_version. If one is missing, JSONException jumps to the catch, GlobalInfo
                // fields already written stay written, and no navigation happens.
                try {
                    GlobalInfo.sToken = responseJsonObject.getString("token")
                    val userDataNode = responseJsonObject.getJSONObject("data")
                    val masterNodeValue = userDataNode.getString("master")
                    // Only the exact string "1" makes the user a master; "0" or any other value
                    // gives false.
                    GlobalInfo.sIsMasterUser = masterNodeValue == "1"
                    // Expects xml_version as a decimal integer string such as "6".
                    GlobalInfo.sXML_Version = Integer.valueOf(userDataNode.getString("xml_version"))
                    GlobalInfo.sUserID = userDataNode.getString("id")
                    GlobalInfo.sMacID = userDataNode.getString("mac")
                    // At login the master MAC is set to the MAC of the panel just entered.
                    GlobalInfo.sMasterMacID = GlobalInfo.sMacID
                    GlobalInfo.sId = userDataNode.getString("user_id")
                    if (userDataNode.has("ipcam_view_time")) {
                        GlobalInfo.sIpcamViewTime = userDataNode.getString("ipcam_view_time")
                    }
                    // isNull is true both for a missing key and for JSON null. Only "9" sets the
                    // level to Normal; any other value leaves sSecomUserLevel unchanged.
                    if (!userDataNode.isNull("level")) {
                        val level = userDataNode.getString("level")
                        if (level == LEVEL_NORMAL) {
                            GlobalInfo.sSecomUserLevel = LevelType.Normal
                        }
                    }
                    if (userDataNode.has("temperature_format")) {
                        GlobalInfo.sTempertureFormat = userDataNode.getString("temperature_format")
                    }
                    if (userDataNode.has("weight_format")) {
                        GlobalInfo.sWeightFormat = userDataNode.getString("weight_format")
                    }
                    val topic = userDataNode.getString("ws_topic")
                    // ws_topic is required, and the websocket receiver gets it before MainActivity
                    // starts.
                    WebsocketReceiver.getInstance().setTopic(topic)

                    val sharedPreferencesHelper = SharedPreferencesHelper(context)
                    val userId = GlobalInfo.sUserID
                    val mac = userDataNode.getString("mac")
                    // The MAC is saved under the user ID from this response.
                    sharedPreferencesHelper.putPanelMacByUserID(userId, mac)

                    // Read here and handed to MainActivity.newIntentForLogin at the end.
                    val fwVersion = userDataNode.getString("fw_version")

                    if (userDataNode.has("security")) {
                        GlobalInfo.sSecurity = userDataNode.getString("security")
                    }

                    if (userDataNode.has("pers")) {
                        GlobalInfo.sPers = userDataNode.getString("pers")
                    }

                    if (userDataNode.has("medical")) {
                        GlobalInfo.sMedical = userDataNode.getString("medical")
                    }

                    var method: Int
                    var latitude = 0.0f
                    var longitude = 0.0f
                    var radius = 0.0f
                    var dataReady: Boolean
                    // Geofencing is only processed for flavors that support it. method starts at 1
                    // and changes only when geo_fencing holds a non-empty value.
                    if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
                        method = 1
                        if (userDataNode.has("geo_fencing")) {
                            val enableValue = userDataNode.getString("geo_fencing")
                            if (enableValue.isNotEmpty()) {
                                // An empty geo_fencing keeps 1; otherwise the string must parse as
                                // an integer.
                                method = Integer.parseInt(userDataNode.getString("geo_fencing"))
                            }
                        }
                        // dataReady ends true only when geo_fencing_info exists and longitude,
                        // latitude and radius are all present and non-empty. Each value goes into
                        // GlobalInfo as soon as it parses, so longitude "121.5", latitude "" and
                        // radius "200" store the longitude and radius but leave dataReady false
                        // and skip the database.
                        dataReady = false
                        if (userDataNode.has("geo_fencing_info")) {
                            val userGeoFencingInfo = userDataNode.getJSONObject("geo_fencing_info")
                            dataReady = true
                            if (userGeoFencingInfo.has("longitude")) {
                                val longitudeValue = userGeoFencingInfo.getString("longitude")
                                if (longitudeValue.isNotEmpty()) {
                                    longitude = java.lang.Float.parseFloat(userGeoFencingInfo.getString("longitude"))
                                    GlobalInfo.sGeoFencingLong = longitude
                                } else
                                    dataReady = false
                            } else
                                dataReady = false
                            if (userGeoFencingInfo.has("latitude")) {
                                val latitudeValue = userGeoFencingInfo.getString("latitude")
                                if (latitudeValue.isNotEmpty()) {
                                    latitude = java.lang.Float.parseFloat(userGeoFencingInfo.getString("latitude"))
                                    GlobalInfo.sGeoFencingLat = latitude
                                } else
                                    dataReady = false
                            } else
                                dataReady = false
                            if (userGeoFencingInfo.has("radius")) {
                                val radiusValue = userGeoFencingInfo.getString("radius")
                                if (radiusValue.isNotEmpty()) {
                                    radius = java.lang.Float.parseFloat(userGeoFencingInfo.getString("radius"))
                                    GlobalInfo.sGeoFencingRadius = radius
                                } else
                                    dataReady = false
                            } else
                                dataReady = false
                        }
                        // Out-of-range methods fall back to 1, so "5" or "0" gives 1.
                        when (method) {
                            1, 2, 3 -> {
                                GlobalInfo.sGeofencingMethod = method
                            }
                            else ->
                                GlobalInfo.sGeofencingMethod = 1
                        }

                        GlobalInfo.sGeofencingDataReady = dataReady
                        // When no row exists for the user, one is inserted with the parsed
                        // coordinates, the method, and 0 in its two other numeric fields. After
                        // that, the row's isEnable decides: only 1 enables geofencing and writes
                        // the new method and coordinates back through addGeofencing.
                        if (dataReady) {
                            val geoFencingDatabaseHandler = GeoFencingDatabaseHandler(context)
                            var userDatas = geoFencingDatabaseHandler.getGeoDatasByUserId(GlobalInfo.sUserID)
                            if (userDatas == null) {
                                userDatas = GeoFencingData(GlobalInfo.sUserID, GlobalInfo.sMacID, GlobalInfo.sUserID,
                                        latitude, longitude, radius, 0, GlobalInfo.sGeofencingMethod, 0)
                                geoFencingDatabaseHandler.addGeofencing(userDatas)
                            }

                            GlobalInfo.sEnableGeoFencing = userDatas.isEnable == 1
                            if (GlobalInfo.sEnableGeoFencing) {
                                userDatas.method = GlobalInfo.sGeofencingMethod
                                userDatas.lat = latitude
                                userDatas.`long` = longitude
                                userDatas.radius = radius
                                geoFencingDatabaseHandler.addGeofencing(userDatas)
                            }
                        }
                    }

                    // Replaces the type set when the icon was tapped; a missing type gives an
                    // empty string.
                    GlobalInfo.sPanelType = userDataNode.optString("type", "")

                    val intent = MainActivity.newIntentForLogin(context, fwVersion)
                    // CLEAR_TASK with NEW_TASK finishes every activity in the task, so
                    // MainActivity becomes the root and back from it does not return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startNewActivity(true, intent)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

     /**
      * A NoConnectionError on a flavor that offers LAN scanning shows a switch-to-LAN notice.
      * Otherwise, when the base URL contains "v2", the code and message in the error body are
      * logged.
      */
     inner class AUTH_LOGINErrorListener(outerClass: CommandFragment,
                                               showProgressDialog: Boolean, commandName: String) :
            VolleyErrorListener(outerClass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val accountFragment = referencedFragment as PanelSelectionFragment

            if (volleyError is NoConnectionError && FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                val builder = AlertDialog.Builder(accountFragment.context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_before_login)
                builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                val dialog = builder.create()
                dialog.setCancelable(false)
                // Tracked in mDialogs like the fragment's other dialogs. The dialog is not
                // cancelable, so only OK closes it.
                accountFragment.mDialogs.add(dialog)
                dialog.show()
                // Returning here skips the body parsing below for this case.
                return
            }

            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                if (null != volleyError.networkResponse && null != volleyError.networkResponse.data) {
                    try {
                        // Decoded with the platform default charset, which is UTF-8 on Android.
                        val jsonString = String(volleyError.networkResponse.data)
                        @Suppress("UNCHECKED_CAST")
                        val errorMap = Gson().fromJson(jsonString, Map::class.java) as Map<String, Any?>?
                        errorMap?.apply {
                            if (containsKey("code")) {
                                // Expects code and message both to be JSON strings.
                                val code: String = get("code") as String
                                val message: String = get("message") as String
                                LogUtils.e("climax.4secure", "[PanelSelectionFragment] doLogin(), code = $code, message = $message")
                            }
                        }
                    } catch (error: IllegalStateException) {
                        error.printStackTrace()
                    } catch (error: JsonSyntaxException) {
                        error.printStackTrace()
                        LogUtils.e("climax.4secure", "[PanelSelectionFragment] doLogin(), error = $error")
                    }

                }
            }
        }
    }

    /**
     * An inner class, so it can call the fragment's doLogin, doGetPanelsPanels, getString, context
     * and mDialogs.
     */
    inner class PanelListAdapter(private val items: ArrayList<PanelInfo>) : RecyclerView.Adapter<PanelListAdapter.PanelViewHolder>() {
        /**
         * Compared with the EditText length in UTF-16 chars, so a name of 31 chars is refused.
         */
        private val TEXT_MAXIMUM_LENGTH = 30

        /**
         * Lazy, so the fragment's layoutInflater is first fetched when the first row is created.
         */
        private val mLayoutInflater: LayoutInflater by lazy { layoutInflater }
        private val Z_SERIES_PREFIX: String = "Z"
        inner class PanelViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
            val mPanelIconImageView: ImageView = itemView.findViewById(R.id.panel_icon_image_view)
            val mPanelNameTextView: TextView = itemView.findViewById(R.id.panel_name_text_view)
            val mPanelOptionsBlock: View = itemView.findViewById(R.id.panel_options_block)
        }

        override fun onBindViewHolder(holder: PanelViewHolder, position: Int) {
            val panelInfo = items[position]
            holder.mPanelNameTextView.text = panelInfo.name
            // A new StateListDrawable is built each time a row is bound.
            holder.mPanelIconImageView.setImageDrawable(getDefaultStateDrawables(panelInfo.type))

            holder.mPanelIconImageView.setOnClickListener {
                // Name and type go into GlobalInfo before the login request, so they are set
                // before MainActivity starts; the login response later replaces sPanelType.
                GlobalInfo.sPanelName = panelInfo.name
                GlobalInfo.sPanelType = panelInfo.type
                doLogin(panelInfo.mac)
            }

            holder.mPanelOptionsBlock.setOnClickListener {
                showPanelOptionsDialog(panelInfo)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelViewHolder {
            return PanelViewHolder(mLayoutInflater.inflate(R.layout.login_panel_item, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Exact types "H", "M", "VDP" and "VL" get their own icons. Any other type starting with
         * "Z", such as "Z2", gets the Z icon, and everything else, "" included, gets the gateway
         * icon.
         */
        private fun getDefaultStateDrawables(type:String): StateListDrawable {
            val stateListDrawable = StateListDrawable()

            val pressedResID: Int
            val defaultResID: Int

            // pressedResID holds the "_pressed" image and backs the pressed state below, while
            // defaultResID holds the plain image used for every other state.
            when(type) {
                "H" -> {
                    pressedResID = R.drawable.btn_new_panel_pressed
                    defaultResID = R.drawable.btn_new_panel
                }
                "M" -> {
                    pressedResID = R.drawable.btn_new_panel_m_pressed
                    defaultResID = R.drawable.btn_new_panel_m
                }
                "VDP" -> {
                    pressedResID = R.drawable.btn_new_vdp_pressed
                    defaultResID = R.drawable.btn_new_vdp
                }
                "VL" -> {
                    pressedResID = R.drawable.btn_new_vl_pressed
                    defaultResID = R.drawable.btn_new_vl
                }
                else -> {
                    if (type.startsWith(Z_SERIES_PREFIX)) {
                        pressedResID = R.drawable.btn_new_z_1_pressed
                        defaultResID = R.drawable.btn_new_z_1
                    } else {
                        pressedResID = R.drawable.btn_security_gateway_pressed
                        defaultResID = R.drawable.btn_security_gateway
                    }
                }
            }

            // Order matters: a StateListDrawable uses the first state set that matches, and the
            // empty set matches everything, so adding it first would hide the pressed image.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed),
                    ContextCompat.getDrawable(context, pressedResID))
            stateListDrawable.addState(intArrayOf(),
                    ContextCompat.getDrawable(context, defaultResID))

            return stateListDrawable
        }

        fun showPanelOptionsDialog(panelInfo: PanelInfo) {
            val optionList = ArrayList<String>()
            // Rename is offered only when master is "1"; delete is always offered.
            if (panelInfo.master == "1") {
                optionList.add(getString(R.string.v2_rename))

            }
            optionList.add(getString(R.string.v2_delete))

            val builder = AlertDialog.Builder(context)

            val titleView = mLayoutInflater.inflate(R.layout.dialog_panel_options_title, null, false)
            val alertTitle = titleView.findViewById<TextView>(R.id.alertTitle)
            alertTitle.text = panelInfo.name
            builder.setCustomTitle(titleView)

            builder.setItems(optionList.toTypedArray()) {
                dialog, which ->
                dialog.dismiss()
                // Dispatch is by label because positions shift: with rename, delete is at index 1;
                // without it, delete is at index 0.
                val selectedOpCode = optionList[which]
                when (selectedOpCode) {
                    getString(R.string.v2_rename) -> showEditPanelNameDialog(panelInfo)
                    getString(R.string.v2_delete) -> showDeleteConfirmDialog(panelInfo)
                }
            }

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs.add(dialog)
            dialog.show()
        }

        fun showEditPanelNameDialog(panelInfo: PanelInfo) {
            val editPanelDialogView = mLayoutInflater.inflate(R.layout.dialog_edit_panel_name, null,
                    false)

            val builder = AlertDialog.Builder(context)
            builder.setView(editPanelDialogView)
            builder.setPositiveButton(R.string.v2_submit, null) // null here, cause we'll override the onClickListener later
            builder.setNegativeButton(R.string.v2_cancel) { dialog, _ ->
                dialog.dismiss()
            }

            val dialog = builder.create()


            // The positive button exists only once the dialog is shown. Replacing its listener
            // keeps the dialog open on a too-long name, whereas the default click would close it.
            dialog.setOnShowListener {
                val panelNameEditText = editPanelDialogView.findViewById<EditText>(R.id.panel_name_edit_text)
                panelNameEditText.setText(panelInfo.name)
                panelNameEditText.requestFocus()
                UIHelper.showSoftKeyboard(requireActivity(), panelNameEditText)

                val positiveButton = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setOnClickListener {
                    // For example, a 31-char name shows the limit toast and the dialog stays open;
                    // 30 chars or fewer is submitted.
                    if (panelNameEditText.text.length > TEXT_MAXIMUM_LENGTH) {
                        UIHelper.showToast(getString(R.string.v2_mg_max_limit_length))
                    } else {
                        dialog.dismiss()

                        doPutPanelsPanelNames(panelInfo.mac, panelNameEditText.text.toString())
                    }
                }
            }

            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs.add(dialog)
            dialog.show()
        }


        fun doPutPanelsPanelNames(panelMac: String,
                                  panelName: String) {
            val command = HomePortalCommands.PANELS_PANEL_NAMES_PUT

            val requestBody = JSONObject()
            try {
                // The body is keyed by the MAC itself, as {"<mac>": "<new name>"}, not by a "mac"
                // key.
                requestBody.put(panelMac, panelName)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            sendRESTCommand(command, GlobalInfo.sToken,
                    requestBody,
                    object : VolleyResponseListener(this@PanelSelectionFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject,
                                referencedFragment: CommandFragment) {
                            // Every response that reaches this listener sets sPanelName to the new
                            // name and reloads the list; the body is not checked.
                            GlobalInfo.sPanelName = panelName
                            doGetPanelsPanels()
                        }
                    },
                    object : VolleyErrorListener(this@PanelSelectionFragment, true, command) {
                        override fun onErrorExecute(volleyError: VolleyError,
                                referencedFragment: CommandFragment) {
                        }
                    },
                    true, null)
        }

        fun showDeleteConfirmDialog(panelInfo: PanelInfo) {
            val builder = AlertDialog.Builder(context)

            // The last-panel warning wins over the master warning, so a sole panel with master "1"
            // gets the all-bindings text. The panel name is then added on its own line.
            val contentMessage =
                    if (mPanelsAdapter!!.itemCount == 1) {
                        getString(R.string.v2_mg_confirm_all_panel_binding_delete) +
                                "\n\n" + getString(R.string.v2_mg_confirm_delete)
                    } else if (panelInfo.master == "1") {
                        getString(R.string.v2_mg_confirm_master_account_delete) +
                                "\n\n" + getString(R.string.v2_mg_confirm_delete)
                    } else {
                        getString(R.string.v2_mg_confirm_delete)
                    }

            builder.setMessage(contentMessage +
                    "\n" + getString(R.string.v2_panel) + ": " + panelInfo.name)

            builder.setPositiveButton(R.string.v2_delete) { _, _ ->
                doDeletePanelsPanels(panelInfo)
            }

            builder.setNegativeButton(R.string.v2_cancel) { dialog, _ ->
                dialog.dismiss()
            }

            val dialog = builder.create()
            // Neither back nor an outside touch closes this dialog; only its buttons do.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            mDialogs.add(dialog)
            dialog.show()
        }

        /**
         * Builds its own Volley queue on an AndroidHttpClient stack instead of using
         * sendRESTCommand. The queue and client serve this one DELETE and are shut down in
         * whichever callback runs.
         */
        fun doDeletePanelsPanels(panelInfo: PanelInfo) {
            var userAgent: String?
            var packageName: String?
            var info: PackageInfo?
            userAgent = "volley/0"

            try {
                packageName = context!!.packageName
                info = context!!.packageManager.getPackageInfo(packageName, 0)
                // A successful lookup gives "<package name>/<versionCode>"; otherwise the
                // "volley/0" set above stays.
                userAgent = packageName + "/" + info!!.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // any user agent will do, so the default one is kept
            }

            val aHttpClient = AndroidHttpClient.newInstance(userAgent)
            val ownHttpClientStack = OwnHttpClientStack(aHttpClient)
            val queue = Volley.newRequestQueue(context, ownHttpClientStack)
            // The URL is commandPrefix followed by the delete command path.
            val wsCommand = HomePortalCommands.commandPrefix + HomePortalCommands.PANELS_PANELS_DELETE

            val requestBody = JSONObject()
            val macsArray = JSONArray()
            macsArray.put(panelInfo.mac)
            // The body is {"mac": [mac]}, an array holding one MAC.
            requestBody.put("mac", macsArray)


            val jsonObjectRequest = object: JsonObjectRequest(Request.Method.DELETE, wsCommand, requestBody, Response.Listener<JSONObject>{
                response ->
                clearCommandSentDialog()
                // Stopping the queue and closing the client here and in the error callback
                // releases them after the single request.
                queue.stop()
                aHttpClient.close()
                // Only a response that passes the server check reloads the list.
                if (checkCommandResponseAndShowServerErrorToast(response)) {
                    doGetPanelsPanels()
                }
            }, Response.ErrorListener {error ->
                clearCommandSentDialog()
                queue.stop()
                aHttpClient.close()
                if (error != null) {
                    val errorResponse = ErrorHandler.getErrorResponse(error)
                    // An error code of "010" logs the user out; any other error only closes the
                    // progress dialog.
                    if (errorResponse != null && errorResponse.code == "010") {
                        UIHelper.logout(activity as SingleFragmentActivity, null)
                    }
                }
            }) {
                // The only header is the token, read from GlobalInfo when Volley asks for headers.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["token"] = GlobalInfo.sToken
                    return headers
                }
            }

            // Shown before the request is queued, so the clearCommandSentDialog call in either
            // callback always comes after it.
            showCommandSentDialog()
            queue.add(jsonObjectRequest)
        }
    }
}
