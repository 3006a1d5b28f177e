/*
 * Gathers static helpers for screen routing, location permission and provider checks, tracking
 * shutdown and Gson conversion of delivery task data, all reached through the companion object
 * without an instance. The permission helpers read the current grant state and, when it is
 * lacking, ask the hosting Activity for the SharedValues.permissionSet permissions, so they expect
 * an Activity as context. stopTracking is the teardown path: it clears stored preferences and the
 * in-memory location list, calls deleteMobileValidityRecords for the database, cancels the
 * scheduled job and stops LocationService. Most helpers catch exceptions themselves and return
 * false or nothing instead of throwing.
 */
package com.sydalio.avldelivery.utils

import android.Manifest
import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.dao.GPSLocationDao
import com.sydalio.avldelivery.dao.ValidateMobileDao
import com.sydalio.avldelivery.model.DeliveryTaskMap
import com.sydalio.avldelivery.model.DeliveryTaskNote
import com.sydalio.avldelivery.screens.LoginDeliveryToken
import com.sydalio.avldelivery.screens.NoInternetPage
import com.sydalio.avldelivery.trackservice.LocationService

/**
 * Holds no instance state; every member lives in the companion object.
 */
class SharedUtilityFunctions {

    companion object {

        /**
         * These lateinit fields start unassigned, and reading one before something assigns it
         * throws UninitializedPropertyAccessException.
         */
        lateinit var locationManager: LocationManager
        lateinit var fusedLocationClient: FusedLocationProviderClient
        lateinit var mCurrentLocation: Location
        /**
         * Bound to the main looper, so anything posted through it runs on the UI thread whichever
         * thread posts it.
         */
        val handler = Handler(Looper.getMainLooper())

        /**
         * Routes to NoInternetPage when GeneralUtil reports no network, otherwise to
         * LoginDeliveryToken, and closes the caller with a slide transition. The context must be
         * an Activity. In the offline branch the cast comes before startActivity, so a
         * non-Activity context starts nothing. In the online branch the login screen has already
         * started when the cast fails. Either way the empty catch hides the error.
         */
        fun startScreens(context: Context) {
            try {
                if (!GeneralUtil.isNetworkAvailable(context)) {
                    val noInternetIntent = Intent(context, NoInternetPage::class.java)
                    (context as Activity).finish()
                    context.startActivity(noInternetIntent)
                    context.overridePendingTransition(
                        R.anim.left_to_right,
                        R.anim.right_to_left
                    )
                } else {
                    context.startActivity(Intent(context, LoginDeliveryToken::class.java))
                    (context as Activity).finish()
                    context.overridePendingTransition(
                        R.anim.left_to_right,
                        R.anim.right_to_left
                    )
                }
            } catch (e: Exception) {
            }
        }


        /**
         * Walks the view tree depth first, setting isEnabled on every descendant but not on vg
         * itself. Example: a form holding a nested row with two buttons gets the row and both
         * buttons changed, while the form stays as it was. An exception is printed and stops the
         * walk midway, leaving earlier children already changed.
         */
        fun disableEnableControls(enable: Boolean, vg: ViewGroup) {
            try {
                for (i in 0 until vg.childCount) {
                    val child = vg.getChildAt(i)
                    child.isEnabled = enable
                    if (child is ViewGroup) {
                        disableEnableControls(enable, child)
                    }
                }
            } catch (e: Exception) {
                println(e.message)
            }
        }

        /**
         * Returns true only when the first two entries of SharedValues.permissionSet are granted
         * and, on API 29 and above, background location is granted as well.
         */
        fun checkRuntimeLocationPermissionBackground(context: Context): Boolean {
            var valid = false
            try {
                // Background location is asked for only from API 29 (Q), where it exists.
                var granted =
                    ContextCompat.checkSelfPermission(
                        context,
                        SharedValues.permissionSet[0]
                    ) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(
                                context,
                                SharedValues.permissionSet[1]
                            ) == PackageManager.PERMISSION_GRANTED

                // Example: on API 30 with both foreground permissions granted but background
                // denied, this opens LoginDeliveryToken with the ORIGIN extra and finishes the
                // caller. It then forces granted to false, so the request below still runs and the
                // method returns false.
                if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Background location is missing: go back to the token login screen

                    val intent = Intent(context,LoginDeliveryToken::class.java)
                    intent.putExtra("ORIGIN", ConstantValues.SPLASHWITHTOKEN)
                    context.startActivity(intent)
                    (context as Activity).finish()
                    context.overridePendingTransition(
                        R.anim.left_to_right,
                        R.anim.right_to_left
                    )
                    granted = false
                }
                if (!granted) {
                    // The request is asynchronous: the user's answer arrives later through the
                    // Activity's permission result callback, so this call returns false whatever
                    // the user chooses.
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        SharedValues.permissionSet.toTypedArray(),
                        0
                    )
                } else {
                    valid = granted
                }

            } catch (e: Exception) {
            }
            // Any exception, such as a non-Activity context failing the cast, leaves valid false.
            return valid
        }


        //Region Check Runtime Location Permission
        fun checkRuntimeLocationPermission(context: Context): Boolean {
            var valid = false
            try {
                // Same foreground check as the background variant, but with no API 29 background
                // step and no navigation. When it fails, the permissions are requested with
                // request code 0 and false is returned until a later call sees the grant.
                valid =
                    ContextCompat.checkSelfPermission(
                        context,
                        SharedValues.permissionSet[0]
                    ) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(
                                context,
                                SharedValues.permissionSet[1]
                            ) == PackageManager.PERMISSION_GRANTED


                if (!valid) {
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        SharedValues.permissionSet.toTypedArray(),
                        0
                    )
                }
            } catch (e: Exception) {
            }

            return valid
        }

        fun formatText(sourceString: String): Spanned {
            // API 24 and above take an explicit mode flag; legacy mode matches the behaviour of
            // the one-argument form used on older versions.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(sourceString, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(sourceString)
            }
        }


        //Region Check LocationService Enabled
        fun isLocationServicesEnabled(context: Context): Boolean {
            return try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Each provider is checked in its own try, so one throwing does not hide the
                // other. Example: GPS off and network on still yields true.
                val isGpsEnabled = try {
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (e: Exception) {
                    false
                }

                val isNetworkEnabled = try {
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (e: Exception) {
                    false
                }

                isGpsEnabled || isNetworkEnabled
            } catch (e: Exception) {
                false
            }
        }
        //End Region Check LocationService Enabled

        //region Destroy Current Location
        fun stopTracking(context: Context) {
            try {
                val sharedPreferences: SharedPreferences = context
                    .getSharedPreferences(
                        ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE
                    )
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already miss these keys.
                sharedPreferences.edit().apply {
                    remove("userinfo")
                    remove("username")
                    remove("trackid_verified")
                    remove("disconnectmsg")
                    remove("filter")
                    remove("curr_lat")
                    remove("curr_lon")
                    remove("updateCheckdate")
                    apply()
                }
                val locIntentData =
                    sharedPreferences.getString("LOC_INTENT", "")
                if (!locIntentData.isNullOrEmpty()) {
                    Intent.getIntentOld(locIntentData)
                }
                //clear stored location data
                val sharedPreferencesUser: SharedPreferences = context
                    .getSharedPreferences(
                        ConstantValues.PREF_USER_CURR_LOC, Context.MODE_PRIVATE
                    )
                sharedPreferencesUser.edit().apply {
                    remove("LocDetails")
                    apply()
                }
                // Clears the in-memory list as well as the stored LocDetails, so neither copy of
                // the current location survives.
                SharedValues.lstCurrentLoc.clear()

                // deleteMobileValidityRecords catches its own errors, so a database failure does
                // not stop the job cancel and service stop below.
                deleteMobileValidityRecords(context)
                // The job cancel has its own try, so a failure here still lets LocationService be
                // stopped.
                try {
                    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                    jobScheduler.cancel(5648)
                } catch (ex: Exception) {
                    println("stopTracking2: PersonInMap : ${ex.message}")
                }
                val intent = Intent(context, LocationService::class.java)
                context.stopService(intent)
            } catch (e: Exception) {
                // An exception before the inner try, such as from the preference calls, skips
                // every later step, including stopping the service.
                println("stopTracking: PersonInMap : ${e.message}")
            }
        }
        //End Region

        //Region Clear DB && stop TrackValidate
        fun deleteMobileValidityRecords(context: Context) {
            try {
                // Clears validation data through deleteOnStop, then drops the GPS location table;
                // an exception in the first step skips the second.
                val validateMobileDao = ValidateMobileDao(context, null)
                validateMobileDao.deleteOnStop()
                val gpsLocationDao = GPSLocationDao(context, null)
                gpsLocationDao.dropTable()
            } catch (ex: Exception) {
                println("deleteMobileValidityRecords: PersonInMap : ${ex.message}")
            }
        }
        //End Region

        fun checkPermission(context: Context): Boolean {
            val fineLocationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val coarseLocationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val backgroundLocationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // Needs foreground (fine or coarse) plus background. Example: coarse and background
            // granted gives true, while fine alone gives false. Unlike the runtime variants,
            // nothing is requested here.
            val locationPermission = (fineLocationPermission || coarseLocationPermission)
                    && backgroundLocationPermission

            return locationPermission
        }

        fun checkPermissionFineLoc(context: Context): Boolean {
            val fineLocationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val coarseLocationPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED


            // Coarse alone is enough to return true, whatever the method name says, and background
            // location is not checked.
            val locationPermission = (fineLocationPermission || coarseLocationPermission)

            return locationPermission
        }

        fun convertToDeliveryTaskMap(body: HashMap<String, Any>): DeliveryTaskMap {
            val gson = Gson()
            // Round-trips through JSON so that map keys matching DeliveryTaskMap field names fill
            // those fields. Gson ignores keys that have no matching field and leaves unmatched
            // fields unset.
            val jsonBody = gson.toJson(body)
            return gson.fromJson(jsonBody, DeliveryTaskMap::class.java)
        }

        fun convertToDeliveryTaskNotes(notes: Any): List<DeliveryTaskNote> {
            val gson = Gson()
            // notes is serialized as an ArrayList and read back through a TypeToken. The List
            // element type is erased at runtime, so without the token Gson would produce plain
            // maps instead of DeliveryTaskNote objects.
            val json = gson.toJson(notes,ArrayList::class.java)
            val type = object : TypeToken<List<DeliveryTaskNote>>() {}.type
            return gson.fromJson(json, type)
        }

    }
}
