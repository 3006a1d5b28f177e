/*
 * Shows a list of delivery notes in a resized window that the user can drag downward to dismiss.
 * onCreate sizes the window and binds the views. If a private token is present, it then loads the
 * notes and starts observing; otherwise it sends the user to SplashScreen. The ORIGIN extra picks
 * the list source: order notes already held in SharedValues, notes fetched from DeliveryService
 * for one order, or general delivery notes. Touch handling moves baseLayout with the finger and
 * closes the screen past set thresholds, using drag state kept in the companion object.
 */
package com.sydalio.avldelivery.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.modeladapter.DeliveryNotesAdapter
import com.sydalio.avldelivery.modeladapter.DeliveryOrderNotesAdapter
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService

public class ViewNotes : AppCompatActivity(), View.OnTouchListener {

    lateinit var lstTaskNotes: ListView
    lateinit var btnClose: ImageView
    lateinit var baseLayout: ConstraintLayout
    lateinit var llViewNotes: LinearLayout

    /**
     * Filled from the ORIGIN extra and compared with ConstantValues to choose where the notes come
     * from.
     */
    var origin: String = ""
    var bundle: Bundle? = null

    private var isClosing: Boolean = false
    private var isScrollingUp: Boolean = false
    private var isScrollingDown: Boolean = false

    private val viewModel by viewModels<DeliveryService>()

    private var previousFingerPosition: Float = 0f
    private var baseLayoutPosition: Float = 0f
    private var defaultViewHeight: Int = 0


    /**
     * Progress dialog shown while the TASKMAP fetch is pending and dismissed from the observer.
     */
    var dialog: AlertDialog? = null

    /**
     * These values live on the class, not the instance, so they are shared across all instances of
     * this screen and persist after it finishes.
     */
    companion object {
        var orderId: String? = null
        var OrdrNotes: List<DeliveryOrderNote> = ArrayList()

        /**
         * Display height in pixels, used as the close threshold when dragging.
         */
        var screenHeight: Int = 0
        private var lastY: Float = 0f
        /**
         * Starting y of baseLayout, the highest point a drag may reach.
         */
        var topY: Float = 0f
        /**
         * Latest y the drag reached, even if the view was not moved there; ACTION_UP compares it
         * with half the screen height.
         */
        var bottomEdge: Float = 0f
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_notes)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            setScreen()
            initControls()
            // Without a token, the notes are not loaded and the user is sent to SplashScreen; this
            // activity finishes first so it is not left on the back stack.
            if(SharedValues.pvtToken != ""){
                initValues()
                initObserve()
            }else{
                intent = Intent(this, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Insets the window from the display size: on a 1080x2340 screen it becomes 1060 wide and 2195
     * tall, offset 2 px right and 150 px down. FLAG_LAYOUT_NO_LIMITS lets it extend past the
     * screen edges.
     */
    fun setScreen() {
        try {
            val width: Int
            val height: Int
            val metrics: DisplayMetrics = getResources().getDisplayMetrics()
            width = metrics.widthPixels
            height = metrics.heightPixels

            val params = window.attributes
            params.x = 2
            params.height = height - 145
            params.width = width - 20
            params.y = 150

            this.window.attributes = params

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                val w = window
                w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }

        } catch (e: Exception) {

        }
    }

    fun initControls() {
        try {
            baseLayout = findViewById(R.id.baseLayout)
            lstTaskNotes = findViewById(R.id.lstTaskNotes)
            btnClose = findViewById(R.id.btnClose)
            llViewNotes = findViewById(R.id.llViewNotes)

            btnClose.setOnClickListener {
                hideNotes()
            }

            // Both layouts share the one onTouch handler below.
            baseLayout.setOnTouchListener(this)
            llViewNotes.setOnTouchListener(this)

        } catch (e: Exception) {

        }
    }

    /**
     * Must run after initControls, because topY is read from baseLayout.
     */
    fun initValues() {
        try {

            screenHeight = resources.displayMetrics.heightPixels
            topY = baseLayout.y

            bundle = intent.extras
            if (bundle != null) {
                // A missing ORIGIN gives the text "null", which matches neither constant and falls
                // through to the delivery notes branch.
                origin = bundle!!.getString("ORIGIN").toString()
                orderId = bundle!!.getString("ORDER")
            }

            if (origin == ConstantValues.ORDRNOTE) {
                // A null adapter leaves the list empty.
                val adapter = if (SharedValues.delOrdrNotes != null) DeliveryOrderNotesAdapter(this, SharedValues.delOrdrNotes) else null
                lstTaskNotes.adapter = adapter
            } else if (origin == ConstantValues.TASKMAP) {
                // The progress dialog stays up until the observer in initObserve dismisses it.
                showProgress("")
                orderId?.let { viewModel.getMobileDeliveryOrderNotes(it) }
            } else {
                val adapter = if (SharedValues.delNotes != null) DeliveryNotesAdapter(this, SharedValues.delNotes) else null
                lstTaskNotes.adapter = adapter
            }

        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Serializes the untyped value to JSON and parses it back with a TypeToken, so untyped field
     * maps become DeliveryOrderNote objects.
     */
    fun convertToDeliveryOrderNotes(notes: Any): List<DeliveryOrderNote>{
        return Gson().fromJson<List<DeliveryOrderNote>>(
            Gson().toJson(notes, ArrayList::class.java),
            object : TypeToken<List<DeliveryOrderNote>>() {}.type)
    }

    fun showProgress(msg: String) {
        try {
            dialog = GeneralUtil.setProgressDialog(this, msg)
            if (dialog != null) dialog!!.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Dismisses after a 20 ms delay, posted through handler rather than run immediately.
     */
    private fun dismissProgress() {
        try {
            handler.postDelayed({
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }, 20)
        } catch (e: java.lang.Exception) {

        }
    }

    /**
     * Handles the result of getMobileDeliveryOrderNotes. The "notes" entry replaces the shared
     * OrdrNotes list and feeds the list view. The progress dialog is dismissed whether or not that
     * entry exists.
     */
    fun initObserve() {
        viewModel.mapDelOrdrNotes.observe(this) { it ->
            if(it != null) {

                it.get("notes")?.let {
                    OrdrNotes = convertToDeliveryOrderNotes(it)
                    if(OrdrNotes != null)
                    {
                        val adapter = if (OrdrNotes != null) DeliveryOrderNotesAdapter(this, OrdrNotes) else null
                        lstTaskNotes.adapter = adapter
                    }
                    dismissProgress()
                } ?: run {
                    dismissProgress()
                }
            }
        }
    }

    /**
     * Returns true for every event, so these layouts consume all touches. Example: with topY 100
     * and baseLayout at 100, a finger moving from rawY 800 to 850 moves the view to 150. Moving
     * back up stops at 100, because the view only moves while newY is above topY.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.rawY
                // Start from the current position so a plain tap does not reuse an earlier drag
                bottomEdge = baseLayout.y
            }

            MotionEvent.ACTION_MOVE -> {
                val currentY = event.rawY
                val delta = currentY - lastY
                val newY = baseLayout.y + delta

                // Prevent the View from going above the top boundary
                if (newY > topY) {
                    baseLayout.animate()
                        .y(newY)
                        .setDuration(0)
                        .start()
                }

                lastY = currentY
                bottomEdge = newY
                // Dragging the view's top to the screen height closes the screen while the finger
                // is still down.
                if(newY >= screenHeight){
                    hideNotes()
                }
            }

            MotionEvent.ACTION_UP -> {
                // On a 2340 px screen, letting go with the view's top below 1170 closes the
                // screen; otherwise the view stays where it was dropped.
                if(bottomEdge > screenHeight/2){
                    hideNotes()
                }
            }
        }
        return true
    }

    /**
     * Returns RESULT_CANCELED with the launching intent and exits with a slide animation.
     */
    fun hideNotes() {
        try {
            setResult(RESULT_CANCELED, this.intent)
            this.finish()
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down_slow)
        } catch (e: Exception) {

        }
    }

    /**
     * Closes with the same animation as hideNotes but sets no result; isClosing records that
     * closing started.
     */
    fun closeDownAndDismissDialog(currentTranslate: Float) {
        isClosing = true
        this.finish()
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down_slow)
    }

}
