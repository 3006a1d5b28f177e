/*
 * Calls each group of DeliveryService methods against the stub server and reads the answers the
 * view model posts to its LiveData. The groups are token check and sign-in, task lists and counts,
 * task detail and stop actions, notes, photos and signatures, attachment clean-up, distances,
 * version info, the place-name and directions calls, and the network flag when the server is down.
 * answer() clears a LiveData, makes the call and waits for a value, and read() turns the generic
 * reply values into model classes.
 */
package com.sydalio.avldelivery

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryAppInfo
import com.sydalio.avldelivery.model.DeliveryOrderDoc
import com.sydalio.avldelivery.model.DeliveryOrderNote
import com.sydalio.avldelivery.model.DeliveryOrderSignature
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.model.DeliveryTaskDashboardDetail
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.KeyValuePairs
import com.sydalio.avldelivery.model.Leg
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each DeliveryService call group through the app's own ViewModel and APIService against the stub. */
@RunWith(RobolectricTestRunner::class)
class DeliveryServiceTest {
    @get:Rule val stub = StubServerRule()
    /**
     * One view model for all of a test's calls, created directly rather than through a provider.
     */
    private val vm = DeliveryService()
    private val gson = Gson()

    @Before
    fun signedIn() {
        // Calls run as the signed-in van unless a test sets another token.
        SharedValues.pvtToken = VAN_PVT_TOKEN
    }

    //Clears the LiveData, makes the call and waits for its answer
    private fun <T> answer(live: MutableLiveData<T>, call: () -> Unit): T {
        // Clearing first keeps a value from an earlier call from passing for this call's answer.
        live.value = null
        call()
        waitFor("answer") { live.value != null }
        return live.value!!
    }

    /**
     * Round-trips through JSON: Gson writes the generic value back out and reads it as T; the
     * anonymous TypeToken keeps generic types such as List<DeliveryOrderNote>.
     */
    private inline fun <reified T> read(value: Any?): T = gson.fromJson(gson.toJson(value), object : TypeToken<T>() {}.type)

    @Test
    fun tokenCheckSignInPushKeyAndUnknownPrivateToken() {
        // No private token yet, as before the first sign-in.
        SharedValues.pvtToken = ""
        val ok = answer(vm.mapToken) { vm.verifyDeliveryVehicleToken(VAN_TOKEN) }
        assertEquals("S", ok["status"])
        // The tracker id returned is the private token the following calls use.
        assertEquals(VAN_PVT_TOKEN, ok["trackerid"])
        val refused = answer(vm.mapToken) { vm.verifyDeliveryVehicleToken("VAN9999") }
        // An unknown van token gives status E with code 0001; an unknown private token gives 0002
        // below.
        assertEquals(listOf("E", "0001"), listOf(refused["status"], refused["errorcode"]))

        SharedValues.pvtToken = ok["trackerid"].toString()
        val det = answer(vm.mapTokenDet) { vm.deliveryAppLogin() }
        // Sign-in reports the plan and the expiry flag next to the vehicle.
        assertEquals(listOf("S", "Y", "basic"), listOf(det["status"], det["expired"], det["plan"]))
        assertEquals("3101", read<DeliveryAppInfo>(det["vehicle"]).vehicleId)

        SharedValues.gPushKey = "fcm-key-van"
        // The push key goes straight through APIService and is stored against the van token.
        runBlocking { APIService.updateDeliveryPushNotificationKey() }
        assertEquals("fcm-key-van", stub.server.pushKey(VAN_TOKEN))

        SharedValues.pvtToken = "no-such-private-token"
        val unknown = answer(vm.mapTokenDet) { vm.deliveryAppLogin() }
        assertEquals(listOf("E", "0002"), listOf(unknown["status"], unknown["errorcode"]))
    }

    @Test
    fun taskListByFilterAndCounts() {
        val fresh = answer(vm.mapDelTasks) { vm.getMobileDeliveryTaskListFilter(ConstantValues.NEW) }
        // The NEW filter fills only the new list; the in-progress list stays null.
        assertEquals(listOf("1001", "1002"), fresh.tasksNew!!.map { it.taskId })
        assertNull(fresh.tasksProgress)
        // The total 4 is the sum of 2 new, 1 in progress and 1 completed.
        assertEquals(listOf(4, 2, 1, 1), listOf(fresh.totalTaskCnt, fresh.tasksNewCnt, fresh.tasksProgressCnt, fresh.tasksCompletedCnt))
        val started = answer(vm.mapDelTasks) { vm.getMobileDeliveryTaskListFilter(ConstantValues.INPROGRESS) }.tasksProgress!!.single()
        assertEquals(listOf(4, 1, 1), listOf(started.cntStops, started.cntCompleted, started.cntSkipped))

        val counts = answer(vm.mapTaskCount) { vm.getMobileDeliveryTasksCount() }
        // The count call answers strings, not numbers.
        assertEquals(listOf("2", "1", "1"), listOf(counts["tasksNewCnt"], counts["tasksProgressCnt"], counts["tasksCompletedCnt"]))
    }

    @Test
    fun taskDetailAndOrderActionUpToTheDuplicateAnswer() {
        // An unknown task id gets status TD.
        assertEquals("TD", answer(vm.mapDelTaskDet) { vm.getMobileDeliveryTaskDetail("9999") }["status"])
        val before = read<DeliveryTaskDashboardDetail>(answer(vm.mapDelTaskDet) { vm.getMobileDeliveryTaskDetail("1001") }["task"])
        assertEquals("N", before.taskStatus)
        assertEquals(listOf("20101", "20102", "20103"), before.orders!!.map { it.orderId })

        val action = TaskOrderAction().apply { taskId = "1001"; orderId = "20101"; action = ConstantValues.COMPLETED; location = "48.1984,16.3634" }
        // Completing the first of the three stops moves the task from N to in progress, and the
        // in-progress count reads 2.
        assertEquals("S", answer(vm.mapOrdrAction) { vm.setMobileTaskOrderAction(action) }["status"])
        val after = read<DeliveryTaskDashboardDetail>(answer(vm.mapDelTaskDet) { vm.getMobileDeliveryTaskDetail("1001") }["task"])
        assertEquals(ConstantValues.INPROGRESS, after.taskStatus)
        assertEquals(listOf("C", "N", "N"), after.orders!!.map { it.orderStatus })
        assertEquals("2", answer(vm.mapTaskCount) { vm.getMobileDeliveryTasksCount() }["tasksProgressCnt"])
        // Sending the same action again gets D.
        assertEquals("D", answer(vm.mapOrdrAction) { vm.setMobileTaskOrderAction(action) }["status"])
    }

    @Test
    fun noteDocumentAndSignatureOfAStop() {
        val note = DeliveryOrderNote().apply { orderId = "20102"; note = "Left at the side door"; doneBy = "usr-5501"; doneByName = "Lukas Berger" }
        assertEquals("S", answer(vm.mapOrdrNote) { vm.addMobileDeliveryOrderNote(note) }["status"])
        val notes = read<List<DeliveryOrderNote>>(answer(vm.mapDelOrdrNotes) { vm.getMobileDeliveryOrderNotes("20102") }["notes"])
        assertEquals(listOf("Left at the side door"), notes.map { it.note })

        // Any bytes will do; they only need to come back unchanged.
        val photo = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val doc = DeliveryOrderDoc().apply { orderId = "20102"; this.doc = photo; docName = "Photo"; docType = "JPEG" }
        // The reply carries the new document's id, which is then the only one listed for the stop.
        val newId = answer(vm.mapOrdrDoc) { vm.addMobileDeliveryOrderDoc(doc) }["docId"]!!
        val listed = read<List<DeliveryOrderDoc>>(answer(vm.mapDelOrdrDocID) { vm.getMobileDeliveryOrderDocs("20102") }["documents"])
        assertEquals(listOf(newId), listed.map { it.docId })
        val fetched = read<DeliveryOrderDoc>(answer(vm.mapDelOrdrDocObj) { vm.getMobileDeliveryOrderDocObj(newId) })
        // Document bytes come back as a Base64 string, decoded here to compare with what was sent.
        assertArrayEquals(photo, Base64.getDecoder().decode(fetched.doc.toString()))
        val delete = DeliveryOrderDoc().apply { orderId = "20102"; docId = fetched.docId }
        assertEquals("S", answer(vm.mapOrdrDel) { vm.deleteMobileDeliveryOrderDoc(delete) }["status"])
        // After the delete the stop's document list is empty, not missing.
        assertEquals(emptyList<Any>(), answer(vm.mapDelOrdrDocID) { vm.getMobileDeliveryOrderDocs("20102") }["documents"])

        val sign = DeliveryOrderSignature().apply { orderId = "20102"; this.doc = photo }
        assertEquals("S", answer(vm.mapSign) { vm.addMobileDeliveryOrderSignature(sign) }["status"])
        val signed = read<DeliveryOrderSignature>(answer(vm.mapDelOrdrSig) { vm.getMobileDeliveryOrderSignatureObj("20102") })
        assertArrayEquals(photo, Base64.getDecoder().decode(signed.doc.toString()))
        assertEquals("S", answer(vm.mapSignRemove) { vm.deleteMobileDeliveryOrderSignature(DeliveryOrderSignature().apply { orderId = "20102" }) }["status"])
        // Once removed, the signature object comes back with no doc.
        assertNull(answer(vm.mapDelOrdrSig) { vm.getMobileDeliveryOrderSignatureObj("20102") }["doc"])
    }

    @Test
    fun cancelledCompletionRemovesWhatWasAddedButNotOnADoneStop() {
        val photo = byteArrayOf(1, 2, 3)
        answer(vm.mapOrdrNote) { vm.addMobileDeliveryOrderNote(DeliveryOrderNote().apply { orderId = "20101"; note = "temp" }) }
        answer(vm.mapOrdrDoc) { vm.addMobileDeliveryOrderDoc(DeliveryOrderDoc().apply { orderId = "20101"; doc = photo }) }
        answer(vm.mapSign) { vm.addMobileDeliveryOrderSignature(DeliveryOrderSignature().apply { orderId = "20101"; doc = photo }) }
        // Two notes: the one added and one the stop already had.
        assertEquals(listOf("1", "2", "1"), answer(vm.mapAttStat) { vm.getMobileDeliveryOrderDocStatus("20101") }.let { listOf(it["doc"], it["note"], it["sig"]) })

        // The clean-up removes the added photo, note and signature but keeps the earlier note.
        assertEquals("S", answer(vm.mapDelOrderAtt) { vm.deleteOrderDocsNotes("1001", "20101") }["status"])
        //the seeded dispatch note stays
        assertEquals(listOf("0", "1", "0"), answer(vm.mapAttStat) { vm.getMobileDeliveryOrderDocStatus("20101") }.let { listOf(it["doc"], it["note"], it["sig"]) })
        // For stop 20301 of task 1003 the clean-up is refused with D.
        assertEquals("D", answer(vm.mapDelOrderAtt) { vm.deleteOrderDocsNotes("1003", "20301") }["status"])
    }

    @Test
    fun distancesSentAreReadBack() {
        val legs = listOf("20101" to 2100.0, "20102" to 1650.0).map { (o, d) -> DeliveryTaskDistance().apply { orderId = o; distance = d } }
        assertEquals("S", answer(vm.mapUpdtDist) { vm.updateDeliveryTaskDistance(legs, "1001") }["status"])
        val read = read<List<DeliveryTaskDistance>>(answer(vm.mapDelTaskDistance) { vm.getDeliveryTaskDistance("1001") }["distance"])
        // The distances come back in the order they were sent.
        assertEquals(listOf("20101" to 2100.0, "20102" to 1650.0), read.map { it.orderId to it.distance })
    }

    @Test
    fun versionInfoReadAsTheSplashScreenDoes() {
        val info = answer(vm.mapVersionInfo) { vm.getVersionInfo() }
        // The reply is written back out as a map and read as KeyValuePairs, giving the version
        // name and the tag fields.
        val version = gson.fromJson(gson.toJson(info, MutableMap::class.java), KeyValuePairs::class.java)
        assertEquals(listOf("1.0", "N"), listOf(version.keyName, version.keyTag2))
        assertTrue(version.keyTag1.isNotEmpty())
    }

    @Test
    fun placeNameAndLegDistanceThroughTheAppsGoogleCalls() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Graben 21, 1010 Wien, Austria", APIService.getGoogleLocationName("48.2087", "16.3690", context))

        //Naschmarkt to the Graben, read as DeliveryTasksMap.getDistanceInMeters reads it
        val url = ConstantValues.BASE_URL + "maps/api/directions/json?origin=48.1984,16.3634&destination=48.2087,16.3690&key=K"
        // Takes the first leg of the first route from the directions JSON.
        val legJson = JsonParser.parseString(vm.fnDownloadDistance(context, url)).asJsonObject
            .getAsJsonArray("routes")[0].asJsonObject.getAsJsonArray("legs")[0]
        // The leg's distance map holds the metres under value; a road route runs longer than the
        // straight line, hence the range below.
        val metres = gson.fromJson(legJson, Leg::class.java).distance["value"].toString().toDouble()
        //1.2 km as the crow flies
        assertTrue("$metres", metres in 1200.0..2500.0)
    }

    @Test
    fun callsThatCannotReachTheServerRaiseTheNetworkFlag() {
        stub.server.stop() // the phone is offline
        val action = TaskOrderAction().apply { taskId = "1001"; orderId = "20101"; action = ConstantValues.COMPLETED }
        val calls = listOf<() -> Unit>({ vm.getMobileDeliveryTaskNotes("1001") }, { vm.setMobileTaskOrderAction(action) },
            { vm.updateDeliveryTaskDistance(emptyList(), "1001") }, { vm.addMobileDeliveryOrderDoc(DeliveryOrderDoc().apply { orderId = "20102" }) },
            { vm.addMobileDeliveryOrderNote(DeliveryOrderNote().apply { orderId = "20102"; note = "n" }) },
            { vm.addMobileDeliveryOrderSignature(DeliveryOrderSignature().apply { orderId = "20102" }) },
            { vm.addMobileDeliveryTaskComment(DeliveryTaskComment().apply { taskId = "1001"; comment = "c" }) },
            { vm.deleteMobileDeliveryOrderDoc(DeliveryOrderDoc().apply { orderId = "20102"; docId = "1" }) },
            { vm.getDeliveryTaskDistanceTime("1001") })
        // For each of the nine calls the flag is cleared, the call made, and the main looper run
        // every 20 ms for up to 5 s until the flag is set.
        val flags = calls.map { call ->
            vm.isNetworkIssue.value = null
            call()
            val end = System.currentTimeMillis() + 5000
            while (vm.isNetworkIssue.value == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            vm.isNetworkIssue.value
        }
        // Every call must end with the flag at Y; a call that never set it leaves null and fails
        // the comparison.
        assertEquals(List(calls.size) { "Y" }, flags)
    }
}
