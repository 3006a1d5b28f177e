/*
 * Groups dashboard tasks into four status buckets: new, in progress, completed and cancelled. It
 * also stores a status string, an error code, a count for each bucket and a total count. The lists
 * start null and the counts are plain fields, so nothing keeps them in step with the lists.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable

class DeliveryTaskMap : Serializable {
    var status: String = ""
    var errorcode: String = ""
    var totalTaskCnt: Int = 0
    var tasksNew: MutableList<DeliveryTaskDashboard>? = null
    var tasksProgress: MutableList<DeliveryTaskDashboard>? = null
    var tasksCompleted: MutableList<DeliveryTaskDashboard>? = null
    var tasksCancelled: MutableList<DeliveryTaskDashboard>? = null
    var tasksNewCnt: Int = 0
    var tasksProgressCnt: Int = 0
    var tasksCompletedCnt: Int = 0
    var tasksCancelledCnt: Int = 0
}
