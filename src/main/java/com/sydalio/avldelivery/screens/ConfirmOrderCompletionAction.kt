package com.sydalio.avldelivery.screens

import com.sydalio.avldelivery.model.DeliveryOrderDashboard
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues

/**
 * Copies task and order ids from the dashboard order, adds the current location when known, then
 * submits through the view model only if the network is available; offline, the progress is
 * dismissed and the no-connection alert shown.
 */
suspend fun confirmOrderCompletionAction(
    taskOrderAction: TaskOrderAction,
    delOrder: DeliveryOrderDashboard,
    activity: CompleteOrder,
    cnxt: CompleteOrder
) {
    taskOrderAction.taskId = delOrder.taskId
    taskOrderAction.orderId = delOrder.orderId
    val currentLocation = SharedValues.mCurrentLocation
    // With no known location, location and locName keep whatever taskOrderAction already held.
    if (currentLocation != null) {
        taskOrderAction.location = "${currentLocation.latitude},${currentLocation.longitude}"
        taskOrderAction.locName = APIService.getGoogleLocationName(
            currentLocation.latitude.toString(),
            currentLocation.longitude.toString(),
            cnxt
        )
    }

    taskOrderAction.action = activity.action

        if (GeneralUtil.isNetworkAvailable(cnxt)) {
            activity.viewModel.setMobileTaskOrderAction(taskOrderAction)
        } else {
            activity.dismissProgress()
            GeneralUtil.showAlertDialogOnNoInternet(cnxt)
        }
}
