/*
 * Hosts the app's main screen. It picks a main fragment by app type and XML version, prepares the
 * model singletons, registers for push messages and starts native networking. Where the flavor
 * supports it, it also registers stored geofences with Play services. Geofence setup goes through
 * a static reference to the live activity, so onCreate must store that reference, the pending
 * intent and the client before either companion handler is called. When fine location is missing,
 * askPermission requests it, and a grant in onRequestPermissionsResult calls addGeofencesHandler
 * again.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingReceiver
import com.garlenex.fourSecure.fcm.CloudMessageManager
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.gcm.GcmMain
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import tw.com.climax.icemedia2.network

class MainActivity : SingleFragmentActivity() {
    companion object {
        /**
         * Runs once when the class is first loaded. On Lollipop and later the native library is
         * required, and a load failure ends the process with status 1; older releases skip loading
         * it.
         */
        init {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    System.loadLibrary("network_jni")
                } catch (e: UnsatisfiedLinkError) {
                    System.err.println("Native code library [libnetwork_jni.so] failed to load.\n" + e)
                    System.exit(1)
                }
            }
        }

        /**
         * The login intent carries a true login flag plus the firmware version, which onCreate
         * copies into GlobalInfo.
         */
        fun newIntentForLogin(packageContext: Context, firmwareVersion: String): Intent {
            val i = Intent(packageContext, MainActivity::class.java)
            i.putExtra(GlobalInfo.BUNDLE_BOOLEAN_LOGIN_INDICATOR, true)
            i.putExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION, firmwareVersion)
            return i
        }

        fun newIntentForNotificationReceived(packageContext: Context) : Intent {
            return Intent(packageContext, MainActivity::class.java)
        }

        /**
         * The client, the last built request and the activity reference are set only in onCreate's
         * geofencing branch, so calling either handler before that fails on an uninitialized or
         * null value.
         */
        private lateinit var geofencingClient : GeofencingClient
        private lateinit var geogencingRequest : GeofencingRequest
        private var mMainActivity : MainActivity ?= null
        /**
         * Request code that onRequestPermissionsResult matches to route a fine-location answer
         * back into geofence registration.
         */
        val REQ_PERMISSION = 100

        /**
         * Registers each stored geofence that belongs to the current user, is enabled and is not
         * yet flagged as registered. It uses the panel name as the request id and the row's method
         * as the transition types.
         */
        fun addGeofencesHandler () {
            if (!FlavorFactory.getFlavorInstance().isSupportGeofencing) {
                return
            }
            // Without fine location it requests the permission and returns; the grant callback
            // re-enters this method.
            if (!mMainActivity!!.checkPermission()) {
                mMainActivity!!.askPermission()
                return
            }

            val dbHandler = GeoFencingDatabaseHandler(mMainActivity!!)
            val geoDatas = dbHandler.getGeoDatas()
            val arrDuhGeofencing = arrayListOf<Geofence>()
            val addedDatas = arrayListOf<GeoFencingData>()
            // Example: with three rows, one for another user, one with isEnable 0, and one
            // enabled, unregistered row for the current user, only the last becomes a geofence. An
            // empty table gives an empty range, so nothing is built.
            for (i in 0..(geoDatas.size - 1)) {
                val geoData = geoDatas[i]
                if (geoData.userId == GlobalInfo.sUserID && geoData.isEnable == 1 && geoData.isInGeofencingClient != 1) {
                    // Latitude and longitude are stored as text and parsed here; a null or
                    // non-numeric value throws.
                    val duhGeofence = Geofence.Builder()
                            .setRequestId(geoData.panelName)
                            .setCircularRegion(geoData.lat!!.toDouble(), geoData.long!!.toDouble(), geoData.radius!!)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(geoData.method)
                            .build()
                    arrDuhGeofencing.add(duhGeofence)
                    addedDatas.add(geoData)
                }
            }

            // When no row qualifies, no request is sent and nothing is flagged.
            if (arrDuhGeofencing.size > 0) {
                val builder = GeofencingRequest.Builder()
                // With both initial triggers, Play services reports an enter at once if the device
                // already lies inside a fence, and an exit if it lies outside.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
                builder.addGeofences(arrDuhGeofencing)
                geogencingRequest = builder.build()
                // Clears any geofence with the same request id before the new set is added.
                geofencingClient.removeGeofences(arrDuhGeofencing.map { it.requestId })
                val task = geofencingClient.addGeofences(geogencingRequest, mMainActivity!!.geofencePendingIntent)
                task.addOnSuccessListener {
                    // Flags only the rows just added, and saves each through
                    // addGeofencing.
                    if (addedDatas.size > 0) {
                        for (geoData in addedDatas) {
                            geoData.isInGeofencingClient = 1
                            dbHandler.addGeofencing(geoData)
                        }
                    }
                }
                // On failure the rows stay unflagged, so the next call retries them; the error is
                // only logged.
                task.addOnFailureListener {
                    LogUtils.e("climax.4secure", it.toString())
                }
            }
        }

        /**
         * Removes the geofences tied to the activity's pending intent; the database flags set on
         * success are not cleared here.
         */
        fun stopGeofencesHandler () {
            geofencingClient.removeGeofences(mMainActivity!!.geofencePendingIntent)
        }
    }

    /**
     * Example choices: _GX with version 10 gets the brpd fragment, while _GX with version 6 gets
     * the plain one. _4Both and every other type get the vdp fragment for version 6 and the plain
     * one otherwise.
     */
    override fun createFragment(): Fragment {
        if (AppType.current == AppType._4Both) {
            mMainFragment = if (GlobalInfo.sXML_Version == 6) {
                FlavorFactory.getFlavorInstance()!!.mainFragment_vdp
            } else {
                FlavorFactory.getFlavorInstance()!!.mainFragment
            }
        } else if (AppType.current == AppType._GX) {
            mMainFragment = if (GlobalInfo.sXML_Version == 10) {
                FlavorFactory.getFlavorInstance()!!.mainFragment_brpd
            } else {
                FlavorFactory.getFlavorInstance()!!.mainFragment
            }
        } else {
            mMainFragment = if (GlobalInfo.sXML_Version == 6) {
                FlavorFactory.getFlavorInstance()!!.mainFragment_vdp
            } else {
                FlavorFactory.getFlavorInstance()!!.mainFragment
            }
        }
        return mMainFragment
    }

    /**
     * Set only by createFragment; onKeyDown forwards back presses to it.
     */
    private lateinit var mMainFragment : MainFragment
    /**
     * Broadcast to GeoFencingReceiver with request code 0 and FLAG_UPDATE_CURRENT; used both to
     * add and to remove geofences.
     */
    lateinit var geofencePendingIntent : PendingIntent

    override fun onCreate(savedInstanceState: Bundle?) {
        DevicesCenter.getInstace()

        if (FlavorFactory.getFlavorInstance().isSendingUserInformationToCrashlytics) {
            Crashlytics.setUserName(GlobalInfo.sUserID)
        }

        // The model singletons are created before super.onCreate. _4Both with XML version 6 gets
        // only DevicesCenter, and MedicalsCenter is created only for _4Secure and _GX.
        if (AppType.current == AppType._4Secure || AppType.current == AppType._GX) {
            ScenesCenter.getInstace()
            FavoritesCenter.getInstace(applicationContext)
            RoomsCenter.getInstace()
            MedicalsCenter.getInstace()
        } else if (AppType.current == AppType._4Both && GlobalInfo.sXML_Version != 6) {
            ScenesCenter.getInstace()
            FavoritesCenter.getInstace(applicationContext)
            RoomsCenter.getInstace()
        }

        super.onCreate(savedInstanceState)

        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setIcon(R.drawable.titlebar_logo)
        if (FlavorFactory.getFlavorInstance()!!.isShowToolbarSubLogo) {
            findViewById<ImageView>(R.id.sub_logo_image_view).visibility = View.VISIBLE
        }

        // Each creation cancels every notification the app currently shows.
        clearAllNotifications()

        // Only a present extra overwrites the global version, so an intent without it, such as the
        // one from newIntentForNotificationReceived, keeps the previous value.
        val firmwareVersion = intent.getStringExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION)
        if (firmwareVersion != null) {
            GlobalInfo.sFMVersion = firmwareVersion
        }

        // Push registration goes through FCM when the flavor supports it and through GCM
        // otherwise.
        if (FlavorFactory.getFlavorInstance()!!.isSupportFCM) {
            CloudMessageManager.getInstance().sendRegistrationToServer()
        } else {
            GcmMain.regMobileToken()
        }

        if (AppType.current == AppType._GX) {
                startService(Intent(this@MainActivity, BackgroundService::class.java))

        }

        network.p2p_init_globals()

        // Order matters here: the static activity reference, pending intent and client must be set
        // before addGeofencesHandler reads them.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            mMainActivity = this@MainActivity
            geofencePendingIntent = PendingIntent.getBroadcast(this, 0, Intent(this, GeoFencingReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            geofencingClient = LocationServices.getGeofencingClient(this)
            if (checkPermission()) {
                addGeofencesHandler()
            } else {
                askPermission()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A first back press is handed to the fragment and consumed, so the activity's default
        // handling does not see it; held-down repeats go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (mMainFragment != null) {
                mMainFragment.onBackKeyPressed()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun clearAllNotifications() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        LogUtils.w("climax.4secure", "[GCM] clear all notifications")
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, so a grant of coarse location alone counts as not granted.
     */
    fun checkPermission () : Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else  {
            return false
        }
    }

    fun askPermission () {
        LogUtils.w("climax.4secure", "===============> askPermission()")
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_PERMISSION)
    }

    override fun onRequestPermissionsResult (requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LogUtils.w("climax.4secure", "===============> onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_PERMISSION -> {
                // Only one permission is requested, so the first result decides. An empty result
                // or a denial leaves geofences unregistered until addGeofencesHandler runs again.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addGeofencesHandler()
                }
                return
            }
        }
    }
}
