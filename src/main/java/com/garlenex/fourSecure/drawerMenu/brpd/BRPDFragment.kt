/*
 * Lists nearby Bluetooth LE devices whose advertised names start with "BRPD-", lets the user bond
 * one, and stores the bonded device as a binding for the current GlobalInfo.sMacID and sUserID in
 * BRPDDatabaseHandler. onCreateView wires two lists (stored bindings and scan results) and checks
 * BLE support, location permission, GPS and Bluetooth state. A tap on the scan icon runs a timed
 * scan that feeds leScanCallback. A bonded device triggers mBondBroadcastReceiver, which binds
 * BluetoothLeService and registers mGattUpdateReceiver. On a GATT connection, a dialog leads to
 * storing the binding. mScanning, mBlueDevice and mServiceBound are shared across these callbacks,
 * and onDestroy releases whatever was registered.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType

/**
 * Hosts the BRPD pairing screen on top of PollingCommandFragment. All scanner, receiver and
 * service callbacks write to the fields below, and they run on the main thread or are moved onto
 * it.
 */
class BRPDFragment : PollingCommandFragment()  {
    private var mNotifyCharacteristic: BluetoothGattCharacteristic?=null
    private lateinit var  mPairBlock :View
    private lateinit var  mScanBlock :View
    private  lateinit  var mPairAdapter: pairDeviceListAdapter
    private lateinit var mScanAdapter: leDeviceListAdapter
    private  lateinit  var mPairRecycler: RecyclerView
    private  lateinit  var mScanRecycler: RecyclerView
    private  lateinit  var mScanIcon: ImageView
    private  lateinit  var mScanIndicator: ProgressBar
    /**
     * This is a var because updatePairedList replaces it with a fresh database result.
     * leScanCallback reads the current list to skip MACs that are already bound.
     */
    private var mPairDevices = ArrayList<BRPDBindData>()
    /**
     * The same list instance is handed to mScanAdapter. It is only cleared or appended in place,
     * so the adapter keeps seeing this object.
     */
    private val mScanDevices = ArrayList<BluetoothDevice>()
    /**
     * Request code passed to startActivityForResult for the system prompt that enables Bluetooth.
     */
    private val REQUEST_ENABLE_BT = 1
    private var mBluetoothAdapter:  BluetoothAdapter?=null
    /**
     * True from startScan until the timeout, stopScan, bond or a bonded broadcast clears it.
     * scanLeDevice returns early while it is set, so two scans never overlap.
     */
    private var mScanning = false
    /**
     * Created in onCreateView on the main thread, which means scanLeDevice must not run before the
     * view exists. It carries only the scan timeout.
     */
    private var mHandler: Handler?= null
    /**
     * Timeout in milliseconds after which a running scan is stopped.
     */
    private val SCAN_PERIOD: Long = 15000       // 15sec
    private var btScanner: BluetoothLeScanner? = null
    /**
     * The fine-location request in onCreateView is sent with this code.
     */
    private val PERMISSION_REQUEST_COARSE_LOCATION: Int = 1
    private val PERMISSIONS_REQUEST_LOCATION: Int = 2
    private val PERMISSION_REQUEST_CALL_PHONE: Int = 3
    /**
     * Set by mServiceConnection once the service is bound, and null before that or after a
     * disconnect.
     */
    private var mBluetoothLeService: BluetoothLeService?=null
    /**
     * Rebuilt by displayGattServices with one inner list per discovered service, in the order the
     * services were reported.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Keys of the per-service and per-characteristic maps built in displayGattServices.
     */
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"
    /**
     * Follows the connected and disconnected broadcasts handled in mGattUpdateReceiver.
     */
    private var mConnected = false
    /**
     * Preference file name and key. The flag becomes true only after the user accepts the
     * remember-login dialog.
     */
    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val SAVEUSERINFO = "save_user_id"


    companion object {
        /**
         * Returns a new fragment with no arguments; all setup happens in onCreateView.
         */
        fun newInstance(): BRPDFragment {
            return BRPDFragment()
        }
    }

    /**
     * Builds the lists first, then runs the environment checks. The location, GPS and login
     * dialogs can all be shown in one pass, because each check runs regardless of the ones before
     * it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_brpd_setting, container, false)
        mScanIcon =view.findViewById(R.id.scan_icon)
        mPairBlock=view.findViewById(R.id.paired_block)
        mScanBlock=view.findViewById(R.id.scan_block)
        // Each adapter gets the backing list and this fragment, which it forwards to its row
        // delegate.
        mPairAdapter = pairDeviceListAdapter(mPairDevices, this)
        mScanAdapter = leDeviceListAdapter(mScanDevices, this)
        mPairRecycler = view.findViewById(R.id.paired_recycler_view)
        mScanRecycler = view.findViewById(R.id.scan_recycler_view)
        mPairRecycler.setLayoutManager(LinearLayoutManager(getActivity()))
        mScanRecycler.setLayoutManager(LinearLayoutManager(getActivity()))
        mPairRecycler.setAdapter(mPairAdapter)
        mScanRecycler.setAdapter(mScanAdapter)
        // A tap while a scan is running is ignored by scanLeDevice.
        mScanIcon.setOnClickListener {
            scanLeDevice(true)
        }
        mScanIndicator = view.findViewById(R.id.scan_indicator)
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = android.view.View.GONE
        mHandler = Handler()

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(requireActivity(), R.string.v2_ble_not_supported, Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        }
        // On Allow, fine location is requested. On Deny, the host activity is finished.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val builder =
                AlertDialog.Builder(getContext())
            builder.setMessage(getString(R.string.app_name) +" " +getString(R.string.v2_mg_bt_turn_on_request_android))
            builder.setPositiveButton(getString(R.string.v2_allow),object: DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface?, p1: Int) {
                   requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_COARSE_LOCATION
                    )
                }
            })
            builder.setNegativeButton(getString(R.string.v2_deny), object : DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    requireActivity().finish()
                }
            })
            builder.show()
        }
        // Phone permission is requested directly with no explanation dialog, so this request can
        // be issued right after the location dialog appears.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CALL_PHONE),
                PERMISSION_REQUEST_CALL_PHONE
            )
        }

        // location service
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var GpsStatus: Boolean = false
        try {
            GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        catch(ex: Exception) {
            ex.printStackTrace()
        }
        // Allow opens the system location settings. Deny finishes the host activity.
        if(!GpsStatus) {
            val builder =
                AlertDialog.Builder(getContext())
            builder.setMessage(getString(R.string.app_name) +" " +getString(R.string.v2_mg_location_turn_on_request_android))
            builder.setPositiveButton(getString(R.string.v2_allow), object : DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    requireContext().startActivity(intent)
                }
            })
            builder.setNegativeButton(getString(R.string.v2_deny), object : DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    requireActivity().finish()
                }
            })
            builder.show()
        }

        // Get a reference to BluetoothAdapter through BluetoothManager.
        val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.getAdapter()

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.v2_error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        } else if (!mBluetoothAdapter!!.isEnabled()) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
        // This can be null while Bluetooth is off, so scanLeDevice fetches it again before
        // scanning.
        btScanner = mBluetoothAdapter?.getBluetoothLeScanner()
        // Registered on the activity for the fragment's whole life and released in onDestroy. It
        // reports bond changes for every device, not only those started here.
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        requireActivity().registerReceiver(mBondBroadcastReceiver, filter)

        //---- Saved Login Data ----

        val db = BRPDDatabaseHandler(getContext())
        // The dialog appears only when no bindings exist for the current panel and user and the
        // flag is still false. The dialog has no negative button, so dismissing it leaves the flag
        // false and it appears again next time.
        val items = db.getBindDatas(GlobalInfo.sMacID, GlobalInfo.sUserID)
        if(items.size <= 0) {
            val sharedPreferences =  requireActivity().getSharedPreferences(SHARED_PREFERENCES,0)
            val isUserInfoSaved = sharedPreferences?.getBoolean(SAVEUSERINFO, false) ?: false
            if(!isUserInfoSaved) {
                val builder =
                    AlertDialog.Builder(getContext())
                builder.setMessage(getString(R.string.v2_mg_login_info_remembered))
                builder.setPositiveButton(getString(R.string.v2_allow),object: DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // Hitting OK saves the user info.
                        val sharedPreferences =  requireActivity().getSharedPreferences(SHARED_PREFERENCES,0) // 0 : private
                        val editor = sharedPreferences?.edit()
                        editor?.putBoolean(SAVEUSERINFO, true)
                        editor?.apply()
                    }
                })
                builder.show()
            }
        }

        return view
    }

    /**
     * Reloads bindings every time the fragment resumes, including on return from BindingActivity,
     * so a device bound there appears without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        updatePairedList()
    }
    /**
     * Empties the shared scan list in place, so devices must be rediscovered by the next scan.
     */
    override fun onPause() {
        mScanDevices.clear()
        super.onPause()
    }

    /**
     * Replaces mPairDevices with the database rows and passes the new reference to the adapter.
     * For example, two stored rows make the block visible with two entries. Zero rows only hide
     * the block, leaving the adapter on its previous list. The scan callback then filters against
     * the new list.
     */
    fun updatePairedList() {
        val db = BRPDDatabaseHandler(getContext())
        mPairDevices =  db.getBindDatas(GlobalInfo.sMacID, GlobalInfo.sUserID)
        if(mPairDevices.size<=0){
            mPairBlock.visibility = View.GONE
        }
        else {
            mPairBlock.visibility = View.VISIBLE
            mPairAdapter.setData( mPairDevices)
            mPairAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Resets the flag and the icons only. The scanner and any pending timeout are left untouched.
     */
    fun stopScan() {
        mScanning=false
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = android.view.View.GONE
    }

    /**
     * With enable true, returns early if a scan is running or Bluetooth is off. Otherwise it posts
     * a stop after SCAN_PERIOD, clears the result list and starts scanning. With enable false, it
     * stops the scanner at once. Either way the icon and progress bar swap to match.
     */
    private fun scanLeDevice(enable: Boolean) {

        when (enable) {
            true -> {
                // Stops scanning after a pre-defined scan period.
                if (mScanning){
                    return
                }
                // Relies on onCreateView having found an adapter; without one, the activity was
                // already finished.
                if(!mBluetoothAdapter!!.isEnabled())
                    return
                if(btScanner == null)
                    btScanner = mBluetoothAdapter!!.getBluetoothLeScanner()
                // Drops any earlier timeout, so a stale stop from a previous scan cannot cut this
                // one short.
                mHandler!!.removeCallbacksAndMessages(null)
                mHandler!!.postDelayed({
                    mScanning = false
                    btScanner!!.stopScan(leScanCallback)
                    mScanIcon.visibility = View.VISIBLE
                    mScanIndicator.visibility = android.view.View.GONE
                }, SCAN_PERIOD)
                mScanning = true
                // The list is cleared before startScan, so no new result lands among old entries.
                initScanDeviceList()
                btScanner!!.startScan(leScanCallback)
                mScanIcon.visibility = android.view.View.GONE
                mScanIndicator.visibility = View.VISIBLE
            }
            else -> {
                mScanning = false
                btScanner?.stopScan(leScanCallback)
                mScanIcon.visibility = View.VISIBLE
                mScanIndicator.visibility = android.view.View.GONE
            }
        }
    }

    fun initScanDeviceList() {
        mScanDevices.clear()
        mScanAdapter.setData( mScanDevices)
        mScanAdapter.notifyDataSetChanged()
    }

    /**
     * Each result is moved to the UI thread because it touches the lists and the adapter there.
     * Results that arrive after the fragment is detached are dropped.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val activity = getActivity() ?: return
            activity.runOnUiThread {
                if(result.getDevice()!=null) {
                    val name = result.getDevice().name
                    // Only named devices whose name begins with "BRPD-" are considered.
                    if( (name != null) && (name.length!=0) && name.startsWith("BRPD-")) {
                        val mac = result.getDevice().address
                        // Only list devices that are neither paired nor already listed.
                        var bAdd = true
                        // A device is skipped if its MAC matches a stored binding or an entry
                        // already listed. With bindings holding MAC A, a "BRPD-" device at A is
                        // skipped. An unbound MAC B is added on its first advertisement, and B's
                        // later advertisements are skipped. An empty list gives the range 0..-1,
                        // so the loop body never runs.
                        for(i in 0..mPairDevices.size-1) {
                            val pairedDevice = mPairDevices[i]
                            if(pairedDevice.mac==mac) {
                                bAdd = false;
                                break
                            }
                        }
                        if(bAdd) {
                            for(i in 0..mScanDevices.size-1) {
                                val scannedDevice = mScanDevices[i]
                                if(scannedDevice.address==mac) {
                                    bAdd = false;
                                    break
                                }
                            }
                        }
                        if(bAdd) {
                            mScanDevices.add(result.getDevice())
                            mScanAdapter.setData( mScanDevices)
                            mScanAdapter.notifyDataSetChanged()
                        }
                    }
                }

            }
        }
        // The flag and icons are not reset here; the timeout posted by scanLeDevice still restores
        // them.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
        }
        // Entries reach the list only through onScanResult; batch results are handed to the base
        // class.
        override fun onBatchScanResults(results: List<ScanResult?>?) {
            super.onBatchScanResults(results)
        }
    }

    /**
     * Row creation and binding are passed to pairDeviceListAdapterDelegate, which also receives
     * this adapter. setData only swaps the reference, so callers follow it with
     * notifyDataSetChanged.
     */
    private class pairDeviceListAdapter(private var mDevices: ArrayList<BRPDBindData>, private var mFragment: BRPDFragment) : RecyclerView.Adapter<pairDeviceListRowViewHolder>() {

        private val mDelegate: pairDeviceListAdapterDelegate = pairDeviceListAdapterDelegate(mFragment, this)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): pairDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }
        override fun onBindViewHolder(holder: pairDeviceListRowViewHolder, position: Int) {
            mDelegate.onBindViewHolder(holder, mDevices[position])
        }
        override fun getItemCount() = mDevices.size
        fun setData( devices: ArrayList<BRPDBindData>) {
            mDevices = devices
        }
    }

    /**
     * Same shape as the paired adapter, but for scanned BluetoothDevice entries and
     * LeDeviceListAdapterDelegate.
     */
    class leDeviceListAdapter(private var mDevices: ArrayList<BluetoothDevice>, private var mFragment: BRPDFragment) : RecyclerView.Adapter<LeDeviceListRowViewHolder>() {

        private val mDelegate: LeDeviceListAdapterDelegate = LeDeviceListAdapterDelegate(mFragment, this)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }
        override fun onBindViewHolder(holder: LeDeviceListRowViewHolder, position: Int) {
            mDelegate.onBindViewHolder(holder, mDevices[position])
        }
        override fun getItemCount() = mDevices.size
        fun setData( devices: ArrayList<BluetoothDevice>) {
            mDevices = devices
        }
    }

    /**
     * Gets the service through its LocalBinder and connects to mBlueDevice once initialize
     * succeeds. The bond receiver sets mBlueDevice before binding, which this callback relies on.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            componentName: ComponentName,
            service: IBinder
        ) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            if (mBluetoothLeService!!.initialize()) {
                // Automatically connects to the device upon successful start-up initialization.
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
        }
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    /**
     * Registered only after the first bonded broadcast. On connect, it looks up a binding for the
     * current panel, user and device MAC, and shows the pairing dialog only when none exists. On
     * services discovered, it hands the list to displayGattServices. On disconnect, it clears
     * mConnected. Data broadcasts are accepted but not acted on.
     */
    private val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                mConnected = true
                val macID = GlobalInfo.sMacID
                val userID = GlobalInfo.sUserID
                val db = BRPDDatabaseHandler(context)
                val bindData: BRPDBindData? = db.getBindByMac(macID, userID ,mBlueDevice!!.address)
                if(bindData == null) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(context.getString(R.string.v2_mg_bt_pairing_successful_title))
                    builder.setMessage(context.getString(R.string.v2_mg_bt_brpd_zone_binding))
                    builder.setPositiveButton(android.R.string.ok, null)
                    // Binding starts once the dialog is dismissed: GX panels with XML version 10 store
                    // the device directly, all others go through BindingActivity.
                    builder.setOnDismissListener(object : DialogInterface.OnDismissListener{
                        override fun onDismiss(dialog: DialogInterface?) {
                            if(AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
                                db.addBind( BRPDBindData(macID, userID, mBlueDevice!!.address, mBlueDevice!!.name, "0", 0) ) // gx2 zone_sq: 0 - invalid
                                // Refreshing here shows the new binding and keeps the device out
                                // of later scan results.
                                updatePairedList()
                            }
                            else {
                                // The paired list picks up whatever BindingActivity stores when
                                // onResume runs on return.
                                val intent = Intent(context, BindingActivity::class.java)
                                intent.putExtra(BindingActivity.EXTRA_DEVICE_MAC, mBlueDevice!!.address)
                                intent.putExtra(BindingActivity.EXTRA_DEVICE_NAME, mBlueDevice!!.name)
                                startActivity(intent)
                            }
                        }
                    })
                    builder.show()
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                mConnected = false
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                // Show all the supported services and characteristics on the user interface.
                displayGattServices(mBluetoothLeService!!.getSupportedGattServices())
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            }
        }
    }
    /**
     * Returns at once on null. For each service and each of its characteristics, it records a
     * display name from SampleGattAttributes.lookup (falling back to the unknown strings) plus the
     * UUID, and rebuilds mGattCharacteristics. For example, two services with three and one
     * characteristics give inner lists of sizes 3 and 1.
     */
    internal fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) return
        var uuid: String? = null
        val unknownServiceString: String = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString: String = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.getUuid().toString()
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics: List<BluetoothGattCharacteristic> =
                    gattService.getCharacteristics()
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.getUuid().toString()
                currentCharaData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownCharaString)
                currentCharaData[LIST_UUID] = uuid
                gattCharacteristicGroupData.add(currentCharaData)
                //for enable Notify
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }
            }
            mGattCharacteristics.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }

    }

    /**
     * These four action strings must match those compared in mGattUpdateReceiver, or the
     * broadcasts never arrive.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }

    /**
     * Holds the device from the latest bond-state broadcast. Any device's bond change overwrites
     * it, and the service connection and GATT receiver read it later.
     */
    private var mBlueDevice: BluetoothDevice? =null
    /**
     * True once the service is bound and the GATT receiver registered. It prevents registering
     * twice and tells onDestroy what to release.
     */
    private var mServiceBound = false
    /**
     * On a bonded device, stops a running scan. The first time, it binds the service and lets
     * onServiceConnected connect. Later, it connects directly if the service is ready. Bonding and
     * unbonded states are only logged.
     */
    val mBondBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                mBlueDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_BONDED) {
                    Log.d("BRPDFragment", "BluetoothDevice.BOND_BONDED")
                    if(mBlueDevice==null)
                        return;

                    if(mScanning) {
                        btScanner!!.stopScan(leScanCallback)
                        mScanning = false;
                    }

                    //use BluetoothLeService.java to get change
                    val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                    if (!mServiceBound) {
                        // BIND_AUTO_CREATE starts the service if needed; the connect call then
                        // happens in mServiceConnection.
                        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                        // This runs on the first BOND_BONDED broadcast.
                        requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter() )
                        mServiceBound = true
                    } else if (mBluetoothLeService != null && mBluetoothLeService!!.initialize()) {
                        mBluetoothLeService!!.connect(mBlueDevice!!.address)
                    }

                }
                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_BONDING) {
                    Log.d("BRPDFragment", "BluetoothDevice.BOND_BONDING")
                }
                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_NONE) {
                    Log.d("BRPDFragment", "BluetoothDevice.BOND_NONE")
                }
            }
        }
    }

    /**
     * Bonding starts immediately, and the scanner is stopped 500 ms later on a fresh Handler. The
     * outcome arrives through mBondBroadcastReceiver. This requires btScanner to be non-null.
     */
    fun bond(device: BluetoothDevice) {
        var handler = Handler()
        handler.postDelayed({
            btScanner!!.stopScan(leScanCallback)
            mScanning = false;
        }, 500)
        device.createBond()
    }

    /**
     * The bond receiver is always unregistered because onCreateView registered it. The GATT
     * receiver and the service are released only if mServiceBound shows they were set up.
     */
    override fun onDestroy() {
        super.onDestroy()
        requireActivity().unregisterReceiver(mBondBroadcastReceiver)
        if (mServiceBound) {
            requireActivity().unregisterReceiver(mGattUpdateReceiver)
            requireActivity().unbindService(mServiceConnection)
            mServiceBound = false
        }
    }
}
