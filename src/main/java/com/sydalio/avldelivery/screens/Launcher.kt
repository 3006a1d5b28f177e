package com.sydalio.avldelivery.screens

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.trackservice.LocationService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedUtilityFunctions
import com.sydalio.avldelivery.utils.SharedValues

/**
 * Landing after sign-in and of a push opened without a session. With location permission it starts
 * tracking and opens the tasks (or the pushed task); without it EnableLocation; without a private
 * token the splash screen signs in again.
 */
class Launcher : AppCompatActivity() {

    var origin: String = ""
    var delTaskId: String = ""
    var action: String = ""
    var bundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_launcher)
            initValues()
            startDeliveryApp()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun initValues() {
        try {
            bundle = intent.extras
            if (bundle != null) {
                bundle!!.getString("ORIGIN")?.let { origin = it }
                bundle!!.getString("TASKID")?.let { delTaskId = it }
                bundle!!.getString("ACTION")?.let { action = it }
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun startTracking() {
        try {
            // LocationService calls startForeground in its onCreate.
            ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun startDeliveryApp() {
        try {
            if (SharedValues.pvtToken != "") {
                // An expired account tracks nothing and lands on the tasks, as after its sign-in.
                if (SharedValues.expired == "Y") {
                    intent = Intent(this, DeliveryTasksNew::class.java)
                } else if (SharedUtilityFunctions.checkPermission(this)) {
                    startTracking()
                    // A push opens its task as DeliveryFirebaseMessagingService does with a session.
                    if (origin == ConstantValues.PUSH && delTaskId.isNotEmpty() && action.isNotEmpty()) {
                        intent = Intent(this, DeliveryTasksMap::class.java)
                        intent.putExtra("TASKID", delTaskId)
                        intent.putExtra("ACTION", action)
                        intent.putExtra("ORIGIN", ConstantValues.PUSH)
                    } else {
                        if (origin == ConstantValues.PUSH) {
                            SharedValues.optSelected = ConstantValues.NEW
                        }
                        intent = Intent(this, DeliveryTasksNew::class.java)
                    }
                } else {
                    // Once granted, EnableLocation reopens the splash screen, which signs in and
                    // lands here again.
                    intent = Intent(this, EnableLocation::class.java)
                    intent.putExtra("ORIGIN", ConstantValues.SPLASHWITHTOKEN)
                }
            } else {
                intent = Intent(this, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
            }
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
            println("Launcher: startDeliveryApp : ${ex.message}")
        }
    }
}
