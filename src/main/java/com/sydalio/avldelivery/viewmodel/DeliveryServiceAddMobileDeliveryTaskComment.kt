package com.sydalio.avldelivery.viewmodel

import com.google.gson.Gson
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

/**
 * Posts the comment through iDeliveryTasks, not iCompleteOrder, and publishes the reply map to
 * mapTaskCommnt.
 */
suspend fun DeliveryService.addMobileDeliveryTaskCommentTask(deliveryTaskComment: DeliveryTaskComment) {
    try {
                Gson().toJson(deliveryTaskComment)
                val retrofitCompanyAddress = APIService.onPostAPI()
                val getAllDeliveryTaskHeader =
                    retrofitCompanyAddress.create(iDeliveryTasks::class.java)

                //Upload task comment
                val response =
                    getAllDeliveryTaskHeader.iAddMobileDeliveryTaskComment(deliveryTaskComment)
                // Retrofit yields null here for non-2xx replies, which set isNetworkIssue to "Y".
                val mapadtcomnrt: HashMap<String, String>? = response.body()

            if (mapadtcomnrt != null){
                //Send Response Live Data
                mapTaskCommnt.value = mapadtcomnrt
            }
            else{
                isNetworkIssue.value = "Y"
            }

    } catch (e: Exception) {
        // Exceptions are reported as "Y" too.
        isNetworkIssue.value = "Y"
        e.printStackTrace()
    }
}
