/*
 * Shows one delivery task as a list of stops and a Google map, and reports task and stop actions
 * together with the device's position. onCreate registers the view model observers and then
 * requests the task detail. Answers flow from the observers into deliveryTaskDashboardDetail and
 * lstdeliveryOrderDashboard, and from there into a freshly built adapter, the map drawing and a
 * background job that measures leg distances. State shared with the adapter and other screens
 * lives in SharedValues and in the companion's doc, note, sig and compltd. onResume and onPause
 * start and stop location updates, and an action that needs a position waits in pendingAction
 * until the listener receives one.
 */
package com.sydalio.avldelivery.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.CycleInterpolator
import android.widget.ImageView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryTaskDashboardDetail
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.DeliveryTaskDoc
import com.sydalio.avldelivery.model.Leg
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.modeladapter.DeliveryOrderAdapterMap
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The older task-detail screen is this same screen.
 */
typealias DeliveryTaskDetail = DeliveryTasksMap

/**
 * A task's route: the header row and one row per stop (DeliveryOrderAdapterMap), the leg
 * distances, and the start point, stops and live position on the map. The list never waits for
 * the map, which calls back only where Google Play services run.
 */
class DeliveryTasksMap : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Lifecycle calls are forwarded to it from onResume, onPause, onDestroy and onLowMemory, each
     * inside its own try, so the screen keeps running if the map cannot start.
     */
    lateinit var mapView: MapView
    lateinit var lstDeliveryOrder: RecyclerView
    lateinit var shimmer_view_container: ShimmerFrameLayout
    lateinit var btnGoBack: ImageView

    /**
     * Created lazily on first access, from the store, factory and creation-extras producers passed
     * here.
     */
    val viewModel: DeliveryService by ViewModelLazy(
        DeliveryService::class,
        DeliveryTasksMapViewModelStoreProducer(this),
        DeliveryTasksMapViewModelFactoryProducer(this),
        DeliveryTasksMapCreationExtrasProducer(null, this)
    )
    val cnxt: Context = this
    lateinit var locationManager: LocationManager
    /**
     * Runs the live marker's pulse on the main thread; showInMap and onDestroy empty its queue so
     * that no pulse step outlives its marker.
     */
    val handlerAnim = Handler(Looper.getMainLooper())

    /**
     * Taken from the TASKID extra and empty when that extra is absent; the detail, document and
     * distance-time requests all use it.
     */
    var delTaskId: String = ""
    var origin: String = ""
    /**
     * Parsed from the latest detail answer; its orders become lstdeliveryOrderDashboard, or an
     * empty list when the task has none.
     */
    var deliveryTaskDashboardDetail: DeliveryTaskDashboardDetail? = null
    var lstdeliveryOrderDashboard: MutableList<DeliveryOrderDashboard>? = null
    /**
     * Replaced on every fillDeliveryOrder call, so row updates reach only the newest instance; it
     * is null until the first detail arrives.
     */
    var deliveryOrderAdapterMap: DeliveryOrderAdapterMap? = null
    /**
     * A single instance kept for the screen's lifetime and handed to ConfirmOrderCompletion on
     * every confirmation.
     */
    var taskOrderAction = TaskOrderAction()
    /**
     * The task's start, from its startWaypoint "lat,lng"; null when it has none.
     */
    var startPoint: LatLng? = null
    /**
     * Start of the leg whose stop was checked last, handed over by the adapter.
     */
    var startLoc: LatLng? = null
    /**
     * Adapter position of the stop in view; 0 is the header row.
     */
    private var itmPos: Int = 0
    /**
     * A task action waiting for the first location fix.
     */
    var pendingAction: String = ""
    /**
     * Null until onMapReady; every drawing step returns early while it is null, so the list works
     * without a map.
     */
    var gMap: GoogleMap? = null
    /**
     * Reset to null when showInMap clears the map, so that showLiveMarker adds a new marker and
     * starts a new pulse.
     */
    var liveMarker: Marker? = null
    /**
     * Each detail answer cancels this job before launching a new one, so only the newest
     * measurement keeps running.
     */
    var distanceJob: Job? = null

    /**
     * Companion fields exist once for the whole process, not per screen, and hold whatever the
     * most recent writer stored.
     */
    companion object {
        // Attachment status of the stop in view, copied by the adapter to its attachment button.
        var doc: String = ""
        var note: String = ""
        var sig: String = ""
        // Set while every stop is completed or skipped; the adapter clears it on an open stop.
        var compltd: Boolean = false
    }

    /**
     * Registered when the activity object is constructed, because the Activity Result API requires
     * registration before the activity is started.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        try {
            // The adapter's progress dialog is still up when a screen it opened returns.
            dismissOrderProgress()
            // RESULT_OK reloads the detail so the stop's new status shows; TASKDELETED leaves for
            // the task list; any other code, such as a cancel, only closes the dialog.
            if (it.resultCode == RESULT_OK) {
                getTaskDetail()
            } else if (it.resultCode == ConstantValues.TASKDELETED) {
                backToTaskList()
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Keeps the shared position and the live marker current, and runs a task action that was
     * waiting for a fix.
     */
    private val liveLocationListener: LocationListener =
        object : LocationListener {
            // Registered for both the GPS and network providers, so a reading from either one
            // lands here.
            override fun onLocationChanged(location: Location) {
                try {
                    SharedValues.mCurrentLocation = location
                    showLiveMarker()
                    if (pendingAction.isNotEmpty()) {
                        // The action is copied and cleared before it runs so that a second reading
                        // does not repeat it. Because mCurrentLocation was just set,
                        // getLastLocation returns non-null and the action does not wait again.
                        val action = pendingAction
                        pendingAction = ""
                        setTaskOrderAction(action)
                    }
                } catch (ex: Exception) {
                    println(ex.message)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_tasks_map)
        // The display stays on while this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            // Assigned before anything else; getLastLocation, requestLocationUpdates and onPause
            // all read it.
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            initControls()
            initMap(savedInstanceState)
            // Without a private token, the screen hands over to SplashScreen with an empty ORIGIN
            // and closes, before any observer is registered or any request is sent.
            if (SharedValues.pvtToken != "") {
                initObserve()
                initValues()
            } else {
                // This replaces the activity's own intent; on this path initValues never reads it.
                intent = Intent(this, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun initControls() {
        try {
            lstDeliveryOrder = findViewById(R.id.lstDeliveryOrder)
            shimmer_view_container = findViewById(R.id.shimmer_view_container)
            btnGoBack = findViewById(R.id.btnGoBack)
            lstDeliveryOrder.layoutManager = LinearLayoutManager(this)
            // Does the same as the system back press: the task list is reopened.
            btnGoBack.setOnClickListener { backToTaskList() }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Without Google Play services the map view throws or never calls back; the screen runs on
     * without it.
     */
    fun initMap(savedInstanceState: Bundle?) {
        // Looked up outside the try so that mapView is set even when onCreate or getMapAsync
        // throws, which keeps the lifecycle forwards from reading an unset lateinit.
        mapView = findViewById(R.id.map_track)
        try {
            mapView.onCreate(savedInstanceState)
            // onMapReady arrives later on the main thread, either before or after the detail; both
            // paths call showInMap, which draws whatever has loaded so far.
            mapView.getMapAsync(this)
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun initValues() {
        try {
            // When extras are missing, delTaskId stays empty and the request is still sent with
            // it.
            intent.extras?.let { bundle ->
                delTaskId = bundle.getString("TASKID") ?: ""
                origin = bundle.getString("ORIGIN") ?: ""
            }
            getTaskDetail()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun getTaskDetail() {
        try {
            if (GeneralUtil.isNetworkAvailable(this)) {
                // Hidden again by fillDeliveryTaskDetail, by the empty-answer branch, or by the
                // network-issue observer.
                showShimmer()
                viewModel.getMobileDeliveryTaskDetail(delTaskId)
            } else {
                GeneralUtil.showAlertDialogOnNoInternet(this)
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun initObserve() {
        try {
            // Any non-null value counts as a failure, whatever it holds.
            viewModel.isNetworkIssue.observe(this) {
                if (it != null) {
                    dismissShimmer()
                    GeneralUtil.showAlertDialogOnError(
                        this,
                        getString(R.string.app_name),
                        getString(R.string.lang_slow_network),
                        getString(R.string.lang_ok)
                    )
                }
            }

            // The answer carries the task under "task", its stops in the task's "orders".
            viewModel.mapDelTaskDet.observe(this) { map ->
                map?.let {
                    val task = it["task"]
                    if (task != null) {
                        // Converting through JSON turns the untyped map value into the model
                        // class.
                        val gson = Gson()
                        deliveryTaskDashboardDetail =
                            gson.fromJson(gson.toJson(task), DeliveryTaskDashboardDetail::class.java)
                        lstdeliveryOrderDashboard = deliveryTaskDashboardDetail?.orders ?: arrayListOf()
                        // The header offers the task's documents once they are listed.
                        SharedValues.listTaskDocId = arrayListOf()
                        // The answer arrives in the mapDelTaskDocID observer, which refreshes the
                        // header row.
                        viewModel.getMobileDeliveryTaskDocs(delTaskId)
                        // For "12.9,77.5" this gives LatLng(12.9, 77.5). A missing waypoint, a
                        // missing comma or a non-number gives null, and the map then draws no
                        // start marker.
                        startPoint = try {
                            val strLoc = deliveryTaskDashboardDetail!!.startWaypoint.split(",")
                            LatLng(strLoc[0].toDouble(), strLoc[1].toDouble())
                        } catch (ex: Exception) {
                            null
                        }
                        // Builds the list and redraws the map right away; leg distances arrive
                        // later through the job below.
                        fillDeliveryTaskDetail()

                        // A task in progress whose stops are all done is reported completed.
                        compltd = lstdeliveryOrderDashboard!!.isNotEmpty() &&
                                lstdeliveryOrderDashboard!!.all { order ->
                                    order.orderStatus == ConstantValues.COMPLETED || order.orderStatus == ConstantValues.SKIPPED
                                }
                        // With stops COMPLETED and SKIPPED, compltd is true and an INPROGRESS task
                        // is reported COMPLETED; one NEW stop makes it false. An empty list never
                        // sets it. Every later detail answer checks again, so the report repeats
                        // only while the server still says INPROGRESS.
                        if (compltd && deliveryTaskDashboardDetail?.taskStatus == ConstantValues.INPROGRESS) {
                            setTaskOrderAction(ConstantValues.COMPLETED)
                        }

                        // The list shows "calculating" until the legs are measured.
                        SharedValues.deliveryTaskDistance.clear()
                        // The shared list was emptied just above. Cancelling stops an older
                        // measurement at its next cancellable suspension, so its results do not
                        // mix into the new list. lifecycleScope also cancels the job when the
                        // activity is destroyed.
                        distanceJob?.cancel()
                        distanceJob = lifecycleScope.launch {
                            // Measures each leg, sends the collected distances to the server, then
                            // refills the list and the map.
                            DeliveryTasksMapOrderDistances(this@DeliveryTasksMap).run()
                        }
                    } else {
                        dismissShimmer()
                        GeneralUtil.showAlertDialogOnError(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.err_no_data),
                            getString(R.string.lang_ok)
                        )
                    }
                }
            }

            viewModel.mapDelTaskDocID.observe(this) { map ->
                map?.get("documents")?.let {
                    // The parsed list replaces whatever an earlier answer left, and only row 0,
                    // the header, is redrawn.
                    val gson = Gson()
                    val lstDoc: List<DeliveryTaskDoc> = gson.fromJson(gson.toJson(it), DeliveryTaskDocListType().type)
                    SharedValues.listTaskDocId = lstDoc.toMutableList()
                    deliveryOrderAdapterMap?.notifyItemChanged(0)
                }
            }

            // Once the server holds the distances, it answers the time of each leg.
            viewModel.mapUpdtDist.observe(this) { map ->
                if (map != null && map["status"].toString() == "S") {
                    // Only status "S" triggers the time request; any other status leaves the
                    // earlier times in place.
                    viewModel.getDeliveryTaskDistanceTime(delTaskId)
                }
            }

            // "time" lists each stop's minutes in the distance field, as the header sums them.
            viewModel.mapDelTaskDistTime.observe(this) { map ->
                map?.get("time")?.let {
                    val gson = Gson()
                    val lstTime: List<DeliveryTaskDistance> =
                        gson.fromJson(gson.toJson(it), DeliveryTaskDistanceListType().type)
                    // Replaced as a whole on each answer; the header reads it when row 0 is
                    // rebound.
                    SharedValues.deliveryTaskTime = lstTime.toMutableList()
                    deliveryOrderAdapterMap?.notifyItemChanged(0)
                }
            }

            // The order's counts of photos, notes and signature; any one shows its attachment button.
            viewModel.mapAttStat.observe(this) { map ->
                map?.let {
                    // A missing key becomes the text "null", which toIntOrNull below turns into 0.
                    doc = it["doc"].toString()
                    note = it["note"].toString()
                    sig = it["sig"].toString()
                    // itmPos counts the header as row 0, so the stop index is itmPos - 1. For
                    // example, doc "2", note "0" and sig "null" give 2 > 0, so the button is
                    // shown.
                    deliveryOrderAdapterMap?.updateControlVisibility(
                        itmPos - 1,
                        (doc.toIntOrNull() ?: 0) > 0 || (note.toIntOrNull() ?: 0) > 0 || (sig.toIntOrNull() ?: 0) > 0
                    )
                }
            }

            viewModel.mapOrdrAction.observe(this) { map ->
                if (map != null) {
                    // "S" reloads the detail. "D" shows the duplicate alert and then reloads. "TD"
                    // returns to the task list. Any other status shows the try-again alert without
                    // reloading.
                    if (map["status"].toString() == "S") {
                        getTaskDetail()
                    } else if (map["status"].toString() == "D") {
                        GeneralUtil.showAlertDialogOnError(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.lang_duplicate),
                            getString(R.string.lang_ok)
                        )
                        getTaskDetail()
                    } else if (map["status"].toString() == "TD") {
                        backToTaskList()
                    } else {
                        GeneralUtil.showAlertDialogOnError(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.err_try_again),
                            getString(R.string.lang_ok)
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Road distance of one leg in metres, as the stop rows and the header divide it by 1000.
     * Null when the directions service gives no route.
     */
    suspend fun getDistanceInMeters(startLoc: LatLng, endLoc: LatLng): Double? {
        try {
            // Built on ConstantValues.BASE_URL with the directions path, both points as
            // latitude,longitude text, and the maps key from resources.
            val strUri = ConstantValues.BASE_URL + "maps/api/directions/json?origin=" +
                    startLoc.latitude + "," + startLoc.longitude + "&destination=" +
                    endLoc.latitude + "," + endLoc.longitude + "&key=" + getString(R.string.google_maps_key)
            val strResp = viewModel.fnDownloadDistance(this, strUri)
            // An empty reply gives null, and the caller in DeliveryTasksMapOrderDistances then
            // asks once more.
            if (strResp.isEmpty()) return null
            // Only the first route's first leg is read. A reply with an empty routes or legs array
            // throws on [0] and ends in the catch, which returns null.
            val legJson = JsonParser.parseString(strResp).asJsonObject
                .getAsJsonArray("routes")[0].asJsonObject
                .getAsJsonArray("legs")[0]
            val leg = Gson().fromJson(legJson, Leg::class.java)
            // The leg's distance value is turned to text and parsed back, so a numeric 5230
            // becomes 5230.0 metres.
            return leg.distance["value"].toString().toDouble()
        } catch (ex: Exception) {
            // A refreshed detail cancels this job: it ends here.
            if (ex is CancellationException) throw ex
            println(ex.message)
        }
        return null
    }

    fun fillDeliveryTaskDetail() {
        try {
            dismissShimmer()
            // Skipped while no detail has been parsed; the map is still redrawn.
            lstdeliveryOrderDashboard?.let { fillDeliveryOrder(it) }
            showInMap()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun fillDeliveryOrder(lstOrder: MutableList<DeliveryOrderDashboard>) {
        try {
            // A new adapter is built on every call from the stops, the task status (NEW when there
            // is no task), the start point and true.
            deliveryOrderAdapterMap = DeliveryOrderAdapterMap(
                this,
                lstOrder,
                deliveryTaskDashboardDetail?.taskStatus ?: ConstantValues.NEW,
                startPoint,
                true
            )
            lstDeliveryOrder.adapter = deliveryOrderAdapterMap
            // Brings back the row that was in view, so a reload after an action stays on the same
            // stop and asks again for its attachment status.
            scrollToItmPos(itmPos)
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun setItmPos(pos: Int) {
        itmPos = pos
    }

    /**
     * Brings the row into view and the map to its stop; a completed or skipped stop asks whether
     * it has attachments.
     */
    fun scrollToItmPos(pos: Int) {
        try {
            setItmPos(pos)
            lstDeliveryOrder.scrollToPosition(pos)
            // Position 0 is the header, so only pos > 0 maps to a stop, at index pos - 1. For pos
            // 3 that is the third stop, index 2. getOrNull ignores positions past the end.
            if (pos > 0) {
                lstdeliveryOrderDashboard?.getOrNull(pos - 1)?.let { order ->
                    order.clientLocation?.split(",")?.let { loc ->
                        gMap?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(LatLng(loc[0].toDouble(), loc[1].toDouble()), 15f)
                        )
                    }
                    // The answer reaches the mapAttStat observer, which uses the itmPos set at the
                    // start of this method.
                    if (order.orderStatus == ConstantValues.COMPLETED || order.orderStatus == ConstantValues.SKIPPED) {
                        viewModel.getMobileDeliveryOrderDocStatus(order.orderId)
                    }
                }
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Reports the task in progress at the current position and brings the stop at items index
     * pos into view.
     */
    fun startRouteNxtDelivery(pos: Int) {
        try {
            // If there is no position yet, this action waits in pendingAction while the list still
            // scrolls.
            setTaskOrderAction(ConstantValues.INPROGRESS)
            // pos is an index into the stops, and its row is one lower in the list because of the
            // header.
            scrollToItmPos(pos + 1)
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * COMPLETED reports the task completed, anything else in progress, at the current position.
     * Without a fix the action waits for the first one.
     */
    fun setTaskOrderAction(action: String) {
        try {
            val location = getLastLocation()
            if (location != null) {
                // Runs in a coroutine so that its lookups can suspend; lifecycleScope cancels it
                // if the activity is destroyed.
                lifecycleScope.launch {
                    if (action == ConstantValues.COMPLETED) {
                        CompletedLocationUpdate(location, this@DeliveryTasksMap)()
                    } else {
                        InProgressLocationUpdate(location, this@DeliveryTasksMap)()
                    }
                }
            } else {
                // Only the latest waiting action is kept: a second call made before any position
                // arrives replaces the first.
                pendingAction = action
                // Asked for again here so that the first reading reaches the listener, which then
                // runs the action.
                requestLocationUpdates()
                GeneralUtil.showAlertDialogOnError(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.lang_gps_err),
                    getString(R.string.lang_ok)
                )
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun getLastLocation(): Location? {
        var location: Location? = null
        try {
            // GPS is tried first, then network, then the last position the listener stored.
            // Without location permission, getLastKnownLocation throws SecurityException; it is
            // printed and the stored position is used.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            println(ex.message)
        }
        return location ?: SharedValues.mCurrentLocation
    }

    fun requestLocationUpdates() {
        try {
            // Each provider is tried on its own, so a failure with one still registers the other.
            // Both use a 5000 ms minimum interval and no minimum distance, and both send to the
            // same listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, liveLocationListener)
        } catch (ex: Exception) {
            println(ex.message)
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, liveLocationListener)
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Basic plan: confirming completes the given stop, by default the adapter's current one.
     */
    fun showConfirmPopup(stop: DeliveryOrderDashboard? = deliveryOrderAdapterMap?.currentItem) {
        try {
            // Closes the adapter's progress dialog even when no dialog is shown after it.
            dismissOrderProgress()
            // With no stop passed and no current item in the adapter, nothing is shown.
            val delOrder = stop ?: return
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.lang_cnfrm_stat_head))
            builder.setMessage(getString(R.string.lang_cnfrm_status))
            builder.setPositiveButton(getString(R.string.lang_confm_compltn)) { dialog, _ ->
                dialog.dismiss()
                // indexOf gives -1 for a stop that is no longer in the list, which sets itmPos to
                // 0, the header.
                lstdeliveryOrderDashboard?.let { setItmPos(it.indexOf(delOrder) + 1) }
                lifecycleScope.launch {
                    // The shared taskOrderAction is passed in and filled by this call.
                    ConfirmOrderCompletion(taskOrderAction, delOrder, this@DeliveryTasksMap)()
                }
            }
            builder.setNegativeButton(getString(R.string.lang_Cancel)) { dialog, _ ->
                dialog.cancel()
            }
            builder.create().show()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Farther than 30 m from the stop: proceeding completes it anyway, from the leg start the
     * adapter handed over.
     */
    fun popupIsNotCompletedStop() {
        try {
            // Nothing is shown when the adapter has no current item.
            val delOrder = deliveryOrderAdapterMap?.currentItem ?: return
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setMessage(getString(R.string.lang_far_msg))
            builder.setPositiveButton(getString(R.string.lang_yes_procd)) { dialog, _ ->
                dialog.dismiss()
                // On the basic plan the stop is confirmed here through showConfirmPopup. Other
                // plans open CompleteOrder, and its result comes back through resultLauncher.
                if (SharedValues.plan == "basic") {
                    showConfirmPopup(delOrder)
                } else {
                    lstdeliveryOrderDashboard?.let { setItmPos(it.indexOf(delOrder) + 1) }
                    val intent = Intent(this, CompleteOrder::class.java)
                    // STARTLOC is left out when the adapter has handed over no leg start.
                    startLoc?.let { intent.putExtra("STARTLOC", "${it.latitude},${it.longitude}") }
                    intent.putExtra("ORDER", delOrder)
                    intent.putExtra("ACTION", ConstantValues.COMPLETED)
                    resultLauncher.launch(intent)
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }
            }
            builder.setNegativeButton(getString(R.string.lang_no)) { dialog, _ ->
                dialog.cancel()
            }
            builder.create().show()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    private fun dismissOrderProgress() {
        try {
            // Any failure here is ignored without printing.
            deliveryOrderAdapterMap?.dialog?.dismiss()
        } catch (ex: Exception) {
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gMap = googleMap
        // Draws whatever has loaded so far; with no detail yet, only the live position is drawn.
        showInMap()
    }

    /**
     * The start point, the stops (green completed, orange skipped, red open) joined in route
     * order, and the live position.
     */
    fun showInMap() {
        try {
            val googleMap = gMap ?: return
            // Pending pulse steps are dropped before clear() removes the marker they animate.
            // liveMarker is reset so that showLiveMarker adds and pulses a new one.
            handlerAnim.removeCallbacksAndMessages(null)
            liveMarker = null
            googleMap.clear()
            val bounds = LatLngBounds.Builder()
            // One polyline joins the start point and the stops in list order, 8 px wide, in the
            // app colour.
            val route = PolylineOptions().width(8f).color(ContextCompat.getColor(this, R.color.colorApp))
            startPoint?.let {
                googleMap.addMarker(
                    MarkerOptions().position(it).title(getString(R.string.lang_start_loc))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                )
                route.add(it)
                bounds.include(it)
            }
            // A stop without a clientLocation is skipped but keeps its number: the third stop is
            // titled "#3 " plus its address even when the second has none. A malformed location
            // throws, the catch prints it, and the map is left partly drawn.
            lstdeliveryOrderDashboard?.forEachIndexed { index, order ->
                order.clientLocation?.split(",")?.let { loc ->
                    val position = LatLng(loc[0].toDouble(), loc[1].toDouble())
                    val hue = when (order.orderStatus) {
                        ConstantValues.COMPLETED -> BitmapDescriptorFactory.HUE_GREEN
                        ConstantValues.SKIPPED -> BitmapDescriptorFactory.HUE_ORANGE
                        else -> BitmapDescriptorFactory.HUE_RED
                    }
                    googleMap.addMarker(
                        MarkerOptions().position(position).title("#${index + 1} " + order.clientAddress1)
                            .icon(BitmapDescriptorFactory.defaultMarker(hue))
                    )
                    route.add(position)
                    bounds.include(position)
                }
            }
            googleMap.addPolyline(route)
            // The live position is drawn but not added to the bounds, so the camera fits only the
            // start point and the stops.
            showLiveMarker()
            // Uses 100 px of padding. With no point included, build() throws
            // IllegalStateException, the catch prints it, and the camera stays where it was.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Moves the live marker to the last fix; the first one placed starts pulsing.
     */
    fun showLiveMarker() {
        try {
            val googleMap = gMap ?: return
            // Nothing is drawn until a position has been stored.
            val location = SharedValues.mCurrentLocation ?: return
            val position = LatLng(location.latitude, location.longitude)
            if (liveMarker != null) {
                // Moving the existing marker keeps its running pulse; no new pulse starts.
                liveMarker?.position = position
            } else {
                val markerIcon = liveMarkerIcon()
                // Anchored at its centre, so the dot sits exactly on the position.
                liveMarker = googleMap.addMarker(
                    MarkerOptions().position(position).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
                )
                liveMarker?.let {
                    // The pulse starts now with a one-cycle CycleInterpolator and a 1000 ms
                    // duration, and is given the marker and its icon.
                    handlerAnim.post(
                        DeliveryTasksMapPulseMarker(
                            System.currentTimeMillis(), CycleInterpolator(1f), 1000, this, markerIcon, it
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun liveMarkerIcon(): Bitmap {
        // A 48 x 48 transparent bitmap with a filled circle of radius 20 at its centre, leaving a
        // 4 px clear margin on each side.
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ContextCompat.getColor(this, R.color.colorBlue)
        Canvas(bitmap).drawCircle(24f, 24f, 20f, paint)
        return bitmap
    }

    fun scaleBitmap(bitmap: Bitmap, scale: Float): Bitmap? {
        return try {
            // Width and height are truncated to whole pixels: a 48 px icon at scale 1.3 gives 62
            // px, from 62.4. A scale below 1/48 gives 0 px, createScaledBitmap throws, and null is
            // returned.
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                false
            )
        } catch (ex: Exception) {
            println(ex.message)
            null
        }
    }

    fun showShimmer() {
        try {
            // INVISIBLE keeps the list's space while the placeholder animates; dismissShimmer
            // removes the placeholder with GONE.
            lstDeliveryOrder.visibility = View.INVISIBLE
            shimmer_view_container.visibility = View.VISIBLE
            shimmer_view_container.startShimmerAnimation()
        } catch (ex: Exception) {
        }
    }

    fun dismissShimmer() {
        try {
            shimmer_view_container.stopShimmerAnimation()
            shimmer_view_container.visibility = View.GONE
            lstDeliveryOrder.visibility = View.VISIBLE
        } catch (ex: Exception) {
        }
    }

    /**
     * The task list finished itself when it opened this screen, so it is opened again.
     */
    fun backToTaskList() {
        try {
            val intent = Intent(this, DeliveryTasksNew::class.java)
            // finish() runs first, so this screen is removed while the new task list opens.
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    override fun onBackPressed() {
        // Back always goes through backToTaskList, so the task list is opened again rather than
        // returned to.
        backToTaskList()
    }

    override fun onResume() {
        super.onResume()
        try {
            mapView.onResume()
        } catch (ex: Exception) {
        }
        // Called outside the try because it catches its own errors. onPause removes the updates,
        // so no reading arrives while paused and a pending action waits until the screen resumes.
        requestLocationUpdates()
    }

    override fun onPause() {
        try {
            mapView.onPause()
        } catch (ex: Exception) {
        }
        try {
            // Removes the listener from both providers.
            locationManager.removeUpdates(liveLocationListener)
        } catch (ex: Exception) {
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Pulse steps are removed before the map view is destroyed, so none runs against a marker
        // on a destroyed map.
        handlerAnim.removeCallbacksAndMessages(null)
        try {
            mapView.onDestroy()
        } catch (ex: Exception) {
        }
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            mapView.onLowMemory()
        } catch (ex: Exception) {
        }
    }
}
