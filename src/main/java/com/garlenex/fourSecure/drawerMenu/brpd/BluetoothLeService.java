/*
 * Holds the app's GATT links and turns GATT callbacks into package-limited broadcasts. A client
 * binds through LocalBinder, calls initialize, then connect per MAC; the callback marks the MAC
 * connected, starts service discovery and reports it, after which the client enables notifications
 * on the current link. Each value read or notified is broadcast raw, and for BRPD_NOTIFY the low
 * battery bit is compared with the stored bind and written back only on change. mBluetoothGatt,
 * shared by the callbacks and the public methods, follows the link touched most recently.
 */
package com.garlenex.fourSecure.drawerMenu.brpd;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData;
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that keeps the GATT links to the BRPDs. It broadcasts the link state and the
 * BRPD's notifications inside the app, keeps the "connected" flag of each device MAC in the
 * brpdsharedpreferences file and the low battery flag of the bind in brpd_db.
 *
 * A notification of the BRPD_NOTIFY characteristic carries a flag byte first: FLAG_ALARM when the
 * device's emergency button is pressed, FLAG_LOW_BATTERY while its battery is low.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "climax.4secure";

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_LOW_BATTERY = "com.example.bluetooth.le.ACTION_LOW_BATTERY";
    public final static String ACTION_NORMAL_BATTERY = "com.example.bluetooth.le.ACTION_NORMAL_BATTERY";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_ADDRESS = "com.example.bluetooth.le.EXTRA_ADDRESS";

    /**
     * Bits of the first notification byte; both may be set together, for example 0x03 is an alarm
     * while the battery is low.
     */
    public final static int FLAG_ALARM = 0x01;
    public final static int FLAG_LOW_BATTERY = 0x02;

    private final static String SHARED_PREFERENCES = "brpdsharedpreferences";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One GATT link per device MAC.
     */
    private final HashMap<String, BluetoothGatt> mGatts = new HashMap<>();
    /**
     * The link last connected, discovered or selected; getSupportedGattServices,
     * setCharacteristicNotification and disconnectBRPD act on it.
     */
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.INSTANCE.d(TAG, "[BluetoothLeService] connected to " + address);
                // The newly connected link becomes current before discovery, so
                // getSupportedGattServices and setCharacteristicNotification act on it.
                mBluetoothGatt = gatt;
                setConnected(address, true);
                broadcastUpdate(ACTION_GATT_CONNECTED, address);
                // The result comes through onServicesDiscovered; characteristics can only be used
                // for notifications after that.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.INSTANCE.d(TAG, "[BluetoothLeService] disconnected from " + address);
                setConnected(address, false);
                broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so notifications stay off for that link until its
            // next connection starts discovery again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGatt = gatt;
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataUpdate(gatt.getDevice().getAddress(), characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataUpdate(gatt.getDevice().getAddress(), characteristic);
        }
    };

    private void setConnected(String address, boolean connected) {
        // Keyed by device MAC; apply changes the in-memory value at once and writes to disk in the
        // background.
        getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(address, connected).apply();
    }

    private void broadcastUpdate(String action, String address) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app, which is what lets BackgroundService
        // register its receiver as not exported.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ADDRESS, address);
        sendBroadcast(intent);
    }

    private void dataUpdate(String address, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ADDRESS, address);
        // Every read or changed value is broadcast raw, whatever the characteristic; the battery
        // handling below is for BRPD_NOTIFY only.
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);

        if (data != null && data.length > 0 && SampleGattAttributes.BRPD_NOTIFY.equals(characteristic.getUuid().toString())) {
            // Example: a first byte of 0x02 or 0x03 gives lowB 1, while 0x01 or 0x00 gives 0.
            int lowB = (data[0] & FLAG_LOW_BATTERY) != 0 ? 1 : 0;
            BRPDDatabaseHandler db = new BRPDDatabaseHandler(this);
            // Found by GlobalInfo's sMacID and the device MAC, without a user ID; a device with no
            // bind has no battery flag kept.
            BRPDBindData bind = db.getBindByDeviceMac(GlobalInfo.INSTANCE.getSMacID(), address);
            // Only a change is stored and broadcast: a stored 0 meeting a new 1 writes 1 and sends
            // ACTION_LOW_BATTERY, while repeated 1s send nothing.
            if (bind != null && bind.getLowB() != lowB) {
                bind.setLowB(lowB);
                db.updateBind(bind);
                broadcastUpdate(lowB == 1 ? ACTION_LOW_BATTERY : ACTION_NORMAL_BATTERY, address);
            }
        }
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            // Hands back the service object itself, so this binder serves only clients in the same
            // process.
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last client has gone: release every link.
        close();
        // The superclass returns false, so onRebind is not called for later binds.
        return super.onUnbind(intent);
    }

    /**
     * Gets the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtils.INSTANCE.e(TAG, "[BluetoothLeService] Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The manager is cached, but the adapter is fetched again on each call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtils.INSTANCE.e(TAG, "[BluetoothLeService] Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the device with this MAC, reusing its link when there is one.
     */
    public boolean connect(final String address) {
        // Until initialize succeeds mBluetoothAdapter is null, so each connect is refused.
        if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
            LogUtils.INSTANCE.w(TAG, "[BluetoothLeService] BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt != null) {
            mBluetoothGatt = gatt;
            // Reconnects the kept link; true only means the request was accepted, and the outcome
            // arrives in onConnectionStateChange.
            return gatt.connect();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // autoConnect false asks for a direct connection attempt instead of waiting in the
        // background for the device to appear.
        gatt = device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            return false;
        }
        // Stored so later calls for this MAC reuse the link instead of opening another.
        mGatts.put(address, gatt);
        mBluetoothGatt = gatt;
        return true;
    }

    /**
     * Makes the link to the device with this MAC the current one; false when it has none.
     */
    public boolean selectBRPD(final String address) {
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt == null) {
            return false;
        }
        mBluetoothGatt = gatt;
        return true;
    }

    /**
     * Disconnects and closes the link to the current BRPD.
     */
    public void disconnectBRPD() {
        if (mBluetoothGatt == null) {
            return;
        }
        // Read before close and the null reset, since both the map entry and the preference are
        // keyed by this address.
        String address = mBluetoothGatt.getDevice().getAddress();
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mGatts.remove(address);
        mBluetoothGatt = null;
        // Cleared directly because a closed link reports no further state changes to
        // mGattCallback.
        setConnected(address, false);
    }

    public void close() {
        // Links are closed without a disconnect first, and each device's connected flag is cleared
        // on the way.
        for (BluetoothGatt gatt : mGatts.values()) {
            setConnected(gatt.getDevice().getAddress(), false);
            gatt.close();
        }
        mGatts.clear();
        mBluetoothGatt = null;
    }

    /**
     * Turns notifications of the characteristic on or off, on the device and in its CCC
     * descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.INSTANCE.w(TAG, "[BluetoothLeService] BluetoothAdapter not initialized");
            return;
        }
        // This only enables delivery on the phone side; the CCC descriptor write below makes the
        // device send notifications.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The services of the current link; null before they are discovered.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null only when there is no current link; before discovery getServices gives an empty
        // list, so callers find nothing to iterate.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
}
