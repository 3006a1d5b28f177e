/*
 * Renders each delivery order as a list row showing its 1-based position, pickup or drop-off type,
 * address, scheduled time, distance and an arrival status. getView either reuses a recycled row
 * through the ViewHolderDeliveryOrder stored in its tag, or inflates a new row and caches its six
 * TextViews, then fills them from the order at that position. Distance is read from the shared
 * SharedValues.deliveryTaskDistance list by orderId. Arrival status depends on both the
 * adapter-wide taskStatus and each order's own status and signed delay, with formatText rendering
 * the bold HTML and convertToHM turning a delay into days, hours and minutes.
 */
package com.sydalio.avldelivery.modeladapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedUtilityFunctions
import com.sydalio.avldelivery.utils.SharedValues
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * The scope is delegated to MainScope, so coroutines started in this adapter's scope run on the
 * main dispatcher.
 */
class DeliveryOrderAdapter(
    private val context: Context,
    private val list: List<DeliveryOrderDashboard>,
    private val taskStatus: String
) : BaseAdapter(), CoroutineScope by MainScope() {

    override fun getCount(): Int {
        return list!!.size
    }

    override fun getItem(position: Int): Any {
        return list!!.get(position)
    }

    /**
     * Ids come from the order's orderId rather than its position, so an id stays with its order if
     * the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return list!!.get(position).orderId.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var cnvView: View? = null
        var holder : ViewHolderDeliveryOrder?= null
        if (convertView != null) {
            try {
                cnvView = convertView
                // A recycled view whose tag is not a holder makes this cast throw; the view is
                // then returned as it is, without binding the new position.
                holder = cnvView.tag as ViewHolderDeliveryOrder
            } catch (e: Exception) {
                println(e)
                return convertView
            }
        } else {
            try {
                val inflater = LayoutInflater.from(context)
                cnvView = inflater.inflate(R.layout.row_item_delivery_order, parent, false)
                holder = ViewHolderDeliveryOrder()

                holder!!.txtSortOrder = cnvView!!.findViewById(R.id.txtSortOrder)
                holder.txtOrderType = cnvView.findViewById(R.id.txtOrderType)
                holder.txtArrivalStatus = cnvView.findViewById(R.id.txtArrivalStatus)
                holder.txtAddress = cnvView.findViewById(R.id.txtAddress)
                holder.txtScheduledDtTime = cnvView.findViewById(R.id.txtScheduledDtTime)
                holder.txtDistance = cnvView.findViewById(R.id.txtDistance)
                // Storing the holder in the tag lets the reuse branch above skip findViewById
                // calls.
                cnvView.tag = holder
            } catch (e: Exception) {
                println(e)
                // If inflation or a lookup fails, whatever was inflated so far is returned, which
                // may be null.
                return cnvView
            }
        }
        try {
            val order = list!!.get(position)
            // The badge number is the 1-based position, so position 0 shows "1".
            val dpSortOrder = (position + 1).toString()
            holder!!.txtSortOrder.setText(dpSortOrder)

            var strOrderType = ""

            // Any orderType other than exactly "P" is shown as drop-off.
            if (order.orderType.equals("P")) {
                strOrderType = context.getString(R.string.lang_pickup)
            } else {
                strOrderType = context.getString(R.string.lang_dropOff)
            }
            holder!!.txtOrderType.setText(strOrderType)
            holder!!.txtAddress.setText(order.clientAddress1)

            // The first 11 characters are parsed as the date and everything from index 12 on is
            // shown as the time, skipping character 11 as a separator. A shorter string throws,
            // and the outer catch then leaves the distance, badge and status of this row unbound.
            var est = order.scheduledArrivalTimeStr
            if (est != null) {
                //update ETA
                val scheduledDate = SharedValues.dateDispalyFomatddmmmyyyy.parse(est.substring(0,11))
                //If date is today show only time else date with time included
                if (SharedValues.dateFomat_Hyphon.format(scheduledDate) == SharedValues.dateFomat_Hyphon.format(Date())) {
                    // Formatting both dates with the hyphen pattern compares calendar days only,
                    // so an order due today shows just its bold time, and other days show the bold
                    // time followed by the date part.
                    holder!!.txtScheduledDtTime.setText(
                        SharedUtilityFunctions.formatText("<b>" + est.substring(
                                12,
                                est.length
                            ) + "</b> ")
                    )
                } else {
                    holder!!.txtScheduledDtTime.setText(
                        SharedUtilityFunctions.formatText(
                            "<b>" + est.substring(
                                12,
                                est.length
                            ) + "</b> " + est.substring(0, 11)
                        )
                    )
                }
            } else {
                holder!!.txtScheduledDtTime.setText("")
            }
            // Show the precomputed distance of this order
            if (!SharedValues.deliveryTaskDistance.isEmpty()) {
                try {
                    // If no entry matches this orderId, get(0) throws and the catch below shows
                    // the calculating text instead.
                    val specDistance: List<DeliveryTaskDistance> = SharedValues.deliveryTaskDistance.filter { it ->
                        (it.orderId == order.orderId)
                    }

                    // The stored distance is divided by 1000, formatted with decFormatSingle and
                    // followed by the lowercase km label.
                    holder!!.txtDistance.setText(
                        context.getString(R.string.lang_dist) + ": " + SharedValues.decFormatSingle.format(specDistance.get(0).distance / 1000) + " " + context.getString(R.string.lang_km).lowercase()
                    )
                } catch (ex: Exception) {
                    println(ex.message)
                    holder!!.txtDistance.setText(context.getString(R.string.lang_calc))
                }
            } else {
                holder!!.txtDistance.setText(context.getString(R.string.lang_calc))
            }

            //Show sort order count background color as per status
            if (order.orderStatus.equals(ConstantValues.COMPLETED)) {
                holder!!.txtSortOrder.setBackground(context.getDrawable(R.drawable.ic_circle_green))
                holder!!.txtSortOrder.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            } else if (order.orderStatus.equals(ConstantValues.SKIPPED) ) {
                holder!!.txtSortOrder.setBackground(context.getDrawable(R.drawable.ic_delivery_task_red_count))
                holder!!.txtSortOrder.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            } else {
                holder!!.txtSortOrder.setBackground(context.getDrawable(R.drawable.ic_delivery_task_start_count))
                holder!!.txtSortOrder.setTextColor(ContextCompat.getColor(context, R.color.colorTxtBlack))
            }

            // Show arrival status as per order status and delay; an order matching none shows none
            holder!!.txtArrivalStatus.setText("")
            // Only while the whole task is INPROGRESS are NEW orders labelled, on time when delay
            // is zero or more and behind when it is negative. Orders matching no branch in either
            // chain keep the empty text set above.
            if (taskStatus.equals(ConstantValues.INPROGRESS) && order.orderStatus.equals(ConstantValues.NEW) && order.delay >= 0) {
                holder!!.txtArrivalStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorBlue
                    )
                )
                holder!!.txtArrivalStatus.setText(
                    formatText("<b>" + context.getString(R.string.lang_ontime) + "</b> ")
                )
            } else if (taskStatus.equals(ConstantValues.INPROGRESS) && order.orderStatus.equals(ConstantValues.NEW) && order.delay < 0) {
                holder!!.txtArrivalStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorOrange
                    )
                )
                holder!!.txtArrivalStatus.setText(
                    formatText("<b>" + context.getString(R.string.lang_behind) + "</b> ")
                )
            } else if (order.orderStatus.equals(ConstantValues.COMPLETED) && order.delay >= 0) {
                // A completed order with a non-negative delay gets its colour and text set twice;
                // the second text, which adds dispayTimeStr, is the one left on screen.
                holder!!.txtArrivalStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorBlue
                    )
                )

                holder!!.txtArrivalStatus.setText(
                    formatText("<b>" + context.getString(R.string.lang_comp) + " - " + context.getString(R.string.lang_ontime) + " at </b> ")
                )
                holder!!.txtArrivalStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorBlue
                    )
                )

                holder!!.txtArrivalStatus.setText(
                    formatText("<b>" + context.getString(R.string.lang_comp) + " - " + context.getString(R.string.lang_ontime) + " at </b> " + order.dispayTimeStr)
                )
            }

            // This chain runs independently of the one above; for completed orders the two do not
            // overlap, since the earlier completed branch needs delay >= 0.
            if (order.orderStatus.equals(ConstantValues.COMPLETED) && order.delay < 0) {
                holder!!.txtArrivalStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorOrange
                    )
                )
                // The delay is treated as milliseconds: -5,400,000 becomes 5400 seconds, which
                // convertToHM renders as " 1" plus the hour label and " 30" plus the minutes
                // label, followed by the bold behind text.
                holder!!.txtArrivalStatus.setText(
                    formatText(
                        (convertToHM((Math.abs(order.delay) / 1000))) + "<b> " + context.getString(
                            R.string.lang_behind
                        ) + "</b> "
                    )
                )
            } else if (order.orderStatus.equals(ConstantValues.SKIPPED)) {
                holder!!.txtArrivalStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                holder!!.txtArrivalStatus.setText( formatText(
                        "<b>" + context.getString(
                            R.string.lang_skipped_at
                        ) + "</b> " + order.dispayTimeStr ))
            }

        } catch (e: java.lang.Exception) {
            // Any binding failure is only printed, and the partly bound row is still returned.
            println(e)
        }
        return cnvView
    }

    /**
     * Calls APIService.onGetAPIgeocoding with the given URI and an empty map and returns the
     * response's trimmed string form. Any exception is printed and an empty string is returned, so
     * a failure looks the same to the caller as an empty response.
     */
    suspend fun fnDownloadDistance(strUri: String?): String {
        try {

            var responseRes =
                APIService.onGetAPIgeocoding(strUri, HashMap<String, String>())
            return responseRes.toString().trim()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Holds the six row TextViews so each inflated row looks them up once; reading a field before
     * getView assigns it throws because the fields are lateinit.
     */
    class ViewHolderDeliveryOrder {
        lateinit var txtSortOrder: TextView
        lateinit var txtOrderType: TextView
        lateinit var txtArrivalStatus: TextView
        lateinit var txtAddress: TextView
        lateinit var txtScheduledDtTime: TextView
        lateinit var txtDistance: TextView
    }

    /**
     * Parses the bold HTML used by getView, with FROM_HTML_MODE_LEGACY on API 24 and later and the
     * single-argument overload before that.
     */
    fun formatText(sourceString: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                sourceString,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(sourceString)
        }
    }

    /**
     * Splits whole seconds into days, hours and minutes and drops the leftover seconds. For 90061
     * seconds, days is 1, 3661 seconds remain, hours is 1, 61 remain and mins is 1, giving "1"
     * plus the day label, " 1" plus the hour label and " 1" plus the minute label. Input under 60
     * seconds returns an empty string, and when days is 0 the result starts with a space.
     */
    fun convertToHM(timeInSec: Long): String {
        var seconds: Long = timeInSec
        val days: Long = timeInSec / (3600 * 24)
        seconds -= (3600 * 24) * days
        val hours: Long = seconds / 3600
        seconds -= hours * 3600
        val mins: Long = seconds / 60
        var ret = ""

        if (days > 0) {
            if (days > 1) {
                // Plural day and hour labels are lowercased, while the minute labels are used as
                // they are.
                ret += days.toString() + context.getString(R.string.lang_days).lowercase()
            } else {
                ret += days.toString() + context.getString(R.string.lang_day)
            }
        }
        if (hours > 0) {
            if (hours > 1) {
                ret += " " + hours.toString() + context.getString(R.string.lang_hrs).lowercase()
            } else {
                ret += " " + hours.toString() + context.getString(R.string.lang_hr)
            }
        }
        if (mins > 0) {
            if (mins > 1) {
                ret += " " + mins.toString() + context.getString(R.string.lang_mins)
            } else {
                ret += " " + mins.toString() + context.getString(R.string.lang_min)
            }
        }
        return ret
    }
}
