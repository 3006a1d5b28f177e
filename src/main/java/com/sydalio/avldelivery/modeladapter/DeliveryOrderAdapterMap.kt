/*
 * Lists a delivery task's stops on the DeliveryTasksMap screen, with an optional summary header at
 * adapter position 0 followed by one row per order. The header reads the task detail and the live
 * notes from the hosting activity, and the totals from SharedValues. Each stop row shows its
 * order's details and handles Skip, Complete, directions, calling and attachments. Complete runs
 * in a fixed order: showProgress, then record checkedItem and startLoc, then
 * getCurrentLocationForCheckCompletedStop, then checkIsDestinationReached. When no fix is stored
 * yet, gpsLocationListener waits for one and re-enters checkIsDestinationReached. currentItem,
 * checkedItem, startLoc and dialog are state that these steps pass between them.
 */
package com.sydalio.avldelivery.modeladapter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.maps.android.SphericalUtil
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.DeliveryTaskNote
import com.sydalio.avldelivery.screens.CompleteOrder
import com.sydalio.avldelivery.screens.DeliveryTasksMap
import com.sydalio.avldelivery.screens.EnableLocation
import com.sydalio.avldelivery.screens.ImageGalleryDelivery
import com.sydalio.avldelivery.screens.NoInternetPage
import com.sydalio.avldelivery.screens.SkipReason
import com.sydalio.avldelivery.screens.ViewAttachments
import com.sydalio.avldelivery.screens.ViewNotes
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedUtilityFunctions
import com.sydalio.avldelivery.utils.SharedValues
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * items are the stops in list order, and taskStatus decides whether Complete and Skip are enabled.
 * startPoint is where the first leg starts and where the header's directions lead. With
 * hasExtraItem, the header takes position 0 and every items index moves up by one.
 */
class DeliveryOrderAdapterMap(private val context: Context,
                               private val items: List<DeliveryOrderDashboard>,
                               private val taskStatus: String,
                               private val startPoint: LatLng?,
                               private val hasExtraItem: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    CoroutineScope by MainScope(){

    /**
     * The offset between adapter positions and items indexes when the header row is present:
     * adapter position = items index + EXTRA_ROW.
     */
    private val EXTRA_ROW: Int = 1
    /**
     * Reassigned on every normal-row bind and by the row clicks. checkIsDestinationReached sets it
     * back to checkedItem, so the popups and the CompleteOrder intent get the stop being checked.
     */
    var currentItem = DeliveryOrderDashboard()
    /**
     * The stop whose Complete was tapped last; the location check, which may wait for a fix, reads it.
     */
    private var checkedItem = DeliveryOrderDashboard()
    /**
     * Copied from DeliveryTasksMap's shared values when a row's attachment button is bound
     * visible; doc and note are later forwarded to ViewAttachments.
     */
    var doc: String = ""
    var note: String = ""
    var sig: String = ""
    /**
     * Set true once CALL_PHONE is found granted; nothing in this adapter sets it back to false, so
     * later calls skip straight to dialling.
     */
    var allPermissionsGranted = false
    /**
     * The permissions checked before dialling a client; CALL_PHONE is the only entry.
     */
    val PermissionSet = listOf(Manifest.permission.CALL_PHONE)
    /**
     * A single bounce animation shared by the Start Route text, Skip and Complete buttons.
     */
    val animationBtn: Animation = AnimationUtils.loadAnimation(context, R.anim.bounce)
    /**
     * Main-thread handler that delays dismissing the progress dialog by 200 ms.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned by showProgress; dismissProgressQuick dismisses whichever dialog was assigned last.
     */
    lateinit var dialog: AlertDialog
    /**
     * Start of the leg being completed. Set on a Complete tap and sent to CompleteOrder as a
     * "lat,lng" STARTLOC extra, or handed to the activity when the stop is not reached.
     */
    var startLoc :LatLng?=null


    /**
     * Keys are adapter positions, and a missing key means the attachment button is hidden.
     * updateControlVisibility clears the map before it writes, so the map holds at most one entry.
     */
    private val controlVisibilityMap = mutableMapOf<Int, Boolean>()

    /**
     * Takes an items index, not an adapter position. It returns null only when items is empty; an
     * index out of range throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): DeliveryOrderDashboard? {
        return if (items.isNotEmpty()) items[position] else null


    }

    /**
     * Registered by checkIsDestinationReached only when no fix is stored. The first fix stores the
     * location and reruns that check, so one Complete tap leads to one check after a fix arrives.
     */
    private val gpsLocationListener: LocationListener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                try {
                    // Unregistering before the check stops the 5-second updates from rerunning it
                    // and reopening the completion flow.
                    removeLocUpdate()
                    // Stored first because checkIsDestinationReached reads the driver position
                    // only from SharedValues.mCurrentLocation.
                    SharedValues.mCurrentLocation = location
                    checkIsDestinationReached()
                    if (context is DeliveryTasksMap){
                        context.locationManager.removeUpdates(this)
                    }

                } catch (ex: Exception) {
                }
            }
        }

    /**
     * Position 0 is the header only when hasExtraItem is set; every other position, and position 0
     * without a header, is a stop row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (hasExtraItem && position == 0) {
            TYPE_EXTRA_ITEM
        } else {
            TYPE_NORMAL_ITEM
        }
    }

    /**
     * The header inflates home_item_layout and stop rows inflate
     * hscroll_item_delivery_task_detail; viewType comes from getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == TYPE_EXTRA_ITEM) {
            val view = inflater.inflate(R.layout.home_item_layout, parent, false)
            ExtraRowViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.hscroll_item_delivery_task_detail, parent, false)
            NormalViewHolder(view)
        }
    }

    /**
     * For example, 3 stops with a header give 4 rows, an empty list with a header gives 1, and 3
     * stops without a header give 3.
     */
    override fun getItemCount(): Int {
      return  if (items.isEmpty()&& hasExtraItem){
            1
        }else {
          items.size + if (hasExtraItem) EXTRA_ROW else 0
      }
    }

    /**
     * Header rows go to setExtraItem, and stop rows convert the adapter position to an items index
     * before binding. Any exception is printed and leaves the row partly bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (getItemViewType(position) == TYPE_EXTRA_ITEM) {
                setExtraItem(holder as ExtraRowViewHolder)
            } else {
                // With a header, adapter position 3 binds items[2], which setNormalItem labels
                // "#3".
                val adjustedPosition = if (hasExtraItem) position - EXTRA_ROW else position
                val holder = holder as NormalViewHolder

                // Bind data for normal items
                currentItem = items[adjustedPosition]
                this@DeliveryOrderAdapterMap.setNormalItem(holder, adjustedPosition)

                // Update the visibility of the button based on the control map
                val isAttachBtnVisible = controlVisibilityMap[position] ?: false
                if (isAttachBtnVisible) {
                    (holder as NormalViewHolder).txtViewAttchmnts.visibility = View.VISIBLE

                    // Taken at bind time from DeliveryTasksMap's companion values; the attachments
                    // click later sends doc and note to ViewAttachments.
                    doc = DeliveryTasksMap.doc
                    note = DeliveryTasksMap.note
                    sig = DeliveryTasksMap.sig
                } else {
                    (holder as NormalViewHolder).txtViewAttchmnts.visibility = View.GONE
                }//END IF
            }//END IF


        } catch (ex:Exception){
            println(ex.message)
        }

    }

    /**
     * Binds the header only when the host is DeliveryTasksMap; otherwise the row keeps its
     * inflated defaults. It fills the task name, start time, stop count and distance and time
     * totals, and it chooses the route and direction controls by task status. It then fetches the
     * task notes and observes them.
     */
    fun setExtraItem(extraRowViewHolder: ExtraRowViewHolder) {
        try {
            if (context is DeliveryTasksMap){
                extraRowViewHolder.btnStartRouteTxt.typeface = SharedValues.tf
                extraRowViewHolder.txttaskName.text = context.deliveryTaskDashboardDetail?.taskName
                extraRowViewHolder.txtScheduledDtTimeStart.text =
                    context.deliveryTaskDashboardDetail?.scheduledStartTimeStr
                // Directions to the start point are hidden once the task is completed.
                if (context.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.COMPLETED) {
                    extraRowViewHolder.btnGetDirectionStarttxt.visibility = View.GONE
                    extraRowViewHolder.btnGetDirectionStart.visibility = View.GONE
                } else {
                    extraRowViewHolder.btnGetDirectionStarttxt.visibility = View.VISIBLE
                    extraRowViewHolder.btnGetDirectionStart.visibility = View.VISIBLE
                }//EN IF
                // An in-progress or completed task swaps the Start Route controls for a "started
                // on" line, with the scheduled start time on its own line in bold, and shows the
                // direction button.
                if (context.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.INPROGRESS || context.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.COMPLETED) {
                    extraRowViewHolder.txtStartedOn.text =
                        formatText(context.getString(R.string.lang_started_on) + "<br><b>" + context.deliveryTaskDashboardDetail?.scheduledStartTimeStr + "</b>")
                    extraRowViewHolder.btnStartRouteTxt.visibility = View.GONE
                    extraRowViewHolder.btnStartRoute.visibility = View.GONE
                    extraRowViewHolder.txtStartedOn.visibility = View.VISIBLE
                    extraRowViewHolder.btnDirection.visibility = View.VISIBLE
                } else {
                    extraRowViewHolder.btnStartRouteTxt.visibility = View.VISIBLE
                    extraRowViewHolder.btnStartRoute.visibility = View.VISIBLE
                    extraRowViewHolder.txtStartedOn.visibility = View.INVISIBLE
                    extraRowViewHolder.btnDirection.visibility = View.INVISIBLE
                }//END IF
                // A null orders list skips this block, so the visibilities set above stand. An
                // empty list hides the direction button, and an in-progress task then also shows
                // the complete-task link.
                context.deliveryTaskDashboardDetail?.orders?.let {
                    if (it.isNotEmpty()) {
                        if (context.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.INPROGRESS) {
                            extraRowViewHolder.btnDirection.visibility = View.VISIBLE
                        } else if (context.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.COMPLETED) {
                            extraRowViewHolder.btnDirection.visibility = View.VISIBLE
                        }//END IF

                        // For example, 4 orders produce "4" followed by the localised stops word.
                        extraRowViewHolder.txtStops.text = "${it.size}" + " " + context.getString(R.string.lang_stops)
                    }
                    else {
                        extraRowViewHolder.btnDirection.visibility = View.INVISIBLE
                        if (context.deliveryTaskDashboardDetail?.taskStatus == ConstantValues.INPROGRESS) {
                            extraRowViewHolder.txtCompltTask.visibility = View.VISIBLE
                        }//END IF
                    } //END IF
                }
                // The total leg distance comes from sumOfUniqueDistance as kilometres, or "0" when
                // no distances are stored yet.
                if (SharedValues.deliveryTaskDistance.isNotEmpty()) {
                    extraRowViewHolder.txtDistance.text = "${sumOfUniqueDistance(SharedValues.deliveryTaskDistance)}" + " " + context.getString(
                        R.string.lang_km).lowercase(Locale.ROOT)
                } else {
                    extraRowViewHolder.txtDistance.text = "0" + " " + context.getString(R.string.lang_km).lowercase(Locale.ROOT)
                }//END IF

                // The total time comes from sumOfUniqueTimeMin as hours with two-digit minutes
                // after the point; it reads the distance field of each deliveryTaskTime entry as
                // minutes.
                if (SharedValues.deliveryTaskTime.isNotEmpty()) {
                    extraRowViewHolder.txtTimeDur.text = "${sumOfUniqueTimeMin(SharedValues.deliveryTaskTime)}"+" "+ context.getString(R.string.lang_hr)
                }//END IF
                else {
                    extraRowViewHolder.txtTimeDur.text = "0"+" "+context.getString(R.string.lang_hr)
                }//END IF

                // Both direction controls open map directions to startPoint; when startPoint is
                // null the tap does nothing.
                extraRowViewHolder.btnGetDirectionStart.setOnClickListener {
                    startPoint?.let { start -> getDirectionStartGMap(start) }
                }

                extraRowViewHolder.btnGetDirectionStarttxt.setOnClickListener {
                    startPoint?.let { start -> getDirectionStartGMap(start) }
                }

                extraRowViewHolder.txtCompltTask.setOnClickListener {
                    // The complete-task link passes COMPLETED to the activity's
                    // setTaskOrderAction.
                    context.setTaskOrderAction(ConstantValues.COMPLETED)
                }
                extraRowViewHolder.btnDirection.setOnClickListener {
                    // Adapter position 1 is the first stop row, directly below the header.
                    context.scrollToItmPos(1)
                }

                // An expired account (expired == "Y") only gets the contact-admin alert. Otherwise
                // the first stop row is selected before the route is started.
                extraRowViewHolder.btnStartRoute.setOnClickListener {
                    if (SharedValues.expired == "Y") {
                        GeneralUtil.showAlertDialogOnError(
                            context,
                            context.getString(R.string.app_name),
                            context.getString(R.string.lang_contact_admin),
                            context.getString(R.string.lang_ok)
                        )
                    } else {
                        context.setItmPos(1)
                        context.startRouteNxtDelivery(0)
                    }
                }

                // Behaves like btnStartRoute, with the bounce animation played first.
                extraRowViewHolder.btnStartRouteTxt.setOnClickListener {
                    extraRowViewHolder.btnStartRouteTxt.startAnimation(animationBtn)
                    if (SharedValues.expired == "Y") {
                        GeneralUtil.showAlertDialogOnError(
                            context,
                            context.getString(R.string.app_name),
                            context.getString(R.string.lang_contact_admin),
                            context.getString(R.string.lang_ok)
                        )
                    } else {
                        context.setItmPos(1)
                        context.startRouteNxtDelivery(0)
                    }
                }

                // When expired, the Start Route controls are greyed; the listeners stay attached
                // and show the alert.
                if (SharedValues.expired == "Y") {
                    extraRowViewHolder.btnStartRoute.setBackgroundResource(R.drawable.ic_next_arow_grey)
                    extraRowViewHolder.btnStartRouteTxt.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorIconGrey
                        )
                    )
                } //END IF

                // The task's notes, as the header shows the latest, and its documents in view mode.
                extraRowViewHolder.txtTaskNote.setOnClickListener {
                    val intent = Intent(context, ViewNotes::class.java)
                    intent.putExtra("ORIGIN", ConstantValues.TASKDET)
                    context.resultLauncher.launch(intent)
                    context.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }
                // The attachments link shows only when SharedValues.listTaskDocId has entries.
                extraRowViewHolder.viewAttachment.visibility =
                    if (SharedValues.listTaskDocId.isEmpty()) View.GONE else View.VISIBLE
                extraRowViewHolder.viewAttachment.setOnClickListener {
                    val intent = Intent(context, ImageGalleryDelivery::class.java)
                    intent.putExtra("ACTION", ConstantValues.ACTIONVIEW)
                    intent.putExtra("ORIGIN", ConstantValues.TASKDET)
                    context.resultLauncher.launch(intent)
                    context.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }

                // Each header bind requests the notes again and then calls initObserve.
                context.viewModel?.getMobileDeliveryTaskNotes(context.delTaskId)
                initObserve(extraRowViewHolder)
            }

        }catch (ex: Exception){
            println(ex.message)
        }
    }

    /**
     * Registers an observer on mapDelTaskNotes, with the activity as its lifecycle owner. The
     * "notes" entry is converted and stored in SharedValues.delNotes, and the note with the
     * highest noteId is shown. An empty list or a missing key hides the note text and its icon,
     * and a null map changes nothing.
     */
    fun initObserve(extraRowViewHolder: ExtraRowViewHolder) {
        if (context is DeliveryTasksMap){
            context.viewModel?.mapDelTaskNotes?.observe(context) {
                it?.let { itMap ->

                    itMap["notes"]?.let { obj ->
                        val delNotes = SharedUtilityFunctions.convertToDeliveryTaskNotes(obj)
                        SharedValues.delNotes = delNotes.toMutableList()

                        if (delNotes.isNotEmpty()) {
                            // For example, noteIds 3, 7 and 5 show note 7. The list is non-empty
                            // here, so first() cannot throw.
                            val latestNote: DeliveryTaskNote = delNotes
                                .sortedByDescending { note ->
                                    note.noteId
                                }
                                .first()
                            extraRowViewHolder.txtTaskNote.text = latestNote.note
                            extraRowViewHolder.txtTaskNote.visibility = View.VISIBLE
                            extraRowViewHolder.imgNote.visibility = View.VISIBLE

                        } else {
                            extraRowViewHolder.txtTaskNote.visibility = View.GONE
                            extraRowViewHolder.imgNote.visibility = View.GONE
                        }//END IF
                    }?:run{
                        // Runs only when the map has no "notes" entry, because the let block above
                        // returns Unit rather than null.
                        extraRowViewHolder.txtTaskNote.visibility = View.GONE
                        extraRowViewHolder.imgNote.visibility = View.GONE
                    }



                }//END IF
            }
        }
    }

    /**
     * position is an items index and the fields come from currentItem, which onBindViewHolder sets
     * first. The click listeners capture position and reload the item from items when tapped, so
     * they act on this row's stop even after currentItem moves on.
     */
    fun setNormalItem(holderNml: NormalViewHolder, position: Int) {
        try {
            holderNml.pbSpinner.visibility = View.INVISIBLE
            holderNml.btnComplete.visibility = View.VISIBLE
            holderNml.txtSkip.typeface = SharedValues.tf
            holderNml.txtComplete.typeface = SharedValues.tf

            // Only "P" is shown as a pickup; any other value, null included, is shown as a
            // drop-off.
            if (currentItem.orderType == "P") {
                holderNml.txtOrderType.text = context.getString(R.string.lang_pickup)
            } else {
                holderNml.txtOrderType.text = context.getString(R.string.lang_dropOff)
            }//END IF

            // The label is 1-based: items index 0 shows "#1".
            holderNml.txtSortOrder.text = "#${position + 1}"
            holderNml.txtClientAddress.text = currentItem.clientAddress1
            holderNml.txtScheduledDtTime.text =
                context.getString(R.string.lang_schld) + ": " + currentItem.scheduledArrivalTimeStr

            // Takes the first distance entry whose orderId matches and shows it in kilometres
            // (metres / 1000) through decFormatSingle. With no matching entry, distance[0] throws,
            // and the catch shows the "calculating" text instead.
            if (SharedValues.deliveryTaskDistance.isNotEmpty()) {
                try {
                    val distance = SharedValues.deliveryTaskDistance.filter {
                        it.orderId == currentItem.orderId
                    }
                    holderNml.txtDistance.text = "${context.getString(R.string.lang_dist)}: ${SharedValues.decFormatSingle.format(
                        distance[0].distance / 1000)} ${context.getString(R.string.lang_km).lowercase(Locale.ROOT)}"
                } catch (ex: Exception) {
                    holderNml.txtDistance.text = context.getString(R.string.lang_calc)
                }
            } else {
                holderNml.txtDistance.text = context.getString(R.string.lang_calc)
            }//END IF

            // Writes the shown text onto the item object in items itself, so the order later put
            // into SkipReason or CompleteOrder intents carries it.
            currentItem.distance = "${holderNml.txtDistance.text}"
            holderNml.txtOrderNo.text =
                context.getString(R.string.lang_order_no) + "#" + currentItem.refNo
            holderNml.txtWeight.text =
                context.getString(R.string.lang_weight) + currentItem.weight
            holderNml.txtClientName.text =
                context.getString(R.string.lang_client) + currentItem.clientName
            holderNml.txtClientMob.text = '+' + "${currentItem.clientMobile?.code}" + ' ' + "${currentItem.clientMobile?.number}"

            // A completed or skipped stop hides directions, Complete and Skip, and shows the
            // completion line: red with the skipped-on text for a skip, green with the
            // completed-on text for a completion.
            if (currentItem.orderStatus == ConstantValues.COMPLETED || currentItem.orderStatus == ConstantValues.SKIPPED) {
                holderNml.btnGetDirection.visibility = View.GONE
                holderNml.btnGetDirectiontxt.visibility = View.GONE
                holderNml.llCompleted.visibility = View.VISIBLE
                holderNml.btnComplete.visibility = View.GONE
                holderNml.btnSkip.visibility = View.GONE

                val text = if (currentItem.orderStatus == ConstantValues.SKIPPED) {
                    holderNml.txtCompltdOn.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                    context.getString(R.string.lang_skipped_on) + "<br><b>" + currentItem.actualArrivalTimeStr + "</b>"
                } else {
                    holderNml.txtCompltdOn.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                    context.getString(R.string.lang_compl_on) + "<br> <b>" + currentItem.actualArrivalTimeStr + "</b>"
                }
                holderNml.txtCompltdOn.text = formatText(text)
            } else {
                holderNml.btnGetDirection.visibility = View.VISIBLE
                holderNml.btnGetDirectiontxt.visibility = View.VISIBLE
                holderNml.llCompleted.visibility = View.GONE
                holderNml.btnComplete.visibility = View.VISIBLE
                holderNml.btnSkip.visibility = View.VISIBLE
                // The tags hold the items index; the Skip listener reads its tag back to choose
                // the order.
                holderNml.btnComplete.tag = position
                holderNml.btnSkip.tag = position


                if (currentItem.orderStatus == ConstantValues.SKIPPED) {
                    holderNml.btnSkip.visibility = View.INVISIBLE
                }
                // Binding any open stop sets the activity's shared compltd flag to false.
                DeliveryTasksMap.compltd = false
            }

            // Complete and Skip are enabled only while the task is in progress; otherwise they are
            // disabled and greyed.
            if (taskStatus == ConstantValues.INPROGRESS) {
                holderNml.btnComplete.isEnabled = true
                holderNml.btnSkip.isEnabled = true
            } else {
                holderNml.btnComplete.isEnabled = false
                holderNml.btnComplete.setBackgroundResource(R.drawable.grey_bg_button)
                holderNml.btnSkip.isEnabled = false
                holderNml.btnSkip.setBackgroundResource(R.drawable.grey_br_whitebg_button)
                holderNml.txtSkip.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorTxtSelected
                    )
                )
                holderNml.imgSkip.setBackgroundResource(R.drawable.ic_grey_skip_button)
            }

            // An expired account greys the buttons but leaves them enabled, so a tap reaches the
            // contact-admin alert.
            if (SharedValues.expired == "Y") {
                holderNml.btnComplete.setBackgroundResource(R.drawable.grey_bg_button)
                holderNml.btnSkip.setBackgroundResource(R.drawable.grey_br_whitebg_button)
                holderNml.txtSkip.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorTxtSelected
                    )
                )
                holderNml.imgSkip.setBackgroundResource(R.drawable.ic_grey_skip_button)
            }

            // Opens SkipReason with the order and the SKIPPED action. It first records the row's
            // adapter position so the activity knows which row the result belongs to; for example,
            // items index 2 records position 3.
            holderNml.btnSkip.setOnClickListener {
                holderNml.btnSkip.startAnimation(animationBtn)
                if (SharedValues.expired == "Y") {
                    GeneralUtil.showAlertDialogOnError(
                        context,
                        context.getString(R.string.app_name),
                        context.getString(R.string.lang_contact_admin),
                        context.getString(R.string.lang_ok)
                    )
                } else {
                    val intent = Intent(context, SkipReason::class.java)
                    currentItem = items[holderNml.btnSkip.tag.toString().toInt()]
                    intent.putExtra("ORDER", currentItem)
                    intent.putExtra("ACTION", ConstantValues.SKIPPED)
                    if (context is DeliveryTasksMap){
                        // position + EXTRA_ROW converts the items index to the adapter position,
                        // allowing for the header.
                        context.setItmPos(position + EXTRA_ROW)
                        context.resultLauncher?.launch(intent)
                        context.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                    }
                }
            }

            // Shows a blank progress dialog and records the tapped stop in checkedItem and the leg
            // start in startLoc. It then starts the location check, which reads both once a fix is
            // available.
            holderNml.btnComplete.setOnClickListener {
                holderNml.btnComplete.startAnimation(animationBtn)
                if (SharedValues.expired == "Y") {
                    GeneralUtil.showAlertDialogOnError(
                        context,
                        context.getString(R.string.app_name),
                        context.getString(R.string.lang_contact_admin),
                        context.getString(R.string.lang_ok)
                    )
                } else {

                    showProgress("")
                    checkedItem = items[position]
                    // Start of the leg: the task start point for the first stop, otherwise the previous stop
                    if (position==0){
                        startLoc = startPoint?.let { start ->
                            LatLng(
                                start.latitude,
                                start.longitude
                            )
                        }
                    } else{
                        val loc = items[position-1].clientLocation?.split(",")
                        loc?.let { startLoc = LatLng(it[0].toDouble(), it[1].toDouble()) }
                    }

                    getCurrentLocationForCheckCompletedStop()

                }
            }

            // Both direction controls open directions to the stop's "lat,lng" clientLocation; a
            // null location does nothing.
            holderNml.btnGetDirection.setOnClickListener {
                currentItem = items[position]
                currentItem.clientLocation?.let { location -> getDestination(location) }
            }

            holderNml.btnGetDirectiontxt.setOnClickListener {
                currentItem = items[position]
                currentItem.clientLocation?.let { location -> getDestination(location) }
            }

            // Dials "code number", without the '+' that the row's text shows.
            holderNml.txtClientMob.setOnClickListener {
                currentItem = items[position]
                callClientWithPermission(("${currentItem.clientMobile?.code}" + ' ' + "${currentItem.clientMobile?.number}"))
            }

            // A skipped order opens ViewNotes for its order id. Any other order opens
            // ViewAttachments with the doc and note values copied at bind time.
            holderNml.txtViewAttchmnts.setOnClickListener {
                currentItem = items[position]
                val orderId = currentItem.orderId
                if (currentItem.orderStatus == ConstantValues.SKIPPED) {
                    val intent = Intent(context, ViewNotes::class.java)
                    intent.putExtra("ORIGIN", ConstantValues.TASKMAP)
                    intent.putExtra("ORDER", orderId)
                    if (context is DeliveryTasksMap){
                        context.resultLauncher?.launch(intent)
                        context.overridePendingTransition(
                            R.anim.slide_in_up,
                            R.anim.slide_out_up
                        )
                    }
                } else {
                    val intent = Intent(context, ViewAttachments::class.java)
                    intent.putExtra("ORDER", orderId)
                    intent.putExtra("DOC", doc)
                    intent.putExtra("NOTE", note)
                    if (context is DeliveryTasksMap){
                        context.resultLauncher?.launch(intent)
                        context.overridePendingTransition(
                            R.anim.slide_in_up,
                            R.anim.slide_out_up
                        )
                    }
                }
            }
        }catch (ex:Exception){
            println(ex.message)
        }
    }

    /**
     * Turns the "<br>" and "<b>" markup in the status lines into styled text, using
     * FROM_HTML_MODE_LEGACY on API 24 and above and the single-argument form below.
     */
    fun formatText(sourceString: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(sourceString, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(sourceString)
        }
    }


    /**
     * On API 23 and above it checks CALL_PHONE first. If the permission is not granted, it
     * requests it with request code 0 and returns without dialling, so the user taps again after
     * granting. ACTION_DIAL opens the dialler with the number filled in, and a null or empty
     * number shows the empty-number alert. Below API 23 it dials directly.
     */
    private fun callClientWithPermission(mobno: String?) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (p in PermissionSet) {
                    val result = ContextCompat.checkSelfPermission(context, p)
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = true
                    }
                } //END IF

                if (!allPermissionsGranted) {
                    ActivityCompat.requestPermissions(context as DeliveryTasksMap, PermissionSet.toTypedArray(), 0)
                } else if (!mobno.isNullOrEmpty() && allPermissionsGranted) {
                    val intent = Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:$mobno")
                    )
                    if (context is DeliveryTasksMap){
                        context.startActivity(intent)
                        context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else if (!allPermissionsGranted) {
                    GeneralUtil.showAlertDialogOnError(
                        context, "",
                        context.getString(R.string.lang_restricted_permission), context.getString(R.string.lang_ok)
                    )
                } else if (mobno.isNullOrEmpty()) {
                    GeneralUtil.showAlertDialogOnError(
                        context, "",
                        context.getString(R.string.lang_empty_mobno), context.getString(R.string.lang_ok)
                    )
                }
            } else {
                if (!mobno.isNullOrEmpty()) {
                    val intent = Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:$mobno")
                    )
                    if (context is DeliveryTasksMap){
                        context.startActivity(intent)
                        context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    GeneralUtil.showAlertDialogOnError(context, "", context.getString(R.string.lang_empty_mobno), context.getString(R.string.lang_ok))
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Expects "lat,lng", for example "12.5,77.6". A value with fewer than two parts or non-numeric
     * parts throws, the exception is swallowed, and nothing opens.
     */
    fun getDestination(clientLocation: String) {
        try {
            val dest = clientLocation.split(",")
            val desti = LatLng(dest[0].toDouble(), dest[1].toDouble())
            getDirectionStartGMap(desti)
        } catch (ex: Exception) {
        }
    }

    /**
     * Opens a Google Maps directions URL with only daddr set, leaving the origin to the map app;
     * it starts only when the host is DeliveryTasksMap.
     */
    fun getDirectionStartGMap(desination: LatLng) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=${desination.latitude},${desination.longitude}")
            )

            if ( context is DeliveryTasksMap){
                context.startActivity(intent)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The gates run in order: location permission, then network, then the GPS provider, then
     * checkIsDestinationReached. With no network the current activity is finished and
     * NoInternetPage is opened. With GPS off, the progress dialog goes away and the system
     * location-settings prompt is shown.
     */
    fun getCurrentLocationForCheckCompletedStop() {
        try {
            if (SharedUtilityFunctions.checkPermission(context)) {
                if (!GeneralUtil.isNetworkAvailable(context)) {
                        val intent = Intent(context, NoInternetPage::class.java)
                        if (context is DeliveryTasksMap){
                            context.finish()
                            context.startActivity(intent)
                            context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                        }
                } else {

                    if (context is DeliveryTasksMap){
                        val statusOfGPS =
                            context.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                        if (!statusOfGPS) {
                            // The dialog is dismissed here because the distance check will not run
                            // on this tap.
                            dismissProgressQuick()
                            showEnableLocationSetting()
                        } else {
                            if (!SharedUtilityFunctions.checkPermission(
                                    context
                                )
                            ) {
                                val intent =
                                    Intent(context, EnableLocation::class.java)
                                intent.putExtra(
                                    "ORIGIN",
                                    ConstantValues.TASKMAP
                                )
                                if (context is DeliveryTasksMap){
                                    context.startActivity(intent)
                                    context.overridePendingTransition(
                                        R.anim.left_to_right,
                                        R.anim.right_to_left
                                    )
                                }
                            } //END IF

                            // Uses the last fix stored in SharedValues.mCurrentLocation rather
                            // than requesting a new one; the listener is registered only when no
                            // fix is stored.
                            checkIsDestinationReached()
                        } //END IF
                    }

                } //END IF

            } else {
                // Without location permission the gate screen asks for it.
                dismissProgressQuick()
                val intent = Intent(context, EnableLocation::class.java)
                intent.putExtra("ORIGIN", ConstantValues.TASKMAP)
                if (context is DeliveryTasksMap){
                    context.startActivity(intent)
                    context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            } //END IF
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Measures the great-circle distance in metres from the last known fix to checkedItem's
     * "lat,lng" location.
     */
    fun checkIsDestinationReached() {
        try {
            // Points currentItem back at the tapped stop, because later binds or clicks may have
            // moved it; the intents and setItmPos below read currentItem.
            currentItem = checkedItem
            val clientLoc = currentItem.clientLocation?.split(",")
            val clntLoc = clientLoc?.let { LatLng(it[0].toDouble(), it[1].toDouble()) }

            val driverLocation = SharedValues.mCurrentLocation?.let { itLoc ->
                LatLng(
                    itLoc.latitude,
                    itLoc.longitude
                )
            } //END IF

            // null exactly when no fix is stored, which sends control to the branch below; the
            // distance is in metres.
            val distance: Double? = driverLocation?.let { itLoc ->
                SphericalUtil.computeDistanceBetween(
                    itLoc,
                    clntLoc
                )
            }

            // Without permission it opens EnableLocation. With permission it dismisses the dialog,
            // shows the GPS error alert and, if GPS is on, waits for a fix through
            // gpsLocationListener.
            if (driverLocation == null) {
                if (!SharedUtilityFunctions.checkPermission(context)) {
                    val intent = Intent(context, EnableLocation::class.java)
                    if (context is DeliveryTasksMap){
                        context.startActivity(intent)
                        context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    dismissProgressQuick()
                    GeneralUtil.showAlertDialogOnError(
                        context,
                        context.getString(R.string.app_name),
                        context.getString(R.string.lang_gps_err),
                        context.getString(R.string.lang_ok)
                    )

                    if (context is DeliveryTasksMap){
                        if (context.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            // Asks for GPS fixes at least 5000 ms apart with no minimum movement;
                            // the first fix unregisters the listener and reruns this method.
                            context.locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                5000,
                                0f,
                                gpsLocationListener
                            )
                        } else {
                            dismissProgressQuick()
                            GeneralUtil.showAlertDialogOnError(
                                context,
                                context.getString(R.string.app_name),
                                context.getString(R.string.lang_gps_err),
                                context.getString(R.string.lang_ok)
                            )
                        }//END IF
                    }


                }//END IF
            } //END IF

            // Within 30 m, for example at 25 m, the stop counts as reached, and at 31 m it does
            // not. A reached stop on the "basic" plan shows the activity's confirm popup; any
            // other plan opens CompleteOrder with STARTLOC, ORDER and the COMPLETED action.
            if (distance != null) {
                // The stop counts as reached within 30 metres
                if (distance <= 30) {
                    if (SharedValues.plan == "basic") {
                        if (context is DeliveryTasksMap){
                            context.showConfirmPopup()
                        }
                    } else {
                        val intent = Intent(context, CompleteOrder::class.java)
                            intent.putExtra("STARTLOC", startLoc?.let { "${it.latitude},${it.longitude}" })
                            intent.putExtra("ORDER",currentItem)
                            intent.putExtra("ACTION", ConstantValues.COMPLETED)
                        if (context is DeliveryTasksMap){
                            // indexOf depends on DeliveryOrderDashboard equality; for the stop at
                            // items index 2 this passes adapter position 3.
                            context.setItmPos(items.indexOf(currentItem) + EXTRA_ROW)
                            context.resultLauncher?.launch(intent)
                            context.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                        }
                    }
                } //END IF
                else {
                    // When the stop is not reached, the leg start is copied to the activity before
                    // its not-completed popup, so that popup can use it.
                    dismissProgressQuick()
                    if (context is DeliveryTasksMap){
                        context.startLoc=startLoc
                        context.popupIsNotCompletedStop()
                    }
                } //END IF
            } //END IF
        } catch (ex: Exception) {
            dismissProgressQuick()
            println(ex.message)
        }
    }

    /**
     * Unregisters gpsLocationListener; it does nothing when the host is not DeliveryTasksMap.
     */
    fun removeLocUpdate() {
        if ( context is DeliveryTasksMap){
            context.locationManager.removeUpdates(gpsLocationListener)
        }
    }

    /**
     * Asks the settings client whether high-accuracy location is satisfied. On a resolvable
     * failure it shows the system dialog through startResolutionForResult with request code 999,
     * so the result goes to the activity. Other failures are ignored.
     */
    fun showEnableLocationSetting() {
        try {
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            val result: Task<LocationSettingsResponse> =
                LocationServices.getSettingsClient(context).checkLocationSettings(builder.build())
            result.addOnSuccessListener { locationSettingsResponse: LocationSettingsResponse ->
                locationSettingsResponse.locationSettingsStates?.isLocationPresent
            }
            result.addOnFailureListener { it: Exception ->
                if (it is ResolvableApiException) {
                    try {
                        it.startResolutionForResult(context as DeliveryTasksMap, 999)
                    } catch (e: IntentSender.SendIntentException) {
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }
    /**
     * Dismisses the most recently shown progress dialog 200 ms later on the main thread.
     */
    private fun dismissProgressQuick() {
        try {
            handler.postDelayed({
                dialog.dismiss() },
                200)
        } catch (ex: Exception) {
        }
    }

    /**
     * Builds a new dialog through GeneralUtil.setProgressDialog with msg and replaces the stored
     * reference, so an earlier dialog can no longer be dismissed through it.
     */
    fun showProgress(msg:String) {
        try {
            dialog = GeneralUtil.setProgressDialog(
                context,msg)
            dialog.show()
        } catch (ex: Exception) {
        }
    }

    /**
     * Groups by whole-element equality and drops every element that occurs more than once, not
     * just the extra copies: in [A, A, B] only B counts. The kept distances are summed in metres
     * and returned in kilometres. Any exception returns "".
     */
    fun sumOfUniqueDistance(list: List<DeliveryTaskDistance>): String {
        try {
            val counts = list.groupingBy { x -> x }.eachCount()
            val onlyUniqueOrders = counts.filter { it.value == 1 }
            val distance = onlyUniqueOrders.keys.sumOf { it.distance }
            // km and meters only choose the format. For example, 3000 gives meters 0 and returns
            // "3", while 2500 has a remainder, so distance / 1000 goes through decFormatSingle.
            val km = (distance / 1000).toInt()
            val meters = (distance % 1000).toInt()
            return if (meters > 0) {
                SharedValues.decFormatSingle.format(distance / 1000).toString()
            } else {
                "$km"
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
        return ""
    }

    /**
     * Sums the distance field as minutes, keeping only elements that occur once, as hours and
     * two-digit minutes. For example, 90 gives "1.30", 65 gives "1.05" and 120 gives "2". Any
     * exception returns "".
     */
    fun sumOfUniqueTimeMin(list: List<DeliveryTaskDistance>): String {
        try {
            val counts = list.groupingBy { x -> x }.eachCount()
            val onlyUniqueOrders = counts.filter { it.value == 1 }
            val time = onlyUniqueOrders.keys.sumOf { it.distance }
            // Both parts are cut down with toInt, so the minutes are 0 to 59 and padStart makes
            // single digits two-digit.
            val hours = (time / 60).toInt()
            val minutes = (time % 60).toInt()
            return if (minutes > 0) {
                "$hours" + "." + "$minutes".padStart(2, '0')
            } else {
                "$hours"
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
        return ""
    }

    /**
     * position is an items index. The entry is stored and refreshed at position + EXTRA_ROW to skip
     * the header row. Clearing first means only one row shows its attachment button at a time.
     */
    fun updateControlVisibility(position: Int, isVisible: Boolean) {
        try {
            controlVisibilityMap.clear()
            controlVisibilityMap[position + EXTRA_ROW] = isVisible
            notifyItemChanged(position + EXTRA_ROW)
        }catch (ex: Exception){
            println(ex.message)
        }
    }

    /**
     * View type values: 0 marks the header row and 1 marks a stop row.
     */
    companion object{
        private const val TYPE_EXTRA_ITEM = 0
        private const val TYPE_NORMAL_ITEM = 1
    }

    /**
     * Holds the header row's views from home_item_layout, found once when the holder is created.
     */
    inner class ExtraRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txttaskName: TextView = itemView.findViewById(R.id.txttaskName)
        val txtScheduledDtTimeStart: TextView = itemView.findViewById(R.id.txtScheduledDtTimeStart)
        val btnGetDirectionStart: ImageView = itemView.findViewById(R.id.btnGetDirectionStart)
        val btnGetDirectionStarttxt: TextView = itemView.findViewById(R.id.btnGetDirectionStarttxt)
        val btnStartRouteTxt : TextView = itemView.findViewById(R.id.btnStartRouteTxt)
        val btnStartRoute: ImageView = itemView.findViewById(R.id.btnStartRoute)
        val txtStartedOn: TextView = itemView.findViewById(R.id.txtStartedOn)
        val txtStops: TextView = itemView.findViewById(R.id.txtStops)
        val txtDistance: TextView = itemView.findViewById(R.id.txtDistance)
        val txtTimeDur: TextView = itemView.findViewById(R.id.txtTimeDur)
        val btnDirection: ImageView = itemView.findViewById(R.id.btnDirection)
        val txtCompltTask: TextView = itemView.findViewById(R.id.txtCompltTask)
        val txtTaskNote: TextView = itemView.findViewById(R.id.txtTaskNote)
        val imgNote: ImageView = itemView.findViewById(R.id.imgNote)
        val viewAttachment: TextView = itemView.findViewById(R.id.viewAttachment)
    }

    /**
     * Holds a stop row's views from hscroll_item_delivery_task_detail. btnComplete and btnSkip
     * also carry the row's items index as their tag.
     */
    inner class NormalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtOrderType: TextView = view.findViewById(R.id.txtOrderType)
        val txtSortOrder: TextView = view.findViewById(R.id.txtSortOrder)
        val txtClientAddress: TextView = view.findViewById(R.id.txtClientAddress)
        val txtScheduledDtTime: TextView = view.findViewById(R.id.txtScheduledDtTime)
        val txtDistance: TextView = view.findViewById(R.id.txtDistance)
        val btnGetDirection: ImageView = view.findViewById(R.id.btnGetDirection)
        val btnGetDirectiontxt: TextView = view.findViewById(R.id.btnGetDirectiontxt)
        val txtOrderNo: TextView = view.findViewById(R.id.txtOrderNo)
        val txtWeight: TextView = view.findViewById(R.id.txtWeight)
        val txtClientName: TextView = view.findViewById(R.id.txtClientName)
        val txtClientMob: TextView = view.findViewById(R.id.txtClientMob)
        val txtCompltdOn: TextView = view.findViewById(R.id.txtCompltdOn)
        val llCompleted: LinearLayout = view.findViewById(R.id.llCompleted)
        val txtViewAttchmnts: ImageView = view.findViewById(R.id.txtViewAttchmnts)
        val btnSkip: LinearLayout = view.findViewById(R.id.btnSkip)
        val btnComplete: LinearLayout = view.findViewById(R.id.btnComplete)

        /**
         * pbSpinner is set invisible on every bind in setNormalItem.
         */
        val pbSpinner: LinearLayout = view.findViewById(R.id.pbSpinner)
        val llBtnRegion: LinearLayout = view.findViewById(R.id.llBtnRegion)
        val txtSkip: TextView = view.findViewById(R.id.txtSkip)
        val txtComplete: TextView = view.findViewById(R.id.txtComplete)
        val imgSkip: ImageView = view.findViewById(R.id.imgSkip)
        }
}
