package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService
import java.util.HashMap

suspend fun DeliveryService.fetchMobileDeliveryOrderDocs(orderId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderDocs(orderId)
            ?.let {
                // A null API, call result or body sets the network flag; a non-map body throws and
                // is requested again.
                it.body() as HashMap<String, Any>?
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
