/*
 * Loads an order's delivery notes through the iCompleteOrder API into mapDelOrdrNotes.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.fetchMobileDeliveryOrderNotes(orderId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderNotes(orderId)
            ?.let {
                it.body()
            }?.let {
                mapDelOrdrNotes.value = it
            }?: run {
            // Reached when the API, the call result or the body is null; mapDelOrdrNotes then
            // keeps its previous value.
            isNetworkIssue.value = "Y"
        }
    } catch (e: Exception) {
        // request again after a failure
        getMobileDeliveryOrderNotes(orderId)
    }
}
