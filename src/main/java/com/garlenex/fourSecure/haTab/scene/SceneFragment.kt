/*
 * Shows the scene list and drives its refresh and delete flow. onResume asks DevicesCenter for
 * fresh data, and the devices listener then asks ScenesCenter to update. The scenes listener
 * re-checks the empty state and redraws the adapter. A delete starts with a long press on a row,
 * passes through an action dialog and a confirmation dialog to SceneDeleteClickListener, and ends
 * with its response listener reloading scenes through the same scenes listener. Every dialog shown
 * here is added to mDialogs. Long press and the add button are wired only when
 * GlobalInfo.sXML_Version is not 2.
 */
package com.garlenex.fourSecure.haTab.scene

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
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

import java.util.ArrayList

class SceneFragment : PollingCommandFragment() {
    private lateinit var mListEmptyView: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ListAdapter

    /**
     * Stays null when sXML_Version is 2, so checkEmptyList then leaves the menu alone.
     */
    private var mMenuItemAddButton: MenuItem? = null
    /**
     * The layout-defined text of the empty view, kept so checkEmptyList can restore it after
     * showing the no-device message.
     */
    private var mListEmptyText: CharSequence? = null

    /**
     * Row views are created and filled by SceneListAdapterDelegate; this class only supplies the
     * scene for each position and the row count.
     */
    private class ListAdapter constructor(private val mScenes: ArrayList<Scene>, private val mFragment: SceneFragment) : RecyclerView.Adapter<SceneListRowViewHolder>(){
        private val mDelegate: SceneListAdapterDelegate

        init {
            mDelegate = SceneListAdapterDelegate(mFragment, this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SceneListRowViewHolder, position: Int) {
            val scene = mScenes[position]
            mDelegate.onBindViewHolder(holder, scene)

            // With sXML_Version 2, rows get no long-press handler, so this screen offers no delete
            // path.
            if (GlobalInfo.sXML_Version != 2) {
                holder.mRoot.setOnLongClickListener(object: View.OnLongClickListener {
                    override fun onLongClick(view: View?): Boolean {
                        mFragment.showDeleteDialog(scene)
                        return true
                    }
                })
            }
        }

        override fun getItemCount(): Int {
            return mScenes.size
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_scene, container, false)
        mListEmptyView = view.findViewById(R.id.list_empty)
        mListEmptyText = (mListEmptyView as TextView).text
        // The adapter is built once on the list ScenesCenter returns now; later refreshes call
        // notifyDataSetChanged instead of replacing it.
        mAdapter = ListAdapter(ScenesCenter.getInstace().scenes, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        // On success the empty state is checked before the adapter is notified; a failure leaves
        // the screen unchanged.
        mScenesCenterListener = object: DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {}
        }

        // Because of this chain, scenes are requested only after a successful devices update, so
        // checkEmptyList sees a current device count.
        mDevicesCenterListener = object: DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Devices center data updated, then update scenes center's data.
                if (mScenesCenterListener != null) {
                    ScenesCenter.getInstace().requestDataUpdate(null, this@SceneFragment, mScenesCenterListener!!, true)
                }
            }

            override fun onDataUpdatedFailed() {

            }
            override fun onDataUpdatedSuccessfulForControl() {}
        }

        // Group updates are requested in onResume but change nothing on this screen.
        mGroupsCenterListener = object: DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

            }

            override fun onDataUpdatedFailed() {

            }
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        startPollingScenesCenterPeriodically(null)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The add button starts hidden; checkEmptyList shows it once devices exist and the scene
        // list is not full.
        if (GlobalInfo.sXML_Version != 2) {
            mMenuItemAddButton = menu!!.findItem(R.id.add_button)
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_button) {
            // When the list is full, the limit dialog is shown and the click is consumed without
            // opening the detail screen.
            if (!checkMaxSceneNumber()) {
                return true
            }
            // A null scene opens SceneDetailActivity in add mode.
            startNewActivity(false, SceneDetailActivity.newIntent(context, null))
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)
        }

        // Groups are refreshed only for flavors whose doGetTagGroupData returns true.
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData() == true) {
            if (mGroupsCenterListener != null) {
                GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
            }
        }
    }

    /**
     * Picks one of three states. With no devices, it shows the no-device message and hides the add
     * button. With devices but no scenes, it shows the saved empty text. Otherwise it shows the
     * list. For example, 3 devices and 0 scenes show mListEmptyText, with the add button visible
     * unless ScenesCenter reports the list full.
     */
    private fun checkEmptyList() {
        if (DevicesCenter.getInstace().getDevices().size == 0) {
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.isVisible = false
            }
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
            (mListEmptyView as TextView).setText(R.string.v2_mg_no_device_found)
        } else {
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.isVisible = !ScenesCenter.getInstace().isListFull()
            }
            if (ScenesCenter.getInstace().scenes.size > 0) {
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
     * First step of a delete: a one-item dialog whose only entry opens the confirmation for this
     * scene's mNo.
     */
    private fun showDeleteDialog(scene: Scene) {
        val builder = AlertDialog.Builder(context)
        builder.setItems(arrayOf(UIHelper.getResString(R.string.v2_delete)),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        showDeleteSceneDialog(scene.mNo)
                    }
                })
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        (dialog).show()
    }

    /**
     * Only the OK button sends the delete command; cancelling or touching outside sends nothing.
     */
    private fun showDeleteSceneDialog(sceneIndex: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_ok, SceneDeleteClickListener(this, sceneIndex))
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Returns true when another scene may be added. Otherwise it shows the limit message and
     * returns false.
     */
    private fun checkMaxSceneNumber(): Boolean {
        if (ScenesCenter.getInstace().isListFull()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_max_limit_reached)
            val dialog = builder.create()
            mDialogs.add(dialog)
            (dialog).show()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            return false
        } else {
            return true
        }
    }

    companion object {
        fun newInstance(): SceneFragment {
            return SceneFragment()
        }
    }
}
