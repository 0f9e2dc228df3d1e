package com.garlenex.fourSecure.healthcareTab

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.Medical

import java.util.ArrayList

/**
 * Adapter for a list of [com.garlenex.fourSecure.healthcareTab.HCDeviceListRowViewHolder]
 */
class HCDeviceListAdapter(
        private var mMedicals: ArrayList<Medical>,
        commandFragment: PollingCommandFragment)
    : RecyclerView.Adapter<HCDeviceListRowViewHolder>() {

    /**
     * The delegate gets this adapter while it is still being constructed; row creation and binding
     * are both handed to it.
     */
    private val mDelegate: HCDeviceListAdapterDelegate = HCDeviceListAdapterDelegate(commandFragment, this)

    /**
     * Called when RecyclerView needs a new [com.garlenex.fourSecure.healthcareTab.HCDeviceListRowViewHolder] of the given type to represent
     * an item.
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display different items in the data set,
     * it is a good idea to cache references to sub views of the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HCDeviceListRowViewHolder {
        // The view type is ignored, so every row uses the same holder.
        return mDelegate.onCreateViewHolder(parent)
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [com.garlenex.fourSecure.healthcareTab.HCDeviceListRowViewHolder.itemView] to reflect the item at the given
     * position.
     *
     *
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [com.garlenex.fourSecure.healthcareTab.HCDeviceListRowViewHolder.getAdapterPosition] which will
     * have the updated adapter position.
     *
     * Override [.onBindViewHolder] instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: HCDeviceListRowViewHolder, position: Int) {
        // The position must be below the current list size, or the indexing throws
        // IndexOutOfBoundsException. The list is read as stored, so caller changes to it show up
        // on the next bind.
        val medical: Medical = mMedicals[position]
        mDelegate.onBindViewHolder(holder, medical)
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        // An empty list gives zero rows.
        return mMedicals.size
    }

    /**
     * This only swaps the list reference; nothing here notifies RecyclerView, so the caller has to
     * call a notify method afterwards or rows keep the old count and content.
     */
    fun setMedicals(medicals: ArrayList<Medical>) {
        mMedicals = medicals
    }
}
