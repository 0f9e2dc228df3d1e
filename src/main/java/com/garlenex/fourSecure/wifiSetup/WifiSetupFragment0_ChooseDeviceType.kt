/*
 * Lets the user pick one device type from a grid and starts the Wi-Fi setup flow for it. The mType
 * value picks which item list the grid shows: 0 shows the flavor's Wi-Fi setup items, and any
 * other value shows the IP camera setup items. mType is saved and restored through the
 * instance-state bundle under KEY_TYPE. The inner adapter keeps the index of the selected item in
 * selectItem. When Next is pressed, that index picks the item, and the item's NType is handed to
 * WifiSetupFragment1_WifiSetup before this screen is replaced by it.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.wifi_setup_item

class WifiSetupFragment0_ChooseDeviceType : CommandFragment() {

    /**
     * Picks the item list in onCreateView, so setType must be called before the view is created to
     * have any effect.
     */
    private var mType: Int = 0
    private lateinit var mGridView: GridView
    private var items: ArrayList<wifi_setup_item>? = null
    private lateinit var adapter: wifiItemAdapter
    private lateinit var mNextButton: Button



    companion object {
        private const val KEY_TYPE = "wifi_setup_type"

        fun newInstance(): WifiSetupFragment0_ChooseDeviceType {
            return WifiSetupFragment0_ChooseDeviceType()
        }
    }

    fun setType(type: Int) {
        mType = type
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value restored after recreation takes priority over anything set through setType, and
        // mType is kept if the key is absent.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(KEY_TYPE, mType)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TYPE, mType)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wifi_setup0,
            container, false)
        mGridView = view.findViewById(R.id.grid) as GridView
        // Types 1, 2 and every other non-zero value all show the same IP camera list; for example,
        // mType 5 shows ipcamSetupItems.
        val setupItems = when (mType) {
            0 -> {
                FlavorFactory.getFlavorInstance().wifiSetupItems
            }
            1 -> {
                FlavorFactory.getFlavorInstance().ipcamSetupItems
            }
            2 -> {
                FlavorFactory.getFlavorInstance().ipcamSetupItems
            }
            else -> {
                FlavorFactory.getFlavorInstance().ipcamSetupItems
            }
        }
        adapter = wifiItemAdapter(setupItems)
        mGridView.adapter = adapter

        // actions
        mNextButton = view.findViewById(R.id.next_button) as Button
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // selectItem starts at 0, so pressing Next without tapping anything picks the
                // first item in the grid.
                val position = adapter.selectItem
                val item = setupItems[position]
                val fragment =
                    WifiSetupFragment1_WifiSetup.newInstance()

                // The next screen receives the chosen item's NType, not its grid index or this
                // screen's mType.
                fragment.setType(item.NType)
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity,fragment)
            }
        })
        return view
    }


    /**
     * Adapter for the selectable device type items.
     */
    private inner class wifiItemAdapter(private val mItems: ArrayList<wifi_setup_item>) : BaseAdapter() {
        /**
         * Index of the single selected cell; it is kept only in the adapter and is not written to
         * the saved state.
         */
        var selectItem: Int = 0

        override fun getCount(): Int {
            return mItems.size
        }

        override fun getItem(position: Int): Any {
            return mItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(activity).inflate(R.layout.wifi_setup_item,
                parent, false)

            val currentItem = mItems[position]

            val icon = view.findViewById(R.id.icon) as ImageView
            icon.setImageResource(currentItem.image)

            val check = view.findViewById(R.id.check) as CheckBox
            // Tapping a cell's checkbox stores its position and redraws the grid, so the branch
            // below checks only that cell and unchecks all the others, which makes the checkboxes
            // act like radio buttons.
            check.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectItem = position
                    notifyDataSetChanged()
                }
            })
            if (selectItem == position) {
                check.isChecked = true
            } else {
                check.isChecked = false
            }

            return view
        }

    }

}
