/*
 * Carries one comment on a task, with its author and time, kept both as a number and as optional
 * text.
 */
package com.sydalio.avldelivery.model

class DeliveryTaskComment {
    var taskId: String= ""
    var doneTime: Long  = 0
    var doneTimeStr : String? = null
    var doneBy: String = ""
    var doneByName: String = ""
    var comment: String = ""
    var dateStr: String? = ""
}
