/*
 * Spinner adapter that draws group rows from a separately supplied group list. The string list
 * given to the constructor sets the item count, so setGroups must be given at least that many
 * groups, in order, before drawing. The closed spinner shows only the group name. Drop-down rows
 * add a device count looked up through DevicesCenter and an icon chosen by group type.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

/**
 * List item of the spinner in action of rule.
 */

class GroupListSpinnerAdapter(context: Context, resourceId: Int, objects: List<String>) : ArrayAdapter<String>(context, resourceId, objects) {

     /**
      * Null until setGroups is called. Every draw path uses !!, so drawing earlier throws.
      */
     private var mGroups : ArrayList<Group>? = null

    fun setGroups(groups : ArrayList<Group>) {
        mGroups = groups
    }

    /**
     * Drop-down entries use the fuller row from getCustomView.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        return getCustomView(position, convertView, parent)

    }

    // For selected view.

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {

        // Inflates a new view on each call instead of reusing the one passed in.
        var viewItem = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)

        val groupNameText = viewItem.findViewById<TextView>(android.R.id.text1)

        // Position n shows mGroups[n].mName, not the constructor's nth string.
        groupNameText.text = mGroups!![position].mName

        return viewItem

    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {

        val viewItem = LayoutInflater.from(context).inflate(R.layout.group_list_row_action_spinner, null)

        val nameText = viewItem.findViewById<TextView>(R.id.name_text_view)
        val countTextView = viewItem.findViewById<TextView>(R.id.count_text_view)
        val iconImageView = viewItem.findViewById<ImageView>(R.id.icon_image_view)
        val shapeHueStatus = viewItem.findViewById<ImageView>(R.id.shape_hue_status)

        val targetGroup = mGroups!![position]

        // The count is fetched on every drop-down row draw, so it reflects DevicesCenter at the
        // time the row is drawn.
        val groupDevices = DevicesCenter.getInstace().getDevicesByGroupID(targetGroup.mId)

        nameText.text = mGroups!![position].mName

        // For example, three devices in the group give "3 " followed by the devices label.
        countTextView.text = groupDevices.size.toString() + " " + MyApplication.instance.getString(R.string.v2_ha_group_devices)

        // There is no else branch, so an unlisted type keeps whatever icon the row layout sets.
        when(targetGroup.mType) {
            "dimmer" -> {
                iconImageView.setImageResource(R.drawable.group_dimmer)
            }
            "switch" -> {
                iconImageView.setImageResource(R.drawable.group_switch)
            }
            "radiator" -> {
                iconImageView.setImageResource(R.drawable.group_radiator)
            }
            "hue" -> {
                iconImageView.setImageResource(R.drawable.group_hue)
                // Only hue groups recolor the status shape, which expects the view's background to
                // be a GradientDrawable, and always to the default hue color.
                val drawable = shapeHueStatus.background as GradientDrawable
                drawable.setColor(ContextCompat.getColor(context, R.color.hue_default_corlor))
            }
            "thermostat" -> {
                iconImageView.setImageResource(R.drawable.group_thermostat)
            }
            "shutter" -> {
                iconImageView.setImageResource(R.drawable.group_shutter)
            }
        }

        return viewItem

    }

}
