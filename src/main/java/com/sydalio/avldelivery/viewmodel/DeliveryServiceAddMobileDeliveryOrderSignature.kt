/*
 * Uploads a delivery order signature through the order completion API, suspending until the reply
 * arrives, then stores the returned string map in mapSign, or sets isNetworkIssue to "Y" when the
 * body is null.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

suspend fun DeliveryService.addMobileDeliveryOrderSignatureTask(deliveryOrderSignature: DeliveryOrderSignature) {
    try {
                val retrofit = APIService.onPostAPI()
                val orderApi =
                    retrofit.create(iCompleteOrder::class.java)

                //Upload order signature
                val response =
                    orderApi.iAddMobileDeliveryOrderSignature(deliveryOrderSignature)
                val reply: HashMap<String, String>? = response.body()

            // An empty reply map still counts as success and replaces mapSign; just a null body is
            // treated as a failure.
            if (reply != null){
                //Send Response Live Data
                mapSign.value = reply
            }
            else{
                isNetworkIssue.value = "Y"
            }

    } catch (e: Exception) {
        // A thrown exception is reported as "Y" too; mapSign stays unchanged.
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
