/*
 * Requests deletion of a task order's documents and notes, and publishes a non-null reply body to
 * mapDelOrderAtt.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.deleteOrderDocsNotesTask(taskId: String, orderId: String) {
    var result = false
    try {
        val apiInstance = APIService.onGetAPI()?.create(iCompleteOrder::class.java)
        apiInstance?.run {
            val response = iDeleteOrderDocsNotes(taskId, orderId)
            response?.run {
                body()?.run {
                    result = true
                    mapDelOrderAtt.value = this
                }
            }
        }
        // A null client, response or body leaves result false; thrown exceptions skip this line
        // and set no flag.
        if (result != true)  isNetworkIssue.value = "Y"
    } catch (e: Exception) {e.printStackTrace()}
}
