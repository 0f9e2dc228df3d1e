/*
 * Shows the extra report email addresses passed in the host activity's intent, lets the user tick
 * rows, and sends the ticked addresses to the server in one request. The adapter keeps checkbox
 * state by adapter position and calls back into the fragment, which keeps two parallel lists: each
 * ticked address in mRemoveEmail and a matching "delete" in mDeleteArray. The delete button builds
 * the JSON body from those lists. A response that passes the server check sets the activity result
 * and finishes the activity. Requests tagged with mTagString are cancelled in onPause.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Notification_Email_Remove_Fragment:CommandFragment() {
    //Recycle view
    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: ReportSettingsListAdapter? = null
    /**
     * Passed to setResult on the host activity after a successful removal.
     */
    private val resultCode = 1
    /**
     * Replaced in onCreateView from the "settings" extra; the adapter reads this field directly,
     * so adapter row N shows element N-1.
     */
    private var mSettings = ArrayList<NewReportSettings>()

    companion object {
        // getItemViewType returns the header type for position 0 and the data type for every other
        // position.
        val ROW_TYPE_SECTION_HEADER = 1
        val ROW_TYPE_DATA = 2
        fun newInstance(): Notification_Email_Remove_Fragment{
            return Notification_Email_Remove_Fragment()
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops in-flight requests carrying this fragment's tag once it is paused.
        VolleySingleton.getInstance(MyApplication.getInstance()).requestQueue.cancelAll(mTagString)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.setTitle(R.string.v2_email_setting)

        val view = inflater.inflate(R.layout.fragment_notification_remove_email, container, false)

        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.setLayoutManager(LinearLayoutManager(activity))

        // The adapter is created once per fragment instance and reused if the view is recreated,
        // so its checkbox state survives.
        if (mAdapter == null) {
            mAdapter = ReportSettingsListAdapter(this)
        }
        if(mAdapter != null){
            mRecyclerView.setAdapter(mAdapter)
        }

        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        val deleteButton = view.findViewById<Button>(R.id.delete_button)

        // The cast is unchecked; a missing or differently typed extra gives an empty list, leaving
        // only the header row.
        mSettings = requireActivity().intent.getSerializableExtra("settings") as? ArrayList<NewReportSettings> ?: ArrayList()
        mAdapter!!.notifyDataSetChanged()

        cancelButton.setOnClickListener {
            finishCurrentActivity()
        }
        deleteButton.setOnClickListener {
            // With nothing ticked, no request is sent.
            if( mRemoveEmail.size != 0) {
                doRemoveExtraEmail()
            }
        }

        return view
    }

    /**
     * Both lists stay the same length: each tick appends one address and one "delete", and
     * doRemoveExtraEmail reads both with the same index.
     */
    private var mRemoveEmail = ArrayList<String>()
    private var mDeleteArray = ArrayList<String>()

    private fun doGetUserSelect(emailaddress: String){
        mRemoveEmail.add(emailaddress)
        mDeleteArray.add("delete")
    }

    private fun doCancelUserSelect(emailaddress: String){
        // remove drops the first match only; every mDeleteArray entry is "delete", so removing any
        // one keeps the lengths equal.
        mRemoveEmail.remove(emailaddress)
        mDeleteArray.remove("delete")
    }

    private fun doRemoveExtraEmail(){
        val jsonSendObject = JSONObject()
        var jsonExtraMailAry = JSONArray()
        var jsonExtravel = JSONArray()

        // For ticked addresses a and b this builds extra_mail ["a","b"] and extra_level
        // ["delete","delete"].
        val size = mRemoveEmail.size

        for(i in 0 until size){
            jsonExtraMailAry.put( mRemoveEmail[i])
            jsonExtravel.put(mDeleteArray[i])
        }

        try{
            // main_level is sent as the string "0", not a number.
            jsonSendObject.put("main_level","0")
            jsonSendObject.put("extra_mail",jsonExtraMailAry)
            jsonSendObject.put("extra_level",jsonExtravel)
        }catch (e:JSONException){}

        // Sends the body to USER_MAIL_REPORT with the current token. Both listeners hold this
        // fragment and are built with true.
        sendRESTCommand(HomePortalCommands.USER_MAIL_REPORT, GlobalInfo.sToken,
            jsonSendObject,
            RemoveExtraEmailResponseListener(this, true),
            RemoveExtraEmailErrorListener(this, true), true, null)
    }


    private class RemoveExtraEmailResponseListener(outerclass: CommandFragment, mShowProgressDialog:Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Only a response that passes this check sets the result and closes the activity;
            // otherwise the screen stays open with its selection.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val theFragment = referencedFragment as Notification_Email_Remove_Fragment
                val intent = Intent()
                theFragment.requireActivity().setResult(theFragment.resultCode, intent)
                theFragment.finishCurrentActivity()
            }
        }
    }
    private class RemoveExtraEmailErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_MAIL_REPORT) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }


    /**
     * One holder class serves both header and data rows. Fields are null when the inflated layout
     * lacks that id, which is why binding checks them.
     */
    private class ListRowViewHolder(
        internal var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        internal var mValueTextView: TextView? = null
        internal var mSettingsTextView: TextView? = null
        internal var mSelectDelete: CheckBox? = null
        init {
            mValueTextView = this.mRoot.findViewById<View>(R.id.value_text_view) as TextView?
            mSettingsTextView = this.mRoot.findViewById<View>(R.id.settings_text_view) as TextView?
            mSelectDelete = this.mRoot.findViewById<View>(R.id.delete_select) as CheckBox?
        }
    }

    private class ReportSettingsListAdapter(
        val mFragment: Notification_Email_Remove_Fragment) : RecyclerView.Adapter<Notification_Email_Remove_Fragment.ListRowViewHolder>() {
        /**
         * Keyed by adapter position, not data index. Unticked positions are removed, and get
         * returns false for any absent key.
         */
        private var mCheckedIds = SparseBooleanArray()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {

            // Inflate the Recycler View item row
            val inflater = LayoutInflater.from(mFragment.activity)
            // Any view type other than ROW_TYPE_DATA gets the section header layout.
            if (viewType == ROW_TYPE_DATA) {
                val root = inflater.inflate(R.layout.notification_settings_list_row, parent, false)
                return ListRowViewHolder(root)
            } else {
                val root = inflater.inflate(R.layout.notfication_list_section, parent, false)
                return ListRowViewHolder(root)
            }
        }

        override fun onBindViewHolder(holder: Notification_Email_Remove_Fragment.ListRowViewHolder, position: Int) {
            if (position != 0) {
                // Row 0 is the section header, so data rows are shifted by one
                val dataIndex = position - 1

                holder.mSelectDelete?.visibility = View.VISIBLE

                // get throws if mSettings changed size without a notify, since the position came
                // from getItemCount.
                val settings = mFragment.mSettings.get(dataIndex)

                if (holder.mValueTextView != null) {
                    holder.mValueTextView!!.text = settings.mValue
                }
                if (holder.mSettingsTextView != null) {
                    holder.mSettingsTextView!!.text = settings.mSetting.toReportSettingTitle()
                }
                // Only the root row is disabled; the checkbox keeps its own click listener below.
                holder.mRoot.isEnabled = false

                holder.mSelectDelete?.isChecked = mCheckedIds.get(position)
                // The listener captures this position and address at bind time and flips the
                // stored state for that position.
                holder.mSelectDelete?.setOnClickListener {
                    checkCheckBox(position, !mCheckedIds.get(position),settings.mValue)
                }
            }
            else {
                // The header row looks up its text view directly instead of through the holder
                // fields.
                val sectionTextView = holder.mRoot.findViewById<TextView>(R.id.section_text)
                sectionTextView.text = mFragment.getString(R.string.v2_email_extra_report_list)
            }
        }

        internal fun checkCheckBox(pos: Int, value: Boolean,email:String){
            if (value) {
                mCheckedIds.put(pos, true)
                mFragment.doGetUserSelect(email)
            } else {
                mCheckedIds.delete(pos)
                mFragment.doCancelUserSelect(email)
            }
            // Rebinds every row so the checkboxes match mCheckedIds.
            notifyDataSetChanged()
        }


        override fun getItemCount(): Int {
            // One extra row for the header; an empty list still shows the header.
            return mFragment.mSettings.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return ROW_TYPE_SECTION_HEADER
            } else {
                return ROW_TYPE_DATA
            }
        }
    }
}
