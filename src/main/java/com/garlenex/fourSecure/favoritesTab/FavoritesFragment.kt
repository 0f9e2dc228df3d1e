/*
 * Shows the user's favorite devices and scenes in one list and keeps it current by polling.
 * onCreateView builds the adapter over FavoritesCenter's list, sets two update listeners and
 * starts polling of scenes and devices; each listener prunes favorites against the freshly updated
 * list, toggles the empty placeholder and redraws rows. onResume redraws and asks both centers for
 * an update through the same listeners, and it relies on onCreateView having run first because it
 * uses mAdapter with !!.
 */
package com.garlenex.fourSecure.favoritesTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

class FavoritesFragment : PollingCommandFragment() {

    private var mRootView: View? = null

    private var mAdapter: DeviceSceneMixedListAdapter? = null

    private var mListEmptyView: View? = null

    private var mRecyclerView: RecyclerView? = null

    companion object {
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_favorite, container, false)

        mListEmptyView= mRootView!!.findViewById(R.id.list_empty)

        val favorites = FavoritesCenter.getInstace(context).getFavorites()

        mAdapter = DeviceSceneMixedListAdapter(favorites, this)

        mRecyclerView = mRootView!!.findViewById(R.id.recycler_view) as RecyclerView

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)

        mRecyclerView!!.adapter = mAdapter

        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Device updates always redraw the whole list, whether or not pruning removed
                // anything.
                FavoritesCenter.getInstace(context).refreshListAgainstDeviceList()

                // show/hide empty view
                checkEmptyList()

                mAdapter!!.notifyDataSetChanged()
            }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}

        }

        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {

                // Size is read before pruning so removals can be detected: for example, 5
                // favorites with one scene deleted leave 4, so the sizes differ and the full
                // redraw below runs, since per-index updates would point at shifted rows.
                val oldSize = FavoritesCenter.getInstace(context).getFavorites().size
                FavoritesCenter.getInstace(context).refreshListAgainstSceneList()

                // show/hide empty view
                checkEmptyList()

                // If pruning against the scene list removed favorites, the whole list is redrawn;
                // otherwise only scene rows are redrawn here, by index.
                if (FavoritesCenter.getInstace(context).getFavorites().size != oldSize) {
                    mAdapter!!.notifyDataSetChanged()
                    return
                }
                // With an empty list the range 0..-1 has no elements, so nothing is notified.
                for (i in 0..FavoritesCenter.getInstace(context).getFavorites().size - 1) {

                    if (FavoritesCenter.getInstace(context).getFavorites()[i].mType == "scene") {
                        mAdapter!!.notifyItemChanged(i)
                    }
                }
            }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }

        // start polling updates
        startPollingScenesCenterPeriodically(null)
        startPollingDevicesCenterPeriodically(null)

        return this.mRootView
    }

    override fun onResume() {
        super.onResume()

        // Redraws from whatever data is held now, before the requested updates arrive.
        mAdapter!!.notifyDataSetChanged()

        // An update is requested only if the listener was already set in onCreateView.
        mScenesCenterListener?.let { ScenesCenter.getInstace().requestDataUpdate(null, this, it, true) }
        mDevicesCenterListener?.let { DevicesCenter.getInstace().requestDataUpdate(null, this, it, true) }
    }

    private fun checkEmptyList() {
        // GONE rather than INVISIBLE takes the hidden view out of the layout, so only one of the
        // list and the placeholder occupies the space.
        if (FavoritesCenter.getInstace(context).getFavorites().size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }
}
