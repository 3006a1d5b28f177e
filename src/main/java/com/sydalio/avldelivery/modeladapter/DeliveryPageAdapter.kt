/*
 * Feeds a ViewPager one ImageView per PhotoGal, showing that photo's bitmap. instantiateItem
 * builds the view, adds it to the pager container and appends it to shownViews. destroyItem
 * removes it from both. isViewFromObject compares by identity because the page key returned is the
 * ImageView itself.
 */
package com.sydalio.avldelivery.modeladapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.sydalio.avldelivery.model.PhotoGal

class DeliveryPageAdapter(private val mContext: Context, private val photos: List<PhotoGal>) : PagerAdapter() {
    var shownViews: List<ImageView> = emptyList()
    override fun getCount(): Int {
        return photos.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val imageView = ImageView(mContext)
        try {
            // With a null photo, the empty ImageView is still returned as the page key but is
            // never added to the container or shownViews.
            if (photos[position].photo != null) {
                imageView.setImageBitmap(photos[position].photo)
                imageView.visibility = View.VISIBLE
                // The tag records the page position the view was built for.
                imageView.tag = position
                // Every shown page is appended in creation order; destroyItem removes it.
                shownViews = shownViews + imageView
                collection.addView(imageView)
            }
        } catch (ex: Exception) {
            println(ex)
        }
        return imageView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as ImageView)
        // The minus operator builds a new list without the first element equal to this view.
        shownViews = shownViews - view
    }
}
