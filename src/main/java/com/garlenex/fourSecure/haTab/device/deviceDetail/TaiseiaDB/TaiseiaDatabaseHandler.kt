/*
 * Keeps per-device settings in a local SQLite table, with each row holding a panel MAC, name,
 * device id, mode, setpoint and fan speed. addSetting inserts a row, getTaiseiaSetting reads one
 * back by the four values panel MAC, name, device id and mode, and updateTaiseiaSetting rewrites
 * the rows matching those same four values. The table is created on first open and rebuilt from
 * empty whenever the database version changes.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TaiseiaDatabaseHandler(contex: Context) : SQLiteOpenHelper(contex, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; every other column is
        // text, and no unique constraint covers the four lookup columns.
        val CREATE_TABLE = "CREATE TABLE $TABLE_TAGS($KEY_ID INTEGER PRIMARY KEY,$KEY_PANEL_MAC TEXT," + "$KEY_NAME TEXT,$KEY_DEVICEID TEXT,$KEY_MODE TEXT,$KEY_SETPOINT TEXT,$KEY_FANSPEED TEXT)"
        sqLiteDatabase.execSQL(CREATE_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so all stored settings are lost on upgrade.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_TAGS")
        onCreate(sqLiteDatabase)
    }

    fun addSetting(settings: TaiseiaSetting) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, settings.panelMac)
        values.put(KEY_NAME, settings.name)
        values.put(KEY_DEVICEID, settings.deviceid)
        values.put(KEY_MODE, settings.mode)
        values.put(KEY_SETPOINT, settings.setpoint)
        values.put(KEY_FANSPEED, settings.fanspeed)
        // insert does not check for an existing row with the same four lookup values, so calling
        // this twice for one combination stores two rows.
        db.insert(TABLE_TAGS, null, values)
        db.close()
    }

    fun getTaiseiaSetting(panelMac: String, name: String, deviceid: String, mode: String): TaiseiaSetting? {
        val db = this.readableDatabase
        val cursor = db.query(TABLE_TAGS, arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_NAME, KEY_DEVICEID, KEY_MODE, KEY_SETPOINT, KEY_FANSPEED), "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_DEVICEID=? AND $KEY_MODE=?", arrayOf(panelMac, name, deviceid, mode), null, null, null, null)

        var setting: TaiseiaSetting? = null
        // Gives null both when nothing matches and when more than one row matches, so duplicate
        // rows make the setting unreadable here.
        if (cursor.count == 1) {
            cursor.moveToFirst()
            // Indexes follow the projection order and skip index 0 (id), so the constructor
            // receives panel MAC, name, device id, mode, setpoint and fan speed in that order.
            setting = TaiseiaSetting(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6))
        }
        cursor.close()
        return setting
    }

    fun updateTaiseiaSetting(settings: TaiseiaSetting): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, settings.panelMac)
        values.put(KEY_NAME, settings.name)
        values.put(KEY_DEVICEID, settings.deviceid)
        values.put(KEY_MODE, settings.mode)
        values.put(KEY_SETPOINT, settings.setpoint)
        values.put(KEY_FANSPEED, settings.fanspeed)
        // The where clause uses the setting's own four lookup values, so in effect only setpoint
        // and fan speed change; the result is the number of rows updated, and 0 means no row
        // exists for that combination.
        return db.update(TABLE_TAGS, values, "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_DEVICEID=? AND $KEY_MODE=?", arrayOf(settings.panelMac, settings.name, settings.deviceid, settings.mode))

    }

    companion object {

        val DATABASE_NAME = "taiseia_db"
        val DATABASE_VERSION = 3
        val TABLE_TAGS = "taiseia_settings"

        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_NAME = "name"
        val KEY_DEVICEID = "device_id"
        val KEY_MODE = "mode"
        val KEY_SETPOINT = "setpoint"
        val KEY_FANSPEED = "fanspeed"
    }
}
