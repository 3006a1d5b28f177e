/*
 * Declares the Retrofit endpoints for delivery tasks: listing tasks with or without a filter, and
 * fetching a task's detail, notes, documents and comments. It also covers adding a comment,
 * counting tasks, and reading or updating a task's distance, time and route. Each method is a
 * suspend function that returns a Retrofit Response, so callers run it in a coroutine and read
 * body() only after checking for success. Reads return maps with untyped values that callers must
 * cast, while the two writes return string maps.
 */
package com.sydalio.avldelivery.idelivery

import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.model.DeliveryTaskDistance

import java.util.HashMap

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface iDeliveryTasks {

    @GET("deliveryService/getMobileDeliveryTasksLite")
    suspend fun iGetMobileDeliveryTaskList(): Response<HashMap<String, Any>>

    /**
     * The filter is sent as a single query parameter, which Retrofit URL-encodes by default.
     */
    @GET("deliveryService/getMobileDeliveryTasksLiteFilter")
    suspend fun iGetMobileDeliveryTaskListFilter(@Query("filter") filter: String): Response<HashMap<String, Any>>

    @GET("deliveryService/getMobileDeliveryTasksDetail")
    suspend fun iGetMobileDeliveryTaskDetail(@Query("taskId") taskId: String): Response<HashMap<String, Any>>

    @GET("deliveryService/getMobileDeliveryTaskNotes")
    suspend fun iGetMobileDeliveryTaskNotes(@Query("taskId") taskId: String): Response<HashMap<String, Any>>

    @GET("deliveryService/getMobileDeliveryTaskDocs")
    suspend fun iGetMobileDeliveryTaskDocs(@Query("taskId") taskId: String): Response<HashMap<String, Any>>

    /**
     * Keyed by docId rather than taskId, unlike the other task reads here.
     */
    @GET("deliveryService/getMobileDeliveryTaskDocObj")
    suspend fun iGetMobileDeliveryTaskDoc(@Query("docId") docId: String): Response<HashMap<String, Any>>

    @GET("deliveryService/getMobileDeliveryTaskComments")
    suspend fun  iGetMobileDeliveryTaskComments(@Query("taskId") taskId: String): Response<HashMap<String, Any>>
    @POST ("deliveryService/addMobileDeliveryTaskComment")
    suspend fun  iAddMobileDeliveryTaskComment(@Body comment: DeliveryTaskComment): Response<HashMap<String, String>>
    @GET("deliveryService/getMobileDeliveryTasksCount")
    suspend fun iGetMobileDeliveryTasksCount(): Response<HashMap<String, String>>

    /**
     * Sends the whole list of distance entries as the JSON body and the taskId in the query
     * string, so an empty list still goes out as an empty array.
     */
    @POST("deliveryService/updateDeliveryTaskDistance")
    suspend fun  iUpdateDeliveryTaskDistance(@Body distance: List<DeliveryTaskDistance>, @Query("taskId") taskId: String): Response<HashMap<String, String>>

    @GET("deliveryService/getDeliveryTaskDistanceTime")
    suspend fun   iGetDeliveryTaskDistanceTime(@Query("taskId") taskId: String): Response<HashMap<String, Any>>

    @GET("deliveryService/getDeliveryTaskRoute")
    suspend fun   iGetDeliveryTaskRoute(@Query("taskId") taskId: String): Response<HashMap<String, Any>>

    @GET("deliveryService/getDeliveryTaskDistance")
    suspend fun   iGetDeliveryTaskDistance(@Query("taskId") taskId: String): Response<HashMap<String, Any>>


}
