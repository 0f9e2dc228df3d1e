/*
 * Shows an editable panel address form, fills it from the PanelLocationInfo extra on the host
 * activity's intent, and posts the edited values as a user-info command. onCreateView wires the
 * views first, then fills them, then attaches the buttons, because the lateinit view fields must
 * be set before setupPanelLocationInfo touches them. Save checks the required fields in a fixed
 * order and stops at the first blank one. Only a form that passes every check reaches
 * doPostUserInfo, whose success callback closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter

import org.json.JSONObject

class PanelLocationFragment : CommandFragment() {

    /**
     * Built in initPanelLocationBlock over the StateHelper list. Its indexes are shared by
     * getView, by the selection made in setupPanelLocationInfo and by the position check on save.
     */
    private lateinit var mStateAdapter : HintBaseAdapter<String>
    private lateinit var mStateSpinner: Spinner
    private lateinit var mAddressEditText: EditText
    private lateinit var mAddressSecondEditText: EditText
    private lateinit var mCityEditText: EditText
    private lateinit var mZipCodeEditText: EditText

    companion object {
        fun newInstance() : PanelLocationFragment {
            return PanelLocationFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_panel_location, container, false)

        initPanelLocationBlock(v, inflater)

        val intent: Intent = requireActivity().intent
        // Casting with as throws if the extra is absent, so the activity must be launched through
        // PanelLocationActivity.newIntent.
        val panelLocationInfo = intent.getSerializableExtra(PanelLocationActivity.EXTRA_PANEL_LOCATION) as PanelLocationInfo
        setupPanelLocationInfo(panelLocationInfo)

        initButtons(v)
        return v
    }

    private fun initPanelLocationBlock(v: View, inflater: LayoutInflater) {
        mAddressEditText = v.findViewById(R.id.address_text_field)
        mAddressSecondEditText = v.findViewById(R.id.address_text_field_second)
        mCityEditText = v.findViewById(R.id.city_text_field)
        mZipCodeEditText = v.findViewById(R.id.zip_code_text_field)

        // The hint is built at runtime from the first address label plus a 2 suffix.
        mAddressSecondEditText.hint = "${resources.getString(R.string.v2_account_address)} 2"

        mStateSpinner = v.findViewById(R.id.state_spinner)
        val spinnerCustomView = inflater.inflate(R.layout.spinner_custom_view, null, false) as View

        val objects = StateHelper.getStates()
        mStateAdapter = object :
            HintBaseAdapter<String>(context, spinnerCustomView, objects) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)

                // The hidden position holds the hint entry; other rows show the state's short form
                if (position == hiddenPosition) {
                    val mImage: ImageView = view.findViewById(R.id.icon_image_view)
                    mImage.visibility = View.GONE

                    val mTitle: TextView = view.findViewById(R.id.title_text_view)
                    mTitle.text = objects[hiddenPosition]
                } else {
                    // Non-hint rows show the short form in the collapsed spinner, while the
                    // adapter items stay in the StateHelper list form that getPosition and
                    // selectedItem work with.
                    val mText: TextView = view.findViewById(android.R.id.text1)
                    mText.text = StateHelper.mapStateToShortForm(objects[position])
                }

                return view
            }
        }
        mStateAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mStateSpinner.adapter = mStateAdapter
    }

    private fun setupPanelLocationInfo(panelLocationInfo: PanelLocationInfo) {
        mAddressEditText.setText(panelLocationInfo.address)
        mAddressSecondEditText.setText(panelLocationInfo.address2)
        mCityEditText.setText(panelLocationInfo.city)
        mZipCodeEditText.setText(panelLocationInfo.zipCode)
        // PanelLocationInfo carries the same short form that doPostUserInfo sends. Converting it
        // back to the list form lets getPosition match an adapter item.
        val state = StateHelper.mapShortFormToState(panelLocationInfo.state)
        mStateSpinner.setSelection(mStateAdapter.getPosition(state))
    }

    private fun initButtons(v: View) {
        val cancelBtn = v.findViewById<Button>(R.id.btn_cancel)
        cancelBtn.setOnClickListener { finishCurrentActivity() }

        val saveBtn = v.findViewById<Button>(R.id.btn_save)
        saveBtn.setOnClickListener {
            // Validation runs address, city, state, then zip code. Each check is skipped unless
            // Helper reports that view id as required, and the first blank field shows the toast
            // and returns without posting.
            val requiredFieldToastMsg = getString(R.string.v2_mg_required_cannot_be_blank)

            if (Helper.isRequiredChecking(mAddressEditText.id) && (mAddressEditText.text.toString().isEmpty())) {
                UIHelper.showToast(requiredFieldToastMsg)
                return@setOnClickListener
            }

            if (Helper.isRequiredChecking(mCityEditText.id) && (mCityEditText.text.toString().isEmpty())) {
                UIHelper.showToast(requiredFieldToastMsg)
                return@setOnClickListener
            }

            // Position 0 counts as no state chosen, so the first entry of the state list acts as
            // the unselected value.
            if (Helper.isRequiredChecking(mStateSpinner.id) && (mStateSpinner.selectedItemPosition == 0)) {
                UIHelper.showToast(requiredFieldToastMsg)
                return@setOnClickListener
            }

            if (Helper.isRequiredChecking(mZipCodeEditText.id) && (mZipCodeEditText.text.toString().isEmpty())) {
                UIHelper.showToast(requiredFieldToastMsg)
                return@setOnClickListener
            }

            doPostUserInfo()
        }
    }

    private fun doPostUserInfo() {
        val cmd = HomePortalCommands.USER_INFO_POST

        val json = JSONObject()
        json.put("address", mAddressEditText.text.toString())
        json.put("address2", mAddressSecondEditText.text.toString())
        json.put("city", mCityEditText.text.toString())
        json.put("zipcode", mZipCodeEditText.text.toString())
        // The spinner item is converted back to the short form, undoing the mapping applied in
        // setupPanelLocationInfo.
        json.put("state", StateHelper.mapStateToShortForm(mStateSpinner.selectedItem.toString()))

        val flavor = FlavorFactory.getFlavorInstance()
        // Only the FlavorNTactFlavor build adds the syncPanelAddrTZ flag; other flavors send just
        // the five address fields.
        if (flavor is FlavorNTactFlavor) {
            json.put("syncPanelAddrTZ", "1")
        }

        // Sent with the token held in GlobalInfo. onErrorExecute adds nothing, so only the
        // response listener closes the screen.
        sendRESTCommand(cmd, GlobalInfo.sToken, json,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The listener hands back the fragment it was built with, so the cast is
                        // to this class.
                        val frag = referencedFragment as PanelLocationFragment
                        frag.finishCurrentActivity()
                    }
                },
                object : VolleyErrorListener(this@PanelLocationFragment, true, cmd) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true,
                null
        )
    }
}
