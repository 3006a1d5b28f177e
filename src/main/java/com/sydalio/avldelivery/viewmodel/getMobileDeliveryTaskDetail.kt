/*
 * Loads one task's detail into mapDelTaskDet; a null result or any exception sets isNetworkIssue
 * to "DET".
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

internal suspend fun DeliveryService.getMobileDeliveryTaskDetailTask(taskId: String) {
    try {
        val taskApi = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        val responseDelTaskDetail = taskApi?.iGetMobileDeliveryTaskDetail(taskId)
        responseDelTaskDetail?.body()?.let {
            mapDelTaskDet.value = it
        } ?: run {
            // "DET" rather than "Y" lets observers tell a detail failure apart from the other task
            // calls here, which use "Y".
            isNetworkIssue.value = "DET"
        }
    }catch (ex:Exception){
        isNetworkIssue.value = "DET"
        ex.printStackTrace()
    }

}
