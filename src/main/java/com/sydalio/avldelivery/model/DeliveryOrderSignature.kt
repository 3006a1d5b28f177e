/*
 * Holds one order's signature payload of any type, its order id, and a deletion flag that starts
 * as "N".
 */
package com.sydalio.avldelivery.model

class DeliveryOrderSignature {
    var doc: Any? = null
    var orderId: String = ""
    var isDeleted: String = "N"


}
