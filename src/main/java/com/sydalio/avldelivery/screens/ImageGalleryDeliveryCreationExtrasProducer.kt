/*
 * Gives the CreationExtras for a ViewModel lookup. It uses the optional producer's result when
 * that result is not null, and otherwise falls back to the activity's default extras.
 */
package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ImageGalleryDeliveryCreationExtrasProducer(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val extrasOrNull = extrasProducer
        // A null producer, or one that returns null, both lead to the default extras.
        return extrasOrNull?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
