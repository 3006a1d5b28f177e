/*
 * Wraps an iterable of DeliveryTaskDistance as a Kotlin Grouping, so operations such as eachCount
 * or fold group the elements by themselves.
 */
package com.sydalio.avldelivery.screens

import com.sydalio.avldelivery.model.DeliveryTaskDistance

import kotlin.collections.Grouping

class DeliveryTaskGrouping(val source: Iterable<DeliveryTaskDistance>) : Grouping<DeliveryTaskDistance, DeliveryTaskDistance> {

    override fun sourceIterator(): Iterator<DeliveryTaskDistance> {
        return source.iterator();
    }

    /**
     * Each element is its own key, so elements that compare equal under the element's equals and
     * hashCode fall into one group.
     */
    override fun keyOf(element: DeliveryTaskDistance): DeliveryTaskDistance {
        return element;
    }
}
