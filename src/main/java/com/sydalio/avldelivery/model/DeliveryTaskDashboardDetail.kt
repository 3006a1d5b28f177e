/*
 * Gives the full view of one task: descriptive text, vehicle and driver fields that default to
 * "NA", timing, status and delay, an optional list of its orders, and counts of orders, documents,
 * notes and comments. Because it is Serializable, the order type must also be serializable
 * whenever a non-null list is serialized.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable

class DeliveryTaskDashboardDetail : Serializable {

    var taskId: String = ""
    var taskName : String= ""
    var taskDesc : String = ""
    var jobId: String = "NA"
    var vehicleName : String = "NA"
    var driver : String = "NA"
    var taskPriority: String = "L"
    var dispayTimeStr: String = ""
    var scheduledStartTimeStr: String? = null
    var startWaypoint : String = ""
    var taskStatus: String = "N"
    var totMin: Double = 0.0
    var totDist: Double = 0.0
    var createdTime: Long? = null
    var wtOrder: Double = 0.0
    var delay: Long = 0
    var location: String = ""
    /**
     * Starts null; cntOrder is a separate field and is not computed from this list.
     */
    var orders:  MutableList<DeliveryOrderDashboard>? = null
    var cntOrder : Int = 0
    var cntDoc: Int = 0
    var cntNote: Int = 0
    var cntComment: Int = 0
    var vehiclePlate : String = "NA"
    var driverMob: String = ""

}
