package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

/**
 * Sends the delete request through iCompleteOrder and publishes the reply map to mapOrdrDel.
 */
suspend fun DeliveryService.deleteMobileDeliveryOrderDocTask(deliveryOrderDoc: DeliveryOrderDoc) {
    try {
                val retrofit = APIService.onPostAPI()
                val orderApi =
                    retrofit.create(iCompleteOrder::class.java)

                //Delete order document
                val response =
                    orderApi.iDeleteMobileDeliveryOrderDoc(deliveryOrderDoc)
                // Null covers non-2xx replies too, so a failed delete is reported as "Y".
                val reply: HashMap<String, String>? = response.body()

            if (reply != null){
                //Send Response Live Data
                mapOrdrDel.value = reply
            }
            else{
                    isNetworkIssue.value = "Y"
            }

    } catch (e: Exception) {
        // A thrown exception is reported as "Y" too; mapOrdrDel keeps its old value.
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
