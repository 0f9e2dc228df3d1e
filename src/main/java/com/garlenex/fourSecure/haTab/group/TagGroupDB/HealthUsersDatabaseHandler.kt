/*
 * Stores health users in a SQLite table, with rows found by panel MAC, area and zone, and each row
 * also carrying a user id. Callers add a row with addUser, read it back with getUser, change its
 * user id with updateUser and remove it with deleteTag, all matching on the same three text
 * columns. The table has no uniqueness constraint, so repeated adds create duplicate rows.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HealthUsersDatabaseHandler(context: Context):SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this makes onUpgrade run on existing installs, which drops every stored row.
         */
        val DATABASE_VERSION = 2
        val DATABASE_NAME = "health_db"
        val TABLE_USERS = "users"
        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_AREA = "area"
        val KEY_ZONE = "zone"
        val KEY_USERID = "user_id"

    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {

        val  CREATE_USERS_TABLE = ("CREATE TABLE " + TABLE_USERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PANEL_MAC + " TEXT,"
                + KEY_AREA + " TEXT,"
                + KEY_ZONE + " TEXT,"
                + KEY_USERID + " TEXT" + ")")
        sqLiteDatabase.execSQL(CREATE_USERS_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS)

        // Create tables again
        onCreate(sqLiteDatabase)
    }

    fun addUser(user:HealthUser) {
        val  db = this.writableDatabase
        val  values =  ContentValues()
        values.put(KEY_PANEL_MAC,user.panelMac)
        values.put(KEY_AREA,user.area)
        values.put(KEY_ZONE,user.zone)
        values.put(KEY_USERID,user.user_id)

        // Inserting Row
        db.insert(TABLE_USERS, null, values)
        db.close()
    }

    fun getUser(panelMac: String,area: String,zone:String): HealthUser? {
        val  db = this.readableDatabase
        val  cursor: Cursor = db.query(TABLE_USERS, arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_AREA, KEY_ZONE,KEY_USERID), KEY_PANEL_MAC + "=? AND " + KEY_AREA + "=? AND " + KEY_ZONE + "=?",
                arrayOf(panelMac,area,zone), null, null, null, null)

        // Exactly one match is required; zero matches, or duplicates left by repeated addUser
        // calls, give null.
        if (cursor.count==1) {
            cursor.moveToFirst()
            // Indexes follow the projection order, so index 0 (id) is skipped.
            val user= HealthUser(cursor.getString(1), cursor.getString(2),
                    cursor.getString(3),cursor.getString(4))
            cursor.close()
            return user
        }
        cursor.close()
        return null
    }

    /**
     * The WHERE clause uses the user's own panelMac, area and zone, so in effect only user_id
     * changes; returns the count of rows updated, 0 when none match.
     */
    fun updateUser(user: HealthUser): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, user.panelMac)
        values.put(KEY_AREA, user.area)
        values.put(KEY_ZONE, user.zone)
        values.put(KEY_USERID, user.user_id)

        // updating row
        return db.update(TABLE_USERS, values, KEY_PANEL_MAC + "=? AND " + KEY_AREA + "=? AND " + KEY_ZONE + "=?", arrayOf(user.panelMac,user.area,user.zone))
    }

    fun deleteTag(panelMac: String,area: String,zone:String): Boolean {
        var flag: Boolean= false
        val db = this.readableDatabase
        val cursor = db.query(TABLE_USERS, arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_AREA, KEY_ZONE,KEY_USERID), KEY_PANEL_MAC + "=? AND " + KEY_AREA + "=? AND " + KEY_ZONE + "=?",
                arrayOf(panelMac,area,zone), null, null, null, null)

        if (cursor.moveToFirst()) {
            // Removes every row with this triple, duplicates included.
            db.delete(TABLE_USERS, KEY_PANEL_MAC + "=? AND " + KEY_AREA + "=? AND " + KEY_ZONE + "=?", arrayOf(panelMac,area,zone))
        }
        cursor.close()
        // Set whether or not any row was found or deleted, so callers always get true.
        flag= true
        return flag
    }
}
