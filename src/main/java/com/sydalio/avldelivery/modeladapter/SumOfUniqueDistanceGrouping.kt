package com.sydalio.avldelivery.modeladapter

import com.sydalio.avldelivery.model.DeliveryTaskDistance

/**
 * Each element is its own key, so entries are merged only when DeliveryTaskDistance.equals treats
 * them as equal.
 */
class SumOfUniqueDistanceGrouping(private val source: Iterable<DeliveryTaskDistance>) :
    Grouping<DeliveryTaskDistance, DeliveryTaskDistance> {

    override fun sourceIterator(): Iterator<DeliveryTaskDistance> {
        return source.iterator()
    }

    override fun keyOf(element: DeliveryTaskDistance): DeliveryTaskDistance {
        return element
    }
}
