package com.sydalio.avldelivery.modeladapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.sydalio.avldelivery.model.PhotoGal

class DeliveryPageAdapter(private val mContext: Context, private val bill_bmp: List<PhotoGal>) : PagerAdapter() {
    var saveimg: List<ImageView> = emptyList()
    override fun getCount(): Int {
        return bill_bmp.size
    }

    /**
     * With a null Photo the ImageView is still returned but never added to the collection.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val imageView = ImageView(mContext)
        try {
            if (bill_bmp[position].photo != null) {
                imageView.setImageBitmap(bill_bmp[position].photo)
                imageView.visibility = View.VISIBLE
                imageView.tag = position
                // Every shown page is appended in creation order; destroyItem removes it.
                saveimg = saveimg + imageView
                collection.addView(imageView)
            }
        } catch (ex: Exception) {
            println(ex)
        }
        return imageView
    }

    /**
     * instantiateItem uses the ImageView itself as the page key, so comparing the two is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as ImageView)
        saveimg = saveimg - view
    }
}
