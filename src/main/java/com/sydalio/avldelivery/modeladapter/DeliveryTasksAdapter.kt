/*
 * Binds a list of DeliveryTaskDashboard records to list rows, one row per task. getView inflates
 * the row layout once, keeps its views in a ViewHolderDeliveryTasks stored as the row's tag, and
 * then fills them from the item at that position. The item's status decides which of two sections
 * shows and which status label and colour appear. formatText, convertToHM and distanceInKm turn
 * counts, minutes and metres into the shown text. Each visibility is set in both branches because
 * a recycled row keeps whatever the previous task set.
 */
package com.sydalio.avldelivery.modeladapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryTaskDashboard
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.utils.ConstantValues

/**
 * Rows follow the order of list, and getCount, getItem, getItemId and getView all index into it by
 * position.
 */
class DeliveryTasksAdapter(private val context: Context, private val list: List<DeliveryTaskDashboard>) : BaseAdapter() {
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): DeliveryTaskDashboard {
        return list[position]
    }

    /**
     * Uses the task's taskId rather than the position, so an id stays with its task if the list
     * order changes.
     */
    override fun getItemId(position: Int): Long {
        return list[position].taskId.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val vh: ViewHolderDeliveryTasks
        val view: View
        // A recycled row already carries its holder in tag. If the tag is not a
        // ViewHolderDeliveryTasks, the cast fails and the row is returned unfilled.
        if (convertView != null) {
            view = convertView
            vh = try {
                view.tag as ViewHolderDeliveryTasks
            } catch (ex: Exception) {
                println(ex.message)
                return view
            }
        } else {
            view = try {
                // Passing parent with attachToRoot false gives the row layout params from the
                // parent without adding the row to it; the list adds the row itself.
                LayoutInflater.from(context).inflate(R.layout.row_item_delivery_tasks, parent, false)
            } catch (ex: Exception) {
                println(ex.message)
                return convertView
            }
            vh = ViewHolderDeliveryTasks()
            try {
                vh.txttaskName = view.findViewById(R.id.txttaskName)
                vh.txtScheduledStartDt = view.findViewById(R.id.txtScheduledStartDt)
                vh.txtScheduledStartTime = view.findViewById(R.id.txtScheduledStartTime)
                vh.txtStopCnt = view.findViewById(R.id.txtStopCnt)
                vh.txtDistance = view.findViewById(R.id.txtDistance)
                vh.txtTimeDur = view.findViewById(R.id.txtTimeDur)
                vh.llNew = view.findViewById(R.id.llNew)
                vh.llOther = view.findViewById(R.id.llOther)
                vh.txtStartedOn = view.findViewById(R.id.txtStartedOn)
                vh.txtCompltdOn = view.findViewById(R.id.txtCompltdOn)
                vh.txtOrdsCompltd = view.findViewById(R.id.txtOrdsCompltd)
                vh.txtHrsWrkd = view.findViewById(R.id.txtHrsWrkd)
                vh.txtKmCovrd = view.findViewById(R.id.txtKmCovrd)
                vh.txtTaskStatus = view.findViewById(R.id.txtTaskStatus)
                // Storing the holder as the tag is what lets the branch above skip findViewById
                // when a row is reused.
                view.tag = vh
            } catch (ex: Exception) {
                println(ex.message)
                return view
            }
        }
        try {
            val item = list[position]
            // Only a NEW task shows llNew, and every other status shows llOther. Both are set each
            // time so a recycled row does not keep the previous task's section.
            if (item.status == ConstantValues.NEW) {
                vh.llNew.visibility = View.VISIBLE
                vh.llOther.visibility = View.GONE
            } else {
                vh.llNew.visibility = View.GONE
                vh.llOther.visibility = View.VISIBLE

            }
            vh.txttaskName.text = item.taskName
            vh.txtScheduledStartDt.text = item.scheduledDateStr
            vh.txtScheduledStartTime.text = item.scheduledTimeStr
            vh.txtStopCnt.text = item.cntStops.toString() + " " + context.getString(R.string.lang_stops)
            // The same totDist and totMin values also drive the covered-distance and hours-worked
            // lines further down.
            vh.txtDistance.text = distanceInKm(item.totDist).toString() + " " + context.getString(R.string.lang_km)
            vh.txtTimeDur.text = convertToHM(item.totMin).toString() + " " + context.getString(R.string.lang_hrs)
            // Any status other than INPROGRESS gets the route-completed label in colorGreen.
            if(item.status == ConstantValues.INPROGRESS) {
                vh.txtTaskStatus.text = context.getString(R.string.lang_resume)
                vh.txtTaskStatus.setTextColor(ContextCompat.getColor(context, R.color.colorApp))
            } else {
                vh.txtTaskStatus.text = context.getString(R.string.lang_route_cmpltd)
                vh.txtTaskStatus.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
            }
            // Characters 14 to 21 of actualDateStr are shown in bold, followed by characters 0 to
            // 11. A shorter string makes substring throw, and the outer catch then returns the row
            // partly filled.
            val startedOn: String = context.getString(R.string.lang_started_on) + " " + "<b>" +
                    item.actualDateStr.substring(14, 22) + "</b> " +
                    item.actualDateStr.substring(0, 12)
            vh.txtStartedOn.text = formatText(startedOn)
            if(item.status == ConstantValues.COMPLETED) {
                // For a "C" task with a shorter string, txtCompltdOn is hidden.
                if(item.completedDateStr.length >= 22) {
                    val complOn: String = context.getString(R.string.lang_compl_on) + " " + "<b>" +
                            item.completedDateStr.substring(14, 22) + "</b> " +
                            item.completedDateStr.substring(0, 12)
                    vh.txtCompltdOn.visibility = View.VISIBLE
                    vh.txtCompltdOn.text = formatText(complOn)
                } else {
                    vh.txtCompltdOn.visibility = View.GONE
                }
            } else {
                vh.txtCompltdOn.visibility = View.GONE
            }
            if(item.cntStops > 0) {
                // For 10 stops with 7 completed and 2 skipped, this builds the completed, skipped
                // and out-of labels with 7, 2 and 10 in bold. The skipped part is left out when
                // cntSkipped is 0.
                val ordersCmpld: String = context.getString(R.string.lang_comp).trim() + " " + "<b>" + item.cntCompleted + "</b>, " +
                        (if(item.cntSkipped > 0) context.getString(R.string.lang_skipped) + " " + "<b>" + item.cntSkipped + "</b>, " else "") +
                                context.getString(R.string.lang_out_of) + " " + "<b>" + item.cntStops + "</b>"
                vh.txtOrdsCompltd.text = formatText(ordersCmpld)
                vh.txtOrdsCompltd.visibility = View.VISIBLE
            } else {
                vh.txtOrdsCompltd.visibility = View.GONE
            }
            var hrsWorked = ""
            // Integer division splits totMin, so 125 gives 2 hours and 5 minutes and both bold
            // parts appear before the worked label. A value of 60 gives only the hour part, and 0
            // hides the line.
            val hours: Int = (item.totMin / 60).toInt()
            val min: Int = (item.totMin % 60).toInt()
            if(hours > 0 || min > 0) {
                if (hours > 0)
                    hrsWorked += "<b>" + hours + "</b>" + " " + context.getString(R.string.lang_hr) + " "
                if (min > 0)
                    hrsWorked += "<b>" + min + "</b>" + " " + context.getString(R.string.lang_min) + " "
                hrsWorked += context.getString(R.string.lang_wrkd)
                vh.txtHrsWrkd.text = formatText(hrsWorked)
                vh.txtHrsWrkd.visibility = View.VISIBLE
            } else {
                vh.txtHrsWrkd.visibility = View.GONE
            }
            // The covered-distance line appears only when totDist is positive, and it reuses
            // distanceInKm, so 3000 m shows a bold 3.
            if(item.totDist > 0) {
                val kmCovrd: String = "<b>" + distanceInKm(item.totDist) + "</b>" +
                        " " + context.getString(R.string.lang_km_covrd)
                vh.txtKmCovrd.text = formatText(kmCovrd)
                vh.txtKmCovrd.visibility = View.VISIBLE
            } else {
                vh.txtKmCovrd.visibility = View.GONE
            }



        } catch (ex: Exception) {
            // A failure while filling returns the row as filled up to that point, with the message
            // printed to standard output.
            println(ex.message)
            return view
        }
        return view
    }
    /**
     * Parses the small HTML built above, mainly the b tags, into a Spanned. API 24 and later take
     * the mode flag, and older releases use the one-argument form.
     */
    fun formatText(sourceString: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(sourceString, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(sourceString)
    }
    /**
     * Minutes are appended as two digits, not as a fraction: 125 gives "2.05", 130 gives "2.10" and
     * 120 gives "2".
     */
    fun convertToHM(timeInMin: Long) : String {
        val hrs = timeInMin / 60
        val min = timeInMin % 60
        return if(min > 0) hrs.toString() + "." + min.toString().padStart(2, '0') else hrs.toString()
    }
    /**
     * Whole kilometres print as an integer, and other values go through
     * SharedValues.decFormatSingle. For example, 2000.0 gives 2, while 1500.0 leaves 500 m over
     * and so formats 1.5. A remainder under one metre truncates to 0, so 2000.4 also gives 2.
     */
    fun distanceInKm(distance: Double) : String {
        val km =  (distance / 1000).toInt()
        val meters = (distance % 1000).toInt()
        return if (meters > 0) {
            SharedValues.decFormatSingle.format(distance / 1000).toString()
        } else {
            km.toString()
        }
    }
    /**
     * The fields are lateinit and are assigned only in the inflation branch of getView, once per
     * inflated row.
     */
    class ViewHolderDeliveryTasks {
        lateinit var txttaskName : TextView
        lateinit var txtScheduledStartDt : TextView
        lateinit var txtScheduledStartTime : TextView
        lateinit var txtStopCnt : TextView
        lateinit var txtDistance : TextView
        lateinit var txtTimeDur : TextView
        lateinit var llNew : LinearLayout
        lateinit var llOther : LinearLayout
        lateinit var txtStartedOn : TextView
        lateinit var txtCompltdOn : TextView
        lateinit var txtOrdsCompltd : TextView
        lateinit var txtHrsWrkd : TextView
        lateinit var txtKmCovrd : TextView
        lateinit var txtTaskStatus : TextView
    }
}
