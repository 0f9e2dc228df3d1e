/*
 * Runs the user-registration screen as a single-fragment activity, with createFragment supplying
 * the first registration fragment. newIntent writes the entry point and the register type into the
 * launch intent, and onCreate reads both back, so the activity expects to be started through
 * newIntent. onCreate uses the entry point to pick the action-bar title. The back key is
 * intercepted: it closes an open end drawer, or, depending on the flavor, either passes the press
 * to the registration fragment that is showing or asks the user before finishing.
 */
package com.garlenex.fourSecure.register

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import java.io.Serializable
import java.lang.ref.WeakReference

class RegisterUserActivity : SingleFragmentActivity() {

    /**
     * Assigned only in createFragment, so it must not be read before the framework calls that.
     */
    private lateinit var mFragment: RegisterUserFragment1
    /**
     * The VDP default is replaced in onCreate by the value from the intent; other classes can read
     * it but only this class can change it.
     */
    var mRegisterType = RegisterType.VDP
        private set

    override fun createFragment(): Fragment {
        mFragment = RegisterUserFragment1.newInstance()
        mFragmentWeakReference = WeakReference(mFragment)
        return mFragment
    }

    private var mFragmentWeakReference: WeakReference<CommandFragment>? = null

    enum class RegisterUserEntry {
        LOGIN,

        PANEL_SELECTION
    }

    lateinit var mEntry: RegisterUserEntry

    enum class RegisterType : Serializable {
        VDP,
        PANEL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or wrongly typed extra makes either cast throw.
        mEntry =
            intent.getSerializableExtra(KEY_EXTRA_REGISTER_USER_ENTRY) as RegisterUserEntry
        mRegisterType = intent.getSerializableExtra(INTENT_EXTRA_REGISTER_TYPE) as RegisterType

        // PANEL_SELECTION gets the add-equipment title, and LOGIN gets the new-user title.
        val title = if (mEntry == RegisterUserEntry.PANEL_SELECTION) {
            getString(R.string.v2_samp_add_equipment_app)
        } else {
            getString(R.string.v2_new_user)
        }
        supportActionBar!!.title = title

        mCheckIdle = false
    }


    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {

        // Checking repeatCount == 0 means holding the key down acts only once, not on every
        // auto-repeat.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END)
                return true
            } else {
                val flavor = FlavorFactory.getFlavorInstance()
                if (flavor.isShowBlaupunktFirstTimeRegistration) {
                    try {
                        val fragment1 = mFragment
                        val fragment2 = supportFragmentManager!!.findFragmentByTag(
                            TAG_REGISTER_USER_FRAGMENT2
                        )

                        // The first fragment wins while it is added; the second gets the key only
                        // when the first is gone and the second is visible. Any exception is
                        // dropped, and the press still counts as handled.
                        if (fragment1.isAdded) {
                            fragment1.switchGuideImg()
                        } else if (fragment2 != null) {
                            if (fragment2.isVisible) {
                                (fragment2 as RegisterUserFragment2).registerKeyDown(keyCode)
                            }
                        }
                    } catch (e: Exception) {
                    }

                } else {
                    // Only the Yes button is set, so dismissing the dialog any other way leaves
                    // the activity open.
                    val alertBuilder =
                        AlertDialog.Builder(this@RegisterUserActivity)
                    alertBuilder.setTitle("")
                    alertBuilder.setMessage(R.string.v2_wifi_wizard_exit_alert)
                    alertBuilder.setPositiveButton(
                        R.string.v2_yes,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(
                                dialog: DialogInterface,
                                which: Int
                            ) {
                                finish()
                            }
                        })
                    val exitDialog = alertBuilder.create()
                    mDialogs.add(exitDialog)
                    exitDialog.show()
                }
                // Both flavor paths consume the press, so the default back handling never runs for
                // it.
                return true
            }
        }

        // Other keys and repeated back events fall through to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        const val INTENT_EXTRA_REGISTER_TYPE: String = "registerType"
        const val KEY_EXTRA_REGISTER_USER_ENTRY: String =
            "register_user_entry"
        const val TAG_REGISTER_USER_FRAGMENT1: String =
            "bp_register_user_1"
        const val TAG_REGISTER_USER_FRAGMENT2: String =
            "bp_register_user_2"

        /**
         * registerType defaults to VDP, and both extras are always written, which matches what
         * onCreate reads.
         */
        fun newIntent(
            packageContext: Context,
            entry: RegisterUserEntry,
            registerType: RegisterType = RegisterType.VDP
        ): Intent {
            val intent = Intent(packageContext, RegisterUserActivity::class.java)
            intent.putExtra(KEY_EXTRA_REGISTER_USER_ENTRY, entry)
            intent.putExtra(INTENT_EXTRA_REGISTER_TYPE, registerType)
            return intent
        }
    }
}
