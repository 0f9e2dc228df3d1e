/*
 * Bridges BluetoothLeService to the stored binds. On creation it first registers for that
 * service's in-app broadcasts, then binds to it, and once the adapter initializes it asks for a
 * connection to every device bound for GlobalInfo.sMacID and sUserID. The broadcasts drive the
 * rest: a lost link to a still-bound device is reconnected, a discovered link gets BRPD_NOTIFY
 * notifications turned on, and an alarm flag in a notification opens BRPDEmergencyActivity. The
 * bound service, held in mBluetoothLeService, is the state every handler shares.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.gcm.BRPDEmergencyActivity
import com.garlenex.fourSecure.helpers.LogUtils

/**
 * Started by MainActivity for the GX app type. Keeps the BRPDs bound to the signed-in user and
 * panel connected through BluetoothLeService, and opens the emergency call screen on a device's
 * alarm.
 */
class BackgroundService : Service() {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; later uses go through
     * ?., so events in those gaps are dropped.
     */
    private var mBluetoothLeService: BluetoothLeService? = null

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()
            // False means no adapter; nothing is connected, and BluetoothLeService.connect refuses
            // later requests too.
            if (mBluetoothLeService!!.initialize()) {
                connectBoundDevices()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    private val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An event without an address is ignored, since every branch acts on one device.
            val address = intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS) ?: return
            when (intent.action) {
                BluetoothLeService.ACTION_GATT_DISCONNECTED -> {
                    // Reconnect while the device is still bound here
                    if (isBound(address)) {
                        mBluetoothLeService?.connect(address)
                    }
                }
                BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED -> {
                    // Another device's link may have become the current one since this was sent
                    if (mBluetoothLeService?.selectBRPD(address) != true) return
                    // Every service is scanned, and each characteristic whose UUID string equals
                    // BRPD_NOTIFY gets notifications enabled on the link just selected.
                    mBluetoothLeService?.getSupportedGattServices()?.forEach { gattService ->
                        gattService.characteristics.forEach {
                            if (it.uuid.toString() == SampleGattAttributes.BRPD_NOTIFY) {
                                mBluetoothLeService?.setCharacteristicNotification(it, true)
                            }
                        }
                    }
                }
                BluetoothLeService.ACTION_DATA_AVAILABLE -> {
                    val data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA)
                    // Bit FLAG_ALARM of the first byte decides: 0x03 and 0x01 gives 1, an alarm,
                    // while 0x02 (low battery only) gives 0 and is ignored. Empty data and unbound
                    // senders are skipped.
                    if (data != null && data.isNotEmpty() && (data[0].toInt() and BluetoothLeService.FLAG_ALARM) != 0 && isBound(address)) {
                        LogUtils.d("climax.4secure", "[BackgroundService] alarm from $address")
                        val emergencyIntent = BRPDEmergencyActivity.newIntent(this@BackgroundService)
                        // Needed because a Service context has no task of its own to start an
                        // activity in.
                        emergencyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(emergencyIntent)
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter()
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
        // From API 33 the receiver is not exported; BluetoothLeService sends with setPackage, so
        // its broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mGattUpdateReceiver, filter)
        }
        // Bound only after the receiver is registered, so broadcasts caused by the connections
        // made in onServiceConnected are not missed.
        bindService(Intent(this, BluetoothLeService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start (a new sign-in) connects the binds of the now signed-in user
        if (mBluetoothLeService != null) {
            connectBoundDevices()
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is not read here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Unbinding lets BluetoothLeService.onUnbind release every link when this is its last
        // client.
        unregisterReceiver(mGattUpdateReceiver)
        unbindService(mServiceConnection)
        super.onDestroy()
    }

    private fun connectBoundDevices() {
        // connect reuses an existing link for a MAC, so running this again does not open a second
        // one.
        val binds = BRPDDatabaseHandler(this).getBindDatas(GlobalInfo.sMacID, GlobalInfo.sUserID)
        for (bind in binds) {
            mBluetoothLeService?.connect(bind.mac)
        }
    }

    private fun isBound(address: String): Boolean {
        // A fresh database lookup per event, so a bind removed meanwhile stops both reconnection
        // and alarms at once.
        return BRPDDatabaseHandler(this).getBindByMac(GlobalInfo.sMacID, GlobalInfo.sUserID, address) != null
    }
}
