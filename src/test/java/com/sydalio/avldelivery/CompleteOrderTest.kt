/*
 * Opens CompleteOrder for a stop as a stop row does and drives it against the stub server. The
 * tests cover drawing and sending a signature through the pad, confirming a stop with its
 * duplicate and deleted-task answers, photo counts, notes and the close confirmation, the camera
 * button by plan and permission, refused and offline confirmations, and the pad surviving
 * recreation. Each test signs in first, and shared static values are reset before each one. Native
 * graphics mode gives bitmaps real pixels, which the signature checks read.
 */
package com.sydalio.avldelivery

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.screens.CompleteOrder
import com.sydalio.avldelivery.screens.DeliveryNote
import com.sydalio.avldelivery.screens.ImageGalleryDelivery
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.ImagInfo
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.utils.SignatureView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Completing a stop (CompleteOrder, DeliverySignature, SignatureView) against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompleteOrderTest {
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun noPhotoYet() {
        // SharedValues is static and outlives a test, so the photo and location left by one test
        // are cleared before the next.
        SharedValues.firstDoc = null
        SharedValues.mCurrentLocation = null
        freshFileProvider()
    }

    //As a stop row's complete button opens it: the leg's start, the stop, the complete action
    private fun open(order: DeliveryOrderDashboard): CompleteOrder {
        // STARTLOC is the leg's start as latitude,longitude; setup() takes the activity through
        // its start-up to resumed.
        val intent = Intent(app, CompleteOrder::class.java).putExtra("STARTLOC", "48.2000,16.3495")
            .putExtra("ORDER", order).putExtra("ACTION", ConstantValues.COMPLETED)
        return Robolectric.buildActivity(CompleteOrder::class.java, intent).setup().get()
    }

    /**
     * Null when no dialog was shown, so it compares directly with the expected text.
     */
    private fun message(dialog: android.app.AlertDialog?) = dialog?.let { shadowOf(it).message.toString() }

    @Test
    fun drawnSignatureIsSentShownAndRemoved() {
        signIn(stub)
        //the row hands on its shown distance
        val screen = open(stop("1003", "20303").apply { distance = "Distance: 0.7 km" })
        // The screen shows the type, the address and the distance text it was handed.
        assertEquals(listOf("Drop-off", "Mariahilfer Straße 120", "Distance: 0.7 km"),
            listOf(screen.txtOrderType.text, screen.txtClientAddress.text, screen.txtDistance.text))

        //the "Tap here" link opens the signature pad
        (screen.txtAddSig.text as Spanned).getSpans(0, 9, ClickableSpan::class.java).single().onClick(screen.txtAddSig)
        // Runs the pending fragment transaction so the dialog is found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val pad = (screen.supportFragmentManager.findFragmentByTag("signature") as DialogFragment).requireView()
        val sign = pad.findViewById<SignatureView>(R.id.signatureView)
        //a stroke down the middle of the pad
        val t = SystemClock.uptimeMillis()
        val x = sign.width / 2f
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 220f)
            .forEachIndexed { i, (action, y) -> sign.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40L, action, x, y, 0)) }
        // The hint label is expected to be cleared once drawing starts.
        assertEquals("", pad.findViewById<TextView>(R.id.lblDrawSign).text.toString())

        pad.findViewById<View>(R.id.btnDone).performClick()
        // Sending and showing the signature happen asynchronously, so the check polls until the
        // frame is visible.
        waitFor("signature shown") { screen.brdr_sign.visibility == View.VISIBLE }
        val shown = (screen.imgSign.drawable as BitmapDrawable).bitmap
        // y 130 lies on the stroke between 40 and 220 and y 280 below its end, so only the first
        // pixel should hold ink.
        assertNotEquals(Color.WHITE, shown.getPixel(x.toInt(), 130))
        assertEquals(Color.WHITE, shown.getPixel(x.toInt(), 280))
        assertEquals(View.GONE, screen.txtAddSig.visibility)
        // The stop's attachment status now counts one signature.
        assertEquals("1", attachments("20303")["sig"])

        screen.btnRemoveSig.performClick()
        waitFor("signature removed") { screen.brdr_sign.visibility == View.GONE }
        assertEquals(View.VISIBLE, screen.txtAddSig.visibility)
        // Removing it sets the count back to 0 and brings the link back.
        assertEquals("0", attachments("20303")["sig"])
    }

    @Test
    fun confirmCompletesTheStopElseShowsDuplicateOrDeletedTask() {
        signIn(stub)
        val order = stop("1003", "20303")
        val done = open(order)
        // The position is set before confirming; the stub records it with the place name for the
        // stop.
        SharedValues.mCurrentLocation = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1963; longitude = 16.3445 }
        done.btnConfmComplete.performClick()
        waitFor("stop completed") { done.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        // Reading the stop again shows it completed on the server.
        assertEquals("C", stop("1003", "20303").orderStatus)
        assertEquals(listOf("48.1963,16.3445", "Mariahilfer Straße 120, 1070 Wien, Austria"), stub.server.orderPlace("20303"))

        //the same stop from a row not yet refreshed
        val again = open(order)
        again.btnConfmComplete.performClick()
        waitFor("duplicate answer") { again.isFinishing }
        assertEquals(app.getString(R.string.lang_duplicate), message(ShadowAlertDialog.getLatestAlertDialog()))
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)

        val next = stop("1003", "20304")
        // Deleting the task first gives the next stop's confirmation the deleted-task message and
        // the TASKDELETED result code.
        stub.server.deleteTask("1003")
        val gone = open(next)
        gone.btnConfmComplete.performClick()
        waitFor("deleted task answer") { gone.isFinishing }
        assertEquals(app.getString(R.string.lang_task_del), message(ShadowAlertDialog.getLatestAlertDialog()))
        assertEquals(ConstantValues.TASKDELETED, shadowOf(gone).resultCode)
    }

    @Test
    fun photoCountNotesAndClosingAsksBeforeRemovingWhatWasAdded() {
        signIn(stub)
        val order = stop("1003", "20303")
        val empty = open(order)
        // With nothing added, closing finishes at once with RESULT_CANCELED and asks nothing.
        empty.btnClose.performClick()
        assertTrue(empty.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).resultCode)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        addPhoto("20303")
        val screen = open(order)
        // With a photo on the server the screen counts it as 1 with a trailing space, next to the
        // singular label.
        waitFor("photo count") { screen.txtPhotoCount.text.toString() == "1 " }
        assertEquals("Photo", screen.txtPhoto.text.toString())
        // Here, with one photo present, the camera button opens the gallery for this stop.
        screen.btnCamera.performClick()
        val gallery = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(ImageGalleryDelivery::class.java.name, gallery.component!!.className)
        assertEquals("20303", (gallery.getSerializableExtra("ORDER") as DeliveryOrderDashboard).orderId)

        screen.btnNotes.performClick()
        val notes = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(DeliveryNote::class.java.name, notes.component!!.className)
        // The notes screen hands back a count under DELNOTE, shown with a plural label.
        shadowOf(screen).receiveResult(notes, Activity.RESULT_OK, Intent().putExtra("DELNOTE", 2))
        assertEquals("2 Notes", screen.txtComment.text.toString())

        // After something was added, closing asks first, and confirming removes the added photo
        // before finishing cancelled.
        screen.btnClose.performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.lang_compltn_cancel_confm), message(ask))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("added photo removed") { screen.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals("0", attachments("20303")["doc"])
    }

    @Test
    fun cameraHiddenOnBasicPlanElseAShotOpensTheGallery() {
        signIn(stub, plan = "basic")
        val basic = open(stop("1003", "20303"))
        // On the basic plan the camera button is hidden but keeps its place: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, basic.btnCamera.visibility)

        signIn(stub)
        // All three permissions are granted so the button shows the photo choices without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = open(stop("1003", "20303"))
        assertEquals(View.VISIBLE, screen.btnCamera.visibility)
        screen.btnCamera.performClick()
        assertEquals(View.VISIBLE, screen.rlChoices.visibility)
        screen.btnTakePhoto.performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The shot is written to the file the screen chose before the camera result is delivered.
        writeImage(ImagInfo._file!!)
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
        // The test waits for SharedValues.firstDoc to be filled, then expects the gallery started
        // with a photo in it.
        waitFor("gallery opened") { SharedValues.firstDoc != null }
        val gallery = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(ImageGalleryDelivery::class.java.name, gallery.component!!.className)
        assertNotNull(SharedValues.firstDoc!!.photo)

        //a camera app that answers with an empty Intent
        SharedValues.firstDoc = null
        screen.btnTakePhoto.performClick()
        val again = shadowOf(screen).nextStartedActivityForResult.intent
        writeImage(ImagInfo._file!!)
        // A result Intent with no data takes the same path as a null one.
        shadowOf(screen).receiveResult(again, Activity.RESULT_OK, Intent())
        waitFor("gallery opened again") { SharedValues.firstDoc != null }
        assertEquals(ImageGalleryDelivery::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun photoOptionsShowWithTheCameraPermissionAloneOrOnceItIsGranted() {
        signIn(stub)
        val asked = open(stop("1003", "20303"))
        asked.btnCamera.performClick()
        // Without a granted permission the button asks for CAMERA alone.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(asked).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The permission result is delivered to the screen by hand.
        asked.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.VISIBLE, asked.rlChoices.visibility)

        // CAMERA is granted by now, so a new screen shows the choices at once.
        val granted = open(stop("1003", "20303"))
        granted.btnCamera.performClick()
        assertEquals(View.VISIBLE, granted.rlChoices.visibility)
    }

    @Test
    fun confirmRefusedOrOfflineTakesTheSpinnerAway() {
        signIn(stub)
        //a stop dispatch moved to another task: the server refuses the action
        val moved = open(stop("1003", "20303").apply { taskId = "1002" })
        // The click comes only after the screen's own photo-count call has answered and the main
        // looper has run 100 ms further.
        waitFor("photo count asked") { moved.viewModel.mapDelOrdrDocID.value != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        moved.btnConfmComplete.performClick()
        waitFor("refusal") { message(ShadowAlertDialog.getLatestAlertDialog()) == app.getString(R.string.err_try_again) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // After the refusal the progress dialog is gone and the screen stays open.
        assertFalse(moved.dialog.isShowing)
        assertFalse(moved.isFinishing)

        val screen = open(stop("1003", "20303"))
        waitFor("photo count asked") { screen.viewModel.mapDelOrdrDocID.value != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // An inactive default network is how the screen sees the phone as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        screen.btnConfmComplete.performClick()
        waitFor("no-network alert") { message(ShadowAlertDialog.getLatestAlertDialog()) == app.getString(R.string.lang_nointernetconectn) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(screen.dialog.isShowing)
        // The offline confirmation never reaches the server: the stop is still open there.
        assertEquals("N", stop("1003", "20303").orderStatus)
    }

    @Test
    fun signaturePadSurvivesTheScreenBeingRecreated() {
        signIn(stub)
        // No STARTLOC extra here.
        val intent = Intent(app, CompleteOrder::class.java).putExtra("ORDER", stop("1003", "20303")).putExtra("ACTION", ConstantValues.COMPLETED)
        val controller = Robolectric.buildActivity(CompleteOrder::class.java, intent).setup()
        val first = controller.get()
        (first.txtAddSig.text as Spanned).getSpans(0, 9, ClickableSpan::class.java).single().onClick(first.txtAddSig)
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() destroys and rebuilds the activity; the dialog fragment comes back under the
        // same tag.
        val screen = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pad = (screen.supportFragmentManager.findFragmentByTag("signature") as DialogFragment).requireView()
        // Done on the restored pad, with nothing drawn, still sends a signature for the stop.
        pad.findViewById<View>(R.id.btnDone).performClick()
        waitFor("signature shown") { screen.brdr_sign.visibility == View.VISIBLE }
        assertEquals("1", attachments("20303")["sig"])
    }
}
