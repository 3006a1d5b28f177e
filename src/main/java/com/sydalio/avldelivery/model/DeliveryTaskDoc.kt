/*
 * Describes one document attached to a task, with its content held as an optional string.
 */
package com.sydalio.avldelivery.model

class DeliveryTaskDoc {
    var taskId: String? = null
    var docId: String? = null
    var docType: String = ""
    var docName: String= ""
    var isDeleted: String = "N"
    var doc : String? = null
}
