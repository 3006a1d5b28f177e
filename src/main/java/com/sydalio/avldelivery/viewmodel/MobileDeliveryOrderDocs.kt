package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.fetchMobileDeliveryOrderDocs(orderId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderDocs(orderId)
            ?.let {
                // A null API, call result or body sets the network flag; a thrown error is
                // requested again.
                it.body()
            }?.let {
                mapDelOrdrDocID.value = it
            }?: run {
            isNetworkIssue.value = "Y"
        }
    }
    catch (e: Exception) {
        // request again after a failure
        getMobileDeliveryOrderDocs(orderId)
    }
}
