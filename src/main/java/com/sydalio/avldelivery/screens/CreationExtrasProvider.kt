/*
 * Supplies the CreationExtras for creating view models, and prefers a caller-given producer over
 * the activity's own extras.
 */
package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * [CreationExtrasProvider] handling the [CreationExtras] lookup on behalf of
 * [viewModels].
 */
class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        // A null producer falls back to the activity's default creation extras.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
