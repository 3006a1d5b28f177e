package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

// The ViewModelProvider creates and stores the ViewModel
// in a ViewModelStore. This delegate tells the ViewModelProvider
// which ViewModelStore to use when creating and storing ViewModel.
class DeliveryTasksMapViewModelStoreProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    /**
     * Scopes the ViewModel to the activity's store, so it outlives configuration changes.
     */
    override fun invoke() = activity.viewModelStore
}
