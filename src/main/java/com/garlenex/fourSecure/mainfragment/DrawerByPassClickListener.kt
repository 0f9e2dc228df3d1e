/*
 * Drawer click handler that opens ByPassActivity, asking for the password first when the user's
 * credentials are remembered. The password typed into the dialog is compared with the one stored
 * in shared preferences. A match starts the screen through the fragment, and a mismatch only shows
 * a toast. Without remembered credentials the screen opens at once.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper

internal class DrawerByPassClickListener(private val fragment: GXMainFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val isRemember = SharedPreferencesHelper(fragment.context).getIsUserRemembered(false)
        // Reads the stored password once per click and defaults to an empty string when none is
        // saved.
        val oldPassword = SharedPreferencesHelper(fragment.context).getPassword("")

        // With remembered credentials the password is asked again before opening the screen
        if (isRemember) {
            val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_confirm_password, null)
            val dialogBuilder = AlertDialog.Builder(fragment.context)
            dialogBuilder.setTitle(R.string.v2_pw)
            dialogBuilder.setMessage("")
            dialogBuilder.setView(dialogView)
            dialogBuilder.setPositiveButton(R.string.v2_submit) { _, _ ->
                fragment.mCheckPassword = dialogView.findViewById(R.id.check_password)
                if (fragment.mCheckPassword!!.text.toString() == oldPassword) {
                    fragment.startNewActivity(false, ByPassActivity.newIntent(fragment.context))
                } else {
                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_pw_wrong))
                }
            }
            // An empty handler still gives a Cancel button, and pressing it simply closes the
            // dialog.
            dialogBuilder.setNegativeButton(R.string.v2_cancel){ _, _ ->

            }
            val dialog = dialogBuilder.create()
            // Adding the dialog to the fragment's dialog list keeps a reference to it after this
            // method returns.
            fragment.mDialogs.add(dialog)
            dialog.show()
        } else {
            fragment.startNewActivity(false, ByPassActivity.newIntent(fragment.context))
        }
    }
}
