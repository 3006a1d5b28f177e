/*
 * Fetches a single task document by docId into mapDelTaskDoc, setting isNetworkIssue to "Y" on a
 * null result.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.services.APIService

internal suspend fun DeliveryService.getMobileDeliveryTaskDocTask(docId: String) {
    try {
        val taskApi = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
        val responseDelTaskDoc = taskApi?.iGetMobileDeliveryTaskDoc(docId)
        responseDelTaskDoc?.body()?.let {
            mapDelTaskDoc.value = it
        } ?: run {
            isNetworkIssue.value = "Y"
        }
    }catch (ex:Exception){
        // Exceptions are only printed; neither mapDelTaskDoc nor isNetworkIssue changes.
        ex.printStackTrace()
    }
}
