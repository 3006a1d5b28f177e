/*
 * Renders DeliveryOrderAdapter rows for the four stops of task 1003 after completing one of them
 * on the stub server and giving another a stored distance, then checks each row's arrival label,
 * order fields, distance text and scheduled time. Last, it hands a completed stop's row back in as
 * convertView for a task with status N and expects the arrival label emptied.
 */
package com.sydalio.avldelivery

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.sydalio.avldelivery.idelivery.iCompleteOrder
import com.sydalio.avldelivery.model.DeliveryTaskDistance
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.modeladapter.DeliveryOrderAdapter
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

/** The rows of the list adapter no screen hands on: a task's stops. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    @get:Rule val stub = StubServerRule()
    /**
     * The app theme is wrapped around the application so the inflated rows can resolve its theme
     * attributes.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AVLDelivery)
    private val parent = ListView(context)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun stopRowsShowOrderStatusLabelsAndDistance() {
        signIn(stub)
        val done = TaskOrderAction().apply { taskId = "1003"; orderId = "20303"; action = "C" }
        // Completing stop 20303 through the API first makes the stops read afterwards carry that
        // status.
        runBlocking { APIService.onPostAPI().create(iCompleteOrder::class.java).iSetMobileTaskOrderAction(done) }
        // Only 20304 gets a distance, so the other rows show the placeholder; 2500 m shows as 2.5
        // km.
        SharedValues.deliveryTaskDistance = mutableListOf(DeliveryTaskDistance().apply { orderId = "20304"; distance = 2500.0 })

        val orders = listOf("20301", "20302", "20303", "20304").map { stop("1003", it) }
        val adapter = DeliveryOrderAdapter(context, orders, "P")
        // A null convertView inflates every row afresh.
        val rows = orders.indices.map { adapter.getView(it, null, parent)!! }
        val labels = rows.map { it.text(R.id.txtArrivalStatus).trim() }
        // The space before mins is optional, and labels are trimmed before comparing.
        assertTrue(labels[0], labels[0].matches(Regex("3 ?mins Behind")))
        assertTrue(labels[1], labels[1].startsWith("Skipped at"))
        assertTrue(labels[2], labels[2].startsWith("Completed - On time at"))
        assertEquals("On time", labels[3])
        assertEquals(listOf("3", "Drop-off", "Mariahilfer Straße 120"), listOf(R.id.txtSortOrder, R.id.txtOrderType, R.id.txtAddress).map { rows[2].text(it) })
        assertEquals("Calculating…", rows[0].text(R.id.txtDistance))
        assertEquals("Distance: 2.5 km", rows[3].text(R.id.txtDistance))
        // The shown time is expected to be the scheduled string without its first 12 characters.
        assertEquals(orders[3].scheduledArrivalTimeStr!!.substring(12), rows[3].text(R.id.txtScheduledDtTime).trim())

        //the completed stop's row reused for an open stop of a task not started: no arrival label
        val recycled = DeliveryOrderAdapter(context, orders, "N").getView(3, rows[2], parent)!!
        assertEquals("", recycled.text(R.id.txtArrivalStatus))
    }
}
