/*
 * Repeatedly scans for nearby Wi-Fi while the screen is visible, and keeps access points whose
 * SSID starts with one of four prefixes. If any match, it passes them to the list screen. If five
 * result broadcasts pass with no match, it offers a retry or a manual connection instead. onResume
 * calls autoScan, which turns Wi-Fi on, registers the receiver built in onCreateView and starts a
 * 30-second scan timer. The receiver and autoScan share the countdown mScannedTimes, and onPause
 * stops the timer and unregisters the receiver.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.util.Timer
import java.util.TimerTask

class WifiSetupFragment2_5_AutoScanIPCamAP : CommandFragment() {
    companion object {
        fun newInstance() = WifiSetupFragment2_5_AutoScanIPCamAP()
    }

    /**
     * Number of scan-result broadcasts allowed before giving up; autoScan copies it into
     * mScannedTimes each time it starts.
     */
    private val AUTO_SCAM_TIMES = 5
    private var mReceiver: BroadcastReceiver? = null
    private var mWaitingCursor: ImageView? = null
    /**
     * Countdown shared between autoScan, which resets it, and the receiver, which lowers it once
     * per broadcast.
     */
    var mScannedTimes = AUTO_SCAM_TIMES
    var mainWifi: WifiManager? = null
    var mScanTimer: Timer? = null
    var mScannedResults: List<ScanResult>? = ArrayList<ScanResult>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wifi_setup3, container, false)

        mWaitingCursor = view.findViewById(R.id.app_image_view)

        // Built once per view but only registered by autoScan; it uses mainWifi, which autoScan
        // sets before registering it.
        mReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mScannedResults = mainWifi!!.scanResults
                // Any scan-results broadcast counts, even one from a scan started outside this
                // fragment. Example: starting at 5, the fifth broadcast without a match leaves 0
                // and reaches the dialog branch below.
                mScannedTimes--
                var filterScanResults = arrayListOf<ScanResult>()
                LogUtils.d("climax.4secure", "[WifiSetupFragment2_5_AutoScanIPCamAP] [autoScan] scan times remains: " + mScannedTimes)
                mScannedResults?.run {
                    for (scan in mScannedResults!!) {
                        LogUtils.d("climax.4secure", "[WifiSetupFragment2_5_AutoScanIPCamAP] [autoScan] found: " + scan.SSID)
                        // Matching is by case-sensitive SSID prefix only. The four tests are
                        // combined with a non-short-circuit or, which gives the same result as ||.
                        if (scan.SSID.startsWith("VDP_") or
                            scan.SSID.startsWith("1818_") or
                            scan.SSID.startsWith("Z1_") or
                            scan.SSID.startsWith("Gateway_")){

                            filterScanResults.add(scan)
                        }
                    }

                    // any matching access point found: show the list of them
                    if (filterScanResults.size > 0) {
                        val nextFragment = WifiSetupFragment2_6_AutoScannedIPCamAPListShown.newInstance()
                        // Only the filtered access points are handed on, not the full scan list.
                        nextFragment.setsScanResultList(filterScanResults)

                        requireActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                                .replace(R.id.fragment_container, nextFragment, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN)
                                .commit()
                                // Returning here skips the countdown check, so a broadcast that
                                // finds a match never also opens the failure dialog.
                                return
                    }
                }

                // Uses <= so broadcasts that drive the count below zero still reach this branch;
                // the mDialogs check keeps a second dialog from opening.
                if (mScannedTimes <= 0) {
                    if (mScanTimer != null) {
                        mScanTimer!!.cancel()
                        mScanTimer = null

                    }

                    // Stops here once the fragment is detached, because requireActivity would
                    // throw.
                    if (activity == null) return

                    //show dialog
                    if (!mDialogs.isEmpty()) return
                    requireActivity().runOnUiThread(object: Runnable {
                        override fun run() {
                            // The empty title leaves the message to explain the failure.
                            val builder = AlertDialog.Builder(this@WifiSetupFragment2_5_AutoScanIPCamAP.context)
                            builder.setTitle("")
                                    .setMessage(R.string.v2_wifi_wizard_auto_scan_error)
                                    .setPositiveButton(R.string.v2_refresh, object: DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            // Emptying mDialogs lets a later failure show a new
                                            // dialog; autoScan then resets the countdown and
                                            // restarts the timer.
                                            mDialogs.clear()
                                            //redo
                                            autoScan()
                                        }
                                    })
                                    .setNegativeButton(R.string.v2_wifi_wizard_manually_connect, object: DialogInterface.OnClickListener {
                                        // Going to the manual path replaces this fragment, and its
                                        // onPause then stops the timer and the receiver.
                                        override fun onClick(d: DialogInterface?, which: Int) {
                                            requireActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                                                    .replace(R.id.fragment_container, WifiSetupFragment2_LeaveAppDescription.newInstance(),
                                                            WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)
                                                    .commit()

                                        }
                                    })

                            val dialog = builder.create()
                            // The dialog cannot be dismissed, so the user must pick refresh or
                            // manual connect.
                            dialog.setCancelable(false)
                            mDialogs.add(dialog)
                            dialog.show()
                        }
                    })
                }
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        UIHelper.startAnimation(mWaitingCursor);

        autoScan()
    }

    override fun onPause() {
        super.onPause()
        if (mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null

        }

        // Undoes the registration made in autoScan.
        requireActivity().unregisterReceiver(mReceiver)
    }

    fun autoScan() {
        // A refresh from the dialog restarts the full count of attempts.
        mScannedTimes = AUTO_SCAM_TIMES

        mainWifi = requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!mainWifi!!.isWifiEnabled) {
            mainWifi!!.setWifiEnabled(true);
        }
        requireActivity().registerReceiver(mReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        // Cancels any earlier timer so that a refresh does not leave two timers scanning.
        if (mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null

        }

        mScanTimer = Timer()
        // The first scan starts at once (delay 0), then repeats every 30,000 ms on the Timer's own
        // thread. Results arrive later as broadcasts to mReceiver, not from startScan.
        mScanTimer!!.schedule(object : TimerTask() {
            public override fun run() {
                mainWifi!!.startScan()
            }
        }, 0, 30 * 1000.toLong())
    }
}
