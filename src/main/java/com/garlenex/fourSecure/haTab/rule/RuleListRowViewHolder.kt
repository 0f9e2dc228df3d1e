/*
 * Holds the name label and on/off switch of one rule list row, looking both views up once when the
 * holder is created.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView

import com.garlenex.fourSecure.R

class RuleListRowViewHolder (mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mRoot: View = mRoot
    val mNameTextView: TextView = mRoot.findViewById<TextView>(R.id.name_text_view)
    val mToggle: SwitchCompat = mRoot.findViewById<SwitchCompat>(R.id.toggle)
}
