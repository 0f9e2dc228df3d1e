/*
 * Wraps SharedPreferences with typed put/get pairs for login, fingerprint-binding and panel
 * settings. Most values live in the file named by GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID under
 * keys taken from Constants. The SCAIP flag and emergency phone live in a second file named by
 * SHARED_PREFERENCES. Some keys are built at call time from GlobalInfo.sUserID and
 * GlobalInfo.sMacID, so those globals must hold the intended user and panel before each read or
 * write. Every write uses apply(), which updates memory at once and saves to disk in the
 * background. Each getter returns defValue when its key is absent.
 */
package com.garlenex.fourSecure.helpers

import android.content.Context
import android.content.SharedPreferences

import com.garlenex.fourSecure.GlobalInfo

import java.lang.ref.WeakReference

class SharedPreferencesHelper(private val context: Context) {

    /**
     * File name for the per-panel settings, kept apart from the main preferences file.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"

    /**
     * Prefix joined with "_" and GlobalInfo.sMacID. For example, a sMacID of "m1" gives the key
     * "enabled_m1".
     */
    private val ENABLED = "enabled"

    /**
     * Prefix for the emergency phone key, built the same way as ENABLED.
     */
    private val EMERGENCY = "emergency"

    /**
     * 0 equals Context.MODE_PRIVATE and is passed to every getSharedPreferences call.
     */
    private var mode: Int = 0

    /**
     * Each put method must use the same file and key as its matching get method. Changing one
     * without the other hides stored values.
     */
    fun putLoginType(loginType: Int) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putInt(Constants.getSharedPreKeyLoginType(), loginType)
                .apply()
    }

    fun getLoginType(defValue: Int): Int {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getInt(Constants.getSharedPreKeyLoginType(), defValue)
    }

    fun putFingerprintBindingUser(fingerprintBindingUser: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(Constants.Secure.getSharedPreKeyFingerprintBindingUserID(), fingerprintBindingUser)
                .apply()
    }

    fun getFingerprintBindingUser(defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(Constants.Secure.getSharedPreKeyFingerprintBindingUserID(), defValue)
    }

    /**
     * The key is userID joined directly to the Constants suffix with no separator, giving one
     * stored panel value per user ID.
     */
    fun putPanelMacByUserID(userID: String, panelMac: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(userID + Constants.Secure.getSharePreKeyMacID(), panelMac)
                .apply()
    }

    fun getPanelMacByUserID(userID: String, defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(userID + Constants.Secure.getSharePreKeyMacID(), defValue)
    }

    fun putLastLoginUserName(lastUserName: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(Constants.Secure.getSharedPrefKeyLastLoginUserName(), lastUserName)
                .apply()
    }

    fun getLastLoginUserName(defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(Constants.Secure.getSharedPrefKeyLastLoginUserName(), defValue)
    }

    fun putIsBioLoginActived(isActived: Boolean) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putBoolean(Constants.getShareIsBioLoginActived(), isActived)
                .apply()
    }

    fun getIsBioLoginActived(defValue: Boolean): Boolean {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getBoolean(Constants.getShareIsBioLoginActived(), defValue)
    }

    fun putIsUserRemembered(isRemembered: Boolean) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), isRemembered)
                .apply()
    }

    fun getIsUserRemembered(defValue: Boolean): Boolean {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), defValue)
    }

    /**
     * Stores the given string exactly as passed, under the Constants password key.
     */
    fun putPassword(password: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(Constants.Secure.getSharedPrefKeyPassword(), password)
                .apply()
    }

    fun getPassword(defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(Constants.Secure.getSharedPrefKeyPassword(), defValue)
    }

    /**
     * Stores the caller's serialized string under the key from Constants.getSharedPrefKeyUserName.
     * getCredentialMap reads that same key.
     */
    fun putCredentialMap(credentialMap: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(Constants.getSharedPrefKeyUserName(), credentialMap)
                .apply()
    }

    fun getCredentialMap(defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(Constants.getSharedPrefKeyUserName(), defValue)
    }

    fun putUserIDMap(userIDMap: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(Constants.Secure.getSharedPrefKeyUserID(), userIDMap)
                .apply()
    }

    fun getUserIDMap(defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(Constants.Secure.getSharedPrefKeyUserID(), defValue)
    }

    fun putFingerprintMap(fingerprintMap: String) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putString(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo(), fingerprintMap)
                .apply()
    }

    fun getFingerprintMap(defValue: String): String {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo(), defValue)
    }

    /**
     * The key is the startup-page constant + "_" + sUserID + "_" + sMacID. For example, with user
     * "u1" and panel "m1" it ends in "_u1_m1", so each user and panel pair keeps its own index.
     */
    fun putStartupIndex(index: Int) {
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
                .edit()
                .putInt(Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID, index)
                .apply()
    }

    fun getStartupIndex(defValue: Int): Int {
        return getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getInt(Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID, defValue)
    }

    /**
     * Per-panel flag keyed by sMacID in the SHARED_PREFERENCES file. Switching panels changes
     * which value is read.
     */
    fun putSCAIPEnable(enable: Boolean){
        getSharedPreferences(SHARED_PREFERENCES)
                .edit()
                .putBoolean(ENABLED + "_" + GlobalInfo.sMacID, enable)
                .apply()
    }

    fun getSCAIPEnable(defValue: Boolean): Boolean {
        return getSharedPreferences(SHARED_PREFERENCES).getBoolean(ENABLED + "_" + GlobalInfo.sMacID, defValue)
    }

    /**
     * Per-panel phone number, keyed the same way as the SCAIP flag.
     */
    fun putEmergencyPhone(phone: String){
        getSharedPreferences(SHARED_PREFERENCES)
                .edit()
                .putString(EMERGENCY + "_" + GlobalInfo.sMacID, phone)
                .apply()
    }

    fun getEmergencyPhone(defValue: String): String {
        return getSharedPreferences(SHARED_PREFERENCES).getString(EMERGENCY + "_" + GlobalInfo.sMacID, defValue)
    }

    /**
     * The weak reference is built from the strongly held context field, so get() returns that same
     * context. The file named prefKey is then opened with mode.
     */
    private fun getSharedPreferences(prefKey: String): SharedPreferences {
        val contextRef = WeakReference(context)
        return contextRef.get()!!.getSharedPreferences(prefKey, mode)
    }



}
