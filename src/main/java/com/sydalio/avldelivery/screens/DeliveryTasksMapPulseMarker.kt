/*
 * Animates a marker as a pulse. Each run scales the icon by 1 + 0.05 × the interpolated fraction
 * of elapsed time over onePulseDuration, so a fraction of 1 gives 105% size. It reposts itself on
 * map.handlerAnim every 16 ms, so it keeps running until its callbacks are removed from that
 * handler.
 */
package com.sydalio.avldelivery.screens

import android.graphics.Bitmap
import android.view.animation.Interpolator

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

class DeliveryTasksMapPulseMarker(
    private val startTime: Long,
    private val interpolator: Interpolator,
    private val onePulseDuration: Long,
    private val map: DeliveryTasksMap,
    private val markerIcon: Bitmap,
    private val marker: Marker
) : Runnable {
    override fun run() {
        val elapsed = System.currentTimeMillis() - startTime
        val t = interpolator.getInterpolation(
            elapsed.toFloat()
                    / onePulseDuration
        )
        val resizedBitmap: Bitmap? = map.scaleBitmap(markerIcon, 1 + 0.05f * t)

        val icon: BitmapDescriptor? = resizedBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
        // Errors from setIcon are printed and the loop goes on.
        try {
            marker.setIcon(icon)
        } catch (e: Exception) {
            println(e)
        }
        // Schedule the next pulse frame
        map.handlerAnim.postDelayed(this, 16)

    }

}
