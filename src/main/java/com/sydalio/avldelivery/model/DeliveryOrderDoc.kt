/*
 * Carries one order document, with doc typed as Any so it can hold any payload the JSON converter
 * can serialize.
 */
package com.sydalio.avldelivery.model

class DeliveryOrderDoc {
    var orderId        :String? = null
    var docId          :String? = null
    var docName        :String  =""
    var docType        :String  =""
    var doc            : Any? = null
    var isDeleted      :String  = "N"

}
