/*
 * Function object that returns the activity's ViewModelStore on each call, so the ViewModels are
 * scoped to that activity.
 */
package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ImageGalleryDeliveryViewModelStoreProducer(private val activity: ComponentActivity) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
