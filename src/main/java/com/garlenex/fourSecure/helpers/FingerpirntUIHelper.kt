/*
 * Drives the visible feedback for a fingerprint prompt. startListening starts a
 * FingerprintManagerCompat authentication with this object as its callback, and each result is
 * turned into text, color, animation and vibration on the views passed to the constructor. Errors,
 * help messages and failed matches all go through showError, which schedules
 * resetErrorTextRunnable to restore the prompt after ERROR_TIMEOUT_MILLIS. Each result then
 * reaches the Callback only after a delay posted on the icon view, so the message is seen first.
 * stopListening marks the cancel as its own, so the error that follows it is dropped.
 */
package com.garlenex.fourSecure.helpers

import android.content.Context
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.os.CancellationSignal
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

class FingerpirntUIHelper : FingerprintManagerCompat.AuthenticationCallback {

    companion object {
        /**
         * Delay in milliseconds used twice after an error: 1600 ms later the error text returns to
         * the prompt, and on the same delay callback.onError runs through a separate post on the
         * icon.
         */
        private var ERROR_TIMEOUT_MILLIS: Long = 1600
        /**
         * Delay between showing the success text and calling callback.onAuthenticated.
         */
        private var SUCCESS_DELAY_MILLIS: Long = 1300
    }
    private var cancellationSignal: CancellationSignal? = null
    /**
     * Set by stopListening just before cancelling and cleared by each startListening.
     * onAuthenticationError checks it to ignore the error caused by that cancel.
     */
    private var selfCancelled: Boolean = false
    private var errorText: TextView? = null
    private var icon: ImageView? = null
    private var title: TextView? = null
    private var callback: Callback? = null
    private var fingerprintManager: FingerprintManagerCompat? = null

    interface Callback {
        fun onAuthenticated()
        fun onError()
    }

    constructor(
            fingerprintManager: FingerprintManagerCompat,
            callback: Callback, title: TextView,
            errorText: TextView,
            icon: ImageView) {
        this.fingerprintManager = fingerprintManager
        this.callback = callback
        this.errorText = errorText
        this.title = title
        this.icon = icon
        // Property initializers, including resetErrorTextRunnable, run before this constructor
        // body, so the runnable is ready to post here to show the initial prompt.
        errorText.post(resetErrorTextRunnable)
    }

    /**
     * Puts the hint color and prompt string back on errorText. It is posted once at construction
     * and again after each error, and removed on success so it cannot overwrite the success
     * message.
     */
    private val resetErrorTextRunnable: Runnable = object : Runnable {
        override fun run() {
            errorText?.run {
                setTextColor(ContextCompat.getColor(context, R.color.hint_color))
                setText(context.getString(R.string.v2_mg_fingerprint_prompt))
            }
        }
    }

    /**
     * True only when hardware is detected and at least one fingerprint is enrolled.
     */
    private fun isFingerprintAuthAvailable(): Boolean {
        return (fingerprintManager?.isHardwareDetected()!!
                && fingerprintManager?.hasEnrolledFingerprints()!!)
    }

    /**
     * Context taken from errorText, used to load the shake animation and get the vibrator service.
     */
    private fun getContext() : Context {
        return  errorText?.context!!
    }

    /**
     * Returns without starting anything and without any callback when fingerprint auth is
     * unavailable. Each call creates a new CancellationSignal, so stopListening cancels only the
     * latest request.
     */
    fun startListening(cryptoObject: FingerprintManagerCompat.CryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return
        }
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        fingerprintManager
                ?.authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null)
    }

    /**
     * Does nothing when not listening. selfCancelled is set before cancel() so the error delivered
     * for this cancel is ignored.
     */
    fun stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true
            cancellationSignal?.cancel()
            cancellationSignal = null
        }
    }

    /**
     * Shows the message in the warning color, sets the title to the retry string, shakes the title
     * and vibrates for 500 ms.
     */
    private fun showError(errorStr: CharSequence?) {
        errorText?.run {
            setText(errorStr)
            setTextColor(ContextCompat.getColor(context, R.color.warning_color))
        }
        title?.run {
            setText(errorText?.context?.getText(R.string.v2_retry))
        }
        // Removing before re-posting restarts the timer. If a second error arrives 1000 ms after
        // the first, its text still stays for a full 1600 ms.
        errorText?.removeCallbacks(resetErrorTextRunnable)
        errorText?.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS)
        val animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_leftright)
        title?.startAnimation(animation)
        setVibrate(500)
    }

    private fun setVibrate(mills : Long){
        val v = getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(mills)
    }

    /**
     * Errors that follow a stopListening are dropped. Any other error is shown, then reported
     * through onError after ERROR_TIMEOUT_MILLIS.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        if (selfCancelled) {
            return
        }
        showError(errString)
        icon?.run {
            postDelayed(object : Runnable {
                override fun run() {
                    callback?.onError()
                }
            }, ERROR_TIMEOUT_MILLIS)
        }
    }

    /**
     * Cancels any pending reset first, so the success text is not replaced by the prompt before
     * onAuthenticated runs.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        errorText?.removeCallbacks(resetErrorTextRunnable)
        errorText?.run {
            setTextColor(ContextCompat.getColor(context, R.color.success_color))
            setText(context.getString(R.string.v2_mg_authentication_successful))
        }
        icon?.run {
            postDelayed(object : Runnable {
                override fun run() {
                    callback?.onAuthenticated()
                }
            }, SUCCESS_DELAY_MILLIS)
        }
    }

    /**
     * Help messages are handled like errors: they are shown and followed by onError after the same
     * delay.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        showError(helpString)
        icon?.run {
            postDelayed(object : Runnable {
                override fun run() {
                    callback?.onError()
                }
            }, ERROR_TIMEOUT_MILLIS)
        }

    }

    /**
     * Failed matches show a fixed failure string, then report onError after the same delay.
     */
    override fun onAuthenticationFailed() {
        showError(errorText?.context?.getString(R.string.v2_mg_authentication_failed)!!)
        icon?.run {
            postDelayed(object : Runnable {
                override fun run() {
                    callback?.onError()
                }
            }, ERROR_TIMEOUT_MILLIS)
        }
    }

    /**
     * Replaces the title text. A later error overwrites it with the retry string.
     */
    fun setTitle(title : CharSequence){
        this.title?.setText(title)
    }
}
