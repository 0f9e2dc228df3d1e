package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.Cloud
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Taps rows of the main screen's drawer and follows the screens they start. */
object Drawer {
    /** Taps the drawer row [rowId] once it is set up and returns the started screen. */
    fun open(main: Activity, rowId: Int): Activity {
        val row = main.findViewById<View>(rowId)
        Cloud.await { row.hasOnClickListeners() }
        while (shadowOf(main).nextStartedActivity != null) Unit
        row.performClick()
        return follow(main)
    }

    /** Builds the next activity [from] started (waiting for replies that start it). */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        Cloud.await { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Waits for a new support AlertDialog other than [old] to show. */
    fun dialog(old: Any? = null): AlertDialog {
        Cloud.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !== old && it.isShowing } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}
