/*
 * Shows the rooms held by the RoomsCenter singleton in a list and lets the user add, rename or
 * delete rooms through dialogs that send REST commands. onCreateView binds a ListAdapter to the
 * room list and installs a listener. On each successful data update, that listener toggles the
 * empty view, refreshes the adapter and, if a room was just created, opens RoomAddDeviceActivity
 * for it. Add, rename and delete each send a command with GlobalInfo.sToken, and on an accepted
 * response ask RoomsCenter for a fresh update, which comes back through that same listener.
 * bAddRoom and addRoomID carry a new room's ID from the POST response to the listener, and every
 * dialog shown is added to mDialogs.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.DialogInterface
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
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter
import com.squareup.picasso.Picasso
import org.json.JSONException
import org.json.JSONObject

class RoomFragment : PollingCommandFragment() {

    /**
     * Log tag used when a room name fails validation in the add and rename dialogs.
     */
    val TAG: String = RoomFragment::class.java.simpleName

    /**
     * Null until onCreateView runs; checkEmptyList dereferences it with !!, so updates must not
     * reach the listener before the view exists.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * Built over the list returned by RoomsCenter.rooms; the update listener calls
     * notifyDataSetChanged on it after every successful update.
     */
    private var mAdapter: ListAdapter? = null
    private var mListEmptyView: View? = null

    private var mMenuItemAddButton: MenuItem? = null

    /**
     * Created empty in onCreateView and cleared in onPause.
     */
    private var mIsFetchingImage: HashMap<String, Boolean>? = null

    /**
     * Set to true, together with addRoomID, by the POST success handler; the update listener reads
     * both once and then resets this flag to false.
     */
    var bAddRoom = false
    var addRoomID = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_room, container, false)

        // Without this call the fragment would not receive onCreateOptionsMenu, so the add button
        // would never be set up.
        setHasOptionsMenu(true)

        mListEmptyView = view.findViewById(R.id.list_empty)
        mAdapter = ListAdapter(RoomsCenter.getInstace().rooms)
        mIsFetchingImage = HashMap()

        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // Assigned here, before onResume runs, so the null checks in onResume and in the command
        // handlers find a listener once the view has been created.
        mRoomsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessful() {
                // Runs before notifyDataSetChanged, so switching between the list and the empty
                // view does not depend on the adapter refresh.
                checkEmptyList()
                mAdapter!!.notifyDataSetChanged()

                // The POST handler requests the update before it sets bAddRoom and addRoomID, so
                // this branch sees them only if the update result arrives after that handler has
                // returned. For example, room_id "12" becomes addRoomID, and the next successful
                // update opens RoomAddDeviceActivity for room 12 if it is in the list.
                if (bAddRoom) {
                    val room = RoomsCenter.getInstace().getRoomsByID(addRoomID)
                    if (room != null) {
                        startNewActivity(false, RoomAddDeviceActivity.newIntent(context, room))
                    }

                    // Reset even when no room matched the ID, so a later update cannot open the
                    // add-device screen for a stale ID.
                    bAddRoom = false
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        startPollingRoomsCenterPeriodically(null)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // findItem returns null when the inflated menu has no add_button item, and the !! would
        // then throw.
        mMenuItemAddButton = menu!!.findItem(R.id.add_button)
        mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)

        mMenuItemAddButton!!.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_button) {
            // Returning true marks the tap as handled, so the call to super is skipped.
            showEnterRoomNameDialog()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Passes true here, while the command handlers pass false after add, rename or delete;
        // this is the only call in the fragment that uses true.
        if (mRoomsCenterListener != null)
            RoomsCenter.getInstace().requestDataUpdate(null, this, mRoomsCenterListener!!, true)
    }

    override fun onPause() {
        super.onPause()

        mIsFetchingImage!!.clear()
    }

    fun showEnterRoomNameDialog() {
        // checkMaxRoomNumber already shows its own limit dialog when the list is full, so this
        // returns without opening the name dialog.
        if (!checkMaxRoomNumber()) {
            return@showEnterRoomNameDialog
        }

        val builder = AlertDialog.Builder(context)

        // The dialog layout is inflated with no parent, because AlertDialog attaches it through
        // setView below.
        val linInf: LayoutInflater = getLayoutInflater(null)
        val view = linInf.inflate(R.layout.dialog_create_room, null)
        val etRoomName = view.findViewById<EditText>(R.id.room_name_edit_text)

        // Each caught ValidationException subtype is handled the same way: log it, show its
        // message as a toast if there is one, and leave the click handler without sending
        // anything. The positive button still closes the dialog, so the user has to open it again.
        // Exception types not listed here are not caught.
        builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
            try {
                etRoomName.text.toString().validated(ValidatorType.normal)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            }

            // A non-null result means a room with this name already exists. A separate message
            // dialog is shown and no command is sent; for example, entering "Kitchen" while a
            // "Kitchen" room is listed stops here.
            val room = RoomsCenter.getInstace().getRoomsByName(etRoomName.text.toString())
            if (room != null) {
                val dialogCheckRoomName = AlertDialog.Builder(context)
                dialogCheckRoomName.setTitle("")
                dialogCheckRoomName.setMessage(R.string.v2_mg_name_exists_try_another)
                val dioalog = dialogCheckRoomName.create()
                mDialogs.add(dioalog)
                dioalog.show()
                dioalog.setCancelable(true)
                dioalog.setCanceledOnTouchOutside(true)

                return@setPositiveButton
            }

            // If put throws, the exception is only logged and the command is still sent with
            // whatever the object holds.
            val requestJsonObject = JSONObject()
            try {
                requestJsonObject.put("room_name", etRoomName.text.toString())
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Sends the creation request; the two listeners receive this fragment so that handlers
            // can reach it through referencedFragment.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_POST,
                    GlobalInfo.sToken,
                    requestJsonObject,

                    object : VolleyResponseListener(this@RoomFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // The cast is valid because both listeners were constructed with
                            // this@RoomFragment.
                            val fragment = referencedFragment as RoomFragment
                            // The refresh and the capture of the new room's ID happen only when
                            // the server response passes the check and a listener exists;
                            // otherwise nothing changes here.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject) && fragment.mRoomsCenterListener != null) {
                                RoomsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRoomsCenterListener!!, false)

                                // getJSONObject and getString throw JSONException if "data" or
                                // "room_id" is missing from an accepted response.
                                val rpData = responseJsonObject.getJSONObject("data")

                                addRoomID = rpData.getString("room_id")
                                bAddRoom = true
                            }
                        }
                    },

                    object : VolleyErrorListener(this@RoomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_POST) {
                        // Left empty, so error handling for this command comes only from what the
                        // base VolleyErrorListener does with the arguments passed to its
                        // constructor.
                        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        }
                    },
                    true, null)

        }

        builder.setView(view)
        val dialog = builder.create()

        // Back press and touches outside both dismiss the dialog without sending a request.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Returns false, and shows a limit message, when RoomsCenter reports the list is full; returns
     * true otherwise.
     */
    private fun checkMaxRoomNumber(): Boolean {
        if (RoomsCenter.getInstace().isListFull()) {
            val dialogCheckMaxRoomNumber = AlertDialog.Builder(context)
            dialogCheckMaxRoomNumber.setTitle("")
            dialogCheckMaxRoomNumber.setMessage(R.string.v2_mg_max_limit_reached)
            val dioalog = dialogCheckMaxRoomNumber.create()
            mDialogs.add(dioalog)
            dioalog.show()
            dioalog.setCancelable(true)
            dioalog.setCanceledOnTouchOutside(true)

            return false
        }

        return true
    }

    /**
     * Uses the same layout and validation as the add dialog, but changes the title, pre-fills the
     * current name and sends a PUT that carries the room's ID.
     */
    fun showRenameRoomNameDialog(room: Room) {
        val builder = AlertDialog.Builder(context)

        val linInf: LayoutInflater = getLayoutInflater(null)
        val view = linInf.inflate(R.layout.dialog_create_room, null)
        val etRoomName = view.findViewById<EditText>(R.id.room_name_edit_text)
        // Pre-filled, so pressing OK without editing submits the current name, and that name must
        // still pass validation.
        etRoomName.setText(room.mName)

        (view.findViewById<View>(R.id.title) as TextView).setText(R.string.v2_ha_room_rename)

        builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
            try {
                etRoomName.text.toString().validated(ValidatorType.normal)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) UIHelper.showToast(e.message!!)
                return@setPositiveButton
            }

            val sameNameRoom = RoomsCenter.getInstace().getRoomsByName(etRoomName.text.toString())
            // A match is rejected only if it belongs to a different room. For example, room id 3
            // named "Kitchen" saved again as "Kitchen" finds itself, the IDs match, and the PUT is
            // sent.
            if (sameNameRoom != null && sameNameRoom.mId != room.mId) {
                val dialogCheckRoomName = AlertDialog.Builder(context)
                dialogCheckRoomName.setTitle("")
                dialogCheckRoomName.setMessage(R.string.v2_mg_name_exists_try_another)
                val dioalog = dialogCheckRoomName.create()
                mDialogs.add(dioalog)
                dioalog.show()
                dioalog.setCancelable(true)
                dioalog.setCanceledOnTouchOutside(true)

                return@setPositiveButton
            }

            val requestJsonObject = JSONObject()
            try {
                // room_id selects which room the server renames; room_name carries the validated
                // new name.
                requestJsonObject.put("room_id", room.mId)
                requestJsonObject.put("room_name", etRoomName.text.toString())
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_PUT,
                    GlobalInfo.sToken,
                    requestJsonObject,

                    object : VolleyResponseListener(this@RoomFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // The listener is refreshed only when the server accepts the rename,
                            // so the list keeps its old name on a rejected response.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                val fragment = referencedFragment as RoomFragment
                                if (fragment.mRoomsCenterListener != null)
                                    RoomsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRoomsCenterListener!!, false)
                            }
                        }
                    },

                    object : VolleyErrorListener(this@RoomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_PUT) {
                        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        }
                    },
                    true, null)

        }

        builder.setView(view)
        val dialog = builder.create()

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Called from the update listener; with zero rooms the list is hidden and the empty view
     * shown, and with one or more the reverse.
     */
    private fun checkEmptyList() {
        if (RoomsCenter.getInstace().rooms.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance(): RoomFragment {
            return RoomFragment()
        }
    }

    /**
     * Inner class, so rows can reach the fragment's context, dialogs and startNewActivity through
     * this@RoomFragment.
     */
    inner class ListAdapter(private val mRooms: ArrayList<Room>) : RecyclerView.Adapter<ListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val layoutInflater = LayoutInflater.from(this@RoomFragment.activity)
            val view = layoutInflater.inflate(R.layout.room_list_row, parent, false)
            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val room = mRooms[position]
            holder.mNameTextView.text = room.mName

            // A new listener is made on every bind and captures the room at this position, so a
            // recycled row opens the room it currently shows.
            holder.mRoot.setOnClickListener(RowClickListener(this, room))

            // The same drawable serves as the placeholder while loading and as the error image, so
            // a row without a usable image URL shows the default icon. The image is resized to 70
            // by 70 pixels and passed through CircleTransform.
            Picasso.with(this@RoomFragment.context)
                    .load(room.mImg_url)
                    .placeholder(R.drawable.icon_room_no_pic)
                    .error(R.drawable.icon_room_no_pic)
                    .transform(CircleTransform())
                    .resize(70, 70)
                    .into(holder.mImageView)


            holder.mRoot.setOnLongClickListener(RowLongClickListener(this, room))
        }

        override fun getItemCount(): Int {
            return mRooms.size
        }

        private inner class RowClickListener internal constructor(private val mAdapter: RoomFragment.ListAdapter,
                                                                  private val mRoom: Room) : View.OnClickListener {

            override fun onClick(view: View) {
                // requireContext throws if the fragment is no longer attached when the row is
                // tapped.
                this@RoomFragment.startNewActivity(false, RoomDetailActivity.newIntent(this@RoomFragment.requireContext(), mRoom))
            }
        }

        private inner class RowLongClickListener internal constructor(private val mAdapter: RoomFragment.ListAdapter,
                                                                      private val mRoom: Room) : View.OnLongClickListener {
            /**
             * Returning true consumes the long press, so the row's click listener does not also
             * open RoomDetailActivity.
             */
            override fun onLongClick(v: View): Boolean {
                mAdapter.showRenameOrDeleteDialog(mRoom)
                return true
            }
        }

        /**
         * The order of these items is the contract with RenameOrDeleteListener: index 0 is rename
         * and index 1 is delete.
         */
        fun showRenameOrDeleteDialog(room: Room) {
            val builder = AlertDialog.Builder(this@RoomFragment.context)
            builder.setItems(arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_ha_room_rename), UIHelper.getResString(R.string.v2_delete)),
                    RenameOrDeleteListener(this, room))
            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            this@RoomFragment.mDialogs.add(dialog)
            dialog.show()
        }

        private inner class RenameOrDeleteListener internal constructor(private val mAdapter: RoomFragment.ListAdapter,
                                                                        private val mRoom: Room) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {

                // The index is the tapped item's position in the array built in
                // showRenameOrDeleteDialog; any other value does nothing.
                when (which) {
                    0 -> this@RoomFragment.showRenameRoomNameDialog(mRoom)
                    1 -> mAdapter.showDeleteRoomDialog(mRoom)
                }
            }
        }


        //dialog for user to check if delete a room or not
        fun showDeleteRoomDialog(room: Room) {
            // There is only a confirm button; cancelling is done by back press or by touching
            // outside, which sends nothing.
            val builder = AlertDialog.Builder(this@RoomFragment.context)
            builder.setMessage(R.string.v2_mg_confirm_delete)
            builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                val requestJsonObject = JSONObject()
                try {
                    // Only the room's ID is sent, so the server identifies the room to delete by
                    // ID alone.
                    requestJsonObject.put("room_id", room.mId)

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                this@RoomFragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_DELETE,
                        GlobalInfo.sToken,
                        requestJsonObject,
                        object : VolleyResponseListener(this@RoomFragment, true) {
                            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                // The list is refreshed only after the server accepts the delete,
                                // so the room stays on screen if the request fails or is rejected.
                                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                    val fragment = referencedFragment as RoomFragment
                                    if (fragment.mRoomsCenterListener != null)
                                        RoomsCenter.getInstace().requestDataUpdate(null, fragment, fragment.mRoomsCenterListener!!, false)
                                }
                            }
                        },

                        object : VolleyErrorListener(this@RoomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_DELETE) {
                            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                            }
                        },
                        true, null)
            }

            val dioalog = builder.create()
            dioalog.setCancelable(true)
            dioalog.setCanceledOnTouchOutside(true)
            this@RoomFragment.mDialogs.add(dioalog)
            dioalog.show()
        }
    }

    /**
     * The child views are looked up once when the holder is created, and onBindViewHolder reuses
     * them for every room shown in this row.
     */
    inner class ListRowViewHolder internal constructor(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView
        var mImageView: ImageView

        init {
            mNameTextView = mRoot.findViewById(R.id.room_name_text_view)
            mImageView = mRoot.findViewById(R.id.room_icon_image_view)
        }
    }
}
