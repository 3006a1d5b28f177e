package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.getDeliveryTaskDistanceTimeTask(taskId: String) {
    var result = false
    try {
        val apiInstance = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        apiInstance?.run {
            val response = iGetDeliveryTaskDistanceTime(taskId)
            response?.run {
                body()?.run {
                    result = true
                    mapDelTaskDistTime.value = this
                }
            }
        }
        // Raised when any step yields null without throwing. A thrown exception goes to the catch
        // below, which raises it too.
        if (result != true ) isNetworkIssue.value = "Y"
    }  catch (e: Exception) {
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
