/*
 * Keeps bindings between a panel, a user and a device in one SQLite table, and adds, finds,
 * updates and deletes them by different key combinations. Every query asks for the same seven
 * columns in a fixed order and reads them back by position into BRPDBindData, skipping the id
 * column. addBind first clears any row with the same panel MAC and device MAC, so that pair stays
 * unique when rows go in through it. The single-row getters return null unless exactly one row
 * matches.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class BRPDDatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        val DATABASE_NAME = "brpd_db"
        /**
         * Raising this number makes onUpgrade drop the bind table, so every stored binding is lost
         * on upgrade.
         */
        val DATABASE_VERSION = 2

        // Bind table name
        val TABLE_BINDS = "brpd_binding"

        // Bind table column names
        val KEY_ID = "id"
        /**
         * These names are shared by the CREATE statement, the query column lists and the
         * ContentValues keys, so renaming one changes the schema, which existing installs only
         * pick up through onUpgrade.
         */
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_USER_ID = "user_id"
        val KEY_MAC = "mac"
        val KEY_NAME = "name"
        val KEY_DEVICE_ID = "device_id"
        val KEY_LOW_BATTERY = "low_battery"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // SQLite assigns the INTEGER PRIMARY KEY id on insert; no other column is unique, so
        // addBind's delete-before-insert is the only guard against duplicate device rows.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_BINDS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PANEL_MAC + " TEXT," + KEY_USER_ID + " TEXT,"
                + KEY_MAC + " TEXT," + KEY_NAME + " TEXT," + KEY_DEVICE_ID + " TEXT," + KEY_LOW_BATTERY + " INTEGER" + ")")
    }

    /**
     * On upgrade the old table and all its rows are discarded and recreated empty rather than
     * migrated.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_BINDS)
        onCreate(sqLiteDatabase)
    }

    fun addBind(bind_data: BRPDBindData) {
        // Removes rows for this panel and device MAC under any user first: device X bound to user
        // 1 on panel A is dropped when addBind binds X to user 2 on panel A.
        deleteAllBindByMac(bind_data.panelMac, bind_data.mac)
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_PANEL_MAC, bind_data.panelMac)
        values.put(KEY_USER_ID, bind_data.user_id)
        values.put(KEY_MAC, bind_data.mac)
        values.put(KEY_NAME, bind_data.name)
        values.put(KEY_DEVICE_ID, bind_data.device_id)
        values.put(KEY_LOW_BATTERY, bind_data.lowB)

        // Inserting Row
        db.insert(TABLE_BINDS, null, values)
        // After this close, the next getWritableDatabase or getReadableDatabase call opens the
        // connection again.
        db.close() // Closing database connection
    }

    /**
     * Returns every bind of one user on one panel in whatever order SQLite yields them, as there
     * is no ORDER BY; the list is empty when nothing matches.
     */
    fun getBindDatas(panelMac: String, user_id: String) : ArrayList<BRPDBindData> {
        val binds : ArrayList<BRPDBindData> = ArrayList()
        val db = this.readableDatabase

        // The order of this array sets the cursor indices read below: index 0 is id and is
        // skipped, and 1 to 6 feed the constructor's arguments in order.
        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=?"
        val whereArgs = arrayOf(panelMac, user_id)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        // Checked before moveToFirst so the do-while never reads from an empty cursor.
        if(cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val id_panelMac = cursor.getString(1)
                val id_user_id = cursor.getString(2)
                val id_mac = cursor.getString(3)
                val id_name = cursor.getString(4)
                val id_device_id = cursor.getString(5)
                val id_lowBattery = cursor.getInt(6)

                val bind =  BRPDBindData(id_panelMac, id_user_id, id_mac, id_name, id_device_id, id_lowBattery)
                binds.add(bind)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return binds
    }

    fun getBindByMac(panelMac: String, user_id: String, mac: String) : BRPDBindData? {
        val db = this.readableDatabase
        var bind : BRPDBindData? = null

        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_MAC + "=?"
        val whereArgs = arrayOf(panelMac, user_id, mac)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        // Needs exactly one match; zero rows and several matching rows both give null.
        if(cursor.count === 1) {
            cursor.moveToFirst()

            val id_panelMac = cursor.getString(1)
            val id_user_id = cursor.getString(2)
            val id_mac = cursor.getString(3)
            val id_name = cursor.getString(4)
            val id_device_id = cursor.getString(5)
            val id_lowBattery = cursor.getInt(6)

            bind =  BRPDBindData(id_panelMac, id_user_id, id_mac, id_name, id_device_id, id_lowBattery)
        }
        cursor.close()
        return bind
    }

    /**
     * Matches on panel and user only, so a user with two or more bound devices gets null here,
     * while getBindDatas returns them all.
     */
    fun getBindByUserID(panelMac: String, user_id: String) : BRPDBindData? {
        val db = this.readableDatabase
        var bind : BRPDBindData? = null

        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=?"
        val whereArgs = arrayOf(panelMac, user_id)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        if(cursor.count === 1) {
            cursor.moveToFirst()

            val id_panelMac = cursor.getString(1)
            val id_user_id = cursor.getString(2)
            val id_mac = cursor.getString(3)
            val id_name = cursor.getString(4)
            val id_device_id = cursor.getString(5)
            val id_lowBattery = cursor.getInt(6)

            bind =  BRPDBindData(id_panelMac, id_user_id, id_mac, id_name, id_device_id, id_lowBattery)
        }
        cursor.close()
        return bind
    }

    /**
     * False both when nothing matches and when several rows share this panel, user and device id,
     * because getBindByDeviceID only returns a bind for exactly one row.
     */
    fun isBindwithDeviceID(panelMac: String, user_id: String, device_id: String) : Boolean {
        val binddata = getBindByDeviceID(panelMac, user_id, device_id)
        return binddata != null
    }

    fun getBindByDeviceID(panelMac: String, user_id: String, device_id: String) : BRPDBindData? {
        val db = this.readableDatabase
        var bind : BRPDBindData? = null

        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_DEVICE_ID + "=?"
        val whereArgs = arrayOf(panelMac, user_id, device_id)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        if(cursor.count === 1) {
            cursor.moveToFirst()

            val id_panelMac = cursor.getString(1)
            val id_user_id = cursor.getString(2)
            val id_mac = cursor.getString(3)
            val id_name = cursor.getString(4)
            val id_device_id = cursor.getString(5)
            val id_lowBattery = cursor.getInt(6)

            bind =  BRPDBindData(id_panelMac, id_user_id, id_mac, id_name, id_device_id, id_lowBattery)
        }
        cursor.close()
        return bind
    }

    /**
     * Ignores the user, so it finds a device's bind on a panel whichever user holds it; for rows
     * added through addBind there is at most one such row.
     */
    fun getBindByDeviceMac(panelMac: String, device_mac: String) : BRPDBindData? {
        val db = this.readableDatabase
        var bind : BRPDBindData? = null

        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_MAC + "=?"
        val whereArgs = arrayOf(panelMac, device_mac)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        if(cursor.count === 1) {
            cursor.moveToFirst()

            val id_panelMac = cursor.getString(1)
            val id_user_id = cursor.getString(2)
            val id_mac = cursor.getString(3)
            val id_name = cursor.getString(4)
            val id_device_id = cursor.getString(5)
            val id_lowBattery = cursor.getInt(6)

            bind =  BRPDBindData(id_panelMac, id_user_id, id_mac, id_name, id_device_id, id_lowBattery)
        }
        cursor.close()
        return bind
    }

    /**
     * Finds the row by panel MAC, user id and device MAC taken from bind_data itself, so those
     * three cannot be changed this way; only name, device id and low battery take new values.
     * Returns the number of rows updated, which is 0 when no row matches.
     */
    fun updateBind(bind_data: BRPDBindData) : Int {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_PANEL_MAC, bind_data.panelMac)
        values.put(KEY_USER_ID, bind_data.user_id)
        values.put(KEY_MAC, bind_data.mac)
        values.put(KEY_NAME, bind_data.name)
        values.put(KEY_DEVICE_ID, bind_data.device_id)
        values.put(KEY_LOW_BATTERY, bind_data.lowB)

        //Update bind
        return db.update(TABLE_BINDS, values, KEY_PANEL_MAC + "=? AND " + KEY_USER_ID +" = ? AND " + KEY_MAC + " = ?", arrayOf(bind_data.panelMac, bind_data.user_id, bind_data.mac))
    }

    /**
     * The query only decides whether delete runs; the method returns true whether or not a row
     * existed.
     */
    fun deleteBind(panelMac: String, user_id: String, mac: String) : Boolean {
        val db = this.readableDatabase

        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_MAC + "=?"
        val whereArgs = arrayOf(panelMac, user_id, mac)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        if(cursor.moveToFirst()) {
            //Delete the matching binds
            db.delete(TABLE_BINDS, whereClause, whereArgs)
        }
        cursor.close()
        return true
    }

    /**
     * Unbinds the device MAC from the panel for all users at once; addBind calls this before each
     * insert.
     */
    fun deleteAllBindByMac(panelMac: String, mac: String) : Boolean {
        val db = this.readableDatabase

        val columns = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_USER_ID, KEY_MAC, KEY_NAME, KEY_DEVICE_ID, KEY_LOW_BATTERY)
        val whereClause = KEY_PANEL_MAC + "=? AND " + KEY_MAC + "=?"
        val whereArgs = arrayOf(panelMac, mac)
        val cursor = db.query(TABLE_BINDS, columns, whereClause, whereArgs, null, null, null, null)
        if(cursor.moveToFirst()) {
            //Delete every bind with this MAC on the panel
            db.delete(TABLE_BINDS, whereClause, whereArgs)
        }
        cursor.close()
        return true
    }
}
