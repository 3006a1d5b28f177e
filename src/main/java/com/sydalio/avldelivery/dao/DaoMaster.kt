/*
 * Opens the shared gps-db SQLite file and builds its VALIDATE_MOB and GPSLOCATION tables, both on
 * first creation and on demand through createAllTables.
 */
package com.sydalio.avldelivery.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DaoMaster(private val context: Context, factory: SQLiteDatabase.CursorFactory?) :
        SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {
    @Volatile
    var dbUtil: DaoMaster? = null

    companion object {
        val DATABASE_NAME = "gps-db"
        val DATABASE_VERSION = 1
    }

    val db = writableDatabase

    // Uses the passed database: the db property is not yet set while the constructor opens it.
    override fun onCreate(db: SQLiteDatabase) {
        ValidateMobileDao.CreateTable(db)
        GPSLocationDao.createTable(db)
    }

    /**
     * Both create statements use IF NOT EXISTS, so calling this on an existing database leaves its
     * tables and rows untouched and only adds a missing table.
     */
    fun createAllTables() {
            ValidateMobileDao.CreateTable(db)
            GPSLocationDao.createTable(db)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }


}
