/*
 * Spinner adapter that draws device rows from a separate device list rather than from the strings
 * it was built with. The string list still sets the item count, so setDevices must be given at
 * least as many devices before the spinner draws, in the same order. The closed spinner shows just
 * the device name, while the open drop-down shows name, area type and a type icon.
 */
package com.garlenex.fourSecure.haTab.scene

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

/**
 * List item for the spinner in action of rule.
 */

class DeviceListSpinnerAdapter(context: Context, resourceId: Int, objects: List<String>) : ArrayAdapter<String>(context, resourceId, objects) {

     /**
      * Stays null until setDevices is called. Every draw path dereferences it with !!, so drawing
      * before then throws.
      */
     private var mDevices : ArrayList<Device>? = null

    fun setDevices(devices : ArrayList<Device>) {
        mDevices = devices
    }

    /**
     * Drop-down rows use the richer layout built by getCustomView.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        return getCustomView(position, convertView, parent)

    }

    // For selected view.

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {

        // A new view is inflated on each call, so the convertView passed in is never reused.
        var viewItem = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)

        val deviceNameText = viewItem.findViewById<TextView>(android.R.id.text1)

        // Indexed by spinner position, so position n shows mDevices[n], not the nth string given
        // to the constructor.
        deviceNameText.text = UIHelper.getDeviceNameOrZone(mDevices!![position])

        return viewItem

    }

    /**
     * Fills a drop-down row from the device at this position: its name or zone, its area type text
     * and an icon chosen from the device through UIHelper.
     */
    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {

        val viewItem = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)

        val deviceNameText = viewItem.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTextView = viewItem.findViewById<TextView>(R.id.area_type_text_view)
        val deviceIconImageView = viewItem.findViewById<ImageView>(R.id.icon_image_view)

        deviceNameText.text = UIHelper.getDeviceNameOrZone(mDevices!![position])
        areaTypeTextView.text = UIHelper.getAreaTypeString(mDevices!![position])
        deviceIconImageView.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![position]))

        return viewItem

    }

}
