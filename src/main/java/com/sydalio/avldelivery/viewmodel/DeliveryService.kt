package com.sydalio.avldelivery.viewmodel

import androidx.lifecycle.MutableLiveData
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.idelivery.iToken
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Each call launches in its own new scope, which nothing here cancels, so a request still in
 * progress is never stopped from this class.
 */
class DeliveryService {

    /**
     * Each map receives the raw response body, and only when that body is non-null.
     */
    val mapToken: MutableLiveData<HashMap<String, out Any>> = MutableLiveData()
    val mapDelTaskNotes: MutableLiveData<HashMap<String, out Any>> = MutableLiveData()
    val mapOrdrAction: MutableLiveData<HashMap<String, out Any>> = MutableLiveData()
    val mapUpdtDist: MutableLiveData<HashMap<String, out Any>> = MutableLiveData()

    val apiError = MutableLiveData<String>()
    val apiError1 = MutableLiveData<String>()
    val apiError2 = MutableLiveData<String>()

    //global for network failure while using retrofit
    val isNetworkIssue = MutableLiveData<String>()

    //APIS
    fun verifyDeliveryVehicleToken(tokenNo: String) {
        // The Main dispatcher is required because the result is published with setValue, which
        // LiveData only allows on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {

                lateinit var iToken: iToken
                lateinit var response: Response<HashMap<String, WsBeanReturn>>
                val mapParam: HashMap<String, String> = HashMap()

                mapParam["tokenNo"] = tokenNo
                // The token goes to onPostAPI as a parameter map, not as an argument of the
                // interface call.
                iToken =
                    APIService.onPostAPI(mapParam).create(com.sydalio.avldelivery.idelivery.iToken::class.java)
                response = iToken.iVerifyDeliveryVehicleToken()

                val respBean: HashMap<String, WsBeanReturn>? = response.body()
                if (respBean != null) {
                    mapToken.setValue(respBean)

                } else {
                    // Retrofit returns a null body for a non-2xx response, so a server error is
                    // reported the same way as a lost connection.
                    isNetworkIssue.value = "Y"

                }

            } catch (e: Exception) {
                // Only this call also raises isNetworkIssue when an exception is thrown; the other
                // calls just print the stack trace.
                isNetworkIssue.value = "Y"
                e.printStackTrace()
            }
        }
    }

    fun getMobileDeliveryTaskNotes(taskId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                var iNotes: iDeliveryTasks?
                var response: Response<HashMap<String, WsBeanReturn>>?

                // GET client may be unavailable; treated like an empty response
                iNotes = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
                response = iNotes?.iGetMobileDeliveryTaskNotes(taskId)

                val respBean: HashMap<String, WsBeanReturn>? = response?.body()
                // A null respBean also covers a null client or a null response from the safe calls
                // above.
                if (respBean != null) {
                    mapDelTaskNotes.setValue(respBean)

                } else {
                    isNetworkIssue.value = "Y"

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    fun setMobileTaskOrderAction(taskOrderAction: TaskOrderAction) {
        CoroutineScope(Dispatchers.Main).launch {

            try {
                lateinit var iOrderAction: com.sydalio.avldelivery.idelivery.iCompleteOrder
                lateinit var response: Response<HashMap<String, WsBeanReturn>>

                iOrderAction =
                    APIService.onPostAPI().create(com.sydalio.avldelivery.idelivery.iCompleteOrder::class.java)
                response = iOrderAction.iSetMobileTaskOrderAction(taskOrderAction)
                val respBean: HashMap<String, WsBeanReturn>? = response.body()
                if (respBean != null) {
                    mapOrdrAction.setValue(respBean)

                } else {
                    isNetworkIssue.value = "Y"

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    fun updateDeliveryTaskDistance(
        distance: List<DeliveryTaskDistance>,
        taskId: String
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {

                lateinit var iDistance: iDeliveryTasks
                lateinit var response: Response<HashMap<String, WsBeanReturn>>


                iDistance = APIService.onPostAPI().create(iDeliveryTasks::class.java)
                response = iDistance.iUpdateDeliveryTaskDistance(
                    distance,
                    taskId
                )
                val respBean: HashMap<String, WsBeanReturn>? = response.body()
                if (respBean != null) {
                    mapUpdtDist.setValue(respBean)

                } else {
                    isNetworkIssue.value = "Y"

                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

}
