package com.sydalio.avldelivery

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.idelivery.iDeliveryTasks
import com.sydalio.avldelivery.model.DeliveryTaskComment
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.modeladapter.DeliveryOrderAdapter
import com.sydalio.avldelivery.modeladapter.TaskCommentAdapter
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.SharedValues
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rows of the two list adapters no screen hands on: a task's stops and a task's comments. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    @get:Rule val stub = StubServerRule()
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AVLDelivery)
    private val parent = ListView(context)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun stopRowsShowOrderStatusLabelsAndDistance() {
        signIn(stub)
        val done = TaskOrderAction().apply { taskId = "1003"; orderId = "20303"; action = "C" }
        runBlocking { APIService.onPostAPI().create(iCompleteOrder::class.java).iSetMobileTaskOrderAction(done) }
        SharedValues.deliveryTaskDistance = mutableListOf(DeliveryTaskDistance().apply { orderId = "20304"; distance = 2500.0 })

        val orders = listOf("20301", "20302", "20303", "20304").map { stop("1003", it) }
        val adapter = DeliveryOrderAdapter(context, orders, "P")
        val rows = orders.indices.map { adapter.getView(it, null, parent)!! }
        val labels = rows.map { it.text(R.id.txtArrivalStatus).trim() }
        assertTrue(labels[0], labels[0].matches(Regex("3 ?mins Behind")))
        assertTrue(labels[1], labels[1].startsWith("Skipped at"))
        assertTrue(labels[2], labels[2].startsWith("Completed - On time at"))
        assertEquals("On time", labels[3])
        assertEquals(listOf("3", "Drop-off", "Mariahilfer Straße 120"), listOf(R.id.txtSortOrder, R.id.txtOrderType, R.id.txtAddress).map { rows[2].text(it) })
        assertEquals("Calculating…", rows[0].text(R.id.txtDistance))
        assertEquals("Distance: 2.5 km", rows[3].text(R.id.txtDistance))
        assertEquals(orders[3].scheduledArrivalTimeStr!!.substring(12), rows[3].text(R.id.txtScheduledDtTime).trim())
    }

    @Test
    fun commentRowsUnderTheirDateHeaderMineDark() {
        signIn(stub)
        val answer = runBlocking { APIService.onGetAPI()!!.create(iDeliveryTasks::class.java).iGetMobileDeliveryTaskComments("1003").body()!! }
        val dispatch: List<DeliveryTaskComment> = Gson().fromJson(Gson().toJson(answer["comments"]), object : TypeToken<List<DeliveryTaskComment>>() {}.type)
        val mine = DeliveryTaskComment().apply {
            doneTimeStr = dispatch[0].doneTimeStr; doneBy = SharedValues.vehInfo!!.accountUser; doneByName = "Lukas Berger"; comment = "On my way"
        }
        val header = DeliveryTaskComment().apply { dateStr = dispatch[0].doneTimeStr!!.substring(0, 11) }
        val list = (listOf(header) + dispatch + mine).onEach { if (it !== header) it.dateStr = null }.toMutableList()

        val adapter = TaskCommentAdapter(context, list)
        assertEquals(listOf(0, 1, 1), list.indices.map { adapter.getItemViewType(it) })
        val rows = list.indices.map { adapter.getView(it, null, parent)!! }
        assertEquals(header.dateStr, rows[0].text(R.id.txtHeaderDate))
        assertEquals(listOf("Dispatch, ", dispatch[0].doneTimeStr!!.substring(12), "Studio Neubau called: they may be out until noon."),
            listOf(R.id.txtdoneBy, R.id.txtdoneTime, R.id.txtComment).map { rows[1].text(it) })
        val background = { row: View -> shadowOf(row.findViewById<LinearLayout>(R.id.bgComment).background).createdFromResId }
        assertEquals(R.drawable.grey_bg_light_comment, background(rows[1]))
        assertEquals(R.drawable.grey_bg_dark_comment, background(rows[2]))
    }
}
