/*
 * Sorts delivery orders ascending by orderId using compareValues, which puts a null id before any
 * non-null id.
 */
package com.sydalio.avldelivery.screens

// Orders delivery orders by their order id.
class OrderIdComparator: Comparator<com.sydalio.avldelivery.model.DeliveryOrderDashboard> {
    override fun compare(o: com.sydalio.avldelivery.model.DeliveryOrderDashboard, o1: com.sydalio.avldelivery.model.DeliveryOrderDashboard): kotlin.Int {
        return compareValues(o.orderId, o1.orderId)
    }


}
