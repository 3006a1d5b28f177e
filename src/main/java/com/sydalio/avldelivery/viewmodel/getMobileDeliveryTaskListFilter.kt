/*
 * Fetches tasks matching a filter, converts the body with
 * SharedUtilityFunctions.convertToDeliveryTaskMap and stores the result in mapDelTasks.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.SharedUtilityFunctions

internal suspend fun DeliveryService.getMobileDeliveryTaskListFilterTask(filter: String) {
    try {
        val taskApi = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        val responseGetDelTaskListFltr = taskApi?.iGetMobileDeliveryTaskListFilter(filter)
        responseGetDelTaskListFltr?.body()?.let {
            mapDelTasks.value = SharedUtilityFunctions.convertToDeliveryTaskMap(it)
        } ?: run {
            isNetworkIssue.value = "Y"
        }
    }catch (ex:Exception){
        // A thrown exception raises the same "Y" flag as a null body, so observers cannot tell the
        // two apart.
        isNetworkIssue.value = "Y"
        ex.printStackTrace()
    }
}
