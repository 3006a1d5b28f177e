/*
 * Pairs an optional order id with a distance that starts at zero.
 */
package com.sydalio.avldelivery.model

class DeliveryTaskDistance {
    var orderId: String? = null
    var distance : Double = 0.0

}
