/*
 * Stores GPS fixes in the GPSLOCATION table of the shared gps-db file and reads them back by
 * status. insertLocation writes a row, getLocationForUpdate returns the rows with a given STATUS
 * oldest first, and updateLocationStatus or delteLocationData then changes or removes each row by
 * its _id. Every method that touches the table, except dropTable, works on a database handle
 * passed in by the caller. The companion's createTable builds the table for both DaoMaster and
 * onCreate. Errors are caught and printed everywhere except in delteLocationData, which lets them
 * reach the caller.
 */
package com.sydalio.avldelivery.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sydalio.avldelivery.model.GPSLocation

/**
 * This Dao class is used to do the database operations i.e Storage of Location information into the local Db.
 * */
class GPSLocationDao(context:Context, factory: SQLiteDatabase.CursorFactory?):
        SQLiteOpenHelper(context, DaoMaster.DATABASE_NAME,factory,DaoMaster.DATABASE_VERSION) {

    /**
     * These names are used both in the CREATE statement and in getColumnIndex lookups, so renaming
     * one changes new schemas and reads together. An existing file keeps its old column names,
     * because CREATE TABLE IF NOT EXISTS never alters a table that is already there.
     */
    companion object {
        public val TABLE_NAME = "GPSLOCATION"
        public val ID_COL = "_id"
        public val USER_ID = "USER_ID"
        public val LATITUDE = "LATITUDE"
        public val LONGITUDE = "LONGITUDE"
        public val STATUS = "STATUS"
        public val ALTITUDE = "ALTITUDE"
        public val SPEED = "SPEED"
        public val TIME = "TIME"
        public val ADDRESS = "ADDRESS"
        public val SOURCE = "SOURCE"
        public val BATTERYLEVEL = "BATTERYLEVEL"
        public val DISTANCE = "DISTANCE"
        public val ACCURACY = "ACCURACY"
        public val CID = "CID"
        public val LAC = "LAC"
        public val MCC = "MCC"
        public val MNC = "MNC"
        public val SATELLITE = "SATELLITE"
        public val GSL = "GSL"
        public val ANGLE = "ANGLE"
        public val VEHICLEID = "VEHICLEID"
        public val ACCORG = "ACCORG"
        public val ACCUSER = "ACCUSER"

        /**
         * Kept in the companion so that DaoMaster can build this table without creating a
         * GPSLocationDao.
         */
        fun createTable(db: SQLiteDatabase?) {
            try {
                // USER_ID, LATITUDE, LONGITUDE and STATUS are NOT NULL, so an insert that leaves
                // any of them out is rejected. The remaining columns accept nulls.
                val CREATE_GPSLOCAION_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                        " (" + ID_COL + "  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                        USER_ID + "  TEXT NOT NULL ," + LATITUDE + "  TEXT NOT NULL ," +
                        LONGITUDE + "  TEXT NOT NULL ," + STATUS + "  TEXT NOT NULL ," +
                        ALTITUDE + "  REAL," + SPEED + "  REAL," + TIME + "  INTEGER," +
                        ADDRESS + "  TEXT," + SOURCE + "  TEXT," + BATTERYLEVEL + "  INTEGER," +
                        DISTANCE + "  INTEGER," + ACCURACY +" TEXT," + CID +" TEXT,"+ LAC +" TEXT,"+ MCC +" TEXT,"+
                        MNC + " TEXT," + SATELLITE + " INTEGER," + GSL + " INTEGER,"+ ANGLE + " INTEGER,"+
                        VEHICLEID + " TEXT,"+ ACCORG + " TEXT,"+ ACCUSER + " TEXT)"
                db?.execSQL(CREATE_GPSLOCAION_TABLE)
            } catch (e: Exception) {
                // The error is only printed, so the caller carries on as if the table had been
                // created.
                println(e)
            }
        }

    }

    /**
     * This is filled only by the GPSLocationDao(contxt) method. The constructor's context goes to
     * SQLiteOpenHelper instead.
     */
    private var context: Context? = null


    /**
     * Creates Table for inserting records if table not present already.
     * */
    override fun onCreate(db: SQLiteDatabase?) {
        // This runs only when this helper is the first to open a new gps-db file. In that case
        // VALIDATE_MOB is not created, and DaoMaster.onCreate will not run later for the same
        // version, so DaoMaster.createAllTables has to add the missing table.
        createTable(db)
    }


    /**
     * Saves the application context.
     * */
    fun GPSLocationDao(contxt: Context) {
        // This is an ordinary method, not a constructor, so it has to be called explicitly after
        // construction.
        context = contxt
    }

    /**
     * This function is used to insert the Gps locations  into the local database.
     * @param db:Application local Db Object
     * @param loc:GPSLocation object which need to store.
     * */
    fun insertLocation(db: SQLiteDatabase?,loc:GPSLocation){
        try {
            val locValues = ContentValues()
            locValues.put(USER_ID,loc.UserId.toString())
            locValues.put(LATITUDE,loc.Lattitude.toString())
            locValues.put(LONGITUDE,loc.Longitude.toString())
            locValues.put(STATUS,loc.Status.toString())
            // Numeric values passed as text still land as numbers in the REAL and INTEGER columns
            // through SQLite type affinity. For example, a SPEED of "12.5" is stored as the REAL
            // 12.5.
            locValues.put(ALTITUDE,loc.Altitude)
            locValues.put(SPEED,loc.Speed.toString())
            locValues.put(TIME,loc.Time.toString())
            locValues.put(ADDRESS,loc.Address.toString())
            locValues.put(SOURCE,loc.Source.toString())
            locValues.put(BATTERYLEVEL,loc.BatteryLevel.toString())
            locValues.put(DISTANCE,loc.Distance.toString())
            locValues.put(CID,loc.Cid.toString())
            locValues.put(LAC,loc.Lac.toString())
            locValues.put(MCC,loc.Mcc.toString())
            locValues.put(MNC,loc.Mnc.toString())
            locValues.put(SATELLITE,loc.Satellite.toString())
            locValues.put(GSL,loc.SignalLevel.toString())
            locValues.put(ANGLE,loc.Angle.toString())
            locValues.put(ACCURACY,loc.Accuracy.toString())
            locValues.put(VEHICLEID,loc.VehicleId.toString())
            locValues.put(ACCORG,loc.AccOrg.toString())
            locValues.put(ACCUSER,loc.AccUser.toString())
            // The new row id, or -1 if the insert failed, is discarded. A null db makes the whole
            // call do nothing.
            db?.insert(TABLE_NAME,null,locValues)
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
    *  This function is used to get the  Gps locations  from  the local database which have the given status.
    * @param db:Application local Db Object
    * @param status:status of the rows to read
    * @return List of GPSLocation
    * */
    fun getLocationForUpdate(db:SQLiteDatabase,status:String):MutableList<GPSLocation>{
        // Each += builds a new list and reassigns it, so rows read before an exception are still
        // returned by the catch path.
        var locations: List<GPSLocation> = emptyList()
        try {
            // STATUS is not selected, so the returned objects keep the Status that GPSLocation()
            // starts with. ORDER BY _id ASC returns the rows in the order they were inserted.
            val query = "SELECT _id," + USER_ID + "," + LATITUDE + "," + LONGITUDE + "," + TIME +"," + ADDRESS + "," +
                    SOURCE + "," + ALTITUDE + "," + SPEED +","+
                    BATTERYLEVEL + "," + DISTANCE+","+ ACCURACY +","+ CID +","+ LAC +","+ MCC +
                    ","+ MNC + ","+ SATELLITE +","+ GSL +","+ ANGLE +","+VEHICLEID + ","+ ACCORG + ","+ ACCUSER+
                    " FROM "+ TABLE_NAME +" WHERE "+
                    STATUS +" = ? ORDER BY "+ ID_COL +" ASC " ;
            val cursor = db.rawQuery(query,arrayOf(status))
            // For an empty result this check fails and the method returns an empty list.
            if(cursor.count > 0 &&  cursor.moveToFirst()){
                do {
                    val loc = GPSLocation()
                    loc.Id = cursor.getLong(cursor.getColumnIndex(ID_COL))
                    loc.UserId = cursor.getString(cursor.getColumnIndex(USER_ID))
                    loc.Lattitude = cursor.getString(cursor.getColumnIndex(LATITUDE))
                    loc.Longitude = cursor.getString(cursor.getColumnIndex(LONGITUDE))
                    loc.Time = cursor.getLong(cursor.getColumnIndex(TIME))
                    loc.Address = cursor.getString(cursor.getColumnIndex(ADDRESS))
                    loc.Source = cursor.getString(cursor.getColumnIndex(SOURCE))
                    loc.Altitude = cursor.getDouble(cursor.getColumnIndex(ALTITUDE))
                    loc.Speed = cursor.getDouble(cursor.getColumnIndex(SPEED))
                    loc.BatteryLevel =cursor.getInt(cursor.getColumnIndex(BATTERYLEVEL))
                    loc.Distance = cursor.getInt(cursor.getColumnIndex(DISTANCE))
                    loc.Accuracy = cursor.getString(cursor.getColumnIndex(ACCURACY))
                    loc.Cid = cursor.getString(cursor.getColumnIndex(CID))
                    loc.Lac = cursor.getString(cursor.getColumnIndex(LAC))
                    loc.Mcc = cursor.getString(cursor.getColumnIndex(MCC))
                    loc.Mnc = cursor.getString(cursor.getColumnIndex(MNC))
                    loc.Satellite = cursor.getInt(cursor.getColumnIndex(SATELLITE))
                    loc.SignalLevel = cursor.getInt(cursor.getColumnIndex(GSL))
                    // ANGLE is an INTEGER column but is read as a double. An angle stored as
                    // "12.5" is kept as REAL 12.5 by INTEGER affinity, and getDouble returns 12.5.
                    loc.Angle = cursor.getDouble(cursor.getColumnIndex(ANGLE))
                    loc.VehicleId = cursor.getString(cursor.getColumnIndex(VEHICLEID))
                    loc.AccOrg = cursor.getString(cursor.getColumnIndex(ACCORG))
                    loc.AccUser = cursor.getString(cursor.getColumnIndex(ACCUSER))
                    locations += loc
                }while (cursor.moveToNext())
            }
            cursor.close()
        }catch (e: Exception) {
            println(e.message)
        }
        // Returns a fresh mutable copy, so callers can edit it without affecting anything here.
        return locations.toMutableList()
    }

    /**
     *  This function is used to set the stored status of the row to the status of the given location.
     * @param db:Application local Db Object
     *  @param loc:GPSLocation object
     *  @return int
     * */
    fun updateLocationStatus(db: SQLiteDatabase, loc:GPSLocation):Int{
        try {
            var status = "*******************"+loc.Status
            println(status)
            // The status is bound as a parameter, while the Id is concatenated into the SQL. The
            // statement matches at most one row by primary key, and an unknown Id changes nothing.
            db.execSQL("UPDATE "+ TABLE_NAME +" SET " + STATUS  +" = ? WHERE "
                    + ID_COL +"=" + loc.Id, arrayOf<Any?>(loc.Status.toString()))
        }catch (e: Exception) {
            println(e.message)
        }
        // Returns 0 whether or not the update succeeded.
        return 0
    }
    /**
     *  This function is used to drop the location table from the local database.
     * */
    fun dropTable(){
        // This opens the database through this helper's own writableDatabase. An exception such as
        // a missing table is ignored without being printed. After a drop, inserts fail until
        // createTable or DaoMaster.createAllTables recreates the table.
        try {
            val sql = "DROP TABLE " + TABLE_NAME
            this.writableDatabase?.execSQL(sql)
        } catch (e: Exception) {
        }
    }

    /**
     *  This function is used to delete the data record from the local database,
     * @param db:Application local Db Object.
     * @param loc:GPSLocation object to delete.
     * */
    fun delteLocationData(db: SQLiteDatabase, loc:GPSLocation){
        // This has no try block, so SQL errors reach the caller. An Id with no matching row
        // deletes nothing.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID_COL + " = " + loc.Id)
    }

    /**
     * This does nothing, so raising DATABASE_VERSION leaves existing tables unchanged. Schema
     * changes would not reach databases that are already installed.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }


}
