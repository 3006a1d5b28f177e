/*
 * Fetches distance data for one task and publishes a non-null reply body to mapDelTaskDistance;
 * otherwise that value keeps its prior state.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.getDeliveryTaskDistanceTask(taskId: String) {
    var result = false
    try {
        // If onGetAPI or the call throws, only a stack trace is printed and the flag is not set.
        val apiInstance = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        apiInstance?.run {
            val response = iGetDeliveryTaskDistance(taskId)
            response?.run {
                body()?.run {
                    result = true
                    mapDelTaskDistance.value = this
                }
            }
        }
        // result stays false if any step yields null, which raises the flag.
        if (result != true) isNetworkIssue.value = "Y"
    } catch (e: Exception) { e.printStackTrace()}
}
