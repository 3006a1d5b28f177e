/*
 * Checks where the Launcher sends a signed-in driver and how the EnableLocation gate collects
 * location permissions, without a server. Each test starts with a token and an empty expired flag,
 * then varies the granted permissions, the ORIGIN extra, the SDK level or the token, and reads the
 * next started activity and whether the screen is finishing. The gate runs its check 10 ms after
 * each resume, so the helpers advance the main looper by 10 ms after setup and after each pause
 * and resume that plays the system permission dialog closing.
 */
package com.sydalio.avldelivery

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.sydalio.avldelivery.screens.DeliveryTasksNew
import com.sydalio.avldelivery.screens.EnableLocation
import com.sydalio.avldelivery.screens.Launcher
import com.sydalio.avldelivery.screens.LoginDeliveryToken
import com.sydalio.avldelivery.screens.SplashScreen
import com.sydalio.avldelivery.trackservice.LocationService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** The Launcher after sign-in and the EnableLocation gate (no server involved). */
@RunWith(RobolectricTestRunner::class)
class LocationGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION

    @Before
    fun signedIn() {
        // A non-empty token counts as signed in; tests clear it to reach the signed-out path.
        SharedValues.pvtToken = VAN_PVT_TOKEN
        SharedValues.expired = ""
    }

    /**
     * Takes the next started activity off the queue; null when nothing was started.
     */
    private fun opened(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className

    private fun launcher() = Robolectric.buildActivity(Launcher::class.java).setup().get()

    //the gate as its callers start it; its check runs 10 ms after each resume
    private fun gate(origin: String): ActivityController<EnableLocation> {
        val c = Robolectric.buildActivity(EnableLocation::class.java,
            Intent(app, EnableLocation::class.java).putExtra("ORIGIN", origin)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return c
    }

    //the system permission dialog closes: the screen is paused under it and resumed
    private fun permissionDialogAnswered(c: ActivityController<EnableLocation>) {
        // The system permission dialog pauses the screen; resuming it again is what makes the gate
        // check once more.
        c.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    @Test
    fun launcherStartsTrackingAndOpensTheTasksOrSendsToTheGate() {
        shadowOf(app).grantPermissions(fine, background)
        val a = launcher()
        // With both permissions granted, the launcher starts tracking, opens the tasks and
        // finishes.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(DeliveryTasksNew::class.java.name, opened(a))
        assertTrue(a.isFinishing)

        // Background location missing: no tracking, and the gate opens with the SPLASHWITHTOKEN
        // origin.
        shadowOf(app).denyPermissions(background)
        val b = launcher()
        assertNull(shadowOf(app).nextStartedService)
        val toGate = shadowOf(b).nextStartedActivity
        assertEquals(EnableLocation::class.java.name, toGate.component!!.className)
        assertEquals(ConstantValues.SPLASHWITHTOKEN, toGate.getStringExtra("ORIGIN"))

        //an expired account, from a push posted before sign-in: no tracking, the tasks
        shadowOf(app).grantPermissions(background)
        // Expired, so no service is started, though the pushed task still leads to the tasks list.
        SharedValues.expired = "Y"
        val pushed = Robolectric.buildActivity(Launcher::class.java, Intent(app, Launcher::class.java)
            .putExtra("ORIGIN", ConstantValues.PUSH).putExtra("TASKID", "1001").putExtra("ACTION", "N")).setup().get()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(DeliveryTasksNew::class.java.name, opened(pushed))

        // Without a token, the launcher goes back to the splash screen.
        SharedValues.pvtToken = ""
        assertEquals(SplashScreen::class.java.name, opened(launcher()))
    }

    @Test
    fun gateAsksFineThenBackgroundLocationThenGoesOn() {
        val c = gate(ConstantValues.SPLASH)
        val a = c.get()
        // The first request asks for fine location only, with request code 0.
        assertArrayEquals(arrayOf(fine), shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(0, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(fine)
        permissionDialogAnswered(c)
        //background location still missing: it stays
        assertNull(opened(a))
        assertFalse(a.isFinishing)

        a.btnOpenSettings.performClick()
        // The settings button then asks for background location alone, with request code 2.
        assertArrayEquals(arrayOf(background), shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(2, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(background)
        permissionDialogAnswered(c)
        // From the SPLASH origin, once both are granted, the gate goes on to token login and
        // finishes.
        assertEquals(LoginDeliveryToken::class.java.name, opened(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun gateGoesOnByOriginAndBackLeaves() {
        shadowOf(app).grantPermissions(fine, background)
        // From LOGIN, the gate only closes and starts nothing.
        val login = gate(ConstantValues.LOGIN).get()
        assertNull(opened(login))
        assertTrue(login.isFinishing)

        // From SPLASHWITHTOKEN it goes to the splash screen and tells it LOGIN.
        val splash = shadowOf(gate(ConstantValues.SPLASHWITHTOKEN).get()).nextStartedActivity
        assertEquals(SplashScreen::class.java.name, splash.component!!.className)
        assertEquals(ConstantValues.LOGIN, splash.getStringExtra("ORIGIN"))

        shadowOf(app).denyPermissions(background)
        val waiting = gate(ConstantValues.SPLASH).get()
        assertFalse(waiting.isFinishing)
        // The back button closes the waiting gate without opening anything.
        waiting.btnGoback.performClick()
        assertTrue(waiting.isFinishing)
        assertNull(opened(waiting))

        //no session: the splash screen signs in again
        SharedValues.pvtToken = ""
        assertEquals(SplashScreen::class.java.name, opened(gate(ConstantValues.SPLASH).get()))
    }

    @Test
    fun belowApi30TheGateGoesOnOnceBothAreGranted() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static that later tests in the same process also read, so it is restored in
        // the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            shadowOf(app).grantPermissions(fine, background)
            val a = gate(ConstantValues.SPLASH).get()
            assertEquals(LoginDeliveryToken::class.java.name, opened(a))
            assertTrue(a.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun locationModeFollowsTheLocationSwitch() {
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setLocationEnabled(true)
        // Any mode other than 0 counts as location on.
        assertTrue(GeneralUtil.getLocationMode(app) != 0)
        lm.setLocationEnabled(false)
        assertEquals(0, GeneralUtil.getLocationMode(app))
    }
}
