/*
 * Walks the task's orders in sequence and parses each "lat,lng" client location into a LatLng. It
 * measures each order from the previous stop with getDistanceInMeters and appends the results to
 * the shared SharedValues.deliveryTaskDistance list. It then passes that whole list and the task
 * id to the view model and refills the order list.
 */
package com.sydalio.avldelivery.screens

import com.google.android.gms.maps.model.LatLng
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.utils.SharedValues

/**
 * Computes each order's distance from the previous stop (the start point for the first order)
 * and stores the results.
 */
internal suspend fun DeliveryTaskDetail.calculateOrderDistances() {
            // These are declared outside the loop, so each is overwritten only when its location
            // parses, and otherwise keeps its earlier value.
            var startLoc: LatLng? = null
            var endLoc: LatLng? = null
            deliveryTaskDashboardDetail?.orders?.let { lstOrderDashboard ->
                for (ordr_iter in lstOrderDashboard.indices) {
                    println(lstOrderDashboard[ordr_iter].orderId)
                    if (ordr_iter == 0) {
                        startLoc =
                            startPoint?.let { start -> startPoint?.let { LatLng(start.latitude, it.longitude) } }
                    } else {
                        // For later orders, the start is the previous order's client location. For
                        // example, "12.5,77.6" splits into LatLng(12.5, 77.6).
                        val lstTemp = (lstOrderDashboard[ordr_iter - 1]?.clientLocation
                            ?.split(",")?.toTypedArray())
                        if (lstTemp != null) {
                            startLoc = LatLng(lstTemp[0].toDouble(),
                                lstTemp[1].toDouble())
                        }
                    }
                    val lst1 = (lstOrderDashboard[ordr_iter]?.clientLocation
                        ?.split(",")?.toTypedArray())
                    if (lst1 != null) {
                        endLoc =
                            LatLng(lst1[0].toDouble(), lst1[1].toDouble())
                    }
                    val distance = startLoc?.let { start ->
                        endLoc?.let { end ->
                            this@calculateOrderDistances.getDistanceInMeters(
                                start, end
                            )
                        }
                    }
                    val orderDistance = DeliveryTaskDistance()
                    // Only orders with both endpoints known get a distance entry.
                    if (distance != null) {
                        orderDistance.orderId = lstOrderDashboard[ordr_iter]!!.orderId
                        orderDistance.distance = distance

                        SharedValues.deliveryTaskDistance.add(orderDistance)
                    }
                }
                viewModel.updateDeliveryTaskDistance(
                    SharedValues.deliveryTaskDistance,
                    delTaskId.toString()
                )
                // The order list is refilled only after the distance update call is made.
                lstdeliveryOrderDashboard?.let { orders -> fillDeliveryOrder(orders) }
            }
        }
