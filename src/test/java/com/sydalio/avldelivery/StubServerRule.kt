package com.sydalio.avldelivery

import android.os.Looper
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.Constants
import com.sydalio.avldelivery.utils.SharedValues
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.DeliveryStubServer

/**
 * Starts the stubs/ server on a free port for one test and points the app's server settings at
 * it; the app's in-memory session starts empty.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: DeliveryStubServer

    override fun before() {
        server = DeliveryStubServer(0)
        server.start()
        ConstantValues.BASE_URL = "http://127.0.0.1:${server.port}/"
        Constants.GPSUrl = ConstantValues.BASE_URL + "gpsService/saveLocations"
        SharedValues.pvtToken = ""
        SharedValues.gPushKey = ""
        SharedValues.expired = ""
        SharedValues.plan = ""
    }

    override fun after() {
        server.stop()
    }
}

const val VAN_TOKEN = "VAN3101"
const val VAN_PVT_TOKEN = "c41f8e2a7b3d4f19a6e0d5b2c8f1a734"
const val TRUCK_TOKEN = "TRUCK3102"

/** Runs the main looper until the condition holds (server answers arrive on other threads). */
fun waitFor(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
