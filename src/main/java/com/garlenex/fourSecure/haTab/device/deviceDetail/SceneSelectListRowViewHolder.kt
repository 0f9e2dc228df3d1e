/*
 * Holds the views of one scene row so the delegate can set the name, radio state and click
 * listener.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.garlenex.fourSecure.R

class SceneSelectListRowViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    /**
     * The whole row; the delegate puts the click listener here, not on the radio button.
     */
    var mRoot: View = rootView
    var mNameTextView: TextView = rootView.findViewById(R.id.description_text_view)
    var mRadioButton: RadioButton = rootView.findViewById(R.id.radio_button)

}
