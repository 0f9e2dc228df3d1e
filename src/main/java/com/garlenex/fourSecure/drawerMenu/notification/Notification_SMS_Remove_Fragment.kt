/*
 * Shows the extra SMS report numbers passed in the launching activity's intent as a checkbox list,
 * and sends the checked ones to the server for deletion. The adapter reads mSettings straight from
 * the fragment and reports each checkbox toggle back through doGetUserSelect and
 * doCancelUserSelect, which keep mRemoveSms and mDeleteArray in step. The delete button turns
 * those two lists into a USER_SMS_REPORT request, and a successful response sets the activity
 * result and finishes the activity. Requests tagged with mTagString are cancelled in onPause.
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

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Notification_SMS_Remove_Fragment : CommandFragment() {

    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: ReportSettingsListAdapter? = null

    /**
     * Result code handed to setResult after a successful deletion, so the caller receives 1.
     */
    private val resultCode = 1

    /**
     * Replaced in onCreateView from the "settings" intent extra; the adapter indexes it as
     * position minus one.
     */
    private var mSettings = ArrayList<NewReportSettings>()
    /**
     * Parallel to mDeleteArray: index i of each ends up at index i of extra_phone and extra_level,
     * so both lists must always grow and shrink together.
     */
    private var mRemoveSms = ArrayList<String>()
    /**
     * Every entry is "delete", so removing any one entry keeps the length equal to mRemoveSms.
     */
    private var mDeleteArray = ArrayList<String>()


    override fun onPause() {
        super.onPause()
        // Cancels queued or in-flight requests tagged with mTagString, so their listeners are not
        // delivered after the pause.
        VolleySingleton.getInstance(MyApplication.getInstance()).requestQueue.cancelAll(mTagString)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.v2_email_setting)

        val view = inflater.inflate(R.layout.fragment_notification_remove_sms, container, false)

        mRecyclerView = view.findViewById(com.sonisafe.nt.R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)

        // let runs even when mAdapter is null: the adapter is created only the first time, so a
        // recreated view reuses the same adapter and its checked positions.
        val adapter = mAdapter.let {
            mAdapter = it ?: ReportSettingsListAdapter(this)
            mAdapter
        }
        if(null != adapter) {
           mRecyclerView.adapter = adapter
        }

        val cancelButton = view.findViewById<Button>(com.sonisafe.nt.R.id.cancel_button)

        val DeleteButton = view.findViewById<Button>(R.id.delete_button)

        val workSettingsListIntent = requireActivity().intent
        // The safe cast yields null when the extra is missing or of another type, leaving an empty
        // list and a list that shows only the header.
        mSettings = workSettingsListIntent.getSerializableExtra("settings") as? ArrayList<NewReportSettings> ?: ArrayList()
        // Needed because the adapter was attached before mSettings was replaced.
        mAdapter!!.notifyDataSetChanged()

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finishCurrentActivity()
            }
        })

        DeleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // No request is sent while nothing is checked.
                if (mRemoveSms.size != 0) {
                    doRemoveExtraSMS()
                }
            }
        })

        return view
    }

    //詳責功能,將點擊到的資料丟到Json array 去
    private fun doGetUserSelect(phoneNumber: String) {
        // Called when a row's checkbox becomes checked; two rows with the same number add it
        // twice.
        mRemoveSms.add(phoneNumber)
        mDeleteArray.add("delete")
    }
    //詳責功能，將點取消的資料從Json array裡刪除
    private fun doCancelUserSelect(phoneNumber: String) {
        // remove drops only the first matching entry from each list.
        mRemoveSms.remove(phoneNumber)
        mDeleteArray.remove("delete")
    }


    private fun doRemoveExtraSMS() {

        val values = JSONObject()
        val phoneArray = JSONArray()
        val DeleteArray = JSONArray()

        // Example: with "A" then "B" checked, extra_phone is ["A","B"] and extra_level is
        // ["delete","delete"], sent alongside main_level "0".
        for (i in 0 until mRemoveSms.size) {
            phoneArray.put(mRemoveSms.get(i))
            DeleteArray.put(mDeleteArray.get(i))
        }

        try {
            values.put("main_level", "0")
            values.put("extra_phone", phoneArray)
            values.put("extra_level", DeleteArray)
        } catch (e: JSONException) {
        }

        sendRESTCommand(
            HomePortalCommands.USER_SMS_REPORT,
            GlobalInfo.sToken,
            values,
            RemoveExtraSMSResponseListener(this, true),
            RemoveExtraSMSErrorListener(this, true),
            true
            , null
        )
    }

    private class RemoveExtraSMSResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean
    ) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Only when the response passes the check is the result set and the activity closed;
            // otherwise the screen stays open with its selections.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                // The cast holds because doRemoveExtraSMS creates this listener only with this
                // fragment.
                val fragment = referencedFragment as Notification_SMS_Remove_Fragment

                val intent = Intent()
                fragment.requireActivity().setResult(fragment.resultCode, intent)
                fragment.finishCurrentActivity()
            }
        }
    }

    /**
     * Paired with the response listener for USER_SMS_REPORT; it adds no handling of its own after
     * a failed request.
     */
    private class RemoveExtraSMSErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean
    ) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_SMS_REPORT) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

    /**
     * Header and data rows share this holder; findViewById returns null for views missing from the
     * inflated layout, hence the nullable fields.
     */
    private class ListRowViewHolder(
        root: View
    ) : RecyclerView.ViewHolder(root) {
        var mRoot: View = root
        var mValueTextView: TextView?
        var mSettingsTextView: TextView?
        var mSelectDelete: CheckBox?

        init {
            mValueTextView = mRoot.findViewById(R.id.value_text_view)
            mSettingsTextView = mRoot.findViewById(R.id.settings_text_view)
            mSelectDelete = mRoot.findViewById(com.garlenex.fourSecure.R.id.delete_select)
        }
    }

    /**
     * Position 0 is the section header; every later position maps to mSettings[position - 1].
     */
    private class ReportSettingsListAdapter(
        val mFragment: Notification_SMS_Remove_Fragment
    ) : RecyclerView.Adapter<ListRowViewHolder>() {

        /**
         * Keyed by adapter position, not data index, so the first number is stored under 1.
         */
        var mCheckedIds: SparseBooleanArray = SparseBooleanArray()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val inflater = LayoutInflater.from(mFragment.activity)
            val layoutId: Int
            if (viewType == ROW_TYPE_DATA) {
                layoutId = com.garlenex.fourSecure.R.layout.notification_settings_list_row
                val root = inflater.inflate(layoutId, parent, false)
                return ListRowViewHolder(root)
            } else {
                layoutId = com.garlenex.fourSecure.R.layout.notfication_list_section
                val root = inflater.inflate(layoutId, parent, false)
                return ListRowViewHolder(root)
            }
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            if (position != 0) {
                // row 0 is the section header, data rows start at 1
                val dataIndex = position - 1
                holder.mSelectDelete?.setVisibility(View.VISIBLE)
                val settings = mFragment.mSettings[dataIndex]
                if (null != holder.mValueTextView) {
                    holder.mValueTextView?.text = settings.mValue //user's number
                }
                holder.mSettingsTextView?.text =
                    settings.mSetting.toReportSettingTitle()
                // The row itself is disabled; selection goes through the checkbox listener only.
                holder.mRoot.isEnabled = false

                // get returns false for absent keys, so rows start unchecked; setting it every
                // bind also clears state carried over by recycled holders.
                holder.mSelectDelete?.isChecked = mCheckedIds.get(position)

                holder.mSelectDelete?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Flips the stored state: for position 3 unchecked, put(3, true) is stored
                        // and settings.mValue is added to the removal list.
                        checkCheckBox(position, !mCheckedIds.get(position), settings.mValue)
                    }
                })
            } else {
                val sectionTextView = holder.mRoot.findViewById<TextView>(R.id.section_text)
                sectionTextView.text = mFragment.getString(R.string.v2_sms_extra_report_list)
            }

        }

        fun checkCheckBox(pos: Int, value: Boolean, phoneNumber: String) {
            if (value) {
                mCheckedIds.put(pos, true)
                mFragment.doGetUserSelect(phoneNumber)
            } else {
                mCheckedIds.delete(pos)
                mFragment.doCancelUserSelect(phoneNumber)
            }
            // Rebinds every row so the checkboxes redraw from mCheckedIds.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return ROW_TYPE_SECTION_HEADER
            } else {
                return ROW_TYPE_DATA
            }
        }

        override fun getItemCount(): Int {
            // One extra item for the header; an empty mSettings still gives a count of 1.
            return mFragment.mSettings.size + 1
        }
    }

    companion object {
        /**
         * Read by getItemViewType and onCreateViewHolder; any type other than ROW_TYPE_DATA gets
         * the section layout.
         */
        var ROW_TYPE_SECTION_HEADER = 1
            private set
        var ROW_TYPE_DATA = 2
            private set

        /**
         * Creates a new instance of this fragment.
         */
        fun newInstance() = Notification_SMS_Remove_Fragment()
    }

}
