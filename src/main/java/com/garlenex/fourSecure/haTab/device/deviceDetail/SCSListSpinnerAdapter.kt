/*
 * Feeds a spinner whose entries are a "not assigned" choice followed by groups and then devices.
 * Position 0 is a placeholder: the collapsed spinner shows it as "not assigned" text, while the
 * drop-down draws it with zero height so it is hidden. Every other collapsed position shows an
 * empty text row. Drop-down rows from 1 on come from getCustomView, which reads the lists given to
 * setGroups and setDevices, so both must be set before the drop-down opens. The constructor's
 * string list is used here only for the row count.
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

class SCSListSpinnerAdapter(context: Context, resourceId: Int, objects: List<String>) :
    ArrayAdapter<String>(context, resourceId, objects) {

    /**
     * Null until setGroups is called; getCustomView dereferences it for every position above 1.
     */
    private var mGroups: ArrayList<Group>? = null
    private var mDevices: ArrayList<Device>? = null

    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }

    fun setGroups(groups: ArrayList<Group>) {
        mGroups = groups
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (position == 0) {
            return initialSelection(true)
        }
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh view is inflated on each call, and convertView is not reused.
        val view = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView.text = ""

        if (position == 0) {
            return initialSelection(false)
        }

        return view
    }

    override fun getCount(): Int {
        // Two extra rows: the hidden placeholder at 0 and "not assigned" at 1. Example: five
        // strings give seven positions, 0 to 6.
        return super.getCount() + 2
    }

    private fun initialSelection(dropdown: Boolean): View {
        val view = TextView(context)
        view.setText(R.string.v2_de_wss_not_assigned)
        // The same size is used above and below, giving the collapsed label vertical room.
        val height = context.resources.getDimensionPixelSize(R.dimen.loginbg_height)
        view.setPadding(0, height, 0, height)

        if (dropdown) {
            // Zero height keeps the placeholder from showing as a selectable drop-down row.
            view.height = 0
        }

        return view
    }

    // Row layout: 1 is "not assigned", then the groups, then the devices.
    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemView = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)

        val nameTextView = itemView.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTextView = itemView.findViewById<TextView>(R.id.area_type_text_view)
        val iconImageView = itemView.findViewById<ImageView>(R.id.icon_image_view)
        val shapeHue = itemView.findViewById<ImageView>(R.id.shape_hue_status)
        // Skips the placeholder and the "not assigned" row. Example: with 3 groups, position 4
        // gives group 2 and position 5 gives device 0.
        val index = position - 2

        if (position == 1) {
            nameTextView.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
            areaTypeTextView.visibility = View.GONE
            iconImageView.visibility = View.INVISIBLE
            shapeHue.visibility = View.GONE
        } else {
            if (position < mGroups!!.size + 2) {
                val group = mGroups!!.get(index)
                DevicesCenter.getInstace().getDevicesByGroupID(group.mId)

                nameTextView.text = mGroups!!.get(index).mName
                areaTypeTextView.visibility = View.GONE
                iconImageView.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(mGroups!!.get(index)))
                shapeHue.visibility = View.VISIBLE
            } else {
                // Devices follow the groups, so the group count is subtracted again to index
                // mDevices.
                nameTextView.text = UIHelper.getDeviceNameOrZone(mDevices!!.get(index - mGroups!!.size))
                areaTypeTextView.text = UIHelper.getAreaTypeString(mDevices!!.get(index - mGroups!!.size))
                iconImageView.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!!.get(index - mGroups!!.size)))
                shapeHue.visibility = View.VISIBLE
            }
        }

        return itemView
    }
}
