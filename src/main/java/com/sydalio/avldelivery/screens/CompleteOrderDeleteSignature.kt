/*
 * Deletes a delivery order signature through the CompleteOrder activity's view model.
 */
package com.sydalio.avldelivery.screens

import com.sydalio.avldelivery.model.DeliveryOrderSignature

fun deleteSignature(activity: CompleteOrder, signature: DeliveryOrderSignature) {
    activity.viewModel.deleteMobileDeliveryOrderSignature(signature)
}
