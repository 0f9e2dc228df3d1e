/*
 * Fills a spinner whose position 0 is a "not assigned" placeholder, followed by the groups and
 * then the devices. getCount adds one to the base list's size for the placeholder, and every later
 * position is shifted back by one and looked up first in mGroups, then in mDevices. setGroups and
 * setDevices must both be called before any row other than the placeholder is drawn.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

class TMST15ListSpinnerAdapter(context: Context, resourceId: Int, objects: List<String>) : ArrayAdapter<String>(context, resourceId, objects) {

    private var mDevices: ArrayList<Device>? = null
    private var mGroups: ArrayList<Group>? = null

    fun setDevices(devices: ArrayList<Device>) {
        this.mDevices = devices
    }

    fun setGroups(groups: ArrayList<Group>) {
        this.mGroups = groups
    }

    /**
     * Position 0 is drawn with zero height in the open list, so the placeholder cannot be picked
     * there.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return if (position == 0) {
            initialSelection(true)
        } else getCustomView(position, convertView, parent)
    }

    /**
     * For any real selection the closed spinner shows an empty text row; only position 0 shows the
     * placeholder text.
     */
    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        val v = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val choice = v!!.findViewById<TextView>(android.R.id.text1)
        choice.text = ""

        return if (position == 0) {
            initialSelection(false)
        } else v
    }

    override fun getCount(): Int {
        // The count comes from the objects list, not from mGroups or mDevices, so that list's size
        // must equal groups plus devices for every position to map to an item.
        return super.getCount() + 1 // Adjust for initial selection item
    }

    private fun initialSelection(dropdown: Boolean): View {
        val tv = TextView(context)
        tv.setText(R.string.v2_de_wss_not_assigned)
        // Uses the loginbg_height dimension as top and bottom padding for the placeholder.
        val paddingPixel = context.resources.getDimensionPixelSize(R.dimen.loginbg_height)
        tv.setPadding(0, paddingPixel, 0, paddingPixel)
        if (dropdown) { // Hidden when the dropdown is opened
            tv.height = 0
        }
        return tv
    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {
        val v = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)
        val name = v.findViewById<TextView>(R.id.name_text_view)
        val typeText = v.findViewById<TextView>(R.id.area_type_text_view)
        val typeImage = v.findViewById<ImageView>(R.id.icon_image_view)

        val index = position - 1 // Adjust for initial selection item

        // With 2 groups, position 2 gives index 1, which is the second group, and position 3 gives
        // index 2, which is device 0.
        if (index < mGroups!!.size) {
            // do with group
            val group = mGroups!![index]
            val deviceInGroup = DevicesCenter.getInstace().getDevicesByGroupID(group.mId)
            name.text = mGroups!![index].mName
            typeText.visibility = View.GONE
            typeImage.setImageResource(R.drawable.group_switch)
        } else {
            // do with devices
            name.text = UIHelper.getDeviceNameOrZone(mDevices!![index - mGroups!!.size])
            typeText.text = UIHelper.getAreaTypeString(mDevices!![index - mGroups!!.size])
            typeImage.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![index - mGroups!!.size]))
        }

        return v
    }
}
