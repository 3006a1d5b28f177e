/*
 * Function object that returns the activity's default ViewModelProvider.Factory each time it is
 * called, for creating ViewModels lazily.
 */
package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ImageGalleryDeliveryViewModelFactoryProducer(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
