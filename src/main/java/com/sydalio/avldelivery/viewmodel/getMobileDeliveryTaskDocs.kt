/*
 * Loads the document list for a task into mapDelTaskDocID, setting isNetworkIssue to "Y" when the
 * call yields nothing.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

internal suspend fun DeliveryService.getMobileDeliveryTaskDocsTask(taskId: String) {
    try {
        val taskApi = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        val responseDelTaskDocID = taskApi?.iGetMobileDeliveryTaskDocs(taskId)
        responseDelTaskDocID?.body()?.let {
            mapDelTaskDocID.value = it
        } ?: run {
            isNetworkIssue.value = "Y"
        }
    }catch (ex:Exception){
        // An exception leaves the previous list in place and raises no flag.
        ex.printStackTrace()
    }

}
