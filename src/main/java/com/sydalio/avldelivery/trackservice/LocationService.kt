/*
 * Runs as a started Android service that takes location fixes, filters them, stores the accepted
 * ones in a local database with cell, battery and movement data, and uploads pending rows to a
 * server as XML batches. Each fix from LocationHelper's listener is handled on the networkIO
 * executor: the filter in onStartCommand decides validity, saveDataToDB builds and inserts a row,
 * and startTime gates calls to sendData to one per 20 seconds. sendData loads rows with status
 * "N", validateMobileAsync keeps a once-a-day validity record, sendLocationThreadProcAync cuts the
 * rows into batches of 25, and saveLocationsAsync posts each batch and deletes the sent rows on an
 * "S" reply. The previous fix, speeds, timer and DAOs live in the companion object, so executor
 * threads and later service instances in the same process share them. onCreate creates dbUtil, and
 * the later database steps reach it through ?. calls, so without it they do nothing.
 */
package com.sydalio.avldelivery.trackservice

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.GnssStatus
import android.location.GpsSatellite
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.dao.DaoMaster
import com.sydalio.avldelivery.dao.GPSLocationDao
import com.sydalio.avldelivery.dao.ValidateMobileDao
import com.sydalio.avldelivery.model.GPSLocation
import com.sydalio.avldelivery.model.LocationTrack
import com.sydalio.avldelivery.model.ValidateMobile
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.Constants
import com.sydalio.avldelivery.utils.GPSConstants
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedUtilityFunctions
import com.sydalio.avldelivery.utils.SharedValues

import java.util.Date
import java.util.Locale
import java.util.Timer


import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocationService : Service() {

    /**
     * Used as the channel id, name and description of the foreground notification created in
     * onCreate.
     */
    private val NOTIFICATION_CHANNEL_ID = "tackview_notification_location"
    /**
     * Location.speed is in metres per second, so a speed at or below this value counts as standing
     * still in the fix filter.
     */
    private val minSpeed = 1.0f
    val handler = Handler(Looper.getMainLooper())

    companion object {
        var mLocation: Location? = null

        // Last fix accepted by the filter in onStartCommand. While it is null the stationary check
        // is skipped.
        var prevLocation: Location? = null

        // Time in milliseconds of prevLocation, taken from Location.time. It is written together
        // with prevLocation.
        var prevTime: Long? = null

        // True from onCreate until onDestroy.
        var isServiceStarted = false

        // These are reread from shared preferences on every saveDataToDB call. A row is inserted
        // only when trackerId, accOrg and accUsr are all non-null, and sendData only goes on to
        // validation and upload when trackerId is non-null.
        var trackerIdVerified: String? = null
        var trackerId: String? = null
        var accOrg: String? = null
        var accUsr: String? = null
        // Written in two places: the filter stores the raw fix speed, and saveDataToDB stores the
        // row speed after formatting and tripling. The filter compares whichever value was written
        // last with minSpeed.
        var prevSpeed = 0.0

        // Wall-clock time recorded once, when a zero-speed row is built while
        // SharedValues.isFirstStationary is true.
        var stationaryTimeStamp: Long = 0

        // Last reverse-geocoded address, or "NA" when geocoding gave none. Rows built without
        // geocoding reuse it.
        var prevLocAddress: String = ""

        // Wall-clock milliseconds of the last send trigger or successful upload. A value of 0
        // means nothing has been sent yet, so the first accepted fix sends at once.
        var startTime: Long = 0
        // Pending rows loaded by sendData and read by sendLocationThreadProcAync, which sets it
        // back to null when it finishes.
        var gpsLocations: MutableList<GPSLocation>? = null

        // Created once per process in onCreate. Its db handle is passed to every DAO call.
        var dbUtil: DaoMaster? = null
        var gpsDao: GPSLocationDao? = null
        // Set by validateMobileAsync. Upload only happens while it is true.
        var isMobileValid = false
        private var validMobDao: ValidateMobileDao? = null

        // Sticky ACTION_BATTERY_CHANGED intent fetched in saveDataToDB and read by
        // setCellInfoToCurrentLocation to work out the battery percentage.
        private var battery: Intent? = null
        private var batteryFilter: IntentFilter? = null
        // Cell data from the last setCellInfoToCurrentLocation call. It keeps its old value when
        // that call returns early or throws before assigning it.
        private var mLocationTrack: LocationTrack? = null
    }

    /**
     * Assigned by getSatelliteCount on Android N and newer.
     */
    private var mGnssStatusCallback: GnssStatus.Callback? = null
    /**
     * Holds the registered listener. A non-null locationListener marks updates as active, and
     * onDestroy removes it.
     */
    private var mLocationHelper: LocationHelper? = null

    override fun onCreate() {
        super.onCreate()
        isServiceStarted = true

        val cntxt = this
        // The notification has no title or text. It is shown only as the foreground notification
        // on Android O and newer.
        val builder =
                NotificationCompat.Builder(cntxt, NOTIFICATION_CHANNEL_ID).setOngoing(false)
                        .setColor(ContextCompat.getColor(applicationContext, R.color.colorPush))
                        .setSmallIcon(R.drawable.push_notification)
        // From Android O a notification needs an existing channel, so the channel is created
        // before startForeground. Below O the service is not promoted to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description = NOTIFICATION_CHANNEL_ID
            // Clearing the sound keeps the persistent notification silent.
            notificationChannel.setSound(null, null)
            notificationManager.createNotificationChannel(notificationChannel)
            startForeground(1, builder.build())

        }
        // Initialise the database helper
        if (dbUtil == null) {
            // Because dbUtil sits in the companion object, a service recreated in the same process
            // reuses this instance.
            dbUtil = DaoMaster(cntxt, null)
        }
        // This runs on every onCreate, including when dbUtil already existed.
        dbUtil!!.createAllTables()

    }

    /**
     * Binding is not supported, so the service is used only through startService. START_STICKY in
     * onStartCommand asks the system to restart it after it is killed.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // One listener a service: a later start keeps the one registered.
        if (mLocationHelper?.locationListener != null) return START_STICKY
        val timer = Timer()
        val cntxt = this
        mLocationHelper = LocationHelper()
        mLocationHelper!!.startListeningUserLocation(cntxt, object : MyLocationListener {
            override fun onLocationChanged(location: Location?) {
                // The fix is handled on the networkIO executor rather than on the listener's
                // thread. If getInstance or networkIO returns null, the ?. chain queues nothing
                // and the fix is dropped.
                location?.let { loc ->
                    AppExecutors.getInstance()?.networkIO()?.execute(Runnable {
                        try {

                            // This is set before filtering, so SharedValues.mCurrentLocation also
                            // receives fixes that are later rejected.
                            SharedValues.mCurrentLocation = location
                            val accuracy = location.accuracy
                            val speed = location.speed

                            val currentTime = location.time

                            var isValidLocation = true

                            // Stationary filter: when both the current and previous speeds are at
                            // most 1.0 m/s, the time since the last accepted fix decides the
                            // outcome. Example: prevTime 1,000,000 and a fix at 1,300,000 with
                            // speed 0.4 and prevSpeed 0.2 gives 300,000 < 600,000, so the fix is
                            // rejected. A fix at 1,700,000 gives 700,000, so it is kept but moved
                            // to the previous coordinates, because loc and location are the same
                            // object.
                            if (prevLocation != null) {
                                val diffTime = currentTime - prevTime!!
                                // Check consecutive speeds at or below minSpeed for 10 minutes
                                if (speed <= minSpeed && prevSpeed <= minSpeed && diffTime >= 600000) {
                                    // Set the location to previous valid location
                                    loc.latitude = prevLocation!!.latitude
                                    loc.longitude = prevLocation!!.longitude
                                } else if (speed <= minSpeed && prevSpeed <= minSpeed && diffTime < 600000) {
                                    // do not update location
                                    isValidLocation = false
                                }
                            }
                            // check accuracy
                            if (accuracy > 50) {
                                // Location.accuracy is a radius in metres. A fix whose radius is
                                // over 50 m is dropped even after passing the stationary test.
                                isValidLocation = false
                            }

                            if (isValidLocation) {
                                // Only accepted fixes move the stationary window. While standing
                                // still, fixes are rejected until 10 minutes have passed, then one
                                // is stored at the old position and the window starts again from
                                // it.
                                prevLocation = location
                                prevTime = location.time
                                prevSpeed = location.speed.toDouble()

                                // Save data in DB
                                AppExecutors.getInstance()?.networkIO()?.execute(Runnable {
                                    // The save is queued as a separate executor task instead of
                                    // running inline in this task.
                                    saveDataToDB(location)
                                })

                            } else {
                                val diffTime = currentTime - prevTime!!
                            }

                            // Send data to Server
                            if (startTime == 0L) {
                                // The first send waits for the first accepted fix. startTime is
                                // set before the task is queued, so fixes that follow within 20
                                // seconds do not queue another send.
                                if (isValidLocation) {
                                    startTime = System.currentTimeMillis()
                                    AppExecutors.getInstance()?.networkIO()?.execute(Runnable {
                                        // The network check runs inside the task. Without a
                                        // network the trigger is still used up, and the next
                                        // attempt waits a further 20 seconds.
                                        if (GeneralUtil.isNetworkAvailable(cntxt)) {
                                            sendData()
                                        }
                                    })
                                }
                            } else {
                                // After the first send, any fix, valid or not, triggers a send
                                // once 20000 ms have passed. Example: with startTime 100,000, a
                                // fix at 118,000 gives 18,000 and no send; a fix at 121,000 sends
                                // and sets startTime to 121,000. validateMobileAsync and
                                // saveLocationsAsync also reset startTime.
                                var sinceLastSend = System.currentTimeMillis() - startTime
                                if (sinceLastSend >= 20000) {
                                    startTime = System.currentTimeMillis()
                                    AppExecutors.getInstance()?.networkIO()?.execute(Runnable {
                                        if (GeneralUtil.isNetworkAvailable(cntxt)) {
                                            sendData()
                                        }
                                    })
                                }
                            }

                        } catch (ex: Exception) {
                            // Any failure while handling the fix is shown as a high-priority
                            // notification with the exception message. An exception without a
                            // message shows nothing.
                            ex.message?.let { showNotification(it) }
                        }

                    })
                }

            }

        })
        return START_STICKY
    }

    /**
     * Collects cell id, area code, operator codes and a signal level into mLocationTrack, and
     * works out GPSConstants.batteryLevel. Every exception is printed and swallowed.
     */
    private fun setCellInfoToCurrentLocation() {
        try {
            var cid = 0
            var lac = 0
            var mcc = 0
            var mnc = 0
            var signalStrength = 0

            val telephonyManager: TelephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Without the permission the method returns before touching mLocationTrack or the
            // battery level, so values from the previous call remain.
            if (!SharedUtilityFunctions.checkPermission(this))
                return
            val allCellInfo = telephonyManager?.getAllCellInfo()
            if (allCellInfo != null) {
                // Each matching entry overwrites the values, so the last GSM, CDMA or LTE entry in
                // the list supplies them. Cells of other types are skipped, and when none match,
                // the values stay 0.
                for (cellInfo in allCellInfo) {
                    if (cellInfo is CellInfoGsm) {
                        cid = cellInfo.getCellIdentity().getCid()
                        lac = cellInfo.getCellIdentity().getLac()
                        val strength = cellInfo.getCellSignalStrength().getDbm()
                        signalStrength = getSignalRange(strength)
                    } else if (cellInfo is CellInfoCdma) {
                        cid = cellInfo.getCellIdentity().getBasestationId()
                        lac = cellInfo.getCellIdentity().getNetworkId()
                        val strength = cellInfo.getCellSignalStrength().getDbm()
                        signalStrength = getSignalRange(strength)
                    } else if (cellInfo is CellInfoLte) {
                        cid = cellInfo.getCellIdentity().getCi()
                        lac = cellInfo.getCellIdentity().getTac()

                        val strength = cellInfo.getCellSignalStrength().getDbm()
                        // LTE dBm values use their own thresholds in getSignalRangeLte.
                        signalStrength = getSignalRangeLte(strength)
                    }
                }
            }
            // The first three characters of the operator string are parsed as mcc and the rest as
            // mnc. For example "12345" gives mcc 123 and mnc 45. An empty string skips parsing and
            // leaves both at 0.
            val networkOperator = telephonyManager.getNetworkOperator()
            if (networkOperator!!.length > 0) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3))
                mnc = Integer.parseInt(networkOperator.substring(3))
            }
            mLocationTrack = LocationTrack(cid, lac, mnc, mcc, signalStrength)

            // Percentage from the sticky battery intent, floored. Example: level 37 and scale 50
            // give floor(3700 / 50) = 74. When battery is null, the previous batteryLevel is kept.
            var level: Int? = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            var scale: Int? = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level != null) {
                if (scale != null) {
                    GPSConstants.batteryLevel = Math.floor((level * 100.0) / scale).toInt()
                }
            }

        } catch (exc: Exception) {
            println("SetCellInfoToCurrentLocation :Exception ::" + exc)

        }
    }

    /**
     * Builds a GPSLocation row from the fix together with cell, battery, distance, bearing, speed,
     * address and satellite data, then inserts it. Any exception is printed, and the row is lost.
     */
    public fun saveDataToDB(currentLoc: Location) {

        try {
            val settings = this.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
            // Preferences are read on every save, so a changed tracker or account applies from the
            // next fix.
            trackerIdVerified = settings.getString("trackid_verified", "")
            trackerId = settings.getString("trackerId", "")
            accOrg = settings.getString("accorg", "")
            accUsr = settings.getString("accusr", "")

            // registerReceiver with a null receiver only returns the current sticky battery
            // intent. This must run before setCellInfoToCurrentLocation, which reads battery.
            batteryFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            battery = registerReceiver(null, batteryFilter)

            val location = GPSLocation()
            var gpsDB = GPSLocationDao(this, null)
            location.UserId = "avlview"

            location.Lattitude = currentLoc.latitude.toString()
            location.Longitude = currentLoc.longitude.toString()
            location.Time = currentLoc.time
            location.Altitude = currentLoc.altitude
            location.Accuracy = currentLoc.accuracy.toString()
            // Status "N" is what sendData selects as pending upload.
            location.Source = "G"
            location.Status = "N"

            // If mLocationTrack is still null, the ?. calls produce null, and toString turns that
            // into the text "null" in the four cell fields.
            setCellInfoToCurrentLocation()
            location.Cid = mLocationTrack?.CellId.toString()
            location.Lac = mLocationTrack?.Lac.toString()
            location.Mcc = mLocationTrack?.Mcc.toString()
            location.Mnc = mLocationTrack?.Mnc.toString()

            location.BatteryLevel = GPSConstants.batteryLevel

            // Distance is whole metres from the previous saved fix, and time is in seconds, so
            // speed here is metres per second. Example: 120 m over 30 s gives 4.0.
            if (GPSConstants.lastLocation != null) {
                val oldLocation = GPSConstants.lastLocation
                oldLocation?.let {

                    location.Distance = it!!.distanceTo(currentLoc).toInt()
                    // A zero distance leaves Speed at the row's default value.
                    if (location.Distance != 0) {
                        val timeDiff = (currentLoc.time - it.getTime()) / 1000.0;
                        location.Speed = location.Distance / timeDiff.toDouble()
                    }
                    // bearingTo returns degrees from -180 to 180. Negative values are shifted into
                    // 0..360, so -90 becomes 270, and the result is then cut to whole degrees.
                    var bearing = it.bearingTo(currentLoc)
                    if (bearing < 0) {
                        bearing = 360 + bearing
                    }
                    location.Angle = bearing.toInt().toDouble()
                }
            }

            // A non-zero speed reported by the fix replaces the value computed from distance. It
            // is formatted with decFormatSingle and parsed back, which rounds it to that format's
            // precision.
            val hasSpeed: Boolean = currentLoc.hasSpeed()
            if (hasSpeed && currentLoc.speed != 0f) {
                val format: String = SharedValues.decFormatSingle.format(currentLoc.speed)
                location.Speed = format.toDouble()
            }

            // While SharedValues.inProgressCount is above 0 and the row speed is non-zero, the
            // speed is tripled and reformatted (4.0 becomes 12.0), and the fix is
            // reverse-geocoded. In every other case the row reuses prevLocAddress without a
            // geocoder call.
            if (SharedValues.inProgressCount > 0 && location.Speed != 0.0) {
                location.Speed = location.Speed * 3
                val format: String = SharedValues.decFormatSingle.format(location.Speed)
                location.Speed = format.toDouble()

                // The geocoder lookup blocks. It runs here on the executor thread, not on the main
                // thread.
                var gcd = Geocoder(this, Locale.getDefault())
                var addresses: List<Address?>? = try {
                    gcd.getFromLocation(currentLoc.latitude, currentLoc.longitude, 1)
                } catch (e: Exception) {
                    // No place name without the geocoder (e.g. offline); the point is still stored.
                    println(e)
                    null
                }
                // The first address line of the first result is used. With no result the row's
                // address is null, and prevLocAddress becomes "NA".
                location.Address = if (addresses != null && addresses.isNotEmpty() && addresses[0] != null) addresses!![0]!!.getAddressLine(0) else null
                val address = location.Address
                if (address != null) {
                    prevLocAddress = address
                } else {
                    prevLocAddress = "NA"
                }
                prevSpeed = location.Speed

            } else {
                location.Address = prevLocAddress
                // Only the first zero-speed row after isFirstStationary was set records
                // stationaryTimeStamp, because the flag is cleared at the same time.
                if (SharedValues.isFirstStationary == true) {
                    if (location.Speed == 0.0) {
                        stationaryTimeStamp = System.currentTimeMillis()
                        SharedValues.isFirstStationary = false
                    }
                }
            }

            // This is updated before the insert check, so the next fix's distance is measured from
            // here even if this row is not stored.
            GPSConstants.lastLocation = currentLoc

            val bundle = currentLoc.extras

            if (bundle != null) {
                // The satellite count comes from the fix's "satellites" extra. It is -1 when the
                // extras or the key are missing.
                location.Satellite = bundle.getInt("satellites", -1)
            } else {
                location.Satellite = -1
            }
            location.SignalLevel = mLocationTrack?.signalstrength
            location.VehicleId = trackerId
            location.AccOrg = accOrg
            location.AccUser = accUsr
            // Without all three identity values the row is not inserted.
            if (trackerId != null && accOrg != null && accUsr != null) {
                gpsDB.insertLocation(dbUtil?.db, location)
            }

        } catch (exc: Exception) {
            println(exc)
        }
    }

    /**
     * Counts satellites used in the current fix. On Android N and newer, a GnssStatus callback
     * registered on the main looper recounts them on every status change. Below N, the satellites
     * from getGpsStatus whose usedInFix is true are counted.
     */
    @SuppressLint("MissingPermission")
    fun getSatelliteCount(): Int {
        var count: Int = 0

        if (SharedUtilityFunctions.checkPermission(this)) {
            val mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mGnssStatusCallback = object : GnssStatus.Callback() {
                    override fun onSatelliteStatusChanged(status: GnssStatus) {
                        super.onSatelliteStatusChanged(status)
                        count = 0
                        var satelliteCount = status.satelliteCount
                        for (i in 0..satelliteCount - 1) {
                            if (status.usedInFix(i)) {
                                count = count + 1
                            }
                        }
                    }
                }
                Handler(Looper.getMainLooper()).post {
                    mGnssStatusCallback?.let {
                        mLocationManager.registerGnssStatusCallback(it, null)
                    }
                }

            } else {

                // Below N Satellite Count
                val gpsStatus = mLocationManager.getGpsStatus(null)
                val satellites: Iterable<GpsSatellite>? = gpsStatus?.satellites
                val iteratorGpsSatellite: Iterator<GpsSatellite>?
                iteratorGpsSatellite = satellites?.iterator()

                iteratorGpsSatellite?.let {
                    while (iteratorGpsSatellite.hasNext()) {
                        if (iteratorGpsSatellite.next().usedInFix()) {
                            count++
                        }

                    }
                }
            }
        }

        return count
    }

    /**
     * DAOs are created anew on each call. All rows with status "N" are loaded into gpsLocations,
     * and validation and upload go ahead only when trackerId is non-null. If dbUtil is null,
     * gpsLocations becomes null.
     */
    public fun sendData() {
        gpsDao = GPSLocationDao(this, null)
        validMobDao = ValidateMobileDao(this, null)
        gpsLocations = dbUtil?.let { gpsDao?.getLocationForUpdate(it.db, "N") }
        if (trackerId != null) {
            validateMobileAsync()
        }
    }

    /**
     * Keeps one validity check per calendar day. With no stored record, nothing is saved and
     * isMobileValid keeps its value. With a record from an earlier day, a new record dated today
     * with Valid 1 is saved. With a record from today, isMobileValid comes from its Valid field.
     */
    public fun validateMobileAsync() {
        var validMob: ValidateMobile? = ValidateMobile()
        try {
            validMob = dbUtil?.let { validMobDao?.getLatestMobileValidRecords(it.db) }

            var saveNew = false
            var checked = false

            if (validMob != null) {
                val checkDate = validMob.LastCheckedDate
                val currentDate: String = SharedValues.dateFomat_ymd.format(Date())
                if (checkDate != currentDate) {
                    checked = true
                    saveNew = true
                } else {
                    isMobileValid = validMob.Valid == 1
                }
            } else {
                checked = true
            }

            if (checked && validMob != null) {
                val currentDate: String = SharedValues.dateFomat_ymd.format(Date())
                validMob.LastCheckedDate = currentDate
                validMob.Valid = 1
                isMobileValid = true
                // saveNew is true whenever this block runs, so the save branch is the one taken.
                if (saveNew) {
                    dbUtil?.db?.let { db ->
                        validMobDao?.saveMobileValidState(db, validMob)
                    }
                } else {
                    dbUtil?.let {
                        validMobDao?.updateMobileValidStatus(it.db, validMob.Valid, validMob.LastCheckedDate)
                    }
                }
            }

            // When the mobile is valid and there are no pending rows, only the 20-second interval
            // restarts.
            if (isMobileValid) {
                if (gpsLocations != null) {
                    if (!gpsLocations.isNullOrEmpty()) {
                        sendLocationThreadProcAync()
                    } else {
                        startTime = System.currentTimeMillis()
                    }
                } else {
                    startTime = System.currentTimeMillis()
                }
            }

        } catch (exc: Exception) {
            println("validateMobileAsync " + exc.message)
        }
    }

    /**
     * Sends the pending rows in batches of up to 25. Example: 60 rows give totalItems 59, and
     * batches are posted after index 24, index 49 and index 59, the last with 10 rows. A failed
     * batch is printed, and the loop goes on with the next one.
     */
    public fun sendLocationThreadProcAync() {
        try {
            val locLimit = 25
            var sendLocs: MutableList<GPSLocation>? = ArrayList()

            var totalItems = gpsLocations!!.size - 1

            for (gps in 0 until gpsLocations!!.size) {

                sendLocs?.add(gpsLocations!!.get(gps))

                if (sendLocs!!.size == locLimit || gps == totalItems) {
                    try {
                        saveLocationsAsync(sendLocs)
                    } catch (exc: Exception) {
                        println(exc.message)
                    }
                    sendLocs = ArrayList()
                }
            }

            gpsLocations = null

        } catch (exc: Exception) {
            println(Date().toString() + " :SendLocationThreadProcAync Exception ::" + exc.message)
        }

    }

    /**
     * Turns the rows of one batch into a DXMLSET payload, posts it, and deletes the rows it sent
     * once the server replies "S".
     */
    public fun saveLocationsAsync(locList: MutableList<GPSLocation>) {
        var loc: GPSLocation = GPSLocation()
        var locXML: StringBuilder = StringBuilder()
        locXML.append("<DXMLSET>")
        var address = ""
        var locationSource = ""
        var sentList: MutableList<GPSLocation> = ArrayList()
        // Only rows whose date matches today's date string go into the XML. Rows from other days
        // are left out of the payload and stay in the database.
        for (i in 0 until locList.size) {
            val location = locList[i]

            var timeInMillis = location.Time
            // The time goes into the dt element as a GMT string. The row date is compared as text
            // with today's date from dateFomat_Slash, so both formats must match for a row to be
            // sent.
            var locationTime = timeInMillis?.let { GeneralUtil.fromEpochTimeFormattedGMT(it) }
            var locationDate = timeInMillis?.let { GeneralUtil.fromEpochTime_Date(it) }
            var curdate = SharedValues.dateFomat_Slash.format(Date())

            if (locationDate == curdate) {
                sentList.add(location)

                address = location.Address ?: "NA"
                locationSource = location.Source ?: ""

                val speed = location.Speed
                val oldSpeed = if (speed == 0.0) {
                    val locBefore = i - 1
                    if (locBefore >= 0) {
                        locList[locBefore].Speed
                    } else {
                        GPSConstants.lastLocation?.speed
                    }
                } else {
                    0.0f
                }

                // Values are concatenated as strings, so a null field appears as "null". Only the
                // address is HTML-escaped with TextUtils.htmlEncode; other values are inserted as
                // they are.
                locXML.append("<DXML>")
                locXML.append("<vid>" + location.VehicleId + "</vid>")
                locXML.append("<dt>" + locationTime + "</dt>")
                locXML.append("<lon>" + location.Longitude + "</lon>")
                locXML.append("<lat>" + location.Lattitude + "</lat>")
                locXML.append("<gsl>" + location.SignalLevel + "</gsl>")
                locXML.append("<epv>NA</epv>")
                locXML.append("<sp>" + location.Speed + "</sp>")
                locXML.append("<alt>" + location.Altitude + "</alt>")
                locXML.append("<ang>" + location.Angle + "</ang>")
                locXML.append("<src>" + locationSource + "</src>")
                locXML.append("<btl>" + location.BatteryLevel + "</btl>")
                locXML.append("<odo>" + location.Distance + "</odo>")
                locXML.append("<acy>" + location.Accuracy + "</acy>")
                locXML.append("<cid>" + location.Cid + "</cid>")
                locXML.append("<lac>" + location.Lac + "</lac>")
                locXML.append("<mcc>" + location.Mcc + "</mcc>")
                locXML.append("<mnc>" + location.Mnc + "</mnc>")
                locXML.append(" <aog>" + location.AccOrg + "</aog>")
                locXML.append("<acu>" + location.AccUser + "</acu>")
                locXML.append("<loc>" + TextUtils.htmlEncode(address) + "</loc>")
                locXML.append("<sat>" + location.Satellite + "</sat>")
                locXML.append("</DXML>")

            }

        }
        locXML.append("</DXMLSET>")
        println(Date().toString() + " Locations :" + locXML)

        try {
            var clientResponse = ""
            // When no row matches today's date, an empty DXMLSET is still posted.
            clientResponse = saveLocationsAsync(locXML.toString())
            // Only the reply "S" counts as success. Then the rows sent in the XML are deleted in the
            // background and the 20-second send interval restarts. Any other reply leaves them
            // with status "N" to be retried.
            if (clientResponse == "S") {
                println("*********-->Location Send Async Response is S ->Mark loc as P")
                // Deletion runs in a GlobalScope coroutine, so this method returns before the rows
                // are removed. It uses the gpsDao set by sendData.
                GlobalScope.launch {

                    for (loc in sentList) {
                        var gpsLoc = GPSLocation()
                        gpsLoc = loc
                        dbUtil?.db?.let { db ->
                            gpsDao?.delteLocationData(db, gpsLoc)
                        }
                    }
                }

                startTime = System.currentTimeMillis()

            }
        } catch (exc: Exception) {

        }

        return

    }

    /**
     * Posts the XML to Constants.GPSUrl and returns the server reply. It returns "E" when the call
     * throws, which the caller treats as failure.
     */
    fun saveLocationsAsync(locXML: String): String {
        var clientResponse = "E"
        var uri: Uri = Uri.parse(Constants.GPSUrl)
        try {
            clientResponse = APIService.onPostAPI(uri, locXML)
            return clientResponse
        } catch (exc: Exception) {
            exc.message
            println("Service get Exception :" + exc.message)
            return clientResponse
        }
    }

    /**
     * Posts a high-importance notification on its own channel, creating that channel on Android O
     * and newer. It uses id 1, the same id as the foreground notification from onCreate.
     */
    fun showNotification(msg: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "CHANNEL_ID"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Location Updates"
            val channelDescription = "Shows location updates when the user's location changes."
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.apply {
                description = channelDescription
            }
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("Location Changed")
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationId = 1
        notificationManager.notify(notificationId, builder.build())
    }


    override fun onDestroy() {
        super.onDestroy()

        // Companion values such as prevLocation, startTime and dbUtil are not reset, so a service
        // recreated in the same process carries on from them.
        isServiceStarted = false
        // Fixes must not reach this service once it has ended.
        mLocationHelper?.locationListener?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }

    }

    /**
     * Maps LTE dBm to a level: -90 or stronger gives 5, -91..-105 gives 4, -106..-110 gives 3,
     * -111..-119 gives 2, and -120 or weaker gives 1. Every integer falls into one branch, so -100
     * gives 4.
     */
    private fun getSignalRangeLte(signalstrength: Int): Int {

        var signalLevel = signalstrength;
        if (signalstrength >= -90) {
            signalLevel = 5;
        } else if (signalstrength in -105..-91) {
            signalLevel = 4;
        } else if (signalstrength in -110..-106) {
            signalLevel = 3;
        } else if (signalstrength in -119..-111) {
            signalLevel = 2;
        } else if (signalstrength <= -120) {
            signalLevel = 1;
        }
        return signalLevel;
    }

    /**
     * Maps GSM or CDMA dBm to a level: -70 or stronger gives 5, -71..-85 gives 4, -86..-100 gives
     * 3, -101..-109 gives 2, -110 gives 1, and weaker gives 0.
     */
    fun getSignalRange(signalstrength: Int): Int {
        // Every integer falls into one of the branches below, so the starting dBm value is never
        // returned unchanged.
        var signalLevel = signalstrength;
        if (signalstrength >= -70) {
            signalLevel = 5;
        } else if (signalstrength in -85..-71) {
            signalLevel = 4;
        } else if (signalstrength in -100..-86) {
            signalLevel = 3;
        } else if (signalstrength in -109..-101) {
            signalLevel = 2;
        } else if (signalstrength == -110) {
            signalLevel = 1;
        } else if (signalstrength < -110) {
            signalLevel = 0;
        }
        return signalLevel;
    }

}
