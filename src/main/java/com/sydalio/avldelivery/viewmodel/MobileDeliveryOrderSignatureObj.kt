/*
 * Loads an order's signature object through the iCompleteOrder API into mapDelOrdrSig.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService.fetchMobileDeliveryOrderSignatureObj(orderId: String) : Unit {
    try {
        APIService.onGetAPI()?.create(iCompleteOrder::class.java)?.iGetMobileDeliveryOrderSignatureObj(orderId)
            ?.let {
                it.body()
            }?.let {
                mapDelOrdrSig.value = it
            }?: run {
            isNetworkIssue.value = "Y"
        }
    } catch (e: Exception) {
        // Unlike the notes fetch, a thrown error only raises the network flag, with no second
        // request and no logging.
        isNetworkIssue.value = "Y"
    }
}
