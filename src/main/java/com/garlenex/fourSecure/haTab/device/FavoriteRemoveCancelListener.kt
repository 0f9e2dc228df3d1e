/*
 * Re-checks the row's favorite box when the remove confirmation is cancelled, undoing the
 * unchecking tap.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface

class FavoriteRemoveCancelListener(private val owner: FavoriteIconClickListener) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        owner.holder.mFavoriteIcon.isChecked = true
    }
}
