package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CodeJobsTest {

    /** Taps a drawer row guarded by the code check and enters the master code on the pin pad. */
    private fun openGuarded(rowId: Int): Activity {
        val main = SignIn.asDemo()
        val row = main.findViewById<View>(rowId)
        Cloud.await { row.hasOnClickListeners() }
        row.performClick()
        val pad = Drawer.dialog()
        while (shadowOf(main).nextStartedActivity != null) Unit
        "1111".forEach { c -> pad.findViewById<View>(main.resources.getIdentifier("button$c", "id", main.packageName))!!.performClick() }
        return Drawer.follow(main)
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun laidOut(list: RecyclerView, min: Int): RecyclerView {
        Cloud.await { list.adapter != null && list.adapter!!.itemCount >= min }
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list
    }

    @Test
    fun thePinCodeListAddsAUserCodeAndRefusesShortOrTakenOnes() {
        val code = openGuarded(R.id.code)
        code.findViewById<View>(R.id.pin_code_button).performClick()
        val setting = Drawer.follow(code)
        val list = laidOut(setting.findViewById(R.id.recycler_view), 3)
        assertTrue(texts(list).contains("Demo"))

        shadowOf(setting).clickMenuItem(R.id.add_button)
        val add = Drawer.follow(setting)
        val reminder = add.findViewById<TextView>(R.id.wrong_pincode_reminder_text_view)
        add.findViewById<EditText>(R.id.username_editText).setText("Guest")
        add.findViewById<EditText>(R.id.pin_code_editText).setText("12")
        add.findViewById<Button>(R.id.pin_code_save_button).performClick()
        assertEquals(add.getString(R.string.v2_mg_pin_format), reminder.text.toString())   // too short

        add.findViewById<EditText>(R.id.pin_code_editText).setText("1234")                // the demo user's code: taken
        add.findViewById<Button>(R.id.pin_code_save_button).performClick()
        Drawer.dialog().dismiss()
        assertFalse(add.isFinishing)

        val digits = "%04d".format((System.nanoTime() / 1000 % 8000 + 2000).toInt())
        add.findViewById<EditText>(R.id.pin_code_editText).setText(digits)
        add.findViewById<Button>(R.id.pin_code_save_button).performClick()
        Cloud.await { add.isFinishing }
        assertEquals(1, shadowOf(add).resultCode)
    }
}
