package com.sydalio.avldelivery.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.idelivery.iToken
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.DeliveryTaskMap
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedUtilityFunctions
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ViewModel holding one LiveData per server call; each public method starts its work in
 * viewModelScope, so pending calls are cancelled when the ViewModel is cleared and results are set
 * on the main thread.
 */
class DeliveryService : ViewModel()
{
    //1.Token Authentication //2.Get Delivery Tasks

    val isNetworkIssue                      : MutableLiveData<String> = MutableLiveData()
    val apiError = MutableLiveData<String>()
    val apiError1 = MutableLiveData<String>()
    val apiError2 = MutableLiveData<String>()

    val mapToken                            : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapTokenDet                         : MutableLiveData<HashMap<String, Any>> = MutableLiveData()

    //Delivery Tasks Based On Users
    val mapDelTasks                         : MutableLiveData<DeliveryTaskMap> = MutableLiveData()

    val mapDelTaskDet                       : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapSign                             : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    val mapOrdrAction                       : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    val mapOrdrNote                         : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    val mapOrdrDoc                          : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    val mapDelTaskDocID                     : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapDelTaskDoc                       : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapDelTaskNotes                     : MutableLiveData<HashMap<String, Any>> = MutableLiveData()

    val mapDelOrdrSig                       : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapDelOrdrNotes                     : MutableLiveData<HashMap<String, Any>> = MutableLiveData()

    val mapDelOrdrDocID                     : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    /**
     * Typed as Any because the document object is published without conversion.
     */
    val mapDelOrdrDocObj                     : MutableLiveData<Any> = MutableLiveData()

    val mapSignRemove                       : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    val mapOrdrDel                          : MutableLiveData<HashMap<String, String>> = MutableLiveData()

    val mapDelTaskDistance                  : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapUpdtDist                         : MutableLiveData<HashMap<String, String>> = MutableLiveData()

    //Push Notification
    val mapPushUpdt                         : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    val strLocationName                     : MutableLiveData<String> = MutableLiveData()

    //Version Control
    val mapVersionInfo                      : MutableLiveData<Any> = MutableLiveData()

    //Task Comments
    val mapTaskComments                     : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapTaskCommnt                       : MutableLiveData<HashMap<String, String>> = MutableLiveData()

    //Attachment Status Details
    val mapAttStat                          : MutableLiveData<HashMap<String, String>> = MutableLiveData()

    //Map Count
    val mapTaskCount                        : MutableLiveData<HashMap<String, String>> = MutableLiveData()

    //Task Way Points
    val mapTaskPath                         : MutableLiveData<HashMap<String, Any>> = MutableLiveData()
    val mapDelTaskDistTime                  : MutableLiveData<HashMap<String, Any>> = MutableLiveData()



    val mapDelOrderAtt                      : MutableLiveData<HashMap<String, String>> = MutableLiveData()
    ///***Below Methods for Verify Delivery Vehicle***\\\

    //Start Verfiy Delivery Vehicle
    fun verifyDeliveryVehicleToken(tokenNo: String)
    {
        //1.Verify Delivery Vehicle Token
        viewModelScope.launch()
        {
            // The ViewModel is passed explicitly because inside launch "this" is the
            // CoroutineScope; the task function writes its result into this instance's LiveData.
            verifyDeliveryVehicleTokenTask(tokenNo)
        }

    }//End Verfiy Delivery Vehicle


    ///***Below Methods for Delivery Application***\\\

    //Start Login Delivery Application User
    fun deliveryAppLogin()
    {
        //1.Authenticate Delivery Application User
        viewModelScope.launch()
        {
            // Only a timeout is turned into the network-issue flag here; other exceptions are not
            // caught in this block.
            try
            {
                //Get API Call
                val retrofit                = APIService.onGetAPI()
                // Each step is null-safe: if no client is returned, the body ends up null and the
                // call is reported as a network issue.
                val taskApi                 = retrofit?.create(iToken::class.java)
                // The server must return a JSON object for the body to be read as a map.
                val responseTaskList        = taskApi?.iDeliveryAppLogin()

                //Result
                val rootObject              = responseTaskList?.body()

                if (rootObject!=null)
                {
                    // The login result goes to mapTokenDet, not mapToken.
                    mapTokenDet.value = rootObject
                }
                else
                {
                    isNetworkIssue.value      = "Y"
                }
            }
            catch (ex: SocketTimeoutException)
            {
                isNetworkIssue.value      = "Y"
            }
        }

    }//End Login Delivery Application User


    ///***Below Methods for Delivery Application***\\\

    //Start Get Delivery Tasks Based On Id's
    fun getMobileDeliveryTaskList()
    {
        //1.Get Delivery Tasks Based On User Id's
        viewModelScope.launch()
        {
            // Any exception is caught and only printed, so observers get no signal on an
            // exception; only a null body raises the network-issue flag.
            try
            {
                //Get API Call
                val retrofit                = APIService.onGetAPI()
                val taskApi                 = retrofit?.create(iDeliveryTasks::class.java)
                // A null client, call result or body all lead to the network-issue flag below.
                val responseTaskList        = taskApi?.iGetMobileDeliveryTaskList()

                //Result
                val rootObject              = responseTaskList?.body()

                if (rootObject!=null)
                {
                    // The raw map is converted into a DeliveryTaskMap before it is published, so
                    // observers receive the typed model.
                    mapDelTasks.value = SharedUtilityFunctions.convertToDeliveryTaskMap(rootObject)
                }
                else
                {
                    isNetworkIssue.value      = "Y"
                }
            }
            catch (Ex: Exception)
            {
                Ex.printStackTrace()
            }
        }

    }//End Get Delivery Tasks Based On Id's

    //Start Get Delivery Tasks Count Based On Id's
    fun getMobileDeliveryTasksCount()
    {
        //1.Get Delivery Tasks Count Based On User Id's
        viewModelScope.launch()
        {
            // Unlike the task list, a null body is ignored here: no flag is set and mapTaskCount
            // keeps its previous value.
            try
            {
                //Get API Call
                val retrofit                = APIService.onGetAPI()
                val taskApi                 = retrofit?.create(iDeliveryTasks::class.java)
                val responseTaskList        = taskApi?.iGetMobileDeliveryTasksCount()

                //Result
                val rootObject              = responseTaskList?.body()

                if (rootObject!=null)
                {
                    mapTaskCount.value      = rootObject
                }
            }
            catch (Ex: Exception)
            {
                Ex.printStackTrace()
            }
        }

    }//End Get Delivery Tasks Count Based On Id's


    //Start Apply Filter On Delivery Tasks
    fun getMobileDeliveryTaskListFilter(filter : String)
    {
        viewModelScope.launch()
        {
            getMobileDeliveryTaskListFilterTask(filter)
        }
    }//End Apply Filter On Delivery Tasks

    //Start Get Delivery Task Detail
    fun getMobileDeliveryTaskDetail(taskId : String)
    {
        viewModelScope.launch()
        {
            getMobileDeliveryTaskDetailTask(taskId)
        }
    }//End Get Delivery Task Detail

    //Start Add Mobile Delivery Order Signature
    fun addMobileDeliveryOrderSignature(deliveryOrderSignature : DeliveryOrderSignature)
    {
        viewModelScope.launch()
        {
            addMobileDeliveryOrderSignatureTask(deliveryOrderSignature)
        }
    }//End Add Mobile Delivery Order Signature

    //Start Set Mobile Task Order Action
    fun setMobileTaskOrderAction(taskOrderAction : TaskOrderAction)
    {
        viewModelScope.launch()
        {
            setMobileTaskOrderActionTask(taskOrderAction)
        }
    }//End Set Mobile Task Order Action

    //Start Add Mobile Delivery Order Note
    fun addMobileDeliveryOrderNote(deliveryOrderNote : DeliveryOrderNote)
    {
        viewModelScope.launch()
        {
            addMobileDeliveryOrderNoteTask(deliveryOrderNote)
        }
    }//End Add Mobile Delivery Order Note

    //Start Add Mobile Delivery Order Doc
    fun addMobileDeliveryOrderDoc(deliveryOrderDoc : DeliveryOrderDoc)
    {
        viewModelScope.launch()
        {
            addMobileDeliveryOrderDocTask(deliveryOrderDoc)
        }
    }//End Add Mobile Delivery Order Doc

    //Start Fn Download Distance
    suspend fun fnDownloadDistance(context: Context, strUri: String) :String
    {
        // Suspends rather than launching, so the caller gets the trimmed response text directly;
        // any exception but a cancellation yields an empty string, which callers must treat as
        // failure.
        return try
        {
            val headers = HashMap<String, String>()
            // These two headers identify the calling Android app, as Google APIs expect for keys
            // restricted to an app: its package name and its signing certificate SHA-1.
            headers["X-Android-Package"]        = context.packageName
            headers["X-Android-Cert"]           = "YOUR_ANDROID_CERT_SHA1"

            APIService.onGetAPIgeocoding(strUri, headers).trim()
        }
        catch (Ex:Exception)
        {
            if (Ex is CancellationException) throw Ex
            Ex.printStackTrace()
            ""
        }
    }//End Fn Download Distance

    //Start Get Delivery Task Documents
    fun getMobileDeliveryTaskDocs(taskId : String)
    {
        viewModelScope.launch()
        {
            getMobileDeliveryTaskDocsTask(taskId)
        }
    }//End Get Delivery Task Documents

    //Start Get Delivery Task Document
    fun getMobileDeliveryTaskDoc(docId : String)
    {
        viewModelScope.launch()
        {
            getMobileDeliveryTaskDocTask(docId)
        }
    }//End Get Delivery Task Document

    //Start Get Delivery Task Notes
    fun getMobileDeliveryTaskNotes(taskId : String)
    {
        viewModelScope.launch()
        {
            getMobileDeliveryTaskNotesTask(taskId)
        }
    }//End Get Delivery Task Notes

    //Start Get Mobile Delivery Order Signature
    fun getMobileDeliveryOrderSignatureObj(orderId : String)
    {
        viewModelScope.launch()
        {
            fetchMobileDeliveryOrderSignatureObj(orderId)
        }
    }//End Get Mobile Delivery Order Signature

    //Start Get Mobile Delivery Order Notes
    fun getMobileDeliveryOrderNotes(orderId: String)
    {
        viewModelScope.launch()
        {
            fetchMobileDeliveryOrderNotes(orderId)
        }
    }//End Get Mobile Delivery Order Notes

    //Start Get Mobile Delivery Order Documents Id's
    fun getMobileDeliveryOrderDocs(orderId: String)
    {
        viewModelScope.launch()
        {
            fetchMobileDeliveryOrderDocs(orderId)
        }
    }//End Get Mobile Delivery Order Documents Id's

    //Start Get Mobile Delivery Order Document
    fun getMobileDeliveryOrderDocObj(docId: String)
    {
        viewModelScope.launch()
        {
            fetchMobileDeliveryOrderDocObj(docId)
        }
    }//End Get Mobile Delivery Order Document

    //Start Delete Mobile Delivery Order Signature
    fun deleteMobileDeliveryOrderSignature(deliveryOrderSignature: DeliveryOrderSignature)
    {
        viewModelScope.launch()
        {
            deleteMobileDeliveryOrderSignatureTask(deliveryOrderSignature)
        }
    }//End Delete Mobile Delivery Order Signature

    //Start Delete Mobile Delivery Order Document
    fun deleteMobileDeliveryOrderDoc(deliveryOrderDoc: DeliveryOrderDoc)
    {
        viewModelScope.launch()
        {
            deleteMobileDeliveryOrderDocTask(deliveryOrderDoc)
        }
    }//End Delete Mobile Delivery Order Document

    //Start Get Delivery Task Distance
    fun getDeliveryTaskDistance(taskId: String)
    {
        viewModelScope.launch()
        {
            getDeliveryTaskDistanceTask(taskId)
        }
    }//End Get Delivery Task Distance

    //Start Update Delivery Task Distance
    fun updateDeliveryTaskDistance(distance: List<DeliveryTaskDistance>, taskId: String)
    {
        viewModelScope.launch()
        {
            updateDeliveryTaskDistanceTask(distance, taskId)
        }
    }//End Update Delivery Task Distance


    //Version Information
    fun getVersionInfo()
    {
        //1.Get Version Information
        viewModelScope.launch()
        {
            // Two levels of catch: the inner one handles a timeout, the outer one any other
            // failure. Both set the network-issue flag, and the outer one also prints the trace.
            try
            {
                //Variables
                val tenantSysFileID                 = ConstantValues.gOSTypeId
                // The version query always asks for English, whatever the device locale.
                val langCode                        = "en"
                val businessFunctionID              = ConstantValues.appName

                try
                {
                    //Get API Call
                    val retrofit                = APIService.onGetAPI()
                    val versionApi              = retrofit?.create(iToken::class.java)
                    // Arguments are passed in order: the OS type id, the language code, then the
                    // application name.
                    val responseVersion         = versionApi?.iGetVersionInfo_lang_v1(tenantSysFileID, langCode, businessFunctionID)

                    //Result
                    val rootObject              = responseVersion?.body()

                    if (rootObject!=null)
                    {
                        mapVersionInfo.value = rootObject
                    }
                    else
                    {
                        isNetworkIssue.value      = "Y"
                    }

                }
                catch (ex: SocketTimeoutException)
                {
                    isNetworkIssue.value      = "Y"
                }
            }
            catch (Ex: Exception)
            {
                isNetworkIssue.value      = "Y"
                Ex.printStackTrace()
            }
        }

    }//Version Information

    //Get Mobile Delivery Task Commetns
    fun getMobileDeliveryTaskComments(taskId: String)
    {
        viewModelScope.launch()
        {
            // Like the other wrappers, this returns at once; the result arrives later through the
            // matching LiveData.
            getMobileDeliveryTaskCommentsTask(taskId)
        }
    } //Get Mobile Delivery Task Commetns

    //Start Add Mobile Delivery Task Comment
    fun addMobileDeliveryTaskComment(deliveryTaskComment : DeliveryTaskComment)
   {
       viewModelScope.launch()
       {
           addMobileDeliveryTaskCommentTask(deliveryTaskComment)
       }
   }//End Add Mobile Delivery Task Comment

    //Start Get Mobile Delivery Order Doc Status
    fun getMobileDeliveryOrderDocStatus(orderId: String)
    {
        viewModelScope.launch()
        {
            fetchMobileDeliveryOrderDocStatus(orderId)
        }
    }//End Get Mobile Delivery Order Doc Status

    //Start Get Delivery Task Route
    fun getDeliveryTaskRoute(taskId: String)
    {
        viewModelScope.launch()
        {
            getDeliveryTaskRouteTask(taskId)
        }
    }//End Get Delivery Task Route

    //Start Get Delivery Task Distance Time
    fun getDeliveryTaskDistanceTime(taskId: String)
    {
        viewModelScope.launch()
        {
            getDeliveryTaskDistanceTimeTask(taskId)
        }
    }//End Get Delivery Task Distance Time

    //Start Delete Order Docs Notes
    fun deleteOrderDocsNotes(taskId:String, orderId : String)
    {
        viewModelScope.launch()
        {
            // Passes both ids; the task and the order together select the docs and notes to
            // delete.
            deleteOrderDocsNotesTask(taskId, orderId)
        }
    }//End Delete Order Docs Notes

}//End Class

/**
 * Each call launches in its own new scope, which nothing here cancels, so a request still in
 * progress is never stopped from these functions.
 */
//APIS
fun DeliveryService.verifyDeliveryVehicleTokenTask(tokenNo: String) {
    // The Main dispatcher is required because the result is published with setValue, which
    // LiveData only allows on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        try {

            val mapParam: HashMap<String, String> = HashMap()

            mapParam["tokenNo"] = tokenNo
            // The token goes to onPostAPI as a parameter map, not as an argument of the
            // interface call.
            val tokenApi =
                APIService.onPostAPI(mapParam).create(iToken::class.java)
            val response = tokenApi.iVerifyDeliveryVehicleToken()

            val respBean: HashMap<String, WsBeanReturn>? = response.body()
            if (respBean != null) {
                mapToken.setValue(respBean)

            } else {
                // Retrofit returns a null body for a non-2xx response, so a server error is
                // reported the same way as a lost connection.
                isNetworkIssue.value = "Y"

            }

        } catch (e: Exception) {
            // An exception raises isNetworkIssue as well, like a null body.
            isNetworkIssue.value = "Y"
            e.printStackTrace()
        }
    }
}

fun DeliveryService.getMobileDeliveryTaskNotesTask(taskId: String) {
    CoroutineScope(Dispatchers.Main).launch {
        try {
            // GET client may be unavailable; treated like an empty response
            val notesApi = APIService.onGetAPI()?.create(iDeliveryTasks::class.java)
            val response = notesApi?.iGetMobileDeliveryTaskNotes(taskId)

            val respBean: HashMap<String, WsBeanReturn>? = response?.body()
            // A null respBean also covers a null client or a null response from the safe calls
            // above.
            if (respBean != null) {
                mapDelTaskNotes.setValue(respBean)

            } else {
                isNetworkIssue.value = "Y"

            }

        } catch (e: Exception) {
            isNetworkIssue.value = "Y"
            e.printStackTrace()
        }
    }


}

fun DeliveryService.setMobileTaskOrderActionTask(taskOrderAction: TaskOrderAction) {
    CoroutineScope(Dispatchers.Main).launch {

        try {
            val orderApi =
                APIService.onPostAPI().create(com.sydalio.avldelivery.idelivery.iCompleteOrder::class.java)
            val response = orderApi.iSetMobileTaskOrderAction(taskOrderAction)
            val respBean: HashMap<String, String>? = response.body()
            if (respBean != null) {
                mapOrdrAction.setValue(respBean)

            } else {
                isNetworkIssue.value = "Y"

            }

        } catch (e: Exception) {
            isNetworkIssue.value = "Y"
            e.printStackTrace()
        }
    }


}

fun DeliveryService.updateDeliveryTaskDistanceTask(
    distance: List<DeliveryTaskDistance>,
    taskId: String
) {
    CoroutineScope(Dispatchers.Main).launch {
        try {

            val distanceApi = APIService.onPostAPI().create(iDeliveryTasks::class.java)
            val response = distanceApi.iUpdateDeliveryTaskDistance(
                distance,
                taskId
            )
            val respBean: HashMap<String, String>? = response.body()
            if (respBean != null) {
                mapUpdtDist.setValue(respBean)

            } else {
                isNetworkIssue.value = "Y"

            }
        } catch (e: Exception) {
            isNetworkIssue.value = "Y"
            e.printStackTrace()

        }
    }
}
