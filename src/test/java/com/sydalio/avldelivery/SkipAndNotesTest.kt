/*
 * Exercises skipping a stop and an order's notes under Robolectric against the stub server: each
 * test signs in with no location fix, then opens SkipReason, DeliveryNote or ViewNotes with
 * intents shaped like those their rows send. Results are checked on screen through list adapters,
 * alert dialogs and background resources, and on the server through a stop's status and
 * orderNotes. Refusals appear as the latest AlertDialog, which refusal reads and dismisses so the
 * next tap does not meet an open dialog. closesOnlyOnADrag and the last test check that
 * drag-to-close and the progress spinner leave each screen usable afterwards.
 */
package com.sydalio.avldelivery

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.screens.DeliveryNote
import com.sydalio.avldelivery.screens.SkipReason
import com.sydalio.avldelivery.screens.ViewNotes
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Skipping a stop (SkipReason), an order's notes (DeliveryNote, ViewNotes) and dispatch's comments in DeliveryNote, against the stub. */
@RunWith(RobolectricTestRunner::class)
class SkipAndNotesTest {
    /**
     * A JUnit rule around each test; tasks can be deleted on its server mid-test to provoke
     * refusals.
     */
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedInWithoutFix() {
        signIn(stub)
        // Cleared so no fix from an earlier test is present while skips are sent.
        SharedValues.mCurrentLocation = null
    }

    //As a stop row's skip button opens it
    private fun skip(taskId: String, orderId: String): SkipReason {
        // The ACTION extra SKIPPED is the status the screen records; the later checks read it back
        // from the stop.
        val intent = Intent(app, SkipReason::class.java).putExtra("ORDER", stop(taskId, orderId)).putExtra("ACTION", ConstantValues.SKIPPED)
        return Robolectric.buildActivity(SkipReason::class.java, intent).setup().get()
    }

    //Taps confirm and reads the refusal, closing it
    private fun refusal(screen: SkipReason): String {
        screen.btnDone.performClick()
        waitFor("refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Dismissing before returning keeps the next btnDone tap from landing under an open
        // dialog; the shadow still holds the message afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun skipRefusesAMissingReasonThenSendsTheCommentAndTheSkip() {
        // With no option chosen confirm is refused with lang_enter_reasn; choosing Other shows the
        // comment box, and an empty comment is refused the same way.
        val screen = skip("1003", "20303")
        val refused = app.getString(R.string.lang_enter_reasn)
        assertEquals(refused, refusal(screen))
        screen.optOther.performClick()
        assertTrue(screen.llTxtComment.isShown)
        assertEquals(refused, refusal(screen))

        // With text, done finishes with RESULT_OK, the stop's status on the server becomes SKIPPED
        // and the typed text is stored as the order's only note.
        screen.txtComment.setText("Shop closed for inventory")
        screen.btnDone.performClick()
        waitFor("skip sent") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(ConstantValues.SKIPPED, stop("1003", "20303").orderStatus)
        waitFor("reason stored") { orderNotes("20303").map { it.note } == listOf("Shop closed for inventory") }
    }

    @Test
    fun skipWithAChosenReasonOrOnADeletedTask() {
        val screen = skip("1003", "20304")
        // A preset reason stores its string resource as the note, and the note's doneByName is the
        // signed-in driver's name.
        screen.optNoHome.performClick()
        screen.btnDone.performClick()
        waitFor("skip sent") { screen.isFinishing }
        assertEquals(ConstantValues.SKIPPED, stop("1003", "20304").orderStatus)
        waitFor("reason stored") { orderNotes("20304").map { it.note } == listOf(app.getString(R.string.lang_no_one)) }
        assertEquals("Lukas Berger", orderNotes("20304")[0].doneByName)

        val gone = skip("1002", "20201")
        // The screen is opened before task 1002 is deleted, so the skip meets a deleted task: the
        // result code is TASKDELETED and the dialog shows lang_task_del.
        stub.server.deleteTask("1002")
        gone.optWrngAdd.performClick()
        gone.btnDone.performClick()
        waitFor("deleted task answer") { gone.isFinishing }
        assertEquals(ConstantValues.TASKDELETED, shadowOf(gone).resultCode)
        assertEquals(app.getString(R.string.lang_task_del), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun deliveryNoteListsSendsAndRefusesAnEmptyNote() {
        val intent = Intent(app, DeliveryNote::class.java).putExtra("ORDER", stop("1001", "20101"))
        val screen = Robolectric.buildActivity(DeliveryNote::class.java, intent).setup().get()
        // Order 20101 starts with one note on the server.
        waitFor("notes listed") { screen.lstOrdrNotes.count == 1 }
        assertEquals("Ask for Mr Hadler at the counter.", (screen.lstOrdrNotes.adapter.getItem(0) as DeliveryOrderNote).note)

        // Reads which drawable resource the save button's background came from: active while the
        // field has text, inactive again once it is emptied.
        val icon = { shadowOf(screen.btnSaveNote.background).createdFromResId }
        assertEquals(R.drawable.ic_plus_inactive, icon())
        screen.edtOrdrNote.setText("Back door")
        assertEquals(R.drawable.ic_plus_active, icon())
        screen.edtOrdrNote.setText("")
        assertEquals(R.drawable.ic_plus_inactive, icon())

        // Saving an empty note shows lang_add_notes and sends nothing, so the server's note count
        // for 20101 stays at 1.
        screen.btnSaveNote.performClick()
        assertEquals(app.getString(R.string.lang_add_notes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals("1", attachments("20101")["note"])

        // A real note is listed, the field is cleared, and the server holds both notes in the
        // order added.
        screen.edtOrdrNote.setText("Use the back door")
        screen.btnSaveNote.performClick()
        waitFor("note listed") { screen.lstOrdrNotes.count == 2 }
        assertEquals("", screen.edtOrdrNote.text.toString())
        assertEquals(listOf("Ask for Mr Hadler at the counter.", "Use the back door"), orderNotes("20101").map { it.note })

        screen.btnClose.performClick()
        // Closing returns DELNOTE as 2, the number of notes now listed.
        assertEquals(2, shadowOf(screen).resultIntent.getIntExtra("DELNOTE", 0))
    }

    @Test
    fun viewNotesListsAnOrdersNotesFromEachOrigin() {
        // order defaults to empty for an origin that does not read it.
        fun open(origin: String, order: String = "") = Robolectric.buildActivity(ViewNotes::class.java,
            Intent(app, ViewNotes::class.java).putExtra("ORIGIN", origin).putExtra("ORDER", order)).setup().get()
        fun rows(screen: ViewNotes) = (0 until screen.lstTaskNotes.count).map {
            screen.lstTaskNotes.adapter.getView(it, null, screen.lstTaskNotes).findViewById<TextView>(R.id.taskNote).text.toString()
        }

        //a skipped stop's row opens it with the order id
        val skipped = open(ConstantValues.TASKMAP, "20302")
        waitFor("order notes") { skipped.lstTaskNotes.count == 1 }
        assertEquals(listOf("No one home"), rows(skipped))

        //an order's notes the opener already holds
        SharedValues.delOrdrNotes = orderNotes("20101").toMutableList()
        assertEquals(listOf("Ask for Mr Hadler at the counter."), rows(open(ConstantValues.ORDRNOTE)))
    }

    @Test
    fun deliveryNoteShowsDispatchsCommentsUnderTheirDateMineDarkOrItsEmptyState() {
        //the driver answered dispatch's comment on task 1003
        val mine = DeliveryTaskComment().apply {
            // doneBy is the signed-in account user, which makes this the driver's own comment on
            // task 1003.
            taskId = "1003"; doneTime = System.currentTimeMillis(); doneBy = SharedValues.vehInfo!!.accountUser; comment = "On my way"
        }
        runBlocking { APIService.onPostAPI().create(iDeliveryTasks::class.java).iAddMobileDeliveryTaskComment(mine) }
        fun note(taskId: String, orderId: String) = Robolectric.buildActivity(DeliveryNote::class.java,
            Intent(app, DeliveryNote::class.java).putExtra("ORDER", stop(taskId, orderId))).setup().get()
        fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

        //comments are asked every 5 s
        val screen = note("1003", "20303")
        // Advances the main looper 5 s so the repeating comments request has run at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("comments") { screen.llTaskComments.childCount > 0 }
        val rows = (0 until screen.llTaskComments.childCount).map { screen.llTaskComments.getChildAt(it) }
        val answer = runBlocking { APIService.onGetAPI()!!.create(iDeliveryTasks::class.java).iGetMobileDeliveryTaskComments("1003").body()!! }
        // One date header per distinct first 11 characters of doneTimeStr, taken from the same
        // endpoint the screen asks; the first row must be such a header.
        val days = (answer["comments"] as List<Map<String, Any>>).map { (it["doneTimeStr"] as String).take(11) }.distinct()
        assertEquals(days, rows.mapNotNull { it.text(R.id.txtHeaderDate) })
        assertEquals(days[0], rows[0].text(R.id.txtHeaderDate))
        // Dispatch's comment, then the driver's reply.
        assertEquals(listOf("Studio Neubau called: they may be out until noon.", "On my way"), rows.mapNotNull { it.text(R.id.txtComment) })
        val background = { row: View -> shadowOf(row.findViewById<LinearLayout>(R.id.bgComment).background).createdFromResId }
        // Dispatch's comment is drawn on the light background and the driver's on the dark one.
        assertEquals(listOf(R.drawable.grey_bg_light_comment, R.drawable.grey_bg_dark_comment),
            rows.filter { it.text(R.id.txtComment) != null }.map(background))
        assertEquals(View.GONE, screen.emptyTaskComment.visibility)

        // Task 1001 has no comments: the empty view shows and no rows are added.
        val empty = note("1001", "20101")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("empty state") { empty.emptyTaskComment.visibility == View.VISIBLE }
        assertEquals(0, empty.llTaskComments.childCount)
    }

    /**
     * The screen must implement View.OnTouchListener; a move of 0.6 screen heights then release
     * must finish it, while a fresh instance tapped in place stays open. screenHeight is called
     * after open, so it reads the value present once that screen exists.
     */
    private fun closesOnlyOnADrag(open: () -> Activity, layout: (Activity) -> View, screenHeight: () -> Int) {
        fun touch(screen: Activity, action: Int, y: Float) =
            (screen as View.OnTouchListener).onTouch(layout(screen), MotionEvent.obtain(0, 0, action, 10f, y, 0))
        val dragged = open()
        val to = 10f + screenHeight() * 0.6f
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (a, y) -> touch(dragged, a, y) }
        assertTrue(dragged.isFinishing)
        val tapped = open()
        touch(tapped, MotionEvent.ACTION_DOWN, 10f)
        touch(tapped, MotionEvent.ACTION_UP, 10f)
        assertFalse(tapped.isFinishing)
    }

    @Test
    fun skipAndViewNotesCloseOnADragButNotOnALaterTap() {
        // Each screen supplies its own base layout and its class-level screenHeight.
        closesOnlyOnADrag({ skip("1003", "20303") }, { (it as SkipReason).baseLayout }, { SkipReason.screenHeight })
        closesOnlyOnADrag({ Robolectric.buildActivity(ViewNotes::class.java, Intent(app, ViewNotes::class.java)
            .putExtra("ORIGIN", ConstantValues.TASKMAP).putExtra("ORDER", "20302")).setup().get() },
            { (it as ViewNotes).baseLayout }, { ViewNotes.screenHeight })
    }

    @Test
    fun refusedOrOfflineSavesAndSkipsTakeTheSpinnerAway() {
        // Runs 200 ms of main looper time so delayed dialog dismissals have happened before the
        // spinner is checked.
        fun settled() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        fun lastMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }
        val note = Robolectric.buildActivity(DeliveryNote::class.java, Intent(app, DeliveryNote::class.java)
            .putExtra("ORDER", stop("1002", "20201"))).setup().get()
        waitFor("notes listed") { note.lstOrdrNotes.adapter != null }
        //the task was deleted meanwhile: the note is refused
        stub.server.deleteTask("1002")
        note.edtOrdrNote.setText("Gate code 4711")
        note.btnSaveNote.performClick()
        waitFor("refusal") { lastMessage() == app.getString(R.string.err_try_again) }
        settled()
        assertFalse(note.dialog.isShowing)

        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(false)
        note.btnSaveNote.performClick()
        // Offline, the refusal is already showing right after the tap, without waiting, and the
        // spinner goes too.
        assertEquals(app.getString(R.string.lang_nointernetconectn), lastMessage())
        settled()
        assertFalse(note.dialog.isShowing)
        cm.setDefaultNetworkActive(true)

        //a stop dispatch moved to another task: the skip is refused
        val moved = Robolectric.buildActivity(SkipReason::class.java, Intent(app, SkipReason::class.java)
            .putExtra("ORDER", stop("1003", "20303").apply { taskId = "1001" }).putExtra("ACTION", ConstantValues.SKIPPED)).setup().get()
        moved.optNoHome.performClick()
        moved.btnDone.performClick()
        waitFor("skip refused") { lastMessage() == app.getString(R.string.err_try_again) }
        settled()
        assertFalse(moved.dialog.isShowing || moved.isFinishing)
    }
}
