/*
 * Shows a bottom sheet where the driver picks why a delivery order is skipped, then reports the
 * skip to the server. onCreate sizes the window, hides the system bars and binds the views. It
 * then reads the order from the launching intent only when a private token is set, and otherwise
 * sends the user to the splash screen. Done runs validateSkipOrder, builds a note and a task
 * action, and hands both to the view model. The observer in initObserve maps the reply status to
 * an activity result. The companion fields hold drag state that onTouch reads and writes.
 */
package com.sydalio.avldelivery.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.textfield.TextInputEditText
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/**
 * Coroutines launched here run on MainScope, so confirmSkip and its view access stay on the main
 * thread.
 */
class SkipReason : AppCompatActivity(), CoroutineScope by MainScope(),
    View.OnTouchListener {

    lateinit var baseLayout: ConstraintLayout
    lateinit var frameMain: LinearLayout
    lateinit var llTitle: LinearLayout
    lateinit var llTxtComment: LinearLayout
    lateinit var btnClose: ImageView
    lateinit var optNoHome: RadioButton
    lateinit var optWrngAdd: RadioButton
    lateinit var optOther: RadioButton
    lateinit var txtComment: TextInputEditText
    lateinit var btnDone: LinearLayout
    lateinit var dialog: AlertDialog
    lateinit var scrllComment: ScrollView
    lateinit var txtConfmSkip: TextView

    /**
     * Stays null when the intent carries no ORDER extra; confirmSkip then throws on the non-null
     * assertion, and its catch ends the attempt.
     */
    var deliveryOrder: DeliveryOrderDashboard? = null

    var animationBtn: Animation? = null

    private val viewModel: DeliveryService by viewModels()

    /**
     * These live on the class, not the instance, so every SkipReason shares them. initValues and
     * onTouch overwrite them, and topY and screenHeight are set only in initValues.
     */
    companion object {
        var topY = 0f
        private var lastY = 0f
        var bottomEdge = 0f
        var screenHeight = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skip_reason)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {

            setScreen()
            hideSystemUI()
            initControls()
            // Without a token the order and observer are never set up. The activity's intent is
            // replaced with a splash-screen intent whose ORIGIN extra is empty, and this screen
            // finishes before that screen starts.
            if (SharedValues.pvtToken != "") {
                initValues()
                initObserve()
            } else {
                intent = Intent(this@SkipReason, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }

        } catch (e: Exception) {
        }
    }

    fun initControls() {

        baseLayout = findViewById(R.id.baseLayout)
        frameMain = findViewById(R.id.frameMain)
        llTitle = findViewById(R.id.llTitle)
        btnClose = findViewById(R.id.btnClose)
        optNoHome = findViewById(R.id.optNoHome)
        optWrngAdd = findViewById(R.id.optWrngAdd)
        optOther = findViewById(R.id.optOther)
        txtComment = findViewById(R.id.txtComment)
        btnDone = findViewById(R.id.btnDone)
        llTxtComment = findViewById(R.id.llTxtComment)
        scrllComment = findViewById(R.id.scrllComment)
        txtConfmSkip = findViewById(R.id.txtConfmSkip)
        txtConfmSkip.setTypeface(SharedValues.tf)
        // Picking a fixed reason hides the comment box; only the Other option shows it.
        optNoHome.setOnClickListener {
            llTxtComment.visibility = View.GONE
        }

        optWrngAdd.setOnClickListener {
            llTxtComment.visibility = View.GONE
        }

        optOther.setOnClickListener {
            showHideComment()
        }

        // async on this activity's MainScope lets the suspend confirmSkip run from a click
        // listener.
        btnDone.setOnClickListener {
            async {
                confirmSkip()
            }
        }

        btnClose.setOnClickListener {
            hideSkip()
        }

        // All four containers share onTouch, so a drag that starts on any of them moves the whole
        // sheet.
        baseLayout.setOnTouchListener(this)
        frameMain.setOnTouchListener(this)
        llTitle.setOnTouchListener(this)
        scrllComment.setOnTouchListener(this)
    }

    fun hideSkip() {
        try {
            // Returning the original intent with RESULT_CANCELED tells the caller nothing was
            // skipped.
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        } catch (e: Exception) {
        }
    }

    fun showHideComment() {
        if (optOther.isChecked) {
            llTxtComment.visibility = View.VISIBLE
        } else {
            llTxtComment.visibility = View.GONE
        }
    }

    fun initValues() {
        val dm = resources.displayMetrics
        screenHeight = dm.heightPixels

        topY = baseLayout.y

        // The comment box starts hidden until Other is chosen.
        llTxtComment.visibility = View.GONE

        // From Android 13 the typed overload is used; older versions cast, and a missing extra
        // yields null.
        deliveryOrder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("ORDER", DeliveryOrderDashboard::class.java)
        } else {
            intent.getSerializableExtra("ORDER") as DeliveryOrderDashboard?
        }

        animationBtn = AnimationUtils.loadAnimation(this@SkipReason, R.anim.bounce)

    }

    fun initObserve() {

        // The observer runs only after a token check passes, so replies are handled only when
        // initValues has run too.
        viewModel.mapOrdrAction.observe(this) { response ->

            response?.let { resp ->

                try {

                    // Status S finishes with RESULT_OK. D and TD also show a dialog and finish; TD
                    // returns ConstantValues.TASKDELETED as the result code. Any other status
                    // keeps the screen open with a retry error.
                    if (resp["status"].toString() == "S") {
                        dismissProgress()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else if (resp["status"].toString() == "D") {
                        dismissProgress()
                        showAlertDialogOnDuplicate(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.lang_duplicate),
                            getString(R.string.lang_ok)
                        )
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else if (resp["status"].toString() == "TD") {
                        dismissProgress()
                        showAlertDialogOnDuplicate(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.lang_task_del),
                            getString(R.string.lang_ok)
                        )
                        setResult(ConstantValues.TASKDELETED, intent)
                        finish()
                    } else {
                        dismissProgress()
                        GeneralUtil.showAlertDialogOnError(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.err_try_again),
                            getString(R.string.lang_ok)
                        )
                    }

                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Returns false when context is null or the dialog cannot be built, and true once it is shown.
     * It is not cancelable, so only its button closes it, and that button also sets RESULT_OK and
     * finishes.
     */
    fun showAlertDialogOnDuplicate(
        context: Context?,
        title: String,
        msg: String,
        buttonText: String
    ): Boolean {
        if (context == null) {
            return false
        }
        try {
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setPositiveButton(buttonText) { dialog, which ->
                dialog.cancel()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            val alertDialog = builder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    fun setScreen() {
        try {
            val dm = resources.displayMetrics
            val height = dm.heightPixels
            val width = dm.widthPixels

            // The window is offset to x 2, y 150 and shrunk by margins. On a 2400 by 1080 display
            // this gives height 2255 and width 1060.
            window.attributes = window.attributes.apply {
                x = 2
                window.attributes.height = (height - 145)
                window.attributes.width = (width - 20)
                y = 150
            }

            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, so the sheet
            // can be dragged off the bottom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
            }
        } catch (e: Exception) {

        }
    }


    fun showProgress(msg: String) {
        try {
            // Keeps the dialog in the lateinit field so dismissProgress can close it later.
            dialog = GeneralUtil.setProgressDialog(this@SkipReason, msg)
            dialog.show()
        } catch (e: Exception) {
        }
    }

    private fun dismissProgress() {
        try {
            // Dismissal is posted 100 ms later rather than done at once.
            handler.postDelayed(Runnable {
                dialog.dismiss()
            }, 100)
        } catch (e: Exception) {

        }
    }

    suspend fun confirmSkip() {

        // The bounce plays on every tap, even when validation then fails.
        btnDone.startAnimation(animationBtn)
        if (!validateSkipOrder()) {
            return
        }

        // Both objects are created outside the try so the second try can still send them.
        val deliveryOrderNote = DeliveryOrderNote()
        val taskOrderAction = TaskOrderAction()
        try {
            showProgress("")

            deliveryOrderNote.apply {
                // Throws a NullPointerException when no order was passed; the catch below then
                // closes the progress dialog and returns.
                orderId = deliveryOrder!!.orderId
                // Epoch milliseconds at the moment of confirming.
                doneTime = Calendar.getInstance().timeInMillis
                // Calling toString on a null-safe chain gives the text "null" when vehInfo is
                // null, for both user fields.
                doneBy = SharedValues.vehInfo?.accountUser.toString()
                doneByName = SharedValues.vehInfo?.defaultDriverName.toString()

                // The note is the typed comment for Other, or else the label of the checked fixed
                // option. validateSkipOrder ensures one option is checked, so the final branch
                // means Wrong Address.
                if (optOther.isChecked) {
                    note = txtComment.text.toString()
                } else if (optNoHome.isChecked) {
                    note = optNoHome.text.toString()
                } else {
                    note = optWrngAdd.text.toString()
                }
                isDeleted = ConstantValues.NOTDELETED

                // This check only warns; building the request continues whether or not the network
                // is available.
                if (txtComment.text.toString().isNotEmpty()) {
                    if (!GeneralUtil.isNetworkAvailable(this@SkipReason)) {
                        GeneralUtil.showAlertDialogOnNoInternet(this@SkipReason)
                    }
                }
            }

            taskOrderAction.apply {
                taskId = deliveryOrder!!.taskId
                orderId = deliveryOrder!!.orderId

                // The location is formatted as "latitude,longitude", for example "12.5,77.6", and
                // resolved to a place name. With no current fix, both location and locName keep
                // their defaults.
                SharedValues.mCurrentLocation?.let {
                    location = it.latitude.toString() + "," + it.longitude.toString()
                    val response = APIService.getGoogleLocationName(
                        it.latitude.toString(),
                        it.longitude.toString(),
                        this@SkipReason
                    )
                    locName = response
                }
            }

        } catch (e: Exception) {
            dismissProgress()
            return
        }

        try {
            // The action is marked as skipped before the network check, so it is set even when
            // nothing is sent.
            taskOrderAction.action = ConstantValues.SKIPPED
            if (GeneralUtil.isNetworkAvailable(this)) {
                // The note is queued first and the order action second. The reply handled in
                // initObserve arrives through mapOrdrAction.
                viewModel.addMobileDeliveryOrderNote(deliveryOrderNote)
                viewModel.setMobileTaskOrderAction(taskOrderAction)
            } else {
                dismissProgress()
                GeneralUtil.showAlertDialogOnNoInternet(this)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fails with the same message in two cases: when no option is checked, or when Other is
     * checked with an empty comment. Text in the comment box is ignored for the fixed options.
     */
    fun validateSkipOrder(): Boolean {
        if (!optNoHome.isChecked && !optWrngAdd.isChecked && !optOther.isChecked) {
            GeneralUtil.showAlertDialogOnError(
                this@SkipReason,
                getString(R.string.app_name),
                getString(R.string.lang_enter_reasn),
                getString(R.string.lang_ok)
            )
            return false
        } else {

            if (optOther.isChecked) {
                if (txtComment.text.isNullOrEmpty()) {
                    GeneralUtil.showAlertDialogOnError(
                        this@SkipReason,
                        getString(R.string.app_name),
                        getString(R.string.lang_enter_reasn),
                        getString(R.string.lang_ok)
                    )
                    return false
                }
            }
        }

        return true
    }

    private fun hideSystemUI() {
        // Draws edge to edge and hides the status and navigation bars; a swipe brings them back
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller =
            WindowInsetsControllerCompat(window, window.decorView.findViewById(android.R.id.content))
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }


    // Dragging the sheet down far enough closes the screen
    override fun onTouch(v: View, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.rawY
                // Start from the current position so a plain tap does not reuse an earlier drag
                bottomEdge = baseLayout.y
            }
            // On release, the sheet closes if its last top was below the middle of the screen. For
            // example, with screenHeight 2000 the limit is 1000, so a drop at y 1100 closes it and
            // a drop at 900 does not.
            MotionEvent.ACTION_UP -> if (bottomEdge > screenHeight / 2) {
                finish()
                overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
            }

            MotionEvent.ACTION_MOVE -> {
                // The new top is the current y plus the finger's movement since the last event.
                val newTop = baseLayout.y + (event.rawY - lastY)
                // Only moves downward from the start position, so the sheet cannot be dragged
                // above topY.
                if (newTop > topY) {
                    baseLayout.animate().y(newTop).setDuration(0).start()
                }
                lastY = event.rawY
                // Records the proposed top even when the move was rejected, so ACTION_UP judges
                // the finger's travel.
                bottomEdge = newTop
                // Dragging the top fully off the screen closes it at once, without waiting for
                // release.
                if (newTop >= screenHeight) {
                    finish()
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
                }
            }
        }
        // Every event is consumed, so these views' own touch handling, such as the ScrollView's
        // scrolling, does not run.
        return true
    }

}
