/*
 * Shows one Bluetooth-paired BRPD and lets the user reconnect to it, rebind it or forget it. When
 * the view is created, the fragment reads the device MAC, binds BluetoothLeService and registers a
 * broadcast receiver. After the bind, the service connection callback connects to that MAC. GATT
 * broadcasts then update the connect icon and button, and service discovery enables notifications
 * on one characteristic. onResume fills in the name, type and ID, either from GlobalInfo or from
 * DevicesCenter through the bind record in BRPDDatabaseHandler. Forgetting the device removes its
 * bond, disconnects, deletes the bind record and finishes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

/**
 * Screen for one paired BRPD identified by mDeviceMac, with actions to reconnect, rebind and
 * forget it. The MAC comes from the arguments newInstance sets, read when the view is created,
 * because binding the service, the rebind action and onResume all read it.
 */
class UnpairFragment : PollingCommandFragment() {
    /**
     * Name of the preferences file that holds one boolean per device, keyed by the MAC, used as
     * the last known connection state; this class only reads it.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    /**
     * LIST_NAME and LIST_UUID are the keys of the per-service and per-characteristic maps that
     * displayGattServices builds.
     */
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"

    /**
     * Set by the receiver to true on a GATT connect and to false on a disconnect.
     */
    private var mConnected: Boolean = false

    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * One inner list per discovered service, in discovery order, holding that service's
     * characteristics; it is rebuilt on every services-discovered broadcast.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the click handlers
     * dereference it with !!, so they need the service to be bound first.
     */
    var mBluetoothLeService: BluetoothLeService? = null
    /**
     * Empty until newInstance or the fragment arguments set it; it is the key for the preferences,
     * the database lookups and connect.
     */
    var mDeviceMac = ""
    /**
     * Resolved from mDeviceMac in onCreateView; only the forget action uses it.
     */
    private var mDevice: BluetoothDevice? = null

    // Code to manage Service lifecycle.
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The binder must be BluetoothLeService's LocalBinder; any other binder type makes
            // this cast throw ClassCastException.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            mBluetoothLeService!!.initialize()
            // Connects to the device once the service is bound.
            mBluetoothLeService!!.connect(mDeviceMac)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Android calls this only when the connection to the service is lost, not when
            // unbindService is called.
            mBluetoothLeService = null
        }
    }
    private lateinit var mImage: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mTypeTextView: TextView
    private lateinit var mIdTextView: TextView
    private lateinit var mFrogetButton: ImageView
    private lateinit var mRebindButton: ImageView
    private lateinit var mUnBindBlock: View

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    private val mGattUpdateReceiver = object : BroadcastReceiver() {

        // A receiver registered with registerReceiver and no handler runs on the main thread, so
        // it can touch the views directly.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                mConnected = true
                mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                mConnectButton.visibility = View.GONE
                // clearCommandSentDialog is called on both connect and disconnect, which pairs it
                // with the showCommandSentDialog call made after a connect request, whatever the
                // outcome.
                clearCommandSentDialog()
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                mConnected = false
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                mConnectButton.visibility = View.VISIBLE
                clearCommandSentDialog()
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                // Collects the supported services and characteristics and enables
                // notifications on the connection request characteristic.
                displayGattServices(mBluetoothLeService!!.getSupportedGattServices())
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            }
        }
    }
    private lateinit var mConnectIcon: ImageView
    private lateinit var mConnectButton: ImageView

    companion object {
        /**
         * Arguments survive fragment recreation; the mDeviceMac field set in newInstance does not.
         */
        private const val ARG_DEVICE_MAC = "deviceMac"

        /**
         * Sets both the field and the arguments: the field covers use before onCreateView, and the
         * bundle covers a framework rebuild through the no-argument constructor.
         */
        fun newInstance(mac: String): UnpairFragment {
            val fragment = UnpairFragment()
            fragment.mDeviceMac = mac
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_MAC, mac) }
            return fragment
        }
    }

    /**
     * For each service and each of its characteristics, records a name and UUID map and collects
     * the characteristic objects into mGattCharacteristics. For example, two services with 3 and 1
     * characteristics give inner lists of sizes 3 and 1. A null list returns early and leaves the
     * previous mGattCharacteristics in place.
     */
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) return
        var uuid: String? = null
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Reset before the loop so a repeated discovery does not append a second copy of every
        // service.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.uuid.toString()
            currentServiceData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownServiceString))
            currentServiceData.put(LIST_UUID, uuid)
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.uuid.toString()
                currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid, unknownCharaString))
                currentCharaData.put(LIST_UUID, uuid)
                gattCharacteristicGroupData.add(currentCharaData)
                // UUID.toString yields lowercase hex, so this literal must stay lowercase to
                // match. If several services expose this UUID, notifications are enabled on each
                // of them.
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(
                        gattCharacteristic, true)
                }
            }
            mGattCharacteristics.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }
    }

    /**
     * The receiver gets only broadcasts whose action equals one of these four strings exactly, and
     * it branches on the same literals.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments bundle takes precedence; without it, the value set by newInstance is kept.
        mDeviceMac = arguments?.getString(ARG_DEVICE_MAC) ?: mDeviceMac
        val view = inflater.inflate(R.layout.fragment_brpd_unpair, container, false)

        mConnectIcon = view.findViewById(R.id.connect_img)
        mImage = view.findViewById(R.id.icon_image_view)
        mNameTextView = view.findViewById(R.id.name_text_view)
        mTypeTextView = view.findViewById(R.id.area_type_text_view)
        mIdTextView = view.findViewById(R.id.device_id_text_view)
        mFrogetButton = view.findViewById(R.id.forget)
        mRebindButton = view.findViewById(R.id.rebind)
        mUnBindBlock = view.findViewById(R.id.unbind_block)
        mConnectButton = view.findViewById(R.id.btn_connect)
        // Sets the initial icon from the stored flag for this MAC; a missing key defaults to false
        // and shows the disconnected state.
        val shared_pref = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        if (shared_pref != null && shared_pref.getBoolean(mDeviceMac, false)) {
            mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
            mConnectButton.visibility = View.GONE //toggle button for connecting and disconnecting, gone self when connected
        }else{
            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.visibility = View.VISIBLE //toggle button for connecting and disconnecting, show self when disconnected
        }
        mConnectButton.visibility = View.VISIBLE

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // The !! throws if the device has no Bluetooth adapter.
        val mBluetoothAdapter = bluetoothManager.adapter!!
        // The paired device itself, whose bond forgetting it removes.
        mDevice = mBluetoothAdapter.getRemoteDevice(mDeviceMac)
        if (!mBluetoothAdapter.isEnabled) {
            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.visibility = View.VISIBLE //toggle button for connecting and disconnecting, show self when Bluetooth is off
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        }
        mConnectButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Uses the platform AlertDialog, not the support one. The connect request is sent
                // from the dismiss listener, so pressing OK, pressing back or any other dismissal
                // sends it.
                val builder = android.app.AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(context!!.getString(R.string.v2_de_brpd_send_connection_request))
                builder.setPositiveButton(android.R.string.ok, null)
                // Connecting here needs mBluetoothLeService to be bound already, otherwise the !!
                // throws.
                builder.setOnDismissListener { dialog ->
                    mBluetoothLeService!!.connect(mDeviceMac)
                    showCommandSentDialog()
                }
                builder.show()
            }

        })

        // Forgetting the device goes through a confirmation dialog first.
        mFrogetButton.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    showAlertDialog()
                }

            }
        )
        mRebindButton.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Looks up the bind record for the current GlobalInfo.sMacID,
                    // GlobalInfo.sUserID and this MAC to pass its name to BindingActivity; the !!
                    // throws if no record exists.
                    val deviceDb = BRPDDatabaseHandler(context)
                    val bindItem = deviceDb.getBindByMac(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceMac)
                    val intent = Intent(context, BindingActivity::class.java)
                    intent.putExtra(BindingActivity.EXTRA_DEVICE_MAC, mDeviceMac)
                    intent.putExtra(BindingActivity.EXTRA_DEVICE_NAME, bindItem!!.name)
                    startActivity(intent)
                }

            }
        )

        // With BIND_AUTO_CREATE, the service is created if it is not already running.
        val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
        // The service binding and the receiver are set up each time the view is created. The
        // receiver is unregistered and the service unbound in onDestroy.
        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        // Registered on the activity, so broadcasts arrive as long as that registration lasts,
        // whether or not this fragment is visible.
        requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())

        return view
    }

    /**
     * Runs on every resume, so the details and connection state are refreshed after returning from
     * BindingActivity.
     */
    override fun onResume() {
        super.onResume()
        val deviceDb: BRPDDatabaseHandler
        deviceDb = BRPDDatabaseHandler(context)
        //name, device type, ID
        val bindItem = deviceDb.getBindByMac(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceMac)
        // When AppType.current is _GX and the XML version is 10, the user ID is shown as the name,
        // the MAC as the ID, and the unbind block is hidden. Otherwise the device is looked up by
        // the bind record's device_id.
        if((AppType.current == AppType._GX) &&
            (GlobalInfo.sXML_Version == 10)) {    //GX function, true brpd
            var brpdShortName = getString(R.string.v2_de_type_brpd)
            brpdShortName = getString(R.string.v2_de_type_brpd)
            mImage.setImageResource(R.drawable.device_brdp)
            mNameTextView.text = GlobalInfo.sUserID
            mTypeTextView.text = brpdShortName
            mIdTextView.text = mDeviceMac
            mUnBindBlock.visibility = View.GONE
        }else {
            val devicesCenter = DevicesCenter.getInstace();
            var device: Device? = null

            // bindItem!! throws when there is no bind record for this MAC; a null device leaves
            // the views as the layout set them.
            device = devicesCenter.getDeviceBySID(bindItem!!.device_id)

            if (device != null) {
                val iconResId = UIHelper.mapTypeToDeviceIconResourceID(device)
                val name = UIHelper.getDeviceNameOrZone(device)
                val typeString = UIHelper.getAreaTypeString(device)
                val id = device.sid
                mImage.setImageResource(iconResId)
                mNameTextView.text = name
                mTypeTextView.text = typeString
                mIdTextView.text = id
                mUnBindBlock.visibility = View.VISIBLE
            }
        }
        // Reapplies the stored connection flag, the same way onCreateView does.
        val shared_pref = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        if (shared_pref != null && shared_pref.getBoolean(mDeviceMac, false)) {
            mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
            mConnectButton.visibility = View.GONE //toggle button for connecting and disconnecting, gone self when connected
        }else{
            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.visibility = View.VISIBLE //toggle button for connecting and disconnecting, show self when disconnected
        }
    }
    /**
     * Undoes the receiver registration and service binding made in onCreateView on the same
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        requireActivity().unregisterReceiver(mGattUpdateReceiver)
        requireActivity().unbindService(mServiceConnection)
    }

    /**
     * Builds a non-cancelable confirmation dialog: OK forgets the device, and Cancel only
     * dismisses the dialog.
     */
    private fun showAlertDialog() {
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        val dialogBuilder = AlertDialog.Builder(context!!)

        dialogBuilder.setView(dialogView)

        val ok_button = dialogView.findViewById<Button>(R.id.ok_button)
        val cancel_button = dialogView.findViewById<Button>(com.sonisafe.nt.R.id.cancel_button)
        val cancel_ly = dialogView.findViewById<View>(R.id.separator_cancel)
        val textBlock = dialogView.findViewById<View>(R.id.text3_block)
        val warningText = dialogView.findViewById<View>(R.id.text3) as TextView

        textBlock.visibility = View.VISIBLE
        warningText.text = resources.getString(R.string.v2_mg_confirm_remove)
        val title = dialogView.findViewById<View>(R.id.title) as TextView
        val textBlock2 = dialogView.findViewById<View>(R.id.text2_block)
        textBlock2.visibility = View.GONE
        title.visibility = View.GONE
        cancel_button.visibility = View.VISIBLE
        cancel_ly.visibility = View.VISIBLE
        val alertDialog = dialogBuilder.create()
        // With both set to false, only the two buttons close the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(alertDialog)
        ok_button.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // removeBond is reached by reflection. Any failure is logged and skipped, so the
                // disconnect and the database delete still run.
                if (mDevice != null) {
                    try {
                        val removeBondMethod = mDevice!!::class.java.getMethod("removeBond");
                        removeBondMethod.invoke(mDevice);
                    } catch (e: Exception) {
                        Log.e("Removing failed.", e.message);
                    }
                }


                val macID= GlobalInfo.sMacID;
                val userID = GlobalInfo.sUserID;
                val deviceDb = BRPDDatabaseHandler(context);
                // Disconnects, deletes the bind record for this user and MAC, then finishes the
                // host activity, which closes this screen along with the dialog.
                mBluetoothLeService!!.disconnectBRPD();
                deviceDb.deleteBind(macID, userID, mDeviceMac);
                requireActivity().finish()
            }

        })
        cancel_button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel only closes the dialog; the bond and the bind record stay as they are.
                alertDialog.dismiss();
            }

        })
        alertDialog.show()

    }

}
