package com.sydalio.avldelivery.utils

import android.location.Location

/**
 * State the tracking service keeps between fixes: the last accepted fix and the battery level.
 */
class GPSConstants {
    companion object {
        var lastLocation: Location? = null
        var batteryLevel: Int = 0
    }
}
