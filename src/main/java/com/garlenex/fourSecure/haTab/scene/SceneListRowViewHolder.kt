/*
 * Holds the views of one scene row, looked up once from the inflated layout. At construction it
 * shows either the favorite checkbox or a spacer in its place, depending on whether the app type
 * is _4Control, so exactly one of the two is visible.
 */
package com.garlenex.fourSecure.haTab.scene

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.AppType

class SceneListRowViewHolder(mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mRoot: View
    var mNameTextView: TextView
    var mApplyButton: View
    var mFavoriteIcon: CheckBox
    var mIcon: ImageView
    var mSpaceHolder: View

    init {
        this.mRoot = mRoot

        // Each cast throws if the layout gives that ID a view of another type.
        mNameTextView = mRoot.findViewById<View>(R.id.name_text_view) as TextView
        mApplyButton = mRoot.findViewById(R.id.toggle)
        mFavoriteIcon = mRoot.findViewById<View>(R.id.favorite_checkbox) as CheckBox
        mIcon = mRoot.findViewById<View>(R.id.icon_image_view) as ImageView
        mSpaceHolder = mRoot.findViewById(R.id.spaceholder)

        setHasFavorite(AppType.current == AppType._4Control)
    }

    /**
     * The two views are always toggled as a pair, which keeps the row's layout width the same with
     * or without the checkbox.
     */
    private fun setHasFavorite(hasFavorite: Boolean) {
        if (!hasFavorite) {
            mFavoriteIcon.visibility = View.GONE
            mSpaceHolder.visibility = View.VISIBLE
        } else {
            mFavoriteIcon.visibility = View.VISIBLE
            mSpaceHolder.visibility = View.GONE
        }
    }
}
