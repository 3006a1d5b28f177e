package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.services.APIService

suspend fun DeliveryService. deleteMobileDeliveryOrderSignatureTask(deliveryOrderSignature: DeliveryOrderSignature) {
    try {
        val apiInstance = APIService.onPostAPI().create(iCompleteOrder::class.java)
        val response = apiInstance.iDeleteMobileDeliveryOrderSignature(deliveryOrderSignature)
        // A null body sets isNetworkIssue to "Y". A thrown error is only printed, so no flag is
        // set.
        val result = response.body()
        result?.run { mapSignRemove.value = this }?: run { isNetworkIssue.value = "Y" }
    } catch (e: Exception) { e.printStackTrace()} }
