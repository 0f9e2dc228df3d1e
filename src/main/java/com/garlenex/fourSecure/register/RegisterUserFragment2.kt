/*
 * Runs the second step of user registration. It picks one of several layouts by app type and
 * flavor flags, checks the account, contact and device fields, and posts a panel, IPCAM or BRPD
 * registration request. Two flows share the class: a single form set up by the init helpers called
 * from onCreateView, and a three-page wizard built by initBPRegister, whose text watchers copy
 * each change into mRegisterUser. The flow chosen in onCreateView decides which lateinit views get
 * bound, and reading a view that flow never bound throws UninitializedPropertyAccessException.
 * Passwords are encoded by the flavor's encodeType before they go into the JSON body, and a cancel
 * menu item asks for confirmation before finishing the host activity.
 */
package com.garlenex.fourSecure.register

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.HintBaseAdapter
import com.garlenex.fourSecure.models.RegisterUser
import org.json.JSONException
import org.json.JSONObject

/**
 * A CommandFragment, so requests go out through the inherited sendRESTCommand and dialogs are
 * tracked in the inherited mDialogs list. newInstance takes no arguments, so all state lives in
 * the bound views and fields, not in a bundle.
 */
class RegisterUserFragment2 : CommandFragment() {
    lateinit var mUsernameEditText: EditText
    lateinit var mConfirmPasswordEditText: EditText
    lateinit var mPasswordEditText: EditText
    lateinit var mEmailEditText: EditText
    private lateinit var mPhoneEditText: EditText
    /**
     * Current wizard page, always one of TAG_PAGEONE, TAG_PAGETWO or TAG_PAGETHREE, starting on
     * page one. Only the next button handler and registerKeyDown change it, and each change also
     * swaps the visible page block, so the number and the shown block stay in step. In the
     * single-form flow it stays 1.
     */
    var mPagePosition = 1

    // Panel Name
    lateinit var mDeviceNameEditText: EditText

    /**
     * The first three MAC fields are bound only when the flavor does not use the default MAC
     * prefix, or when a _GX app registers a non-panel user. Every reader of these fields tests one
     * of those same conditions first.
     */
    lateinit var mMac1: EditText
    lateinit var mMac2: EditText
    lateinit var mMac3: EditText
    /**
     * Fields four to six are bound in both flows. With the default prefix they are the only MAC
     * fields the user types.
     */
    lateinit var mMac4: EditText
    lateinit var mMac5: EditText
    lateinit var mMac6: EditText

    /**
     * Bound only in the single-form flow. Its enabled state starts as the layout sets it, then
     * checkInfoForEnablingSubmitButton ties it to the terms checkbox.
     */
    private lateinit var mSubmitButton: Button
    private lateinit var mAgreesTerms: CheckBox
    private lateinit var mCountryCodeSpinner: Spinner
    private lateinit var mPhoneNumberEditText: EditText
    lateinit var mMobilePhoneEditText: EditText
    lateinit var mLandlineEditText: EditText

    // Time Zone Spinner
    private lateinit var mTimeZoneSpinner: Spinner

    // Panel Location
    private lateinit var mPanelStreetAddressEditText: EditText
    private lateinit var mPanelStreetAddressSecondEditText: EditText
    private lateinit var mPanelCityEditText: EditText
    private lateinit var mPanelStateSpinner: Spinner
    private lateinit var mPanelZipCodeEditText: EditText

    // Name Fields
    lateinit var mFirstNameEditText: EditText
    lateinit var mLastNameEditText: EditText

    lateinit var mPageTwoBlock: View
    lateinit var mPageOneBlock: View
    private lateinit var mPageThreeBlock: View
    private lateinit var mStepdot1: ImageView
    private lateinit var mStepdot2: ImageView
    lateinit var mStepdot3: ImageView
    private lateinit var mStepdot4: ImageView
    private lateinit var mNextButton: Button
    private lateinit var mLanguageSpinner: Spinner
    private lateinit var mAllowNotice: CheckBox
    private lateinit var mCountryCodeSpinnerPrompt: TextView
    private lateinit var mToS: TextView
    lateinit var mStreetAddressEditText: EditText
    lateinit var mStateEditText: EditText
    lateinit var mZIPcodeEditText: EditText
    private lateinit var mPrivacyLink: TextView
    lateinit var mWrongUserIDTextView: TextView
    private lateinit var mWrongPasswordTextView: TextView
    private lateinit var mWrongConfirmPWTextView: TextView
    private lateinit var mWrongEmailTextView: TextView
    private lateinit var mWrongMobileTextView: TextView
    private lateinit var mWrongMacTextView: TextView
    private lateinit var mWrongPanelNameTextView: TextView
    private var mIsIDnotExist: Boolean = false

    /**
     * Page numbers compared against mPagePosition. The page-one value equals the starting
     * mPagePosition of 1, so the wizard opens on page one.
     */
    private val TAG_PAGEONE = 1
    val TAG_PAGETWO = 2
    private val TAG_PAGETHREE = 3
    /**
     * Registration data for the wizard flow. Text watchers and spinner listeners fill it field by
     * field, and doRegisterPanel reads it. It is created in initBPRegister before any watcher is
     * added, which is why the watchers can use !!. It stays null in the single-form flow.
     */
    var mRegisterUser: RegisterUser? = null

    /**
     * Kept from onCreateOptionsMenu so the cancel item can be made visible.
     */
    private var mMenuItemCancelButton: MenuItem? = null

    companion object {
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }

    private val TAG: String = RegisterUserFragment2::class.java.simpleName
    /**
     * Dialling code picked in the single-form country spinner, stored as the text after " - ". It
     * is empty until the spinner reports a selection, and it is sent as country_code only when the
     * phone-number flag is off.
     */
    private var mCountryCode = ""

    /**
     * Picks the layout first, then binds the views for one flow only. For _GX the layout depends
     * only on GlobalInfo.sRegisterNewPanelUser, and false gives fragment_new_user_setup2_brpd. For
     * other app types, a non-default MAC prefix is tested before the first-time-registration flag,
     * and fragment_new_user_setup2 is the fallback.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is never called and the cancel item does not appear.
        setHasOptionsMenu(true)

        val resourceId = when (AppType.current) {
            AppType._GX -> when {
                GlobalInfo.sRegisterNewPanelUser -> R.layout.fragment_new_user_setup2
                else -> R.layout.fragment_new_user_setup2_brpd
            }
            else -> when {
                !FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix -> R.layout.fragment_new_user_setup2_secom
                FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration -> R.layout.fragment_new_user_step2_bp
                else -> R.layout.fragment_new_user_setup2
            }
        }
        val v = inflater.inflate(resourceId, container, false)
        // initButtons must run before initOthers, because the checkbox listener installed there
        // reads mSubmitButton. The click handlers installed by initButtons read the other fields
        // only when tapped, so those fields may be bound after it.
        if (!FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            initButtons(v)
            initEditTextFields(v)
            initOthers(v)
            initPhoneNumberBlock(v)
            initTimeZoneSpinner(v)
            initFullNameBlock(v)
            initPanelLocationBlock(v)
        } else {
            // The wizard flow binds a different set of views, so the single-form helpers above
            // must not run for it.
            initBPRegister(v)
        }

        return v
    }

    /**
     * Wires the back button to show RegisterUserFragment1 with a backward animation, and the
     * submit button to check the fields and dispatch a request. The submit handler has two
     * branches on isUsingDefaultMacPrefix. They differ in which extra fields are required and
     * which MAC fields must be filled. Both stop at the first failing check with a toast and send
     * nothing.
     */
    private fun initButtons(v: View) {
        v.findViewById<Button>(R.id.back_button).setOnClickListener {
            UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, RegisterUserFragment1.newInstance())
        }

        mSubmitButton = v.findViewById(R.id.submit_button)

        // A disabled button is dimmed by multiplying its background with a translucent white.
        // checkInfoForEnablingSubmitButton later switches between this filter and plain white.
        if (!mSubmitButton.isEnabled)
            mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)

        mSubmitButton.setOnClickListener {
            // check Password
            if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix) {
                // Validators run in the order username, password, confirm password, email, and the
                // first one that throws ends the click, so at most one error toast appears. The
                // confirm validator is built from the value returned by the password validator, so
                // a confirm mismatch is only reported once the password itself passes.
                try {
                    mUsernameEditText.text.toString().validated(ValidatorType.username)
                    val password = mPasswordEditText.text.toString().validated(ValidatorType.password)
                    mConfirmPasswordEditText.text.toString().validated(ValidatorType.confirmPassword(password))
                    mEmailEditText.text.toString().validated(ValidatorType.email)
                } catch (exception: ValidationException.IsEmptyException) {
                    // Each catch logs the message, shows it as a toast only when it is non-null,
                    // and returns without sending anything.
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                }

                // This runs only after the account fields pass, so missing MAC bytes are reported
                // after any account error has been fixed.
                if (mMac1.text.isNotEmpty() &&
                        mMac2.text.isNotEmpty() &&
                        mMac3.text.isNotEmpty() &&
                        mMac4.text.isNotEmpty() &&
                        mMac5.text.isNotEmpty() &&
                        mMac6.text.isNotEmpty()) {

                    // First name is required only when the full-name block is shown and
                    // Helper.isRequiredChecking accepts the view id. The last-name check below
                    // runs whatever that flag says.
                    if (FlavorFactory.getFlavorInstance().isShowFullName) {
                        if (Helper.isRequiredChecking(mFirstNameEditText.id) && mFirstNameEditText.text.isEmpty()) {
                            UIHelper.showToast(getString(R.string.v2_mg_required_name))
                            return@setOnClickListener
                        }
                    }
                    if (Helper.isRequiredChecking(mLastNameEditText.id) && mLastNameEditText.text.isEmpty()) {
                        UIHelper.showToast(getString(R.string.v2_mg_required_name))
                        return@setOnClickListener
                    }

                    // The new phone number field is required only when the phone-number flag is
                    // set and the view id passes Helper.isRequiredChecking.
                    if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
                        if (Helper.isRequiredChecking(mPhoneNumberEditText.id) && mPhoneNumberEditText.text.isEmpty()) {
                            UIHelper.showToast(getString(R.string.v2_mg_required_mobile))
                            return@setOnClickListener
                        }
                    }

                    // The keyboard is hidden only after every check has passed, just before a
                    // request is sent.
                    UIHelper.hideSoftKeyboard(this.requireActivity())

                    // For _4Both apps, or flavors with device selection,
                    // GlobalInfo.sRegisterNewPanelUser picks panel or IPCAM. Otherwise the
                    // activity's mRegisterType decides, and a type that is neither PANEL nor VDP
                    // sends nothing. The cast expects the host to be a RegisterUserActivity.
                    if (AppType.current == AppType._4Both || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {
                        if (GlobalInfo.sRegisterNewPanelUser) {
                            doRegisterPanel()
                        } else {
                            doRegisterIPCAM()
                        }
                    } else {
                        (activity as RegisterUserActivity).run {
                            if (mRegisterType == RegisterUserActivity.RegisterType.PANEL)
                                doRegisterPanel()
                            else if (mRegisterType == RegisterUserActivity.RegisterType.VDP)
                                doRegisterIPCAM()
                        }
                    }
                } else {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mac))
                    return@setOnClickListener
                }
            } else {
                // Default-prefix branch: the same account validation, then time-zone and location
                // checks. Only MAC fields four to six are required here.
                try {
                    mUsernameEditText.text.toString().validated(ValidatorType.username)
                    val password = mPasswordEditText.text.toString().validated(ValidatorType.password)
                    mConfirmPasswordEditText.text.toString().validated(ValidatorType.confirmPassword(password))
                    mEmailEditText.text.toString().validated(ValidatorType.email)
                } catch (exception: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                } catch (exception: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let {
                        UIHelper.showToast(exception.message!!)
                    }
                    return@setOnClickListener
                }

                // A time-zone position of 0 counts as not chosen.
                if (FlavorFactory.getFlavorInstance().isShowTimeZone) {
                    if (Helper.isRequiredChecking(mTimeZoneSpinner.id) && mTimeZoneSpinner.selectedItemPosition == 0) {
                        UIHelper.showToast(getString(R.string.v2_mg_timezone_required))
                        return@setOnClickListener
                    }
                }
                if (FlavorFactory.getFlavorInstance().isShowPanelLocation) {
                    if (Helper.isRequiredChecking(mPanelStreetAddressEditText.id) && mPanelStreetAddressEditText.text.isEmpty()) {
                        UIHelper.showToast(getString(R.string.v2_mg_geo_location_required))
                        return@setOnClickListener
                    }
                }
                // The city, state and ZIP checks sit outside the isShowPanelLocation test, so each
                // depends only on Helper.isRequiredChecking for its view id.
                if (Helper.isRequiredChecking(mPanelCityEditText.id) && mPanelCityEditText.text.isEmpty()) {
                    UIHelper.showToast(getString(R.string.v2_mg_geo_location_required))
                    return@setOnClickListener
                }
                // A state position of 0 counts as not chosen.
                if (Helper.isRequiredChecking(mPanelStateSpinner.id) && mPanelStateSpinner.selectedItemPosition == 0) {
                    UIHelper.showToast(getString(R.string.v2_mg_geo_location_required))
                    return@setOnClickListener
                }
                if (Helper.isRequiredChecking(mPanelZipCodeEditText.id) && mPanelZipCodeEditText.text.isEmpty()) {
                    UIHelper.showToast(getString(R.string.v2_mg_geo_location_required))
                    return@setOnClickListener
                }

                if (mMac4.text.isNotEmpty() && mMac5.text.isNotEmpty() && mMac6.text.isNotEmpty()) {
                    UIHelper.hideSoftKeyboard(this.requireActivity())

                    // A _GX app registering a non-panel user goes to doRegisterBRPD. That path
                    // sends all six MAC fields, which works because initEditTextFields bound mMac1
                    // to mMac3 for exactly this case.
                    when {
                        AppType.current == AppType._GX && !GlobalInfo.sRegisterNewPanelUser -> doRegisterBRPD()
                        AppType.current == AppType._4Both || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode -> {
                            if (GlobalInfo.sRegisterNewPanelUser) {
                                doRegisterPanel()
                            } else {
                                doRegisterIPCAM()
                            }
                        }
                        else -> {
                            (activity as RegisterUserActivity).run {
                                if (mRegisterType == RegisterUserActivity.RegisterType.PANEL)
                                    doRegisterPanel()
                                else if (mRegisterType == RegisterUserActivity.RegisterType.VDP)
                                    doRegisterIPCAM()
                            }
                        }
                    }
                } else {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mac))
                    return@setOnClickListener
                }
            }
        }
    }

    /**
     * Binds the account and MAC fields, sets the device-name icon and hint by registration target,
     * and adds watchers that move focus between MAC fields.
     */
    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById(R.id.password_text_field)
        mUsernameEditText = v.findViewById(R.id.username_text_field)
        mConfirmPasswordEditText = v.findViewById(R.id.confirm_password_text_field)
        mEmailEditText = v.findViewById(R.id.email_text_field)
        mPhoneEditText = v.findViewById(R.id.phone_text_field)

        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)

        mDeviceNameEditText = v.findViewById(R.id.device_name_text_field)

        val imgResId: Int
        val hint: String
        // Panel registration uses the new-user icon and the setting-name hint. Other targets use
        // the VDP icon and hint, and _GX hides the field entirely for them.
        if (GlobalInfo.sRegisterNewPanelUser) {
            imgResId = R.drawable.icon_newuser_h
            hint = getString(R.string.v2_setting_name)

        } else {
            if (AppType.current == AppType._GX) {
                mDeviceNameEditText.visibility = View.GONE
            }
            imgResId = R.drawable.icon_newuser_vdp
            hint = getString(R.string.v2_de_vdp_name)
        }
        mDeviceNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(imgResId, 0, 0, 0)
        mDeviceNameEditText.hint = hint

        // _4Both hides the name field for panels too. doRegisterPanel still sends this field's
        // text as panel_name.
        if (AppType.current == AppType._4Both && GlobalInfo.sRegisterNewPanelUser) {
            mDeviceNameEditText.visibility = View.GONE
        }

        // The same condition every MAC reader relies on. When it holds, all six fields are bound
        // and mMac1 to mMac5 advance focus. Otherwise only mMac4 and mMac5 do.
        if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix || (AppType.current == AppType._GX && !GlobalInfo.sRegisterNewPanelUser)) {
            mMac1 = v.findViewById(R.id.mac_address_1)
            mMac2 = v.findViewById(R.id.mac_address_2)
            mMac3 = v.findViewById(R.id.mac_address_3)
            // mMac6 gets no watcher because no field follows it.
            listOf(mMac1, mMac2, mMac3, mMac4, mMac5).forEach { editText ->
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Move on to the next MAC field once a full byte is entered
                        if (s?.length == 2) {
                            // Focus moves only when the length becomes exactly 2. For example,
                            // typing "a" then "b" jumps, but pasting three characters at once does
                            // not.
                            when (editText) {
                                mMac1 -> mMac2.requestFocus()
                                mMac2 -> mMac3.requestFocus()
                                mMac3 -> mMac4.requestFocus()
                                mMac4 -> mMac5.requestFocus()
                                mMac5 -> mMac6.requestFocus()
                            }
                        }
                    }
                })
            }
        } else {
            // With the default prefix the user types only fields four to six, so only mMac4 and
            // mMac5 need to move focus.
            listOf(mMac4, mMac5).forEach { editText ->
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Move on to the next MAC field once a full byte is entered
                        if (s?.length == 2) {
                            when (editText) {
                                mMac4 -> mMac5.requestFocus()
                                mMac5 -> mMac6.requestFocus()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * When the phone-number flag is set, phone_block is made INVISIBLE, which keeps its space in
     * the layout, and phone_number_block is shown. Otherwise phone_block keeps its layout
     * visibility and the new block is GONE. doRegisterPanel picks the phone source by the same
     * flag.
     */
    private fun initPhoneNumberBlock(v: View) {
        if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact)
            v.findViewById<View>(R.id.phone_block).visibility = View.INVISIBLE

        v.findViewById<View>(R.id.phone_number_block).apply {
            visibility = if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact)
                View.VISIBLE
            else
                View.GONE
        }

        val countryCodeEditText = v.findViewById<EditText>(R.id.country_text_field)
        // Shows the flavor's locked country as its name, " - ", and its dialling code. With no
        // locked country the field is empty. valueOf throws IllegalArgumentException if the text
        // is not a CountryCode constant name.
        countryCodeEditText.setText(FlavorFactory.getFlavorInstance().lockCountryCode?.let { "$it - ${CountryCode.valueOf(it.toString()).code}" } ?: "")

        mPhoneNumberEditText = v.findViewById(R.id.phone_number_text_field)
    }

    /**
     * Fills the spinner from TimeZoneHelper.getTimeZones through a HintBaseAdapter, using
     * spinner_custom_view as the hint row. Visibility follows isShowTimeZone, but the adapter is
     * set either way, so the submit checks can always read a selection.
     */
    private fun initTimeZoneSpinner(v: View) {
        mTimeZoneSpinner = v.findViewById(R.id.time_zone_spinner)

        if (FlavorFactory.getFlavorInstance().isShowTimeZone) {
            mTimeZoneSpinner.visibility = View.VISIBLE
        } else {
            mTimeZoneSpinner.visibility = View.GONE
        }

        val hintView = LayoutInflater.from(context).inflate(R.layout.spinner_custom_view, null, false)
        val objects = TimeZoneHelper.getTimeZones()
        val timeZoneAdapter = object : HintBaseAdapter<String>(context, hintView, objects) {
            // For the adapter's hiddenPosition, the row shows the list entry at that index with
            // its icon hidden. Other rows are returned as the base adapter built them.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                if (position == hiddenPosition) {
                    (view.findViewById(R.id.icon_image_view) as ImageView).apply {
                        setImageResource(R.drawable.icon_timezone)
                        visibility = View.GONE
                    }
                    (view.findViewById(R.id.title_text_view) as TextView).text = objects[hiddenPosition]
                }
                return view
        }

        }.apply {
            setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        }
        mTimeZoneSpinner.adapter = timeZoneAdapter
    }

    /**
     * Both name fields are bound even when the block is hidden, because the submit handler's
     * last-name check reads mLastNameEditText whatever the full-name flag says.
     */
    private fun initFullNameBlock(v: View) {
        v.findViewById<View>(R.id.full_name_block).apply {
            visibility = if (FlavorFactory.getFlavorInstance().isShowFullName)
                View.VISIBLE
            else
                View.GONE
        }

        mFirstNameEditText = v.findViewById(R.id.first_name_text_field)
        mLastNameEditText = v.findViewById(R.id.last_name_text_field)
    }

    /**
     * Binds the location fields and the state spinner. The second address line gets the address
     * hint with " 2" appended.
     */
    private fun initPanelLocationBlock(v: View) {
        v.findViewById<View>(R.id.panel_location_block).apply {
            visibility = if (FlavorFactory.getFlavorInstance().isShowPanelLocation)
                View.VISIBLE
            else
                View.GONE
        }

        mPanelStreetAddressEditText = v.findViewById(R.id.address_text_field)
        mPanelStreetAddressSecondEditText = v.findViewById(R.id.address_text_field_second)
        mPanelCityEditText = v.findViewById(R.id.city_text_field)
        mPanelZipCodeEditText = v.findViewById(R.id.zip_code_text_field)

        mPanelStreetAddressSecondEditText.hint = resources.getString(R.string.v2_account_address) + " 2"

        mPanelStateSpinner = v.findViewById(R.id.state_spinner)

        val hintView = LayoutInflater.from(context).inflate(R.layout.spinner_custom_view, null, false)
        val objects = StateHelper.getStates()
        val stateAdapter = object : HintBaseAdapter<String>(context, hintView, objects) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                if (position == hiddenPosition) {
                    (view.findViewById(R.id.icon_image_view) as ImageView).apply {
                        visibility = View.GONE
                    }
                    (view.findViewById(R.id.title_text_view) as TextView).text = objects[hiddenPosition]
                } else {
                    // Rows other than the hint show the state's short form from
                    // StateHelper.mapStateToShortForm. doRegisterPanel applies the same mapping to
                    // the selected item before sending.
                    view.findViewById<TextView>(android.R.id.text1).text = StateHelper.mapStateToShortForm(objects[position])
                }
                return view
            }
        }.apply {
            setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        }
        mPanelStateSpinner.adapter = stateAdapter
    }

    /**
     * Enables the action button from the terms checkbox. In the single-form flow, submit is
     * enabled exactly when the box is checked, and the dimming filter is swapped to match. In the
     * wizard, the next button is touched only while its text equals the submit string, which the
     * next handler sets on reaching page three, so on earlier pages the checkbox has no effect.
     */
    private fun checkInfoForEnablingSubmitButton() {
        if (!FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            mSubmitButton.isEnabled = mAgreesTerms.isChecked

            if (mSubmitButton.isEnabled)
                mSubmitButton.background.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            else
                mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        } else {
            if (mNextButton.text.toString() == resources.getString(R.string.v2_submit)) {
                mNextButton.isEnabled = mAgreesTerms.isChecked
            }
        }
    }

    /**
     * Binds the terms checkbox and its listener, renders the terms link, and fills the single-form
     * country-code spinner.
     */
    private fun initOthers(v: View) {
        mAgreesTerms = v.findViewById(R.id.agree_terms_checkBox)
        mAgreesTerms.setOnCheckedChangeListener { _, _ ->
            checkInfoForEnablingSubmitButton()
        }

        // The terms label is wrapped in an HTML anchor. LinkMovementMethod makes the rendered link
        // open when tapped.
        val terms = "<a href=" + getString(R.string.tos_link) + ">" + getString(R.string.v2_terms_and_conditions) + "</a>"
        mToS = v.findViewById(R.id.tos_label)
        mToS.movementMethod = LinkMovementMethod.getInstance()
        if (Build.VERSION.SDK_INT >= 24) {
            mToS.text = Html.fromHtml(terms, 0)
        } else {
            @Suppress("DEPRECATION") // For versions below Android 7
            mToS.text = Html.fromHtml(terms)
        }

        // Country Code Spinner
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)
        // Entries and codes are parallel arrays, with entry i paired with code i. The code array
        // must have at least as many items as the entry array, or building the list throws
        // ArrayIndexOutOfBoundsException.
        val countryCodeEntries = resources.getStringArray(R.array.country)
        val countryCodeValues = resources.getIntArray(R.array.country_code)
        val countryCodes = Array(countryCodeEntries.size, { "" })
        for (i in countryCodeEntries.indices) {
            // Each label reads name, " - ", code, which is the format onItemSelected splits on.
            countryCodes[i] = countryCodeEntries[i] + " - " + countryCodeValues[i].toString()
        }
        val adapter = ArrayAdapter<String>(context, R.layout.spinner_register_phone, countryCodes).apply {
            setDropDownViewResource(R.layout.spinner_text_left_aligned)
        }
        mCountryCodeSpinner.adapter = adapter

        mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val codeString = countryCodes[position]
                // Takes everything after the first " - ". For "Name - 44", indexOf gives 4, plus 3
                // is 7, leaving "44".
                val countryCode = codeString.substring(codeString.indexOf(" - ") + 3)
                mCountryCode = countryCode
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Builds the three-page wizard: binds the page blocks and step dots, loads the forward
     * animations once, and routes the next button by mPagePosition. On page one it checks the
     * fields and asks the server about the user ID, and this handler itself does not change the
     * page. Page two slides to page three and relabels the button as submit. Page three checks its
     * fields and calls doRegisterPanel.
     */
    private fun initBPRegister(v: View) {
        mPageOneBlock = v.findViewById(R.id.register_first_block)
        mPageTwoBlock = v.findViewById(R.id.register_second_block)
        mPageThreeBlock = v.findViewById(R.id.register_third_block)
        mStepdot1 = v.findViewById(R.id.step1_dot)
        mStepdot2 = v.findViewById(R.id.step2_dot)
        mStepdot3 = v.findViewById(R.id.step3_dot)
        mStepdot4 = v.findViewById(R.id.step4_dot)

        val animOut = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val animIn = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)

        mNextButton = v.findViewById(R.id.next_button)
        mNextButton.setOnClickListener {
            when (mPagePosition) {
                TAG_PAGEONE -> {
                    if ((doCheckPageOneEditText()))
                        doCheckUserID()
                }
                TAG_PAGETWO -> {
                    // Page two has no check of its own, so its fields may be empty when the wizard
                    // moves on.
                    mPageTwoBlock.let {
                        it.startAnimation(animOut)
                        mPageThreeBlock.startAnimation(animIn)
                        it.visibility = View.GONE
                        mPageThreeBlock.visibility = View.VISIBLE
                        // Once the label is the submit string, checkInfoForEnablingSubmitButton
                        // starts gating this button on the terms box.
                        mNextButton.setText(R.string.v2_submit)
                        mStepdot4.setImageResource(R.drawable.icon_step_1)
                        mPagePosition = TAG_PAGETHREE
                    }
                }
                // Registers only when doCheckPageThreeEditText returns true. Otherwise the error
                // labels it set stay visible.
                TAG_PAGETHREE -> when {
                    doCheckPageThreeEditText() -> doRegisterPanel()
                }
            }
        }
        // Created before initPageOne to initPageThree add watchers that write into it with !!, so
        // it exists before any text can change.
        mRegisterUser = RegisterUser()

        initPageOne(v)
        initPageTwo(v)
        initPageThree(v)
    }

    /**
     * Binds the page-one fields and error labels, mirrors the inputs into mRegisterUser, and fills
     * the country spinner with a sorted list.
     */
    private fun initPageOne(v: View) {
        mUsernameEditText = v.findViewById(R.id.userid_editText)
        mPasswordEditText = v.findViewById(R.id.password_editText)
        mConfirmPasswordEditText = v.findViewById(R.id.password_confirm_editText)
        mEmailEditText = v.findViewById(R.id.email_editText)
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)
        mCountryCodeSpinnerPrompt = v.findViewById(R.id.countrycode_spinner_prompt)
        mMobilePhoneEditText = v.findViewById(R.id.mobilephone_editText)
        mLandlineEditText = v.findViewById(R.id.landline_editText)

        mWrongUserIDTextView = v.findViewById(R.id.userid_error_text)
        mWrongPasswordTextView = v.findViewById(R.id.password_error_text)
        mWrongConfirmPWTextView = v.findViewById(R.id.password_confirm_error_text)
        mWrongEmailTextView = v.findViewById(R.id.email_error_text)
        mWrongMobileTextView = v.findViewById(R.id.mobilephone_error_text)

        // Each watcher writes the whole current text into the matching mRegisterUser field on
        // every change, so the object holds the latest value without a separate collect step.
        listOf(mPasswordEditText, mConfirmPasswordEditText, mEmailEditText, mMobilePhoneEditText, mLandlineEditText)
                .forEach { editText ->
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                        override fun afterTextChanged(s: Editable?) {
                            // Keep the registration data in sync with the input fields
                            val value = s.toString()
                            when (editText) {
                                mPasswordEditText -> mRegisterUser!!.mUserPW = value
                                mConfirmPasswordEditText -> mRegisterUser!!.mUserConfirmPW = value
                                mEmailEditText -> mRegisterUser!!.mEmail = value
                                mMobilePhoneEditText -> mRegisterUser!!.mMobile = value
                                mLandlineEditText -> mRegisterUser!!.mLandline = value
                            }
                        }
                    })
                }

        val countries = resources.getStringArray(R.array.bp_country_code_array)
        // Sorted with String.compareTo, which orders by character code, so uppercase letters sort
        // before lowercase. The spinner positions and onItemSelected both index this sorted array,
        // so labels and codes stay aligned.
        countries.sortWith(Comparator { o1, o2 ->
            o1.compareTo(o2)
        })
        val listCountry = Array(countries.size, { "" })
        for (i in countries.indices) {
            // Spaces are removed so a multi-word name becomes a single token matching a
            // CountryCode constant name. valueOf throws IllegalArgumentException for any entry
            // without a matching constant.
            listCountry[i] = countries[i] + " - " + CountryCode.valueOf(countries[i].replace(" ", "")).code
        }

        mCountryCodeSpinner.adapter = ArrayAdapter(context, R.layout.spinner_text_left_aligned, listCountry)
        mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                mRegisterUser!!.mCountryCode = CountryCode.valueOf(countries[position].replace(" ", "")).code
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // The prompt label covers the spinner until it is tapped. Tapping hides the label and
        // opens the spinner's list.
        mCountryCodeSpinnerPrompt.setOnClickListener {
            mCountryCodeSpinnerPrompt.visibility = View.GONE
            mCountryCodeSpinner.performClick()
        }
    }

    /**
     * Binds the name and address fields of page two and mirrors each into mRegisterUser as it
     * changes. The state here is free text, unlike the state spinner of the single form.
     */
    private fun initPageTwo(v: View) {
        mFirstNameEditText = v.findViewById(R.id.firstname_editText)
        mLastNameEditText = v.findViewById(R.id.lastname_editText)
        mStreetAddressEditText = v.findViewById(R.id.address_editText)
        mStateEditText = v.findViewById(R.id.state_editText)
        mZIPcodeEditText = v.findViewById(R.id.zip_editText)

        listOf(mFirstNameEditText, mLastNameEditText, mStreetAddressEditText, mStateEditText, mZIPcodeEditText)
                .forEach { editText ->
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                        override fun afterTextChanged(s: Editable?) {
                            // Keep the registration data in sync with the input fields
                            val value = s.toString()
                            when (editText) {
                                mFirstNameEditText -> mRegisterUser!!.mFirstName = value
                                mLastNameEditText -> mRegisterUser!!.mLastName = value
                                mStreetAddressEditText -> mRegisterUser!!.mStreetAddress = value
                                mStateEditText -> mRegisterUser!!.mState = value
                                mZIPcodeEditText -> mRegisterUser!!.mZipCode = value
                            }
                        }
                    })
                }
    }

    /**
     * Binds the MAC, panel name, language and consent views of page three. MAC fields four to six
     * and the panel name are mirrored into mRegisterUser, and doRegisterPanel later puts the fixed
     * prefix before the MAC bytes.
     */
    private fun initPageThree(v: View) {
        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)
        mDeviceNameEditText = v.findViewById(R.id.panelname_editText)
        mLanguageSpinner = v.findViewById(R.id.language_spinner)
        mWrongMacTextView = v.findViewById(R.id.mac_error_text)
        mWrongPanelNameTextView = v.findViewById(R.id.panelname_error_text)
        mAgreesTerms = v.findViewById(R.id.agree_terms_checkBox)
        mAllowNotice = v.findViewById(R.id.bp_agree_terms_checkBox)
        mToS = v.findViewById(R.id.tos_label)
        mPrivacyLink = v.findViewById(R.id.bptos_label)

        listOf(mDeviceNameEditText, mMac4, mMac5, mMac6).forEach { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Keep the registration data in sync with the input fields
                    val value = s.toString()
                    when (editText) {
                        mDeviceNameEditText -> mRegisterUser!!.mPanelName = value
                        mMac4 -> mRegisterUser!!.mMac4 = value
                        mMac5 -> mRegisterUser!!.mMac5 = value
                        mMac6 -> mRegisterUser!!.mMac6 = value
                    }
                }
            })
        }

        // The spinner shows the strings from bp_language_array, but a selection is stored as the
        // enum constant at the same position.
        val languages = resources.getStringArray(R.array.bp_language_array)
        mLanguageSpinner.adapter = ArrayAdapter(context, R.layout.spinner_text_left_aligned, languages)
        // Language.values() is indexed by spinner position, so bp_language_array must list its
        // languages in the enum's declaration order.
        val values = Language.values()
        if (languages != null) {
            // Preselects the entry equal to the English language string.
            mLanguageSpinner.setSelection(languages.indexOf(resources.getString(R.string.v2_lang_en)))
        }
        mLanguageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Rebuilds both the terms and the privacy anchors from the chosen language's links, so
            // the links shown follow the selected language.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                mRegisterUser!!.mLanguage = values[position]
                val terms = "<a href=" + mRegisterUser!!.mLanguage.basicTosLink + ">" + getString(R.string.v2_terms_and_conditions) + "</a>"
                val privacy = "<a href=" + mRegisterUser!!.mLanguage.privacyLink + ">" + getString(R.string.v2_privacy_notice) + "</a>"
                mToS.movementMethod = LinkMovementMethod.getInstance()
                if (Build.VERSION.SDK_INT >= 24) {
                    mToS.text = Html.fromHtml(terms, 0)
                } else {
                    @Suppress("DEPRECATION") // For versions below Android 7
                    mToS.text = Html.fromHtml(terms)
                }
                mPrivacyLink.movementMethod = LinkMovementMethod.getInstance()
                if (Build.VERSION.SDK_INT >= 24) {
                    mPrivacyLink.text = Html.fromHtml(privacy, 0)
                } else {
                    @Suppress("DEPRECATION") // For versions below Android 7
                    mPrivacyLink.text = Html.fromHtml(privacy)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Uses the same gating as the single form, through the next-button branch of
        // checkInfoForEnablingSubmitButton.
        mAgreesTerms.setOnCheckedChangeListener { _, _ ->
            checkInfoForEnablingSubmitButton()
        }
        // Stores the notice consent as "1" or "0". Until the box is toggled, mNotice keeps the
        // value RegisterUser starts with.
        mAllowNotice.setOnCheckedChangeListener { _, _ ->
            if (mAllowNotice.isChecked) {
                mRegisterUser!!.mNotice = "1"
            } else {
                mRegisterUser!!.mNotice = "0"
            }
        }
    }

    /**
     * Runs every check without stopping, so each error label is shown or hidden on one tap, and
     * returns true only when all of them pass. Username and password need at least 8 characters:
     * "abcdefg" (7) shows the too-short text, while "abcdefgh" (8) clears it. The confirm label
     * appears on any mismatch, and the mobile field must be non-empty. The landline is not
     * checked.
     */
    private fun doCheckPageOneEditText(): Boolean {
        var isFinish = true

        if (mUsernameEditText.text.isEmpty()) {
            mWrongUserIDTextView.visibility = View.VISIBLE
            mWrongUserIDTextView.setText(R.string.v2_mg_required_userid)
            isFinish = false
        } else {
            if (mUsernameEditText.text.length >= 8) {
                mWrongUserIDTextView.visibility = View.GONE
            } else {
                mWrongUserIDTextView.visibility = View.VISIBLE
                mWrongUserIDTextView.setText(R.string.v2_mg_account_username_too_short)
                isFinish = false
            }
        }

        if (mPasswordEditText.text.isEmpty()) {
            mWrongPasswordTextView.visibility = View.VISIBLE
            mWrongPasswordTextView.setText(R.string.v2_mg_required_pw)
            isFinish = false
        } else {
            if (mPasswordEditText.text.length >= 8) {
                mWrongPasswordTextView.visibility = View.GONE
            } else {
                mWrongPasswordTextView.visibility = View.VISIBLE
                mWrongPasswordTextView.setText(R.string.v2_mg_account_pw_too_short)
                isFinish = false
            }
        }

        // Compared as plain strings, so a difference in case or a trailing space counts as a
        // mismatch.
        if (mConfirmPasswordEditText.text.toString() != mPasswordEditText.text.toString()) {
            mWrongConfirmPWTextView.visibility = View.VISIBLE
            isFinish = false
        } else {
            mWrongConfirmPWTextView.visibility = View.GONE
        }

        if (mEmailEditText.text.isEmpty()) {
            mWrongEmailTextView.visibility = View.VISIBLE
            mWrongEmailTextView.setText(R.string.v2_mg_required_email)
            isFinish = false
        } else {
            if (Helper.isEmailValid(mEmailEditText.text.toString())) {
                mWrongEmailTextView.visibility = View.GONE
            } else {
                mWrongEmailTextView.visibility = View.VISIBLE
                mWrongEmailTextView.setText(R.string.v2_mg_invalid_format_email)
                isFinish = false
            }
        }

        if (mMobilePhoneEditText.text.isEmpty()) {
            mWrongMobileTextView.visibility = View.VISIBLE
            isFinish = false
        } else {
            mWrongMobileTextView.visibility = View.GONE
        }
        return isFinish
    }

    /**
     * Requires MAC fields four to six and the panel name to be non-empty, and updates both error
     * labels on each call. The length and content of the MAC fields are not checked here.
     */
    private fun doCheckPageThreeEditText(): Boolean {
        var isFinish = true
        val mac4 = mMac4.text
        val mac5 = mMac5.text
        val mac6 = mMac6.text
        val panelName = mDeviceNameEditText.text

        if (mac4.isNotEmpty() && mac5.isNotEmpty() && mac6.isNotEmpty()) {
            mWrongMacTextView.visibility = View.GONE
        } else {
            mWrongMacTextView.visibility = View.VISIBLE
            isFinish = false
        }
        if (!panelName.isEmpty()) {
            mWrongPanelNameTextView.visibility = View.GONE
        } else {
            mWrongPanelNameTextView.visibility = View.VISIBLE
            isFinish = false
        }
        return isFinish
    }

    /**
     * Steps the wizard back one page with the reverse animations: page three to two, page two to
     * one, and nothing on page one. Each step resets the step dot of the page being left to
     * icon_step_2 and updates mPagePosition. In the single-form flow mPagePosition stays 1, so the
     * unbound wizard views are never touched.
     */
    fun registerKeyDown(keycode: Int) {
        val animOut: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val animIn: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        when {
            mPagePosition == TAG_PAGEONE -> {
            }
            else -> {
                when {
                    mPagePosition == TAG_PAGETWO -> mPageOneBlock.let {
                        it.startAnimation(animIn)
                        mPageTwoBlock.startAnimation(animOut)
                        it.visibility = View.VISIBLE
                        mPageTwoBlock.visibility = View.GONE
                        mStepdot3.setImageResource(R.drawable.icon_step_2)
                        mPagePosition = TAG_PAGEONE
                    }
                    mPagePosition == TAG_PAGETHREE -> {
                        mPageTwoBlock.let {
                            it.startAnimation(animIn)
                            mPageThreeBlock.startAnimation(animOut)
                            it.visibility = View.VISIBLE
                            mPageThreeBlock.visibility = View.GONE
                            mStepdot4.setImageResource(R.drawable.icon_step_2)
                            mPagePosition = TAG_PAGETWO
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the IPCAM registration body from the single-form fields and posts it with
     * REGISTER_IPCAM. The password and its confirmation are encoded the same way. Base64 adds
     * pw_encrypted set to encodeType.type, MD5 adds pw_encrypted set to "hashed", and None sends
     * the plain text with no pw_encrypted key. A null encoder result becomes an empty string.
     */
    private fun doRegisterIPCAM() {
        val params = JSONObject()
        var userPW = mPasswordEditText.text.toString()
        var userConfirmPW = mConfirmPasswordEditText.text.toString()
        val flavor = FlavorFactory.getFlavorInstance()
        val encodeType = flavor.encodeType

        try {
            params.put("id", mUsernameEditText.text.toString())
            params.put("mail", mEmailEditText.text.toString())

            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    userPW = userPW.base64Encoded() ?: ""
                    userConfirmPW = userConfirmPW.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    userPW = userPW.md5Hashed() ?: ""
                    userConfirmPW = userConfirmPW.md5Hashed() ?: ""
                }
                EncodeType.None -> {}
            }

            params.put("passwd", userPW)
            params.put("passwd_confirm", userConfirmPW)
            // Joins all six fields with colons, so AA, BB, CC, DD, EE and FF give
            // "AA:BB:CC:DD:EE:FF". With the default prefix, only fields four to six follow the
            // fixed three-byte prefix.
            if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix) {
                params.put("mac", mMac1.text.toString() +
                        ":" + mMac2.text.toString() +
                        ":" + mMac3.text.toString() +
                        ":" + mMac4.text.toString() +
                        ":" + mMac5.text.toString() +
                        ":" + mMac6.text.toString())
            } else {
                params.put("mac", "00:1d:94:" + mMac4.text.toString() +
                        ":" + mMac5.text.toString() +
                        ":" + mMac6.text.toString())
            }
            // An empty device name falls back to the VDP type string.
            val deviceName = mDeviceNameEditText.text.toString().ifEmpty {
                requireActivity().resources.getString(R.string.v2_de_type_vdp)
            }
            params.put("panel_name", deviceName)
            params.put("dealer", "Climax")
            params.put("panel_type", "security")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.REGISTER_IPCAM, null, params, RegisterIpcamSuccessListener(this, true, this, true),
                RegisterIpcamErrorListener(this, true, this, true, HomePortalCommands.REGISTER_IPCAM), true, null)
    }

    /**
     * Builds the BRPD body with the same id, mail and password encoding as the other requests. It
     * always sends a six-field MAC and no panel name, and posts with REGISTER_PANEL and the BRPD
     * listeners. It is only called for a _GX app registering a non-panel user, where mMac1 to
     * mMac3 are bound.
     */
    private fun doRegisterBRPD() {
        val params = JSONObject()
        var userPW = mPasswordEditText.text.toString()
        var userConfirmPW = mConfirmPasswordEditText.text.toString()
        val flavor = FlavorFactory.getFlavorInstance()
        val encodeType = flavor.encodeType

        try {
            params.put("id", mUsernameEditText.text.toString())
            params.put("mail", mEmailEditText.text.toString())

            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    userPW = userPW.base64Encoded() ?: ""
                    userConfirmPW = userConfirmPW.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    userPW = userPW.md5Hashed() ?: ""
                    userConfirmPW = userConfirmPW.md5Hashed() ?: ""
                }
                EncodeType.None -> {}
            }

            params.put("passwd", userPW)
            params.put("passwd_confirm", userConfirmPW)
            params.put("mac", mMac1.text.toString() +
                    ":" + mMac2.text.toString() +
                    ":" + mMac3.text.toString() +
                    ":" + mMac4.text.toString() +
                    ":" + mMac5.text.toString() +
                    ":" + mMac6.text.toString())
            // dealer and panel_type are fixed strings, not user input.
            params.put("dealer", "Climax")
            params.put("panel_type", "security")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.REGISTER_PANEL, null, params, RegisterBrpdSuccessListener(this, true, this, true),
                RegisterBrpdErrorListener(this, true, this, true, HomePortalCommands.REGISTER_PANEL), true, null)

    }

    /**
     * Builds the panel registration body from one of two sources and posts it with REGISTER_PANEL.
     * The wizard flow reads every value from mRegisterUser, including language and notice consent.
     * The single-form flow reads the views and adds optional keys according to the flavor flags.
     */
    private fun doRegisterPanel() {
        val params = JSONObject()

        if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            val userPW: String
            val userConfirmPW: String
            var encode_userPW = mRegisterUser!!.mUserPW
            var encode_userConfirmPW = mRegisterUser!!.mUserConfirmPW
            val flavor = FlavorFactory.getFlavorInstance()
            val encodeType = flavor.encodeType

            try {
                params.put("id", mRegisterUser!!.mUserID)

                // Encoding works as in the single-form branch. The encoded values are copied into
                // userPW and userConfirmPW before being put.
                when (encodeType) {
                    EncodeType.Base64 -> {
                        params.put("pw_encrypted", encodeType.type)
                        encode_userPW = encode_userPW.base64Encoded() ?: ""
                        encode_userConfirmPW = encode_userConfirmPW.base64Encoded() ?: ""
                    }
                    EncodeType.MD5 -> {
                        params.put("pw_encrypted", "hashed")
                        encode_userPW = encode_userPW.md5Hashed() ?: ""
                        encode_userConfirmPW = encode_userConfirmPW.md5Hashed() ?: ""
                    }
                    EncodeType.None -> {}
                }

                userPW = encode_userPW
                userConfirmPW = encode_userConfirmPW

                params.put("passwd", userPW)
                params.put("passwd_confirm", userConfirmPW)
                params.put("mail", mRegisterUser!!.mEmail)
                params.put("country_code", mRegisterUser!!.mCountryCode)
                params.put("phone", mRegisterUser!!.mMobile)
                params.put("landline", mRegisterUser!!.mLandline)
                params.put("first_name", mRegisterUser!!.mFirstName)
                params.put("last_name", mRegisterUser!!.mLastName)
                params.put("address", mRegisterUser!!.mStreetAddress)
                params.put("state", mRegisterUser!!.mState)
                params.put("zipcode", mRegisterUser!!.mZipCode)
                // Sends the fixed prefix followed by the three mirrored bytes. For example, mMac4
                // "AB", mMac5 "CD" and mMac6 "EF" append ":AB:CD:EF".
                params.put("mac", "00:1d:94:" + mRegisterUser!!.mMac4 + ":" + mRegisterUser!!.mMac5 + ":" + mRegisterUser!!.mMac6)
                params.put("panel_name", mRegisterUser!!.mPanelName)
                // language is the value of the chosen Language constant, and allow_receive_message
                // is the "1" or "0" from the consent box.
                params.put("language", mRegisterUser!!.mLanguage.value)
                params.put("allow_receive_message", mRegisterUser!!.mNotice)
                params.put("panel_type", "security")
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        } else {
            val password = mPasswordEditText.text.toString()
            val confirmPassword = mConfirmPasswordEditText.text.toString()
            val flavor = FlavorFactory.getFlavorInstance()
            val encodeType = flavor.encodeType

            var userPW = password
            var userConfirmPW = confirmPassword

            try {
                params.put("id", mUsernameEditText.text.toString())
                params.put("mail", mEmailEditText.text.toString())

                when (encodeType) {
                    EncodeType.Base64 -> {
                        params.put("pw_encrypted", encodeType.type)
                        userPW = password.base64Encoded() ?: ""
                        userConfirmPW = confirmPassword.base64Encoded() ?: ""
                    }
                    EncodeType.MD5 -> {
                        params.put("pw_encrypted", "hashed")
                        userPW = password.md5Hashed() ?: ""
                        userConfirmPW = confirmPassword.md5Hashed() ?: ""
                    }
                    EncodeType.None -> {}
                }

                params.put("passwd", userPW)
                params.put("passwd_confirm", userConfirmPW)

                // Same MAC rule as doRegisterIPCAM, so all six fields are read only when
                // initEditTextFields bound them.
                if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix) {
                    params.put("mac", mMac1.text.toString() +
                            ":" + mMac2.text.toString() +
                            ":" + mMac3.text.toString() +
                            ":" + mMac4.text.toString() +
                            ":" + mMac5.text.toString() +
                            ":" + mMac6.text.toString())
                } else {
                    params.put("mac", "00:1d:94:" + mMac4.text.toString() +
                            ":" + mMac5.text.toString() +
                            ":" + mMac6.text.toString())
                }

                params.put("panel_name", mDeviceNameEditText.text.toString())
                params.put("panel_type", "security")

                // With the phone-number flag, country_code comes from the flavor's locked country
                // (empty when there is none) and phone from the new field. Otherwise they come
                // from mCountryCode and the older phone field, matching which block
                // initPhoneNumberBlock showed.
                if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
                    params.put("country_code", FlavorFactory.getFlavorInstance().lockCountryCode?.code ?: "")
                    params.put("phone", mPhoneNumberEditText.text.toString())
                } else {
                    params.put("country_code", mCountryCode)
                    params.put("phone", mPhoneEditText.text.toString())
                }

                if (FlavorFactory.getFlavorInstance().isShowTimeZone) {
                    // The spinner's display text is turned into a raw value by
                    // TimeZoneHelper.mapTimeZoneToRawValue before sending.
                    val timeZone = mTimeZoneSpinner.selectedItem.toString()
                    params.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(timeZone))
                }
                if (FlavorFactory.getFlavorInstance().isShowFullName) {
                    params.put("first_name", mFirstNameEditText.text.toString())
                    params.put("last_name", mLastNameEditText.text.toString())
                }
                if (FlavorFactory.getFlavorInstance().isShowPanelLocation) {
                    params.put("address", mPanelStreetAddressEditText.text.toString())
                    params.put("address2", mPanelStreetAddressSecondEditText.text.toString())
                    params.put("city", mPanelCityEditText.text.toString())
                    // The state spinner's long name is converted to its short form before sending.
                    params.put("state", StateHelper.mapStateToShortForm(mPanelStateSpinner.selectedItem.toString()))
                    params.put("zipcode", mPanelZipCodeEditText.text.toString())
                }

                // syncPanelAddrTZ is set to "1" only when the flavor instance is a
                // FlavorNTactFlavor.
                if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                    params.put("syncPanelAddrTZ", "1")
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        sendRESTCommand(HomePortalCommands.REGISTER_PANEL, null, params, RegisterPanelSuccessListener(this, true, this, true),
                RegisterPanelErrorListener(this, true, this, true, HomePortalCommands.REGISTER_PANEL), true, null)

    }

    /**
     * Sends only the typed user ID with REGISTER_CHECK_USER_ID. It passes false in each place
     * where the register calls pass true. This method changes no page itself, and the result goes
     * to the CheckUserId listeners.
     */
    private fun doCheckUserID() {
        val params = JSONObject()
        try {
            params.put("id", mUsernameEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(HomePortalCommands.REGISTER_CHECK_USER_ID, null, params, CheckUserIdSuccessListener(this, false, this, false),
                CheckUserIdErrorListener(this, false, this, false, HomePortalCommands.REGISTER_CHECK_USER_ID), false, null)
    }

    /**
     * Inflates the cancel menu and keeps its item. The !! expect the framework to pass a non-null
     * menu and inflater.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_cancel_button, menu)
        mMenuItemCancelButton = menu!!.findItem(R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = true
    }

    /**
     * The cancel item shows the exit dialog, and true.apply runs that call and yields true,
     * marking the event handled. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.cancel_button -> true.apply {
            showExitWizardDialog()
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Asks before leaving the wizard. Yes finishes the host activity, and no negative button is
     * set.
     */
    private fun showExitWizardDialog() {
        AlertDialog.Builder(context).apply {
            setTitle("")
            setMessage(R.string.v2_wifi_wizard_exit_alert)
            setPositiveButton(R.string.v2_yes) { _: DialogInterface, _: Int ->
                requireActivity().finish()
            }
        }.create().apply {
            // The dialog is added to the inherited mDialogs list before it is shown.
            mDialogs.add(this)
            show()
        }
    }
}
