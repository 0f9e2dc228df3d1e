package com.garlenex.fourSecure.healthcareTab

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.models.MedicalUser
import com.github.mikephil.charting.data.Entry
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Detail screen for one healthcare device, picked by area and zone; the listeners below turn each
 * response's "data" array into chart series and tables.
 */
class HCDeviceDetailFragment : PollingCommandFragment() {
    private var mDeviceArea = ""
    private var mDeviceZone = ""

    private var mUserList = ArrayList<MedicalUser>()

    companion object {
        @JvmStatic
        fun newInstance(deviceArea: String, deviceZone: String) : HCDeviceDetailFragment {
            val fragment = HCDeviceDetailFragment()
            fragment.mDeviceArea = deviceArea
            fragment.mDeviceZone = deviceZone
            return fragment
        }
        // These lateinit values throw UninitializedPropertyAccessException if read before they are
        // assigned, so the unit checks in the listeners need them set first.
        lateinit var SELECT_USER_EXTRA : String
        var SELECT_USER_ACTIVITY_REQUEST = 4
            private set
        lateinit var WEIGHT_UNIT_KG: String
            private set
        lateinit var WEIGHT_UNIT_LB: String
            private set
        lateinit var TEMPERATURE_UNIT_C: String
            private set
        lateinit var TEMPERATURE_UNIT_F: String
            private set
    }

    /**
     * Blood glucose response: splits the readings into four series by glucose type and tracks
     * their overall minimum and maximum.
     */
    private class BGResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment ) {

            checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // The listener must be built with an HCDeviceDetailFragment, or this cast throws
            // ClassCastException.
            val fragment = referencedFragment as HCDeviceDetailFragment
            // getJSONArray throws JSONException when "data" is missing, so nothing below runs.
            val data = responseJsonObject.getJSONArray("data")
            // The quoted 'Z' is matched as plain text, so the time is read in the formatter's
            // default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var gen_Map = ArrayList<Entry>()
            var ac_Map = ArrayList<Entry>()
            var pc_Map = ArrayList<Entry>()
            var qc_Map = ArrayList<Entry>()
            var BG_MIN = 0
            var BG_MAX = 0

            // With no records the chart is left as it was and only the "no data" texts are shown.
            if (data.length() == 0){
                fragment.mBGNoDataTetView1.visibility = View.VISIBLE
                fragment.mBGNoDataTetView2.visibility = View.VISIBLE
                fragment.mBGChart.visibility = View.GONE
                fragment.mBGTable.visibility = View.GONE
            }else{
                fragment.mBGNoDataTetView1.visibility = View.GONE
                fragment.mBGNoDataTetView2.visibility = View.GONE
                fragment.mBGChart.visibility = View.VISIBLE
                fragment.mBGTable.visibility = View.VISIBLE
                fragment.updateBGTable(data)

                if (data.length()-1 >= 0){
                    // Records are read from the last one back to the first
                    for ( i in 0 until data.length()){
                        // With 3 records, i = 0, 1, 2 reads indexes 2, 1, 0.
                        val BGObject : JSONObject =data.get(data.length()-1-i) as JSONObject

                        val Glucose_Type = BGObject.getString("glucose_ty")
                        val Glucose = BGObject.getString("glucose")
                        val datetime = BGObject.getString("datetime")
                        val datetimeStamp = format.parse(datetime)
                        // X values are whole minutes since the epoch, and toMinutes truncates:
                        // 119,999 ms gives 1.
                        val Minutes = TimeUnit.MILLISECONDS.toMinutes(datetimeStamp.time)

                        // Types other than "0" to "3" get no chart point but still count toward
                        // the minimum and maximum below.
                        when (Glucose_Type){
                            "0" -> gen_Map.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                            "1" -> ac_Map.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                            "2" -> pc_Map.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                            "3" -> qc_Map.add( Entry ( Minutes.toFloat(), Glucose.toFloat()))
                        }

                        // The first record read seeds both bounds. toInt needs an integer string:
                        // "5.5" passes toFloat above but throws NumberFormatException here.
                        if (i== 0){
                            BG_MIN = Glucose.toInt()
                            BG_MAX = Glucose.toInt()
                        }else{
                            if ( Glucose.toInt() > BG_MAX )
                                BG_MAX = Glucose.toInt()
                            if ( Glucose.toInt() < BG_MIN )
                                BG_MIN = Glucose.toInt()
                        }
                    }
                }
                fragment.updateBGChart ( gen_Map,ac_Map, pc_Map, qc_Map, BG_MIN, BG_MAX )
            }
        }
    }

    private class BGErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class QueryDeviceResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, type: String) : VolleyResponseListener(outerclass, showProgressDialog) {

        /**
         * Selects how records are read: "wh" is weight, "tp" is body temperature, and "pvt" adds
         * no points.
         */
        val deviceType = type

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment ) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as HCDeviceDetailFragment
            val data = responseJsonObject.getJSONArray("data")
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var gen_Map = ArrayList<Entry>()
            var MIN = 0
            var MAX = 0

            if (data.length() == 0){
                fragment.mBGNoDataTetView1.visibility = View.VISIBLE
                fragment.mBGNoDataTetView2.visibility = View.VISIBLE
                fragment.mBGChart.visibility = View.GONE
                fragment.mBGTable.visibility = View.GONE
                // The device view is refreshed whether or not there are records.
                fragment.updateDeviceView()
            }else{
                fragment.mBGNoDataTetView1.visibility = View.GONE
                fragment.mBGNoDataTetView2.visibility = View.GONE
                fragment.mBGChart.visibility = View.VISIBLE
                fragment.mBGTable.visibility = View.VISIBLE
                fragment.mBGLastRecodDate.visibility = View.VISIBLE

                fragment.updateDeviceTable(data)
                fragment.updateDeviceView()


                if (data.length()-1 >= 0){
                    // Records are read from the last one back to the first
                    for ( i in 0 until data.length()){
                        val BGObject : JSONObject =data.get(data.length()-1-i) as JSONObject

                        when (this.deviceType){
                            "wh"->{
                                var Weight = BGObject.getString("weight")
                                val BMI = BGObject.getString("bmi")
                                val datetime = BGObject.getString("datetime")
                                val datetimeStamp = format.parse(datetime)
                                val Minutes = TimeUnit.MILLISECONDS.toMinutes(datetimeStamp.time)

                                // Chart range keeps a margin of 5 kg or 10 lb around the readings
                                if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_KG) {
                                    if (i == 0){
                                        // Example: weight "70.2" rounds up to 71, giving MIN 66
                                        // and MAX 76.
                                        MIN = (ceil(Weight.toDouble())-5).toInt()
                                        MAX = (ceil(Weight.toDouble())+5).toInt()
                                    }else{
                                        // Bounds only ever widen. With MAX 76, a reading of 72
                                        // (above 71) raises MAX to 77, and a reading of 71 leaves
                                        // it.
                                        if (ceil(Weight.toDouble()).toInt() >  MAX-5 )
                                            MAX = (ceil(Weight.toDouble())+5).toInt()
                                        if (ceil(Weight.toDouble()).toInt() <  MIN+5 )
                                            MIN = (ceil(Weight.toDouble())-5).toInt()
                                    }
                                }else{
                                    // Converted before the range is computed, so the bounds and
                                    // the points share the same unit.
                                    Weight = ThermostatController.convertKGtoLB(Weight).toString()
                                    if (i == 0){
                                        MIN = (ceil(Weight.toDouble())-10).toInt()
                                        MAX = (ceil(Weight.toDouble())+10).toInt()
                                    }else{
                                        if (ceil(Weight.toDouble()).toInt() >  MAX-10 )
                                            MAX = (ceil(Weight.toDouble())+10).toInt()
                                        if (ceil(Weight.toDouble()).toInt() <  MIN+10 )
                                            MIN = (ceil(Weight.toDouble())-10).toInt()
                                    }
                                }
                                gen_Map.add( Entry ( Minutes.toFloat(), Weight.toFloat() ))
                            }

                            "pvt" -> {

                            }

                            "tp"->{
                                var BodyTemperature = BGObject.getString("body_temperature")
                                val datetime = BGObject.getString("datetime")
                                val datetimeStamp = format.parse(datetime)
                                val Minutes = TimeUnit.MILLISECONDS.toMinutes(datetimeStamp.time)

                                // The temperature range is fixed per unit. If the format matches
                                // neither unit, MIN and MAX stay 0 and the value is plotted
                                // unconverted.
                                if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_C){
                                    MIN = 32
                                    MAX = 44

                                } else if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F){
                                    MIN = 89
                                    MAX = 110
                                    // Converted after the bounds are set. The points are plotted
                                    // in Fahrenheit.
                                    BodyTemperature = ThermostatController.converCtoFregular(BodyTemperature).toString()
                                }
                                gen_Map.add( Entry ( Minutes.toFloat(), BodyTemperature.toFloat() ))
                            }
                        }

                    }
                }
                fragment.updateDeviceChart ( gen_Map, MIN, MAX )
            }
        }
    }

    private class QueryDeviceErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class userResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment ) {

            checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as HCDeviceDetailFragment
            val data = responseJsonObject.getJSONArray("data")

            // Cleared first so a repeated response replaces the list instead of appending
            // duplicates. Users keep the server's order.
            fragment.mUserList.clear()

            if (data.length()-1 >= 0){
                for ( i in 0 until data.length()){
                    val userObject : JSONObject =data.get(i) as JSONObject
                    val user = MedicalUser(userObject)
                    fragment.mUserList.add(user)
                }
            }

            // Runs only after the list is fully rebuilt, and also runs when the list is empty.
            fragment.updateView()
        }
    }

    private class userErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
