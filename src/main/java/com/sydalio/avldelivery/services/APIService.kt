/*
 * Builds a new Retrofit on each request, aimed at ConstantValues.BASE_URL, with a Gson converter
 * and a header-adding interceptor. Callers get the Retrofit from onGetAPI or onPostAPI and create
 * their own service interfaces on it. Raw-text calls go through the private iRaw interface
 * instead. The XML post blocks its thread, while geocoding and the push-key update are suspend
 * functions.
 */
package com.sydalio.avldelivery.services

import android.content.Context
import android.net.Uri
import com.google.gson.JsonParser
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.idelivery.iToken
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The HTTP client behind every server call. Each request carries the private token and the push
 * key as headers; the token check adds the typed token the same way (onPostAPI(params)).
 */
object APIService {

    private interface iRaw {
        @POST
        fun iPostText(@Url url: String, @Body body: RequestBody): Call<ResponseBody>

        @GET
        suspend fun iGetText(@Url url: String, @HeaderMap headers: Map<String, String>): ResponseBody
    }

    /**
     * The interceptor reads pvtToken and gPushKey when each request is sent, but BASE_URL is read
     * when the Retrofit is built. Timeouts are 20 s to connect and 30 s to read.
     */
    private fun build(params: HashMap<String, String>?): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("pvtToken", SharedValues.pvtToken)
                    .header("pushKey", SharedValues.gPushKey)
                // Extra headers are set after the two defaults, and header() replaces a same-named
                // value, so a "pvtToken" key in params overrides SharedValues.pvtToken.
                params?.forEach { (key, value) -> request.header(key, value) }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(ConstantValues.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * onGetAPI and the no-argument onPostAPI build the same client, with no extra headers.
     */
    fun onGetAPI(): Retrofit? = build(null)

    fun onPostAPI(): Retrofit = build(null)

    fun onPostAPI(params: HashMap<String, String>): Retrofit = build(params)

    //Posts the XML and returns the server's reply text; blocking, for background threads
    fun onPostAPI(uri: Uri, xml: String): String {
        val response = build(null).create(iRaw::class.java)
            .iPostText(uri.toString(), xml.toRequestBody("text/xml".toMediaType())).execute()
        // Retrofit gives a null body for a non-2xx reply, which yields "E". A network failure
        // makes execute() throw to the caller.
        return response.body()?.string()?.trim() ?: "E"
    }

    suspend fun onGetAPIgeocoding(url: String?, headers: HashMap<String, String>): String {
        // The @HeaderMap entries are added to the request before the interceptor adds the token
        // and push-key headers.
        return build(null).create(iRaw::class.java).iGetText(url.toString(), headers).string()
    }

    //Place name of a position from the geocoding web service; "" when it cannot be had
    suspend fun getGoogleLocationName(lat: String, lng: String, context: Context): String {
        return try {
            // The geocoding path is appended to BASE_URL, so the lookup goes to the same server as
            // every other call.
            val url = ConstantValues.BASE_URL + "maps/api/geocode/json?latlng=" + lat + "," + lng +
                    "&key=" + context.getString(R.string.google_maps_key)
            val root = JsonParser.parseString(onGetAPIgeocoding(url, HashMap())).asJsonObject
            // Uses the first result only; an empty results array throws, and the catch returns "".
            root.getAsJsonArray("results")[0].asJsonObject.get("formatted_address").asString
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    suspend fun updateDeliveryPushNotificationKey() {
        try {
            // The reply is not read; any failure is printed and not rethrown.
            onPostAPI().create(iToken::class.java).iUpdateDeliveryPushNotificationKey()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
