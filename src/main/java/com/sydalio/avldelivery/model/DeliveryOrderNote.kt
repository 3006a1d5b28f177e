/*
 * A Serializable note on an order, where doneTime defaults to 0 and doneTimeStr, the only nullable
 * field, defaults to null.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable

class DeliveryOrderNote  : Serializable {
    var orderId   :String  = ""
    var noteId    :String  = ""
    var doneTime  :Long    = 0
    var doneTimeStr  :String?    = null
    var doneBy    :String  = ""
    var doneByName:String  = ""
    var note      :String  = ""
    var isDeleted :String  = "N"
}
