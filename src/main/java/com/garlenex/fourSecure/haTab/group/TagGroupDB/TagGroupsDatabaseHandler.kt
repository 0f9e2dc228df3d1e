/*
 * Keeps tag group settings in one SQLite table, where every setting is a text column and rows are
 * found by panel MAC, name and tag id together, not by the integer id. The helper builds the table
 * on first open and, on any version change, drops and rebuilds it, so stored rows do not survive
 * an upgrade. addTag writes a new row, getTag reads one matching row back into a TagGroup,
 * updateTag rewrites matching rows and deleteTag removes them. addTag does not check for an
 * existing match, so the same three keys can end up on several rows.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TagGroupsDatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){

    companion object {
        val DATABASE_NAME = "tag_db"
        /**
         * Raising this number makes onUpgrade run on existing installs, which discards every
         * stored row.
         */
        val DATABASE_VERSION = 4
        val TABLE_TAGS = "tags"
        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_NAME = "name"
        val KEY_TAGID = "tag_id"
        val KEY_DIMMER = "dimmer"
        val KEY_HUE_BRIGHT = "hue_bright"
        val KEY_HUE_SAT = "hue_sat"
        val KEY_HUE_HUE = "hue_hue"
        val KEY_HUE_COLOR = "hue_color"
        val KEY_SHUTTER = "shutter"
        val KEY_RADIATOR = "radiator"
        val KEY_THERMOSTAT_MODE = "thermostat_mode"
        val KEY_THERMOSTAT_COOL = "thermostat_cool"
        /**
         * These strings are the stored column names, so they are part of the schema; changing one
         * without raising DATABASE_VERSION leaves existing databases without that column.
         */
        val KEY_THERMOSTAT_HEAT = "thermostat_haeat"
        val KEY_THERMOSTAT_COOL_AWAY = "thermostat_cool_away"
        val KEY_THERMOSTAT_HEAT_AWAY = "thermostat_haeat_away"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // Every column except id is TEXT; id is an INTEGER PRIMARY KEY, so SQLite fills it in when
        // an insert leaves it out, as addTag does.
        val CREATE_TAGS_TABLE = "CREATE TABLE " + TABLE_TAGS + "(" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_PANEL_MAC + " TEXT," +
                KEY_NAME + " TEXT," +
                KEY_TAGID + " TEXT," +
                KEY_DIMMER + " TEXT," +
                KEY_HUE_BRIGHT + " TEXT," +
                KEY_HUE_SAT + " TEXT," +
                KEY_HUE_HUE + " TEXT," +
                KEY_HUE_COLOR + " TEXT," +
                KEY_SHUTTER + " TEXT," +
                KEY_RADIATOR + " TEXT," +
                KEY_THERMOSTAT_MODE + " TEXT," +
                KEY_THERMOSTAT_COOL + " TEXT," +
                KEY_THERMOSTAT_HEAT + " TEXT," +
                KEY_THERMOSTAT_COOL_AWAY + " TEXT," +
                KEY_THERMOSTAT_HEAT_AWAY + " TEXT" + ")"
        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
     }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // The table is dropped whatever oldVersion and newVersion are, so every upgrade starts
        // from an empty table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS)
        onCreate(sqLiteDatabase)
    }

    /**
     * Inserts without looking for a row with the same panel MAC, name and tag id, and ignores
     * insert's result, which is -1 when the row could not be written.
     */
    fun addTag(tag: TagGroup) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_PANEL_MAC, tag.panelMac)
        values.put(KEY_NAME, tag.name)
        values.put(KEY_TAGID, tag.tag_id)
        values.put(KEY_DIMMER, tag.dimmer)
        values.put(KEY_HUE_BRIGHT, tag.hue_bright)
        values.put(KEY_HUE_SAT, tag.hue_sat)
        values.put(KEY_HUE_HUE, tag.hue_hue)
        values.put(KEY_HUE_COLOR, tag.hue_color)
        values.put(KEY_SHUTTER, tag.shutter)
        values.put(KEY_RADIATOR, tag.radiator)
        values.put(KEY_THERMOSTAT_MODE, tag.thermostat_mode)
        values.put(KEY_THERMOSTAT_COOL, tag.thermostat_cool)
        values.put(KEY_THERMOSTAT_HEAT, tag.thermostat_heat)
        values.put(KEY_THERMOSTAT_COOL_AWAY, tag.thermostat_cool_away)
        values.put(KEY_THERMOSTAT_HEAT_AWAY, tag.thermostat_heat_away)

        // Inserting Row
        db.insert(TABLE_TAGS, null, values)
        db.close()
    }

    fun getTag(panelMac: String, name: String, tag_id: String): TagGroup? {
        val db = this.readableDatabase

        // The order of this projection sets the cursor indexes read below: 0 is id, 1 is
        // panel_mac, and so on up to 15 for thermostat_haeat_away.
        val cursor: Cursor = db.query(TABLE_TAGS, arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_NAME, KEY_TAGID, KEY_DIMMER, KEY_HUE_BRIGHT, KEY_HUE_SAT, KEY_HUE_HUE, KEY_HUE_COLOR, KEY_SHUTTER, KEY_RADIATOR, KEY_THERMOSTAT_MODE, KEY_THERMOSTAT_COOL, KEY_THERMOSTAT_HEAT, KEY_THERMOSTAT_COOL_AWAY, KEY_THERMOSTAT_HEAT_AWAY),
                KEY_PANEL_MAC + "=? AND " + KEY_NAME + "=? AND " + KEY_TAGID + "=?", arrayOf(panelMac, name, tag_id), null, null, null, null)
        var tagGroup : TagGroup? = null
        // A TagGroup is built only when exactly one row matches; no match or duplicate matches
        // (for example after addTag ran twice with the same keys) both give null.
        if (cursor.count == 1){
            cursor.moveToFirst()
            // Index 0 (id) is skipped, so the returned TagGroup does not carry the row id.
            val panelMac = cursor.getString(1)
            val name = cursor.getString(2)
            val tag_id = cursor.getString(3)
            val dimmer = cursor.getString(4)
            val hue_bright = cursor.getString(5)
            val hue_sat = cursor.getString(6)
            val hue_hue = cursor.getString(7)
            val hue_color = cursor.getString(8)
            val shutter = cursor.getString(9)
            val radiator = cursor.getString(10)
            val thermostat_mode = cursor.getString(11)
            val thermostat_cool = cursor.getString(12)
            val thermostat_heat = cursor.getString(13)
            val thermostat_cool_away = cursor.getString(14)
            val thermostat_heat_away = cursor.getString(15)

            // Arguments are passed by position, so this order must follow the TagGroup
            // constructor's parameter order.
            tagGroup = TagGroup(panelMac, name, tag_id, dimmer, hue_bright, hue_sat, hue_hue, hue_color, shutter, radiator, thermostat_mode, thermostat_cool, thermostat_heat, thermostat_cool_away, thermostat_heat_away)
        }
        cursor.close()
        return tagGroup
    }

    /**
     * Rows are matched on the tag's own panel MAC, name and tag id, so this method cannot change
     * those three values. It returns the number of rows changed: 0 when none match, and more than
     * 1 when duplicates exist.
     */
    fun updateTag(tag: TagGroup): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, tag.panelMac)
        values.put(KEY_NAME, tag.name)
        values.put(KEY_TAGID, tag.tag_id)
        values.put(KEY_DIMMER, tag.dimmer)
        values.put(KEY_HUE_BRIGHT, tag.hue_bright)
        values.put(KEY_HUE_SAT, tag.hue_sat)
        values.put(KEY_HUE_HUE, tag.hue_hue)
        values.put(KEY_HUE_COLOR, tag.hue_color)
        values.put(KEY_SHUTTER, tag.shutter)
        values.put(KEY_RADIATOR, tag.radiator)
        values.put(KEY_THERMOSTAT_MODE, tag.thermostat_mode)
        values.put(KEY_THERMOSTAT_COOL, tag.thermostat_cool)
        values.put(KEY_THERMOSTAT_HEAT, tag.thermostat_heat)
        values.put(KEY_THERMOSTAT_COOL_AWAY, tag.thermostat_cool_away)
        values.put(KEY_THERMOSTAT_HEAT_AWAY, tag.thermostat_heat_away)
        val i = db.update(TABLE_TAGS, values, KEY_PANEL_MAC + "=? AND " + KEY_NAME + " =? AND " + KEY_TAGID + "=?", arrayOf(tag.panelMac, tag.name, tag.tag_id))

        return i
    }

    fun deleteTag(panelMac: String, name: String, tag_id: String): Boolean {
        val db = this.readableDatabase

        // The query serves only to test whether any row matches before deleting.
        val cursor = db.query(TABLE_TAGS, arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_NAME, KEY_TAGID, KEY_DIMMER, KEY_HUE_BRIGHT, KEY_HUE_SAT, KEY_HUE_HUE, KEY_HUE_COLOR, KEY_SHUTTER, KEY_RADIATOR, KEY_THERMOSTAT_MODE, KEY_THERMOSTAT_COOL, KEY_THERMOSTAT_HEAT, KEY_THERMOSTAT_COOL_AWAY, KEY_THERMOSTAT_HEAT_AWAY),
                KEY_PANEL_MAC + "=? AND " + KEY_NAME + "=? AND " + KEY_TAGID + "=?", arrayOf(panelMac, name, tag_id), null, null, null, null)

        // moveToFirst is false on an empty cursor, so delete runs only when at least one row
        // matches; it then removes every matching row, duplicates included.
        if(cursor.moveToFirst()) {
            db.delete(TABLE_TAGS, KEY_PANEL_MAC + "=? AND " + KEY_NAME + "=? AND " + KEY_TAGID + "=?", arrayOf(panelMac, name, tag_id))
        }
        cursor.close()
        // Reports success whether or not a matching row existed
        return true
    }
}
