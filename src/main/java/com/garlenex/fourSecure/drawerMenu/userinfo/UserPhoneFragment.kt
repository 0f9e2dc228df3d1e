/*
 * Lets the user view and change a mobile phone number with a country code, then posts it to the
 * server. onCreateView loads country names and codes into parallel lists and splits the stored
 * "<code>-<number>" value into phone_code and phone_num. initSpinner then builds the code picker
 * and selects the matching entry. The spinner listener, the Save handler and updateMobilePhone all
 * share phone_code and phone_num. On a successful USER_INFO_POST response, the listener calls
 * updateMobilePhone to write the number back to GlobalInfo and then closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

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
import com.garlenex.fourSecure.helpers.UIHelper

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class UserPhoneFragment : PollingCommandFragment() {
    private lateinit var mPhoneEditText : EditText
    private lateinit var mSpinner : Spinner
    /**
     * nameArray and codeArray are parallel lists: index i in each comes from index i of
     * R.array.country and R.array.country_code, so a spinner position picks out both.
     */
    private val nameArray = ArrayList<String>()
    private val codeArray = ArrayList<String>()

    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button

    /**
     * Keeps this default until it is replaced by the stored phone, a flavor lock or a spinner
     * selection.
     */
    private var phone_code = "886"
    private var phone_num = ""

    companion object {
        fun newInstance(): UserPhoneFragment {
            return UserPhoneFragment()
        }
    }

    private class UserInfoPostResponseListener(outerterclass : CommandFragment, isShowProgressDialog : Boolean)
        : VolleyResponseListener(outerterclass, isShowProgressDialog) {
        /**
         * The fragment is updated and closed only when the response check returns true; otherwise
         * the screen stays open with the user's input.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val resultOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (resultOK) {
                // This cast works because both listeners are built with this@UserPhoneFragment.
                val fragment = referencedFragment as UserPhoneFragment
                fragment.updateMobilePhone()
                fragment.finishCurrentActivity()
            }
        }
    }

    private class UserInfoPostErrorListener(outerterclass : CommandFragment, isShowProgressDialog : Boolean)
        : VolleyErrorListener(outerterclass, isShowProgressDialog, HomePortalCommands.USER_INFO_POST) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_phone, container, false)

        mSaveBtn = view.findViewById(R.id.btn_save)
        mSaveBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // phone_num is stored before sending, so updateMobilePhone later saves exactly the
                // submitted text.
                phone_num = mPhoneEditText.text.toString()
                val empty = phone_num.isEmpty()
                var isCheckEmptyVerify = Helper.isRequiredChecking(mPhoneEditText.id)
                // An empty number is blocked only when Helper.isRequiredChecking returns true for
                // this field; otherwise an empty phone is posted.
                if (isCheckEmptyVerify && empty) {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mobile))
                }
                else{
                    var jsonBody = JSONObject()
                    try {
                        jsonBody.put("country_code", phone_code)
                        jsonBody.put("phone", phone_num)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                    sendRESTCommand(HomePortalCommands.USER_INFO_POST
                        , GlobalInfo.sToken
                        , jsonBody
                        , UserInfoPostResponseListener(this@UserPhoneFragment, true)
                        , UserInfoPostErrorListener(this@UserPhoneFragment, true)
                        , true
                        , null)
                }
            }
        })
        mCancelBtn = view.findViewById(R.id.btn_cancel)
        mCancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finishCurrentActivity()

            }
        })

        mPhoneEditText = view.findViewById(R.id.account_no_editText)
        mSpinner = view.findViewById(R.id.country_code)
        // Reads the same index from both arrays, so R.array.country_code needs at least as many
        // entries as R.array.country.
        for ( i in 0..resources.getStringArray(R.array.country).size-1) {
            var name = resources.getStringArray(R.array.country)[i]
            var code = resources.getIntArray(R.array.country_code)[i].toString()
            nameArray.add(name)
            codeArray.add(code)
        }
        // stored mobile phone has the form "<country code>-<number>"
        val userPhone = GlobalInfo.sUserInfo.mMobilePhone
        val index = userPhone.indexOf("-", ignoreCase = true)
        // index > 0 needs at least one character before the dash. For example, "886-912345678"
        // gives code "886" and number "912345678". With no dash, or a leading dash, the defaults
        // remain and the field stays empty.
        if (index > 0) {
            phone_num = userPhone.substring(index+1)
            mPhoneEditText.setText(phone_num)
            phone_code = userPhone.substring(0, index)
        }
        initSpinner()

        return view
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initSpinner(){
        // Each label reads "name - code", in the same order as codeArray, so a label's position is
        // also its index in codeArray.
        val listItems = Array(nameArray.size) { "" }
        var i = 0
        nameArray.forEach {
            listItems[i] = it + " - " + codeArray[i]
            i++
        }
        val spinnerAdapter = ArrayAdapter(this.context, R.layout.spinner_text, listItems)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSpinner.adapter = spinnerAdapter
        val flavor = FlavorFactory.getFlavorInstance()
        // A flavor lock overrides the stored code and disables the spinner, so the user cannot
        // change it.
        if (flavor.lockCountryCode != null) {
            phone_code = FlavorFactory.getFlavorInstance().lockCountryCode.code
            mSpinner.isEnabled = false
        }
        // A match at index 0 falls through to the else branch, which gives the same selection. A
        // code not in the list (-1) also selects the first entry.
        if(codeArray.indexOf(phone_code) > 0){
            mSpinner.setSelection(codeArray.indexOf(phone_code))
        }
        else{
            mSpinner.setSelection(0)
        }
        mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long){
                // The position maps straight into codeArray because listItems was built in the
                // same order.
                phone_code = codeArray[position]
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    private fun updateMobilePhone () {
        // Only one leading zero is removed, and only in the cached copy. For example, "0912345678"
        // is cached as "886-912345678", while the server received the number with its zero.
        if (phone_num.startsWith("0")) {
            phone_num = phone_num.removePrefix("0")
        }
        // Writes the "<code>-<number>" form that onCreateView splits on the first dash.
        GlobalInfo.sUserInfo.mMobilePhone = String.format(Locale.getDefault(), "%s-%s", phone_code, phone_num)
    }
}
