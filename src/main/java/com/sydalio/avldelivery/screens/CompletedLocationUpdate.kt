/*
 * Records the given location as the shared current location, then overwrites the map's shared task
 * action in place with the dashboard task's id, the joined coordinates, a looked-up place name and
 * the completed action. It submits that action through the view model when a network is available,
 * and otherwise shows a no-internet alert.
 */
package com.sydalio.avldelivery.screens

import android.location.Location

// Stores the new location and reports the current task as completed at it.
class CompletedLocationUpdate(private val location: Location, private val map: DeliveryTasksMap) {

    suspend operator fun invoke() {
        com.sydalio.avldelivery.utils.SharedValues.mCurrentLocation = location

        val mCurrentLocation = com.sydalio.avldelivery.utils.SharedValues.mCurrentLocation

        if (mCurrentLocation == null) {
            return
        }

        // When no dashboard task is loaded nothing is sent, but the location stored above is kept.
        val task = map.deliveryTaskDashboardDetail
        if (task == null)
            return

        map.taskOrderAction.taskId = task.taskId
        map.taskOrderAction.orderId = "NA"
        // Coordinates are joined with Double.toString, so latitude 12.5 and longitude 77.25 give
        // "12.5,77.25".
        map.taskOrderAction.location =
            mCurrentLocation.latitude.toString() + "," + mCurrentLocation.longitude.toString()
        map.taskOrderAction.locName =
            com.sydalio.avldelivery.services.APIService.getGoogleLocationName(
                mCurrentLocation.latitude.toString(),
                mCurrentLocation.longitude.toString(),
                map.cnxt
            )
        map.taskOrderAction.action = com.sydalio.avldelivery.utils.ConstantValues.COMPLETED

        if (map.taskOrderAction != null) {
            // Offline, the action stays filled in on the map but is never sent.
            if (com.sydalio.avldelivery.utils.GeneralUtil.isNetworkAvailable(map.cnxt))
                map.viewModel.setMobileTaskOrderAction(map.taskOrderAction)
            else
                com.sydalio.avldelivery.utils.GeneralUtil.showAlertDialogOnNoInternet(map.cnxt)
        }


    }
}
