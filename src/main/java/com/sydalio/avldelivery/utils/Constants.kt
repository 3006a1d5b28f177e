package com.sydalio.avldelivery.utils

/**
 * Address of the GPS upload; tests point it at their own port.
 */
object Constants {
    var GPSUrl: String = "http://127.0.0.1:8080/gpsService/saveLocations"
}
