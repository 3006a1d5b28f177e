package com.sydalio.avldelivery.trackservice

import android.location.Location

/**
 * Receives each fix that LocationHelper gets from the location providers.
 */
interface MyLocationListener {
    fun onLocationChanged(location: Location?)
}
