package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService
import java.util.HashMap

suspend fun DeliveryService.fetchMobileDeliveryOrderDocObj(docId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.igetMobileDeliveryOrderDocObj(docId)
            ?.let {
                // A non-map body throws here and lands in the catch; a null body falls through to
                // the network flag.
                it.body() as HashMap<*, *>?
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
