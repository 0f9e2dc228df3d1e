/*
 * Lists the medical users of one device area and zone, lets the person pick one, and lets them
 * rename up to four users. On every resume in select mode, queryUserData posts MEDICAL_GET_USER.
 * userResponseListener refills the shared mUserList in place and calls updateUserList, which
 * redraws the RecyclerView and copies the names into the four edit fields. Tapping a row returns
 * its position to the calling activity and finishes it. Save posts MEDICAL_POST_USER_NAME;
 * userPostResponseListener then queries again and switches back to the select block.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.MedicalUser

import org.json.JSONObject

class HCUserSelectFragment : PollingCommandFragment() {
    /**
     * Position of the row that shows the check image. ListAdapter compares it with each row's
     * position, so with the default 0 the first row is checked.
     */
    private var mCurrentUser = 0
    private var mDeviceArea = ""
    private var mDeviceZone = ""

    private lateinit var mSelectBlock: View
    private lateinit var mEditBlock: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ListAdapter
    private lateinit var mEditButton: ImageView
    private lateinit var mUserName1: EditText
    private lateinit var mUserName2: EditText
    private lateinit var mUserName3: EditText
    private lateinit var mUserName4: EditText
    private lateinit var mTitleTextView1: TextView
    private lateinit var mTitleTextView2: TextView
    private lateinit var mTitleTextView3: TextView
    private lateinit var mTitleTextView4: TextView
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    /**
     * The same instance is handed to ListAdapter, so refreshes must clear and refill it in place.
     * Assigning a new list here would leave the adapter drawing the old one.
     */
    var mUserList = ArrayList<MedicalUser>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_medical_user_select, container, false)
        // The Bundle outlives the fields set in newInstance when the system recreates the
        // fragment. So the values are read back here, and the current field values are the
        // fallbacks for missing keys.
        arguments?.let {
            mCurrentUser = it.getInt(ARG_CURRENT_USER, mCurrentUser)
            mDeviceArea = it.getString(ARG_AREA, mDeviceArea)
            mDeviceZone = it.getString(ARG_ZONE, mDeviceZone)
        }
        mSelectBlock = view.findViewById(R.id.select_block)
        mEditBlock = view.findViewById(R.id.edit_block)
        mAdapter = ListAdapter(mUserList)
        mRecyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager((activity as Context))
        mRecyclerView.adapter = mAdapter
        mEditButton = view.findViewById(R.id.edit_button) as ImageView
        // Only swaps the blocks. The edit fields already hold the names written by the last
        // updateUserList, or whatever was typed before a cancel.
        mEditButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mSelectBlock.visibility = View.GONE
                mEditBlock.visibility = View.VISIBLE
            }
        })

        mTitleTextView1 = view.findViewById(R.id.title1_text) as TextView
        mUserName1 = view.findViewById(R.id.user1_name_edit) as EditText
        mTitleTextView2 = view.findViewById(R.id.title2_text) as TextView
        mUserName2 = view.findViewById(R.id.user2_name_edit) as EditText
        mTitleTextView3 = view.findViewById(R.id.title3_text) as TextView
        mUserName3 = view.findViewById(R.id.user3_name_edit) as EditText
        mTitleTextView4 = view.findViewById(R.id.title4_text) as TextView
        mUserName4 = view.findViewById(R.id.user4_name_edit) as EditText

        // Titles are the user string resource plus a space and the slot number, e.g. "User 1" to
        // "User 4" when that resource reads "User".
        mTitleTextView1.text = context!!.resources.getString(R.string.v2_user) + " 1"
        mTitleTextView2.text = context!!.resources.getString(R.string.v2_user) + " 2"
        mTitleTextView3.text = context!!.resources.getString(R.string.v2_user) + " 3"
        mTitleTextView4.text = context!!.resources.getString(R.string.v2_user) + " 4"

        mSaveButton = view.findViewById(R.id.save_button) as Button
        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // All four fields are sent, with area and zone, however many users the list
                // returned.
                val jsonObject = JSONObject()
                jsonObject.put("area", mDeviceArea)
                jsonObject.put("zone", mDeviceZone)
                jsonObject.put("user_name1", mUserName1.text)
                jsonObject.put("user_name2", mUserName2.text)
                jsonObject.put("user_name3", mUserName3.text)
                jsonObject.put("user_name4", mUserName4.text)
                // On a reply (a refusal too), userPostResponseListener reloads the list and
                // switches back to select mode.
                sendRESTCommand(HomePortalCommands.MEDICAL_POST_USER_NAME, GlobalInfo.sToken, jsonObject, userPostResponseListener(this@HCUserSelectFragment, true), userPostErrorListener(this@HCUserSelectFragment, true, HomePortalCommands.MEDICAL_POST_USER_NAME), true, null)
            }
        })

        mCancelButton = view.findViewById(R.id.cancel_button) as Button
        mCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mSelectBlock.visibility = View.VISIBLE
                mEditBlock.visibility = View.GONE
            }
        })

        // Starts in select mode. This also lets onResume run the first query, since it only
        // queries when the edit block is hidden.
        mSelectBlock.visibility = View.VISIBLE
        mEditBlock.visibility = View.GONE
        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume in select mode, not just on creation, so the list is refetched
        // whenever the screen comes back. An open edit block keeps the typed names.
        if (mEditBlock.visibility != View.VISIBLE) {
            queryUserData()
        }
    }

    /**
     * Called after each fetch. It first tells the adapter to rebind every row, then writes each
     * user's name into the matching edit field by index.
     */
    fun updateUserList() {
        mAdapter.notifyDataSetChanged()

        // Empty or missing names fall back to the default "User N" label
        val lastIndex = mUserList.size - 1
        // For an empty list nothing is written, and the edit fields keep their earlier text.
        if (lastIndex >= 0) {
            for (index in 0..lastIndex) {
                val user = mUserList[index]
                var name = user.getmName()
                // Only indices 0 to 3 map to fields; further users appear in the list but get no
                // edit field. With two users, say a named one and one whose name is "", field 1
                // gets the name, field 2 gets "User 2", and fields 3 and 4 are left unchanged.
                when(index) {
                    0 -> {
                        if (name == null) {
                            mUserName1.setText(context!!.resources.getString(R.string.v2_user) + " 1")
                        }
                        else {
                            if (name!!.length == 0) {
                                mUserName1.setText(context!!.resources.getString(R.string.v2_user) + " 1")
                            }
                            else {
                                mUserName1.setText(name)
                            }
                        }
                    }
                    1 -> {
                        if (name == null) {
                            mUserName2.setText(context!!.resources.getString(R.string.v2_user) + " 2")
                        }
                        else {
                            if (name!!.length == 0) {
                                mUserName2.setText(context!!.resources.getString(R.string.v2_user) + " 2")
                            }
                            else {
                                mUserName2.setText(name)
                            }
                        }
                    }
                    2 -> {
                        if (name == null) {
                            mUserName3.setText(context!!.resources.getString(R.string.v2_user) + " 3")
                        }
                        else {
                            if (name!!.length == 0) {
                                mUserName3.setText(context!!.resources.getString(R.string.v2_user) + " 3")
                            }
                            else {
                                mUserName3.setText(name)
                            }
                        }
                    }
                    3 -> {
                        if (name == null) {
                            mUserName4.setText(context!!.resources.getString(R.string.v2_user) + " 4")
                        }
                        else {
                            if (name!!.length == 0) {
                                mUserName4.setText(context!!.resources.getString(R.string.v2_user) + " 4")
                            }
                            else {
                                mUserName4.setText(name)
                            }
                        }
                    }
                }

                if (index == lastIndex) break
            }
        }
    }

    /**
     * Fetches the users of this area and zone with the session token held in GlobalInfo. The reply
     * is handled by userResponseListener; a failure goes to userErrorListener.
     */
    private fun queryUserData() {
        val jsonObject = JSONObject()
        jsonObject.put("area", mDeviceArea)
        jsonObject.put("zone", mDeviceZone)
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_USER, GlobalInfo.sToken, jsonObject, userResponseListener(this, true), userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER), true, null)
    }

    /**
     * Parses the reply even after checkCommandResponseAndShowServerErrorToast has run.
     * getJSONArray throws JSONException if "data" is missing or not an array.
     */
    private class userResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val referencedFragment = referencedFragment as HCUserSelectFragment
            val jsonArray = responseJsonObject.getJSONArray("data")
            // Clearing first keeps repeated queries, one per resume and one after each save, from
            // appending duplicate rows.
            referencedFragment.mUserList.clear()
            // An empty array gives lastIndex -1, and the range 0..-1 is empty, so the list stays
            // empty.
            val lastIndex = jsonArray.length() - 1
            for (index in 0..lastIndex) {
                val jsonObject = jsonArray.get(index) as JSONObject
                val user = MedicalUser(jsonObject)
                referencedFragment.mUserList.add(user)
            }

            // Runs only after the whole array is parsed, so the adapter and the fields see the
            // complete list at once.
            referencedFragment.updateUserList()
        }
    }

    /**
     * Its onErrorExecute does nothing, so after a failed fetch mUserList and the edit fields keep
     * their previous contents.
     */
    private class userErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class userPostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            var referencedFragment = referencedFragment as HCUserSelectFragment
            // Reload from the server so the list and the edit fields show the names as stored
            // after the save, or as still stored after a refusal.
            referencedFragment.queryUserData()
            // The switch happens at once, before the new query answers. Its reply later rewrites
            // the edit fields through updateUserList.
            referencedFragment.mSelectBlock.visibility = View.VISIBLE
            referencedFragment.mEditBlock.visibility = View.GONE
        }
    }

    /**
     * Does nothing on failure, so the edit block stays open with the typed names. The person can
     * press save again or cancel.
     */
    private class userPostErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * An inner class, so rows can read mCurrentUser and call finishCurrentActivity on the
     * enclosing fragment.
     */
    inner class ListAdapter(private val mUsers: ArrayList<MedicalUser>) : RecyclerView.Adapter<ListRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.medical_user_list, parent, false)
            return ListRowViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val itemCount = mUsers.size
            val user = mUsers[position]
            holder.mNameTextView.text = user.getmName()
            // For example, mCurrentUser 2 shows the image only on the third row and hides it on
            // all others. Setting GONE explicitly matters because recycled holders keep the
            // visibility of their previous row.
            if (position == mCurrentUser) {
                holder.mImageView.visibility = View.VISIBLE
            }
            else {
                holder.mImageView.visibility = View.GONE
            }

            // The listener captures the position at bind time. It stays correct because every
            // refresh calls notifyDataSetChanged, which rebinds all rows.
            holder.mRoot.setOnClickListener( object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent()
                    // Tapping the third row sends 2 under SELECT_USER_EXTRA with RESULT_OK, then
                    // closes the activity hosting this fragment.
                    intent.putExtra(HCDeviceDetailFragment.SELECT_USER_EXTRA, position)
                    // requireActivity throws IllegalStateException if the fragment is no longer
                    // attached when the tap is handled.
                    requireActivity().setResult(Activity.RESULT_OK, intent)
                    finishCurrentActivity()
                }
            })
        }

        override fun getItemCount(): Int {
            return mUsers.size
        }
    }

    /**
     * Looks up the name text and the check image once per inflated row, so onBindViewHolder avoids
     * repeated findViewById calls.
     */
    inner class ListRowViewHolder constructor(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView
        var mImageView: ImageView

        init {
            mNameTextView = mRoot.findViewById(R.id.user_name_text) as TextView
            mImageView = mRoot.findViewById(R.id.checkbox) as ImageView
        }
    }

    companion object {
        private const val ARG_CURRENT_USER = "current_user"
        private const val ARG_AREA = "area"
        private const val ARG_ZONE = "zone"

        /**
         * Sets the fields directly and also stores the same values in the arguments Bundle.
         * onCreateView reads the Bundle back, so the values survive recreation.
         */
        fun newInstance(currentUser: Int, area: String, zone: String): HCUserSelectFragment {
            val fragment = HCUserSelectFragment()
            fragment.mCurrentUser = currentUser
            fragment.mDeviceArea = area
            fragment.mDeviceZone = zone
            val args = Bundle()
            args.putInt(ARG_CURRENT_USER, currentUser)
            args.putString(ARG_AREA, area)
            args.putString(ARG_ZONE, zone)
            fragment.arguments = args
            return fragment
        }
    }
}
