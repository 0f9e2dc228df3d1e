/*
 * Shows one home-automation rule and lets the user edit or create it: a name, one trigger, up to
 * two more conditions, and an action list held by a child ActionDisplayFragment. The rule comes in
 * through newInstance and lives in mRule. parseRule splits its raw condition string into
 * mParsedConditions, where entry 0 is the trigger and later entries are conditions, and
 * updateAllUI draws that list. Tapping the trigger or a condition starts an editor activity, and
 * onActivityResult writes the returned string back into mRule, regenerates the raw string,
 * reparses and redraws. Save checks the name, then sends the rule as JSON by POST for a new number
 * or PUT for an existing one, and mIsEditing decides whether taps open editors.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.ActionDisplayFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.findSceneButtonPressed
import com.garlenex.fourSecure.helpers.toAlarmString
import com.garlenex.fourSecure.helpers.toDisplayValue
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.models.RulesCenter

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import android.support.v7.app.AlertDialog

class RuleDetailFragment : PollingCommandFragment() {

    /**
     * Three distinct request codes let onActivityResult tell a new condition, an edited condition
     * and a trigger result apart. The trigger editor uses the last code both when adding a trigger
     * and when editing one.
     */
    private val ADD_NEW_CONDITION_ACTIVITY_REQUEST = 500
    private val EDIT_CONDITION_ACTIVITY_REQUEST = 501
    private val EDIT_TRIGGER_ACTIVITY_REQUEST = 502

    /**
     * The two condition rows. mCondition1 shows mParsedConditions[1] and mCondition2 shows every
     * later entry. Their visibility also serves as the count check in reachConditionMaxAmount.
     */
    private lateinit var mCondition1: View
    private lateinit var mCondition2: View
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    private lateinit var mAddConditionButton: ImageView

    private lateinit var mRuleNameTextview: TextView
    private lateinit var mRuleNameEditText: EditText
    private lateinit var mTriggerItemTextview: TextView
    private lateinit var mTriggerItemAreaTextview: TextView
    private lateinit var mTriggerDescriptionTextview: TextView

    private lateinit var mAddTriggerButton: ImageView
    private lateinit var mTriggerContentBlock: View
    private lateinit var mBottomButtonsBlock: View

    /**
     * Must be set by newInstance before onCreateView runs, because onCreateView and
     * onCreateOptionsMenu read it at once. It is replaced whenever the rules center reports a
     * successful update.
     */
    internal lateinit var mRule: Rule

    private lateinit var mActionDisplayFragment: ActionDisplayFragment

    /**
     * True in edit and new-rule modes. The trigger and condition click listeners open editors only
     * while it is true.
     */
    private var mIsEditing =  false

    /**
     * Null until onCreateOptionsMenu inflates the edit menu, which happens only for an existing
     * rule. showViewModeUI re-shows it through ?., so a missing item is skipped.
     */
    private var mEditMenuItem: MenuItem? = null

    /**
     * Binds the views, wires every listener and adds the action child fragment, and only then
     * picks the view or new-rule layout. The order matters because the show...UI methods call into
     * mActionDisplayFragment, so that field must already be assigned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed for onCreateOptionsMenu to be called, which is where the edit button is added.
        setHasOptionsMenu(true)

        val view = inflater.inflate(R.layout.fragment_rule_detail, container, false)

        mRuleNameEditText = view.findViewById(R.id.rule_name_edittext)
        mRuleNameTextview = view.findViewById(R.id.rule_name_textview)
        mTriggerItemTextview = view.findViewById(R.id.trigger_item_textview)
        mTriggerItemAreaTextview = view.findViewById(R.id.trigger_item_area_textview)
        mTriggerDescriptionTextview = view.findViewById(R.id.trigger_description_textview)

        mAddTriggerButton = view.findViewById(R.id.add_trigger_button)
        mAddConditionButton  = view.findViewById(R.id.add_condition_button)

        mTriggerContentBlock = view.findViewById(R.id.trigger_content_block)
        mBottomButtonsBlock = view.findViewById(R.id.bottom_buttons)

        mCondition1 = view.findViewById(R.id.condition1)
        mCondition2 = view.findViewById(R.id.condition2)

        mSaveButton = view.findViewById(R.id.save_button)
        mCancelButton = view.findViewById(R.id.cancel_button)

        // After the rules center updates, the rule is looked up again by mNo so the screen shows
        // the stored copy. If no rule with that number remains, an empty Rule takes its place and
        // the screen returns to view mode. The control-update and failure callbacks do nothing.
        mRulesCenterListener = object : DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessful() {
                mRule = RulesCenter.getInstace().rules.find{it.mNo == mRule.mNo} ?: Rule(mEmptyRule = true)
                showViewModeUI()
            }
        }

        // The trigger is mParsedConditions[0]. Tapping the block opens the trigger editor with it
        // only while editing, and only once a trigger exists.
        mTriggerContentBlock.setOnClickListener {
            if( mIsEditing && mRule.mParsedConditions.size > 0 ) {
                startActivityForResult(EditTriggerActivity.newIntent(context, mRule.mParsedConditions[0]), EDIT_TRIGGER_ACTIVITY_REQUEST)
            }
        }

        // The list order fixes each row's index as position plus one. So mCondition1 maps to entry
        // 1 and mCondition2 to entry 2, right after the trigger at entry 0.
        val conditionViews = arrayListOf(mCondition1, mCondition2)

        for( view in conditionViews ) {
            view.setOnClickListener {
                val index = conditionViews.indexOf(it) + 1
                // The size check skips rows that have no matching entry. The index is stored
                // before launch because onActivityResult reads it to know which entry to replace.
                if( mIsEditing && mRule.mParsedConditions.size > index ) {
                    mCurrentEditingConditionIndex = index
                    startActivityForResult(EditConditionActivity.newIntent(context, mRule.mParsedConditions[mCurrentEditingConditionIndex]), EDIT_CONDITION_ACTIVITY_REQUEST)
                }
            }

            // The same list is passed to the long-click listener so it can tell which row was
            // pressed. setConditionViewsLongClickable turns long clicks on and off with the mode.
            view.setOnLongClickListener(ConditionLongClickListener(this, conditionViews))
        }

        mSaveButton.setOnClickListener {
            // Hides the keyboard before anything else, so it is closed even when validation then
            // stops the save.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this@RuleDetailFragment.view!!.windowToken, 0)

            // Each of these validation failures shows its message, if it has one, and ends the
            // click without saving. Other exception types are not caught here.
            try {
                mRuleNameEditText.text.toString().validated(ValidatorType.normal)
            }catch (e: ValidationException.IsEmptyException){
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            }catch (e: ValidationException.LengthLimitException){
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            }catch (e: ValidationException.InvalidFormatException){
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            }catch (e: ValidationException.ContainsSpecialCharException){
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            }catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException){
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            }

            // An empty action string is checked before a missing trigger, so with both missing
            // only the action message shows. An empty mNo marks a rule that was never stored; it
            // gets a new number by POST, and any other mNo is updated by PUT.
            if( mActionDisplayFragment.mActionString == "" ) {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_at_least_one_action_required))
            }
            else if( mRule.mParsedConditions.size == 0 ) {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_trigger_required))
            }
            else {
                if( mRule.mNo == "" )
                    doPostRule(null)
                else
                    doPostRule(mRule.mNo)
            }
        }

        mCancelButton.setOnClickListener(RuleCancelListener(this))

        // Starts the trigger editor with an empty condition. The result comes back under the same
        // request code as editing an existing trigger.
        mAddTriggerButton.setOnClickListener {
            startActivityForResult(EditTriggerActivity.newIntent(context, ParsedRuleCondition(mEmptyRuleCondition = true)), EDIT_TRIGGER_ACTIVITY_REQUEST)
        }

        mAddConditionButton.setOnClickListener {
            // A new condition needs a trigger in place and a free row. Otherwise a dialog explains
            // why, showing the trigger-required message if there is no trigger and the limit
            // message if not. The else branch runs only when one of the two holds, so the dialog
            // always gets a message.
            if( mRule.mParsedConditions.size > 0 && !reachConditionMaxAmount() )
                startActivityForResult(EditConditionActivity.newIntent(context, ParsedRuleCondition(mEmptyRuleCondition = true)), ADD_NEW_CONDITION_ACTIVITY_REQUEST)
            else{
                val alertDialog = AlertDialog.Builder(context)
                        .apply {
                            setTitle("")

                            if( mRule.mParsedConditions.size == 0 )
                                setMessage(R.string.v2_mg_trigger_required)
                            else if( reachConditionMaxAmount() )
                                setMessage(R.string.v2_mg_max_limit_reached)
                        }.create()

                mDialogs.add(alertDialog)

                with(alertDialog){
                    show()
                    setCancelable(true)
                    setCanceledOnTouchOutside(true)
                }
            }
        }

        // Area labels show only when the flavor asks for them. The same check is repeated for each
        // condition row in updateConditionsUI.
        val flavor = FlavorFactory.getFlavorInstance()
        if(flavor.isShowAreaType){
            mTriggerItemAreaTextview.visibility = View.VISIBLE
        }else if(!flavor.isShowAreaType){
            mTriggerItemAreaTextview.visibility = View.GONE
        }

        // The field is assigned before the mode methods below, which call setEditalbe and
        // updateActionViews on it.
        mActionDisplayFragment = ActionDisplayFragment.newInstance(true)
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.action_container, mActionDisplayFragment).commit()

        // An existing rule opens read-only. An empty one opens straight into the new-rule layout,
        // with no trigger block.
        if( !mRule.mEmptyRule )
            showViewModeUI()
        else
            showNewRuleUI()

        return view

    }

    /**
     * Read-only mode, also entered from the rules-center listener after data refreshes. It
     * reparses mRule and redraws before restoring the edit menu item, then hands mActionRawString
     * to the action fragment and switches it to non-editable.
     */
    private fun showViewModeUI(){
        mIsEditing = false

        mBottomButtonsBlock.visibility = View.GONE

        mAddTriggerButton.visibility = View.INVISIBLE
        mAddConditionButton.visibility = View.INVISIBLE

        mRuleNameTextview.text = mRule.mName
        mRuleNameTextview.visibility = View.VISIBLE
        mRuleNameEditText.visibility = View.INVISIBLE

        parseRule(mRule)
        updateAllUI()

        mEditMenuItem?.isVisible = true

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // view is null when the fragment has no view, and the keyboard is then left alone.
        if( view != null )
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

        mActionDisplayFragment.setEditalbe(false)
        mActionDisplayFragment.updateActionViews(mRule.mActionRawString)

        setConditionViewsLongClickable(false)
    }

    /**
     * Edit mode for an existing rule. The name field is prefilled, and the trigger block stays
     * visible so tapping it edits the trigger. The add-trigger button is hidden because a trigger
     * is already set.
     */
    private fun showEditModeUI(){
        mIsEditing = true

        mRuleNameTextview.visibility = View.INVISIBLE
        mRuleNameEditText.visibility = View.VISIBLE
        mRuleNameEditText.setText(mRule.mName)

        parseRule(mRule)
        updateAllUI()

        mBottomButtonsBlock.visibility = View.VISIBLE
        mAddTriggerButton.visibility = View.INVISIBLE
        mTriggerContentBlock.visibility = View.VISIBLE
        mAddConditionButton.visibility = View.VISIBLE

        mActionDisplayFragment.setEditalbe(true)

        setConditionViewsLongClickable(true)
    }

    /**
     * New-rule mode. The trigger block stays hidden until a trigger is chosen, and updateTriggerUI
     * makes it visible when the trigger result is drawn.
     */
    private fun showNewRuleUI(){
        mIsEditing = true

        mRuleNameTextview.visibility = View.INVISIBLE
        mRuleNameEditText.visibility = View.VISIBLE

        mBottomButtonsBlock.visibility = View.VISIBLE

        mAddTriggerButton.visibility = View.VISIBLE
        mTriggerContentBlock.visibility = View.GONE

        mAddConditionButton.visibility = View.VISIBLE

        mActionDisplayFragment.setEditalbe(true)

        setConditionViewsLongClickable(true)
    }

    /**
     * The edit button exists only for an existing rule when GlobalInfo.sXML_Version is not 2.
     * Otherwise mEditMenuItem stays null.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        if( !mRule.mEmptyRule && GlobalInfo.sXML_Version != 2 ) {
            inflater?.inflate(R.menu.menu_edit_button, menu)

            mEditMenuItem = menu?.findItem(R.id.edit_button)
        }
    }

    /**
     * Choosing edit switches to edit mode, or to the new-rule layout for an empty rule, and hides
     * the button. showViewModeUI makes it visible again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_button -> {
                if( !mRule.mEmptyRule )
                    showEditModeUI()
                else
                    showNewRuleUI()

                item.isVisible = false

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Long clicks on condition rows are allowed only while editing.
     */
    private fun setConditionViewsLongClickable(longClickable: Boolean){
        arrayListOf(mCondition1, mCondition2).forEach {
            it.isLongClickable = longClickable
        }
    }

    /**
     * Both rows are hidden first so a removed condition leaves no stale row, and each remaining
     * entry then turns its row back on. Entry 0 always goes to the trigger area. With an empty
     * list nothing is redrawn, so the trigger area keeps its last content.
     */
    internal fun updateAllUI(){
        mCondition1.visibility = View.GONE
        mCondition2.visibility = View.GONE

        if( mRule.mParsedConditions.isNotEmpty() ) {
            mRule.mParsedConditions.forEachIndexed { index, parsedRuleCondition ->
                when( index ) {
                    0 -> updateTriggerUI(parsedRuleCondition)
                    else -> updateConditionsUI(index, parsedRuleCondition)
                }
            }
        }
    }

    /**
     * Reads the row visibility set by updateAllUI, so it is only accurate after a redraw. Two
     * visible rows mean two conditions besides the trigger.
     */
    private fun reachConditionMaxAmount() : Boolean{
        if( mCondition1.visibility == View.VISIBLE && mCondition2.visibility == View.VISIBLE )
            return true

        return false
    }

    /**
     * Sets the three trigger texts by trigger type. A null trigger changes nothing. A type not
     * listed leaves the texts as they were but still makes the block visible. Schedule and lux
     * types clear the area text.
     */
    private fun updateTriggerUI(trigger: ParsedRuleCondition?){
        trigger?.also {
            mTriggerContentBlock.visibility = View.VISIBLE

            when( it.type ){
                RuleConditionParser.MODE_CHANGE -> {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_mode_change)
                    mTriggerItemAreaTextview.text = toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = toModeString(it.mMode)
                }
                RuleConditionParser.MODE_CHANGE_EXIT -> {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_mode_change_exit)
                    mTriggerItemAreaTextview.text = toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = toModeString(it.mMode)
                }
                RuleConditionParser.MODE_START_ENTRY -> {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_mode_change_entry)
                    mTriggerItemAreaTextview.text = toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = toModeString(it.mMode)
                }
                RuleConditionParser.DC_OPEN ->{
                    // For door-contact triggers the label depends on the device type. When no
                    // device is found, return leaves updateTriggerUI entirely, since also is
                    // inline, so the area and description keep their old text.
                    var deviceHelper = DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea)
                    if(deviceHelper == null){
                        return
                    }else{
                        if(deviceHelper.type == "device_type.dido50"){
                            mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_di_open)
                        }else if(deviceHelper.type == "device_type.dio52_di"){
                            mTriggerItemTextview.setText(getString(R.string.v2_de_type_dio52_di) + " " + getString(R.string.v2_de_dio52_status_1))
                        }else{
                            mTriggerItemTextview.setText(R.string.v2_de_status_dc_open)
                        }
                    }
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))
                }
                RuleConditionParser.DC_CLOSE ->{
                    var deviceHelper = DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea)
                    if(deviceHelper == null){
                        return
                    }else{
                        if(deviceHelper.type == "device_type.dido50"){
                            mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_di_closed)
                        }else if(deviceHelper.type == "device_type.dio52_di"){
                            mTriggerItemTextview.setText(getString(R.string.v2_de_type_dio52_di) + " " + getString(R.string.v2_de_dio52_status_0))
                        }else{
                            mTriggerItemTextview.setText(R.string.v2_de_status_dc_close)
                        }
                    }
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))
                }
                // The period is formatted by toTimePeriodDegree; for example "600" shows as 10
                // minutes.
                RuleConditionParser.DC_OPEN_FOR_AWHILE ->{
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_dc_open_awhile)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea)) + " / " + toTimePeriodDegree(it.mDCforAwhaleTimePeriod)
                }
                RuleConditionParser.DC_CLOSE_FOR_AWHILE ->{
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_dc_closed_awhile)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea)) + " / " + toTimePeriodDegree(it.mDCforAwhaleTimePeriod)
                }
                RuleConditionParser.MOTION_DETECTED -> {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_motion)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    var deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    // A missing device adds no region. Only "device_type.ipcam" adds a region:
                    // "1" and "2" by number, and "3" as any. Other region values add nothing.
                    val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone, it.mArea)
                    if(device?.type == "device_type.ipcam"){
                        when(it.mMotionRegion){
                            "1" ->{
                                deviceName = deviceName + " / " + getString(R.string.v2_cm_region) +" 1"
                            }
                            "2" ->{
                                deviceName = deviceName + " / " + getString(R.string.v2_cm_region) +" 2"
                            }
                            "3" ->{
                                deviceName = deviceName + " / " + getString(R.string.v2_de_parameter_any)
                            }
                        }
                    }

                    mTriggerDescriptionTextview.text = deviceName

                }
                RuleConditionParser.MOTION_RESTORED -> {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_no_motion)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))
                }
                RuleConditionParser.SCENE_PRESSED -> {
                    // A missing device gets the scene button label. "device_type.vdp" gets its own label.
                    val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone, it.mArea)
                    if(device?.type == "device_type.vdp"){
                        mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_vdp_button_pressed)
                    }else{
                        mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_scene_button_pressed)
                    }
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    // The description joins the device name with the label found for
                    // mSceneButtonPressed in the flavor's scene-button array.
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea)) + " / " + FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context).findSceneButtonPressed(it.mSceneButtonPressed)
                }
                RuleConditionParser.TRIGGER_ALARM -> {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_alarm)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    mTriggerDescriptionTextview.text = it.mAlarm.toAlarmString()
                }
                // Above shows the lower bound and below shows the upper bound, each through
                // toCelciusDegree. Humidity, lux and power below follow the same pattern: min for
                // above, max for below.
                RuleConditionParser.TEMPERATURE_ABOVE -> {
                    mTriggerItemTextview.setText(R.string.v2_temperature_above)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)
                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))
                    mTriggerDescriptionTextview.text = deviceName +" / " + toCelciusDegree(it.mTemperatureRangeMin)
                }
                RuleConditionParser.TEMPERATURE_BELOW -> {
                    mTriggerItemTextview.setText(R.string.v2_temperature_below)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text = deviceName +" / " + toCelciusDegree(it.mTemperatureRangeMax)

                }
                RuleConditionParser.HUMIDITY_ABOVE -> {
                    mTriggerItemTextview.setText(R.string.v2_humidity_above)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text = deviceName +" / " + "" + it.mHumidityRangeMin + "%"

                }
                RuleConditionParser.HUMIDITY_BELOW -> {
                    mTriggerItemTextview.setText(R.string.v2_humidity_below)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text = deviceName +" / " + "" + it.mHumidityRangeMax + "%"

                }
                RuleConditionParser.AIR_QUALITY_INDEX ->{

                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_aqi)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    var combine_string : String
                    // A value of exactly "50" shows the good label and every other value shows the
                    // poor label. The fair type has its own branch below.
                    if(it.mAirQualityIndex.equals("50")) {
                        combine_string = deviceName + " / " + getText(R.string.v2_ha_rule_trigger_aqs_good)

                    }else{
                        combine_string = deviceName + " / " + getText(R.string.v2_ha_rule_trigger_aqs_poor)
                    }

                    mTriggerDescriptionTextview.text =  combine_string
                }
                RuleConditionParser.AIR_QUALITY_INDEX_FAIR->{

                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_aqi)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text =  deviceName + " / " + getText(R.string.v2_ha_rule_trigger_aqs_fair)
                }

                RuleConditionParser.AIR_QUALITY_CO2 ->{

                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_co2)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    var combine_string : String
                    // Same pattern for CO2: exactly "800" shows good, and anything else shows
                    // poor.
                    if(it.mAirQualityCO2.equals("800")) {
                        combine_string = deviceName + " / " + getText(R.string.v2_ha_rule_trigger_aqs_good)

                    }else{
                        combine_string = deviceName + " / " + getText(R.string.v2_ha_rule_trigger_aqs_poor)
                    }

                    mTriggerDescriptionTextview.text =  combine_string
                }

                RuleConditionParser.AIR_QUALITY_CO2_FAIR->{

                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_co2)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text =  deviceName + " / " + getText(R.string.v2_ha_rule_trigger_aqs_fair)

                }

                RuleConditionParser.POWER_CONSUMPTION_ABOVE -> {

                    mTriggerItemTextview.setText(R.string.v2_power_consumption_above)
                    mTriggerItemAreaTextview.text =  toAreaString(it.mArea)

                   val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text = deviceName +" / " + it.mPowerConsumptionRangeMin.toDisplayValue() + "W"

                }

                // Dated schedules describe their timing through getScheduleDisplayString with
                // isTrigger true, so daily and weekly triggers show only the start time.
                RuleConditionParser.SCHEDULE_ONCE -> {
                    mTriggerItemTextview.setText(R.string.v2_schedule_once)

                    mTriggerItemAreaTextview.text =  ""

                    mTriggerDescriptionTextview.text = getScheduleDisplayString(it, true)
                }

                RuleConditionParser.SCHEDULE_EVERYMONTH -> {
                    mTriggerItemTextview.setText(R.string.v2_schedule_monthly)

                    mTriggerItemAreaTextview.text =  ""

                    mTriggerDescriptionTextview.text = getScheduleDisplayString(it, true)
                }

                RuleConditionParser.SCHEDULE_EVERYWEEK -> {
                    mTriggerItemTextview.setText(R.string.v2_schedule_weekly)

                    mTriggerItemAreaTextview.text =  ""

                    mTriggerDescriptionTextview.text = getScheduleDisplayString(it, true)
                }

                RuleConditionParser.SCHEDULE_EVERYDAY -> {
                    mTriggerItemTextview.setText(R.string.v2_schedule_daily)

                    mTriggerItemAreaTextview.text =  ""

                    mTriggerDescriptionTextview.text = getScheduleDisplayString(it, true)
                }

                // Repeating interval schedules carry no extra detail, so the area and description
                // are cleared.
                RuleConditionParser.SCHEDULE_EVERYHOUR -> {
                    mTriggerItemTextview.setText(R.string.v2_schedule_hourly)
                    mTriggerItemAreaTextview.text = ""
                    mTriggerDescriptionTextview.text = ""
                }

                RuleConditionParser.SCHEDULE_EVERY30MINS -> {
                    mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute)
                    mTriggerItemAreaTextview.text = ""
                    mTriggerDescriptionTextview.text = ""
                }

                RuleConditionParser.SCHEDULE_EVERY20MINS -> {
                    mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute)
                    mTriggerItemAreaTextview.text = ""
                    mTriggerDescriptionTextview.text = ""
                }

                RuleConditionParser.SCHEDULE_EVERY15MINS -> {
                    mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute)
                    mTriggerItemAreaTextview.text = ""
                    mTriggerDescriptionTextview.text = ""
                }

                RuleConditionParser.SCHEDULE_EVERY10MINS -> {
                    mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute)
                    mTriggerItemAreaTextview.text = ""
                    mTriggerDescriptionTextview.text = ""
                }

                RuleConditionParser.LUX_ABOVE -> {
                    mTriggerItemTextview.setText(R.string.v2_lux_above)

                    mTriggerItemAreaTextview.text =  ""

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text = deviceName +" / " + getString(R.string.v2_lux_level) + " " + it.mLuxRangeMin
                }

                RuleConditionParser.LUX_BELOW -> {
                    mTriggerItemTextview.setText(R.string.v2_lux_below)

                    mTriggerItemAreaTextview.text =  ""

                    val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(it.mZone , it.mArea))

                    mTriggerDescriptionTextview.text = deviceName +" / " + getString(R.string.v2_lux_level) + " " + it.mLuxRangeMax
                }

            }
        }
    }

    /**
     * Index into mParsedConditions of the condition being edited. The row click listener sets it
     * before the editor starts, and it is read when the result arrives.
     */
    private var mCurrentEditingConditionIndex = 1

    /**
     * Index 1 draws into mCondition1 and any other index draws into mCondition2. A type not
     * handled leaves the row's texts unchanged but still makes the row visible.
     */
    private fun updateConditionsUI(index: Int, condition: ParsedRuleCondition){
        val conditionView = if( index == 1 ) mCondition1 else mCondition2

        val itemTextview: TextView = conditionView.findViewById(R.id.condition_item_textview)
        val itemAreaTextview: TextView = conditionView.findViewById(R.id.condition_item_area_textview)
        val descriptionTextview: TextView = conditionView.findViewById(R.id.condition_description_textview)

        conditionView.visibility = View.VISIBLE


        val flavor = FlavorFactory.getFlavorInstance()
        if(flavor.isShowAreaType){
            itemAreaTextview.visibility = View.VISIBLE
        }else if(!flavor.isShowAreaType){
            itemAreaTextview.visibility = View.GONE
        }
        when( condition.type ) {
            RuleConditionParser.MODE_CHANGE -> {
                itemTextview.setText(R.string.v2_security_mode)
                itemAreaTextview.text = toAreaString(condition.mArea)
                descriptionTextview.text = toModeString(condition.mMode)
            }
            RuleConditionParser.TEMPERATURE_RANGE -> {
                itemTextview.setText(R.string.v2_temperature_range)
                itemAreaTextview.text = toAreaString(condition.mArea)
                val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(condition.mZone, condition.mArea))
                // Each bound goes through getTemperatureString, so a missing device or a short
                // value gives an empty side; with both missing the range shows as "~".
                val range = getTemperatureString(condition.mArea, condition.mZone, condition.mTemperatureRangeMin) + "~" + getTemperatureString(condition.mArea, condition.mZone, condition.mTemperatureRangeMax)
                descriptionTextview.text = deviceName + " / " + range
            }
            RuleConditionParser.LUX_RANGE -> {
                itemTextview.setText(R.string.v2_lux_level_range)
                itemAreaTextview.text = toAreaString(condition.mArea)
                val deviceName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(condition.mZone, condition.mArea))
                // Lux bounds are shown as stored, with no unit conversion.
                val range = condition.mLuxRangeMin + "~" + condition.mLuxRangeMax
                descriptionTextview.text = deviceName + " / " + range
            }
            // Schedule rows pass isTrigger false, so daily and weekly rows show a start ~ end
            // window.
            RuleConditionParser.SCHEDULE_ONCE -> {
                itemTextview.setText(R.string.v2_schedule_once)
                itemAreaTextview.text = ""
                descriptionTextview.text = getScheduleDisplayString(condition, false)
            }
            RuleConditionParser.SCHEDULE_EVERYMONTH -> {
                itemTextview.setText(R.string.v2_schedule_monthly)
                itemAreaTextview.text = ""
                descriptionTextview.text = getScheduleDisplayString(condition, false)
            }
            RuleConditionParser.SCHEDULE_EVERYWEEK -> {
                itemTextview.setText(R.string.v2_schedule_weekly)
                itemAreaTextview.text = ""
                descriptionTextview.text = getScheduleDisplayString(condition, false)
            }
            RuleConditionParser.SCHEDULE_EVERYDAY -> {
                itemTextview.setText(R.string.v2_schedule_daily)
                itemAreaTextview.text = ""
                descriptionTextview.text = getScheduleDisplayString(condition, false)
            }
            RuleConditionParser.SCHEDULE_EVERYHOUR -> {
                itemTextview.text = getString(R.string.v2_schedule_hourly)
                itemAreaTextview.text = ""
                descriptionTextview.text = ""
            }

            RuleConditionParser.SCHEDULE_EVERY30MINS -> {
                itemTextview.text = getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute)
                itemAreaTextview.text = ""
                descriptionTextview.text = ""
            }

            RuleConditionParser.SCHEDULE_EVERY20MINS -> {
                itemTextview.text = getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute)
                itemAreaTextview.text = ""
                descriptionTextview.text = ""
            }

            RuleConditionParser.SCHEDULE_EVERY15MINS -> {
                itemTextview.text = getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute)
                itemAreaTextview.text = ""
                descriptionTextview.text = ""
            }

            RuleConditionParser.SCHEDULE_EVERY10MINS -> {
                itemTextview.text = getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute)
                itemAreaTextview.text = ""
                descriptionTextview.text = ""
            }

        }
    }

    /**
     * Results with null data are ignored, as are results other than RESULT_OK. All three branches
     * end by regenerating the raw string, reparsing and redrawing, which keeps mParsedConditions
     * and the rows in step with mRule.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if( data != null ) {
            if( requestCode == ADD_NEW_CONDITION_ACTIVITY_REQUEST ) {
                if( resultCode == Activity.RESULT_OK && data.hasExtra(EDIT_CONDITION_RESULT_EXTRA) ) {
                    data.getStringExtra(EDIT_CONDITION_RESULT_EXTRA)?.also {
                        // Adds "&&" only when a condition already exists; for example "A" plus a
                        // new "B" becomes "A&&B".
                        if( mRule.mConditionString == "" )
                            mRule.mConditionString = it
                        else
                            mRule.mConditionString += "&&$it"

                        mRule.mConditionRawString = mRule.generateConditionRawString()

                        parseRule(mRule)
                        updateAllUI()
                    }
                }
            }
            else if(requestCode == EDIT_CONDITION_ACTIVITY_REQUEST ) {
                if( resultCode == Activity.RESULT_OK && data.hasExtra(EDIT_CONDITION_RESULT_EXTRA) ) {
                    data.getStringExtra(EDIT_CONDITION_RESULT_EXTRA)?.also {
                        // Replaces the edited entry's raw text, then rebuilds the condition string
                        // from entry 1 onward. For entries [T, A, B'] the result is "A&&B'".
                        mRule.mParsedConditions[mCurrentEditingConditionIndex].mRawString = it

                        // Rebuild the condition string from every item after the trigger
                        mRule.mConditionString = ""
                        mRule.mParsedConditions.forEachIndexed { index, parsedRuleCondition ->
                            if( index != 0 ) {
                                if( index == mRule.mParsedConditions.size - 1 )
                                    mRule.mConditionString += parsedRuleCondition.mRawString // Last Condition Item
                                else
                                    mRule.mConditionString += "${parsedRuleCondition.mRawString}&&"
                            }
                        }

                        mRule.mConditionRawString = mRule.generateConditionRawString()
                        parseRule(mRule)

                        updateAllUI()
                    }
                }
            }
            else if(requestCode == EDIT_TRIGGER_ACTIVITY_REQUEST ) {
                if( resultCode == Activity.RESULT_OK && data.hasExtra(EDIT_CONDITION_RESULT_EXTRA) ) {
                    data.getStringExtra(EDIT_CONDITION_RESULT_EXTRA)?.also {
                        // The returned trigger replaces the old one, and the condition string is
                        // kept.
                        mRule.mTriggerString = it
                        mRule.mConditionRawString = mRule.generateConditionRawString()
                        parseRule(mRule)

                        updateAllUI()
                    }
                }
            }
        }
    }

    /**
     * Areas "1" to "5" become the area label followed by the number. Any other value, including an
     * empty one, gives an empty string.
     */
    private fun toAreaString(area: String) =
            when( area ) {
                "1" -> "${getString(R.string.v2_area)} 1"
                "2" -> "${getString(R.string.v2_area)} 2"
                "3" -> "${getString(R.string.v2_area)} 3"
                "4" -> "${getString(R.string.v2_area)} 4"
                "5" -> "${getString(R.string.v2_area)} 5"
                else -> ""
            }

    private fun toModeString(mode: String) = FlavorFactory.getFlavorInstance().toModeString(context, mode)

    /**
     * Needs a known device for unit handling. The stored value is divided by 100, so "2350" gives
     * "23.5", which the helper formats in the current unit. Values shorter than three characters,
     * or with no matching device, give an empty string. toFloat throws NumberFormatException for
     * non-numeric text.
     */
    private fun getTemperatureString( area:String , zone:String, temp: String): String{


        val deviceHelper = DevicesCenter.getInstace().getDeviceByZoneAndArea(zone, area)

        if(deviceHelper != null){
            if(temp.length >= 3) {
                var tempInCelsius = (temp.toFloat()/100).toString()
                return UIHelper.getDegreeWithCurrentMeasurementUnit(deviceHelper,tempInCelsius, resources)
            }else{
                return ""
            }
        }else{
            return ""
        }

    }

   /**
    * The stored date is read as yyyy/MM/dd. mDateFormat 1 rewrites it as dd/MM/yyyy and 2 as
    * MM/dd/yyyy; 0 or any other value keeps it as stored. parse throws ParseException for text
    * that does not match, and nothing here catches it.
    */
   private fun getScheduleOnceDate(condition: ParsedRuleCondition):String{


       var convertedScheduleOnceDate = condition.mScheduleOnceDate


       when(GlobalInfo.sUserInfo.mDateFormat)
       {
           0 ->{
               convertedScheduleOnceDate = condition.mScheduleOnceDate
           }
           1 ->{
               val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
               val date = sdf.parse(condition.mScheduleOnceDate)
               val sdfDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
               convertedScheduleOnceDate = sdfDate.format(date)
           }
           2 ->{
               val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
               val date = sdf.parse(condition.mScheduleOnceDate)
               val sdfDate = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
               convertedScheduleOnceDate = sdfDate.format(date)
           }
       }

       return convertedScheduleOnceDate
   }

    /**
     * Builds the detail text for dated schedules. Any other type returns an empty string.
     */
    private fun getScheduleDisplayString(condition: ParsedRuleCondition, isTrigger: Boolean) : String{
        var outputString = ""
        when( condition.type ) {
            RuleConditionParser.SCHEDULE_ONCE ->{
                outputString = getScheduleOnceDate(condition) + " / " + condition.mScheduleTimeStart
            }

            RuleConditionParser.SCHEDULE_EVERYMONTH ->{
                // The day number gets a fixed "th" suffix, so "15" shows as "15th / " followed by
                // the start time.
                outputString = condition.mScheduleEveryMonthDate + "th / " + condition.mScheduleTimeStart
            }

            RuleConditionParser.SCHEDULE_EVERYDAY -> {
                if(isTrigger)
                {
                    outputString = condition.mScheduleTimeStart
                }
                else
                {
                    outputString = condition.mScheduleTimeStart + " ~ " + condition.mScheduleTimeEnd
                }
            }

            RuleConditionParser.SCHEDULE_EVERYWEEK -> {
                // Each selected day adds its label and a space, in stored order, and unknown day
                // values add nothing. The time then follows after " / ", so two days end with two
                // labels, each with its trailing space, before the separator.
                condition.mScheduleEveryWeekDays.forEach {
                    when (it) {
                        RuleConditionParser.SCHEDULE_EVERYWEEK_SUNDAY -> {
                            outputString += getString(R.string.v2_weekday_sun) + " "
                        }

                        RuleConditionParser.SCHEDULE_EVERYWEEK_MONDAY -> {
                            outputString += getString(R.string.v2_weekday_mon) + " "
                        }

                        RuleConditionParser.SCHEDULE_EVERYWEEK_TUESDAY -> {
                            outputString += getString(R.string.v2_weekday_tue) + " "
                        }

                        RuleConditionParser.SCHEDULE_EVERYWEEK_WEDNESDAY -> {
                            outputString += getString(R.string.v2_weekday_wed) + " "
                        }

                        RuleConditionParser.SCHEDULE_EVERYWEEK_THURSDAY -> {
                            outputString += getString(R.string.v2_weekday_thu) + " "
                        }

                        RuleConditionParser.SCHEDULE_EVERYWEEK_FRIDAY -> {
                            outputString += getString(R.string.v2_weekday_fri) + " "
                        }

                        RuleConditionParser.SCHEDULE_EVERYWEEK_SATURDAY -> {
                            outputString += getString(R.string.v2_weekday_sat) + " "
                        }
                    }

                }

                if(isTrigger)
                {
                    outputString += " / " + condition.mScheduleTimeStart
                }
                else
                {
                    outputString += " / " + condition.mScheduleTimeStart + " ~ " + condition.mScheduleTimeEnd
                }
            }
        }
        return outputString
    }

    /**
     * Picks the lowest rule number from "1" to "100" that no stored rule uses, compared as
     * strings. With "1", "2" and "4" taken it returns "3". It returns null when all hundred are
     * taken.
     */
    private fun findAvailableRuleIndex(): String?{
        val result = (1..100).map { it.toString() }.toMutableList()
        RulesCenter.getInstace().rules.forEach {
            result.remove(it.mNo)
        }

        return result.firstOrNull()
    }

    /**
     * A null ruleNumber means a free number is looked up and the rule is posted; otherwise the
     * rule is put under its own number. If no free number exists, nothing is sent and no message
     * is shown.
     */
    private fun doPostRule(ruleNumber: String?){
        val index = if( ruleNumber != null ) ruleNumber else findAvailableRuleIndex()
        val command = if( ruleNumber == null ) HomePortalCommands.HA_RULE_POST else HomePortalCommands.HA_RULE_PUT

        index?.also {
            // mRule holds the chosen number from here on, whatever the request's outcome.
            mRule.mNo = it

            val jsonObject = JSONObject()
            try {
                jsonObject.put("no", mRule.mNo)
                jsonObject.put("name", mRuleNameEditText.text.toString())
                // The condition is regenerated here rather than taken from mConditionRawString,
                // and the name comes from the edit field rather than mRule.mName.
                jsonObject.put("cond", mRule.generateConditionRawString())
                jsonObject.put("action", mActionDisplayFragment.mActionString)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            sendRESTCommand(command, GlobalInfo.sToken, jsonObject, RulePostSuccessListener(true, this,  true, this, index, command), RulePostErrorListener(true, this, true, command, this, index, command), true, null)
        }
    }

    private val TAG = RuleDetailFragment::class.java.simpleName

    /**
     * Called by both mode methods and by every editor result. A raw string that already contains
     * "&&" loses its first three characters only when they are "0&&" or "1&&"; otherwise the whole
     * string is parsed. For example, mEnable true with raw "X" becomes "1&&X", and then "X" is
     * parsed.
     */
    internal fun parseRule(rule: Rule){
        // A raw string without the enable flag prefix gets one from mEnable
        if( rule.mConditionRawString.contains("&&").not() )
            rule.mConditionRawString = "${if( rule.mEnable ) "1" else "0" }&&${rule.mConditionRawString}"

        // dropLastWhile removes trailing empty parts. So "1&&" yields one part, and
        // mParsedConditions is then left as it was.
        val parts = rule.mConditionRawString.split("&&".toRegex()).dropLastWhile{ it.isEmpty() }
        if( parts.size >= 2 ) {
            var conditionRawString = rule.mConditionRawString.substring(0, 3)
            if( conditionRawString == "0&&" || conditionRawString == "1&&" )
                conditionRawString = rule.mConditionRawString.substring(3)
            else
                conditionRawString = rule.mConditionRawString

            parseConditionRawString(rule, conditionRawString)
        }
    }

    /**
     * Rebuilds mParsedConditions from scratch. The first decoded item is the trigger: it sets
     * mTriggerString, and its leftover text becomes mConditionString. Each later decode consumes
     * the leftover of the one before until none remains. The counter stops the loop after 100
     * passes, so at most 102 items are added even if a decode never empties its remainder.
     */
    private fun parseConditionRawString(rule: Rule, triggerAndConditions: String){
        rule.mParsedConditions.clear()

        var decodedCondition = RuleConditionParser.decodeRuleCondition(triggerAndConditions)
        rule.mParsedConditions.add(decodedCondition)
        rule.mTriggerString = decodedCondition.mRawString
        rule.mConditionString = decodedCondition.mRawStringRemains

        if( decodedCondition.mRawStringRemains != "" ) {
            decodedCondition = RuleConditionParser.decodeRuleCondition(decodedCondition.mRawStringRemains)
            rule.mParsedConditions.add(decodedCondition)

            var remainCount = 100
            while( decodedCondition.mRawStringRemains != "" && remainCount > 0 ) {
                decodedCondition = RuleConditionParser.decodeRuleCondition(decodedCondition.mRawStringRemains)
                rule.mParsedConditions.add(decodedCondition)

                remainCount--
            }
        }
    }

    /**
     * With Fahrenheit selected, ThermostatController.converCtoF does the conversion. Otherwise a
     * value of three or more characters loses its last two, so "2500" shows as "25" with the
     * Celsius label, and shorter values are shown whole.
     */
    private fun toCelciusDegree(degree: String) : String{
        if(GlobalInfo.sTempertureFormat.equals("F")) {
            return (ThermostatController.converCtoF(degree)).toString() + MyApplication.getInstance().resources.getString(R.string.v2_degree_f)
        }else if( degree.length >= 3){
            return degree.substring( 0 , degree.length - 2) + MyApplication.getInstance().resources.getString(R.string.v2_degree_c)
        }else{
            return degree + MyApplication.getInstance().resources.getString(R.string.v2_degree_c)
        }
    }

    /**
     * Values up to 100 are shown as seconds, as given. Larger ones are divided by 60 with integer
     * division and shown as minutes only for 2, 3, 4, 5, 10, 15, 20, 25 or 30. For example "600"
     * gives 10 minutes, while "420" gives 7, which is not listed, so it shows as "420" seconds.
     * toInt throws NumberFormatException for non-numeric text.
     */
    private fun toTimePeriodDegree(s: String) : String{
        var period = s.toInt()

        if(period <= 100){
            return s + " " +getString(R.string.v2_second)
        }else{
            period = period / 60

            when(period){
                2 , 3 ,4 ,5 ,10 ,15 ,20, 25 , 30->{
                    return period.toString() + " " +getString(R.string.v2_minute)
                }

                else->{
                    return s + " " +getString(R.string.v2_second)
                }
            }
        }
    }

    companion object {
        /**
         * Sets mRule directly on the new fragment, which has to happen before the fragment's view
         * is created.
         */
        fun newInstance(rule: Rule): RuleDetailFragment {
            val fragment = RuleDetailFragment()

            fragment.mRule = rule

            return fragment
        }

        /**
         * One key serves the trigger, add and edit results alike.
         */
        const val EDIT_CONDITION_RESULT_EXTRA = "newActionExtra"
    }
}
