package com.garlenex.fourSecure

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.lang.ref.WeakReference

/**
 * SingleFragmentActivity is the parent class for all activities
 *
 * it used also bo idle detection by create a timer that will check if there is no use iteration for specific period
 * to log the user out automatically
 *
 *
 */
abstract class SingleFragmentActivity : AppCompatActivity() {
    /**
     * Read once when the activity instance is built. It is passed to sendMessageDelayed, so it is
     * in milliseconds.
     */
    private  val DISCONNECT_TIMEOUT = FlavorFactory.getFlavorInstance().disconnetTimeOut()

    /**
     * Shared by every activity of this type. It holds a class name; resumedInstance tells two
     * instances of the same class apart when one stops.
     */
    companion object {
        /**
         * this value is set with the resumed activity name when onResume activity called
         */
        private var resumedActivity = ""

        /**
         * the resumed activity instance, so two instances of the same class can be told apart
         */
        private var resumedInstance: WeakReference<SingleFragmentActivity>? = null
    }

    /**
     * mDrawerLayout is a sliding panel view
     */
    lateinit var mDrawerLayout: DrawerLayout
        protected set
    /**
     * mToolbar is the instance of the toolbar view
     */
    protected lateinit var mToolbar: Toolbar
    /**
     * mIsStopped is a flag used by MyHandler to know if the app in background (will log out) or not
     */
    private var mIsStopped = false
    /**
     * all active dialog shown in activity is saved in this list
     * they are dismissed when the activity stops.
     */
    var mDialogs = ArrayList<Dialog>()
        protected set
    /**
     * is there any fragment need to disable the timer it can set this flag to false
     */
    protected open var mCheckIdle = true

    /**
     * on first create activity set view from layout, find sliding panel and lock it closed,
     * find toolbar view and use it as action bar, and add the fragment from createFragment if none exists.
     *
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)


        mDrawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        // Locked closed so the drawer cannot be swiped open until a subclass changes the lock
        // mode.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        //Setup Tool bar
        mToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)


        // After recreation the fragment manager restores the old fragment, so a new one is added
        // only when none exists. Otherwise the container would hold two.
        var fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment == null) {
            fragment = createFragment()
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopDisconnectTimer()
        LogUtils.v("climax.4secure", javaClass.name + " destroyed")
    }

    fun hideToolbar(yesOrNo: Boolean) {
        if (yesOrNo) {
            mToolbar.visibility = View.GONE
        } else {
            mToolbar.visibility = View.VISIBLE
        }
    }

    fun hideToolbarLogo(yesOrNo: Boolean) {
        if (yesOrNo) {
            // An icon of 0 clears the logo from the action bar.
            supportActionBar!!.setIcon(0)
        } else {
            supportActionBar!!.setIcon(R.drawable.titlebar_logo)
        }
    }

    abstract protected fun createFragment(): Fragment

    private fun resetDisconnectTimer() {
        // Drop any pending timeout first, so only one is queued and each call restarts the full
        // delay.
        mDisconnectHandler.removeMessages(MyHandler.MSG_TRIGGERED)
        val msg = Message.obtain()
        msg.what = MyHandler.MSG_TRIGGERED
        mDisconnectHandler.sendMessageDelayed(msg, DISCONNECT_TIMEOUT.toLong())
    }

    fun stopDisconnectTimer() {
        mDisconnectHandler.removeMessages(MyHandler.MSG_TRIGGERED)
    }

    /**
     * The handler is bound to the thread that builds the activity. It holds the activity weakly,
     * so a queued timeout does not keep a destroyed activity alive.
     */
    private val mDisconnectHandler = MyHandler(this)

    private class MyHandler(activity: SingleFragmentActivity) : Handler() {
        private val mActivityRef: WeakReference<SingleFragmentActivity> = WeakReference(activity)

        companion object {
            var MSG_TRIGGERED = 1
        }

        override fun handleMessage(msg: Message) {
            // If the activity has already been collected, the timeout does nothing.
            val parentActivity = mActivityRef.get() ?: return

            // compare current activity with resumed activity, both must equal since we cancel timer on switch between activity
            if (parentActivity.javaClass.name == resumedActivity) {
                // When this activity is still on top it is a foreground logout. Otherwise it is
                // still the last resumed activity but stopped, meaning the app went to the
                // background.
                if (!parentActivity.mIsStopped) {
                    LogUtils.e("climax.4secure", "[SingleFragmentActivity][Idle] " + "logout with " + parentActivity.javaClass.name)

                    when (FlavorFactory.getFlavorInstance().isShowLogoutToast) {
                        true -> UIHelper.logout(parentActivity, UIHelper.getResString(R.string.v2_mg_idle_warning))
                        false -> UIHelper.logout(parentActivity, null)
                    }
                    // Cleared so any later timeout is ignored until some activity resumes again.
                    resumedActivity = ""
                } else { // background
                    LogUtils.e("climax.4secure", "[SingleFragmentActivity][Idle] " + "logoutWhileAppInBackground with " + parentActivity.javaClass.name)

                    UIHelper.logoutWhileAppInBackground(parentActivity)
                    resumedActivity = ""
                }
            } else {
                LogUtils.w("climax.4secure", "[SingleFragmentActivity][Idle] " + "ignore idle detection timeout with " + parentActivity.javaClass.name)
            }
        }

    }

    /**
     * each onUserInteraction reset the idle timer if enabled
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        // reset timer
        if (mCheckIdle) {
            resetDisconnectTimer()
        }
    }

    /**
     * when activity resume, set resumed activity name to the current activity and set the The flag mIsStopped to false
     * also reset timer if enabled
     */
    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", javaClass.name + " onResume")
        // set resume activity name
        resumedActivity = javaClass.name
        resumedInstance = WeakReference(this)
        // Setting the name before the timer starts means a timeout from an activity left behind
        // fails the name check and is ignored.
        mIsStopped = false

        if (mCheckIdle) {
            resetDisconnectTimer()
        }
    }

    /**
     * when app stopped, mIsStopped flag set to true (this used in idle detection to log the user out while the app
     * is in background).
     * the timer is stopped only when another activity has been resumed and idle detection is enabled.
     */
    override fun onStop() {
        super.onStop()
        LogUtils.i("climax.4secure", javaClass.name + " stopped")
        mIsStopped = true

        // A new activity resumes before the old one stops. So a different name or instance means a
        // switch within the app, and the timer is cancelled. The same instance means the app was
        // backgrounded, and the timer keeps running.
        if (javaClass.name != resumedActivity || resumedInstance?.get() !== this) {
            if (mCheckIdle) {
                stopDisconnectTimer() // activity disappeared from screen, cancel the runnable
            }
        }

        // Dialogs are dismissed on every stop, including when the app is only backgrounded.
        for (dialog in mDialogs) {
            dialog.dismiss()
        }
    }
}
