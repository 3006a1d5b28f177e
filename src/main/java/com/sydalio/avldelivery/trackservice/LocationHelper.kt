package com.sydalio.avldelivery.trackservice

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import com.sydalio.avldelivery.utils.SharedUtilityFunctions

/**
 * Gets fixes from android.location.LocationManager and hands each one to a MyLocationListener.
 */
class LocationHelper {

    // The listener registered last, so the service can remove it when it ends.
    var locationListener: LocationListener? = null

    /**
     * Requests updates every 5000 ms with no minimum distance from the GPS and network providers,
     * each only when it is enabled. Nothing is requested without fine or coarse location
     * permission. Fixes are delivered on the main looper.
     */
    @SuppressLint("MissingPermission")
    fun startListeningUserLocation(context: Context, listener: MyLocationListener) {
        try {
            if (!SharedUtilityFunctions.checkPermissionFineLoc(context))
                return
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    listener.onLocationChanged(location)
                }

                // Still abstract below API 30, so they are kept here.
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }

                override fun onProviderEnabled(provider: String) {
                }

                override fun onProviderDisabled(provider: String) {
                }
            }
            this.locationListener = locationListener
            for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // Own try block, so a provider refused with coarse permission alone does not stop
                // the other.
                try {
                    if (locationManager.isProviderEnabled(provider)) {
                        locationManager.requestLocationUpdates(provider, 5000, 0f, locationListener, Looper.getMainLooper())
                    }
                } catch (ex: Exception) {
                    println("startListeningUserLocation: $provider : ${ex.message}")
                }
            }
        } catch (ex: Exception) {
            println("startListeningUserLocation: ${ex.message}")
        }
    }
}
