/*
 * Shows a fixed list of device group categories in a RecyclerView: switch, dimmer, hue and
 * shutter, plus radiator and thermostat when the flavor allows them. Each row's label and icon are
 * chosen only by its position. onCreateView builds the adapter and assigns the groups listener,
 * and onResume hands that listener to GroupsCenter's requestDataUpdate, so the update request is
 * made only after the view exists. Positions 0 to 5 follow the same order of types that
 * GroupListActivity uses for its toolbar titles.
 */
package com.garlenex.fourSecure.haTab.group

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.GroupsCenter

class GroupFragment : PollingCommandFragment() {
    private var mAdapter: GroupFragment.ListAdapter? = null
    private var mMenuItemAddButton: MenuItem? = null
    private var mRecyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_group, container, false)
        // Without this flag, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true)
        mAdapter = ListAdapter()
        this.mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter
        // Until this runs, the listener is null, and onResume's check skips the update request.
        mGroupsCenterListener = GroupsUpdateListener()
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // findItem returns null when the inflated menu has no add_button, so the guard skips the
        // icon setup; when the item is found, it is hidden here.
        this.mMenuItemAddButton = menu.findItem(R.id.add_button)
        if (this.mMenuItemAddButton != null) {
            this.mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            this.mMenuItemAddButton!!.isVisible = false
        }
    }

    override fun onResume() {
        super.onResume()

        if (mGroupsCenterListener != null) {
            // The request is repeated on every resume, passing this fragment and the listener
            // created in onCreateView.
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    inner class ListAdapter : RecyclerView.Adapter<ListRowViewHolder>() {
        val fragment get() = this@GroupFragment

        override fun getItemCount(): Int {

            // When the flag is true the count is 6 (positions 0 to 5). When it is false the count
            // is 4, so positions 4 and 5 are never bound.
            val showRadiatorAndThermostat = FlavorFactory.getFlavorInstance().showRadiatorAndThermostat()

            // The radiator and thermostat groups are the last two rows
            return if (showRadiatorAndThermostat) 6 else 4
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupFragment.ListRowViewHolder {
            val root = LayoutInflater.from(activity).inflate(R.layout.group_item, parent, false)
            return ListRowViewHolder(root)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            // Holders are recycled, so a holder last bound at position 2 may still show the colour
            // view. Resetting it to the layout default first keeps that indicator off the other
            // rows.
            holder.mImageColor.visibility = holder.mImageColorDefaultVisibility
            when (position) {
                0 -> {
                    holder.mNameTextView.text = getString(R.string.v2_filter_switch)
                    holder.mImageView.setImageResource(R.drawable.group_switch)
                }
                1 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_dimmer)
                    holder.mImageView.setImageResource(R.drawable.group_dimmer)
                }
                2 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_hue)
                    holder.mImageView.setImageResource(R.drawable.group_hue)

                    // Only the hue row forces the colour view visible; every other row keeps the
                    // default restored above.
                    holder.mImageColor.visibility = View.VISIBLE
                }

                3 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_shutter)
                    holder.mImageView.setImageResource(R.drawable.group_shutter)
                }
                4 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_radiator)
                    holder.mImageView.setImageResource(R.drawable.group_radiator)
                }
                5 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_thermostat)
                    holder.mImageView.setImageResource(R.drawable.group_thermostat)
                }
            }

            // A new listener carrying the current position is set on each bind, so a recycled row
            // never keeps a previous row's position.
            holder.mRoot.setOnClickListener(GroupItemClickListener(this, position))

        }

        private fun updateToolbarTitle(titleResID: Int) {
            // The cast needs an AppCompatActivity host; a missing action bar skips the title
            // change.
            if((activity as AppCompatActivity).supportActionBar != null) {
                (activity as AppCompatActivity).supportActionBar!!.setTitle(titleResID)
            }
        }
    }

    /**
     * The three row views are looked up once per holder, when it is created.
     */
    inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView
        var mImageView: ImageView
        var mImageColor: ImageView

        init {
            this.mNameTextView = mRoot.findViewById(R.id.group_name_text_view) as TextView
            this.mImageView = mRoot.findViewById(R.id.group_icon_image_view) as ImageView
            this.mImageColor = mRoot.findViewById(R.id.group_icon_color_view) as ImageView
        }

        /**
         * Kotlin runs initializers in textual order, so this line reads mImageColor after init has
         * assigned it. It records the visibility from the inflated layout before any bind changes
         * it.
         */
        val mImageColorDefaultVisibility: Int = mImageColor.visibility
    }

    companion object {
        fun newInstance(): GroupFragment {
            return GroupFragment()
        }
    }
}
