/*
 * Drives the splash, token-entry and no-internet screens under Robolectric, each against a fresh
 * DeliveryStubServer from StubServerRule, and checks which screen each path starts, which dialog
 * it shows and what it leaves in shared preferences and SharedValues. Server answers arrive on
 * other threads, so the helpers build an activity and then poll the main looper through waitFor
 * until an intent or a new dialog appears. started consumes the intent it checks, so each call
 * sees the next one. ErrorServer temporarily replaces the stub's address and must be stopped in
 * finally so BASE_URL returns to the stub.
 */
package com.sydalio.avldelivery

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import com.sydalio.avldelivery.dao.GPSLocationDao
import com.sydalio.avldelivery.model.GPSLocation
import com.sydalio.avldelivery.screens.DeliveryTasksNew
import com.sydalio.avldelivery.screens.Launcher
import com.sydalio.avldelivery.screens.LoginDeliveryToken
import com.sydalio.avldelivery.screens.NoInternetPage
import com.sydalio.avldelivery.screens.SplashScreen
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A server that answers each call with an error code no screen lists, or with the given answer for
 * its path, and counts the calls; the app is pointed at it until stop().
 */
class ErrorServer(private val answers: Map<String, String> = emptyMap()) {
    /**
     * Keyed by the trimmed request path; a concurrent map because the server's thread writes the
     * counters while the test thread reads them.
     */
    private val calls = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Port 0 lets the system pick a free loopback port, which is read back from server.address
     * below; a backlog of 0 asks for the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.trim('/')
            calls.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            // HTTP status is 200 even for the error body, so the app's handling of the JSON status
            // and error code is what runs, not its transport-failure path.
            val body = (answers[path] ?: """{"status":"E","errorcode":"9999"}""").toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Initialised after server, so the port is already known; the previous BASE_URL, normally the
     * rule's stub address, is kept for stop().
     */
    private val before = ConstantValues.BASE_URL.also { ConstantValues.BASE_URL = "http://127.0.0.1:${server.address.port}/" }

    /**
     * A path never requested counts as 0.
     */
    fun calls(path: String) = calls[path]?.get() ?: 0

    fun stop() {
        // The URL is restored first so that later calls in the same test go back to the stub;
        // stop(0) does not wait for open exchanges.
        ConstantValues.BASE_URL = before
        server.stop(0)
    }
}

/** Runs the main looper for a while without moving its clock, so only answers already due are handled. */
fun idleAWhile(ms: Long = 1000) {
    // Bounded by wall-clock time rather than looper time: with the default of 1000 ms it makes
    // roughly 50 rounds, each giving other threads 20 ms to post their answers.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** SplashScreen's version check and sign-in, LoginDeliveryToken, NoInternetPage. */
@RunWith(RobolectricTestRunner::class)
class SplashAndSignInTest {
    /**
     * A new stub server per test, with an empty in-memory session.
     */
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously, so a splash screen built straight afterwards already finds
     * the token under the "pvtToken" key.
     */
    private fun storeToken(token: String) = prefs(ConstantValues.PREF_PVTTOKEN).edit().putString("pvtToken", token).commit()

    //SplashScreen as the launcher starts it, past its 2 s delay
    private fun splash(): SplashScreen {
        // setup() takes the activity through create, start and resume.
        val a = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Advancing the looper clock by 2 s runs the splash screen's delayed step without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return a
    }

    private fun signIn(token: String): LoginDeliveryToken {
        // Only types and clicks; callers wait for whatever the click leads to.
        val a = Robolectric.buildActivity(LoginDeliveryToken::class.java).setup().get()
        a.edtTokenNo.setText(token)
        a.btnLogin.performClick()
        return a
    }

    /**
     * Waits with peek, then takes the intent with nextStartedActivity, so each call consumes one
     * started intent; the component!! fails for an implicit intent.
     */
    private fun started(a: Activity, screen: Class<*>): Intent {
        waitFor(screen.simpleName) { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return intent
    }

    /**
     * The latest dialog persists across screens within a test, so waiting for one that is not
     * identical to after keeps an earlier dialog from being taken again.
     */
    private fun dialog(after: AlertDialog? = null): AlertDialog {
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun message(d: AlertDialog) = shadowOf(d).message.toString()

    /**
     * Toggles the default-network flag that the shadow ConnectivityManager reports to the app.
     */
    private fun network(on: Boolean) =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(on)

    @Test
    fun versionNotNewerGoesOnAtOnceAndIsAskedOncePerDay() {
        // The first splash of the day checks the version and saves today's date under
        // updateCheckdate, in the dateFomat_Hyphon format.
        started(splash(), LoginDeliveryToken::class.java)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val today = SharedValues.dateFomat_Hyphon.format(Date())
        assertEquals(today, prefs(ConstantValues.PREF_DEFAULT).getString("updateCheckdate", ""))

        //checked today: a newer forced version is not asked for
        stub.server.setVersion("18", forced = true)
        // The second splash on the same day skips the version check, so even a forced newer
        // version shows no dialog.
        started(splash(), LoginDeliveryToken::class.java)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun newerVersionForcesOrOffersTheUpdate() {
        stub.server.setVersion("18", forced = true)
        val a = splash()
        val forced = dialog()
        assertEquals(a.getString(R.string.lang_update_header), shadowOf(forced).title)
        assertEquals("Version 18 of the app is available. Please update.", message(forced))
        // A forced update hides the negative button; no check date is stored, so the check repeats
        // on the next launch.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals("", prefs(ConstantValues.PREF_DEFAULT).getString("updateCheckdate", ""))
        // The positive button opens the store page for this package and finishes the splash
        // screen.
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=" + app.packageName, shadowOf(a).nextStartedActivity.dataString)
        assertTrue(a.isFinishing)

        stub.server.setVersion("18", forced = false)
        val b = splash()
        // The forced dialog from the first splash is passed so that only the new optional one is
        // accepted.
        val optional = dialog(forced)
        val noThanks = optional.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(b.getString(R.string.lang_no_thanks), noThanks.text.toString())
        noThanks.performClick()
        started(b, LoginDeliveryToken::class.java)
    }

    @Test
    fun storedTokenSignsInAndUnknownOneEndsTheSession() {
        // A known token goes straight to the task list, with the vehicle and tracker id taken from
        // the server's answer.
        storeToken(VAN_PVT_TOKEN)
        started(splash(), DeliveryTasksNew::class.java)
        assertEquals("Van 1", SharedValues.vehInfo!!.vehicleName)
        assertEquals("3101", prefs(ConstantValues.PREF_DEFAULT).getString("trackerId", ""))

        //a private token the server no longer knows: "E" 0002, the join dialog, back to token entry
        storeToken("0badc0de")
        val a = splash()
        val join = dialog()
        assertEquals(a.getString(R.string.err_0002), message(join))
        // After the "E" 0002 answer, trackid_verified is "N" before the dialog is even clicked.
        assertEquals("N", prefs(ConstantValues.PREF_DEFAULT).getString("trackid_verified", ""))
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        started(a, LoginDeliveryToken::class.java)
        // Joining clears the session in memory and removes the stored token.
        assertEquals("", SharedValues.pvtToken)
        assertFalse(prefs(ConstantValues.PREF_PVTTOKEN).contains("pvtToken"))
    }

    @Test
    fun noNetworkLeadsToNoInternetPageWhoseRefreshWaitsForIt() {
        storeToken(VAN_PVT_TOKEN)
        network(false)
        val a = splash()
        val restart = dialog()
        assertEquals(a.getString(R.string.lang_nointernetconectn), message(restart))
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The no-internet page is built from the intent the splash screen started, so it receives
        // whatever extras that intent carries.
        val page = Robolectric.buildActivity(NoInternetPage::class.java, started(a, NoInternetPage::class.java)).setup().get()
        assertTrue(a.isFinishing)
        // The message text is taken as the first child of the refresh row's parent layout.
        val shown = (page.llRefresh.parent as ViewGroup).getChildAt(0) as TextView
        assertEquals(page.getString(R.string.lang_nointernetconectn), shown.text.toString())

        page.llRefresh.performClick()
        // Refreshing while still offline shows a fresh dialog with the same message, starts
        // nothing and keeps the page open.
        assertEquals(page.getString(R.string.lang_nointernetconectn), message(dialog(restart)))
        assertNull(shadowOf(page).nextStartedActivity)
        assertFalse(page.isFinishing)

        network(true)
        // Once the network is back, refresh opens token entry and finishes the page.
        page.llRefresh.performClick()
        started(page, LoginDeliveryToken::class.java)
        assertTrue(page.isFinishing)
    }

    @Test
    fun unlistedSignInErrorAsksToTryAgainInsteadOfSigningInOverAndOver() {
        val login = "deliveryService/deliveryAppLogin"
        // Only token verification succeeds; every other path, login included, gets the error body.
        val server = ErrorServer(mapOf("deliveryService/verifyDeliveryVehicleToken" to """{"status":"S","trackerid":"$VAN_PVT_TOKEN"}"""))
        try {
            //the splash screen, version checked today, with a stored token
            prefs(ConstantValues.PREF_DEFAULT).edit().putString("updateCheckdate", SharedValues.dateFomat_Hyphon.format(Date())).commit()
            storeToken(VAN_PVT_TOKEN)
            val a = splash()
            val again = dialog()
            // A second of extra idling before the count, so a login that repeated itself would
            // show more than one call.
            idleAWhile()
            assertEquals(1, server.calls(login))
            assertEquals(a.getString(R.string.err_try_again), message(again))
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(a.isFinishing)

            //token entry: the message, Join tries again
            val b = signIn(VAN_TOKEN)
            waitFor("message") { b.txtValidateToken.text.isNotEmpty() }
            idleAWhile()
            // One more login, from token entry; the splash screen's call makes it two in all.
            assertEquals(2, server.calls(login))
            assertEquals(b.getString(R.string.err_try_again), b.txtValidateToken.text.toString())
            b.btnLogin.performClick()
            // Pressing Join again sends exactly one more login.
            waitFor("second try") { server.calls(login) == 3 }
        } finally {
            server.stop()
        }
    }

    @Test
    fun emptyAndRefusedTokensShowTheirMessages() {
        // An empty token sends nothing: the field turns red and the button keeps its label without
        // a spinner.
        val a = signIn("")
        assertEquals(a.getString(R.string.lang_pls_input_token), a.txtValidateToken.text.toString())
        assertEquals(R.drawable.border_red, shadowOf(a.edtTokenNo.background).createdFromResId)
        //nothing sent: the button keeps its label, no spinner
        assertEquals(a.getString(R.string.lang_join), a.btnLogin.text.toString())
        assertEquals(View.INVISIBLE, a.pbSpinner.visibility)

        val b = signIn("NOPE")
        waitFor("refusal") { b.txtValidateToken.text.isNotEmpty() }
        assertEquals(b.getString(R.string.err_0001), b.txtValidateToken.text.toString())
        assertEquals(R.drawable.border_red, shadowOf(b.edtTokenNo.background).createdFromResId)
        // After a refusal the view model holds no token details, and no screen is started.
        assertNull(ViewModelProvider(b)[DeliveryService::class.java].mapTokenDet.value)
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test
    fun acceptedTokenSignsInAndOpensTheTasksOrTheLauncher() {
        // The stored FCM key is what sign-in registers at the server as the van's push key.
        prefs(ConstantValues.PREF_FCM).edit().putString("fcmkey", "fcm-key-1").commit()
        val a = Robolectric.buildActivity(LoginDeliveryToken::class.java).setup().get()
        // One unsent location ("N") is stored before sign-in; afterwards no "N" row remains.
        val gps = GPSLocationDao(app, null)
        GPSLocationDao.createTable(gps.writableDatabase)
        gps.insertLocation(gps.writableDatabase, GPSLocation().apply { UserId = "3101"; Lattitude = "48.2"; Longitude = "16.3"; Status = "N" })
        assertEquals(1, gps.getLocationForUpdate(gps.readableDatabase, "N").size)
        a.edtTokenNo.setText(VAN_TOKEN)
        a.btnLogin.performClick()

        started(a, DeliveryTasksNew::class.java)
        assertEquals(VAN_PVT_TOKEN, prefs(ConstantValues.PREF_PVTTOKEN).getString("pvtToken", ""))
        waitFor("push key at the server") { stub.server.pushKey(VAN_TOKEN) == "fcm-key-1" }
        assertEquals(0, gps.getLocationForUpdate(gps.readableDatabase, "N").size)
        val p = prefs(ConstantValues.PREF_DEFAULT)
        // The four preference keys, read in order, match the values from the server's sign-in
        // answer.
        assertEquals(listOf("Y", "3101", "org-120", "usr-5501"),
            listOf("trackid_verified", "trackerId", "accorg", "accusr").map { p.getString(it, "") })

        // When the server reports the token as not expired, the same sign-in opens Launcher
        // instead of the task list.
        stub.server.setExpired(VAN_TOKEN, "N")
        started(signIn(VAN_TOKEN), Launcher::class.java)
    }
}
