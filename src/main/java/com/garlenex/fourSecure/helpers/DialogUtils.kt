/*
 * Builds and shows warning-style dialogs from the shared dialog_warning_message layout. Each
 * function inflates the layout, fills in the text, creates the dialog and wires the OK button to
 * dismiss it. showFaultsDialog keeps the title and colors the message with faultColor.
 * showCommonDialog hides the title and its separator and shows only the message.
 */
package com.garlenex.fourSecure.helpers

import android.app.AlertDialog
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garlenex.fourSecure.R

object DialogUtils {

    fun showFaultsDialog(context: Context, title: String, message: String) {
        val builder = AlertDialog.Builder(context)
        // No parent is given because the builder attaches the view as the dialog's content.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(view)
        val okButton = view.findViewById<Button>(R.id.ok_button)
        val titleText = view.findViewById<TextView>(R.id.title)
        val messageText = view.findViewById<TextView>(R.id.text2)

        titleText.text = title
        messageText.text = message
        messageText.setTextColor(ContextCompat.getColor(context, R.color.faultColor))
        val dialog = builder.create()
        // The back key can cancel the dialog, but a touch outside it cannot, so it closes only
        // through OK or back.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        // Created after create() because the click handler captures the dialog it dismisses.
        val faultsOkClickListener = View.OnClickListener { dialog.dismiss() }

        okButton.setOnClickListener(faultsOkClickListener)
        dialog.show()
    }

    fun showCommonDialog(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(view)
        val okButton = view.findViewById<Button>(R.id.ok_button)
        val titleText = view.findViewById<TextView>(R.id.title)
        val separator = view.findViewById<View>(R.id.separator_title)
        val messageText = view.findViewById<TextView>(R.id.text2)

        // GONE rather than INVISIBLE, so the hidden title and separator take up no space and the
        // message sits at the top.
        titleText.visibility = View.GONE
        separator.visibility = View.GONE
        messageText.text = message
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        val commonOkClickListener = View.OnClickListener { dialog.dismiss() }

        okButton.setOnClickListener(commonOkClickListener)
        dialog.show()
    }
}
