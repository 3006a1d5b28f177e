/*
 * Uploads one delivery order document through the order completion API as a suspending call, then
 * routes the outcome to DeliveryService's observable fields: the reply map goes to mapOrdrDoc, or
 * "Y" goes to isNetworkIssue when no body arrives or the call throws.
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

suspend fun DeliveryService.addMobileDeliveryOrderDocTask(deliveryOrderDoc: DeliveryOrderDoc) {
    try {
                val retrofit = APIService.onPostAPI()
                val orderApi =
                    retrofit.create(iCompleteOrder::class.java)

                //Upload order document
                val response =
                    orderApi.iAddMobileDeliveryOrderDoc(deliveryOrderDoc)
                // A null body leaves mapOrdrDoc untouched, so observers see just isNetworkIssue
                // change.
                val reply: HashMap<String, String>? = response.body()

            if (reply != null){
                //Send Response Live Data
                mapOrdrDoc.value = reply
            }
            else{
                isNetworkIssue.value = "Y"
            }

    } catch (e: Exception) {
        // A thrown exception, e.g. a lost connection, is reported as "Y" too.
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
