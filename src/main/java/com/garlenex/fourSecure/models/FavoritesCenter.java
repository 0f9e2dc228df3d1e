/*
 * Keeps a per-user list of up to five favorite devices and scenes, stored as one JSON string in
 * the application's shared preferences. A lazily created singleton loads the list when it is
 * constructed. Adds and removes change the in-memory list and then rewrite the whole stored value.
 * Entries are matched by the ID from getFavoriteID: a device's SID or a scene's number. The
 * refresh methods drop entries that DevicesCenter or ScenesCenter no longer resolve. Because the
 * storage key embeds the current user ID, the first getInstace after invalidateInstance builds a
 * new instance that reads from that user's key.
 */
package com.garlenex.fourSecure.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Set;

public class FavoritesCenter {
    /**
     * Gson serializes this pair under the field names mID and mType, and
     * loadSavedFavoriteListFromDisk looks up exactly those names when it reads entries back.
     */
    public class FavoriteItemType {
        public static final String DEVICE_TYPE = "device";
        public static final String SCENE_TYPE = "scene";
        public String mID;
        public String mType;
        public FavoriteItemType(String id, String type) {
            mID = id;
            mType = type;
        }
    }
    private static FavoritesCenter sFavoritesCenter;
    /**
     * Only the prefix of the storage key; favoriteKey appends the current user ID.
     */
    private final String SHARED_PREF_KEY_FAVORITE_ID_ARRAY = "favorite_id_array";
    /**
     * Insertion-ordered; addToList stops growing it once isListFull reports five entries.
     */
    private ArrayList<FavoriteItemType> mFavorites;

    /**
     * Preferences come from the application instance rather than from the passed context, and the
     * list is loaded only when that preferences object is non-null.
     */
    private FavoritesCenter(Context context) {
        if(MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE)!=null)
            mFavorites = loadSavedFavoriteListFromDisk();
    }

    /**
     * Existing references keep pointing at this object, which now holds an empty list; only a
     * later getInstace call builds a fresh instance that reloads from disk.
     */
    public void invalidateInstance() {
        if(mFavorites!=null)
            mFavorites.clear();
        this.sFavoritesCenter = null;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized FavoritesCenter getInstace(Context context) {
        if(sFavoritesCenter == null) {
            sFavoritesCenter = new FavoritesCenter(context);
        }
        return sFavoritesCenter;
    }

    /**
     * Returns silently when the list is full, the ID is already present, or getFavoriteID gives
     * null for an unrecognised class.
     */
    public void addToList(Object objectToBeAdded) {
        if(this.isListFull())
            return;
        if(this.isInFavoriteList(objectToBeAdded))
            return;

        String favoriteID = getFavoriteID(objectToBeAdded);
        if(favoriteID==null) return;

        String itemType;
        // getFavoriteID has already rejected every class except Device and Scene, so the else
        // branch is reached only by Scene objects.
        if(objectToBeAdded.getClass().equals(Device.class)) {
            itemType = FavoritesCenter.FavoriteItemType.DEVICE_TYPE;
        }else {
            itemType = FavoritesCenter.FavoriteItemType.SCENE_TYPE;
        }
        mFavorites.add(new FavoritesCenter.FavoriteItemType(favoriteID, itemType));

        // The list is persisted after every successful add.
        writeToSharedPref();


    }

    /**
     * Removes the first entry whose ID matches, whatever its type, and writes preferences only
     * when an entry was actually found.
     */
    public void removeFromList(Object objectToBeRemoved) {
        String favoriteID = getFavoriteID(objectToBeRemoved);
        if(favoriteID == null) return;
        FavoriteItemType favoriteToBeRemove = null;
        for(FavoriteItemType eachFavorite : mFavorites) {
            if(favoriteID.equals(eachFavorite.mID)) {
                favoriteToBeRemove = eachFavorite;
                break;
            }
        }

        if(favoriteToBeRemove!=null) {
            mFavorites.remove(favoriteToBeRemove);
            writeToSharedPref();
        }
    }

    /**
     * Replaces the stored value with the whole list; commit is synchronous, so the data is on disk
     * before the method returns.
     */
    private void writeToSharedPref() {
        SharedPreferences.Editor editor = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(mFavorites);

        editor.putString(favoriteKey(), json);

        editor.commit();

        LogUtils.INSTANCE.d("climax.4secure", "add favorite key =  " + favoriteKey());

    }

    private void clearSharedPref() {
        SharedPreferences sharedPref  = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if(sharedPref.contains(favoriteKey())) {
            editor.remove(favoriteKey());
        }
        editor.commit();

    }

    /**
     * For example, a user ID of 42 gives the key favorite_id_array_42.
     */
    private String favoriteKey() {
        return SHARED_PREF_KEY_FAVORITE_ID_ARRAY  + "_" + GlobalInfo.INSTANCE.getSUserID();
    }

    /**
     * Matching uses the ID alone, so a device and a scene with the same ID string count as the
     * same favorite.
     */
    public boolean isInFavoriteList(Object objectToBeChecked) {
        String favoriteID = getFavoriteID(objectToBeChecked);
        if(favoriteID == null) return false;
        for(FavoriteItemType eachFavoriteItemType : mFavorites) {
            if(favoriteID.equals(eachFavoriteItemType.mID))
                return true;
        }

        return false;
    }

    public boolean isListFull() {

        return mFavorites.size() >= 5;
    }

    /**
     * Without a type token, Gson parses each element into a LinkedTreeMap, and the loop rebuilds
     * FavoriteItemType objects from those maps. An absent key or an empty string yields an empty
     * list. Any element that lacks mID or mType is skipped.
     */
    private ArrayList<FavoriteItemType> loadSavedFavoriteListFromDisk() {
        ArrayList<FavoriteItemType> arrayFromDisk = new ArrayList<>();
        SharedPreferences sharedPref = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);

        ArrayList savedArray;

        Gson gson = new Gson();

        String json = sharedPref.getString(favoriteKey(), "");

        LogUtils.INSTANCE.d("climax.4secure", "load favorite key =  " + favoriteKey());

        if(!json.equals("")) {
            savedArray = gson.fromJson(json, ArrayList.class);
        }else {
            savedArray = new ArrayList();
        }

        if(savedArray.size() ==0 ) return arrayFromDisk;
        for(Object savedObject : savedArray) {

            // The cast assumes that every stored element is a JSON object with string values, as
            // written by writeToSharedPref.
            LinkedTreeMap<String, String> savedItem = (LinkedTreeMap<String, String>)savedObject;

            Set<String> keys = savedItem.keySet();

            String id = null;
            String type = null;
            for(String key : keys) {
                String value = savedItem.get(key);
                if(key.equals("mID"))
                    id = value;
                else if(key.equals("mType"))
                    type = value;
            }

            if(id != null && type != null) {
                arrayFromDisk.add(new FavoriteItemType(id, type));
            }
        }

        return arrayFromDisk;
    }


    /**
     * The class check is exact, so subclasses of Device or Scene get null. A null argument throws
     * NullPointerException.
     */
    public static String getFavoriteID(Object object) {
        if(object.getClass().equals(Device.class)) {
            return ((Device)object).getSid();
        }else if(object.getClass().equals(Scene.class)) {
            return ((Scene)object).getMNo();
        }
        return null;
    }

    /**
     * Only device entries are checked here; scene entries are left alone. Preferences are
     * rewritten even when nothing was removed.
     */
    public void refreshListAgainstDeviceList() {
        ArrayList<FavoriteItemType> itemToBeRemove = new ArrayList<FavoriteItemType>();

        for(FavoriteItemType item : mFavorites) {
            if(item.mType.equals(FavoriteItemType.DEVICE_TYPE) && DevicesCenter.getInstace().getDeviceBySID(item.mID) == null) {
                itemToBeRemove.add(item);
            }
        }
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        mFavorites.removeAll(itemToBeRemove);
        writeToSharedPref();
    }

    /**
     * This is the scene counterpart of refreshListAgainstDeviceList, looking each scene entry up
     * by number in ScenesCenter.
     */
    public void refreshListAgainstSceneList() {
        ArrayList<FavoriteItemType> itemToBeRemove = new ArrayList<FavoriteItemType>();

        for(FavoriteItemType item : mFavorites) {
            if(item.mType.equals(FavoriteItemType.SCENE_TYPE) && ScenesCenter.Companion.getInstace().getSceneBySceneNo(item.mID)==null) {
                itemToBeRemove.add(item);
            }
        }


        mFavorites.removeAll(itemToBeRemove);

        writeToSharedPref();
    }

    /**
     * Returns the live list rather than a copy. Changes a caller makes are not saved until the
     * next add, remove or refresh writes the list.
     */
    public ArrayList<FavoriteItemType> getFavorites() {
        return mFavorites;
    }

}
