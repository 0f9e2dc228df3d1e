/*
 * Shows the home-automation rules held by RulesCenter in a list and lets the user turn a rule on
 * or off, open its detail screen, add a rule, or delete one through a two-step dialog.
 * onCreateView builds the adapter and the data listeners and starts polling the rules. onResume
 * then asks the scenes, devices and groups centers to refresh and subscribes to DEVICE_STATUS
 * websocket pushes. Each successful device update triggers a rules refresh, and each successful
 * rules update re-decides the empty state and redraws the list. Toggle and delete go out as REST
 * commands carrying the session token, and a successful delete refreshes the rules again.
 */
package com.garlenex.fourSecure.haTab.rule

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class RuleFragment : PollingCommandFragment() {
    private lateinit var mListEmptyView: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: RuleListAdapter
    /**
     * Stays null until onCreateOptionsMenu runs, and stays null when sXML_Version is 2, so every
     * use is null-guarded.
     */
    private var mMenuItemAddButton: MenuItem? = null
    /**
     * Holds the empty view's text as inflated, so it can be put back after checkEmptyList has
     * replaced it with the no-device message.
     */
    private var mListEmptyText: CharSequence? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never invoked and the add button never exists.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_rules, container, false)
        mListEmptyView = view.findViewById(R.id.list_empty)
        mListEmptyText = (mListEmptyView as TextView).text
        // The adapter keeps the list reference returned at this moment and only shows changes
        // after notifyDataSetChanged.
        mAdapter = RuleListAdapter(RulesCenter.getInstace().rules, this)
        mRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        // On a successful rules update, the list and empty view visibility is decided before the
        // adapter redraws.
        mRulesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        // A device update chains into a forced rules refresh, because checkEmptyList judges the
        // screen by the device count first. Device updates pushed over the websocket subscription
        // in onResume take this path too.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                if (mRulesCenterListener != null) {
                    RulesCenter.getInstace().requestDataUpdate(null, this@RuleFragment, mRulesCenterListener!!, true)
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        // The scenes and groups listeners react to nothing; the requests made with them in
        // onResume refresh those centers without changing this screen.
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        // Rules polling starts once for each view creation, and so before onResume makes its own
        // refresh requests.
        startPollingRulesCenterPeriodically(null)
        return view
    }

    override fun onResume() {
        super.onResume()
        // The listeners are assigned in onCreateView, which runs before onResume, so these checks
        // pass once a view has been created.
        if (mScenesCenterListener != null) {
            ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)
        }
        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)

            // The key is the fragment's class name, the same key onPause uses to remove it, so
            // each resume registers one listener and each pause removes it.
            WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this::class.java.toString(), mDevicesCenterListener)
        }
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this::class.java.toString())
    }

    /**
     * Chooses one of three states. For example, with 0 devices and 5 rules the rules stay hidden
     * behind the no-device message. With 2 devices and 5 rules the list shows and the add button
     * becomes visible.
     */
    private fun checkEmptyList() {
        if (DevicesCenter.getInstace().devices.size == 0) {
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.setVisible(false)
            }
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
            (mListEmptyView as TextView).setText(R.string.v2_mg_no_device_found)
        } else {
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.setVisible(true)
            }
            // With devices but no rules, the empty view is shown with the text from its layout.
            if (RulesCenter.getInstace().rules.size > 0) {
                mRecyclerView.visibility = View.VISIBLE
                mListEmptyView.visibility = View.GONE
            } else {
                mRecyclerView.visibility = View.GONE
                mListEmptyView.visibility = View.VISIBLE
                (mListEmptyView as TextView).text = mListEmptyText
            }
        }
    }

    /**
     * Builds rows for the rules list and sends taps, long presses and toggles back to the
     * fragment. Listeners are set again on every bind, because holders are reused for other
     * positions.
     */
    private class RuleListAdapter(private val mItems: ArrayList<Rule>, private val mFragment: RuleFragment) : RecyclerView.Adapter<RuleListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleListRowViewHolder {
            val view = LayoutInflater.from(mFragment.context).inflate(R.layout.rule_list_row, parent, false)
            return RuleListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: RuleListRowViewHolder, position: Int) {
            val rule = mItems[position]
            holder.mNameTextView!!.text = rule.mName
            holder.mToggle.isChecked = rule.mEnable
            // The rule is looked up through holder.adapterPosition when the event fires, not
            // through the position captured at bind time.
            holder.mToggle.setOnCheckedChangeListener { buttonView, isChecked ->
                val rule = mItems[holder.adapterPosition]
                rule.mEnable = isChecked
                // isPressed is true only for a user touch, so setting isChecked during binding
                // updates mEnable but sends no command.
                if (buttonView.isPressed) {
                    mFragment.doToggleRule(rule)
                }
            }
            // Deleting by long press is only offered when sXML_Version is not 2, the same
            // condition that creates the add button.
            if (GlobalInfo.sXML_Version != 2) {
                holder.mRoot.setOnLongClickListener { view ->
                    val rule = mItems[holder.adapterPosition]
                    mFragment.showDeleteDialog(rule)
                    true
                }
            }
            holder.mRoot.setOnClickListener { view ->
                val rule = mItems[holder.adapterPosition]
                // A tap opens the detail screen for the existing rule.
                mFragment.startNewActivity(false, RuleDetailActivity.newIntent(mFragment.context, rule))
            }
        }

        override fun getItemCount(): Int {
            return mItems.size
        }
    }

    /**
     * Sends the rule's number and its new state as the string "1" or "0". A rule with mEnable true
     * gives {"no": mNo, "enable": "1"}.
     */
    private fun doToggleRule(rule: Rule) {
        val jsonObject = JSONObject()
        val enable = if (rule.mEnable) "1" else "0"
        try {
            jsonObject.put("no", rule.mNo)
            jsonObject.put("enable", enable)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        this.sendRESTCommand(HomePortalCommands.HA_RULE_ENABLE, GlobalInfo.sToken, jsonObject, object : VolleyResponseListener(this, true) {
            // The response is only checked so a server error can be shown; the rules are not
            // reloaded after a toggle.
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            }
        }, object : VolleyErrorListener(this@RuleFragment, true, HomePortalCommands.HA_RULE_ENABLE) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            }
        }, true, null)
    }

    /**
     * The add button starts hidden; checkEmptyList shows it once devices exist.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (GlobalInfo.sXML_Version != 2 && menu != null) {
            mMenuItemAddButton = menu.findItem(R.id.add_button)
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemID = item.itemId
        if (itemID == R.id.add_button) {
            // Adding opens the same detail screen with a Rule built with mEmptyRule set to true.
            startNewActivity(false, RuleDetailActivity.newIntent(context, Rule(mEmptyRule = true)))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * First step of deletion: a one-item menu whose only entry opens the confirmation dialog. Both
     * dialogs are added to mDialogs as they are shown.
     */
    private fun showDeleteDialog(rule: Rule) {
        val builder = AlertDialog.Builder(context)
        val items = arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_delete))
        builder.setItems(items) { di, i -> showDeleteRuleDialog(rule.mNo) }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * ruleIndex is the rule's mNo, sent as the "no" field just as in doToggleRule.
     */
    private fun showDeleteRuleDialog(ruleIndex: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_ok) { di, i ->
            val jsonObject = JSONObject()
            try {
                jsonObject.put("no", ruleIndex)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            this@RuleFragment.sendRESTCommand(HomePortalCommands.HA_RULE_DELETE, GlobalInfo.sToken, jsonObject, object : VolleyResponseListener(this@RuleFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // Only a response that passes the check reloads the rules, and the reload
                    // updates the list through mRulesCenterListener.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        if (mRulesCenterListener != null) {
                            RulesCenter.getInstace().requestDataUpdate(null, this@RuleFragment, mRulesCenterListener!!, true)
                        }
                    }
                }
            }, object : VolleyErrorListener(this@RuleFragment, true, HomePortalCommands.HA_RULE_DELETE) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                }
            }, true, null)
        }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }
}
