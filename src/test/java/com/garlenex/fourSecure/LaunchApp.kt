package com.garlenex.fourSecure

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.Flavors
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.wifiSetup.WifiWizardJobsTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import standin.finder.FinderStandIn
import standin.wifi.DeviceStandIn
import java.io.File
import java.time.Duration

/**
 * Not a test: "start the app" for a person to look at. Run by `tools/run-app.sh` (the `run-app` profile);
 * surefire runs it only when asked for by name. Starts the cloud, Wi-Fi device and LAN finder stand-ins (the phone's Wi-Fi as
 * WifiWizardJobsTest has it), then the manifest's launcher activity under Robolectric,
 * then performs APP_STEPS (separated by spaces; `_` in a text stands for a space):
 *   type:ID=text  click:ID  click:"Visible text"  tap:X,Y  swipe:X1,Y1,X2,Y2  back  wait:MS
 *   (back closes an open dialog, else is the back key, down and up, on the shown screen)
 *   allow  deny   (answer the newest permission request, as the system prompt would)
 * click: taps the middle of that view's part on screen, as a finger would: in the topmost window (an open dialog or spinner list
 * covers the screen); one with no size there is not found, a disabled one does nothing.
 * Leading `flavor:NAME` and `apptype:TYPE` steps start it as that build would be (a BuildConfig.FLAVOR name such as
 * secomMerge, an AppType such as _GX), before the launcher activity.
 * After each step it waits for pending replies, follows the app to the screen it started or back from one that finished
 * ([follow]), then writes NN-step.txt (the views of the activity and of an
 * open dialog, popup menu or spinner list: class, id, text, bounds) and, where the machine renders, NN-step.png (the screen
 * with an open dialog, spinner list or popup menu drawn over it) into APP_OUT.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    private val out = File(System.getenv("APP_OUT") ?: "target/app").apply { mkdirs() }

    @Test
    fun launch() {
        var steps = (System.getenv("APP_STEPS") ?: "").split(' ').filter { it.isNotBlank() }
        val build = steps.takeWhile { it.startsWith("flavor:") || it.startsWith("apptype:") }
        steps = steps.drop(build.size)
        val flavor = build.lastOrNull { it.startsWith("flavor:") }?.let {
            FlavorFactory::class.java.getDeclaredMethod("createFlavor", String::class.java).apply { isAccessible = true }
                .invoke(null, it.removePrefix("flavor:")) as FlavorBase
        }
        val type = build.lastOrNull { it.startsWith("apptype:") }?.let { AppType.valueOf(it.removePrefix("apptype:")) } ?: AppType.current
        Flavors.with(flavor, type) { run(steps) }
    }

    private fun run(steps: List<String>) {
        // Robolectric's own switch: a spinner tells its listener of a new selection on the next layout, as on a phone
        // (the tests' HaScreens sets it too); without it a screen that fills a spinner after selecting another sees it empty
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        Cloud.start()
        val app = RuntimeEnvironment.getApplication()
        WifiWizardJobsTest.phoneOnTheCameraAccessPoint(app)
        DeviceStandIn.start()   // the camera's own API on its access point, for the Wi-Fi wizard
        FinderStandIn.start()   // a panel answering the sign-in screen's LAN scan
        // the person has allowed the microphone, as the camera grid asks before it shows its cameras (Robolectric answers no request)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // the screen is locked: a live view asks the keyguard to go, and Robolectric's unlocked keyguard answers a null callback
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        screens += Screen(Robolectric.buildActivity(activityClass(launch)!!, launch).setup(), launch, -1)
        settle(500)
        snap(activity, 0, "launch")

        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("click:") -> click(activity, step.removePrefix("click:").trim('"').replace('_', ' '))
                step.startsWith("tap:") -> {
                    val (x, y) = step.removePrefix("tap:").split(',').map { it.toFloat() }
                    tap(activity.window.decorView, x, y)
                }
                step.startsWith("swipe:") -> {
                    val (x1, y1, x2, y2) = step.removePrefix("swipe:").split(',').map { it.toFloat() }
                    swipe(activity.window.decorView, x1, y1, x2, y2)
                }
                step.startsWith("type:") -> {
                    val (id, text) = step.removePrefix("type:").split('=', limit = 2)
                    (find(activity, id) as EditText).setText(text.replace('_', ' '))
                }
                step == "back" -> dialog()?.dismiss() ?: backKey(activity)
                step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong())
                step == "allow" || step == "deny" -> answer(activity, step == "allow")
                else -> error("unknown step $step")
            }
            settle(1500)
            follow()
            snap(activity, i + 1, step.substringBefore('=').replace(':', '-').replace('"', ' ').trim().take(40))
        }
        println("run-app: ${steps.size + 1} screens in ${out.path}")
    }

    /** A screen the run has started, with the intent and request code it was started with. */
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)

    /** The screens the run has started, the shown one last (the task's back stack). */
    private val screens = mutableListOf<Screen>()
    private val activity: Activity get() = screens.last().controller.get()

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = intent.component?.className?.let { Class.forName(it) as Class<Activity> }

    /**
     * Goes where a phone goes after a step: to the screen the shown one started (the one below pauses and stops; one
     * started with a cleared task, or from a finishing screen into a new task, as after finishAffinity, starts alone), or,
     * while the shown one is finishing, back to the one below it, which gets its result for the request code it used and resumes.
     */
    private fun follow() {
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next == null) {
                if (!activity.isFinishing || screens.size == 1) return
                val done = screens.removeAt(screens.lastIndex)
                done.controller.pause()
                val below = screens.last().controller.restart()
                val result = shadowOf(done.controller.get())
                if (done.requestCode >= 0) shadowOf(below.get()).receiveResult(done.intent, result.resultCode, result.resultIntent)
                below.resume()
                done.controller.stop().destroy()
            } else activityClass(next.intent)?.let { cls ->
                val below = screens.last()
                below.controller.pause()
                // laid out before it resumes, as a phone draws a screen before the replies to its requests come (the
                // panel selection sizes the avatar to its view when the user's info comes)
                val shown = Screen(Robolectric.buildActivity(cls, next.intent).create().start().postCreate(null).visible().resume(), next.intent, next.requestCode)
                val flags = next.intent.flags
                val alone = flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 || (below.controller.get().isFinishing && flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
                val gone = screens.filter { alone || it.controller.get().isFinishing }
                below.controller.stop()
                gone.forEach { it.controller.destroy() }
                screens.removeAll(gone)
                screens += shown
            }
            settle(1500)
        }
    }

    /** The phone's back key, down then up, through the shown screen (its onKeyDown first, as on a phone). */
    private fun backKey(a: Activity) {
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) a.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Runs the main looper for at least [ms] of real time, so that replies from other threads arrive, drawing the shown
     * windows at each step as a phone draws each frame (a list's fling moves on only when it is drawn).
     */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            draw()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var frame: Canvas? = null

    private fun draw() {
        val screen = activity.window.decorView
        if (screen.width == 0 || screen.height == 0) return
        val c = frame?.takeIf { it.width == screen.width && it.height == screen.height }
            ?: Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)).also { frame = it }
        roots(activity).reversed().forEach { it.draw(c) }
    }

    private var answered: ShadowActivity.PermissionsRequest? = null

    /** The newest permission request not yet answered (the system prompt on screen). */
    private fun waiting(a: Activity) = shadowOf(a).lastRequestedPermission?.takeIf { it !== answered }

    /** Answers the system prompt as a person taps Allow or Deny: the permissions granted or refused, then the result to the activity (which hands it to the fragment that asked). */
    private fun answer(a: Activity, allow: Boolean) {
        val r = waiting(a) ?: error("no permission request waiting on ${a.javaClass.simpleName}")
        val perms = r.requestedPermissions
        if (allow) shadowOf(a.application).grantPermissions(*perms) else shadowOf(a.application).denyPermissions(*perms)
        answered = r
        val result = if (allow) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
        a.onRequestPermissionsResult(r.requestCode, perms, IntArray(perms.size) { result })
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** An open popup window's views (a spinner's list of entries), newest first; they are no dialog and no popup menu. */
    private fun popups(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        views.filterIsInstance<View>().filter { it.javaClass.name.startsWith("android.widget.PopupWindow") && it.isShown }.reversed()
    }.getOrDefault(emptyList())

    private fun roots(a: Activity): List<View> = popups() + listOfNotNull(dialog()?.window?.decorView, a.window.decorView)

    private fun click(a: Activity, what: String) {
        ShadowPopupMenu.getLatestPopupMenu()?.let { menu ->
            for (i in 0 until menu.menu.size()) {
                val item = menu.menu.getItem(i)
                if (item.title?.toString() == what) {
                    shadowOf(menu).onMenuItemClickListener?.onMenuItemClick(item); return
                }
            }
        }
        val id = a.resources.getIdentifier(what.replace(' ', '_'), "id", a.packageName) // ids keep their underscores
        val top = roots(a).first()   // a finger reaches the topmost window only: an open spinner list or dialog, else the screen
        if (id != 0) {
            val v = top.findViewById<View>(id)
            v?.let(::seen)?.let { tap(top, it.exactCenterX(), it.exactCenterY()); return }
            if (v == null && top === a.window.decorView) {
                shadowOf(a).clickMenuItem(id); return
            }
        }
        byText(top, what)?.let(::seen)?.let { tap(top, it.exactCenterX(), it.exactCenterY()); return }
        error("nothing named or showing '$what' on ${a.javaClass.simpleName}")
    }

    /** The part of [v] that shows in its window, where a finger can find it; null for one hidden or with no size on screen. */
    private fun seen(v: View): Rect? = Rect().takeIf { v.isShown && v.getGlobalVisibleRect(it) }

    private fun byText(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text?.toString() == text && seen(v) != null) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) byText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun find(a: Activity, name: String): View {
        val id = a.resources.getIdentifier(name, "id", a.packageName)
        require(id != 0) { "no id '$name'" }
        return roots(a).firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("no view with id '$name' on ${a.javaClass.simpleName}")
    }

    private fun tap(root: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val ev = MotionEvent.obtain(t, t + 50, action, x, y, 0)
            root.dispatchTouchEvent(ev)
            ev.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** A finger put down at [x1],[y1], moved in 20 steps 20 ms apart to [x2],[y2] and lifted: lists scroll (and fling) as on a phone. */
    private fun swipe(root: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        val t = SystemClock.uptimeMillis()
        for (i in 0..21) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 21 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val f = minOf(i, 20) / 20f
            val ev = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0)
            root.dispatchTouchEvent(ev)
            ev.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun snap(a: Activity, n: Int, label: String) {
        val base = "%02d-%s".format(n, label.replace(' ', '_'))
        File(out, "$base.txt").writeText(buildString {
            append("activity ").append(a.javaClass.name).append('\n')
            waiting(a)?.let { append("permission request: ").append(it.requestedPermissions.joinToString(" ")).append('\n') }
            dump(a.window.decorView, 0, this)
            dialog()?.let { append("dialog\n"); dump(it.window!!.decorView, 1, this) }
            popups().forEach { p ->
                val lp = p.layoutParams as? android.view.WindowManager.LayoutParams
                append("popup window at ${lp?.x},${lp?.y}\n"); dump(p, 1, this)
            }
            ShadowPopupMenu.getLatestPopupMenu()?.let { m ->
                append("popup menu\n")
                for (i in 0 until m.menu.size()) append("  \"").append(m.menu.getItem(i).title).append("\"\n")
            }
        })
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            root.draw(canvas)
            drawOver(canvas, root)
            File(out, "$base.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Draws what shows over the activity's window: an open dialog (a PIN pad, say) on a dimmed screen, an open spinner's list where it opened, and a popup menu below its anchor. */
    private fun drawOver(canvas: Canvas, screen: View) {
        dialog()?.window?.let { w ->
            val d = w.decorView
            if (d.width == 0 || d.height == 0) {
                d.measure(View.MeasureSpec.makeMeasureSpec(screen.width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screen.height, View.MeasureSpec.AT_MOST))
                d.layout(0, 0, d.measuredWidth, d.measuredHeight)
            }
            canvas.drawColor(0x99000000.toInt())
            val vertical = w.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK
            val y = when (vertical) { Gravity.TOP -> 0; Gravity.BOTTOM -> screen.height - d.height; else -> (screen.height - d.height) / 2 }
            canvas.save()
            canvas.translate((screen.width - d.width) / 2f, y.coerceAtLeast(0).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        for (p in popups().reversed()) {
            val lp = p.layoutParams as? android.view.WindowManager.LayoutParams ?: continue
            canvas.save()
            canvas.translate(lp.x.toFloat(), lp.y.toFloat())
            canvas.drawRect(0f, 0f, p.width.toFloat(), p.height.toFloat(), Paint().apply { color = Color.WHITE })
            p.draw(canvas)
            canvas.drawRect(0f, 0f, p.width.toFloat(), p.height.toFloat(), Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE; strokeWidth = 2f })
            canvas.restore()
        }
        val menu = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing } ?: return
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f; color = Color.BLACK }
        val titles = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.filter { it.isVisible }.map { it.title?.toString() ?: "" }
        val row = 96f
        val width = (titles.maxOfOrNull { text.measureText(it) } ?: 0f) + 64f
        val anchor = runCatching { PopupMenu::class.java.getDeclaredField("mAnchor").apply { isAccessible = true }.get(menu) as View }.getOrNull()
        val at = IntArray(2).also { anchor?.getLocationInWindow(it) }
        val left = at[0].toFloat().coerceAtMost(screen.width - width).coerceAtLeast(0f)
        val top = (at[1] + (anchor?.height ?: 0)).toFloat().coerceAtMost(screen.height - row * titles.size).coerceAtLeast(0f)
        canvas.drawRect(left, top, left + width, top + row * titles.size, Paint().apply { color = Color.WHITE })
        canvas.drawRect(left, top, left + width, top + row * titles.size, Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE; strokeWidth = 2f })
        titles.forEachIndexed { i, t -> canvas.drawText(t, left + 32f, top + row * i + row / 2 + text.textSize / 3, text) }
    }

    private fun dump(v: View, depth: Int, sb: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.let { (it.text?.toString()?.takeIf { t -> t.isNotEmpty() } ?: it.hint?.let { h -> "hint: $h" }) }
        sb.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        if (id != null) sb.append(" #").append(id)
        if (text != null) sb.append(" \"").append(text).append('"')
        val loc = IntArray(2).also { v.getLocationInWindow(it) }
        sb.append(" [${loc[0]},${loc[1]} ${v.width}x${v.height}]").append(if (v.isClickable) " clickable" else "")
            .append(if (v.isEnabled) "" else " disabled").append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, sb)
    }
}
