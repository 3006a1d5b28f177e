package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * [ViewModelStoreProvider] handling the ViewModelStore lookup on behalf of
 * [viewModels].
 */
class ViewModelStoreProvider(private val activity: ComponentActivity) :
    Function0<ViewModelStore> {
    /**
     * Looked up on each call. The store belongs to the activity.
     */
    override fun invoke() = activity.viewModelStore
}
