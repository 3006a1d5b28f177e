package com.sydalio.avldelivery.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sydalio.avldelivery.model.ValidateMobile

/**
 * This Dao class is used for Storing the Flag of Valid Activation or not for the mobile, with the date of the last check.
 * */
class ValidateMobileDao(context: Context, factory: SQLiteDatabase.CursorFactory?):
        SQLiteOpenHelper(context,DATABASE_NAME,factory, DATABASE_VERSION) {
    companion object {

        public val TABLE_NAME = "VALIDATE_MOB"
        /**
         * Must equal DaoMaster's values so this helper opens the same database file.
         */
        private val DATABASE_NAME = "gps-db"
        private val DATABASE_VERSION = 1
        public val ID_COL = "_id"
        public val VALID_COL = "Valid"
        public val LASTCHECKEDDATE_COL = "LastCheckedDate"

        /**
         * Errors are swallowed without output.
         */
        fun CreateTable(db: SQLiteDatabase?) {
            try {

                var CREATE_VALIDATEMOBILE_TABLE =  " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        VALID_COL + " INTEGER, " +
                        LASTCHECKEDDATE_COL + " TEXT )";
                db?.execSQL(CREATE_VALIDATEMOBILE_TABLE)
            } catch (e: Exception) {
            }
        }
    }

    /**
     *  Creates the Table.
     * @param db:Application local Db Object.
     * */
    override fun onCreate(db: SQLiteDatabase?) {
        try {
            CreateTable(db)
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * This function is used for deleting all the records.
     * */
    fun deleteOnStop(){
        try {
            this.writableDatabase?.execSQL("DELETE FROM " + TABLE_NAME )
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * This function is used for getting the ValidateMobile object from the database.
     * @param db Local database object
     * @return ValidateMobile
     * */
    fun getLatestMobileValidRecords(db: SQLiteDatabase): ValidateMobile {
        var vobj: ValidateMobile = ValidateMobile()
        try {
            var query = "SELECT ${ID_COL},${VALID_COL},${LASTCHECKEDDATE_COL}" +
                    " FROM ${TABLE_NAME} ORDER BY ${ID_COL} DESC"
            var cursor = db.rawQuery(query, null)
            if(cursor.moveToFirst()) {
                vobj.Id = cursor.getInt(cursor.getColumnIndex(ID_COL))
                vobj.Valid = cursor.getInt(cursor.getColumnIndex(VALID_COL))
                vobj.LastCheckedDate = cursor.getString(cursor.getColumnIndex(LASTCHECKEDDATE_COL))
            }
            cursor.close()
        }catch (e:Exception){
            println(e.message)
        }
       return vobj
    }

    /**
     * This function is used for  saving the ValidateMobile object into the database.
     * @return Int
     * @param db:Application local Db Object
     * @param mob,ValidateMobile object which need to save into the database.
     * */
    fun saveMobileValidState(db: SQLiteDatabase,mob: ValidateMobile):Int{
        try {
            val locValues = ContentValues()
              locValues.put(VALID_COL,mob.Valid)
              locValues.put(LASTCHECKEDDATE_COL,mob.LastCheckedDate)
            db.insert(TABLE_NAME,null,locValues)
        } catch (e: Exception) {

        }
        return 0
    }

    /**
     * This function is used for  updating the ValidateMobile records in the database.
     * @return none
     * @param db:Application local Db Object
     * @param valid, integer value of the valid flag.
     * @param lastCheckDate, String field, Date of the verification done.
     * */
    fun updateMobileValidStatus(db: SQLiteDatabase,valid:Int, lastCheckDate:String){

        try {
            // With no WHERE clause this rewrites every row, and on an empty table it changes
            // nothing. valid is an Int, so interpolating it keeps the SQL well formed; the date is
            // bound as a parameter.
            db.execSQL("UPDATE ${TABLE_NAME} SET ${VALID_COL} = ${valid}, ${LASTCHECKEDDATE_COL} = ?", arrayOf<Any?>(lastCheckDate))
        } catch (e: Exception) { }
    }

    override fun onUpgrade(db: SQLiteDatabase?, p1: Int, p2: Int) {
    }
}
