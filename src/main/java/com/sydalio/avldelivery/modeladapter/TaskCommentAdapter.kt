/*
 * Binds a list of DeliveryTaskComment items to a ListView-style BaseAdapter that mixes two row
 * kinds: date header rows and comment rows. getItemViewType picks the kind from whether dateStr is
 * set. getView then inflates the matching layout, builds or reuses a view holder kept in the row's
 * tag, and fills it from the item. Comment rows get a darker background when their author matches
 * the account user held in SharedValues.vehInfo. Any exception while binding is printed, and the
 * incoming convertView is handed back instead.
 */
package com.sydalio.avldelivery.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.utils.SharedValues
import kotlin.reflect.typeOf

class TaskCommentAdapter(
    private val context: Context,
    private val list: MutableList<DeliveryTaskComment>
) : BaseAdapter() {
    /**
     * These hold the holder of the row bound last; getView overwrites them on every call, so they
     * only mean something during that call.
     */
    var commentHolder: ViewHolderTaskComments? = null
    var headerHolder: ViewHolderTaskCommentHeader? = null
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Every row reports id 0, whatever its position.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }
    /**
     * Type 0 is a header row (dateStr present) and type 1 a comment row; a failed lookup, such as
     * a position past the end of the list, also falls back to 1.
     */
    override fun getItemViewType(position: Int): Int {
        return try {
            if (list.get(position).dateStr == null)
                1
            else
                0
        } catch (e: Exception) {
            1
        }
    }
    override fun getView(
        position: Int, convertView: View?, parent: ViewGroup?
    ): View? {
        try {
            val rowType = getItemViewType(position)
            var item = list[position]

            if (rowType == 0) {
                var rowView = convertView

                if (rowView == null || rowView.tag != typeOf<ViewHolderTaskCommentHeader>()) {
                    val inflater = LayoutInflater.from(context)
                    rowView =
                        inflater.inflate(R.layout.row_item_header_task_comment, parent, false)
                    headerHolder = createViewHolderHeader(rowView)
                    rowView.tag = headerHolder
                } else {
                    headerHolder = rowView.tag as ViewHolderTaskCommentHeader
                }

                // dateStr is non-null on this branch, so an empty string is the only case that
                // blanks and hides the header text.
                if(item.dateStr.toString().isNotEmpty()) {
                    headerHolder?.txtHeaderDate?.apply {
                         setText(item.dateStr)
                    }
                }else{
                    headerHolder?.txtHeaderDate?.text = ""
                    headerHolder?.txtHeaderDate?.visibility = View.GONE
                }

                return rowView
            } else {
                var rowView = convertView

                if (rowView == null || rowView.tag != typeOf<ViewHolderTaskComments>()) {
                    val inflater = LayoutInflater.from(context)
                    rowView = inflater.inflate(R.layout.row_item_task_comment, parent, false)
                    commentHolder = createViewHolder(rowView)
                    rowView.tag = commentHolder
                } else {
                    commentHolder = rowView.tag as ViewHolderTaskComments
                }

                commentHolder?.txtdoneBy?.apply {
                    text = item.doneByName + ", "
                }
                commentHolder?.txtdoneTime?.apply {
                    // Drops the first 12 characters of doneTimeStr, so a 17-character string shows
                    // its last 5; a null doneTimeStr leaves the text null.
                    text = item.doneTimeStr?.substring(12, item.doneTimeStr?.length ?: 0)
                }
                commentHolder?.txtComment?.apply {
                    text = item.comment
                }
                // If vehInfo is null the left side is null, so only a comment whose doneBy is also
                // null gets the dark background.
                if (SharedValues.vehInfo?.accountUser == item.doneBy) {
                    commentHolder?.bgComment?.setBackgroundResource(R.drawable.grey_bg_dark_comment)
                } else {
                    commentHolder?.bgComment?.setBackgroundResource(R.drawable.grey_bg_light_comment)
                }
                return rowView
            }
        } catch (e: Exception) {
            // On failure the row comes back as convertView, which is null when the list had no
            // recycled view to offer.
            println(e.message)
            return convertView
        }
    }

    class ViewHolderTaskCommentHeader {
        lateinit var txtHeaderDate: TextView
    }

    class ViewHolderTaskComments {
        lateinit var txtdoneBy: TextView
        lateinit var txtdoneTime: TextView
        lateinit var txtComment: TextView
        lateinit var bgComment: LinearLayout
    }


    /**
     * Looks up the header's date TextView once so later binds can reuse it without calling
     * findViewById again.
     */
    private fun createViewHolderHeader(v: View): ViewHolderTaskCommentHeader {
        val holderHeader = ViewHolderTaskCommentHeader()

        holderHeader.txtHeaderDate = v.findViewById<TextView>(R.id.txtHeaderDate)

        return holderHeader
    }

    private fun createViewHolder(convertView: View): ViewHolderTaskComments {
        val holder = ViewHolderTaskComments()
        holder.txtdoneBy = convertView.findViewById<TextView>(R.id.txtdoneBy)
        holder.txtdoneTime = convertView.findViewById<TextView>(R.id.txtdoneTime)
        holder.txtComment = convertView.findViewById<TextView>(R.id.txtComment)
        holder.bgComment = convertView.findViewById<LinearLayout>(R.id.bgComment)
        return holder
    }
}
