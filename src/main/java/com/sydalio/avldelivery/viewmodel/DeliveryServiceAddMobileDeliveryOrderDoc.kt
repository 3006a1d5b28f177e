package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

/**
 * Posts the document and publishes the server's reply map to mapOrdrDoc.
 */
suspend fun DeliveryService.addMobileDeliveryOrderDocTask(deliveryOrderDoc: DeliveryOrderDoc) {
    try {
                val retrofitCompanyAddress = APIService.onPostAPI()
                val getAllDeliveryTaskHeader =
                    retrofitCompanyAddress.create(iCompleteOrder::class.java)

                //Upload order document
                val response =
                    getAllDeliveryTaskHeader.iAddMobileDeliveryOrderDoc(deliveryOrderDoc)
                // Retrofit returns a null body for non-2xx replies, so those set isNetworkIssue to
                // "Y".
                val mapOrderDocSugn: HashMap<String, String>? = response.body()

            if (mapOrderDocSugn != null){
                //Send Response Live Data
                mapOrdrDoc.value = mapOrderDocSugn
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
