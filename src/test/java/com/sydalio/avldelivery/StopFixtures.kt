package com.sydalio.avldelivery

import android.graphics.Color
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.idelivery.iToken
import com.sydalio.avldelivery.model.DeliveryAppInfo
import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryTaskDashboardDetail
import com.sydalio.avldelivery.model.DeliveryTaskNote
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.SharedUtilityFunctions
import com.sydalio.avldelivery.utils.SharedValues
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking

/** The van's session and its stops as the app's own calls get them from the stub, for the stop screens' tests. */

//Signs the van in as LoginDeliveryToken does, after the test's own expiry and plan answer on the stub
fun signIn(stub: StubServerRule, plan: String = "premium", expired: String = "N") {
    stub.server.setExpired(VAN_TOKEN, expired)
    stub.server.setPlan(VAN_TOKEN, plan)
    SharedValues.pvtToken = VAN_PVT_TOKEN
    val det = runBlocking { APIService.onGetAPI()!!.create(iToken::class.java).iDeliveryAppLogin().body()!! }
    SharedValues.expired = det["expired"].toString()
    SharedValues.plan = det["plan"].toString()
    SharedValues.vehInfo = Gson().fromJson(Gson().toJson(det["vehicle"]), DeliveryAppInfo::class.java)
}

//A stop as DeliveryTasksMap reads it from the task detail and hands it on from its row
fun stop(taskId: String, orderId: String): DeliveryOrderDashboard {
    val det = runBlocking { APIService.onGetAPI()!!.create(iDeliveryTasks::class.java).iGetMobileDeliveryTaskDetail(taskId).body()!! }
    val task = Gson().fromJson(Gson().toJson(det["task"]), DeliveryTaskDashboardDetail::class.java)
    return task.orders!!.first { it.orderId == orderId }
}

//The server's count of an order's photos, notes and signature ("doc", "note", "sig")
fun attachments(orderId: String): Map<String, String> =
    runBlocking { APIService.onGetAPI()!!.create(iCompleteOrder::class.java).iGetMobileDeliveryOrderDocStatus(orderId).body()!! }

//An order's notes, or a task's, as the server lists them
fun orderNotes(orderId: String): List<DeliveryOrderNote> = runBlocking {
    val body = APIService.onGetAPI()!!.create(iCompleteOrder::class.java).iGetMobileDeliveryOrderNotes(orderId).body()!!
    Gson().fromJson(Gson().toJson(body["notes"]), object : TypeToken<List<DeliveryOrderNote>>() {}.type)
}

fun taskNotes(taskId: String): List<DeliveryTaskNote> = runBlocking {
    val body = APIService.onGetAPI()!!.create(iDeliveryTasks::class.java).iGetMobileDeliveryTaskNotes(taskId).body()!!
    SharedUtilityFunctions.convertToDeliveryTaskNotes(body["notes"]!!)
}

//A photo already on the server for the order, sent as the gallery sends one
fun addPhoto(orderId: String) {
    val doc = DeliveryOrderDoc().apply {
        this.orderId = orderId
        doc = jpegBytes(Color.BLUE)
        docName = "earlier"
        docType = "JPEG"
    }
    runBlocking { APIService.onPostAPI().create(iCompleteOrder::class.java).iAddMobileDeliveryOrderDoc(doc) }
}

//FileProvider keeps its roots in a static cache, which would hold the folders of an earlier test's device
fun freshFileProvider() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

//A small real image of one colour (JPEG, or PNG), as a camera or the photo library gives one
fun jpegBytes(color: Int, format: String = "jpg", width: Int = 40, height: Int = 30): ByteArray {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    img.graphics.apply { this.color = java.awt.Color(color and 0xffffff); fillRect(0, 0, width, height) }
    return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}

fun writeImage(file: File, color: Int = Color.RED, format: String = "jpg", width: Int = 40, height: Int = 30) {
    file.parentFile?.mkdirs()
    file.writeBytes(jpegBytes(color, format, width, height))
}
