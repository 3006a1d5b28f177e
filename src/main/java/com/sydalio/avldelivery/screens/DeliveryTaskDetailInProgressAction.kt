package com.sydalio.avldelivery.screens

import android.location.Location
import com.sydalio.avldelivery.model.DeliveryTaskDashboardDetail
import com.sydalio.avldelivery.model.TaskOrderAction
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import kotlin.jvm.internal.Ref

/**
 * Same steps as onGpsLocationUpdate, but for a given task and non-null location.
 * SharedValues.mCurrentLocation is left untouched.
 */
internal suspend fun DeliveryTaskDetail.sendInProgressAction(
            taskOrderAction: Ref.ObjectRef<TaskOrderAction>,
            delTask: DeliveryTaskDashboardDetail,
            location: Location,
            cnxt: Ref.ObjectRef<DeliveryTaskDetail>,
        ) {
            taskOrderAction.element.taskId = delTask.taskId
            taskOrderAction.element.orderId = "NA"
            // For example, 12.97 and 77.59 become "12.97,77.59".
            taskOrderAction.element.location =
                "${location.latitude},${location.longitude}"
            // This lookup suspends before the network check.
            taskOrderAction.element.locName = APIService.getGoogleLocationName(
                location.latitude.toString(),
                location.longitude.toString(),
                cnxt.element
            )
            taskOrderAction.element.action = ConstantValues.INPROGRESS
            taskOrderAction.element?.let { tskOrdrAction ->
                if (GeneralUtil.isNetworkAvailable(cnxt.element)) {
                    viewModel.setMobileTaskOrderAction(taskOrderAction.element!!)
                } else {
                    GeneralUtil.showAlertDialogOnNoInternet(cnxt.element)
                }
            }
        }
