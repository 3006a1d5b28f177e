/*
 * Fills the given task action for the in-progress report and sends it through the screen's view
 * model. It sets the task id, the order id "NA", the location text and its looked-up place name,
 * then the INPROGRESS action. The action is sent only when a network is available. The fields are
 * written into the caller's own taskOrderAction object, so they stay set there after the call.
 */
package com.sydalio.avldelivery.screens

import android.location.Location
import com.sydalio.avldelivery.model.DeliveryTaskDashboardDetail
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil

/**
 * Same steps as onGpsLocationUpdate, but for a given task and non-null location.
 * SharedValues.mCurrentLocation is left untouched.
 */
internal suspend fun DeliveryTaskDetail.sendInProgressAction(
            taskOrderAction: TaskOrderAction,
            delTask: DeliveryTaskDashboardDetail,
            location: Location,
            cnxt: DeliveryTaskDetail,
        ) {
            taskOrderAction.taskId = delTask.taskId
            taskOrderAction.orderId = "NA"
            // For example, 12.97 and 77.59 become "12.97,77.59".
            taskOrderAction.location =
                "${location.latitude},${location.longitude}"
            // This lookup suspends before the network check.
            taskOrderAction.locName = APIService.getGoogleLocationName(
                location.latitude.toString(),
                location.longitude.toString(),
                cnxt
            )
            taskOrderAction.action = ConstantValues.INPROGRESS
            // The network check runs after the name lookup, so the lookup is attempted even when
            // the device is offline.
            if (GeneralUtil.isNetworkAvailable(cnxt)) {
                viewModel.setMobileTaskOrderAction(taskOrderAction)
            } else {
                // Offline, the filled action is neither sent nor queued; only the alert is shown.
                GeneralUtil.showAlertDialogOnNoInternet(cnxt)
            }
        }
