package com.sydalio.avldelivery.screens

// Marks an order as completed, tagging it with the current location when one is known.
class ConfirmOrderCompletion(private val taskOrderAction: com.sydalio.avldelivery.model.TaskOrderAction, private val delOrder: com.sydalio.avldelivery.model.DeliveryOrderDashboard, private val map: com.sydalio.avldelivery.screens.DeliveryTasksMap ) {

    /**
     * Changes are written into the given action, so the caller's object sees every field set
     * here.
     */
    suspend operator fun invoke() {
        taskOrderAction.taskId = delOrder.taskId
        taskOrderAction.orderId = delOrder.orderId

        // Read once so latitude and longitude come from the same fix.
        val currLocation = com.sydalio.avldelivery.utils.SharedValues.mCurrentLocation
        if(currLocation != null) {
            // Stored as "lat,long", e.g. 12.5 and 77.25 give "12.5,77.25". With no known fix,
            // location and locName keep whatever values they held before.
            taskOrderAction.location =
                currLocation.latitude.toString() + "," + currLocation.longitude.toString()

            // Suspends for the place-name lookup; nothing is sent until it returns.
            taskOrderAction.locName =
                com.sydalio.avldelivery.services.APIService.getGoogleLocationName(
                    currLocation.latitude.toString(),
                    currLocation.longitude.toString(),
                    map
                )
        }
        taskOrderAction.action = com.sydalio.avldelivery.utils.ConstantValues.COMPLETED

        // Offline, the action is not queued; only an alert is shown.
        if (com.sydalio.avldelivery.utils.GeneralUtil.isNetworkAvailable(map))
            map.viewModel.setMobileTaskOrderAction(taskOrderAction)
        else
            com.sydalio.avldelivery.utils.GeneralUtil.showAlertDialogOnNoInternet(map)

    }


}
