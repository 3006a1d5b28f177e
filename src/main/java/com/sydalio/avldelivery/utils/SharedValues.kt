/*
 * Holds process-wide session state in a companion object, so every screen reads and writes the
 * same token, location fixes, note and document lists and selection without holding an instance.
 * It also keeps shared date and number formatters and a typeface for reuse. clearData resets part
 * of the in-memory session and removes the stored token and live-tracking flag from their
 * preferences files. It also stops tracking through SharedUtilityFunctions.
 */
package com.sydalio.avldelivery.utils

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location

import com.sydalio.avldelivery.model.DeliveryAppInfo
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.DeliveryTaskDoc
import com.sydalio.avldelivery.model.DeliveryTaskNote
import com.sydalio.avldelivery.model.PhotoGal

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

class SharedValues {
    companion object {
        var pvtToken: String = ""
        var inProgressCount: Int = 0
        val dateDispalyFomat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        val timeDispalyFomat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val dateFomat_Hyphon = SimpleDateFormat("dd-MM-yyyy")
        val dateFomat_Slash = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dateTimeFomat = SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.getDefault())
        val dateFomat_ymd = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateDispalyFomatddmmmyyyy = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        /**
         * Optional digits drop trailing zeros, so 3.456 becomes "3.46" and 2.0 becomes "2".
         */
        val decFormat = DecimalFormat("#.##")
        /**
         * Keeps at most one decimal, so 3.456 becomes "3.5".
         */
        val decFormatSingle = DecimalFormat("#.#")
        var gblDeliveryPhotoGal: MutableList<PhotoGal> = arrayListOf()
        var optSelected: String = ""
        var delNotes: MutableList<DeliveryTaskNote> = arrayListOf()
        var delOrdrNotes: MutableList<DeliveryOrderNote> = arrayListOf()
        var listDocId: MutableList<DeliveryOrderDoc> = ArrayList()
        var listTaskDocId: MutableList<DeliveryTaskDoc> = ArrayList()
        var firstDoc: PhotoGal? = null
        val permissionSet = listOf<String>(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        var gCurrentLoc: Location? = null
        var lstCurrentLoc: MutableList<Location> = ArrayList()
        var isFirstStationary: Boolean = true
        var expired: String = ""
        var plan: String = ""
        var tabChange: Boolean = false
        var deliveryTaskDistance: MutableList<DeliveryTaskDistance> = ArrayList()
        var deliveryTaskTime: MutableList<DeliveryTaskDistance> = ArrayList()
        var mCurrentLocation: Location? = null
        var gPushKey: String = ""
        val tf = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        var vehInfo: DeliveryAppInfo? = null
        var isFirst: Boolean = true


        /**
         * Resets only the fields assigned below; the document lists, distance and time lists,
         * mCurrentLocation and the flags keep their values.
         */
        fun clearData(context: Context) {

            pvtToken = ""
            // Set to a newly constructed object rather than null, so code reading it after
            // clearData gets an empty instance.
            vehInfo = DeliveryAppInfo()
            // The lists are replaced with new instances rather than emptied, so any reference
            // taken earlier still sees the old contents.
            gblDeliveryPhotoGal = arrayListOf()
            // Starts from ConstantValues.NEW here, not from the empty string used at startup.
            optSelected = ConstantValues.NEW
            gPushKey = ""
            delNotes = arrayListOf()
            delOrdrNotes = arrayListOf()
            lstCurrentLoc = arrayListOf()
            gCurrentLoc = null


            val pref: SharedPreferences =
                context.getSharedPreferences(ConstantValues.PREF_PVTTOKEN, ConstantValues.PRIVATE_MODE);

            val editor: SharedPreferences.Editor = pref.edit();

            editor.remove("pvtToken");
            // apply schedules the removal in the background, and the following commit writes it
            // synchronously before the method continues.
            editor.apply();
            editor.commit();

            // Tracking stops after the token is gone and before the live flag is removed.
            SharedUtilityFunctions.stopTracking(context);

            val livePref: SharedPreferences =
                context.getSharedPreferences(ConstantValues.PREF_LIVE, ConstantValues.PRIVATE_MODE);

            val liveEditor: SharedPreferences.Editor = livePref.edit();

            liveEditor.remove("tracker_live");
            liveEditor.apply();
            liveEditor.commit();

        }
    }

}
