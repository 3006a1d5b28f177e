package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService
import java.util.HashMap

suspend fun DeliveryService.fetchMobileDeliveryOrderDocStatus(orderId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderDocStatus(orderId)
            ?.let {
                it.body() as HashMap<String, String>?
            }?.let {
                mapAttStat.value = it
            }?: run {
            isNetworkIssue.value = "Y"
        }
    } catch (e: Exception) {
        // Unlike the null path, a thrown error is only printed: the network flag stays unchanged
        // and nothing is retried.
        e.printStackTrace()
    }
}
