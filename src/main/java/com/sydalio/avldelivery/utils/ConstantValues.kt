package com.sydalio.avldelivery.utils

import android.content.Context
import android.os.Build

/**
 * App-wide constants: task and order status codes, the ORIGIN values screens hand each other,
 * preference file names and the server address.
 */
object ConstantValues {
    //Server address; tests point it at their own port
    var BASE_URL: String = "http://127.0.0.1:8080/"

    //Task and order status codes
    const val NEW: String = "N"
    const val INPROGRESS: String = "P"
    const val COMPLETED: String = "C"
    const val SKIPPED: String = "SK"
    const val NOTDELETED: String = "N"

    //Where a screen was opened from
    const val SPLASH: String = "SPLASH"
    const val LOGIN: String = "LOGIN"
    const val SPLASHWITHTOKEN: String = "SPLASHWITHTOKEN"
    const val TASKDET: String = "TASK"
    const val TASKMAP: String = "TASKMAP"
    const val PUSH: String = "PUSH"
    const val ORDRNOTE: String = "ORDRNOTE"
    const val ACTIONVIEW: String = "VIEW"

    //Activity result when the task was deleted on the server
    const val TASKDELETED: Int = 2

    const val ONE_MINUTES: Long = 60 * 1000L
    val CVersion: Int = Build.VERSION.SDK_INT
    const val gOSTypeId: Int = 1
    const val appName: String = "AVLDelivery"

    //Preferences
    const val PRIVATE_MODE: Int = Context.MODE_PRIVATE
    const val PREF_DEFAULT: String = "avl_delivery"
    const val PREF_PVTTOKEN: String = "avl_pvttoken"
    const val PREF_FCM: String = "avl_fcm"
    const val PREF_LIVE: String = "avl_live"
    const val PREF_USER_CURR_LOC: String = "avl_curr_loc"
}
