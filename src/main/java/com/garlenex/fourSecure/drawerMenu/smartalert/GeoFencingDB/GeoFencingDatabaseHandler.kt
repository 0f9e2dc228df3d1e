/*
 * Stores geofence records in a local SQLite table and converts rows to and from GeoFencingData.
 * SQLiteOpenHelper creates the table on first open. On a version change it drops and recreates the
 * table, losing all stored rows. Writes go through addGeofencing, which first removes any row with
 * the same user id, so that method keeps at most one row per user. Readers fetch all rows, or a
 * single row by mac or user id, and map cursor columns by position in the order the CREATE TABLE
 * statement defines them.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayList

class GeoFencingDatabaseHandler(context: Context) : SQLiteOpenHelper(context,
        DATABASE_NAME, null,
        DATABASE_VERSION) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // Column order here fixes the cursor positions every reader uses: 0 id, 1 user_id, 2 mac,
        // 3 name, 4 lat, 5 long, 6 radius, 7 is_enable, 8 method, 9 is_added. Because id is an
        // INTEGER PRIMARY KEY, SQLite assigns it when an insert leaves it out.
        val Table_Create = ("CREATE TABLE " + TABLE_GFS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_USER_ID + " TEXT,"
                + KEY_MAC + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_LAT + " REAL,"
                + KEY_LONG + " REAL,"
                + KEY_RADIUS + " REAL,"
                + KEY_IS_ENABLE + " INTEGER, "
                + KEY_METHOD + " INTEGER, "
                + KEY_IS_IN_GEOFENCING_CLIENT + " INTEGER DEFAULT 0"
                + ")")
        sqLiteDatabase.execSQL(Table_Create)
    }

    /**
     * Runs when DATABASE_VERSION differs from the stored version; with no migration, raising the
     * version discards every saved geofence.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, i: Int, i1: Int) {
        val DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_GFS"
        sqLiteDatabase.execSQL(DROP_TABLE)
        onCreate(sqLiteDatabase)
    }

    /**
     * Replaces rather than appends: adding a record for user u1 twice leaves only the second row,
     * because deleteDataByUserId runs first. The database is closed after the insert.
     */
    fun addGeofencing(data: GeoFencingData) {
        deleteDataByUserId(data.userId)
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_USER_ID, data.userId)
        values.put(KEY_MAC, data.mac)
        values.put(KEY_NAME, data.panelName)
        values.put(KEY_LAT, data.lat)
        values.put(KEY_LONG, data.long)
        values.put(KEY_RADIUS, data.radius)
        values.put(KEY_IS_ENABLE, data.isEnable)
        values.put(KEY_METHOD, data.method)
        values.put(KEY_IS_IN_GEOFENCING_CLIENT, data.isInGeofencingClient)
        // Inserting Row
        db.insert(TABLE_GFS, null, values)
        db.close()
    }

    /**
     * Returns every stored row, or an empty list when the table is empty; the id at position 0 is
     * skipped because GeoFencingData has no id field.
     */
    fun getGeoDatas(): ArrayList<GeoFencingData> {
        val gds = ArrayList<GeoFencingData>()

        val db = this.readableDatabase
        val columns = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_IS_ENABLE, KEY_METHOD, KEY_IS_IN_GEOFENCING_CLIENT)

        val sql = "select * from ${TABLE_GFS}"
        val cursor = db.rawQuery(sql, null)

        if (cursor.count > 0) {
            cursor.moveToFirst()
            // Reads the current row and then advances; moveToNext returns false after the last
            // row, which ends the loop.
            while (true) {
                val userId = cursor.getString(1)
                val mac = cursor.getString(2)
                val name = cursor.getString(3)
                val lat = cursor.getFloat(4)
                val long = cursor.getFloat(5)
                val radius = cursor.getFloat(6)
                val isEnable = cursor.getInt(7)
                val method = cursor.getInt(8)
                val isInGeofencingClient = cursor.getInt(9)
                val gd = GeoFencingData(userId, mac, name, lat, long, radius, isEnable, method, isInGeofencingClient)
                gds.add(gd)

                if (!cursor.moveToNext()) break
            }
        }
        cursor.close()
        return gds
    }

    /**
     * Returns the row whose mac matches, but only when exactly one row matches; zero matches or
     * several matches both give null.
     */
    fun getGeoDatsByMac(mac: String): GeoFencingData? {
        var gd: GeoFencingData? = null
        val db = this.readableDatabase
        val columns = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_IS_ENABLE, KEY_METHOD, KEY_IS_IN_GEOFENCING_CLIENT)
        val selection = "$KEY_MAC=?"
        val selectionArgs = arrayOf(mac)
        val limit: String? = null
        // The null limit is passed as both orderBy and limit, so rows come in no set order and are
        // not capped.
        val cursor = db.query(TABLE_GFS, columns, selection, selectionArgs, null, null, limit, limit)
        if (cursor.count == 1) {
            cursor.moveToFirst()
            val userId = cursor.getString(1)
            val mac = cursor.getString(2)
            val name = cursor.getString(3)
            val lat = cursor.getFloat(4)
            val long = cursor.getFloat(5)
            val radius = cursor.getFloat(6)
            val isEnable = cursor.getInt(7)
            val method = cursor.getInt(8)
            val isInGeofencingClient = cursor.getInt(9)
            gd = GeoFencingData(userId, mac, name, lat, long, radius, isEnable, method, isInGeofencingClient)
        }
        cursor.close()
        return gd
    }

    /**
     * Same lookup as by mac, but on user_id; rows written only through addGeofencing give at most
     * one match per user.
     */
    fun getGeoDatasByUserId(userId: String): GeoFencingData? {
        var gd: GeoFencingData? = null
        val db = this.readableDatabase
        val columns = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_IS_ENABLE, KEY_METHOD, KEY_IS_IN_GEOFENCING_CLIENT)
        val selection = "$KEY_USER_ID=?"
        val selectionArgs = arrayOf(userId)
        val limit: String? = null
        val cursor = db.query(TABLE_GFS, columns, selection, selectionArgs, null, null, limit, limit)
        if (cursor.count == 1) {
            cursor.moveToFirst()
            val userId = cursor.getString(1)
            val mac = cursor.getString(2)
            val name = cursor.getString(3)
            val lat = cursor.getFloat(4)
            val long = cursor.getFloat(5)
            val radius = cursor.getFloat(6)
            val isEnable = cursor.getInt(7)
            val method = cursor.getInt(8)
            val isInGeofencingClient = cursor.getInt(9)
            gd = GeoFencingData(userId, mac, name, lat, long, radius, isEnable, method, isInGeofencingClient)
        }
        cursor.close()
        return gd
    }

    /**
     * Deletes every row with this mac once a query confirms at least one exists, and returns true
     * whether or not anything was removed.
     */
    fun deleteDataByMac(mac: String): Boolean {
        val db = this.readableDatabase
        val columns = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_METHOD)
        val selection = "$KEY_MAC=?"
        val selectionArgs = arrayOf(mac)
        val limit: String? = null
        val cursor = db.query(TABLE_GFS, columns, selection, selectionArgs, null, null, limit, limit)
        if (cursor.moveToFirst()) {
            db.delete(TABLE_GFS, "$KEY_MAC=?", arrayOf(mac))
        }
        cursor.close()
        return true
    }

    /**
     * Removes all rows for the user id; addGeofencing calls it to clear the old entry before
     * inserting, and it always returns true.
     */
    fun deleteDataByUserId(userId: String): Boolean {
        val db = this.readableDatabase
        val columns = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC, KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_METHOD)
        val selection = "$KEY_USER_ID=?"
        val selectionArgs = arrayOf(userId)
        val limit: String? = null
        val cursor = db.query(TABLE_GFS, columns, selection, selectionArgs, null, null, limit, limit)
        if (cursor.moveToFirst()) {
            db.delete(TABLE_GFS, "$KEY_USER_ID=?", arrayOf(userId))
        }
        cursor.close()
        return true
    }

    companion object {
        // Database Version
        val DATABASE_VERSION = 1
        // Database Name
        val DATABASE_NAME = "geofencing_db"
        val TABLE_GFS = "geofencing"

        val KEY_ID = "id"
        val KEY_USER_ID = "user_id"
        val KEY_MAC = "mac"
        val KEY_NAME = "name"
        val KEY_LAT = "lat"
        val KEY_LONG = "long"
        val KEY_RADIUS = "radius"
        val KEY_IS_ENABLE = "is_enable"
        val KEY_METHOD = "method"
        /**
         * Stored in the column named is_added, which defaults to 0 when an insert omits it.
         */
        val KEY_IS_IN_GEOFENCING_CLIENT = "is_added"
    }
}
