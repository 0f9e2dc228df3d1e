/*
 * Sets up the application process: installs LeakCanary, publishes the instance through the
 * companion object, then encrypts stored preference values once. The migration reads every entry
 * of one preference file, picks string values whose keys contain a secure key, encrypts them and
 * records a "<key>_isEncrypted" marker so later launches skip them.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.support.multidex.MultiDexApplication
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher

class MyApplication : MultiDexApplication() {

    private val TAG = MyApplication::class.java.simpleName

    companion object {

        /**
         * Renaming the property getter keeps it from clashing on the JVM with the explicit
         * getInstance() below.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: MyApplication
            private set

        fun getInstance(): MyApplication {
            return instance
        }

        /**
         * Returns null until onCreate installs LeakCanary.
         */
        fun getRefWatcher(context: Context): RefWatcher? {
            val application = context.applicationContext as MyApplication
            return application.mRefWatcher
        }

        private fun setInstance(app: MyApplication) {
            instance = app
        }
    }

    private var mRefWatcher: RefWatcher? = null

    override fun onCreate() {
        super.onCreate()

        // In the analyzer process the instance is never set and no migration runs.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return
        }
        mRefWatcher = LeakCanary.install(this)
        // Set before the migration so the singleton is ready even if encryption fails.
        MyApplication.setInstance(this)

        transitionSharedPreferencesWithAES()
    }

    fun transitionSharedPreferencesWithAES(): Boolean {
        val sharedPreferences = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        val iterator = sharedPreferences.all.entries.iterator()
        while (iterator.hasNext()) {
            val (key, value) = iterator.next()
            // Markers sit in the same file, keyed by the original key plus "_isEncrypted".
            val isEncrypted = sharedPreferences.getBoolean("${key}_isEncrypted", false)
            LogUtils.d(TAG, "$key")
            if (match(key, Constants.Secure.getAllSecureSharedPrefKeys()) && !isEncrypted) {
                if (value is String) {
                    LogUtils.d(TAG, "[Encrypt] $key")
                    val encryptedValue = value.encryptedWithAES128()
                    LogUtils.d(TAG, "encryptedValue : $encryptedValue")

                    // Value stays plaintext and unmarked, so the next launch retries it.
                    if (encryptedValue == null) continue

                    // The marker is written only after the encrypted value commits.
                    if (sharedPreferences.edit().putString(key, encryptedValue).commit()) {
                        val isLastValueEncrypted = sharedPreferences.edit().putBoolean("${key}_isEncrypted", true).commit()
                        LogUtils.d(TAG, "${key}_isEncrypted is encrypted: $isLastValueEncrypted")
                    }
                }
            }
        }
        // Always true, whatever was migrated.
        return true
    }

    // Marker entries ("..._isEncrypted") never match; otherwise true if the key contains any of the given keys.
    fun match(itemKey: String, keys: Array<String>): Boolean {
        if (itemKey.contains("_isEncrypted")) return false

        for (key in keys) {
            // Substring match, e.g. "user_token_v2" matches "token".
            if (itemKey.contains(key)) return true
        }
        return false
    }
}
