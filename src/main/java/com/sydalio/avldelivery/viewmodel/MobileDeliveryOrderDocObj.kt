package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.fetchMobileDeliveryOrderDocObj(docId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderDocObj(docId)
            ?.let {
                // A null body falls through to the network flag.
                it.body()
            }?.let {
                mapDelOrdrDocObj.value = it
            }?: run {
            isNetworkIssue.value = "Y"
        }
    }
    catch (e: Exception) {
        isNetworkIssue.value="Y"
        // request again after a failure
        getMobileDeliveryOrderDocObj(docId)
    }
}
