/*
 * Supplies a fixed list of DeliveryTaskNote items to an AdapterView, filling one row with each
 * note's note, doneByName and doneTimeStr. getView inflates a row only when no recycled view is
 * passed in. It then caches the row's three TextViews in a ViewHolderDeliveryNotes kept in the
 * view's tag, and on reuse it reads them back from that tag. Item ids come from each note's
 * noteId.
 */
package com.sydalio.avldelivery.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryTaskNote

class DeliveryNotesAdapter(
    private val context: Context,
    private val list: List<DeliveryTaskNote>
) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The Int noteId is widened to Long, so notes sharing a noteId report the same id.
        return list[position].noteId.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var holder: ViewHolderDeliveryNotes? = null

        var view = convertView
        try {
            if (view == null) {
                val inflater = LayoutInflater.from(this.context)
                // With attachToRoot false, the parent's layout params apply, but the row is left
                // for the AdapterView to add itself.
                view = inflater.inflate(R.layout.row_item_task_note, parent, false)
                holder = ViewHolderDeliveryNotes()

                holder.taskNote = view!!.findViewById(R.id.taskNote) as TextView
                holder.txtdoneBy = view!!.findViewById(R.id.txtdoneBy) as TextView
                holder.txtdoneTime = view!!.findViewById(R.id.txtdoneTime) as TextView

                // keep the holder so a recycled row can be rebound
                view!!.tag = holder
            } else {
                holder = view.tag as ViewHolderDeliveryNotes
            }

            // Binding runs for both new and recycled rows, so a reused view never keeps the
            // previous item's text.
            val note = list[position]

            holder.taskNote.text = note.note
            holder.txtdoneBy.text = note.doneByName
            holder.txtdoneTime.text = note.doneTimeStr
        } catch (e: Exception) {
            val err = e.message
            println(err)
        }

        return view
    }

    class ViewHolderDeliveryNotes {
        lateinit var taskNote: TextView
        lateinit var txtdoneBy: TextView
        lateinit var txtdoneTime: TextView

    }

}
