/*
 * Saves the given location as the shared current location, then reuses the map's single task
 * action object. It fills that object with the dashboard task's id, a "lat,lng" string, a place
 * name looked up from those coordinates and the in-progress action. It sends the action to the
 * view model only while a network is reachable, and otherwise shows a no-internet alert.
 */
package com.sydalio.avldelivery.screens

import android.location.Location

// Stores the new location and reports the current task as in progress at it.
class InProgressLocationUpdate(private val location: Location, private val map: DeliveryTasksMap) {
    suspend operator fun invoke() {
        com.sydalio.avldelivery.utils.SharedValues.mCurrentLocation = location
        val mCurrentLocation = com.sydalio.avldelivery.utils.SharedValues.mCurrentLocation

        if (mCurrentLocation == null) {
            return
        }

        // Without a loaded dashboard task, the method returns after storing the location.
        val task = map.deliveryTaskDashboardDetail
        if (task == null)
            return

        map.taskOrderAction.taskId = task.taskId
        map.taskOrderAction.orderId = "NA"
        // For example, latitude 12.5 and longitude 77.25 become "12.5,77.25".
        map.taskOrderAction.location =
            mCurrentLocation.latitude.toString() + "," + mCurrentLocation.longitude.toString()
        map.taskOrderAction.locName =
            com.sydalio.avldelivery.services.APIService.getGoogleLocationName(
                mCurrentLocation.latitude.toString(),
                mCurrentLocation.longitude.toString(),
                map.cnxt
            )
        map.taskOrderAction.action = com.sydalio.avldelivery.utils.ConstantValues.INPROGRESS

        if (map.taskOrderAction != null) {
            if (com.sydalio.avldelivery.utils.GeneralUtil.isNetworkAvailable(map.cnxt))
                map.viewModel.setMobileTaskOrderAction(map.taskOrderAction)
            else
                com.sydalio.avldelivery.utils.GeneralUtil.showAlertDialogOnNoInternet(map.cnxt)
        }
    }
}
