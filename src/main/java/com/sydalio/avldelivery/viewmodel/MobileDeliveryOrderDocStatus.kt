package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.fetchMobileDeliveryOrderDocStatus(orderId : String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderDocStatus(orderId)
            ?.let {
                it.body()
            }?.let {
                mapAttStat.value = it
            }?: run {
            isNetworkIssue.value = "Y"
        }
    } catch (e: Exception) {
        // Like the null path, a thrown error raises the network flag; nothing is retried.
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
