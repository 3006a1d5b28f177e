/*
 * Drives the order photo gallery and the attachments screen under Robolectric against the stub
 * server, with native graphics so decoded bitmaps carry real pixels that can be checked. Each test
 * signs in, clears SharedValues.firstDoc and resets the file provider, then opens
 * ImageGalleryDelivery the way a stop's camera button does, with the stop as the ORDER extra. The
 * cells helper reads the grid through its adapter as pairs of add-tile flag and cell bitmap, so
 * tests can check both which entries exist and what each shows. Changes made in the gallery are
 * then confirmed on the server through the attachments counts.
 */
package com.sydalio.avldelivery

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.MotionEvent
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.PhotoGal
import com.sydalio.avldelivery.screens.ImageGalleryDelivery
import com.sydalio.avldelivery.screens.ViewAttachments
import com.sydalio.avldelivery.screens.ViewNotes
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.ImagInfo
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** An order's photos (ImageGalleryDelivery, its grid and pager adapters, ImageUtils) and a stop's attachments (ViewAttachments). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoGalleryTest {
    /**
     * A JUnit rule, so it wraps every test; the attachment counts and deleted tasks the tests
     * assert on are read from the server it holds.
     */
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * SharedValues is process-wide state, so the held photo is reset here before each test rather
     * than depending on the order tests run in.
     */
    @Before
    fun signedInWithNoPhotoHeld() {
        signIn(stub)
        SharedValues.firstDoc = null
        freshFileProvider()
    }

    /**
     * setup() takes the activity through create, start and resume, so its fetch for the order
     * begins before the test looks at the grid.
     */
    private fun gallery(intent: Intent) = Robolectric.buildActivity(ImageGalleryDelivery::class.java, intent).setup().get()

    //As CompleteOrder's camera button opens it
    private fun forStop(taskId: String, orderId: String) =
        gallery(Intent(app, ImageGalleryDelivery::class.java).putExtra("ORDER", stop(taskId, orderId)))

    /**
     * Builds each cell through getView with no recycled view and pairs the entry's isAddicon with
     * the bitmap in its image view; the BitmapDrawable cast expects every cell, add tile included,
     * to show a bitmap. A missing adapter gives an empty list.
     */
    private fun cells(screen: ImageGalleryDelivery) = (0 until (screen.grdviewPhotos.adapter?.count ?: 0)).map {
        val cell = screen.grdviewPhotos.adapter.getView(it, null, screen.grdviewPhotos).findViewById<ImageView>(R.id.imgDelDoc)
        (screen.grdviewPhotos.adapter.getItem(it) as PhotoGal).isAddicon to (cell.drawable as BitmapDrawable).bitmap
    }

    @Test
    fun gridShowsTheOrdersPhotosThePagerOneAndDeleteRemovesIt() {
        // One photo is put on order 20303 before the screen opens, so the grid should hold that
        // photo plus the add tile: a count of 2.
        addPhoto("20303")
        val screen = forStop("1003", "20303")
        waitFor("photo and add tile") { screen.grdviewPhotos.adapter?.count == 2 }
        val (photo, tile) = cells(screen)
        assertFalse(photo.first)
        // The pixel at (5,5) must be strongly blue (above 200) with little red (below 50), which
        // shows the cell holds the decoded photo and not a placeholder.
        assertTrue(Color.blue(photo.second.getPixel(5, 5)) > 200 && Color.red(photo.second.getPixel(5, 5)) < 50)
        assertTrue(tile.first)
        //an entry goes through serialization with its photo
        val out = ByteArrayOutputStream()
        // Round-trips the first entry through Java serialization; the copy's pixel must equal the
        // cell's, so PhotoGal keeps its bitmap across serialization.
        ObjectOutputStream(out).writeObject(screen.grdviewPhotos.adapter.getItem(0))
        val copy = ObjectInputStream(out.toByteArray().inputStream()).readObject() as PhotoGal
        assertEquals(photo.second.getPixel(5, 5), copy.photo!!.getPixel(5, 5))

        // Tapping the photo opens the zoom view with a pager of one page; delete there removes it
        // on the server, where the doc count for 20303 falls to 0, and returns to the list with
        // only the add tile.
        screen.grdviewPhotos.performItemClick(null, 0, 0)
        assertEquals(View.VISIBLE, screen.viewPhotoGalZoom.visibility)
        assertEquals(1, screen.vpgrPhoto.adapter!!.count)
        screen.btnDelete.performClick()
        waitFor("deleted on the server") { attachments("20303")["doc"] == "0" }
        assertEquals(View.VISIBLE, screen.viewPhotoGalList.visibility)
        assertEquals(listOf(true), cells(screen).map { it.first })

        //four photos are the limit: no add tile
        repeat(4) { addPhoto("20304") }
        // With four photos on 20304 the grid has four entries and none is the add tile, so four is
        // the limit.
        val full = forStop("1003", "20304")
        waitFor("four photos") { full.grdviewPhotos.adapter?.count == 4 }
        assertEquals(List(4) { false }, cells(full).map { it.first })
    }

    @Test
    fun cameraAndLibraryPhotosAreAddedAndDoneUploadsThem() {
        // Order 20304 starts with no photos, so the only cell is the add tile, and tapping it
        // shows the choices panel.
        val screen = forStop("1003", "20304")
        waitFor("add tile") { screen.grdviewPhotos.adapter?.count == 1 }
        screen.grdviewPhotos.performItemClick(null, 0, 0)
        assertEquals(View.VISIBLE, screen.rlChoices.visibility)

        screen.btnTakePhoto.performClick()
        // The camera must be asked for ACTION_IMAGE_CAPTURE with a content URI as output;
        // ImagInfo._file is the file behind that URI, so writing to it stands in for the camera.
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("content", (camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))!!.scheme)
        //the camera writes a large shot where it was told; it is read downsampled
        writeImage(ImagInfo._file!!, Color.RED, width = 2600, height = 1950)
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
        waitFor("camera photo added") { screen.grdviewPhotos.adapter.count == 2 }
        // A 2600 by 1950 shot comes back 1300 wide, half the width, so the image is read
        // downsampled; the new photo is the first cell.
        assertEquals(1300, cells(screen)[0].second.width)

        // Index 1 is the add tile once one photo is in the grid.
        screen.grdviewPhotos.performItemClick(null, 1, 1)
        screen.btnFrmLibrary.performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        // The library request is wrapped: the ACTION_PICK intent travels as the started intent's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, pick.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = File(app.cacheDir, "library.png").also { writeImage(it, Color.GREEN, "png") }
        // The result data is a file URI to a green PNG in the cache dir, which makes two photos
        // plus the add tile: flags false, false, true.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("library photo added") { screen.grdviewPhotos.adapter.count == 3 }
        assertEquals(listOf(false, false, true), cells(screen).map { it.first })

        // Done uploads both photos, then finishes with RESULT_OK and COUNT 2, and the server
        // reports doc 2 for 20304.
        screen.btnDone.performClick()
        waitFor("photos uploaded") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(2, shadowOf(screen).resultIntent.getIntExtra("COUNT", 0))
        assertEquals("2", attachments("20304")["doc"])
    }

    @Test
    fun viewAttachmentsShowsAStopsPartsAndOpensThemWithoutAddOrDelete() {
        //a completed stop with a photo and a signature, as its row opens it
        fun attachmentsOf(orderId: String) = Robolectric.buildActivity(ViewAttachments::class.java, Intent(app, ViewAttachments::class.java)
            .putExtra("ORDER", orderId).putExtra("DOC", "1").putExtra("NOTE", "0")).setup().get()
        // Order 20402 opened with DOC 1 and NOTE 0 shows a photo and a signature but no notes
        // button; count and label join to "1 Photo".
        val done = attachmentsOf("20402")
        waitFor("photo and signature") { done.viewAttachment.isShown && done.llSignature.isShown }
        assertEquals("1 Photo", done.txtPhotoCount.text.toString() + done.txtPhoto.text)
        assertFalse(done.btnNotes.isShown)
        // Tapping the attachment starts the gallery with ACTION view and TASKMAP origin; opening
        // that intent shows the one photo, no add tile and an invisible delete button, so photos
        // cannot be changed from there.
        done.viewAttachment.performClick()
        val view = shadowOf(done).nextStartedActivity
        assertEquals(ConstantValues.ACTIONVIEW to ConstantValues.TASKMAP, view.getStringExtra("ACTION") to view.getStringExtra("ORIGIN"))
        val photos = gallery(view)
        waitFor("order photo") { photos.grdviewPhotos.adapter?.count == 1 }
        assertEquals(listOf(false), cells(photos).map { it.first })
        assertEquals(View.INVISIBLE, photos.btnDelete.visibility)

        // Order 20101 has a note but no photo or signature; its notes button starts ViewNotes with
        // TASKMAP origin and the order id.
        val noted = attachmentsOf("20101")
        waitFor("notes") { noted.btnNotes.isShown }
        assertEquals("1 Note", noted.txtNotesCount.text.toString())
        assertFalse(noted.viewAttachment.isShown || noted.llSignature.isShown)
        noted.btnNotes.performClick()
        val notes = shadowOf(noted).nextStartedActivity
        assertEquals(listOf(ViewNotes::class.java.name, ConstantValues.TASKMAP, "20101"),
            listOf(notes.component!!.className, notes.getStringExtra("ORIGIN"), notes.getStringExtra("ORDER")))
    }

    @Test
    fun shotsAnsweredWithAnIntentAreAddedAndDoneWaitsForEveryUpload() {
        val screen = forStop("1003", "20304")
        waitFor("add tile") { screen.grdviewPhotos.adapter?.count == 1 }
        // Each shot is answered with an empty Intent instead of null and must still be added,
        // growing the grid to n + 2: the photos so far plus the add tile.
        repeat(2) { n ->
            screen.btnTakePhoto.performClick()
            val camera = shadowOf(screen).nextStartedActivityForResult.intent
            writeImage(ImagInfo._file!!, Color.RED)
            shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent())
            waitFor("camera photo added") { screen.grdviewPhotos.adapter.count == n + 2 }
        }
        //whether the screen was closing as each upload was answered
        val closing = mutableListOf<Boolean>()
        // Records isFinishing each time mapOrdrDoc emits, once per upload answer; [false, true]
        // means the screen finishes only on the last answer, not the first.
        ViewModelProvider(screen).get(DeliveryService::class.java).mapOrdrDoc.observeForever { closing += screen.isFinishing }
        screen.btnDone.performClick()
        waitFor("photos uploaded") { closing.size == 2 }
        assertEquals(listOf(false, true), closing)
        assertEquals("2", attachments("20304")["doc"])
    }

    @Test
    fun spinnerGoesWhenNothingIsFetchedAndAPhotoThatIsNoImageStaysEmpty() {
        // Offline, the order cannot be fetched, and a gallery opened with no ORDER extra has
        // nothing to fetch; after 200 ms of main looper time neither progress dialog may still be
        // showing.
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(false)
        val offline = forStop("1003", "20304")
        val noOrder = gallery(Intent(app, ImageGalleryDelivery::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(offline.dialog.isShowing || noOrder.dialog.isShowing)

        cm.setDefaultNetworkActive(true)
        // Posts a doc whose bytes are plain text straight to the API; it still becomes a grid
        // cell, but its photo stays null because the bytes do not decode as an image.
        val doc = DeliveryOrderDoc().apply { orderId = "20304"; doc = "not an image".toByteArray(); docName = "note"; docType = "TXT" }
        runBlocking { APIService.onPostAPI().create(iCompleteOrder::class.java).iAddMobileDeliveryOrderDoc(doc) }
        val screen = forStop("1003", "20304")
        waitFor("cell and add tile") { screen.grdviewPhotos.adapter?.count == 2 }
        assertNull((screen.grdviewPhotos.adapter.getItem(0) as PhotoGal).photo)
    }

    @Test
    fun aTapAfterAnEarlierDragCloseKeepsTheNextScreen() {
        // Sends synthetic touch events at x 10 straight into onTouch on the base layout.
        fun touch(screen: ImageGalleryDelivery, action: Int, y: Float) =
            screen.onTouch(screen.baseLayout, MotionEvent.obtain(0, 0, action, 10f, y, 0))
        val dragged = forStop("1003", "20304")
        touch(dragged, MotionEvent.ACTION_DOWN, 10f)
        // Moving down 0.6 of ImageGalleryDelivery.screenHeight and releasing there closes the
        // screen.
        touch(dragged, MotionEvent.ACTION_MOVE, 10f + ImageGalleryDelivery.screenHeight * 0.6f)
        touch(dragged, MotionEvent.ACTION_UP, 10f + ImageGalleryDelivery.screenHeight * 0.6f)
        assertTrue(dragged.isFinishing)

        // screenHeight belongs to the class, not the instance, so this checks that nothing left
        // from the first screen's drag makes a plain tap close a second screen.
        val tapped = forStop("1003", "20304")
        touch(tapped, MotionEvent.ACTION_DOWN, 10f)
        touch(tapped, MotionEvent.ACTION_UP, 10f)
        assertFalse(tapped.isFinishing)
    }
}
