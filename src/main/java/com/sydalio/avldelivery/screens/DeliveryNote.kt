/*
 * Shows the notes on one delivery order and the task's comments, lets the driver add a note, and
 * closes like a sheet when dragged down. At startup the window is sized and made full screen, the
 * views are bound, and the order is read from the ORDER extra before its notes are requested.
 * Three view-model LiveData streams come back through initObserve: one for the notes list, one for
 * the comment rows, and one for the result of a save. Saving runs from commitDeliveryNote to the
 * mapOrdrNote observer, which clears the box and reloads the notes. A handler loop refreshes the
 * comments every delay ms between onResume and onPause, and the drag state lives in companion
 * fields shared by onTouch and initValues.
 */
package com.sydalio.avldelivery.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.modeladapter.DeliveryOrderNotesAdapter
import com.sydalio.avldelivery.modeladapter.TaskCommentAdapter
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * MainScope makes launch run on the main thread, and the activity is the touch listener for its
 * own drag-to-close gesture.
 */
class DeliveryNote : AppCompatActivity(), CoroutineScope by MainScope(), View.OnTouchListener {


    lateinit var btnClose: ImageView
    lateinit var lstOrdrNotes: ListView
    lateinit var edtOrdrNote: EditText
    lateinit var btnSaveNote: ImageView
    lateinit var btnSayHi: LinearLayout
    lateinit var llTaskComments: LinearLayout
    lateinit var dialog: AlertDialog
    lateinit var emptyTaskComment: RelativeLayout
    lateinit var baseLayout: ConstraintLayout

    /**
     * Stays null until initValues reads the ORDER extra; while it is null, saving and loading
     * notes do nothing.
     */
    var deliveryOrder: DeliveryOrderDashboard? = null

    private val viewModel: DeliveryService by viewModels()
    /**
     * Empty until the order is read; the comment poll sends whatever value it holds.
     */
    var taskId: String = ""
    var bundle: Bundle? = null
    lateinit var scrllComment: ScrollView
    lateinit var llTitle: LinearLayout
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds between task-comment refreshes, and also the wait before the first one.
     */
    var delay = 5000
    var runnable: Runnable? = null
    lateinit var mainScrollView: ScrollView
    /**
     * Set by the mapTaskComments observer and turned into rows by showTaskComments.
     */
    var taskComments: List<DeliveryTaskComment>? = null
    var prevCount = 0
    var isfirstload = true
    var index: Int = 0
    var toppos = 0
    /**
     * initValues reads baseLayout.y, so it must run after initControls has bound the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_note)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setScreen()
        hideSystemUI()
        initControls()
        initValues()
        initObserve()
    }

    /**
     * Insets the window from the screen size: on a 1080x2400 display it becomes 1060 wide and 2255
     * high, placed at x=2, y=150. Failures are ignored and leave the default size.
     */
    fun setScreen() {
        try {
          this.window?.let {
              val metrics = this.resources.displayMetrics
              val height = metrics.heightPixels
              val width = metrics.widthPixels
              val lp = it.attributes
              lp.x = 2 // left
              lp.height = height - 145
              lp.width = width - 20
              lp.y = 150 // top
              it.attributes = lp

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  this.window.setFlags(
                      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                  )
              }
          }
        } catch (e: Exception) {
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView.findViewById(android.R.id.content))
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * An exception stops the rest of the binding, and only its message is printed.
     */
    fun initControls() {
        try {
            baseLayout = findViewById(R.id.baseLayout)
            lstOrdrNotes = findViewById(R.id.lstOrdrNotes)
            edtOrdrNote = findViewById(R.id.edtOrdrNote)
            btnClose = findViewById(R.id.btnClose)
            btnSaveNote = findViewById(R.id.btnSaveNote)

            llTaskComments = findViewById(R.id.llTaskComments)
            emptyTaskComment = findViewById(R.id.emptyTaskComment)
            scrllComment = findViewById(R.id.scrllComment)
            llTitle = findViewById(R.id.llTitle)


            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )

            btnClose.setOnClickListener {
                hideNotes()
            }

            edtOrdrNote.addTextChangedListener(textWatcher)

            btnSaveNote.setOnClickListener {
                commitDeliveryNote()
            }

            // Returning false lets the keyboard carry on with its default Done handling after the
            // save.
            edtOrdrNote.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitDeliveryNote()
                }
                false
            }

            lstOrdrNotes.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                }

                // Records the first visible row and its offset below the top padding; a child at
                // top 10 with padding 4 gives toppos 6.
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    try {
                        index = lstOrdrNotes.firstVisiblePosition
                        val v = lstOrdrNotes.getChildAt(0)
                        toppos = if (v == null) 0 else v.top - lstOrdrNotes.paddingTop
                    } catch (ex: java.lang.Exception) {
                    }
                }
            })

            // All three views share onTouch, so a drag on any of them moves the whole sheet.
            baseLayout.setOnTouchListener (this)
            scrllComment.setOnTouchListener (this)
            llTitle.setOnTouchListener (this)


        } catch (ex: Exception) {
            println(ex.message)
        }
    }


    /**
     * Each call replaces dialog, so dismissProgress only closes the latest one.
     */
    fun showProgress(msg: String) {
        try {
            dialog = GeneralUtil.setProgressDialog(this, msg)
            dialog.show()
        } catch (ex: Exception) {
        }
    }

    /**
     * The dismissal is posted 100 ms later on the main handler, not done at once.
     */
    private fun dismissProgress() {
        try {
            handler.postDelayed({
                dialog.dismiss()
            }, 100)
        } catch (ex: Exception) {

        }
    }

    /**
     * Empty text only raises an alert. Otherwise a progress dialog opens and a note is built from
     * the order and the vehicle info, and the server reply arrives later in the mapOrdrNote
     * observer.
     */
    fun commitDeliveryNote() {
        try {
            val check = edtOrdrNote.text.toString().length
            if (check > 0) {
                showProgress("")
                val orderNote = DeliveryOrderNote()
                this.deliveryOrder?.let { order ->
                    orderNote.orderId = order.orderId
                    // Time of saving in epoch milliseconds.
                    orderNote.doneTime = Calendar.getInstance().timeInMillis
                    val vehInfo = SharedValues.vehInfo
                    // If vehInfo is null, the safe call gives null, and toString turns it into the
                    // text "null".
                    orderNote.doneBy = vehInfo?.accountUser.toString()
                    orderNote.doneByName = vehInfo?.defaultDriverName.toString()
                    orderNote.note = edtOrdrNote.text.toString()
                    orderNote.isDeleted = ConstantValues.NOTDELETED

                    val edtText = edtOrdrNote.text.toString()
                    if (edtText.isNotEmpty()) {
                        // When offline, the progress closes and an alert shows, but the text stays
                        // in the box so it can be sent again.
                        if (GeneralUtil.isNetworkAvailable(this)) {
                            viewModel.addMobileDeliveryOrderNote(orderNote)
                        } else {
                            dismissProgress()
                            GeneralUtil.showAlertDialogOnNoInternet(this)
                        }
                    }
                }
            } else {
                GeneralUtil.showAlertDialogOnError(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.lang_add_notes),
                    getString(R.string.lang_ok)
                )
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The icon is active as soon as there is at least one character.
     */
    fun setSendButtonColor() {
        if (edtOrdrNote.text.length > 0) {
            btnSaveNote.setBackgroundResource(R.drawable.ic_plus_active)
        } else {
            btnSaveNote.setBackgroundResource(R.drawable.ic_plus_inactive)
        }
    }

    /**
     * Both callbacks update the icon, so it matches the text after every edit.
     */
    var textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            setSendButtonColor()
        }

        override fun afterTextChanged(s: android.text.Editable) {
            setSendButtonColor()
        }
    }

    /**
     * The runnable posts its next run before fetching, so the poll repeats every delay ms until
     * onPause removes the pending run. The first fetch comes after 5000 ms, not at once.
     */
    override fun onResume() {
        launch {
            runnable = Runnable {
                handler.postDelayed(runnable!!, delay.toLong())
                isfirstload = false;
                viewModel.getMobileDeliveryTaskComments(taskId)
            }
            handler.postDelayed(runnable!!, delay.toLong())
        }
        super.onResume()
    }

    /**
     * Only one run is ever pending, so removing it breaks the self-posting loop.
     */
    override fun onPause() {
        runnable?.let { handler.removeCallbacks(it) }
        super.onPause()
    }

    /**
     * Moves baseLayout with the finger. For example, with the layout at y=150 and topY=150, a
     * 40-pixel drag down gives y=190, so it moves. A drag that would put it at or above topY is
     * ignored, but lastY still follows the finger.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.rawY // Save the Y-axis coordinate of the first touch
                // Start from the current position so a plain tap does not reuse an earlier drag
                bottomEdge = baseLayout.y
            }

            MotionEvent.ACTION_MOVE -> {
                val displacement = event.rawY - lastY
                val y = baseLayout.y + displacement

                // Prevent moving past topY and going backward
                if (y > topY) {
                    baseLayout.animate().y(y).setDuration(0).start()
                }

                lastY = event.rawY // Update last Y position for next movement
                // bottomEdge takes the computed y even when the move was refused.
                bottomEdge = y
                // Check if the view has reached or passed the bottom of the screen
                if (y >= screenHeight) {
                    hideNotes()
                }
            }

            // With screenHeight 2400, releasing with the top edge below 1200 closes the sheet;
            // otherwise it stays wherever it was dropped.
            MotionEvent.ACTION_UP -> {
                // Check if the view is closer to the bottom half of the screen
                if (bottomEdge > screenHeight / 2) {
                    hideNotes()
                }
            }
        }

        return true // Consume the touch event, so the touch system knows we're interested in it
    }

    /**
     * Sends back the list's item count under DELNOTE in the launching intent, with RESULT_OK. The
     * count is 0 if no adapter has been set.
     */
    fun hideNotes() {
        try {
            val intent = this.intent
            intent.putExtra("DELNOTE", lstOrdrNotes.count)
            setResult(RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        } catch (ex: Exception) {
        }
    }

    /**
     * screenHeight and topY are taken once here, so the drag limits match the layout position at
     * startup.
     */
    fun initValues(){
        screenHeight = resources.displayMetrics.heightPixels
        topY = baseLayout.y
        // Without a token, the user is sent to SplashScreen and this screen finishes;
        // deliveryOrder stays null, so nothing loads.
        if (SharedValues.pvtToken != "") {

            // From TIRAMISU on, the typed getSerializableExtra overload is used; older versions
            // cast the untyped result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.deliveryOrder =
                    intent.getSerializableExtra(
                        "ORDER",
                        DeliveryOrderDashboard::class.java
                    )
            } else {
                this.deliveryOrder = intent.getSerializableExtra("ORDER") as DeliveryOrderDashboard?
            }

        } else {
            intent = Intent(this, SplashScreen::class.java)
            intent.putExtra("ORIGIN", "")
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }

        // Stores the task id for the comment poll and asks for this order's notes.
        this.deliveryOrder?.let { order ->
            taskId = order.taskId
            this.viewModel.getMobileDeliveryOrderNotes(order.orderId)
        }
    }

    /**
     * Dispatch's comments on the task, each day's under its date ("dd MMM yyyy", the first 11
     * characters of doneTimeStr); emptyTaskComment shows when there are none.
     */
    fun showTaskComments() {
        // For two comments from one day and one from the next, rows becomes header, comment,
        // comment, header, comment.
        val rows: MutableList<DeliveryTaskComment> = ArrayList()
        var date: String? = null
        taskComments?.forEach { comment ->
            val day = comment.doneTimeStr?.take(11)
            if (day != date) {
                date = day
                rows.add(DeliveryTaskComment().apply { dateStr = day })
            }
            // Cleared so that only header rows carry a dateStr.
            comment.dateStr = null
            rows.add(comment)
        }
        val adapter = TaskCommentAdapter(this, rows)
        llTaskComments.removeAllViews()
        // Every row view is built fresh on each refresh, so a poll redraws all the comments.
        for (i in rows.indices) llTaskComments.addView(adapter.getView(i, null, llTaskComments))
        emptyTaskComment.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Turns the loosely typed notes payload into DeliveryOrderNote objects by writing it to JSON
     * and reading it back with a list TypeToken.
     */
    fun convertToDeliveryOrderNotes(notes: Any): List<DeliveryOrderNote> {
        val gson = Gson()
        val json = gson.toJson(notes, ArrayList::class.java)
        val type = object : TypeToken<List<DeliveryOrderNote>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Observers registered with this activity get updates only while it is started, and the latest
     * value when they become active.
     */
    fun initObserve(){
        this.viewModel.mapOrdrNote.observe(this) {
            it?.let {
                // Only status "S" counts as saved; any other value shows the try-again alert.
                if (it["status"].toString() == "S") {
                    dismissProgress()
                    edtOrdrNote.setText("")
                    this@DeliveryNote.deliveryOrder?.let { order ->
                        this.viewModel.getMobileDeliveryOrderNotes(order.orderId)
                    }
                } else {
                    dismissProgress()
                    GeneralUtil.showAlertDialogOnError(
                        this@DeliveryNote,
                        getString(R.string.app_name),
                        getString(R.string.err_try_again),
                        getString(R.string.lang_ok)
                    )
                }
            } ?: kotlin.run {
                // A null result shows the same try-again alert.
                GeneralUtil.showAlertDialogOnError(this@DeliveryNote,
                    getString(R.string.app_name),
                    getString(R.string.err_try_again),
                    getString(R.string.lang_ok)
                )
            }
        }

        this.viewModel.mapTaskComments.observe(this) {
            // If comments is missing, the comments already shown stay on screen.
            it?.get("comments")?.let { comments ->
                taskComments = Gson().fromJson(Gson().toJson(comments), object : TypeToken<List<DeliveryTaskComment>>() {}.type)
                showTaskComments()
            }
        }

        // Puts the notes in the list. An empty or missing notes entry instead moves focus to the
        // note box with the keyboard up, ready for a first note.
        this.viewModel.mapDelOrdrNotes.observe(this) {
            it?.apply {
                val notes = it["notes"]?.let { notesMap ->
                    val notes = this@DeliveryNote.convertToDeliveryOrderNotes(notesMap)
                    notes?.let {result ->
                       val notesAdapter = DeliveryOrderNotesAdapter(this@DeliveryNote, result)
                        lstOrdrNotes.adapter = notesAdapter
                    }

                    if (notes.size == 0) {
                       setFocusandShowKeyboard()
                    }
                }
                notes ?: run {
                   setFocusandShowKeyboard()
                }
            }
        }
    }

    fun setFocusandShowKeyboard() {
        edtOrdrNote.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(edtOrdrNote, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Companion fields belong to the class, not to one screen, so their values outlast a single
     * instance and are shared between instances.
     */
    companion object {
        var screenHeight = 0
        var topY = 0F
        var bottomEdge = 0F
        private var lastY = 0F
    }
}
