/*
 * Holds task and order ids, a location, its name and an action string.
 */
package com.sydalio.avldelivery.model

class TaskOrderAction {
    var taskId: String="NA"
    var orderId: String = "NA"
    var location: String = ""
    var action: String = "N"
    var locName: String = ""
}
