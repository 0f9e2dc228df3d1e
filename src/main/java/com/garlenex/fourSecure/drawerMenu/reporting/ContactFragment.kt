/*
 * Lets the user view and change one emergency phone number kept in shared preferences. Each resume
 * reloads the stored value into the text field. Save writes the field back and closes the host
 * activity only when the field is non-empty. Cancel closes the activity without writing.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper

class ContactFragment : PollingCommandFragment() {

    companion object {
        fun newInstance(): ContactFragment = ContactFragment()
    }

    private lateinit var mSaveBtn:Button
    private lateinit var mCancelBtn:Button
    private lateinit var mPhoneEditText:EditText


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view:View = inflater.inflate(R.layout.fragment_contact,container,false)

        mSaveBtn = view.findViewById(R.id.btn_save)
        mSaveBtn.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty field is ignored: nothing is saved and the screen stays open, so a
                // stored number can't be cleared from here.
                if(mPhoneEditText.text.length >0){
                    SharedPreferencesHelper(context).putEmergencyPhone(mPhoneEditText.text.toString())
                    finishCurrentActivity()
                }
            }

        })
        mCancelBtn = view.findViewById(R.id.btn_cancel)
        mCancelBtn.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                finishCurrentActivity()
            }

        })

        mPhoneEditText = view.findViewById(R.id.account_no_editText)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Falls back to an empty string when no number is stored, which leaves the field blank.
        var EmergencyPhone:String = SharedPreferencesHelper(context).getEmergencyPhone("")
        mPhoneEditText.setText(EmergencyPhone)
    }

}
