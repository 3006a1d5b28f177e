package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.getDeliveryTaskRouteTask(taskId: String) {
    var result = false
    try {
        val apiInstance = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        apiInstance?.run {
            val response = iGetDeliveryTaskRoute(taskId)
            response?.run {
                body()?.run {
                    result = true
                    mapTaskPath.value = this
                }
            }
        }
        // mapTaskPath changes only on a body. Any null step raises the flag, and
        // exceptions are only printed.
        if (result != true) isNetworkIssue.value = "Y"
    } catch (e: Exception) {e.printStackTrace()}
}
