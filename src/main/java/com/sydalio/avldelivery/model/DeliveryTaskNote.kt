/*
 * Holds one note on a task, with its own id, author, time and a deletion flag.
 */
package com.sydalio.avldelivery.model

class DeliveryTaskNote {
    var taskId: String= ""
    var noteId: String= ""
    var doneTime: Long  = 0
    var doneTimeStr : String? = null
    var doneBy: String = ""
    var doneByName: String = ""
    var note: String = ""
    var isDeleted: String = "N"
}
