/*
 * On Yes in the remove confirmation, removes the row's device from FavoritesCenter and refreshes
 * the list adapter.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface
import com.garlenex.fourSecure.models.FavoritesCenter

class FavoriteRemoveOkListener(private val owner: FavoriteIconClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // If the device is no longer in the list, nothing is removed and the adapter is not
        // notified.
        if (FavoritesCenter.getInstace(owner.delegate.mCommandFragment.context).isInFavoriteList(owner.device)) {
            FavoritesCenter.getInstace(owner.delegate.mCommandFragment.context).removeFromList(owner.device)
            owner.delegate.mAdapter.notifyDataSetChanged()
        }
    }
}
