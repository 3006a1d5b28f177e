/*
 * Measures each leg of a delivery route in order and stores the results. The first order's leg
 * starts at the map's start point. Every later leg starts at the previous order's client location
 * and ends at the current one. Each distance found is appended to
 * SharedValues.deliveryTaskDistance. That whole list then goes to the view model under the task
 * id, and the task detail is refilled if the map holds an order list.
 */
package com.sydalio.avldelivery.screens

import com.google.android.gms.maps.model.LatLng
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.utils.SharedValues

class DeliveryTasksMapOrderDistances(
    private val map: DeliveryTasksMap
) {
    suspend fun run() {
        var startLoc: LatLng? = null
        var endLoc: LatLng? = null
        val deliveryOrderDashboard =
            map.deliveryTaskDashboardDetail?.orders ?: return
        for (i in deliveryOrderDashboard.indices) {
            if (i == 0) {
                startLoc =
                    map.startPoint?.let { LatLng(it.latitude, it.longitude) }
            } else {
                // If an order has no client location, startLoc or endLoc keeps the value it had
                // for the previous leg.
                parseLatLng(deliveryOrderDashboard[i - 1])?.let {
                    startLoc = it
                }
            }
            parseLatLng(deliveryOrderDashboard[i])?.let {
                endLoc = it
            }
            var deliveryDistance: Double? = null
            if (startLoc != null && endLoc != null) {
                deliveryDistance = map.getDistanceInMeters(startLoc, endLoc)
            }
            // Ask once more if the first lookup gave no distance
            if (deliveryDistance == null && startLoc != null && endLoc != null) {
                deliveryDistance = map.getDistanceInMeters(startLoc, endLoc)
            }
            // Orders whose distance is still null after both lookups are left out of the list.
            if (deliveryDistance != null) {
                val deliveryTaskDistance =
                    DeliveryTaskDistance()
                deliveryTaskDistance.orderId = deliveryOrderDashboard[i].orderId
                deliveryTaskDistance.distance = deliveryDistance
                SharedValues.deliveryTaskDistance.add(deliveryTaskDistance)
            }
        }

        map.viewModel.updateDeliveryTaskDistance(
            SharedValues.deliveryTaskDistance,
            map.delTaskId.toString()
        )
        if (map.lstdeliveryOrderDashboard != null) map.fillDeliveryTaskDetail()

    }

    /**
     * Reads clientLocation as "latitude,longitude", so "10.5,-66.9" gives LatLng(10.5, -66.9). A
     * part that is not a number throws NumberFormatException.
     */
    private fun parseLatLng(order: DeliveryOrderDashboard?): LatLng? {
        val loc = order?.clientLocation ?: return null
        val parts = loc.split(",").toTypedArray()
        return LatLng(parts[0].toDouble(), parts[1].toDouble())
    }

}
