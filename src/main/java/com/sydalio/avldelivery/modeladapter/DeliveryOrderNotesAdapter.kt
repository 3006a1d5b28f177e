/*
 * Shows a list of DeliveryOrderNote items as list rows, each with the note text, who did it and
 * when. getCount, getItem and getItemId read the list by position. getView inflates
 * row_item_task_note only when no recycled row is given. It caches the row's three TextViews in a
 * ViewHolderDeliveryNotes kept in the view tag, then fills them from the note at that position.
 */
package com.sydalio.avldelivery.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryOrderNote

class DeliveryOrderNotesAdapter(private val context: Context, private val list: List<DeliveryOrderNote>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any? {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the note's noteId, so two notes with the same noteId report the same id.
        return list[position].noteId.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // The parameter is copied into a var so a freshly inflated row can replace a null one.
        var convertView: View? = convertView
        try {
            val holder: ViewHolderDeliveryNotes
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_item_task_note, parent, false)
                holder = ViewHolderDeliveryNotes()
                holder.taskNote = convertView.findViewById(R.id.taskNote)
                holder.txtdoneBy = convertView.findViewById(R.id.txtdoneBy)
                holder.txtdoneTime = convertView.findViewById(R.id.txtdoneTime)
                // The holder must be stored in the tag because the else branch casts it back when
                // the row is recycled.
                convertView.tag = holder
            } else {
                // Recycled row: reuse its holder and rebind it to the current item
                holder = convertView.tag as ViewHolderDeliveryNotes
            }
            val note = list[position]
            holder.taskNote.text = note.note
            holder.txtdoneBy.text = note.doneByName
            holder.txtdoneTime.text = note.doneTimeStr
        } catch (e: Exception) {
            // Any failure while inflating or binding is only printed. The row is then returned as
            // it stands, which may be null or still show an earlier note.
            println(e.message)
        }
        return convertView
    }

    class ViewHolderDeliveryNotes {
        lateinit var taskNote: TextView
        lateinit var txtdoneBy: TextView
        lateinit var txtdoneTime: TextView
    }
}
