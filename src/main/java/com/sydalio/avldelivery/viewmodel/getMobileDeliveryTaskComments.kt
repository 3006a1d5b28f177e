/*
 * Loads one task's comments into mapTaskComments, or sets isNetworkIssue to "Y" when none arrive.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

internal suspend fun DeliveryService.getMobileDeliveryTaskCommentsTask(taskId: String) {
    try {
        val taskApi = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        val responseDelTaskComments = taskApi?.iGetMobileDeliveryTaskComments(taskId)
        responseDelTaskComments?.body()?.let {
            mapTaskComments.value = it
        } ?: run {
            // Any null link in the call chain lands here; a thrown exception only prints its
            // trace.
            isNetworkIssue.value = "Y"
        }
    }catch (ex:Exception){
        ex.printStackTrace()
    }

}
