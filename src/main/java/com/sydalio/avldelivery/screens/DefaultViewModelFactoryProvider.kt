package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * [DefaultViewModelFactoryProvider] handling the ViewModelProvider.Factory lookup on behalf of
 * [viewModels].
 */
class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    /**
     * Read on each call, so the activity's current default factory is returned.
     */
    override fun invoke() = activity.defaultViewModelProviderFactory
}
