/*
 * Feeds a RecyclerView from a list of favorite entries that mix devices and scenes, handing row
 * creation and binding to a device delegate or a scene delegate. Each entry's mType picks the row
 * type, and its mID is looked up in DevicesCenter or ScenesCenter at bind time, so a row shows
 * what that center holds when it is bound rather than a stored copy.
 */
package com.garlenex.fourSecure.favoritesTab

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.DeviceListAdapterDelegate
import com.garlenex.fourSecure.haTab.device.DeviceListRowViewHolder
import com.garlenex.fourSecure.haTab.scene.SceneListAdapterDelegate
import com.garlenex.fourSecure.haTab.scene.SceneListRowViewHolder
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

class DeviceSceneMixedListAdapter(private val mObjects: ArrayList<FavoritesCenter.FavoriteItemType>, commandFragment: PollingCommandFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are returned by getItemViewType and handed back by RecyclerView to
     * onCreateViewHolder, so both methods must agree on them.
     */
    private val DATA_TYPE_DEVICE: Int = 0
    private val DATA_TYPE_SCENE: Int = 1

    private val mSceneItemDelegate: SceneListAdapterDelegate = SceneListAdapterDelegate(commandFragment, this)
    private val mDeviceItemDelegate: DeviceListAdapterDelegate = DeviceListAdapterDelegate(commandFragment, this)

    /**
     * Any view type other than DATA_TYPE_DEVICE gets a scene row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DATA_TYPE_DEVICE) {
            mDeviceItemDelegate.onCreateViewHolder(parent)
        } else {
            mSceneItemDelegate.onCreateViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = mObjects[position]

        // When the device or scene is no longer found, nothing is bound and the row is hidden,
        // so a recycled holder does not show or act on whatever it showed before.
        holder.itemView.visibility = View.INVISIBLE
        // The casts below hold only because getItemViewType uses the same mType test, so a
        // "device" entry was given a row created by the device delegate.
        if (type.mType == "device") {
            DevicesCenter.getInstace().getDeviceBySID(type.mID)?.let {
                holder.itemView.visibility = View.VISIBLE
                mDeviceItemDelegate.onBindViewHolder(holder as DeviceListRowViewHolder, it)
            }
        } else {
            ScenesCenter.getInstace().getSceneBySceneNo(type.mID)?.let {
                holder.itemView.visibility = View.VISIBLE
                mSceneItemDelegate.onBindViewHolder(holder as SceneListRowViewHolder, it)
            }
        }
    }

    override fun getItemCount(): Int {
        return mObjects.size
    }

    /**
     * Only an exact "device" string yields a device row; every other mType, including an
     * unexpected one, is treated as a scene.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mObjects[position].mType == "device") {
            DATA_TYPE_DEVICE
        } else {
            DATA_TYPE_SCENE
        }
    }
}
