/*
 * Runs a popup-style screen where a driver completes or skips one delivery order, attaching a
 * signature, photos and notes before confirming. onCreate checks for a session, then reads the
 * order, start location and action from the Intent and asks the view model for the order's
 * existing documents. The view model's LiveData observers update the photo count, show or clear
 * the signature, and close the screen with a result code. Photos from the camera or library are
 * compressed, added to deliveryPhotoGal and handed to ImageGalleryDelivery through SharedValues;
 * the gallery's returned COUNT drives the count label. Closing with a signature, photos or notes
 * pending asks for confirmation and deletes them through the view model before finishing.
 */
package com.sydalio.avldelivery.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.Button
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.model.PhotoGal
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil.Companion.isNetworkAvailable
import com.sydalio.avldelivery.utils.GeneralUtil.Companion.setProgressDialog
import com.sydalio.avldelivery.utils.GeneralUtil.Companion.showAlertDialogOnError
import com.sydalio.avldelivery.utils.GeneralUtil.Companion.showAlertDialogOnNoInternet
import com.sydalio.avldelivery.utils.ImagInfo
import com.sydalio.avldelivery.utils.ImageUtils
import com.sydalio.avldelivery.utils.ImageUtils.Companion.compressImage
import com.sydalio.avldelivery.utils.ImageUtils.Companion.createDirectoryForCamera
import com.sydalio.avldelivery.utils.ImageUtils.Companion.deleteAllFolderContents
import com.sydalio.avldelivery.utils.ImageUtils.Companion.getCaptureImageOutputUri
import com.sydalio.avldelivery.utils.ImageUtils.Companion.getPathToImage
import com.sydalio.avldelivery.utils.OnSignedCaptureListener
import com.sydalio.avldelivery.utils.SharedUtilityFunctions.Companion.disableEnableControls
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/**
 * OnSignedCaptureListener receives the bitmap from the DeliverySignature dialog, MainScope
 * supplies the scope for the async launches, and OnTouchListener drives the drag-down-to-close
 * gesture.
 */
class CompleteOrder : AppCompatActivity(), OnSignedCaptureListener, CoroutineScope by MainScope(),View.OnTouchListener {
    /**
     * Every lateinit view is bound in initControls; touching one before that throws
     * UninitializedPropertyAccessException, which the surrounding try blocks swallow.
     */
    lateinit var txtTitle:TextView
    lateinit var txtConfirm:TextView
    lateinit var btnClose:ImageView
    lateinit var btnConfmComplete:LinearLayout
    lateinit var btnCamera: LinearLayout
    lateinit var txtPhotoCount:TextView
    lateinit var txtOrderType:TextView
    lateinit var txtClientAddress:TextView
    lateinit var txtScheduledDtTime:TextView
    lateinit var txtDistance:TextView
    lateinit var txtAddSig:TextView
    lateinit var imgSign:ImageView
    /**
     * showProgress replaces this reference each time, so dismissProgress closes only the most
     * recently shown progress dialog.
     */
    lateinit var dialog: AlertDialog
    lateinit var frameMain:RelativeLayout
    lateinit var btnRemoveSig:TextView
    lateinit var brdr_sign:LinearLayout
    lateinit var ll_addSign:LinearLayout
    lateinit var btnNotes:LinearLayout
    lateinit var txtComment:TextView
    lateinit var rlChoices:RelativeLayout
    lateinit var viewChoices:LinearLayout
    lateinit var llPhotoOpt:LinearLayout
    lateinit var btnTakePhoto:TextView
    lateinit var btnFrmLibrary:TextView
    lateinit var btnCancelPhotoOpt:Button
    lateinit var txtPhoto:TextView
    lateinit var llConfmComplete:LinearLayout
    lateinit var btnDoLater:LinearLayout
    lateinit var btnProceed:LinearLayout
    lateinit var llLabel:LinearLayout
    lateinit var baseLayout:RelativeLayout
    lateinit var txtDoLater:TextView
    lateinit var txtProceed:TextView

    /**
     * Loaded in initControls and played on btnConfmComplete each time completion is confirmed.
     */
    var animationBtn: Animation? = null
    lateinit var photoGal: PhotoGal
    /**
     * Activity-scoped view model; its LiveData results are consumed by the observers registered in
     * initObserve.
     */
    val viewModel: DeliveryService by viewModels()
    /**
     * Parsed from the "STARTLOC" extra in "lat,lng" form; stays null when the extra is missing or
     * does not split into exactly two parts.
     */
    var startLoc: LatLng? = null
    /**
     * Filled by the mapDelOrdrDocID observer from the "documents" entry; its size becomes the
     * photo count label.
     */
    var docIds: List<DeliveryOrderDoc>? = null
    var deliveryOrder:DeliveryOrderDashboard? = null
    /**
     * Photos taken during this screen's lifetime; entries flagged isAddicon are stripped before
     * each new photo is appended, and the list reaches the gallery activity through
     * SharedValues.gblDeliveryPhotoGal rather than the Intent.
     */
    var deliveryPhotoGal :MutableList<PhotoGal> = ArrayList()
    /**
     * Target Uri for the camera or library; it is set before launching and may be replaced by the
     * Uri the other app returns.
     */
    private var picUri: Uri? = null
    var count:Int = 0
    /**
     * Last captured signature; a non-null value is one of the three conditions hideCompleteOrder
     * checks before closing without confirmation.
     */
    var bmpSign: Bitmap? = null
    /**
     * Holds the DELNOTE count as text once the notes screen returns; hideCompleteOrder treats a
     * non-empty value as pending work.
     */
    var notes:String = ""
    /**
     * Comes from the "ACTION" extra; ConstantValues.SKIPPED switches the title and confirmation
     * text to the skip wording.
     */
    var action:String = ""
    var bundle:Bundle? = null
    /**
     * Order matters: getPermissions reads index 0 as camera and 1 and 2 as storage, and take(1)
     * requests only the camera entry.
     */
    val PermissionSet: List<String> = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    var allPermissionsGranted = false

    /**
     * setContentView must run before initControls binds views, and initControls before initValues,
     * which writes into those views; without a private token the order setup is skipped entirely.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_complete_order)

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            setScreen()
            hideSystemUI()
            initControls()

            // An empty pvtToken is treated as no session, so the user is sent to SplashScreen
            // instead.
            if (SharedValues.pvtToken != "") {

                initValues()
                setSignatureView()
                initObserve()
            } else {
                // Assigning intent replaces this activity's own Intent; later code that reads
                // this.intent sees whatever Intent was assigned last.
                intent = Intent(this, SplashScreen::class.java)
                intent.putExtra("ORIGIN","")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch(_:Exception){ }
    }


    /**
     * Shrinks the window inside the display, e.g. a 1080x2400 display gives a 1060x2255 window
     * offset 2 px right and 150 px down, so the screen appears as a sheet.
     */
    fun setScreen() {
        try {
            val dm = resources.displayMetrics
            val height = dm.heightPixels
            val width = dm.widthPixels

            val params = window.attributes
            params.x = 2
            params.height = height - 145
            params.width = width - 20
            params.y = 150

            window.attributes = params

            // FLAG_LAYOUT_NO_LIMITS lets the window be laid out past the screen bounds rather than
            // being clamped to them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
            }
        } catch(_:Exception){ }
    }

    /**
     * Binds the views, applies the shared typeface to the confirmation texts and wires each button
     * to its action; btnProceed and btnConfmComplete both go straight to confirmOrderCompletion.
     */
    fun initControls(){
        try {
            txtTitle = findViewById(R.id.txtTitle)
            btnClose = findViewById(R.id.btnClose)
            txtOrderType = findViewById(R.id.txtOrderType)
            txtClientAddress = findViewById(R.id.txtClientAddress)
            txtScheduledDtTime = findViewById(R.id.txtScheduledDtTime)
            txtDistance = findViewById(R.id.txtDistance)
            txtAddSig = findViewById(R.id.txtAddSig)
            imgSign = findViewById(R.id.imgSign)
            btnRemoveSig = findViewById(R.id.btnRemoveSig)
            btnCamera = findViewById(R.id.btnCamera)
            txtPhotoCount = findViewById(R.id.txtPhotoCount)
            btnNotes = findViewById(R.id.btnNotes)
            btnConfmComplete = findViewById(R.id.btnConfmComplete)
            txtComment = findViewById(R.id.txtComment)
            brdr_sign = findViewById(R.id.brdr_sign)
            ll_addSign = findViewById(R.id.ll_addSign)
            frameMain = findViewById(R.id.frameMain)
            txtConfirm = findViewById(R.id.txtConfirm)
            rlChoices = findViewById(R.id.rlChoices)
            viewChoices = findViewById(R.id.viewChoices)
            llPhotoOpt = findViewById(R.id.llPhotoOpt)
            btnTakePhoto = findViewById(R.id.btnTakePhoto)
            btnFrmLibrary = findViewById(R.id.btnFrmLibrary)
            btnCancelPhotoOpt = findViewById(R.id.btnCancelPhotoOpt)
            txtPhoto = findViewById(R.id.txtPhoto)
            llConfmComplete = findViewById(R.id.llConfmComplete)
            btnDoLater = findViewById(R.id.btnDoLater)
            btnProceed = findViewById(R.id.btnProceed)
            llLabel  = findViewById(R.id.llLabel)
            baseLayout  = findViewById(R.id.baseLayout)
            txtDoLater  = findViewById(R.id.txtDoLater)
            txtProceed  = findViewById(R.id.txtProceed)

            animationBtn = AnimationUtils.loadAnimation(this, R.anim.bounce)

            txtConfirm.typeface = SharedValues.tf
            txtDoLater.typeface = SharedValues.tf
            txtProceed.typeface = SharedValues.tf

            btnCamera.setOnClickListener {
                btnCameraClick()
            }

            btnTakePhoto.setOnClickListener {
                takePhotoByCamera()
            }

            btnFrmLibrary.setOnClickListener {
                getPhotoFrmLibrary()
            }

            btnCancelPhotoOpt.setOnClickListener {
                hidePhotoSelectionOpt(viewChoices,rlChoices)
            }

            btnNotes.setOnClickListener {
                addDeliveryNotes()
            }

            btnDoLater.setOnClickListener{
                hideConfirmPopup()
            }

            btnProceed.setOnClickListener{
                confirmOrderCompletion()
            }

            btnConfmComplete.setOnClickListener{
                confirmOrderCompletion()
            }

            btnClose.setOnClickListener {
                hideCompleteOrder()
            }

            // All three layouts feed the same onTouch handler, so a drag that starts on any of
            // them moves baseLayout.
            baseLayout.setOnTouchListener(this)
            frameMain.setOnTouchListener(this)
            llLabel.setOnTouchListener(this)
        } catch(_:Exception){ }
    }

    /**
     * Draws edge to edge with the status and navigation bars hidden; a swipe shows them briefly
     * and they hide again on their own.
     */
    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(
            window,          // Window reference
            window.decorView.findViewById(android.R.id.content) // View
        )
        // Hide status bar, navigation bar, or both
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        // Let the bars reappear temporarily when the user swipes
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Drag state lives in the companion, so it is shared by every instance and outlives a single
     * screen; initValues re-reads screenHeight and topY on each open.
     */
    companion object {
        var screenHeight = 0
        var topY = 0f
        var bottomEdge = 0f
        private var lastY = 0f
    }

    /**
     * Closes the confirmation panel and re-enables the controls in frameMain; the animation is
     * cleared first so a lingering animation does not keep drawing the panel after it is hidden.
     */
    fun hideConfirmPopup()
    {
        llConfmComplete.clearAnimation()
        llConfmComplete.visibility = View.INVISIBLE
        disableEnableControls(true, frameMain)
    }

    /**
     * Reads the Intent extras and fills the header fields, then starts loading existing documents;
     * any exception prints its message and leaves the remaining steps undone.
     */
    fun initValues(){
        try {
            screenHeight = resources.displayMetrics.heightPixels
            // Records baseLayout's starting y as the upper limit onTouch will not drag above.
            topY = baseLayout.y

            bundle = intent.extras
            if(bundle != null){
                val str = bundle?.getString("STARTLOC")
                if (str != null) {
                    val strLoc = str.split(",")
                    if(strLoc.size == 2  ) {
                        // For example "43.65,-79.38" becomes LatLng(43.65, -79.38); a non-numeric
                        // part throws NumberFormatException and the catch below skips the rest of
                        // setup.
                        startLoc = LatLng(strLoc[0].toDouble(), strLoc[1].toDouble())
                    }
                }
                // A missing ACTION extra makes this cast throw on null, and the catch then skips
                // the titles, order fields and document load.
                action = bundle?.getString("ACTION") as String
            }

            if(action == ConstantValues.SKIPPED) {
                txtTitle.text = getString(R.string.lang_skip_order)
                txtConfirm.text = getString(R.string.lang_confm_skip)
            }else{
                txtTitle.text = getString(R.string.lang_comp_order)
                txtConfirm.text = getString(R.string.lang_confm_compltn)
            }
            // API 33 and later use the typed overload; older releases use the untyped call and a
            // nullable cast, so a missing extra yields null either way.
            deliveryOrder =
                if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.TIRAMISU)
                    intent.getSerializableExtra(
                        "ORDER",
                        DeliveryOrderDashboard::class.java
                    )
                else
                {
                    @Suppress("DEPRECATION")
                    intent.getSerializableExtra(
                        "ORDER"
                    ) as DeliveryOrderDashboard?

                }
            // Only "P" shows the pickup label; any other type, or a null order, shows drop-off.
            if (deliveryOrder?.orderType == "P")
            {
                txtOrderType.text = getString(R.string.lang_pickup)
            }
            else
            {
                txtOrderType.text = getString(R.string.lang_dropOff)
            }
            txtClientAddress.text = deliveryOrder?.clientAddress1
            txtScheduledDtTime.text = getString(R.string.lang_schld) + ": " + deliveryOrder?.scheduledArrivalTimeStr
            // The stop row stored its shown text, label and unit included.
            txtDistance.text = deliveryOrder?.distance

            // The "basic" plan hides the camera button and count, which leaves the photo flow
            // unreachable from this screen.
            if (SharedValues.plan == "basic") {
                btnCamera.visibility = View.INVISIBLE
                txtPhotoCount.visibility = View.INVISIBLE
            }
            else {
                btnCamera.visibility = View.VISIBLE
                txtPhotoCount.visibility = View.VISIBLE
            }
            // The photos already on the order give the count (mapDelOrdrDocID)
            deliveryOrder?.let {
                showProgress("")
                viewModel.getMobileDeliveryOrderDocs(it.orderId)
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Status codes from the view model drive everything here: "S" means success, "D" a duplicate,
     * "TD" a deleted task; observers are bound to this activity's lifecycle.
     */
    fun initObserve(){
        try {
            viewModel.isNetworkIssue.observe(this@CompleteOrder) { msg ->
                if(msg == "Y") {
                    showAlertDialogOnError(this, getString(R.string.app_name),getString(R.string.lang_slow_network),getString(R.string.lang_ok))
                }
            }

            // On "S" the bitmap kept in bmpSign by onSignatureCaptured is shown; the progress
            // dialog is dismissed for any non-null result.
            viewModel.mapSign.observe(this@CompleteOrder) { map ->
                if(map != null) {
                    if(map["status"].toString() == "S")
                    {
                        bmpSign?.let { setSignature(it) }
                    }
                    dismissProgress()
                }
            }

            // On "S" the signature area returns to its empty state; the dialog is dismissed
            // whatever the status.
            viewModel.mapSignRemove.observe(this@CompleteOrder) { map ->
                if(map != null) {
                    if(map["status"].toString() == "S")
                    {
                        RemoveSignature()
                    }
                    dismissProgress()
                }
            }

            // Maps the completion outcome to a result: "S" and "D" finish with RESULT_OK, "TD"
            // with ConstantValues.TASKDELETED, and any other status shows a retry error and keeps
            // the screen open.
            viewModel.mapOrdrAction.observe(this@CompleteOrder) { map ->
                if (map != null) {
                    try {
                        if (map["status"].toString() == "S") {
                            dismissProgress()
                            setResult(RESULT_OK, this.intent)
                            finish()
                        }
                        else if(map["status"].toString() == "D")
                        {
                            dismissProgress()
                            showAlertDialogOnDuplicate(
                                this,
                                getString(R.string.app_name),
                                getString(R.string.lang_duplicate),
                                getString(R.string.lang_ok)
                            )
                            setResult(RESULT_OK, this.intent)
                            finish()
                        }
                        else if(map["status"].toString() == "TD")
                        {
                            dismissProgress()
                            showAlertDialogOnDuplicate(
                                this,
                                getString(R.string.app_name),
                                getString(R.string.lang_task_del),
                                getString(R.string.lang_ok)
                            )
                            setResult(ConstantValues.TASKDELETED, this.intent)
                            finish()
                        }
                        else {
                            dismissProgress()
                            showAlertDialogOnError(
                                this, getString(R.string.app_name),
                                getString(R.string.err_try_again),
                                getString(R.string.lang_ok)
                            )
                        }
                    }
                    catch(_:Exception){ }
                }
            }

            // Converts the "documents" list and shows its size with a trailing space, e.g. 3
            // documents give "3 " plus the plural label and 1 gives the singular; an empty list
            // leaves the count blank, which btnCameraClick treats as no photos yet.
            viewModel.mapDelOrdrDocID.observe(this@CompleteOrder) { map ->
                if(map != null)
                {
                    val mapV = map["documents"]
                    if(mapV != null) {
                        docIds = convertToDeliveryOrderDoc(mapV)
                        if (docIds != null) {
                            if (docIds!!.isNotEmpty()) {
                                txtPhotoCount.text = docIds!!.size.toString() + " "
                                if(docIds!!.size > 1) {
                                    txtPhoto.text = getString(R.string.lang_photos)
                                }else {
                                    txtPhoto.text = getString(R.string.lang_photo)
                                }
                                dismissProgress()
                            }
                            else {
                                dismissProgress()
                            }
                        }
                        else {
                            dismissProgress()
                            showAlertDialogOnError(
                                this, getString(R.string.app_name),
                                getString(R.string.err_no_data),
                                getString(R.string.lang_ok)
                            )
                        }
                    }
                }
            }

            // Receives the result of deleteOrderDocsNotes from showConfirmCancelCompletion; only
            // "S" closes the screen as cancelled.
            viewModel.mapDelOrderAtt.observe(this@CompleteOrder) { map ->
                if(map != null)
                {
                    dismissProgress()
                    if(map["status"].toString() == "S")
                    {
                        setResult(RESULT_CANCELED, this.intent)
                        finish()
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
                    }
                }
            }

        } catch(_:Exception){ }

    }

    /**
     * The dialog cannot be dismissed by tapping outside; its OK button sets RESULT_OK and
     * finishes. It returns false for a null context or if building the dialog throws.
     */
    fun showAlertDialogOnDuplicate(context: Context?, title: String, msg: String, buttonText: String): Boolean {
        try {
            if (context == null) return false

            val alertDialog: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(context)
            alertDialog.setTitle(title)
            alertDialog.setMessage(msg)
            alertDialog.setPositiveButton(buttonText) { dialog, _ ->
                dialog.cancel()
                setResult(RESULT_OK, this.intent)
                finish()
            }

            val dialog: android.app.AlertDialog = alertDialog.create()
            dialog.setCancelable(false)
            dialog.show()
            return true
        }catch(_:Exception){ return  false }
    }

    /**
     * Round-trips through JSON to turn the loosely typed value, such as a list of maps, into typed
     * DeliveryOrderDoc objects; Gson throws if the value is not list-shaped.
     */
    fun convertToDeliveryOrderDoc(order: Any): List<DeliveryOrderDoc> {
        val gson = Gson()
        val json = gson.toJson(order, ArrayList::class.java)

        // convert json to List<DeliveryOrderDoc>
        val docListType = object : TypeToken<List<DeliveryOrderDoc>>() {}.type
        return Gson().fromJson(json, docListType)

    }

    /**
     * Turns the "tap here" text into a link that opens the signature pad; LinkMovementMethod is
     * required or the ClickableSpan never receives clicks.
     */
    fun setSignatureView() {
        try {
            val tapHereText = resources.getString(R.string.lang_tapHere)
            val mySpannableString = SpannableString(tapHereText)

            val tapHere: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    drawSignature()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#ff1492e6")
                }
            }

            // Only characters 0 through 9 of the localized text become the link.
            mySpannableString.setSpan(tapHere, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            txtAddSig.text = mySpannableString
            txtAddSig.movementMethod = LinkMovementMethod.getInstance()
        }catch(_:Exception){ }
    }

    /**
     * Shows DeliverySignature with this activity as listener; the drawn bitmap comes back through
     * onSignatureCaptured.
     */
    fun drawSignature() {
        try {
            DeliverySignature(this).show(supportFragmentManager, "signature")
        } catch (e: Exception) {

        }
    }

    /**
     * Stores the bitmap and uploads it as a JPEG (quality 80) with the order id; the signature is
     * shown only after the mapSign observer reports "S".
     */
    override fun onSignatureCaptured(bitmap: Bitmap, fileUri: String) {
        try {
            showProgress("")

            bmpSign = bitmap

            var delOrdrSign = DeliveryOrderSignature()
            deliveryOrder?.let {
                delOrdrSign.orderId = it.orderId
                delOrdrSign.doc = null
                if(bmpSign != null) {
                    bmpSign?.let { signBitmap ->
                        delOrdrSign.doc = convertImageToByteArray(
                            signBitmap
                        )
                    }
                    delOrdrSign.isDeleted = ConstantValues.NOTDELETED
                }
                if(bmpSign != null)
                {
                    // Without a network connection the progress dialog is closed and a no-internet
                    // alert appears instead of the upload.
                    if(isNetworkAvailable(this))
                    {
                        async {
                            viewModel.addMobileDeliveryOrderSignature(delOrdrSign)
                        }
                    }
                    else
                    {
                        dismissProgress()
                        showAlertDialogOnNoInternet(this)
                    }
                }
            }
        }
        catch(_:Exception){ }
    }

    /**
     * Displays the signature, hides the add prompt and arms the remove button; removal sends the
     * current bmpSign bytes through deleteSignature, and the mapSignRemove observer then calls
     * RemoveSignature.
     */
    fun setSignature(bitmap: Bitmap) {
        try {
            imgSign.setImageBitmap(bitmap)
            brdr_sign.visibility = View.VISIBLE

            ll_addSign.visibility = View.INVISIBLE
            txtAddSig.visibility = View.GONE

            btnRemoveSig.setOnClickListener {
                showProgress("")
                var delOrdrSign = DeliveryOrderSignature()
                deliveryOrder?.let {
                    delOrdrSign.orderId = it.orderId
                    delOrdrSign.doc = null
                    if(bmpSign != null) {
                        bmpSign?.let { signBitmap ->
                            delOrdrSign.doc = convertImageToByteArray(
                                signBitmap
                            )
                        }
                        delOrdrSign.isDeleted = ConstantValues.NOTDELETED
                    }
                    if(bmpSign != null)
                    {
                        if(isNetworkAvailable(this))
                        {
                            async {
                                deleteSignature(this@CompleteOrder, delOrdrSign)
                            }
                        }
                        else
                        {
                            dismissProgress()
                            showAlertDialogOnNoInternet(this)
                        }
                    }
                }
            }
        }catch(_:Exception){ }
    }

    /**
     * Restores the empty signature area and rebuilds the clickable prompt text.
     */
    fun RemoveSignature() {
        try {
            imgSign.setImageBitmap(null)
            brdr_sign.visibility = View.GONE

            ll_addSign.visibility = View.VISIBLE
            txtAddSig.visibility = View.VISIBLE

            setSignatureView()
        }catch(_:Exception){ }
    }

    /**
     * A non-empty count label means photos already exist, so the gallery opens; otherwise the flow
     * goes through runtime permissions on API 23 and later, or straight to the picker below that.
     */
    fun btnCameraClick() {
        try {
            if (txtPhotoCount.text != null && txtPhotoCount.text.isNotEmpty()) {
                intent = Intent(this, ImageGalleryDelivery::class.java)

                // Photo bitmaps travel through SharedValues rather than the Intent.
                SharedValues.gblDeliveryPhotoGal = deliveryPhotoGal
                intent.putExtra("ORDER", deliveryOrder)
                resultLauncherImage.launch(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissions()
                } else {
                    showDocSelectnOptions(false)
                }
            }
        }catch(_:Exception){ }
    }

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    var resultLauncherImage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    {
        try {
            if (it.resultCode == Activity.RESULT_OK || it.resultCode == Activity.RESULT_CANCELED ) {
                val data: Intent? = it.data
                // getInt returns 0 for a missing COUNT, so "0" clears the label; COUNT 2 gives "2
                // " plus the plural label. Both OK and CANCELED are read.
                val result: String = data?.extras?.getInt("COUNT")?.toString() ?: ""
                if (result.isNotEmpty() && result.toInt() != 0) {

                    txtPhotoCount.text = result + " "
                    if(result.toInt() > 1) {
                        txtPhoto.text = getString(R.string.lang_photos)
                    }else {
                        txtPhoto.text = getString(R.string.lang_photo)
                    }

                } else {
                    txtPhotoCount.text = ""
                }
            }
            // Re-enables the controls that showDocSelectnOptions or addDeliveryNotes disabled.
            disableEnableControls(true, frameMain)
        }catch(e:Exception){
            println(e)
        }
    }

    /********************************** Take Photo From Camera Functions **************************************/
    private fun getPermissions() {
        // Checks the camera permission and, below API 33, both storage permissions; each missing
        // one makes the whole set be requested with request code 0.
        try {
            val cameraGranted = ContextCompat.checkSelfPermission(
                this,
                PermissionSet[0]
            ) == PackageManager.PERMISSION_GRANTED
            // From Android 13 the legacy storage permissions are never granted; the camera
            // folder is the app's own, which needs none.
            val legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            val writeStorageGranted = !legacyStorage || ContextCompat.checkSelfPermission(
                this,
                PermissionSet[1]
            ) == PackageManager.PERMISSION_GRANTED
            val readStorageGranted = !legacyStorage || ContextCompat.checkSelfPermission(
                this,
                PermissionSet[2]
            ) == PackageManager.PERMISSION_GRANTED
            allPermissionsGranted = cameraGranted && writeStorageGranted && readStorageGranted

            if (!allPermissionsGranted)
                // On API 33 and later take(1) requests only the camera permission; below it all
                // three are requested.
                ActivityCompat.requestPermissions(this, PermissionSet.take(if (legacyStorage) PermissionSet.size else 1).toTypedArray(), 0)
            else
                showDocSelectnOptions(false)
        }catch(_:Exception){ }
    }

    /**
     * The picker opens only if every requested permission was granted; a denial leaves the screen
     * unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            showDocSelectnOptions(false)
    }

    /**
     * Disables frameMain's controls and slides the choice sheet up from its own height to its
     * resting place over 500 ms; fillAfter keeps it at the end position.
     */
    fun showDocSelectnOptions(isCalc:Boolean) {
        try {
            disableEnableControls(false, frameMain)
            rlChoices.visibility = View.VISIBLE
            viewChoices.visibility = View.VISIBLE
            llPhotoOpt.visibility = View.VISIBLE

            val animate = TranslateAnimation(
                0F,  // fromXDelta
                0F,  // toXDelta
                viewChoices.height.toFloat(),  // fromYDelta
                0F
            ) // toYDelta

            animate.duration = 500
            animate.fillAfter = true
            viewChoices.startAnimation(animate)
        } catch(_:Exception){ }
    }

    /**
     * Builds a capture Intent that writes the full-size photo into a file in the camera folder,
     * named with a timestamp to the second.
     */
    fun takePhotoByCamera() {
        try {
            rlChoices.visibility = View.GONE
            viewChoices.visibility = View.GONE
            createDirectoryForCamera(this)
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // we create a new picture which will be taken with the help of the camera
            @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMdd'T'HHmmss").format(Date())
            val imageName = "picture_$timeStamp.jpg"

            ImagInfo._file = File(ImagInfo._dir, String.format(imageName))

            // Below API 24 a file Uri is passed directly; from 24 on, FileProvider supplies a
            // content Uri under the packageName + ".provider" authority, and the grant flags let
            // the camera app write to it.
            if (ConstantValues.CVersion < Build.VERSION_CODES.N) {
                picUri = Uri.fromFile(ImagInfo._file)
            } else {
                ImagInfo._file?.let {
                    picUri = FileProvider.getUriForFile(
                        this,
                        this.packageName + ".provider",
                        it
                    )
                }
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)

            resultLauncherPhotoFromCamera.launch(captureIntent)
        } catch(e:Exception){
            println(e)
        }
    }

    /**
     * Cancelling re-enables the controls and skips processing; any other result code is processed
     * as a photo.
     */
    var resultLauncherPhotoFromCamera = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    {
        if (it.resultCode == Activity.RESULT_CANCELED) {
            disableEnableControls(true, frameMain)
            return@registerForActivityResult
        }
        doOnActivityResultPhotoFromCamera(it)
    }

    /**
     * Prefers a Uri the camera app returned, otherwise resolves one from picUri; compression runs
     * in a MainScope coroutine, which uses the main thread.
     */
    fun doOnActivityResultPhotoFromCamera(result: ActivityResult) {
        try {
            val data: Intent? = result.data
            if (data != null) {
                if (data.data != null) {
                    picUri = data.data
                } else {
                    picUri = getCaptureImageOutputUri(this,picUri)
                }
            }
            else {
                picUri = getCaptureImageOutputUri(this,picUri)
            }
            showProgress("")
            async {
                getCompressedImageCamera()
                dismissProgress()
            }
        } catch(e:Exception){
            println(e)
        }

    }

    fun showProgress(msg :String)
    {
        try {
            dialog = setProgressDialog(this, msg)
            dialog.show()
        }catch(_:Exception){ }
    }

    /**
     * Dismisses after a 10 ms delay on handler instead of at once.
     */
    fun dismissProgress()
    {
        try {
            handler.postDelayed({
                dialog.dismiss()
            }, 10)
        }catch(_:Exception){ }
    }

    /**
     * Scales by separate x and y factors with filtering, e.g. 1000x800 to 500x400 uses 0.5 on
     * both; returns null if the bitmap cannot be created.
     */
    fun scale(src: Bitmap, newWidth: Double, newHeight: Double): Bitmap? {
        try {
            val scaleWidth: Float = newWidth.toFloat() / src.width
            val scaleHeight: Float = newHeight.toFloat() / src.height
            val matrix = Matrix()
            matrix.postScale(scaleWidth, scaleHeight)

            return Bitmap.createBitmap(
                src, 0, 0, src.width, src.height,
                matrix, true
            )
        } catch(_:Exception) {
            return null
        }
    }

    /**
     * Compresses the captured image, shrinks it toward about 30 KB, appends it to the photo list,
     * empties the camera folder and opens the gallery.
     */
    fun getCompressedImageCamera() {
        try {
            var bmpDoc = compressImage(this, picUri, false)
            val fullBytes = ByteArrayOutputStream()
            bmpDoc?.compress(Bitmap.CompressFormat.JPEG, 80, fullBytes)
            // Ratio of the compressed size in KB to a 30 KB target
            val imageLength = (fullBytes.toByteArray().size / 1024).toDouble() / 30
            if (imageLength > 1) {
                bmpDoc = bmpDoc?.let {
                    scale(it, it.width / sqrt(imageLength), it.height / sqrt(imageLength))
                }
            }
            if (bmpDoc != null) {
                if(deliveryPhotoGal.size > 0) {
                    // Strips add-icon placeholders so the new photo is appended only among real
                    // photos.
                    deliveryPhotoGal = deliveryPhotoGal.filter { !it.isAddicon }.toMutableList()
                }
                photoGal = PhotoGal()
                photoGal.photo = bmpDoc!!
                photoGal.isAddicon = false

                deliveryPhotoGal.add(photoGal)
                // Also stored as SharedValues.firstDoc, the most recently added photo.
                SharedValues.firstDoc = photoGal
                deleteAllFolderContents(this)
                loadDeliveryGallery()
            }
        } catch(_:Exception){ }
    }

    /**
     * Publishes the photo list via SharedValues and opens the gallery; its COUNT result is handled
     * by resultLauncherImage.
     */
    fun loadDeliveryGallery() {
        try {
            intent = Intent(this, ImageGalleryDelivery::class.java)
            intent.putExtra("ORDER", deliveryOrder)
            SharedValues.gblDeliveryPhotoGal = deliveryPhotoGal
            resultLauncherImage.launch(intent)

            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        } catch(e:Exception){
            println(e)
        }
    }


    //********************* Take Photo From Library Functions **************************
    fun getPhotoFrmLibrary() {
        // Hides the choice sheet and opens a chooser for picking a JPEG or PNG image.
        try {
            rlChoices.visibility = View.GONE
            viewChoices.visibility = View.GONE
            createDirectoryForCamera(this)

            val pickIntent = Intent(Intent.ACTION_PICK)
            val mimeTypes = arrayOf("image/jpeg", "image/png", "image/jpg")
            pickIntent.type = "image/*"
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

            // This path is what the API 28 and later extension check in
            // doOnActivityResultPhotoFromLibrary reads.
            ImagInfo._file = File(ImagInfo._dir, String.format("issue{0}.jpg", Date()))

            picUri = Uri.fromFile(ImagInfo._file)
            pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)

            resultLauncherPhotoFromLibrary.launch(
                Intent.createChooser(
                    pickIntent,
                    resources.getString(R.string.action_using)
                )
            )
        }catch(_:Exception){ }
    }

    /**
     * Cancelling re-enables the controls; any other result is processed as a picked image.
     */
    var resultLauncherPhotoFromLibrary = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    {
        if (it.resultCode == Activity.RESULT_CANCELED) {
            disableEnableControls(true, frameMain)
            return@registerForActivityResult
        }
        doOnActivityResultPhotoFromLibrary(it)
    }

    /**
     * Accepts the pick only when its path ends in jpg, jpeg or png, compared case-insensitively,
     * e.g. "IMG_01.PNG" gives "png".
     */
    fun doOnActivityResultPhotoFromLibrary(result: ActivityResult) {
        try {
            val data: Intent? = result.data
            picUri = data?.data

            val photoPath: String?
            photoPath = if (ImageUtils.cVersion >= Build.VERSION_CODES.P) {
                ImagInfo._file?.path
            } else {
                getPathToImage(
                    this,
                    picUri
                )
            }

            var ext: String? = null

            if (photoPath != null) {
                ext = photoPath.substring(photoPath.lastIndexOf('.') + 1)
                ext = ext.lowercase()
            }

            if (ext == "jpg" || ext == "png" || ext == "jpeg") {
                // Unlike the camera path, compression runs synchronously between showing and
                // dismissing the progress dialog.
                showProgress("")
                getCompressedImageGallery()
                dismissProgress()
            }
        } catch(e:Exception){
            println(e)
        }

    }

    /**
     * Same size reduction and gallery hand-off as getCompressedImageCamera, with true passed to
     * compressImage instead of false.
     */
    fun getCompressedImageGallery() {
        try {
            var bmpDoc = compressImage(this, picUri, true)
            val fullBytes = ByteArrayOutputStream()
            bmpDoc?.compress(Bitmap.CompressFormat.JPEG, 80, fullBytes)
            // Ratio of the compressed size in KB to a 30 KB target
            val imageLength = (fullBytes.toByteArray().size / 1024).toDouble() / 30
            if (imageLength > 1) {
                bmpDoc = bmpDoc?.let {
                    scale(it, it.width / sqrt(imageLength), it.height / sqrt(imageLength))
                }
            }
            if (bmpDoc != null) {
                if(deliveryPhotoGal.size > 0) {
                    deliveryPhotoGal = deliveryPhotoGal.filter { !it.isAddicon }.toMutableList()
                }
                photoGal = PhotoGal()
                photoGal.photo = bmpDoc!!
                photoGal.isAddicon = false

                deliveryPhotoGal.add(photoGal)
                SharedValues.firstDoc = photoGal
                deleteAllFolderContents(this)
                loadDeliveryGallery()
            }

        } catch(_:Exception){ }
    }

    /**
     * Slides the sheet down over 500 ms and hides its container after the same delay, so the
     * container disappears once the slide ends.
     */
    fun hidePhotoSelectionOpt(choiceView: View, choiceRl: View) {
        try {
            disableEnableControls(true, frameMain)
            choiceView.visibility = View.INVISIBLE

            val animate = TranslateAnimation(
                0F,  // fromXDelta
                0F,  // toXDelta
                0F,  // fromYDelta
                choiceView.height.toFloat()
            ) // toYDelta

            animate.duration = 500
            animate.fillAfter = true
            choiceView.startAnimation(animate)

            handler.postDelayed({
                choiceRl.visibility = View.INVISIBLE
            }, 500)
        }catch(_:Exception){ }
    }

    /**
     * Handles the notes screen result: DELNOTE 3 shows "3 " plus the plural label, 1 shows "1"
     * plus the singular, and 0 or missing shows the bare label; controls are re-enabled first
     * whatever the result.
     */
    var resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ){

        try {
            disableEnableControls(true, frameMain)
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data
                data?.extras?.let { extras ->
                    notes = extras.getInt("DELNOTE").toString()
                }
                if (notes.isNotEmpty() && notes.toInt() != 0) {
                    if (notes.toInt() > 1) {
                        txtComment.text = notes + " " + resources.getString(R.string.lang_notes)
                    } else {
                        txtComment.text = "1" + resources.getString(R.string.lang_note)
                    }
                } else {
                    txtComment.text = resources.getString(R.string.lang_notes)
                }
            }

        }catch(_:Exception){ }
    }

    /**
     * Disables the controls while DeliveryNote is open; resultLauncher re-enables them when it
     * returns.
     */
    fun addDeliveryNotes() {
        try {
            disableEnableControls(false, frameMain)
            intent = Intent(this, DeliveryNote::class.java)
            intent.putExtra("ORDER", deliveryOrder)
            resultLauncher.launch(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

        }catch(_:Exception){ }
    }

    /**
     * Plays the button bounce, shows progress and hands a new TaskOrderAction with the order to
     * confirmOrderCompletionAction; the mapOrdrAction observer holds this class's finishing steps.
     * A null order shows progress without sending anything.
     */
    fun confirmOrderCompletion() {

        try {
            btnConfmComplete.startAnimation(animationBtn)
            var context: Context = this
            showProgress("")
            var taskOrdrAction: TaskOrderAction = TaskOrderAction()
            deliveryOrder?.let {
                async {
                    confirmOrderCompletionAction(taskOrdrAction, it, this@CompleteOrder, this@CompleteOrder)
                }
            }
        } catch(_:Exception){ }
    }

    /**
     * Encodes as JPEG at quality 80, the same setting used for photo size checks.
     */
    fun convertImageToByteArray(bmpDoc: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        bmpDoc.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        return baos.toByteArray()
    }

    /**
     * Closes at once as cancelled only when there is no signature, an empty photo count and no
     * notes; otherwise the user must confirm discarding them.
     */
    fun hideCompleteOrder() {
        try {
            if (bmpSign == null && (txtPhotoCount.text == null || txtPhotoCount.text.isEmpty()) &&
                notes.isEmpty()
            ) {
                setResult(RESULT_CANCELED, this.intent)
                finish()
                overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
            } else {
                showConfirmCancelCompletion()
            }
        }catch(_:Exception){ }
    }

    /**
     * OK asks the view model to delete the order's docs and notes; the screen closes only when the
     * mapDelOrderAtt observer reports "S". It always returns true.
     */
    fun showConfirmCancelCompletion():Boolean {
        val alertDialog: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.app_name)
        alertDialog.setMessage(R.string.lang_compltn_cancel_confm)
        alertDialog.setPositiveButton(R.string.lang_ok) { _, _ ->
            deliveryOrder?.let {
                showProgress("")
                viewModel.deleteOrderDocsNotes(it.taskId, it.orderId)
            }
        }

        alertDialog.setNegativeButton(R.string.lang_Cancel) { dialog, _ -> dialog.cancel() }
        val dialog: android.app.AlertDialog = alertDialog.create()
        dialog.setCancelable(false)
        dialog.show()
        return true
    }

    /**
     * Implements drag-to-close on baseLayout and consumes every event it receives.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.rawY}

            // With a 2400 px screen, releasing after a drag whose last position exceeds 1200 px
            // closes or asks to close.
            MotionEvent.ACTION_UP -> {
                // Hide when the layout was dragged past half of the screen
                if (bottomEdge > screenHeight / 2 ) {
                    hideCompleteOrder()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // A downward drag of 50 px moves the layout 50 px, but never above topY.
                val deltaY = event.rawY - lastY
                val newY = baseLayout.y + deltaY

                // Keep the baselayout from moving above its initial position
                if (newY > topY) {
                    baseLayout.animate().y(newY).setDuration(0).start()
                }
                lastY = event.rawY

                // Check if the baselayout has crossed the bottom edge of the screen
                bottomEdge = newY

                // Dragging the layout to the screen's bottom edge triggers closing without waiting
                // for release.
                if( newY >= screenHeight){
                    hideCompleteOrder()
                }
            }
        }
        return true
    }

    /**
     * Back goes through the same pending-work check as the close button.
     */
    override fun onBackPressed() {
        hideCompleteOrder()
    }

}
