/*
 * Function object returning the activity's ViewModelStore, where view models scoped to that
 * activity are kept.
 */
package com.sydalio.avldelivery.screens

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
