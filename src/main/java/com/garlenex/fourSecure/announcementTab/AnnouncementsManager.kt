/*
 * Fetches announcements from the server over Volley, turns the JSON reply into Announcement
 * objects and keeps them in SharedPreferences. requestUpdate calls update, which parses the reply.
 * Its lambda copies the stored read flags onto the fresh list and compares the two, and the
 * OnUpdateListener gets the result. Storage is one preference key holding a Gson-serialised map
 * from user ID to that user's list. Saving reads the whole map, replaces the current user's entry
 * and writes it all back. One instance exists per process and holds the application context.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class AnnouncementsManager private constructor(private val contextRef: Context) {

    private val KEY_PREF = AnnouncementsManager::class.java.name
    /**
     * The preference file is named after this class.
     */
    private val mSharedPreferences: SharedPreferences by lazy { contextRef.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE) }
    private val KEY_ANNOUNCEMENT_LIST = "announcement_list"
    private val mRequestQueue by lazy { Volley.newRequestQueue(contextRef) }

    fun requestUpdate(listener: OnUpdateListener?) {
        update(updateDataListener = { newData ->
            restoreAnnouncements().let {
                // With no stored list for this user, the listener is always told to update.
                if(it == null) {
                    listener?.onUpdated(true, newData)
                } else {
                    // carry the stored read flags over to the fresh list before comparing
                    setHasReadAnnouncement(newData, it)
                    // shouldUpdate is false only when both lists have equal elements in the same
                    // order, checked with Announcement's equals.
                    listener?.onUpdated(!(newData == it), newData)
                }
            }
        }, onFailed = { listener?.onUpdated(false, ArrayList()) })
    }

    private fun update(updateDataListener: (ArrayList<Announcement>) -> Unit, onFailed: () -> Unit) {
        val serviceName = HomePortalCommands.NOTICE_SERVICE
        // The service name is appended straight onto the base URL string resource.
        val url = UIHelper.getResString(R.string.base_url) + serviceName
        // All calls share one Volley request queue.
        mRequestQueue.add(
            AnnouncementsUpdateRequest(url, updateDataListener, Request.Method.GET, url, Response.Listener { response ->
                JSONObject(response).let {
                    // The listener runs only when "result" is the string "true" and "data" exists.
                    // Otherwise onFailed reports that nothing changed.
                    if (it.has("result") && it.getString("result") == "true" && it.has("data")) {
                        // Every entry must hold id, dataTime, title, content and a mediaUrl array.
                        // For example, an entry whose mediaUrl is a two-element array becomes an
                        // Announcement whose mediaUrls list has two strings in the same order.
                        val origArray = it.getJSONArray("data")
                        val newArray = ArrayList<Announcement>()
                        for (i in 0 until origArray.length()) {
                            val data = origArray.getJSONObject(i)
                            val id = data.getString("id")
                            val dataTime = data.getString("dataTime")
                            val title = data.getString("title")
                            val content = data.getString("content")
                            val mediaUrlArray = data.getJSONArray("mediaUrl")
                            val mediaUrls = ArrayList<String>()
                            for (j in 0 until mediaUrlArray.length()) {
                                mediaUrls.add(mediaUrlArray.getString(j))
                            }
                            newArray.add(Announcement(id, dataTime, title, content, mediaUrls))
                        }
                        updateDataListener(newArray)
                    } else onFailed()
                }
            }, Response.ErrorListener { AnnouncementsUpdateErrorListener.onErrorResponse(it); onFailed() }))
    }

    /**
     * For each fresh item, the hasRead flag is copied from the stored item with the same id. If
     * several stored items match, the last one wins, and items with no match keep the flag they
     * were built with.
     */
    private fun setHasReadAnnouncement(newData: ArrayList<Announcement>, oldData: ArrayList<Announcement>) {
        for (i in 0 until newData.size) {
            for (j in 0 until oldData.size) {
                if (newData[i].id == oldData[j].id) {
                    newData[i].hasRead = oldData[j].hasRead
                }
            }
        }
    }

    /**
     * The whole map is read, changed and rewritten, so other users' lists survive; apply writes in
     * the background.
     */
    fun saveAnnouncements(data: ArrayList<Announcement>) {
        var dataMap = restoreDataMap()
        if(dataMap == null) {
            dataMap = HashMap()
        }
        // The entry key is the user ID at the moment of the call, so a change of user between
        // restore and save writes under the new ID.
        dataMap.put(GlobalInfo.sUserID, data)

        val type = object : TypeToken<HashMap<String, ArrayList<Announcement>>>() {}.type
        val gson = Gson()
        val dataJson = gson.toJson(dataMap, type)
        mSharedPreferences.edit().putString(KEY_ANNOUNCEMENT_LIST, dataJson).apply()
    }

    /**
     * Returns null when nothing is stored at all or when the current user has no entry.
     */
    fun restoreAnnouncements(): ArrayList<Announcement>? {
        restoreDataMap().let {
            it?.let {
                return if(it.containsKey(GlobalInfo.sUserID)) it.get(GlobalInfo.sUserID) else null
            }
        }

        return null
    }

    private fun restoreDataMap(): HashMap<String, ArrayList<Announcement>>? {
        // The full map for all users is parsed on every call; callers treat a null result as
        // nothing stored.
        val dataJson = mSharedPreferences.getString(KEY_ANNOUNCEMENT_LIST, "")

        val gson = Gson()
        val type = object : TypeToken<HashMap<String, ArrayList<Announcement>>>() {}.type
        return gson.fromJson<HashMap<String, ArrayList<Announcement>>>(dataJson, type)
    }

    /**
     * shouldUpdate tells the caller whether newData differs from what it already shows.
     */
    interface OnUpdateListener {
        fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>)
    }


    companion object {
        private var mInstance: AnnouncementsManager? = null

        /**
         * The first caller's application context is kept, not the caller's own, so the shared
         * instance never holds an Activity.
         */
        fun instance(context: Context): AnnouncementsManager {
            if (mInstance == null) {
                synchronized(this) {
                    mInstance = AnnouncementsManager(context.applicationContext)
                }
            }
            return mInstance!!
        }
    }
}
