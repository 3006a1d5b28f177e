package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// The ViewModelProvider creates the ViewModel via
// a ViewModelFactory. This delegate tells the ViewModelProvider
// which ViewModelFactory to use when creating the ViewModel.
class DeliveryTasksMapViewModelFactoryProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    /**
     * Supplies the activity's default factory, so ViewModels are created as if no custom factory
     * were given.
     */
    override fun invoke() = activity.defaultViewModelProviderFactory
}
