package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.Cloud
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaTab
import com.garlenex.fourSecure.haTab.rule.RuleFragment
import com.garlenex.fourSecure.models.ScenesCenter
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/** The rules and scenes screens for their tests, reached as a person does: the automation tab, then its button. */
object HaScreens {
    init {
        // Robolectric's own switch: a spinner tells its listener of a new selection on the next layout, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** Lets the screen draw a few frames (layout: a spinner's new selection reaches its listener then). */
    fun frames() {
        repeat(4) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)) }
    }

    /** Selects entry [i] of [sp], as a finger on its list does. */
    fun select(sp: Spinner, i: Int) {
        sp.setSelection(i)
        frames()
    }

    fun rules(main: MainActivity): RuleFragment = HaTab.page(main, R.id.rule_button, RuleFragment::class.java)

    fun scenes(main: MainActivity): SceneFragment = HaTab.page(main, R.id.scene_button, SceneFragment::class.java)

    fun list(f: Fragment): RecyclerView = f.view!!.findViewById(R.id.recycler_view)

    /** The list row whose name shows [name], or null. */
    fun row(list: RecyclerView, name: String): View? =
            HaTab.rows(list).firstOrNull { it.findViewById<TextView>(R.id.name_text_view)?.text?.toString() == name }

    /** A scene of the test's own, put on the cloud from another client, then the list reloaded. */
    fun ownScene(scenes: SceneFragment, sn: String, name: String, actions: String) {
        HaTab.Other.call("POST", "HASceneBases/scene", JSONObject().put("sn", sn).put("name", name).put("type", "1").put("actions", actions))
        ScenesCenter.getInstace().requestDataUpdate(null, scenes, scenes.mScenesCenterListener!!, false)
        Cloud.await { row(list(scenes), name) != null }
    }

    /** The cloud's items under [path] (a second client's view), by [key]. */
    fun listed(path: String, key: String): Map<String, JSONObject> {
        val data = HaTab.Other.call("GET", path).getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.associateBy { it.getString(key) }
    }

    fun rulesOnCloud() = listed("HASceneBases/HARules/deviceId", "no")
    fun scenesOnCloud() = listed("HASceneBases/scenes", "no")

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val d = dialog()) {
            is AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
            else -> error("no alert dialog showing: $d")
        }
        idle()
    }

    /** Selects the entry of [sp] that shows [text] (a device entry by its name). */
    fun choose(sp: Spinner, text: String) {
        val a = sp.adapter
        // a device entry reads "area / type / name"
        val i = (0 until a.count).firstOrNull { label(a.getItem(it)).let { l -> l == text || l.endsWith(" / $text") } }
                ?: error("'$text' not among ${(0 until a.count).map { label(a.getItem(it)) }}")
        select(sp, i)
    }

    fun label(item: Any?): String = when (item) {
        is com.garlenex.fourSecure.models.Device -> item.name
        else -> item.toString()
    }

    /**
     * The activity [from] started for a result, started as the system would; with the request, to answer it.
     * [turned]: then the phone is turned (built again).
     */
    fun <T : Activity> forResult(from: Activity, cls: Class<T>, turned: Boolean = false): Pair<T, ShadowActivity.IntentForResult> {
        // screens started earlier without a result wait in the same record: passed over
        val req = generateSequence { shadowOf(from).nextStartedActivityForResult }.firstOrNull { it.intent.component?.className == cls.name }
                ?: error("${cls.simpleName} not started for a result from ${from.javaClass.simpleName}")
        val a = Robolectric.buildActivity(cls, req.intent).setup().let { if (turned) it.recreate() else it }.get()
        frames()
        return a to req
    }

    /** Hands the finished [child]'s result back to [from]. */
    fun answer(from: Activity, req: ShadowActivity.IntentForResult, child: Activity) {
        assertTrue("${child.javaClass.simpleName} still open", child.isFinishing)
        shadowOf(from).receiveResult(req.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /** The fragment of a single-fragment screen. */
    fun shown(a: FragmentActivity): Fragment = a.supportFragmentManager.fragments.first { it.view != null }

    /** All texts shown under [v]. */
    fun texts(v: View): List<String> {
        val out = ArrayList<String>()
        fun walk(x: View) {
            if (x.visibility != View.VISIBLE) return
            if (x is TextView && !x.text.isNullOrEmpty()) out.add(x.text.toString())
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out
    }
}
