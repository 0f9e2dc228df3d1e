/*
 * Shows an emergency screen that can appear over the lock screen, wakes the device and keeps the
 * display on. Its single button turns a phone number into a call intent. The number comes from the
 * launching intent's "phone_number" extra, then from the stored emergency phone, and the dialer is
 * used when neither is set or the CALL_PHONE permission is missing. The activity finishes right
 * after handing off the intent.
 */
package com.garlenex.fourSecure.gcm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper

class BRPDEmergencyActivity : Activity() {

    private lateinit var m_EmergencyButton: ImageView
    var mPhoneNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over the lock screen, wake the device and keep the screen on
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.fragment_brpd_emergency)

        // A missing extra becomes an empty string, so the click handler's isEmpty check sends it
        // to the stored-number fallback.
        mPhoneNumber = intent.getStringExtra("phone_number") ?: ""

        m_EmergencyButton = findViewById<View>(R.id.btn_emergency) as ImageView
        m_EmergencyButton.setOnClickListener { v ->
            var dialIntent = Intent(Intent.ACTION_CALL)
            if (mPhoneNumber.isEmpty()) {
                // The stored number is read only when the launching intent carried no number.
                val phoneNumber = SharedPreferencesHelper(this@BRPDEmergencyActivity).getEmergencyPhone("")
                if (phoneNumber.isEmpty()) {
                    // With no number from either source, the intent switches to ACTION_DIAL, which
                    // opens the dialer rather than placing a call.
                    dialIntent = Intent(Intent.ACTION_DIAL)
                    dialIntent.data = Uri.parse("tel:$mPhoneNumber")
                } else
                    dialIntent.data = Uri.parse("tel:$phoneNumber")
            } else {
                dialIntent.data = Uri.parse("tel:$mPhoneNumber")
            }

            // Without CALL_PHONE the number opens in the dialer instead, which needs no
            // permission.
            if (ActivityCompat.checkSelfPermission(this@BRPDEmergencyActivity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                dialIntent.action = Intent.ACTION_DIAL
            }
            startActivity(dialIntent)
            // Finishing after startActivity keeps the screen from staying over the lock screen
            // behind the call or dialer.
            finish()
        }
    }

    companion object {
        /**
         * The intent carries no "phone_number" extra, so the button will use the stored emergency
         * phone.
         */
        fun newIntent(packageContext: Context): Intent {

            LogUtils.d("climax.4secure", "[BRPDEmergencyActivity] newIntent created")
            return Intent(packageContext, BRPDEmergencyActivity::class.java)
        }
    }

}
