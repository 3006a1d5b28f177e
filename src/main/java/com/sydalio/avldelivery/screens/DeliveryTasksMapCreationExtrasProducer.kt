package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// The ViewModelProvider gives a CreationExtras object to ViewModelProvider.Factory,
// containing the extra class-specific information needed
// by the ViewModelProvider.Factory to create the ViewModel.
class DeliveryTasksMapCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    /**
     * An explicit producer takes precedence; the activity's default extras apply only when it is
     * null.
     */
    override fun invoke() =
        extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras
}
