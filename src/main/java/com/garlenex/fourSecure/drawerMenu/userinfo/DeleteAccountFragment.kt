/*
 * Lists the accounts returned by the PANEL_ACCOUNT command, lets the user tick some, and after a
 * confirmation dialog sends their user_id values with REGISTER_USER_DELETE. mAccounts holds the
 * rows that AccountsAdapter draws. mSelection holds the user_id strings of ticked rows and is
 * shared by the checkbox listeners, the delete button state and the delete request. The list is
 * fetched on every resume and again after a successful delete, which also clears the selection.
 * The delete button is enabled only while mSelection is non-empty.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class DeleteAccountFragment : CommandFragment(){

    companion object {
        fun newInstance() = DeleteAccountFragment()
    }

    private lateinit var mAccountRecyclerView: RecyclerView
    private lateinit var mDeleteButton : Button
    private lateinit var mEmptyListHintTextView: TextView

    private lateinit var mAccountsAdapter: AccountsAdapter
    /**
     * Passed by reference to AccountsAdapter, so changing this list and then calling
     * notifyDataSetChanged updates the rows on screen.
     */
    val mAccounts = ArrayList<AccountInfo>()
    /**
     * Holds user_id values, not the displayed id, with no duplicates added. It lives outside the
     * row views, so ticks survive scrolling and view recycling.
     */
    val mSelection = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)
        mEmptyListHintTextView = view.findViewById(R.id.empty_hint_text_view)
        initRecyclerView(view)
        initButtons(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is refetched whenever the screen comes back into view,
        // not only when it is first created.
        doGetPanelAccount()
    }

    override fun onDestroy() {
        super.onDestroy()
        mAccounts.clear()
        mSelection.clear()
    }

    private fun initRecyclerView(view: View) {
        mAccountRecyclerView = view.findViewById(R.id.account_recycler_view)
        mAccountRecyclerView.setHasFixedSize(true)
        mAccountRecyclerView.layoutManager = LinearLayoutManager(context)
        mAccountsAdapter = AccountsAdapter(mAccounts)
        mAccountRecyclerView.adapter = mAccountsAdapter
    }

    private fun initButtons(view: View) {
        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            finishCurrentActivity()
        }
        mDeleteButton = view.findViewById(R.id.delete_button)
        mDeleteButton.setOnClickListener {
            showDeleteConfirmDialog()
        }
        // Starts disabled because nothing is selected yet; the checkbox listener enables it once
        // mSelection gains an entry.
        enableDeleteButton(false)
    }

    fun enableDeleteButton(isEnable : Boolean) {
        mDeleteButton.isEnabled = isEnable
    }

    fun doGetPanelAccount() {
        val panelAccountCommand = HomePortalCommands.PANEL_ACCOUNT
        val jsonObject = JSONObject()

        sendRESTCommand(panelAccountCommand,
            GlobalInfo.sToken,
            jsonObject,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // When data is absent or is an empty array, mAccounts, the adapter and the
                        // empty hint are all left as they were.
                        if (responseJsonObject.has("data") && responseJsonObject.getJSONArray("data").length() > 0) {
                            val jsonArray = responseJsonObject.getJSONArray("data")
                            // Cleared only once a non-empty array has arrived, so the rebuilt list
                            // replaces the previous fetch instead of adding to it.
                            mAccounts.clear()
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject= jsonArray.getJSONObject(i)
                                var id = jsonObject.optString("id", "")
                                // The signed-in account itself is not offered for deletion
                                if(id == GlobalInfo.sUserID) continue
                                val userId = jsonObject.optString("user_id", "")
                                mAccounts.add(AccountInfo(id, userId))
                            }
                            mAccountsAdapter.notifyDataSetChanged()
                            // The hint can still appear when data held only the signed-in account,
                            // because that entry is skipped above.
                            mEmptyListHintTextView.visibility = if(mAccounts.size == 0) View.VISIBLE else View.GONE
                        }
                    }
                }
            }, object : VolleyErrorListener(this@DeleteAccountFragment, true, panelAccountCommand) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            }, true, null)
    }

    private fun showDeleteConfirmDialog() {
        val alert = AlertDialog.Builder(context)
        alert.setMessage(R.string.v2_mg_confirm_delete)
        // Passes mSelection itself rather than a copy, so the request is built from whatever is
        // ticked at the moment the button is pressed.
        alert.setPositiveButton(R.string.v2_delete) { _, _ ->
            doDeleteSlaveAccount(mSelection)
        }
        alert.setNegativeButton(R.string.v2_cancel) { dialog, _ -> dialog.dismiss() }
        val confirmDialog = alert.create()
        // Together with the next line, this keeps the dialog open until one of its two buttons is
        // pressed.
        confirmDialog.setCancelable(false)
        confirmDialog.setCanceledOnTouchOutside(false)

        mDialogs.add(confirmDialog)
        confirmDialog.show()
    }

    private fun doDeleteSlaveAccount(items: ArrayList<String>) {
        // An empty selection sends nothing. The delete button is disabled in that state anyway.
        if(items.size > 0) {
            val registerUserDeleteCmd = HomePortalCommands.REGISTER_USER_DELETE
            val jsonObject = JSONObject()

            // Each id is followed by a comma and a space, so the selection ["a","b"] becomes "a,
            // b, " in the user_id field.
            var ids = ""
            for(userId in items) {
                ids += "$userId, "
            }
            jsonObject.put("user_id", ids)

            sendRESTCommand(registerUserDeleteCmd
                , GlobalInfo.sToken
                , jsonObject
                , object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if(checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // Cleared before the reload because the deleted rows disappear, and
                            // their ids must no longer count toward enabling the button.
                            mSelection.clear()
                            enableDeleteButton(false)
                            (referencedFragment as DeleteAccountFragment).doGetPanelAccount()
                        }
                    }

                }
                , object : VolleyErrorListener(this@DeleteAccountFragment, true, registerUserDeleteCmd){
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }

                }
                , true //** show loading mask
                , null)
        }
    }

    /**
     * Draws AccountInfo rows, each with a checkbox bound to mSelection. It is inner so that it can
     * reach mSelection and enableDeleteButton on the fragment.
     */
    inner class AccountsAdapter(val items: ArrayList<AccountInfo>) : RecyclerView.Adapter<AccountsAdapter.AccountViewHolder>() {

        private val mLayoutInflater by lazy { LayoutInflater.from(context) }

        inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val checkBox : CheckBox = itemView.findViewById(R.id.delete_select_check_box)
            val accountIdTextView: TextView = itemView.findViewById(R.id.account_id_text_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            val itemView = mLayoutInflater.inflate(R.layout.account_list_item, parent, false)
            return AccountViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            val item = items[position]
            val userId = item.userId
            // The listener is replaced before isChecked is set. Otherwise a recycled holder's old
            // listener, bound to the previous row's userId, would fire and add or remove that id
            // instead.
            holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    if (!mSelection.contains(userId)) mSelection.add(userId)
                } else if (!isChecked) {
                    mSelection.remove(userId)
                }
                enableDeleteButton(mSelection.size > 0)
            }
            // Restores the tick from mSelection. This can fire the new listener, which leaves
            // mSelection unchanged and only re-evaluates the button.
            holder.checkBox.isChecked = mSelection.contains(userId)
            // The row displays id, while the selection tracks userId.
            holder.accountIdTextView.text = item.id
        }


        override fun getItemCount(): Int {
            return items.size;
        }

    }

    /**
     * id is displayed and compared against the signed-in user; userId is the value sent in the
     * delete request.
     */
    data class AccountInfo(val id: String, val userId : String)
}
