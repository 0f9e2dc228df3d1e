/*
 * Exercises the home automation tab's scene list under Robolectric inside
 * HaTab.withAutomationPlan, covering listing, applying and deleting scenes. Each test reaches the
 * scene screen with HaScreens.scenes and adds its own scenes through ownScene where it needs them.
 * It then acts on rows found by name with row(list(...)). It polls with Cloud.await because the
 * list and the device states change asynchronously.
 */
package com.garlenex.fourSecure.haTab.scene

import android.view.View
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.pick
import com.garlenex.fourSecure.haTab.scene.HaScreens.list
import com.garlenex.fourSecure.haTab.scene.HaScreens.ownScene
import com.garlenex.fourSecure.haTab.scene.HaScreens.row
import com.garlenex.fourSecure.haTab.shownDialog
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneJobsTest {

    @Test
    fun theSceneListShowsTheCloudsScenes() = HaTab.withAutomationPlan {
        val scenes = HaScreens.scenes(HaTab.open())
        Cloud.await { row(list(scenes), "Good night") != null }
    }

    @Test
    fun applyingASceneMakesTheDevicesFollow() = HaTab.withAutomationPlan {
        val scenes = HaScreens.scenes(HaTab.open())
        // The nanoTime tag makes the scene names unique per run, so a lookup by name cannot match
        // a scene left behind by another run.
        val tag = System.nanoTime().toString()
        ownScene(scenes, "81", "Lamp on $tag", "a=1&z=5&sw=on")
        ownScene(scenes, "82", "Lamp off $tag", "a=1&z=5&sw=off")

        // The test applies off first and then on, so at least one of the two waits needs a real
        // change of ZB0005's switch status, whatever state it started in.
        row(list(scenes), "Lamp off $tag")!!.findViewById<View>(R.id.toggle).performClick()
        Cloud.await { HaTab.device("ZB0005").getString("status_switch") == "device_status.off" }
        row(list(scenes), "Lamp on $tag")!!.findViewById<View>(R.id.toggle).performClick()
        Cloud.await { HaTab.device("ZB0005").getString("status_switch") == "device_status.on" }
    }

    @Test
    fun aSceneIsDeletedAfterTheConfirmation() = HaTab.withAutomationPlan {
        val scenes = HaScreens.scenes(HaTab.open())
        val name = "Gone " + System.nanoTime()
        ownScene(scenes, "83", name, "a=1&z=5&sw=on")

        row(list(scenes), name)!!.performLongClick()
        // Index 0 is picked in the long click's dialog. The row and the cloud entry are only
        // checked after HaScreens.press.
        shownDialog().pick(0)
        HaScreens.press()
        Cloud.await { row(list(scenes), name) == null }
        assertFalse("83" in HaScreens.scenesOnCloud())
    }
}
