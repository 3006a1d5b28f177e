/*
 * Posts a comment on a delivery task through the task API rather than the order API, in the same
 * way as the order upload functions: a non-null reply map goes to mapTaskCommnt, and any failure
 * sets isNetworkIssue to "Y".
 */
package com.sydalio.avldelivery.viewmodel

import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.services.APIService

import java.util.HashMap

suspend fun DeliveryService.addMobileDeliveryTaskCommentTask(deliveryTaskComment: DeliveryTaskComment) {
    try {
                val retrofit = APIService.onPostAPI()
                val taskApi =
                    retrofit.create(iDeliveryTasks::class.java)

                //Upload task comment
                val response =
                    taskApi.iAddMobileDeliveryTaskComment(deliveryTaskComment)
                // The reply map is passed on whole; no key in it is inspected here.
                val reply: HashMap<String, String>? = response.body()

            if (reply != null){
                //Send Response Live Data
                mapTaskCommnt.value = reply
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
