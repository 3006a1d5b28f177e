/*
 * Records a new GPS fix as the shared current location. When a task is loaded, it fills the given
 * task-order action with the task id, the coordinates as "lat,lng", a place name looked up from
 * those coordinates and the in-progress action. It sends the action through the view model if the
 * network is available, and otherwise shows a no-internet alert.
 */
package com.sydalio.avldelivery.screens

import android.location.Location
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues

internal suspend fun DeliveryTaskDetail.onGpsLocationUpdate(location: Location?, taskOrderAction: TaskOrderAction) {
            SharedValues.mCurrentLocation = location

            // A null location is still stored as the shared location before this check ends the
            // update.
            val currentLocation = SharedValues.mCurrentLocation ?: return

            deliveryTaskDashboardDetail?.let { delTask ->
                taskOrderAction.taskId = delTask.taskId
                taskOrderAction.orderId = "NA"
                taskOrderAction.location =
                    "${currentLocation.latitude},${currentLocation.longitude}"
                taskOrderAction.locName = APIService.getGoogleLocationName(
                    currentLocation.latitude.toString(),
                    currentLocation.longitude.toString(), cnxt)
                taskOrderAction.action = ConstantValues.INPROGRESS
                if (GeneralUtil.isNetworkAvailable(cnxt)) {
                    viewModel.setMobileTaskOrderAction(taskOrderAction)
                } else {
                    GeneralUtil.showAlertDialogOnNoInternet(cnxt)
                }
            }
        }
