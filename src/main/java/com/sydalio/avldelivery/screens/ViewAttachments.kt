/*
 * Shows one order's attachments by asking DeliveryService for its documents, notes and signature,
 * then filling the screen from the three LiveData answers. onCreate binds the views first. With a
 * private token it registers the observers and only then starts the requests; without one it opens
 * the splash screen instead. Each observer turns the untyped map answer into model objects through
 * a Gson round trip before counting or decoding. The three sections start hidden, and only an
 * observer that gets content shows its own section.
 */
package com.sydalio.avldelivery.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService

/**
 * An order's attachments, opened from a stop row with its ORDER id: the photos count (opens the
 * gallery in view mode), the notes count (opens ViewNotes) and the signature. A part the order
 * does not have stays hidden.
 */
class ViewAttachments : AppCompatActivity() {

    lateinit var txtTitle: TextView
    lateinit var btnClose: ImageView
    lateinit var viewAttachment: LinearLayout
    lateinit var txtPhotoCount: TextView
    lateinit var txtPhoto: TextView
    lateinit var btnNotes: LinearLayout
    lateinit var txtNotesCount: TextView
    lateinit var llSignature: LinearLayout
    lateinit var imgSign: ImageView

    /**
     * viewModels() scopes the DeliveryService to this activity; its answers come back only through
     * the LiveData observed in initObserve.
     */
    private val viewModel: DeliveryService by viewModels()
    var orderId: String = ""
    /**
     * Null until the documents answer arrives; then it holds the parsed list, which is also copied
     * to SharedValues.listDocId.
     */
    var docIds: List<DeliveryOrderDoc>? = null
    var bundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_attachments)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            initControls()
            // Without a private token nothing is observed or requested, and the screen is replaced
            // by SplashScreen.
            if (SharedValues.pvtToken != "") {
                initObserve()
                initValues()
            } else {
                intent = Intent(this, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
                // Finishing before starting the splash screen takes this screen off the back
                // stack, so Back from the splash screen does not return here.
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    fun initControls() {
        try {
            txtTitle = findViewById(R.id.txtTitle)
            btnClose = findViewById(R.id.btnClose)
            viewAttachment = findViewById(R.id.viewAttachment)
            txtPhotoCount = findViewById(R.id.txtPhotoCount)
            txtPhoto = findViewById(R.id.txtPhoto)
            btnNotes = findViewById(R.id.btnNotes)
            txtNotesCount = findViewById(R.id.txtNotesCount)
            llSignature = findViewById(R.id.llSignature)
            imgSign = findViewById(R.id.imgSign)

            txtTitle.text = getString(R.string.lang_view_attchmnts)
            // All three sections are hidden up front; an answer that fails, is missing or is empty
            // leaves its section hidden.
            viewAttachment.visibility = View.GONE
            btnNotes.visibility = View.GONE
            llSignature.visibility = View.GONE

            btnClose.setOnClickListener { hideAttachments() }
            viewAttachment.setOnClickListener { viewPhotos() }
            btnNotes.setOnClickListener { viewNotes() }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    fun initValues() {
        try {
            bundle = intent.extras
            if (bundle != null) {
                // Without an ORDER extra, orderId stays empty and the three requests are still
                // sent with it.
                bundle!!.getString("ORDER")?.let { orderId = it }
            }
            // Offline, no request is made, so the screen keeps only its title and close button
            // behind the alert.
            if (GeneralUtil.isNetworkAvailable(this)) {
                viewModel.getMobileDeliveryOrderDocs(orderId)
                viewModel.getMobileDeliveryOrderNotes(orderId)
                viewModel.getMobileDeliveryOrderSignatureObj(orderId)
            } else {
                GeneralUtil.showAlertDialogOnNoInternet(this)
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    fun initObserve() {
        try {
            // The ids are kept in SharedValues.listDocId, where the gallery's view mode reads them.
            viewModel.mapDelOrdrDocID.observe(this) { map ->
                map?.get("documents")?.let {
                    // Example: a documents list of 3 entries shows "3 " with lang_photos, 1 entry
                    // shows "1 " with lang_photo, and an empty list keeps the photo row hidden.
                    docIds = convertToDeliveryOrderDoc(it)
                    // Replaced on every documents answer, even an empty one, so the gallery sees
                    // the latest list.
                    SharedValues.listDocId = docIds!!.toMutableList()
                    if (docIds!!.isNotEmpty()) {
                        txtPhotoCount.text = docIds!!.size.toString() + " "
                        if (docIds!!.size > 1) {
                            txtPhoto.text = getString(R.string.lang_photos)
                        } else {
                            txtPhoto.text = getString(R.string.lang_photo)
                        }
                        viewAttachment.visibility = View.VISIBLE
                    }
                }
            }

            viewModel.mapDelOrdrNotes.observe(this) { map ->
                map?.get("notes")?.let {
                    // A notes list of 4 shows "4 " plus lang_notes; a list of 1 uses lang_note; an
                    // empty list keeps the notes button hidden.
                    val notes = convertToDeliveryOrderNotes(it)
                    if (notes.isNotEmpty()) {
                        if (notes.size > 1) {
                            txtNotesCount.text = notes.size.toString() + " " + getString(R.string.lang_notes)
                        } else {
                            txtNotesCount.text = "1" + getString(R.string.lang_note)
                        }
                        btnNotes.visibility = View.VISIBLE
                    }
                }
            }

            // The answer carries the signature's own fields, its image Base64 text in "doc".
            viewModel.mapDelOrdrSig.observe(this) { map ->
                if (map != null) {
                    // Serializing the map back to JSON and parsing it as DeliveryOrderSignature
                    // fills fields whose names match the map's keys.
                    val sign = Gson().fromJson(Gson().toJson(map), DeliveryOrderSignature::class.java)
                    // A null or empty doc leaves the signature section hidden.
                    val strdoc = sign?.doc?.toString()
                    if (!strdoc.isNullOrEmpty()) {
                        imgSign.setImageBitmap(convertToBitmap(strdoc))
                        llSignature.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    fun convertToDeliveryOrderDoc(docs: Any): List<DeliveryOrderDoc> {
        val gson = Gson()
        // The answer holds Gson's generic maps. Writing them out as JSON and reading them back
        // with the TypeToken yields typed DeliveryOrderDoc objects, matched by field name.
        val json = gson.toJson(docs, ArrayList::class.java)
        return gson.fromJson(json, object : TypeToken<List<DeliveryOrderDoc>>() {}.type)
    }

    fun convertToDeliveryOrderNotes(notes: Any): List<DeliveryOrderNote> {
        val gson = Gson()
        val json = gson.toJson(notes, ArrayList::class.java)
        return gson.fromJson(json, object : TypeToken<List<DeliveryOrderNote>>() {}.type)
    }

    fun convertToBitmap(imageStr: String): Bitmap {
        // The PNG data-URL prefix is stripped when present; a bare Base64 string passes through
        // unchanged before decoding.
        val encodeByte = Base64.decode(imageStr.replace("data:image/png;base64,", ""), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
    }

    fun viewPhotos() {
        try {
            val intent = Intent(this, ImageGalleryDelivery::class.java)
            // ACTIONVIEW with origin TASKMAP opens the gallery read-only on the ids stored in
            // SharedValues.listDocId by the documents observer.
            intent.putExtra("ACTION", ConstantValues.ACTIONVIEW)
            intent.putExtra("ORIGIN", ConstantValues.TASKMAP)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        } catch (e: Exception) {
            println(e.message)
        }
    }

    fun viewNotes() {
        try {
            // From TASKMAP, ViewNotes loads the order's notes itself.
            val intent = Intent(this, ViewNotes::class.java)
            // Only the order id is passed, not the notes already counted here.
            intent.putExtra("ORIGIN", ConstantValues.TASKMAP)
            intent.putExtra("ORDER", orderId)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        } catch (e: Exception) {
            println(e.message)
        }
    }

    fun hideAttachments() {
        try {
            // Returns RESULT_CANCELED with this screen's own intent to the caller, then slides
            // out.
            setResult(RESULT_CANCELED, this.intent)
            this.finish()
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down_slow)
        } catch (e: Exception) {
            println(e.message)
        }
    }
}
