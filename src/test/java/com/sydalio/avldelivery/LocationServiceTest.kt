/*
 * Runs LocationService under Robolectric, while the stub server collects the GPS points it
 * uploads. setUp stores the tracker preferences that sign-in leaves, posts a sticky battery
 * broadcast, clears the service's static state, and then creates the service and starts it twice.
 * fix() hands over one simulated fix, drains the main looper and then waits on three no-op tasks
 * on the networkIO executor, so the fix's background work has been reached. Tests choose whether a
 * fix uploads through startTime: a current value stores the fix only, while 1 lets the fix send
 * every pending row. Rows are read back straight from the service's database through the DAOs.
 */
package com.sydalio.avldelivery

import android.Manifest
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.sydalio.avldelivery.dao.GPSLocationDao
import com.sydalio.avldelivery.dao.ValidateMobileDao
import com.sydalio.avldelivery.model.GPSLocation
import com.sydalio.avldelivery.model.ValidateMobile
import com.sydalio.avldelivery.trackservice.AppExecutors
import com.sydalio.avldelivery.trackservice.LocationService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.Constants
import com.sydalio.avldelivery.utils.GPSConstants
import com.sydalio.avldelivery.utils.SharedValues
import java.io.IOException
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    /**
     * The stub receives the saveLocations posts, and gpsPoints() lists every point accepted so
     * far.
     */
    @get:Rule val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<LocationService>
    private lateinit var service: LocationService
    /**
     * Fix times are counted from here: a fix at minutes = 11 is stamped t0 + 660000 ms.
     */
    private val t0 = System.currentTimeMillis()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // What sign-in stores for the tracker (vehicle 3101 of the stub)
        app.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE).edit()
            .putString("trackerId", "3101").putString("accorg", "org-120").putString("accusr", "usr-5501")
            .putString("trackid_verified", "Y").putString("userinfo", "1").commit()
        // Level 37 of a scale of 50 is stored as 74 percent in the rows.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50))
        // These are statics, so without this reset a previous test's database helper, last fix or
        // speed would shape this test's first fix.
        LocationService.dbUtil = null
        LocationService.prevLocation = null
        LocationService.prevTime = null
        LocationService.prevSpeed = 0.0
        LocationService.startTime = 0
        GPSConstants.lastLocation = null
        SharedValues.inProgressCount = 0
        controller = Robolectric.buildService(LocationService::class.java, Intent(app, LocationService::class.java))
        //started again on each pass of the Launcher
        service = controller.create().startCommand(0, 1).startCommand(0, 2).get()
    }

    /** Hands the service a GPS fix as the system would, minutes after t0, and waits for its work. */
    private fun fix(lat: Double, lon: Double, speed: Float, accuracy: Float = 10f, minutes: Int = 0, alt: Double = 0.0) {
        // Moves the clock 6 s forward before each fix, so each one is stamped with a later elapsed
        // time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.speed = speed; this.accuracy = accuracy; altitude = alt
            time = t0 + minutes * 60000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(service.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(loc)
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) {
            val latch = CountDownLatch(1)
            // Each no-op runs only once the executor reaches it; the latch waits up to 30 s each
            // time.
            AppExecutors.getInstance()!!.networkIO()!!.execute { latch.countDown() }
            latch.await(30, TimeUnit.SECONDS)
        }
    }

    /**
     * The rows still waiting for upload, those with status "N".
     */
    private fun pending(): List<GPSLocation> = GPSLocationDao(app, null).getLocationForUpdate(LocationService.dbUtil!!.db, "N")

    /**
     * Gives 0 when the query fails, as it does once the tables are gone.
     */
    private fun count(table: String) =
        try { DatabaseUtils.queryNumEntries(LocationService.dbUtil!!.db, table) } catch (e: Exception) { 0L }

    private fun today() = SharedValues.dateFomat_ymd.format(Date())

    @Test
    fun trackingStoresFixesWithBatteryCellAndBearingAndUploadsThem() {
        // The service runs in the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Both of the service's tables exist as soon as it has been created.
        assertEquals(2L, DatabaseUtils.queryNumEntries(LocationService.dbUtil!!.db, "sqlite_master", "name IN ('GPSLOCATION','VALIDATE_MOB')"))
        val tm = service.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The row splits this operator code into MCC "232" and MNC "1".
        shadowOf(tm).setNetworkOperator("23201")
        shadowOf(tm).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder()
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4711).setTac(88).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()))

        LocationService.startTime = System.currentTimeMillis() // 20 s not yet over: stored only
        fix(48.2082, 16.3738, 8f)
        val row = pending().single()
        // Battery 74 from 37/50; cell id 4711 and tracking area 88 fill Cid and Lac, and RSRP −95
        // gives signal level 4.
        assertEquals(listOf("48.2082", "16.3738", "74", "4711", "88", "232", "1", "4", "3101"), listOf(row.Lattitude,
            row.Longitude, "${row.BatteryLevel}", row.Cid, row.Lac, row.Mcc, row.Mnc, "${row.SignalLevel}", row.VehicleId))

        LocationService.startTime = 1 // 20 s over: the next fix sends every pending row
        fix(48.2082, 16.3638, 8f, minutes = 1) // due west: bearing -90 is kept as 270
        // Two points: the row stored by the first fix plus this fix.
        val points = stub.server.gpsPoints()
        assertEquals(2, points.size)
        assertEquals(listOf("3101", "16.3638", "270.0", "74", "org-120", "usr-5501"),
            points[1].let { listOf(it["vid"], it["lon"], it["ang"], it["btl"], it["aog"], it["acu"]) })
        // Rows are deleted only after the server's reply, which comes asynchronously.
        waitFor("rows deleted after S") { count("GPSLOCATION") == 0L }
        // The phone check done for the upload is kept in its table.
        assertEquals(1L, count("VALIDATE_MOB"))
    }

    @Test
    fun inaccurateFixesAreDroppedAndSlowOnesWaitTenMinutesAtTheLastPosition() {
        LocationService.startTime = System.currentTimeMillis()
        fix(48.20, 16.37, 0.5f)                      // first slow fix: stored
        fix(48.21, 16.38, 0.5f, minutes = 5)         // slow again under 10 minutes: dropped
        fix(48.22, 16.39, 9f, accuracy = 60f, minutes = 6) // over 50 m: dropped
        fix(48.23, 16.40, 0.5f, minutes = 11)        // slow for 10 minutes: stored at the last position
        fix(48.24, 16.41, 9f, minutes = 12)          // moving: stored where it is
        // Three rows: the first slow fix, the one at 11 minutes stored at the last position (so it
        // reads 48.2 again), and the moving fix.
        assertEquals(listOf("48.2", "48.2", "48.24"), pending().map { it.Lattitude })
        // The 11-minute row also takes the longitude of the last position, not its own 16.40.
        assertEquals("16.37", pending()[1].Longitude)
    }

    @Test
    fun rowsGoInBatchesOf25AndStayWhileTheServerIsDownOrRefuses() {
        val dao = GPSLocationDao(app, null)
        // 60 rows, the 30th for a vehicle the stub does not know.
        for (i in 1..60) dao.insertLocation(LocationService.dbUtil!!.db, GPSLocation().apply {
            UserId = "avlview"; Lattitude = "48.2"; Longitude = "16.3"; Status = "N"; Time = t0
            VehicleId = if (i == 30) "9999" else "3101" // an unknown vehicle: its batch is refused
        })
        // Nothing listens on port 1, so this send fails.
        Constants.GPSUrl = "http://127.0.0.1:1/gpsService/saveLocations" // nothing listens there
        LocationService.startTime = 1
        fix(48.2082, 16.3738, 8f)
        // All 60 rows plus the new fix stay pending after the failed send.
        assertEquals(61, pending().size)

        Constants.GPSUrl = ConstantValues.BASE_URL + "gpsService/saveLocations"
        LocationService.startTime = 1
        // The 62 rows now go in batches 1–25, 26–50 and 51–62.
        fix(48.2082, 16.3838, 8f, minutes = 1)
        waitFor("accepted batches deleted") { count("GPSLOCATION") == 25L }
        // 1-25 and 51-62 accepted; the batch 26-50 holding the unknown vehicle stays for a later send
        assertEquals(25 + 12, stub.server.gpsPoints().size)
        // Only the refused batch, ids 26 to 50, is left pending.
        assertEquals((26L..50L).toList(), pending().map { it.Id })
    }

    @Test
    fun phoneIsCheckedOnceADay() {
        val db = LocationService.dbUtil!!.db
        val validDao = ValidateMobileDao(app, null)
        // A check stored today that found the phone not valid.
        validDao.saveMobileValidState(db, ValidateMobile().apply { Valid = 0; LastCheckedDate = today() })
        LocationService.startTime = 1
        fix(48.2082, 16.3738, 8f)
        assertEquals(0, stub.server.gpsPoints().size) // checked today, not valid: nothing sent
        assertEquals(1L, count("VALIDATE_MOB"))

        // Moving the last check to an earlier day forces a new check at the next upload.
        validDao.updateMobileValidStatus(db, 0, "2000-01-01")
        LocationService.startTime = 1
        fix(48.2082, 16.3838, 8f, minutes = 1)
        assertEquals(2, stub.server.gpsPoints().size) // checked on an earlier day: checked again, sent
        // The new check is stored under today's date, found valid.
        assertEquals(listOf(today(), 1), validDao.getLatestMobileValidRecords(db).let { listOf(it.LastCheckedDate, it.Valid) })
    }

    @Test
    fun stoppingTrackingStopsTheServiceAndClearsItsTablesAndPreferences() {
        fix(48.2082, 16.3738, 8f) // sent at once: the phone check is stored
        waitFor("first fix sent and deleted") { count("GPSLOCATION") == 0L }
        LocationService.startTime = System.currentTimeMillis()
        fix(48.2082, 16.3838, 8f, minutes = 1)
        // One row waits, and one phone check is stored.
        assertEquals(listOf(1L, 1L), listOf(count("GPSLOCATION"), count("VALIDATE_MOB")))

        // clearData stops the service and clears the tracker's data.
        SharedValues.clearData(app)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy() // as Android does for the stopped service
        val prefs = app.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
        // The tracker preferences written in setUp are gone.
        assertEquals(listOf(null, null), listOf(prefs.getString("trackid_verified", null), prefs.getString("userinfo", null)))
        LocationService.startTime = 1 // a later fix reaches no one: nothing stored, checked or sent
        fix(48.2082, 16.3938, 8f, minutes = 2)
        // Both tables are empty, and only the point sent before the stop reached the server.
        assertEquals(listOf(0L, 0L, 1L), listOf(count("GPSLOCATION"), count("VALIDATE_MOB"), stub.server.gpsPoints().size.toLong()))
    }

    @Test
    fun altitudeIsKeptAndRowsOfAnEarlierDayStayAfterTheUpload() {
        // A pending row dated one day before t0.
        val yesterday = t0 - 86400000L
        GPSLocationDao(app, null).insertLocation(LocationService.dbUtil!!.db, GPSLocation().apply {
            UserId = "avlview"; Lattitude = "48.2"; Longitude = "16.3"; Status = "N"; Time = yesterday; VehicleId = "3101"; Altitude = 171.5
        })
        // The altitude survives the round trip through the database.
        assertEquals(171.5, pending().single().Altitude!!, 0.0)
        LocationService.startTime = 1
        fix(48.2082, 16.3738, 8f, alt = 182.0)
        // Only the row stamped t0 is waited for; yesterday's row is expected to stay.
        waitFor("today's row deleted after S") { pending().none { it.Time == t0 } }
        // Only today's fix reached the server, with its altitude of 182.
        assertEquals(listOf("182.0"), stub.server.gpsPoints().map { it["alt"] })
        // yesterday's row is not in the XML, so it is not deleted with the batch
        assertEquals(listOf(yesterday), pending().map { it.Time })
    }

    @Test
    fun aFailedSendIsNotRepeatedByEachFixWithinTwentySeconds() {
        Constants.GPSUrl = "http://127.0.0.1:1/gpsService/saveLocations" // nothing listens there
        // Set only before the first fix, which fails to send; the second fix comes without it
        // being set to 1 again.
        LocationService.startTime = 1
        fix(48.2082, 16.3738, 8f)
        Constants.GPSUrl = ConstantValues.BASE_URL + "gpsService/saveLocations"
        fix(48.2082, 16.3838, 8f, minutes = 1)
        // Even with the right URL back, the second fix sends nothing, and both rows stay pending.
        assertEquals(0, stub.server.gpsPoints().size)
        assertEquals(2, pending().size)
    }

    /** The geocoder of a phone without a network connection. */
    @Implements(Geocoder::class)
    class OfflineGeocoder {
        /**
         * Makes every place-name lookup fail the way a phone without network does.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("offline")
    }

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun aMovingPointIsStoredWhenThePlaceNameCannotBeHad() {
        // With inProgressCount at 1 the service looks the place name up, and with this shadow that
        // lookup fails.
        SharedValues.inProgressCount = 1
        LocationService.startTime = System.currentTimeMillis()
        fix(48.2082, 16.3738, 8f)
        // The moving fix is stored even though no place name could be found.
        assertEquals(listOf("48.2082"), pending().map { it.Lattitude })
    }
}
