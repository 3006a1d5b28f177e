/*
 * Hands data messages to the push messaging service as the system would and checks which screen
 * each posted notification opens, which depends on whether SharedValues holds a session token.
 * push clears every notification first, so the single one left is the one posted for that message,
 * or null if none was. The second test follows a new push token into SharedValues and preferences,
 * and on to the server once a token login runs.
 */
package com.sydalio.avldelivery

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.firebase.messaging.RemoteMessage
import com.sydalio.avldelivery.screens.DeliveryFirebaseMessagingService
import com.sydalio.avldelivery.screens.DeliveryTasksMap
import com.sydalio.avldelivery.screens.DeliveryTasksNew
import com.sydalio.avldelivery.screens.Launcher
import com.sydalio.avldelivery.screens.LoginDeliveryToken
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Robolectric runner shadows the notification manager and pending intents read below.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A JUnit rule around each test; its server records the push key sent for each token.
     */
    @get:Rule val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * lateinit because Robolectric.setupService creates it in setUp, so onMessageReceived can be
     * called on it directly.
     */
    private lateinit var service: DeliveryFirebaseMessagingService
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        service = Robolectric.setupService(DeliveryFirebaseMessagingService::class.java)
    }

    /** Hands the service a message as the system does; returns the notification posted for it, if any. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        // Clearing first makes singleOrNull meaningful; two or more remaining notifications would
        // also give null.
        notifications.cancelAll()
        // Each pair becomes a data entry; "x" fills only the builder's to argument.
        service.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())
        return shadowOf(notifications).allNotifications.singleOrNull()
    }

    /**
     * The shadow of the content PendingIntent gives back the intent saved in it, the one a tap
     * would start.
     */
    private fun opens(n: Notification?): Intent = shadowOf(n!!.contentIntent).savedIntent

    @Test
    fun pushOpensTheTaskOrTheListWithASessionAndTheLauncherWithout() {
        // With a token set, a tid plus an action opens DeliveryTasksMap with TASKID, ACTION and
        // PUSH origin, and the message becomes the notification text.
        SharedValues.pvtToken = VAN_PVT_TOKEN
        val withAction = push("message" to "Task T-1 was assigned", "tid" to "T-1", "action" to "N")
        assertEquals("Task T-1 was assigned", withAction!!.extras.getString(Notification.EXTRA_TEXT))
        opens(withAction).let {
            assertEquals(DeliveryTasksMap::class.java.name, it.component!!.className)
            assertEquals(listOf("T-1", "N", ConstantValues.PUSH), listOf(it.getStringExtra("TASKID"), it.getStringExtra("ACTION"), it.getStringExtra("ORIGIN")))
        }
        // Without an action the notification opens DeliveryTasksNew and optSelected is reset from
        // C to N.
        SharedValues.optSelected = "C"
        opens(push("message" to "New tasks", "tid" to "T-2")).let {
            assertEquals(DeliveryTasksNew::class.java.name, it.component!!.className)
            assertEquals(listOf("T-2", ConstantValues.PUSH, "N"), listOf(it.getStringExtra("TASKID"), it.getStringExtra("ORIGIN"), SharedValues.optSelected))
        }
        // A message with no tid posts nothing.
        assertEquals(null, push("message" to "no task", "action" to "N"))

        // An empty token sends the tap to the Launcher, still carrying origin, task id and action.
        SharedValues.pvtToken = ""
        opens(push("message" to "Task T-3 was assigned", "tid" to "T-3", "action" to "N")).let {
            assertEquals(Launcher::class.java.name, it.component!!.className)
            assertEquals(listOf(ConstantValues.PUSH, "T-3", "N"), listOf(it.getStringExtra("ORIGIN"), it.getStringExtra("TASKID"), it.getStringExtra("ACTION")))
        }
        //a second push before sign-in opens its own task
        opens(push("message" to "Task T-4 was assigned", "tid" to "T-4", "action" to "P")).let {
            // The second notification must carry T-4 and P, not the values of the first.
            assertEquals(listOf("T-4", "P"), listOf(it.getStringExtra("TASKID"), it.getStringExtra("ACTION")))
        }
    }

    @Test
    fun newTokenIsStoredAndSentToTheServerAtSignIn() {
        // The new token lands in SharedValues.gPushKey and under fcmkey in the PREF_FCM
        // preferences.
        service.onNewToken("fcm-token-42")
        assertEquals("fcm-token-42", SharedValues.gPushKey)
        assertEquals("fcm-token-42", app.getSharedPreferences(ConstantValues.PREF_FCM, Context.MODE_PRIVATE).getString("fcmkey", ""))

        // A token login then sends the stored key, which the stub records against the van token.
        val login = Robolectric.buildActivity(LoginDeliveryToken::class.java).setup().get()
        login.findViewById<EditText>(R.id.edtTokenNo).setText(VAN_TOKEN)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor("push key sent") { stub.server.pushKey(VAN_TOKEN) == "fcm-token-42" }
    }
}
