package com.garlenex.fourSecure

import android.os.Looper
import com.android.volley.Request
import com.android.volley.RequestQueue
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudStandInProcess
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** The cloud stand-in (stubs/cloud) for the tests: one child JVM for the whole test run; and the phone it talks to. */
object Cloud {
    private const val PORT = 18443
    private var testApp: Any? = null
    private var watched: RequestQueue? = null
    private val inFlight = ConcurrentHashMap.newKeySet<Request<*>>()

    fun start() {
        // a phone always has an ANDROID_ID (the app's key for its stored credentials); Robolectric's has none
        val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
        if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null)
            android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5a1e7c0de5a1e7c0")
        // at a test's start (each test has its own application), replies still on their way to the screens of an
        // earlier test in this JVM go nowhere
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        if (app !== testApp) {
            testApp = app
            val queue = com.garlenex.fourSecure.command.VolleySingleton.getInstance(app).requestQueue
            queue.cancelAll { true }
            inFlight.clear()     // the answers to them were dropped with the earlier test's main looper
            if (queue !== watched) {
                watched = queue
                queue.addRequestEventListener { request, event ->
                    if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.add(request)
                    if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.remove(request)
                }
            }
        }
        if (listening(PORT)) return
        // the stand-in of the previous test JVM may still be closing its push and camera ports
        val end = System.currentTimeMillis() + 30_000
        while ((listening(PORT + 1) || listening(PORT + 2)) && System.currentTimeMillis() < end) Thread.sleep(200)
        CloudStandInProcess.start(File(System.getProperty("user.dir")))
    }

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /** Runs the main looper until every request the app has sent is answered (a screen's opening refresh, say). */
    fun settle() = await { inFlight.isEmpty() }

    /** Runs the main looper until [done] holds (replies come on Volley's threads), for at most [ms]. */
    fun await(ms: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        error("no reply within $ms ms")
    }
}
