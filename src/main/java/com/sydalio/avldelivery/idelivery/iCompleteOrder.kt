/*
 * Declares the Retrofit endpoints used to complete a delivery order: adding and deleting
 * documents, notes and signatures, reading them back by order or document id, and posting an order
 * action. Every method is a suspend function that returns a Retrofit Response, so callers run it
 * in a coroutine and must check the status before reading body(), which is null when the call
 * fails. Write calls send a model object as the body and get back a string-to-string map. Read
 * calls pass ids as query parameters and get back maps with untyped values that callers must cast.
 */
package com.sydalio.avldelivery.idelivery

import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.model.TaskOrderAction

import java.util.HashMap

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface iCompleteOrder {

    @POST ("deliveryService/addMobileDeliveryOrderDoc")
    suspend fun iAddMobileDeliveryOrderDoc(@Body document: DeliveryOrderDoc): Response<HashMap<String, String>>
    /**
     * Unlike the other removal calls, this is a GET keyed by both taskId and orderId in the query
     * string rather than by a body.
     */
    @GET("deliveryService/deleteOrderDocsNotes")
    suspend fun iDeleteOrderDocsNotes(@Query("taskId") taskId: String, @Query("orderId") orderId: String): Response<HashMap<String, String>>
    @POST ("deliveryService/addMobileDeliveryOrderNote")
    suspend fun iAddMobileDeliveryOrderNote(@Body note: DeliveryOrderNote): Response<HashMap<String, String>>
    @POST ("deliveryService/addMobileDeliveryOrderSignature")
    suspend fun iAddMobileDeliveryOrderSignature(@Body deliveryOrderSignature: DeliveryOrderSignature): Response<HashMap<String, String>>

    /**
     * Deletion posts the same DeliveryOrderDoc type used to add a document, sent as the body
     * rather than as an id.
     */
    @POST ("deliveryService/deleteMobileDeliveryOrderDoc")
    suspend fun iDeleteMobileDeliveryOrderDoc(@Body document: DeliveryOrderDoc): Response<HashMap<String, String>>
    @POST ("deliveryService/deleteMobileDeliveryOrderSignature")
    suspend fun iDeleteMobileDeliveryOrderSignature(@Body deliveryOrderSignature: DeliveryOrderSignature): Response<HashMap<String, String>>

    @GET ("deliveryService/getMobileDeliveryOrderDocs")
    suspend fun iGetMobileDeliveryOrderDocs(@Query ("orderId") orderId: String): Response<HashMap<String, Any>>
    @GET ("deliveryService/getMobileDeliveryOrderDocStatus")
    suspend fun iGetMobileDeliveryOrderDocStatus(@Query ("orderId") orderId: String): Response<HashMap<String, String>>

    @GET ("deliveryService/getMobileDeliveryOrderNotes")
    suspend fun iGetMobileDeliveryOrderNotes(@Query ("orderId") orderId: String): Response<HashMap<String, Any>>

    @GET ("deliveryService/getMobileDeliveryOrderSignatureObj")
    suspend fun iGetMobileDeliveryOrderSignatureObj(@Query ("orderId") orderId: String): Response<HashMap<String, Any>>

    @GET ("deliveryService/getMobileDeliveryOrderDocObj")
    suspend fun iGetMobileDeliveryOrderDocObj(@Query ("docId") docId: String): Response<HashMap<String, Any>>

    @POST("deliveryService/setMobileTaskOrderAction")
    suspend fun iSetMobileTaskOrderAction(@Body taskOrderAction: TaskOrderAction): Response<HashMap<String, String>>

}
