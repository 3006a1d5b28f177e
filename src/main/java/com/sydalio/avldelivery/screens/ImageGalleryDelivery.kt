/*
 * Shows the photos attached to a delivery order or task in a grid, lets the user add up to three
 * photos by camera or from the library, view them full size in a pager, delete them, and upload
 * the new ones. onCreate checks for a token, then initValues reads the intent and asks
 * DeliveryService for the documents. The observers in initObserve turn each LiveData answer into
 * PhotoGal entries and rebuild the grid. lstphotoGal is what the grid and pager show, including a
 * trailing add tile, and deliveryPhotoGal holds only this session's photos. Done uploads those
 * photos and closes once every upload has answered "S". Dragging the layout down closes the
 * screen.
 */
package com.sydalio.avldelivery.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryTaskDoc
import com.sydalio.avldelivery.model.PhotoGal
import com.sydalio.avldelivery.modeladapter.DeliveryPageAdapter
import com.sydalio.avldelivery.modeladapter.PhotoGalAdapterDelivery
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.ImagInfo
import com.sydalio.avldelivery.utils.ImageUtils
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/**
 * Implements CoroutineScope through mainScope, so every async block started here runs on the main
 * thread. The touch listener drives drag-to-close on the views wired in initControls.
 */
class ImageGalleryDelivery : AppCompatActivity(), CoroutineScope, View.OnTouchListener {
    /**
     * The getter is read only when a coroutine is started, so it is not affected by mainScope
     * being declared further down.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext
    /**
     * Created through viewModels(), so it outlives configuration changes. Its LiveData fields are
     * observed in initObserve.
     */
    private val viewModel: DeliveryService by viewModels()
    var bundle: Bundle? = null
    /**
     * Comes from the ORDER extra. When it is null, nothing is fetched, deleted or uploaded for an
     * order.
     */
    var deliveryOrder: DeliveryOrderDashboard? = null
    var docObj: DeliveryOrderDoc? = null
    var docObjTask: DeliveryTaskDoc? = null
    /**
     * Its size is the number of document answers expected, compared with docCount in the
     * mapDelOrdrDocObj observer. It is filled either from the server list or from
     * SharedValues.listDocId in view mode.
     */
    var docIds:  List<DeliveryOrderDoc>? = null
    //region controls
    lateinit var grdviewPhotos: GridView
    lateinit var viewPhotoGalList: LinearLayout
    lateinit var viewPhotoGalZoom: LinearLayout
    lateinit var vpgrPhoto: ViewPager
    lateinit var viewChoices: LinearLayout
    /**
     * The bounce animation played on the Done button.
     */
    var animationBtn: Animation? = null
    /**
     * Each showProgress replaces this, so dismissProgress closes only the dialog shown most
     * recently.
     */
    lateinit var dialog: AlertDialog
    lateinit var btnTakePhoto: TextView
    lateinit var btnFrmLibrary: TextView
    lateinit var btnBack2Gal: ImageView
    lateinit var btnDelete: ImageView
    lateinit var btnDeletetxt: TextView
    lateinit var btnDone: ImageView
    lateinit var btnGoback: ImageView
    lateinit var btnClose: ImageView
    lateinit var btn_cancel: Button
    /**
     * First the file URI handed to the camera as EXTRA_OUTPUT, then the URI of the image actually
     * returned. ImageUtils.compressImage reads it in both compression methods.
     */
    private var picUri: Uri? = null
    private val mainScope: CoroutineScope = MainScope()
    lateinit var rlChoices: RelativeLayout
    /**
     * Bound to the main looper. It runs the delayed dialog dismissal and hides the choices
     * backdrop once its slide animation ends.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var llTitle: LinearLayout
    lateinit var baseLayout: FrameLayout
    /**
     * A scratch field reused both for each new photo and for the add tile.
     */
    lateinit var photoGal: PhotoGal
    lateinit var adapter: PhotoGalAdapterDelivery
    /**
     * The list the grid and pager show. When more photos may be added, its last entry is an add
     * tile (isAddicon). Several methods replace it with a filtered copy rather than changing it,
     * so adapters built before that keep the old list. This is why LoadDeliveryPhotoGallery builds
     * a new adapter every time.
     */
    var lstphotoGal: MutableList<PhotoGal> = mutableListOf()
    var count: Int = 0
    /**
     * Taken from the ACTION extra. ConstantValues.ACTIONVIEW hides delete and never appends the
     * add tile.
     */
    var action: String = ""
    /**
     * Photos taken or picked on this screen only. These are the photos Done uploads, and its size
     * is the target for newCount.
     */
    var deliveryPhotoGal: MutableList<PhotoGal> = mutableListOf()
    /**
     * Counts every mapDelOrdrDocObj answer. Back reports it as COUNT.
     */
    var docCount: Int = 0
    /**
     * newCount is raised by the mapOrdrDoc observer once per upload answered "S"; the screen
     * finishes when it equals deliveryPhotoGal.size, that is once every session photo is stored.
     */
    var newCount: Int = 0
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. The result is handled by doOnActivityResultPhotoFromCamera.
     */
    var resultLauncherPhotoFromCamera =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            doOnActivityResultPhotoFromCamera(result)
        }
    /**
     * Same pattern for the library chooser. Results go to doOnActivityResultPhotoFromLibrary.
     */
    var resultLauncherPhotoFromLibrary =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            doOnActivityResultPhotoFromLibrary(result)
        }
    //endregion
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_gallery_delivery)
        // Keeps the display awake for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            hideSystemUI()
            initControls()
            setScreen()

            // Documents are requested only when a token is present. Otherwise the user is sent to
            // the splash screen and this activity closes.
            if(SharedValues.pvtToken != "") {
                // Shown before any request is made. It is closed by the observers, by the
                // no-network branch or by the isNetworkIssue signal.
                showProgress("")
                initValues()
                initObserve()
            }else{
                // This replaces the activity's own intent with one for the splash screen and an
                // empty ORIGIN.
                intent = Intent(this@ImageGalleryDelivery, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {
            println(e)
        }
    }
    /**
     * Shrinks the window by fixed pixel margins and offsets it. On a 1080×2400 display the window
     * becomes 1060×2255, placed at x 2 and y 150.
     */
    fun setScreen(){
        try{
            val displayMetrics = resources.displayMetrics
            val heightInPixels = displayMetrics.heightPixels
            val widthInPixels = displayMetrics.widthPixels
            val params = window.getAttributes()
            params.x = 2
            params.height = heightInPixels-145
            params.width = widthInPixels-20
            params.y = 150
            this.window.setAttributes(params)
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges, which the drag
            // in onTouch relies on when it moves the layout downwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
        }catch(_:Exception){}
    }
    /**
     * Binds every view, starts in grid mode with the photo choices hidden, and wires the clicks.
     * Close and Goback share one handler, as do the delete icon and its text.
     */
    fun initControls() {
        try {
            baseLayout = findViewById<FrameLayout>(R.id.baseLayout)
            llTitle = findViewById<LinearLayout>(R.id.llTitle)
            grdviewPhotos = findViewById(R.id.grdviewPhotos)
            viewPhotoGalList = findViewById(R.id.viewPhotoGalList)
            viewPhotoGalZoom = findViewById(R.id.viewPhotoGalZoom)
            vpgrPhoto = findViewById(R.id.vpgrPhoto)
            viewChoices = findViewById(R.id.viewChoices)
            rlChoices = findViewById(R.id.rlChoices)
            btn_cancel = findViewById(R.id.btn_cancel)
            btnTakePhoto = findViewById(R.id.btnTakePhoto)
            btnFrmLibrary = findViewById(R.id.btnFrmLibrary)
            btnBack2Gal = findViewById(R.id.btnBack2Gal)
            btnDelete = findViewById(R.id.btnDelete)
            btnDeletetxt = findViewById(R.id.btnDeletetxt)
            btnDone = findViewById(R.id.btnDone)
            btnGoback = findViewById(R.id.btnGoback)
            btnClose = findViewById(R.id.btnClose)
            animationBtn = AnimationUtils.loadAnimation(this, R.anim.bounce)
            val tab = findViewById<TabLayout>(R.id.dots)
            // The dot indicator follows the pager's pages, so it updates on its own whenever a new
            // adapter is set.
            tab.setupWithViewPager(vpgrPhoto, true)
            rlChoices?.visibility = View.GONE
            viewChoices?.visibility = View.GONE
            viewPhotoGalList.visibility = View.VISIBLE
            viewPhotoGalZoom.visibility = View.GONE
            btnTakePhoto.setOnClickListener {btnTakePhoto_Click()  }
            btnFrmLibrary.setOnClickListener {btnPhotoFrmLibrary_Click() }
            btn_cancel.setOnClickListener {btn_cancel_Click() }
            btnBack2Gal.setOnClickListener {btnBack2Gal_Click() }
            btnDelete.setOnClickListener {btnDelete_Click()}
            btnDeletetxt.setOnClickListener {btnDelete_Click() }
            btnDone.setOnClickListener {btnDone_Click() }
            btnGoback.setOnClickListener {btnGoback_Click() }
            btnClose.setOnClickListener {btnGoback_Click() }
            // The add tile opens the camera or library choices. Any other cell opens the pager at
            // that index. The index stays valid after loadDeliveryPhotos strips the tile, because
            // the tile is always last.
            grdviewPhotos.setOnItemClickListener { parent, view, position, id ->
                if (lstphotoGal[position].isAddicon) {
                    showPhotoOptions()
                } else {
                    loadDeliveryPhotos(position)
                }
            }
            // These three surfaces feed onTouch, so dragging the header or the grid area moves the
            // whole layout.
            baseLayout!!.setOnTouchListener(this)
            llTitle!!.setOnTouchListener(this)
            viewPhotoGalList!!.setOnTouchListener(this)
        } catch (_: java.lang.Exception) {
        }
    }
    /**
     * Draws edge to edge and hides the status and navigation bars. A swipe shows them for a short
     * time only.
     */
    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView.findViewById<View>(android.R.id.content))
        windowInsetsController.let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    /**
     * Reads the intent, records the drag limits and starts the document requests. Every answer
     * arrives later through the observers in initObserve.
     */
    fun initValues() {
        try {
            // Used by onTouch as both the distance that closes the screen and, halved, the release
            // threshold.
            screenHeight = resources?.displayMetrics?.heightPixels!!
            // The lowest Y the drag allows. onTouch never moves the layout above it.
            topY = baseLayout.getY()
            // From API 33 the typed getSerializableExtra overload is used. Older releases use the
            // untyped call and a cast.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                deliveryOrder = intent.getSerializableExtra("ORDER", DeliveryOrderDashboard::class.java)
            }else {
                deliveryOrder = intent.getSerializableExtra("ORDER") as DeliveryOrderDashboard?
            }
            if (deliveryOrder != null) {
                // Asks for the order's document list, which arrives in mapDelOrdrDocID. When
                // offline, the progress dialog is closed and an alert is shown instead.
                if(GeneralUtil.isNetworkAvailable(this)) {
                    viewModel.getMobileDeliveryOrderDocs(deliveryOrder!!.orderId)
                }else{
                    dismissProgress()
                    GeneralUtil.showAlertDialogOnNoInternet(this)
                }
            } else if (intent.getStringExtra("ACTION") != ConstantValues.ACTIONVIEW) {
                // Nothing is fetched; view mode's documents dismiss it as they arrive
                dismissProgress()
            }
            // action is assigned only here, after the branch above. That is why the branch reads
            // the ACTION extra straight from the intent.
            bundle = intent.extras
            if (bundle != null) {
                bundle!!.getString("ACTION")?.let { action = it }
                // origin lives in the companion object, so it keeps its value across instances of
                // this activity until the next ORIGIN extra overwrites it.
                bundle!!.getString("ORIGIN")?.let { origin = it }
            }

            // In view mode the document IDs come from SharedValues instead of the server list.
            // Entries with a null docId are skipped.
            if (action == ConstantValues.ACTIONVIEW) {
                if (origin == ConstantValues.TASKMAP) {
                    // Set here so the docCount comparison in the mapDelOrdrDocObj observer has a
                    // target in view mode.
                    docIds = SharedValues.listDocId
                    for(i in 0 until SharedValues.listDocId.size){
                        val docId = SharedValues.listDocId[i].docId
                        if (docId != null) {
                            viewModel?.getMobileDeliveryOrderDocObj(docId)
                        }
                    }
                }
                if (origin == ConstantValues.TASKDET) {
                    // Each task document answers through mapDelTaskDoc, which appends it to the
                    // grid one at a time.
                    for(i in 0 until SharedValues.listTaskDocId.size){
                        val docId = SharedValues.listTaskDocId[i].docId
                        if (docId != null) {
                            viewModel?.getMobileDeliveryTaskDoc(docId)
                        }
                    }
                }
            }
        } catch (_: java.lang.Exception) {
        }
    }
    /**
     * Round-trips the untyped LiveData value through Gson JSON so its keys map by name onto
     * DeliveryTaskDoc's fields.
     */
    fun  convertToDeliveryTaskDocObj(taskDoc: Any): DeliveryTaskDoc {
        val gson = Gson()
        val json: String = gson.toJson(taskDoc)
        return gson.fromJson(json,object : TypeToken<DeliveryTaskDoc>(){}.type)
    }
    /**
     * Registers every observer once, in onCreate after initValues. The requests may already be
     * running, but a LiveData value set before observe is still delivered when the activity
     * starts.
     */
    fun initObserve() {
        try {

            // Each task document is decoded from its "doc" string, appended, and the grid is
            // rebuilt. Task documents never get an add tile.
            viewModel.mapDelTaskDoc.observe(this) { result ->
                val obj = result["doc"]
                if (obj != null) {
                    docObjTask = convertToDeliveryTaskDocObj(obj)
                    if (docObjTask!= null) {
                        val strdoc = docObjTask?.doc
                        val gal = PhotoGal()
                        gal.photo = strdoc?.let { convertToBitmap(it) }
                        lstphotoGal.add(gal)
                        LoadDeliveryPhotoGallery()
                        dismissProgress()
                        if (action == ConstantValues.ACTIONVIEW) {
                            btnDelete.visibility = View.INVISIBLE
                            btnDeletetxt.visibility = View.INVISIBLE
                        }
                    } else {
                        GeneralUtil.showAlertDialogOnError(this, getString(R.string.app_name), getString(R.string.err_no_data), getString(R.string.lang_ok))
                    }
                }
            }
            // "Y" only closes the progress dialog. Any other value is ignored.
            viewModel.isNetworkIssue?.observe(this, Observer { result ->
                if (result  != null) {
                    if (result == "Y") {
                        dismissProgress()
                    }
                }
            })
            // Answers to the uploads sent by saveImages. Each "S" counts once. When the count
            // reaches the number of session photos, the screen returns RESULT_OK and closes. With
            // two new photos it finishes on the second "S". Any other status leaves the screen
            // open. A missing status becomes the string "null".
            viewModel.mapOrdrDoc?.observe(this, Observer { result ->
                if (result  != null) {
                    val obj = result["status"].toString()
                    if (obj == "S"){
                        newCount++
                        System.out.println(newCount)
                        System.out.println(deliveryPhotoGal.size)
                        if(newCount == deliveryPhotoGal.size) {
                            // The activity's own intent is reused as the result, so the extras it
                            // was started with go back along with COUNT.
                            val intent = this.intent
                            // COUNT is every shown photo, loaded or new, without the add tile.
                            val lstPhotos = lstphotoGal.filter { !it.isAddicon }
                            intent.putExtra("COUNT", lstPhotos.size)
                            setResult(RESULT_OK,intent)
                            finish()
                        }
                    }
                }
            })
            // The order's document list. It is converted, and each docId is requested separately,
            // giving one mapDelOrdrDocObj answer per document.
            viewModel.mapDelOrdrDocID?.observe(this, Observer { result ->
                if (result  != null) {
                    val obj = result["documents"]
                    if (obj != null) {
                        docIds = convertToDeliveryOrderDoc(obj)
                        if (docIds!= null) {
                            if(docIds!!.isNotEmpty()) {
                                for(i in 0 until (docIds?.size!!)) {
                                    val docId = docIds?.get(i)?.docId
                                    if (docId != null) {
                                        viewModel?.getMobileDeliveryOrderDocObj(docId)
                                    }
                                }
                            }else{
                                // With no stored documents, the shared first photo, if any, goes
                                // into both lists, so Done uploads it along with any new ones.
                                val doc = SharedValues.firstDoc
                                if (doc != null) {
                                    lstphotoGal.add(doc!!)
                                    deliveryPhotoGal.add(doc!!)
                                }
                                // With firstDoc present the list holds one photo, so an add tile
                                // follows and the grid shows two cells. Without it the grid shows
                                // only the tile.
                                if(lstphotoGal.size < 3){
                                    var drawable: Bitmap? = null
                                    drawable = ImageUtils.drawableToBitmap(this)
                                    photoGal = PhotoGal()
                                    photoGal.photo = drawable
                                    photoGal.isAddicon = true
                                    lstphotoGal.add(photoGal)
                                }
                                LoadDeliveryPhotoGallery()
                                dismissProgress()
                            }
                        } else {
                            dismissProgress()
                            GeneralUtil.showAlertDialogOnError(this, getString(R.string.app_name), getString(R.string.err_no_data), getString(R.string.lang_ok))
                        }
                    }
                }
            })

            // One answer per requested document. Each is decoded and appended, and the grid is
            // rebuilt after every arrival.
            viewModel.mapDelOrdrDocObj?.observe(this, Observer { result ->
                if (result  != null) {
                    var obj = result
                    if (obj!= null) {
                        // Counted before conversion, so docCount matches the number of answers
                        // received whatever they contain.
                        docCount++
                        docObj = convertToDeliveryOrdrDocObj(obj)
                        if (docObj!= null) {
                            val strdoc = docObj?.doc.toString()
                            val gal = PhotoGal()
                            // The server docId is kept on the entry so that btnDelete_Click can
                            // name it in the delete request.
                            gal.docId = docObj?.docId
                            gal.photo = strdoc?.let { convertToBitmap(it) }
                            lstphotoGal.add(gal)
                            LoadDeliveryPhotoGallery()
                            dismissProgress()
                            // Runs once, on the last expected answer. Outside view mode an add
                            // tile is appended only while fewer than four documents are shown. Two
                            // documents give three cells, while four give no tile.
                            if (docIds != null && docCount == docIds!!.size) {
                                if (action != ConstantValues.ACTIONVIEW && docCount < 4) {
                                    var drawable: Bitmap? = null

                                    drawable = ImageUtils.drawableToBitmap(this)
                                    val addGal = PhotoGal()
                                    addGal.photo = drawable
                                    addGal.isAddicon = true
                                    lstphotoGal.add(addGal)
                                }
                                if (action == ConstantValues.ACTIONVIEW) {
                                    btnDelete.visibility = View.INVISIBLE
                                    btnDeletetxt.visibility = View.INVISIBLE
                                }
                                dismissProgress()
                            }
                        } else {
                            dismissProgress()
                            GeneralUtil.showAlertDialogOnError(this, getString(R.string.app_name), getString(R.string.err_no_data), getString(R.string.lang_ok))
                        }
                    }
                }
            })
            // Answers to btnDelete_Click's request. The progress dialog is closed whatever the
            // status says.
            viewModel.mapOrdrDel?.observe(this, Observer { result ->
                if (result  != null) {
                    var obj = result["status"].toString()
                    if (obj == "S"){
                        dismissProgress()

                    }
                }
                dismissProgress()
            })
        }catch(e:Exception){}
    }
    /**
     * Only the exact PNG data-URI prefix is stripped; any other prefix stays and goes to the
     * decoder. Malformed Base64 throws IllegalArgumentException. Bytes that are not an image make
     * decodeByteArray return null, and the photo is then left empty.
     */
    fun  convertToBitmap(imageStr: String): Bitmap? {
        val encodeByte =  Base64.decode(imageStr.replace("data:image/png;base64,", ""), Base64.DEFAULT)
        // The whole decoded byte array is handed to the decoder.
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
    }
    /**
     * Expects a list value. It is serialized as an ArrayList and parsed back as
     * List<DeliveryOrderDoc>, so each element's keys map onto the class by name.
     */
    fun  convertToDeliveryOrderDoc(order: Any): List<DeliveryOrderDoc> {
        val gson = Gson()
        val json: String = gson.toJson(order, ArrayList::class.java)
        return gson.fromJson(json,object : TypeToken<List<DeliveryOrderDoc>>(){}.type)
    }
    /**
     * Same Gson round trip as convertToDeliveryTaskDocObj, for a single order document.
     */
    fun  convertToDeliveryOrdrDocObj(ordrDoc: Any): DeliveryOrderDoc {
        val gson = Gson()
        val json: String = gson.toJson(ordrDoc)
        return gson.fromJson(json,object : TypeToken<DeliveryOrderDoc>(){}.type)
    }
    //region Load Gallery and Zoom Functions
    fun LoadDeliveryPhotoGallery() {
        // Switches to grid mode and wraps the current lstphotoGal in a new adapter, so the grid
        // reflects whichever list object the field holds now.
        try {
            viewPhotoGalList.visibility = View.VISIBLE

            viewPhotoGalZoom.visibility = View.GONE
            adapter = PhotoGalAdapterDelivery(this, lstphotoGal)
            grdviewPhotos.adapter = adapter
        } catch (e: Exception) {
        }
    }
    /**
     * Shows the backdrop, then slides the choices panel up from its own height to its resting
     * place over 500 ms. fillAfter keeps it at the end position.
     */
    fun showPhotoOptions() {
        try {
            rlChoices?.visibility = View.VISIBLE
            viewChoices?.visibility = View.VISIBLE
            val animate = TranslateAnimation(0f, 0f, viewChoices.getHeight().toFloat(), 0f)
            animate.duration = 500L
            animate.fillAfter = true
            viewChoices.startAnimation(animate)
        } catch (_: java.lang.Exception) {
        }
    }
    /**
     * Slides the panel down by its height. The backdrop is hidden after 500 ms, matching the
     * animation length, so it stays up until the slide ends.
     */
    fun btn_cancel_Click() {
        try {
            viewChoices?.visibility = View.INVISIBLE
            val animate = TranslateAnimation(0f, 0f, 0f, viewChoices.getHeight().toFloat())
            animate.duration = 500L
            animate.fillAfter = true
            viewChoices.startAnimation(animate)
            handler.postDelayed(Runnable { rlChoices?.visibility = View.INVISIBLE }, 500)
        } catch (_: java.lang.Exception) {
        }
    }
    /**
     * Closes the choices and starts the camera with a new file as the output target. The reply
     * goes to doOnActivityResultPhotoFromCamera.
     */
    fun btnTakePhoto_Click() {
        try {
            rlChoices?.visibility = View.GONE
            viewChoices?.visibility = View.GONE
            ImageUtils.createDirectoryForCamera(this)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The name carries the current time to the second, giving one picture_<timestamp>.jpg
            // file per shot.
            val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss")
            val currentDateAndTime: String = sdf.format( Date())
            val filename = "picture_"+"$currentDateAndTime"+".jpg"
            // ImagInfo._file is shared state in ImageUtils' package, and the library path reads it
            // again later.
            ImagInfo._file = File(ImagInfo._dir, String.format(filename))
            // From API 24 a content URI is built through FileProvider, with read and write granted
            // to the camera app. The "$packageName.provider" authority must match the provider
            // declared in the manifest.
            if (ConstantValues.CVersion < Build.VERSION_CODES.N) {
                // Below API 24, a plain file URI is passed.
                picUri = Uri.fromFile(ImagInfo._file)
            } else {
                ImagInfo._file?.let {
                    picUri = FileProvider.getUriForFile(this, "$packageName.provider", it)
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            // The camera writes the full-size image to this URI instead of returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            resultLauncherPhotoFromCamera.launch(intent)
        } catch (_: java.lang.Exception) { }
    }
    /**
     * When the camera honours EXTRA_OUTPUT it usually returns no Intent, and the image sits at
     * picUri. A result that carries an Intent may name the image instead. Either way the photo is
     * compressed and added.
     */
    fun doOnActivityResultPhotoFromCamera(result: ActivityResult) {
        try {
            val data = result.data
            if (data != null) {
                if (data.data != null) {
                    picUri = data.data
                } else {
                    // getCaptureImageOutputUri is given the URI that was sent with the request.
                    picUri = ImageUtils?.getCaptureImageOutputUri(this, picUri)
                }
            } else {
                picUri = ImageUtils?.getCaptureImageOutputUri(this, picUri)
            }
            showProgress("")
            // Because the scope runs on the main dispatcher, compression starts on the main thread
            // after this method returns, and the dialog is closed once it ends.
            async {
                getCompressedImageCamera()
                dismissProgress()
            }
        }catch(e:Exception){
            println(e)
        }
    }
    /**
     * Re-encodes the photo as JPEG at quality 80 and measures the result in KB. When it is over 30
     * KB, both sides are divided by the square root of size/30, so the pixel count falls by that
     * factor. A 120 KB image of 2000×1500 gives ratio 4 and becomes 1000×750.
     */
    fun  getCompressedImageCamera() {
        try {
            val myBitmap = ImageUtils.compressImage(this, picUri, false)
            val out = ByteArrayOutputStream()
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
            val imageInByteArray = out.toByteArray()
            // This is integer division, so 30,700 bytes counts as 29 KB, gives a ratio under 1 and
            // the bitmap is kept unscaled.
            val imageInKB = imageInByteArray.size / 1024
            val ratio = imageInKB.toDouble() / 30
            var newWidth: Double = 0.0
            var newHeight: Double = 0.0
            if (ratio > 1.0 && myBitmap != null) {
                newWidth = myBitmap.width / sqrt(ratio)
                newHeight = myBitmap.height / sqrt(ratio)
                val convertedBitmap: Bitmap = scale(myBitmap!!, newWidth, newHeight)
                if (convertedBitmap != null) {
                    // The add tile is removed first so the new photo lands at the end. It is then
                    // re-added while the list has fewer than four entries. Two photos and a tile
                    // become two, then three, then four with the tile, while a fourth photo leaves
                    // no tile.
                    if(lstphotoGal.size > 0) {
                        val lstPhotos = lstphotoGal.filter { !it.isAddicon }
                        lstphotoGal = lstPhotos.toMutableList()
                    }
                    photoGal = PhotoGal()
                    photoGal.photo = convertedBitmap
                    photoGal.isAddicon = false
                    if (photoGal != null) {
                        lstphotoGal.add(photoGal)
                        deliveryPhotoGal.add(photoGal)
                        if (lstphotoGal.size < 4) {
                            var drawable: Bitmap? = null

                            drawable = ImageUtils.drawableToBitmap(this)
                            photoGal = PhotoGal()
                            photoGal.photo = drawable
                            photoGal.isAddicon = true
                            lstphotoGal.add(photoGal)
                        }
                        ImageUtils.deleteAllFolderContents(this)
                        LoadDeliveryPhotoGallery()
                    }
                }
            } else {
                // Below the size limit, the decoded bitmap is used as is, with the same list
                // handling.
                if (myBitmap != null) {
                    // small enough already, kept unscaled
                    val convertedBitmap: Bitmap = myBitmap
                    if (convertedBitmap != null) {
                        if(lstphotoGal.size > 0) {
                            val lstPhotos = lstphotoGal.filter { !it.isAddicon }
                            lstphotoGal = lstPhotos.toMutableList()
                        }
                        photoGal = PhotoGal()
                        photoGal.photo = convertedBitmap
                        photoGal.isAddicon = false
                        if (photoGal != null) {
                            lstphotoGal.add(photoGal)
                            deliveryPhotoGal.add(photoGal)
                            if (lstphotoGal.size < 4) {
                                var drawable: Bitmap? = null

                                drawable = ImageUtils.drawableToBitmap(this)
                                photoGal = PhotoGal()
                                photoGal.photo = drawable
                                photoGal.isAddicon = true
                                lstphotoGal.add(photoGal)
                            }
                            ImageUtils.deleteAllFolderContents(this)
                            LoadDeliveryPhotoGallery()
                        }
                    }
                }
            }
        }catch(e:Exception){}
    }
    /**
     * Closes the choices and opens a chooser for JPEG or PNG images. The reply goes to
     * doOnActivityResultPhotoFromLibrary.
     */
    fun btnPhotoFrmLibrary_Click() {
        try {
            rlChoices?.visibility = View.GONE
            viewChoices?.visibility = View.GONE
            ImageUtils.createDirectoryForCamera(this)
            val intent = Intent(Intent.ACTION_PICK)

            val mimeTypes = arrayOf("image/jpeg", "image/png","image/jpg" )
            intent.type = "image/*";
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // This sets ImagInfo._file, whose path doOnActivityResultPhotoFromLibrary uses for the
            // extension check from API 28 on.
            ImagInfo._file = File(ImagInfo._dir, String.format("serviceItm{0}.jpg", Date()))
            picUri = Uri.fromFile(ImagInfo._file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            resultLauncherPhotoFromLibrary.launch(Intent.createChooser(intent, resources.getString(R.string.action_using)))
        } catch (e: Exception) {}
    }
    /**
     * Resizes src to the given size through a matrix. The factors are the new size over the old,
     * so 2000 to 1000 gives 0.5. Filtering is on for a smoother result.
     */
    fun scale(src: Bitmap, newWidth: Double, newHeight: Double): Bitmap
    {
        var bitmap: Bitmap? = null
        val width = src.width
        val height = src.height
        val scaleWidth = newWidth.toFloat()/width
        val scaleHeight = newHeight.toFloat()/height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        val scale = resources.displayMetrics.density
        bitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true)
        return bitmap
    }
    /**
     * Takes the picked URI and checks the file extension. Only jpg, jpeg or png continue to
     * compression. Anything else is dropped without a message.
     */
    fun doOnActivityResultPhotoFromLibrary(result: ActivityResult) {
        try {
            val data: Intent? = result.data
            picUri = data?.data
            var filePath: String? = null
            var ext: String? = null
            // From API 28 the path is the one set before the chooser opened, not the picked
            // file's. Below that, it is resolved from the picked URI.
            if (ImageUtils.cVersion >= Build.VERSION_CODES.P){
                filePath = ImagInfo._file?.path
            }else{
                filePath = ImageUtils.getPathToImage(this, picUri)
            }
            if (filePath != null) {
                // The text after the last dot, in lower case, so "photo.JPEG" gives "jpeg". A path
                // with no dot yields the whole path, which fails the check.
                ext = filePath.substring(filePath.lastIndexOf(".") + 1).lowercase()
            }
            if (ext != null) {
                if (ext == "jpg" || ext == "png" || ext == "jpeg") {
                    showProgress("")
                    // Unlike the camera path, compression runs straight away, inside this call.
                    getCompressedImageGallery()
                    dismissProgress()
                }
            }
        }catch(e:Exception){
            println(e)
        }
    }
    /**
     * Waits 100 ms, then dismisses whatever dialog the field holds at that time.
     */
    private fun dismissProgress() {
        try {
            handler.postDelayed(Runnable { dialog.dismiss() }, 100L)
        } catch (e: java.lang.Exception) {
        }
    }
    /**
     * Builds a new progress dialog through GeneralUtil and shows it, replacing the field's earlier
     * dialog.
     */
    fun showProgress(msg: String) {
        try {
            dialog = GeneralUtil.setProgressDialog(this, msg)
            dialog?.let { dialog.show() }
        } catch (_: java.lang.Exception) {
        }
    }
    /**
     * Same size rule and list handling as getCompressedImageCamera, for the image picked from the
     * library. Only the last argument of compressImage differs.
     */
    fun  getCompressedImageGallery() {
        try {
            val myBitmap = ImageUtils.compressImage(this, picUri, true)
            val out = ByteArrayOutputStream()
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
            val imageInByteArray = out.toByteArray()
            val imageInKB = imageInByteArray.size / 1024
            val ratio = imageInKB.toDouble() / 30
            var newWidth: Double = 0.0
            var newHeight: Double = 0.0
            // The 30 KB target is the same as in the camera path. For example, 60 KB gives ratio
            // 2, so each side is divided by about 1.414.
            if (ratio > 1.0 && myBitmap != null) {
                newWidth = myBitmap.width / sqrt(ratio)
                newHeight = myBitmap.height / sqrt(ratio)
                val convertedBitmap: Bitmap = scale(myBitmap!!, newWidth, newHeight)
                if (convertedBitmap != null) {
                    if(lstphotoGal.size > 0) {
                        val lstPhotos = lstphotoGal.filter { !it.isAddicon }
                        lstphotoGal = lstPhotos.toMutableList()
                    }
                    photoGal = PhotoGal()
                    photoGal.photo = convertedBitmap
                    photoGal.isAddicon = false
                    if (photoGal != null) {
                        lstphotoGal.add(photoGal)
                        deliveryPhotoGal.add(photoGal)
                        if (lstphotoGal.size < 4) {
                            var drawable: Bitmap? = null

                            drawable = ImageUtils.drawableToBitmap(this)
                            photoGal = PhotoGal()
                            photoGal.photo = drawable
                            photoGal.isAddicon = true
                            lstphotoGal.add(photoGal)
                        }
                        ImageUtils.deleteAllFolderContents(this)
                        LoadDeliveryPhotoGallery()
                    }
                }
            } else {
                if (myBitmap != null) {
                    // small enough already, kept unscaled
                    val convertedBitmap: Bitmap = myBitmap
                    if (convertedBitmap != null) {
                        if(lstphotoGal.size > 0) {
                            val lstPhotos = lstphotoGal.filter { !it.isAddicon }
                            lstphotoGal = lstPhotos.toMutableList()
                        }
                        photoGal = PhotoGal()
                        photoGal.photo = convertedBitmap
                        photoGal.isAddicon = false
                        if (photoGal != null) {
                            lstphotoGal.add(photoGal)
                            deliveryPhotoGal.add(photoGal)
                            if (lstphotoGal.size < 4) {
                                var drawable: Bitmap? = null

                                drawable = ImageUtils.drawableToBitmap(this)
                                photoGal = PhotoGal()
                                photoGal.photo = drawable
                                photoGal.isAddicon = true
                                lstphotoGal.add(photoGal)
                            }
                            ImageUtils.deleteAllFolderContents(this)
                            LoadDeliveryPhotoGallery()
                        }
                    }
                }
            }
        }catch(e:Exception){}
    }
    /**
     * Switches to pager mode. The add tile is removed here, and btnBack2Gal_Click puts it back, so
     * the pager and delete indices cover only real photos.
     */
    fun loadDeliveryPhotos(position:Int) {
        try {
            viewPhotoGalZoom.visibility = View.VISIBLE
            viewPhotoGalList.visibility = View.GONE
            val lstPhotos = lstphotoGal.filter { !it.isAddicon }
            lstphotoGal = lstPhotos.toMutableList()
            val lp = vpgrPhoto.layoutParams
            // The pager takes half the screen height, for example 1200 px on a 2400 px display.
            val height: Int = resources?.displayMetrics?.heightPixels!! / 2
            lp.height = height
            vpgrPhoto.requestLayout()
            val myCustomPagerAdapter = DeliveryPageAdapter(this, lstphotoGal)
            vpgrPhoto.adapter = myCustomPagerAdapter
            vpgrPhoto.setCurrentItem(position, true);
        } catch (e: Exception) {
        }
    }
    /**
     * Returns to the grid. Outside view mode an add tile is appended while there are fewer than
     * four entries, so three photos still get one.
     */
    fun btnBack2Gal_Click() {
        try {
            viewPhotoGalZoom.visibility = View.GONE
            viewPhotoGalList.visibility = View.VISIBLE

            if(lstphotoGal.size < 4) {
                if (action != ConstantValues.ACTIONVIEW) {
                    var drawable: Bitmap? = null
                    drawable = ImageUtils.drawableToBitmap(this)
                    photoGal = PhotoGal()
                    photoGal.photo = drawable
                    photoGal.isAddicon = true
                    lstphotoGal.add(photoGal)
                }
            }
            LoadDeliveryPhotoGallery()
        } catch (e: Exception) {
        }
    }
    /**
     * The pager index is a position in lstphotoGal. deliveryPhotoGal holds only this session's
     * photos, so the photo removed there is dropped from it as well when it is one of them.
     */
    fun btnDelete_Click() {
        try {
            // The pager page is the index into lstphotoGal, which holds no add tile while the
            // pager is shown.
            val position = vpgrPhoto.currentItem
            // A server delete is sent only when there is an order. The answer arrives in
            // mapOrdrDel, which closes the progress dialog. A photo added this session has no
            // docId.
            if(deliveryOrder != null) {
                val doc = DeliveryOrderDoc()
                doc.orderId = deliveryOrder!!.orderId
                doc.docId = lstphotoGal[position].docId
                doc.doc = lstphotoGal[position].photo?.let { convertImageToByteArray(it) }
                doc.isDeleted = ConstantValues.NOTDELETED
                showProgress("")
                if(GeneralUtil.isNetworkAvailable(this)) {
                    viewModel.deleteMobileDeliveryOrderDoc(doc)
                }else{
                    // When offline, only the alert is shown. The photo is still removed from the
                    // screen below.
                    GeneralUtil.showAlertDialogOnNoInternet(this)
                }
            }
            // removeAt returns the removed entry, which is then dropped from deliveryPhotoGal too.
            // If it is not a session photo, that list is unchanged.
            deliveryPhotoGal.remove(lstphotoGal.removeAt(position))
            // The pager reloads at the same index so the next photo takes its place. ViewPager
            // clamps an index past the end to the last page. An empty list returns to the grid.
            if(lstphotoGal.isNotEmpty()) {
                loadDeliveryPhotos(position)
            } else {
                btnBack2Gal_Click()
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Clears the shared photo state, then uploads every session photo. In that case the screen
     * closes only from the mapOrdrDoc observer. With no new photos it returns at once.
     */
    fun btnDone_Click() {
        try {
            btnDone.startAnimation(animationBtn)
            SharedValues.gblDeliveryPhotoGal.clear()
            SharedValues.firstDoc = null
            showProgress("")
            if(deliveryPhotoGal.size > 0) {
                for (i in 0 until deliveryPhotoGal.size) {
                    deliveryPhotoGal[i].photo?.let { saveImages(it) }
                }

            }else{
                val intent = this.intent
                val lstPhotos = lstphotoGal.filter { !it.isAddicon }
                if(lstPhotos.size > 0) {
                    // COUNT is an Int when there are photos and an empty String otherwise, so the
                    // caller has to cope with both extra types.
                    intent.putExtra("COUNT", lstPhotos.size)
                }else{
                    intent.putExtra("COUNT", "")
                }
                this@ImageGalleryDelivery.setResult(
                    RESULT_OK,
                    intent
                )
                finish()
            }
        } catch (e: Exception) {
            println(e)
        }
    }
    /**
     * Encodes as JPEG at quality 80, the same quality the compression methods measure with.
     */
    fun convertImageToByteArray(bmpDoc: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bmpDoc.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }
    /**
     * Clears every list and the shared state, then returns RESULT_CANCELED. COUNT is the number of
     * server documents loaded, or an empty String when there were none.
     */
    fun btnGoback_Click() {
        try {
            val intent = this.intent

            SharedValues.gblDeliveryPhotoGal.clear()
            lstphotoGal.clear()
            deliveryPhotoGal.clear()
            SharedValues.firstDoc = null
            if (docCount > 0) {
                intent.putExtra("COUNT", docCount)
            }else{
                intent.putExtra("COUNT", "")
            }
            setResult(RESULT_CANCELED,intent)
            finish()
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        } catch (e: Exception) {

        }
    }
    /**
     * Uploads one photo as a JPEG order document named with the app name and the current time in
     * milliseconds. The answer arrives in the mapOrdrDoc observer. Without an order nothing is
     * sent.
     */
    fun saveImages(photo:Bitmap) {
        try {
            if (deliveryOrder != null) {
                val deliveryOrderDoc = DeliveryOrderDoc()
                deliveryOrderDoc.orderId = deliveryOrder!!.orderId
                deliveryOrderDoc.doc = convertImageToByteArray(photo)
                deliveryOrderDoc.docName = getString(R.string.app_name)+" "+System.currentTimeMillis().toString()
                deliveryOrderDoc.docType = "JPEG"
                deliveryOrderDoc.isDeleted = ConstantValues.NOTDELETED
                if(GeneralUtil.isNetworkAvailable(this)) {
                    // One async per photo, all on the main scope, so the requests start in call
                    // order.
                    async {
                        viewModel.addMobileDeliveryOrderDoc(deliveryOrderDoc)
                    }
                }else{
                    GeneralUtil.showAlertDialogOnNoInternet(this)
                }
            }
        } catch (e: Exception) {}
    }
    //endregion
    companion object {
        /**
         * Companion fields are shared by every instance of this screen. lastY is the raw Y of the
         * previous touch event.
         */
        private var lastY = 0f
        /**
         * Display height in pixels, set in initValues.
         */
        var screenHeight: Int = 0
        var topY // initial y-position of baseLayout
                = 0f
        var bottomEdge = 0f // last dragged y-position of baseLayout
        /**
         * Set from the ORIGIN extra. It selects which shared ID list is loaded in view mode.
         */
        var origin = ""
    }
    /**
     * Drags baseLayout vertically by the finger's movement. Reaching the screen height, or
     * releasing past half of it, closes the screen through btnGoback_Click.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are used because the layout itself moves under the finger.
                lastY = event.rawY
                // Start from the current position so a plain tap does not reuse an earlier drag
                bottomEdge = baseLayout.getY()
            }
            MotionEvent.ACTION_MOVE -> {

                // The finger's movement since the last event, added to the layout's current Y,
                // gives the target Y.
                var nextY = event.rawY - lastY
                nextY += baseLayout.getY()
                // The layout never moves above its starting Y. An upward drag past it is ignored,
                // although bottomEdge still records it.
                if (nextY > topY) {
                    baseLayout!!.animate().y(nextY).setDuration(0) // move whole layout
                        .start()
                }
                lastY = event.rawY
                bottomEdge = nextY
                // Once the target reaches the screen height, the screen closes even before the
                // finger lifts.
                if (nextY >= screenHeight) {
                   this@ImageGalleryDelivery.btnGoback_Click()
                }
            }
            MotionEvent.ACTION_UP -> {
                // bottomEdge is the layout's position at the touch down or its last move.
                if (bottomEdge > screenHeight/2) {
                    this@ImageGalleryDelivery.btnGoback_Click()
                }
            }
        }
        // Returning true consumes every event on the views this listener is attached to.
        return true
    }
}
