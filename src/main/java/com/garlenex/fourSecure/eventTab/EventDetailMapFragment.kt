/*
 * Shows one event's time, a user or area label and its coordinates, puts a marker for it on a
 * Google map, and sends an EVENT_READ command to the server. setEvent stores the event and copies
 * it into the arguments. onCreateView takes it back from there, fills the text views, which also
 * sets mLatitude and mLongitude, then attaches the map and sends the command. onMapReady comes
 * later and reads those coordinates, so initEventDetails has to run before the map callback.
 */
package com.garlenex.fourSecure.eventTab

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Event
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.abs

class EventDetailMapFragment : PollingCommandFragment() , OnMapReadyCallback {
    companion object {
        private const val ARG_EVENT = "event"

        fun newInstance(): EventDetailMapFragment {
            return EventDetailMapFragment()
        }
    }

    private lateinit var mAreaTextView : TextView
    private lateinit var mDateTextView : TextView
    private lateinit var mNameTextView : TextView

    /**
     * Set from the event in initEventDetails and read in onMapReady; both stay 0.0 until
     * initEventDetails runs.
     */
    private var mLatitude : Double = 0.0
    private var mLongitude : Double = 0.0

    private lateinit var mEvent: Event

    private var mMapFragment : SupportMapFragment? = null
    /**
     * Assigned only in onMapReady; reading it earlier throws, because it is lateinit.
     */
    private lateinit var mMap: GoogleMap

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val eventPosition = LatLng(mLatitude, mLongitude)
        mMap.addMarker(MarkerOptions().position(eventPosition).title(mEvent.mCidTrans))
        mMap.moveCamera(CameraUpdateFactory.newLatLng(eventPosition))
        // moveCamera jumps to the event first, then animateCamera zooms to level 15 at the same
        // point.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mLatitude, mLongitude), 15.0f))
    }

    /**
     * Must be called before onCreateView, because mEvent is lateinit and initEventDetails and
     * doEventRead read it. The event also goes into the arguments, which the system keeps when it
     * builds the fragment again.
     */
    fun setEvent(event: Event) {
        mEvent = event
        arguments = Bundle().apply { putSerializable(ARG_EVENT, event) }
    }

    // Formats a coordinate in degrees as degrees, minutes and seconds
    private fun convert2DMSString(value: Double): String {
        // Degrees are truncated by toInt. For example, 25.5 gives 91800 seconds, 1800 after %
        // 3600, so 30 minutes and 0.0 seconds. Callers pass abs values. String.format uses the
        // default locale, so the decimal separator can differ.
        return String.format("%d° %d\' %.1f\"", value.toInt(), ((value * 3600) % 3600 / 60).toInt(), (value * 3600) % 3600 % 60)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity).supportActionBar?.let {
            it.setTitle(R.string.v2_hd_event)
        }
        (arguments?.getSerializable(ARG_EVENT) as? Event)?.let { mEvent = it }
        val view = inflater.inflate(R.layout.fragment_event_detail_map, container, false)
        //初始化介面Object
        mDateTextView = view.findViewById(R.id.date_text_view)
        mNameTextView = view.findViewById(R.id.name_text_view)
        mAreaTextView = view.findViewById(R.id.area_zone_text_view)

        //初始化Detail內容
        initEventDetails()
        //初始化GoogleMapFragment
        initMapFragment()
        doEventRead()
        return view
    }

    private fun initMapFragment() {
        // Looks the map up by tag so a map fragment the child FragmentManager already holds is
        // reused rather than added a second time.
        var mapFragment : SupportMapFragment? = childFragmentManager.findFragmentByTag("mapFragment") as SupportMapFragment?
        if(mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            val ft : FragmentTransaction = childFragmentManager.beginTransaction()
            ft.add(R.id.mapFragmentContainer, mapFragment, "mapFragment")
            ft.commit()
            // Runs the add at once, so the map fragment is attached before getMapAsync is called.
            childFragmentManager.executePendingTransactions()
        }
        mapFragment!!.getMapAsync(this)
    }

    private fun initEventDetails() {
        mDateTextView.text = mEvent.mTime
        // The label is "area / user" only when the area text is not empty and the flavor shows the
        // area type; otherwise it is the user alone.
        mNameTextView.text = if (mEvent.mAreaTrans != "") {
            if (FlavorFactory.getFlavorInstance().isShowAreaType) {
                "${mEvent.mAreaTrans} / ${mEvent.mUserTrans}"
            }else{
                mEvent.mUserTrans
            }
        }else {
            mEvent.mUserTrans
        }

        mLatitude = mEvent.mLatitude.toDouble()
        mLongitude = mEvent.mLongitude.toDouble()
        // The test is strictly greater than zero, so 0 counts as S or W. For example, a latitude
        // of -33.5 shows S: 33° 30' 0.0".
        val latitudeHemisphere : String = if (mLatitude > 0) "N" else "S"
        val longitudeHemisphere : String = if (mLongitude > 0) "E" else "W"
        mAreaTextView.text = String.format("%s: %s   %s: %s", latitudeHemisphere, convert2DMSString(abs(mLatitude)), longitudeHemisphere, convert2DMSString(abs(mLongitude)))
    }

    private fun doEventRead() {
        var jsonObject = JSONObject()
        try {
            // A capture event is sent by mCaptureID with type "capture"; any other event is sent
            // by mID with type "report".
            if (mEvent.mIsCaptureID) {
                jsonObject.put("type", "capture")
                jsonObject.put("id", mEvent.mCaptureID)
            }else {
                jsonObject.put("type", "report")
                jsonObject.put("id", mEvent.mID)
            }
        }catch (e : JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // Sent without a progress dialog. The response listener only logs success, and the error
        // listener adds nothing to its base class.
        sendRESTCommand(HomePortalCommands.EVENT_READ, GlobalInfo.sToken, jsonObject,
                EventReadResponseListener(this, false),
                EventReadErrorListener(this, false), false, null)
    }

    /**
     * A nested class, not an inner one, so it reaches the fragment only through the
     * CommandFragment passed to its constructor.
     */
    private class EventReadResponseListener(outerclass: CommandFragment, mShowProgressDialog : Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "[eventDetailFragment][doEventRead] success: ");
        }
    }

    private class EventReadErrorListener(outerclass: CommandFragment, mShowProgressDialog : Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
