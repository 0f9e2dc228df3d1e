/*
 * Checks that choosing a scene for a scene switch's button is both returned to the caller and
 * stored on the device. The test creates a uniquely named scene and opens SceneSelectActivity
 * directly with a WssSelect for button 2 of the device named "Scene switch". It then taps that
 * scene's row and checks the activity's result and the device record read through HaTab.device.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.scene.HaScreens.ownScene
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.WssSelect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneSelectJobsTest {

    @Test
    fun aSceneSwitchButtonKeepsTheChosenScene() = HaTab.withAutomationPlan {
        val main = HaTab.open()
        val scenes = HaScreens.scenes(main)
        // The remainder keeps the suffix between 0 and 99999.
        val name = "Button " + System.nanoTime() % 100000
        ownScene(scenes, "9903", name, "a=1&z=5&sw=on")

        // the assignment screen a scene switch's button opens (here its second button)
        val switch = DevicesCenter.getInstace().devices.first { it.name == "Scene switch" }
        val select = Robolectric.buildActivity(SceneSelectActivity::class.java,
                SceneSelectActivity.newIntent(main, WssSelect(switch.sid, 2, null))).setup().get()
        val rows = HaTab.rows(select.findViewById<RecyclerView>(R.id.recycler_view))
        // The row must match the scene's name exactly, and clicking it is what ends the screen
        // with a result.
        rows.first { it.findViewById<TextView>(R.id.description_text_view).text.toString() == name }.performClick()
        Cloud.await { select.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // Both the result extra and the device's sresp_button_2 are expected to be "3", not the id
        // "9903" passed to ownScene.
        assertEquals("3", shadowOf(select).resultIntent.getStringExtra("sceneNO"))
        assertEquals("3", HaTab.device(switch.sid).getString("sresp_button_2"))
    }
}
