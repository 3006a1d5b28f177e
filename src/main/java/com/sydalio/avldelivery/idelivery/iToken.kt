/*
 * Declares the Retrofit endpoints for token verification, app version lookup, push key update and
 * login, each a suspend call that returns a Response.
 */
package com.sydalio.avldelivery.idelivery

import java.util.HashMap

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface iToken {


    @POST("deliveryService/verifyDeliveryVehicleToken")
    suspend fun iVerifyDeliveryVehicleToken(): Response<HashMap<String, Any>>

    /**
     * Sits under vehicleService rather than deliveryService and returns an untyped body that
     * callers must cast.
     */
    @GET("vehicleService/mobile_getVersionInfo_lang_v1")
    suspend fun iGetVersionInfo_lang_v1(@Query("osId") osId: Int, @Query ("lang") lang: String, @Query ("appName") appName: String): Response<Any>

    @POST("deliveryService/updateDeliveryPushNotificationKey")
    suspend fun iUpdateDeliveryPushNotificationKey(): Response<HashMap<String, String>>

    @POST("deliveryService/deliveryAppLogin")
    suspend fun iDeliveryAppLogin(): Response<HashMap<String, Any>>
}
