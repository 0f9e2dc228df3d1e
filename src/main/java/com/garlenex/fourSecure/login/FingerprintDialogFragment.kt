/*
 * Builds the prompt view in onCreateDialog and hands the title, status and icon views to a
 * FingerpirntUIHelper that calls back into this fragment. Each onResume makes a key-backed cipher
 * and starts the helper listening, and onPause stops it. A successful scan sets mAuthenticated
 * before dismissing. onDismiss forwards to the sign-in listener only when that flag is set, so
 * every other way of closing the dialog skips sign-in.
 */
package com.garlenex.fourSecure.login

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.FingerpirntUIHelper
import com.garlenex.fourSecure.helpers.LogUtils

import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Fingerprint quick sign-in prompt shown by LoginFragment. A recognised finger marks the session
 * as a fingerprint login and dismisses the dialog; the dismiss listener then signs in with the
 * saved credentials. Cancel closes it without signing in.
 */
class FingerprintDialogFragment : DialogFragment(), FingerpirntUIHelper.Callback {
    private var mTitle: String = ""
    /**
     * Set only through newInstance; Cancel and a missing cipher clear it.
     */
    private var mDismissListener: DialogInterface.OnDismissListener? = null
    private var mUIHelper: FingerpirntUIHelper? = null
    private var mAuthenticated = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 24 dp in pixels; e.g. density 2.0 gives 48.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        layout.setPadding(padding, padding, padding, 0)

        val titleTextView = TextView(activity)
        titleTextView.text = mTitle
        titleTextView.gravity = Gravity.CENTER
        val icon = ImageView(activity)
        icon.setImageResource(R.drawable.icon_fingerprint)
        val statusTextView = TextView(activity)
        statusTextView.gravity = Gravity.CENTER
        layout.addView(titleTextView)
        layout.addView(icon)
        layout.addView(statusTextView)

        mUIHelper = FingerpirntUIHelper(FingerprintManagerCompat.from(activity), this, titleTextView, statusTextView, icon)

        return AlertDialog.Builder(activity)
                .setView(layout)
                .setNegativeButton(R.string.v2_cancel) { _, _ ->
                    mDismissListener = null
                }
                .create()
    }

    override fun onResume() {
        super.onResume()
        // A new key and cipher each time the dialog resumes; the helper needs them wrapped in a
        // CryptoObject.
        val cipher = createCipher()
        if (cipher == null) {
            // Without a key the sensor cannot be used; fall back to the form.
            mDismissListener = null
            dismiss()
            return
        }
        // Paired with stopListening in onPause, so the sensor is only read while the fragment is
        // resumed.
        mUIHelper?.startListening(FingerprintManagerCompat.CryptoObject(cipher))
    }

    override fun onPause() {
        super.onPause()
        mUIHelper?.stopListening()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (mAuthenticated) {
            mDismissListener?.onDismiss(dialog)
        }
    }

    override fun onAuthenticated() {
        // The flag is set before dismissing because onDismiss reads it; dismissAllowingStateLoss
        // still dismisses if the activity has already saved its state.
        GlobalInfo.sIsFingerprintLogin = true
        mAuthenticated = true
        dismissAllowingStateLoss()
    }

    override fun onError() {
        // The helper shows the error and restores the prompt; the user may try again or cancel.
    }

    /**
     * A cipher over a key that only a recognised finger unlocks, as FingerprintManager requires.
     */
    private fun createCipher(): Cipher? {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The keystore has to be loaded before keys can be read from it; null means no load
            // parameters.
            keyStore.load(null)
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The key can be used only after user authentication. It is generated again on every
            // call under the same alias, then read back by that alias.
            keyGenerator.init(KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build())
            keyGenerator.generateKey()
            val key = keyStore.getKey(KEY_NAME, null) as SecretKey
            val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher
        } catch (e: Exception) {
            // Any exception above is logged and yields null, which makes onResume dismiss without
            // signing in.
            LogUtils.e("climax.4secure", "[login][fingerprint] " + e.toString())
            null
        }
    }

    companion object {
        const val FRAGMENT_TAG = "fingerprint_dialog"
        private const val KEY_NAME = "fingerprint_login_key"

        /**
         * The only setter of title and listener; a fragment made with the bare constructor shows
         * no title and never signs in.
         */
        fun newInstance(title: String, dismissListener: DialogInterface.OnDismissListener): FingerprintDialogFragment {
            val fragment = FingerprintDialogFragment()
            fragment.mTitle = title
            fragment.mDismissListener = dismissListener
            return fragment
        }
    }
}
