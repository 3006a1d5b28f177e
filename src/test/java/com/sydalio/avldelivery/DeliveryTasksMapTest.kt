/*
 * Drives the task route screen under Robolectric against the stub server. Every test signs in,
 * opens the screen with a task id and the TASKDET origin, and then reads, scrolls to and clicks
 * rows of its list through small helpers. GPS fixes are simulated through the shadow
 * LocationManager, and fixAt waits until SharedValues holds each fix, so a later click sees it.
 * Server state is read or changed directly through the API interfaces, taking the part of the
 * screens the route starts; their results are then fed back with receiveResult. Static state in
 * SharedValues and DeliveryTasksMap is reset before each test, and every opened screen's distance
 * job must finish after it.
 */
package com.sydalio.avldelivery

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryTaskNote
import com.sydalio.avldelivery.model.PhotoGal
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.screens.CompleteOrder
import com.sydalio.avldelivery.screens.DeliveryTasksMap
import com.sydalio.avldelivery.screens.DeliveryTasksNew
import com.sydalio.avldelivery.screens.EnableLocation
import com.sydalio.avldelivery.screens.ImageGalleryDelivery
import com.sydalio.avldelivery.screens.SkipReason
import com.sydalio.avldelivery.screens.ViewAttachments
import com.sydalio.avldelivery.screens.ViewNotes
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The task route: DeliveryTasksMap and its DeliveryOrderAdapterMap rows against the stub, opened as a task
 * row opens it. A tall screen shows the header and the first stops without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class DeliveryTasksMapTest {
    /**
     * Each test gets a fresh stub server from this rule; every test calls signIn(stub) before
     * opening a screen, because the screen loads the task as it is created.
     */
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the shadow wraps the LocationManager of the application built for the running test
     * the first time a test or the setup touches it.
     */
    private val locations by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }

    @Before
    fun locationOnNoFixYet() {
        // The distance and time lists and the current location are kept in SharedValues, not in
        // the screen, so a previous test's legs or fix would otherwise still be there.
        SharedValues.deliveryTaskDistance.clear()
        SharedValues.deliveryTaskTime.clear()
        SharedValues.mCurrentLocation = null
        // compltd is a static on the screen class and would otherwise carry over from an earlier
        // test.
        DeliveryTasksMap.compltd = false
        // Fine and background location plus an enabled GPS provider are the baseline; single tests
        // take these away to reach the error paths.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Every screen open creates, kept so that the method run after each test can wait on each
     * one's distance job.
     */
    private val opened = mutableListOf<DeliveryTasksMap>()

    private fun open(taskId: String): DeliveryTasksMap {
        // The same two extras a task row passes; ORIGIN TASKDET is also what the notes and
        // documents screens are expected to receive back.
        val intent = Intent(app, DeliveryTasksMap::class.java).putExtra("TASKID", taskId).putExtra("ORIGIN", ConstantValues.TASKDET)
        // setup() runs create, start and resume, so the screen is already loading its task when it
        // is returned and recorded.
        return Robolectric.buildActivity(DeliveryTasksMap::class.java, intent).setup().get().also { opened += it }
    }

    //each opened task's legs measured, so that no later test's rows get them
    @After
    fun legsMeasured() = opened.forEach { a -> waitFor("legs measured") { a.distanceJob?.isCompleted == true } }

    //the row at an adapter position, scrolled into view (0 the header, 1.. the stops)
    private fun row(a: DeliveryTasksMap, pos: Int): View {
        val list = a.lstDeliveryOrder
        // A view holder exists only while its row is laid out, so each failed poll scrolls toward
        // the position and waitFor checks again on its next pass.
        waitFor("row $pos") { (list.findViewHolderForAdapterPosition(pos) != null).also { if (!it) list.scrollToPosition(pos) } }
        // After the wait the holder is laid out, so the non-null assertion holds.
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * text, shown and click look the row up again on every call, so a row rebound by
     * notifyItemChanged is read through its current views.
     */
    private fun text(a: DeliveryTasksMap, pos: Int, id: Int) = row(a, pos).findViewById<TextView>(id).text.toString()

    private fun shown(a: DeliveryTasksMap, pos: Int, id: Int) = row(a, pos).findViewById<View>(id).visibility == View.VISIBLE

    private fun click(a: DeliveryTasksMap, pos: Int, id: Int) = row(a, pos).findViewById<View>(id).performClick()

    /**
     * Counts the fixes sent so far and sets their elapsed time: the n-th fix is at n × 10 s, so
     * the third one is stamped at 30_000_000_000 ns.
     */
    private var fixes = 0L

    //a GPS fix, 10 s after the last (the screen listens every 5 s)
    private fun fixAt(lat: Double, lng: Double) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = ++fixes * 10_000_000_000L
        })
        // Returns only once the screen has stored the fix in SharedValues; the check compares the
        // latitude alone.
        waitFor("fix") { SharedValues.mCurrentLocation?.latitude == lat }
    }

    //what CompleteOrder or SkipReason does on the server before it returns
    private fun act(orderId: String, action: String) = runBlocking {
        // The task id is fixed at 1003, so act only changes stops of that task; runBlocking waits
        // for the server's answer before the test goes on.
        APIService.onPostAPI().create(iCompleteOrder::class.java)
            .iSetMobileTaskOrderAction(TaskOrderAction().apply { taskId = "1003"; this.orderId = orderId; this.action = action })
    }

    /**
     * Reads taskStatus from the "task" map of the detail reply; the tests compare it with "N", "P"
     * and "C".
     */
    private fun taskStatus(taskId: String) = runBlocking {
        (APIService.onGetAPI()!!.create(iDeliveryTasks::class.java).iGetMobileDeliveryTaskDetail(taskId).body()!!["task"] as Map<*, *>)["taskStatus"]
    }

    //the route's own popups (androidx); the button's click reaches its listener through the main looper
    private fun popup(message: Int, button: Int) {
        // Waits for the latest dialog to show the expected message and casts it to the androidx
        // AlertDialog, because the route's own popups are of that type.
        waitFor("popup") { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text == app.getString(message) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Without idling the main looper, the button's listener would not yet have run when the
        // caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    //GeneralUtil's message dialogs
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    /**
     * nextStartedActivity removes the intent from the queue, so consecutive calls check
     * consecutive starts; the intent is returned for checks on its extras.
     */
    private fun started(a: Activity, screen: Class<*>): Intent =
        shadowOf(a).nextStartedActivity.also { assertEquals(screen.name, it?.component?.className) }

    //the order's id for a whole order handed on
    private fun Intent.extras(vararg names: String) = names.map {
        // A whole order is reduced to its orderId; any other extra is returned as it is, and a
        // missing one becomes null.
        getSerializableExtra(it).let { v -> (v as? DeliveryOrderDashboard)?.orderId ?: v }
    }

    @Test
    fun headerAndOneRowPerStopWithTheLegDistancesSentToTheServer() {
        signIn(stub)
        val a = open("1003")
        // The legs have arrived once row 1 shows a distance label and the header's duration is no
        // longer "0 hr".
        waitFor("distances and times") { text(a, 1, R.id.txtDistance).startsWith("Distance") && text(a, 0, R.id.txtTimeDur) != "0 hr" }

        //the legs the server now holds are those the rows and the header show
        a.viewModel.getDeliveryTaskDistance("1003")
        // The reply reaches the LiveData asynchronously, so it is polled for.
        waitFor("stored legs") { a.viewModel.mapDelTaskDistance.value != null }
        // The server holds metres, so each leg is divided by 1000: 2500 becomes 2.5 km.
        val legs = (a.viewModel.mapDelTaskDistance.value!!["distance"] as List<Map<String, Any>>).map { (it["distance"] as Number).toDouble() / 1000 }
        assertEquals(4, legs.size)
        // Formats a kilometre value the way the header and rows are expected to show it.
        val km = { d: Double -> SharedValues.decFormatSingle.format(d) + " km" }

        // The header fields in a fixed order: name, stop count, total distance, duration and task
        // note.
        val header = listOf(R.id.txttaskName, R.id.txtStops, R.id.txtDistance, R.id.txtTimeDur, R.id.txtTaskNote).map { text(a, 0, it) }
        //4 legs of 6, 2, 1 and 1 minutes: "0.10" (hours.minutes)
        assertEquals(listOf("Express run Mariahilf", "4 stops", km(legs.sum()), "0.10 hr",
            "Mariahilfer Straße is closed for a market until noon; use the Gumpendorfer Straße."), header)
        // Task 1003 is already started, so the header shows when it started and hides the start
        // button.
        assertEquals("Started on\n" + text(a, 0, R.id.txtScheduledDtTimeStart), text(a, 0, R.id.txtStartedOn))
        assertFalse(shown(a, 0, R.id.btnStartRoute))

        val ids = listOf(R.id.txtSortOrder, R.id.txtOrderType, R.id.txtClientAddress, R.id.txtOrderNo, R.id.txtWeight, R.id.txtClientName, R.id.txtClientMob)
        // All seven fields of the first stop are compared at once as one "|"-joined string.
        assertEquals("#1|Pick-up|Museumsplatz 1|Order #VIE-88301|Weight: 9.0|Client: MQ Design Shop|+43 6607778899", ids.joinToString("|") { text(a, 1, it) })
        assertEquals(listOf("Museumsplatz 1", "Neubaugasse 25", "Mariahilfer Straße 120", "Europaplatz 2"), (1..4).map { text(a, it, R.id.txtClientAddress) })
        // Stop n shows the leg at index n−1, so rows and legs must come in the same order.
        assertEquals(legs.map { "Distance: " + km(it) }, (1..4).map { text(a, it, R.id.txtDistance) })
        // The scheduled time changes with the stub data's clock, so only its format is checked.
        assertTrue(text(a, 3, R.id.txtScheduledDtTime).matches(Regex("Scheduled: \\d{2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2} [AP]M")))
        //done stops show when instead of their buttons
        assertEquals(listOf("Completed on", "Skipped on"), (1..2).map { text(a, it, R.id.txtCompltdOn).substringBefore("\n") })
        // Stops 1 and 2 are done, and stops 3 and 4 still offer their buttons.
        assertEquals(listOf(false, false, true, true), (1..4).map { shown(a, it, R.id.btnComplete) })
        assertEquals(listOf(true, true, false, false), (1..4).map { shown(a, it, R.id.llCompleted) })

        //a stop whose leg is not measured yet says "calculating"
        SharedValues.deliveryTaskDistance.removeAll { it.orderId == "20301" }
        // Rebinds the first stop after its leg has been removed, so the adapter has to show a stop
        // that has no measured leg.
        a.deliveryOrderAdapterMap!!.notifyItemChanged(1)
        waitFor("calculating") { text(a, 1, R.id.txtDistance) == app.getString(R.string.lang_calc) }
    }

    @Test
    fun headerTaskNoteOpensTheTasksNotes() {
        signIn(stub)
        val a = open("1003")
        waitFor("task note") { shown(a, 0, R.id.txtTaskNote) }
        click(a, 0, R.id.txtTaskNote)
        // The ORIGIN the notes screen receives decides where it goes back to.
        val intent = started(a, ViewNotes::class.java)
        assertEquals(ConstantValues.TASKDET, intent.getStringExtra("ORIGIN"))
        // The notes screen is built from the very intent the route started, to check what it
        // lists.
        val notes = Robolectric.buildActivity(ViewNotes::class.java, intent).setup().get()
        assertEquals(listOf("Mariahilfer Straße is closed for a market until noon; use the Gumpendorfer Straße."),
            (0 until notes.lstTaskNotes.count).map { (notes.lstTaskNotes.adapter.getItem(it) as DeliveryTaskNote).note })
    }

    @Test
    fun headerOpensTheTasksDocumentsInViewModeOnlyWhenItHasSome() {
        signIn(stub)
        // Task 1001 has one document in the stub and task 1002 has none.
        val a = open("1001")
        waitFor("documents control") { shown(a, 0, R.id.viewAttachment) }
        click(a, 0, R.id.viewAttachment)
        val intent = started(a, ImageGalleryDelivery::class.java)
        // View mode and the task-detail origin are checked together as one pair.
        assertEquals(ConstantValues.ACTIONVIEW to ConstantValues.TASKDET, intent.getStringExtra("ACTION") to intent.getStringExtra("ORIGIN"))
        val gallery = Robolectric.buildActivity(ImageGalleryDelivery::class.java, intent).setup().get()
        // One entry only and not an add tile: in view mode no photo can be added.
        waitFor("task document") { gallery.grdviewPhotos.adapter?.count == 1 }
        assertFalse((gallery.grdviewPhotos.adapter.getItem(0) as PhotoGal).isAddicon)
        assertEquals(View.INVISIBLE, gallery.btnDelete.visibility)

        val none = open("1002")
        // Waits for the documents reply first, so the hidden control is known to have been decided
        // and not just not yet shown.
        waitFor("documents answer") { none.viewModel.mapDelTaskDocID.value != null }
        assertFalse(shown(none, 0, R.id.viewAttachment))
    }

    @Test
    fun startRouteWaitsForAFixThenReportsTheNewTaskInProgressThere() {
        signIn(stub)
        val a = open("1001")
        // Before the route is started, the stops cannot be completed.
        assertFalse(row(a, 1).findViewById<View>(R.id.btnComplete).isEnabled)
        click(a, 0, R.id.btnStartRoute)
        // With no fix yet, the tap only shows the GPS error, and the task stays unstarted on the
        // server.
        assertEquals(app.getString(R.string.lang_gps_err), alert())
        assertEquals("N", taskStatus("1001"))

        // No second tap: the screen goes on by itself once the fix comes.
        fixAt(48.185, 16.377)
        waitFor("task in progress") { a.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.INPROGRESS }
        // The server marks the task in progress, and the location is stored as "lat,lng" from that
        // fix.
        assertEquals(listOf("P", "48.185,16.377"), listOf(taskStatus("1001"), a.deliveryTaskDashboardDetail!!.location))
        assertEquals(listOf(false, true), listOf(shown(a, 0, R.id.btnStartRoute), shown(a, 0, R.id.txtStartedOn)))
        // Once started, the first stop's complete button becomes enabled.
        assertTrue(row(a, 1).findViewById<View>(R.id.btnComplete).isEnabled)
    }

    @Test
    fun expiredAccountGetsContactAdminInsteadOfStartCompleteOrSkip() {
        // An expired account; each of the three buttons must answer with the contact-admin
        // message.
        signIn(stub, expired = "Y")
        val fresh = open("1001")
        val a = open("1003")
        // Start on the unstarted task 1001, and complete and skip on the third stop of task 1003.
        for ((screen, pos, button) in listOf(Triple(fresh, 0, R.id.btnStartRoute), Triple(a, 3, R.id.btnComplete), Triple(a, 3, R.id.btnSkip))) {
            // Cleared so that alert() reads the dialog of this click and not the one before.
            ShadowAlertDialog.reset()
            click(screen, pos, button)
            assertEquals(app.getString(R.string.lang_contact_admin), alert())
        }
        // Runs anything still queued before checking that no screen was started and that no status
        // changed.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(listOf("N", "N"), listOf(taskStatus("1001"), stop("1003", "20303").orderStatus))
    }

    @Test
    fun basicPlanConfirmsTheLastStopInAPopupAndThenReportsTheTaskCompleted() {
        signIn(stub, plan = "basic")
        val a = open("1003")
        //away from the stop: asked first; meanwhile another row is bound (as when the leg distances
        //arrive), and the confirm popup completes the stop asked about
        fixAt(48.1852, 16.3768)
        click(a, 3, R.id.btnComplete)
        // Another row is bound while the popups are open; the adapter's currentItem then points at
        // that row's order.
        a.deliveryOrderAdapterMap!!.notifyItemChanged(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // currentItem now belongs to the second stop, yet the confirm below must still complete
        // the third.
        assertEquals("20302", a.deliveryOrderAdapterMap!!.currentItem.orderId)
        popup(R.string.lang_far_msg, BUTTON_POSITIVE)
        popup(R.string.lang_cnfrm_status, BUTTON_POSITIVE)
        // The stop's status is polled on the server, since the update runs asynchronously.
        waitFor("stop completed") { stop("1003", "20303").orderStatus == "C" }
        // Only the stop that was asked about changed.
        assertEquals("N", stop("1003", "20304").orderStatus)

        //at the stop (within 30 m): confirmed
        fixAt(48.19675, 16.33835)
        click(a, 4, R.id.btnComplete)
        popup(R.string.lang_cnfrm_status, BUTTON_POSITIVE)
        //every stop done: the screen reports the task completed where the driver is
        waitFor("task completed") { a.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.COMPLETED }
        assertEquals(listOf("C", "C"), listOf(stop("1003", "20304").orderStatus, taskStatus("1003")))
        // The completed task carries the driver's position from the last fix as "lat,lng".
        assertEquals("48.19675,16.33835", a.deliveryTaskDashboardDetail!!.location)
        assertTrue(text(a, 4, R.id.txtCompltdOn).startsWith("Completed on"))
        // A completed route no longer offers directions to its start.
        assertFalse(shown(a, 0, R.id.btnGetDirectionStart))
        // On the basic plan, completing happens in the popup and no screen is started.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun otherPlanOpensCompleteOrderAtTheStopOrAfterAskingAndItsResultRefreshes() {
        signIn(stub)
        val a = open("1003")
        // A fix a few metres from the third stop, so CompleteOrder opens without a far-away popup.
        fixAt(48.19632, 16.34452)
        click(a, 3, R.id.btnComplete)
        //the leg starts at the stop before
        val complete = started(a, CompleteOrder::class.java)
        // STARTLOC is the coordinates of the stop before, not the driver's fix.
        assertEquals(listOf("20303", ConstantValues.COMPLETED, "48.2,16.3495"), complete.extras("ORDER", "ACTION", "STARTLOC"))

        //CompleteOrder took a photo and completed the stop: the row shows it and its attachments
        addPhoto("20303")
        act("20303", ConstantValues.COMPLETED)
        // A RESULT_OK from CompleteOrder makes the route reload the stops from the server.
        shadowOf(a).receiveResult(complete, Activity.RESULT_OK, Intent())
        waitFor("attachments button") { shown(a, 3, R.id.txtViewAttchmnts) }
        assertTrue(text(a, 3, R.id.txtCompltdOn).startsWith("Completed on"))
        click(a, 3, R.id.txtViewAttchmnts)
        // DOC and NOTE come from the reloaded stop: one document and no note.
        assertEquals(listOf("20303", "1", "0"), started(a, ViewAttachments::class.java).extras("ORDER", "DOC", "NOTE"))

        //away from the next stop: asked first
        click(a, 4, R.id.btnComplete)
        popup(R.string.lang_far_msg, BUTTON_POSITIVE)
        // The leg now starts at the third stop, the one before.
        assertEquals(listOf("20304", "48.1963,16.3445"), started(a, CompleteOrder::class.java).extras("ORDER", "STARTLOC"))
    }

    @Test
    fun completeWaitingForAFixChecksTheTappedStopThoughOtherRowsAreBoundMeanwhile() {
        signIn(stub)
        val a = open("1003")
        // No fix yet: the tap only shows the GPS error and waits.
        click(a, 3, R.id.btnComplete)
        assertEquals(app.getString(R.string.lang_gps_err), alert())
        // Rebinding another row while waiting must not change which stop is checked once the fix
        // arrives.
        a.deliveryOrderAdapterMap!!.notifyItemChanged(2)
        shadowOf(Looper.getMainLooper()).idle()
        //the fix comes at the tapped stop
        fixAt(48.1963, 16.3445)
        // peek leaves the intent in the queue, so started() below can still take and check it.
        waitFor("next screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(listOf("20303", "48.2,16.3495"), started(a, CompleteOrder::class.java).extras("ORDER", "STARTLOC"))
    }

    @Test
    fun completeWithoutLocationPermissionOrGpsTakesDownTheProgress() {
        signIn(stub)
        val a = open("1003")
        // With GPS off, the tap must not leave the progress dialog showing.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click(a, 3, R.id.btnComplete)
        // Gives the adapter's posted work 300 ms to run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(a.deliveryOrderAdapterMap!!.dialog.isShowing)

        //no permission: the location gate opens
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(a, 3, R.id.btnComplete)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(a.deliveryOrderAdapterMap!!.dialog.isShowing)
        // The gate is told it came from the task map, so it can send the driver back there.
        assertEquals(ConstantValues.TASKMAP, started(a, EnableLocation::class.java).getStringExtra("ORIGIN"))
    }

    @Test
    fun skipOpensSkipReasonAndItsResultRefreshesOrLeavesADeletedTask() {
        signIn(stub)
        val a = open("1003")
        click(a, 3, R.id.btnSkip)
        val skip = started(a, SkipReason::class.java)
        assertEquals(listOf("20303", ConstantValues.SKIPPED), skip.extras("ORDER", "ACTION"))

        //SkipReason stored the reason as the order's note and skipped the stop
        runBlocking {
            // SkipReason's stored reason is reproduced here as an order note.
            APIService.onPostAPI().create(iCompleteOrder::class.java)
                .iAddMobileDeliveryOrderNote(DeliveryOrderNote().apply { orderId = "20303"; note = "Wrong address" })
        }
        act("20303", ConstantValues.SKIPPED)
        // RESULT_OK reloads the stops; the skipped stop then shows when it was skipped and its
        // attachments control.
        shadowOf(a).receiveResult(skip, Activity.RESULT_OK, Intent())
        waitFor("attachments button") { shown(a, 3, R.id.txtViewAttchmnts) }
        assertTrue(text(a, 3, R.id.txtCompltdOn).startsWith("Skipped on"))
        click(a, 3, R.id.txtViewAttchmnts)
        // For a skipped stop the attachments control opens the notes instead of the attachments.
        assertEquals(listOf(ConstantValues.TASKMAP, "20303"), started(a, ViewNotes::class.java).extras("ORIGIN", "ORDER"))

        click(a, 4, R.id.btnSkip)
        // The TASKDELETED result code makes the route close and open the new-tasks list instead of
        // refreshing.
        shadowOf(a).receiveResult(started(a, SkipReason::class.java), ConstantValues.TASKDELETED, Intent())
        assertTrue(a.isFinishing)
        started(a, DeliveryTasksNew::class.java)
    }

    @Test
    fun directionsAndTheClientsPhoneOpenTheirIntents() {
        signIn(stub)
        val a = open("1003")
        click(a, 3, R.id.btnGetDirection)
        val toStop = shadowOf(a).nextStartedActivity
        // A view intent with the stop's coordinates as the destination address.
        assertEquals(listOf(Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=48.1963,16.3445"), listOf(toStop.action, toStop.dataString))
        // The header's button leads to the route's start point instead.
        click(a, 0, R.id.btnGetDirectionStart)
        assertEquals("http://maps.google.com/maps?daddr=48.1852,16.3768", shadowOf(a).nextStartedActivity.dataString)

        //no phone permission yet: it is asked for
        click(a, 3, R.id.txtClientMob)
        // Without CALL_PHONE, the tap requests that permission and does not dial.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertNotEquals(Intent.ACTION_DIAL, shadowOf(a).nextStartedActivity?.action)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        click(a, 3, R.id.txtClientMob)
        val call = shadowOf(a).nextStartedActivity
        // Once the permission is granted, a dial intent carries the client's number.
        assertEquals(listOf(Intent.ACTION_DIAL, "43 6609990011"), listOf(call.action, call.data!!.schemeSpecificPart))
    }
}
