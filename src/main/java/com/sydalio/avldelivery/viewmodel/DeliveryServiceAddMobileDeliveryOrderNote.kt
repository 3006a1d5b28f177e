/*
 * Sends one delivery order note to the order completion API and publishes the result on
 * DeliveryService: the server's string map goes to mapOrdrNote, while a missing body or any
 * exception sets isNetworkIssue to "Y".
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

suspend fun DeliveryService.addMobileDeliveryOrderNoteTask(deliveryOrderNote: DeliveryOrderNote) {
    try {
                // The API proxy is created anew on every call rather than kept on DeliveryService.
                val retrofit = APIService.onPostAPI()
                val orderApi =
                    retrofit.create(iCompleteOrder::class.java)

                //Upload order note
                val response =
                    orderApi.iAddMobileDeliveryOrderNote(deliveryOrderNote)
                val reply: HashMap<String, String>? = response.body()

            if (reply != null){
                //Send Response Live Data
                mapOrdrNote.value = reply
            }
            else{
                    isNetworkIssue.value = "Y"
            }

    } catch (e: Exception) {
        // Exceptions are reported as "Y" too, so observers learn of the failure.
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
