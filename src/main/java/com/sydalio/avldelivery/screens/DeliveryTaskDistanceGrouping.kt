/*
 * Adapts an iterable of distance entries to Kotlin's Grouping and keys each entry by itself, so
 * entries that compare equal fall into one group.
 */
package com.sydalio.avldelivery.screens

import com.sydalio.avldelivery.model.DeliveryTaskDistance

class DeliveryTaskDistanceGrouping(private val groupingSource: Iterable<DeliveryTaskDistance>)
    : Grouping<DeliveryTaskDistance,DeliveryTaskDistance> {
    override fun sourceIterator(): Iterator<DeliveryTaskDistance> {
        return groupingSource.iterator()
    }

    override fun keyOf(element: DeliveryTaskDistance): DeliveryTaskDistance {
        return element
    }
}
