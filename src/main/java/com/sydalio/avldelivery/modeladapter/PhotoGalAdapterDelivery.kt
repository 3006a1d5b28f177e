/*
 * Shows each PhotoGal's bitmap as one tile. getView reuses convertView when the list hands one
 * back and inflates the row layout otherwise. Entries flagged isAddicon are centred, and the rest
 * are cropped to fill the tile.
 */
package com.sydalio.avldelivery.modeladapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.PhotoGal

class PhotoGalAdapterDelivery(c: Context, arr: List<PhotoGal>) : BaseAdapter() {
    var c: Context = c
    var items: List<PhotoGal> = arr

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View? {
        var view = convertView
        if (view == null) {
            // The row is inflated with a null parent, so its root takes no layout params from a
            // parent.
            view = (c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.row_item_photogallery, null)
        }
        val imgView : ImageView? = view?.findViewById<ImageView>(R.id.imgDelDoc)
        imgView?.setImageBitmap(items[position].photo)
        // The add icon is centred instead of scaled; a photo fills the tile as the layout sets.
        if(items[position].isAddicon && imgView != null) {
            imgView.scaleType = ImageView.ScaleType.CENTER
        } else {
            imgView?.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Ids are positions, so an id follows the slot rather than the photo when items changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }
}
