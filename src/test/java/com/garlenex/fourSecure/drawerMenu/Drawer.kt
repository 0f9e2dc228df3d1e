package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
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

    /** Builds the next activity [from] started (waiting for replies that start it); [turned]: then the phone is turned. */
    fun follow(from: Activity, turned: Boolean = false): Activity {
        var next: Intent? = null
        Cloud.await { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(cls, next).setup().let { if (turned) it.recreate() else it }.get()
        settle(20)                                             // one frame: laid out before the replies come in
        return screen
    }

    /**
     * Builds the next activity [from] started, laid out before it sends its requests (on a phone the screen has its
     * size long before a reply; here a quick reply could come first).
     */
    fun laidOut(from: Activity): Activity {
        var next: Intent? = null
        Cloud.await { shadowOf(from).nextStartedActivity?.also { next = it } != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).create().start().postCreate(null).visible().resume().get()
    }

    /** Runs the main looper for about [ms] (a frame, or the replies still on their way). */
    fun settle(ms: Long) {
        repeat((ms / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ms > 20) Thread.sleep(20)
        }
    }

    /** Waits for a new support AlertDialog other than [old] to show. */
    fun dialog(old: Any? = null): AlertDialog {
        // the newest one showing: a progress dialog of a request still on its way may have opened after it
        fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it !== old && it.isShowing } as AlertDialog?
        Cloud.await { shown() != null }
        return shown()!!
    }
}
