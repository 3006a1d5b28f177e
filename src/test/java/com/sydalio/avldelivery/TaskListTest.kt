/*
 * Drives DeliveryTasksNew and its three TaskListFragment pages (new, in progress, completed) under
 * Robolectric against the stub server, signed in as the van through SharedValues instead of the
 * sign-in screens. Each page's DeliveryService view model fetches a status list, and the tests
 * check the rows the adapter builds, the counts in the tab titles and the status code left in
 * SharedValues.optSelected. Looper time is advanced to trigger the one-minute count poll and
 * retries, while waitFor and settled poll in real time for answers from the server's threads.
 * Static fields of the screens are reset before each test because they outlive any one activity.
 */
package com.sydalio.avldelivery

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.sydalio.avldelivery.model.DeliveryAppInfo
import com.sydalio.avldelivery.model.DeliveryTaskMap
import com.sydalio.avldelivery.screens.DeliveryTasksMap
import com.sydalio.avldelivery.screens.DeliveryTasksNew
import com.sydalio.avldelivery.screens.EnableLocation
import com.sydalio.avldelivery.screens.LoginDeliveryToken
import com.sydalio.avldelivery.screens.SplashScreen
import com.sydalio.avldelivery.screens.TaskListFragment
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** DeliveryTasksNew with its TaskListFragment pages, behind the expiry gate (signed in as the van). */
@RunWith(RobolectricTestRunner::class)
class TaskListTest {
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * SharedValues and the fragment's static lists keep their values from earlier tests, so each
     * test starts with this session and no cached lists.
     */
    @Before
    fun signedIn() {
        SharedValues.pvtToken = VAN_PVT_TOKEN
        // expired is "Y" here, which is the value that lets this screen show the task list.
        SharedValues.expired = "Y"
        SharedValues.vehInfo = DeliveryAppInfo().apply { vehicleName = "Van 1"; vehicleTypeName = "Van" }
        SharedValues.isFirst = true
        SharedValues.optSelected = ""
        SharedValues.tabChange = false
        DeliveryTasksNew.position = 0
        TaskListFragment.lstNew = null
        TaskListFragment.lstPrgss = null
        TaskListFragment.lstCompltd = null
    }

    private fun open() = Robolectric.buildActivity(DeliveryTasksNew::class.java).setup().get()

    /**
     * Pages are found by the tag "f" plus their position; the result is null until the page
     * exists.
     */
    private fun page(a: DeliveryTasksNew, position: Int) = a.supportFragmentManager.findFragmentByTag("f$position") as TaskListFragment?

    //the rows of a page once its list has arrived
    private fun rows(a: DeliveryTasksNew, position: Int): ListView {
        // An adapter on the page's list means that status's answer has arrived.
        waitFor("rows of page $position") { page(a, position)?.lstDeliveryTasks?.adapter != null }
        return page(a, position)!!.lstDeliveryTasks
    }

    /**
     * With no convertView, each call inflates a fresh row for the item.
     */
    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun titles(a: DeliveryTasksNew) = (0..2).map { a.tabLayout.getTabAt(it)!!.text.toString() }

    @Test
    fun firstLoadSelectsTheFirstTabWithTasksAndShowsItsRows() {
        val a = open()
        val list = rows(a, 0)
        assertEquals("Van 1(Van)", a.txtVehicle.text.toString())
        // An empty count leaves a trailing space in the title, as in "Completed ".
        assertEquals(listOf("New 2", "In progress 1", "Completed "), titles(a))
        assertEquals(0, a.tabLayout.selectedTabPosition)
        assertEquals(View.VISIBLE, a.tabLayout.visibility)
        // The first load selects the first tab that has tasks and records its status code, "N".
        assertEquals("N", SharedValues.optSelected)
        assertEquals(2, list.adapter.count)
        val r = row(list, 0)
        assertEquals("Morning parcels Innere Stadt", text(r, R.id.txttaskName))
        assertTrue(text(r, R.id.txtScheduledStartDt).matches(Regex("[A-Z][a-z]{2} \\d{2}, \\d{4}")))
        assertEquals("09:00 AM", text(r, R.id.txtScheduledStartTime))
        assertEquals("3 stops", text(r, R.id.txtStopCnt))
        //4459 m planned, 9 minutes
        assertEquals("4.5 km", text(r, R.id.txtDistance))
        assertEquals("0.09 hrs", text(r, R.id.txtTimeDur))
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.llNew).visibility)
        assertEquals(View.GONE, r.findViewById<View>(R.id.llOther).visibility)

        //the loaded lists go whole through serialization, as an extra carries them
        val out = ByteArrayOutputStream()
        // The view model's map is written with Java serialization and read back, so every type it
        // holds must be Serializable.
        ObjectOutputStream(out).writeObject(ViewModelProvider(page(a, 0)!!)[DeliveryService::class.java].mapDelTasks.value)
        val copy = ObjectInputStream(out.toByteArray().inputStream()).readObject() as DeliveryTaskMap
        assertEquals(listOf("Morning parcels Innere Stadt", "Afternoon run Leopoldstadt"), copy.tasksNew!!.map { it.taskName })
    }

    @Test
    fun switchingTabsLoadsThatStatus() {
        val a = open()
        rows(a, 0)
        // Selecting tab 1 loads the in-progress list and sets optSelected to "P"; tab 2 sets it to
        // "C".
        a.tabLayout.getTabAt(1)!!.select()
        val progress = rows(a, 1)
        assertEquals("P", SharedValues.optSelected)
        assertEquals(1, progress.adapter.count)
        val p = row(progress, 0)
        assertEquals("Express run Mariahilf", text(p, R.id.txttaskName))
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.llOther).visibility)
        assertEquals("Resume", text(p, R.id.txtTaskStatus))
        assertTrue(text(p, R.id.txtStartedOn).matches(Regex("Started on \\d{2}:\\d{2} [AP]M [A-Z][a-z]{2} \\d{2}, \\d{4}")))
        assertEquals(View.GONE, p.findViewById<View>(R.id.txtCompltdOn).visibility)
        // Orders are counted by outcome; a zero count, as in the completed row below, leaves its
        // part out.
        assertEquals("Completed 1, Skipped 1, out of 4", text(p, R.id.txtOrdsCompltd))
        assertEquals("4.2 km covered", text(p, R.id.txtKmCovrd))

        a.tabLayout.getTabAt(2)!!.select()
        val c = row(rows(a, 2), 0)
        assertEquals("C", SharedValues.optSelected)
        assertEquals("Landstraße deliveries", text(c, R.id.txttaskName))
        assertEquals("Route completed", text(c, R.id.txtTaskStatus))
        assertTrue(text(c, R.id.txtCompltdOn).matches(Regex("Completed on 11:35 AM [A-Z][a-z]{2} \\d{2}, \\d{4}")))
        assertEquals("Completed 3, out of 3", text(c, R.id.txtOrdsCompltd))
        assertEquals("1 hr 33 min worked", text(c, R.id.txtHrsWrkd))
        assertEquals(listOf("New 2", "In progress 1", "Completed "), titles(a))
    }

    //the list answers asked for so far have all arrived (none changed the list for 20 idle rounds)
    private fun settled(vm: DeliveryService): Any? {
        // last holds the list object last seen and same counts the rounds it has stayed the same
        // object.
        var last: Any? = null
        var same = 0
        // The identity test runs before also: an unchanged value adds one to same, and a new one
        // becomes last and resets same. The wait ends after more than 20 unchanged rounds (over
        // 400 ms of 20 ms sleeps).
        waitFor("list answers") { (vm.mapDelTasks.value === last).also { if (it) same++ else { last = vm.mapDelTasks.value; same = 0 } } && same > 20 }
        return last
    }

    @Test
    fun countPollEachMinuteReloadsOnlyWhenACountChanged() {
        val a = open()
        rows(a, 0)
        val vm = ViewModelProvider(page(a, 0)!!)[DeliveryService::class.java]
        val loaded = settled(vm)
        val looper = shadowOf(Looper.getMainLooper())
        // A minute of looper time fires the count poll; counts equal to the shown titles must
        // leave the loaded list object in place.
        looper.idleFor(Duration.ofMinutes(1))
        waitFor("counts") { vm.mapTaskCount.value != null }
        assertSame(loaded, settled(vm))

        // Removing a new task changes the count, so the next poll reloads the list: one row, with
        // the title "New 1".
        stub.server.deleteTask("1001")
        looper.idleFor(Duration.ofMinutes(1))
        waitFor("reload") { vm.mapDelTasks.value !== loaded }
        assertEquals(1, rows(a, 0).adapter.count)
        assertEquals("New 1", titles(a)[0])
    }

    @Test
    fun rowOpensTheTaskOrWithGpsOffTheLocationGateThatGoesOnToIt() {
        val a = open()
        val list = rows(a, 0)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS enabled, a row opens DeliveryTasksMap for that task, with TASKDET as ORIGIN,
        // and this screen finishes.
        list.performItemClick(row(list, 0), 0, list.adapter.getItemId(0))
        val task = shadowOf(a).nextStartedActivity
        assertEquals(DeliveryTasksMap::class.java.name, task.component!!.className)
        assertEquals("1001", task.getStringExtra("TASKID"))
        assertEquals(ConstantValues.TASKDET, task.getStringExtra("ORIGIN"))
        assertTrue(a.isFinishing)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With GPS disabled, the same click leads to EnableLocation instead, carrying the task in
        // its intent.
        list.performItemClick(row(list, 1), 1, list.adapter.getItemId(1))
        val gate = shadowOf(a).nextStartedActivity
        assertEquals(EnableLocation::class.java.name, gate.component!!.className)
        //location granted there: it goes on to the task
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val g = Robolectric.buildActivity(EnableLocation::class.java, gate).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val next = shadowOf(g).nextStartedActivity
        assertEquals(DeliveryTasksMap::class.java.name, next?.component?.className)
        assertEquals("1002", next.getStringExtra("TASKID"))
    }

    @Test
    fun noNetworkAndSessionErrorsShowTheirDialogs() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(false)
        val offline = open()
        waitFor("no-network dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.lang_nointernetconectn), shadowOf(d).message.toString())
        // Offline, the no-internet dialog appears and the first page never receives an adapter.
        assertNull(page(offline, 0)!!.lstDeliveryTasks.adapter)

        //a session the server no longer knows: "E" 0002, the join dialog, back to token entry
        cm.setDefaultNetworkActive(true)
        SharedValues.pvtToken = "0badc0de"
        val a = open()
        // Waiting for a dialog other than the offline one ensures the join dialog is not confused
        // with it.
        waitFor("join dialog") { ShadowAlertDialog.getLatestAlertDialog() !== d }
        val join: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.err_0002), shadowOf(join).message.toString())
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("token entry") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoginDeliveryToken::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Joining clears the in-memory token on the way to token entry.
        assertEquals("", SharedValues.pvtToken)
    }

    //dialogs shown so far with the given message
    private fun shown(msg: Int) = ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).message.toString() == app.getString(msg) }

    @Test
    fun withoutASessionItGoesToTheSplashScreen() {
        SharedValues.pvtToken = ""
        val a = open()
        assertEquals(SplashScreen::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun leavingAndReturningHandlesEachAnswerOnce() {
        val c = Robolectric.buildActivity(DeliveryTasksNew::class.java).setup()
        rows(c.get(), 0)
        settled(ViewModelProvider(page(c.get(), 0)!!)[DeliveryService::class.java])
        // The list is settled before leaving, so only the counts asked for on return can meet the
        // unknown session.
        c.pause().stop()
        //the session ends on the server meanwhile: the counts asked on return answer "E" 0002
        SharedValues.pvtToken = "0badc0de"
        c.start().resume()
        waitFor("join dialog") { shown(R.string.err_0002) > 0 }
        idleAWhile()
        // After extra idling there is still just one join dialog: the answer was handled only
        // once.
        assertEquals(1, shown(R.string.err_0002))
    }

    @Test
    fun anUnlistedErrorAsksForTheListAgainAMinuteLaterNotAtOnce() {
        val list = "deliveryService/getMobileDeliveryTasksLiteFilter"
        // No answers are given, so every request, the list included, gets the error body.
        val server = ErrorServer()
        try {
            open()
            waitFor("error answers") { shown(R.string.err_wait) > 0 }
            idleAWhile()
            // The number of list calls and error dialogs once the first errors have settled; a
            // second of further idling must change neither.
            val asked = server.calls(list)
            val dialogs = shown(R.string.err_wait)
            //no more until a minute has passed
            idleAWhile()
            assertEquals(listOf(asked, dialogs), listOf(server.calls(list), shown(R.string.err_wait)))
            // Only after a minute of looper time is the list requested again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            waitFor("retry") { server.calls(list) > asked }
        } finally {
            server.stop()
        }
    }
}
