/*
 * Summarises one task for a dashboard list: priority, status, schedule and completion strings, the
 * start waypoint, stop counts, and distance and minute totals. It implements Serializable, so
 * instances can go through Java serialization.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable

class DeliveryTaskDashboard : Serializable {
    var serialVersionUID: Long = 1L
    var taskId: String = ""
    var taskName : String= ""
    var taskPriority: String = "L"
    var scheduledDateStr: String = ""
    var scheduledTimeStr: String = ""
    var actualDateStr: String = ""
    var completedDateStr: String = ""
    var startWaypoint : String = ""
    var status: String = "N"
    var cntStops : Int = 0
    var cntCompleted : Int = 0
    var cntSkipped: Int = 0
    var totDist: Double = 0.0
    var totMin: Long = 0
    /**
     * Unlike the other fields, which start with non-null defaults, this one is nullable, so
     * readers must handle it being unset.
     */
    var createdTime: Long? = null
    var wtOrder: Double = 0.0
}
