/*
 * Shows one IP camera device's detail screen by hosting a single IPCamP2PDeviceDetailFragment,
 * either as a normal detail view or for an incoming call. Callers build the launch Intent with one
 * of the two static factories. onCreate reads its extras into fields, which createFragment then
 * copies onto the new fragment. The activity keeps only a weak reference to that fragment and
 * routes the first Back press to it instead of finishing itself. It also lets itself show over the
 * lock screen and registers a receiver for wired and Bluetooth headset changes from onCreate until
 * onDestroy.
 */
package com.garlenex.fourSecure.camTab;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.lang.ref.WeakReference;

public class IPCamDeviceDetailActivity extends SingleFragmentActivity
{
    private String mDeviceArea;
    private String mDeviceZone;
    private String mVDPMac;
    private boolean mIsIncomingCall;
    private boolean mIsForceLogin;
    /**
     * Weak so the activity does not keep the fragment alive; onKeyDown checks for a cleared or
     * detached fragment before using it.
     */
    private WeakReference<CommandFragment> mFragmentWeakReference;
    private HeadphoneReceiver mHeadphoneReceiver;

    public IPCamDeviceDetailActivity()
    {
        mIsIncomingCall = false;
        mIsForceLogin = false;
        mDeviceArea = null;
        mDeviceZone = null;
        mVDPMac = null;
    }

    @Override
    protected Fragment createFragment()
    {
        IPCamP2PDeviceDetailFragment fragment = IPCamP2PDeviceDetailFragment.newInstance();
        fragment.mDeviceArea = mDeviceArea;
        fragment.mDeviceZone = mDeviceZone;
        fragment.mVDPMac = mVDPMac;
        fragment.mIsIncomingCall = mIsIncomingCall;
        fragment.mIsForceLogin = mIsForceLogin;
        mFragmentWeakReference = new WeakReference<>(fragment);
        return fragment;
    }

    /**
     * Intent for opening the detail view normally, with both flags false and the device MAC
     * included.
     */
    public static Intent newIntent(Context packageContext, String area, String zone, String mac)
    {
        Intent i = new Intent(packageContext, IPCamDeviceDetailActivity.class);
        i.putExtra("IPCAM_DEVICE_AREA", area);
        i.putExtra("IPCAM_DEVICE_ZONE", zone);
        i.putExtra("IPCAM_DEVICE_MAC", mac);
        i.putExtra("IPCAM_INCOMING_CALL", false);
        i.putExtra("IS_FORCED_LOGIN", false);
        return i;
    }

    /**
     * Intent for an incoming call; no MAC extra is set, so onCreate reads mVDPMac as null.
     */
    public static Intent newIncomingCallIntent(Context packageContext, String area, String zone, boolean forceLogin)
    {
        Intent i = new Intent(packageContext, IPCamDeviceDetailActivity.class);
        i.putExtra("IPCAM_DEVICE_AREA", area);
        i.putExtra("IPCAM_DEVICE_ZONE", zone);
        i.putExtra("IPCAM_INCOMING_CALL", true);
        i.putExtra("IS_FORCED_LOGIN", forceLogin);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInputBundele)
    {
        // Extras are read before super.onCreate so that any createFragment call made during it
        // already sees them in the fields.
        mDeviceArea = getIntent().getStringExtra("IPCAM_DEVICE_AREA");
        mDeviceZone = getIntent().getStringExtra("IPCAM_DEVICE_ZONE");
        mVDPMac     = getIntent().getStringExtra("IPCAM_DEVICE_MAC");
        mIsIncomingCall = getIntent().getBooleanExtra("IPCAM_INCOMING_CALL", false);
        mIsForceLogin   = getIntent().getBooleanExtra("IS_FORCED_LOGIN", false);

        super.onCreate(savedInputBundele);
        // From API 27 the activity-level lock-screen methods are used; older versions get the
        // equivalent window flags, plus keep-screen-on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(IPCamDeviceDetailActivity.this, null);
        }
        else
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Registered here and unregistered in onDestroy, so it receives headset plug and Bluetooth
        // connection changes for the activity's whole lifetime.
        mHeadphoneReceiver = new HeadphoneReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mHeadphoneReceiver, filter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first Back event is handled here, and it is always consumed, so the activity
        // never finishes on its own. During a call the fragment hangs up; otherwise the fragment
        // handles Back itself. Held-key repeats and all other keys go to the default handling.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            CommandFragment fragment = mFragmentWeakReference.get();
            if(fragment != null && fragment.isAdded())
            {
                if(mIsIncomingCall)
                    ((IPCamP2PDeviceDetailFragment)fragment).hangupPressed();
                else
                    ((IPCamP2PDeviceDetailFragment)fragment).backKeyPressed();
            }
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceDetailActivity][onResume]");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceDetailActivity][onDestroy]");

        if(mHeadphoneReceiver != null)
            unregisterReceiver(mHeadphoneReceiver);
    }
}
