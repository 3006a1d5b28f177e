/*
 * Activity that keeps the user here until location permission is granted, then sends them on to a
 * screen chosen by the ORIGIN extra. onCreate first checks SharedValues.pvtToken: if it is empty,
 * the user is sent back to SplashScreen. Otherwise it reads the TASKID and ORIGIN extras and asks
 * for fine location if it is missing. Every onResume posts checkPermission, which asks again or
 * moves on, so the flow goes ahead when the user returns from the system dialog or settings.
 * Exceptions in onCreate, initControls and setUpMapWithPermission are caught and ignored.
 */
package com.sydalio.avldelivery.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.SharedValues

class EnableLocation : AppCompatActivity() {

    lateinit var btnOpenSettings: Button
    lateinit var btnGoback: ImageView
    /**
     * Task id from the TASKID extra; it is passed on to DeliveryTasksMap only when origin is
     * TASKDET.
     */
    var delTaskId: String? = ""
    /**
     * Chooses the branch in checkPermission; it stays empty when the activity is started without
     * extras, and then no branch matches and the screen stays open.
     */
    var origin: String=""

    /**
     * setUpMapWithPermission checks only the first entry but requests the whole list.
     */
    val PermissionSet: List<String> = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * Only setUpMapWithPermission sets this to true, and nothing sets it back to false.
     */
    var allPermissionsGranted: Boolean = false
    var bundle: Bundle? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_enable_location)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // An empty token means no session, so the permission flow is skipped and the user goes
            // back to the splash screen with an empty ORIGIN.
            if (SharedValues.pvtToken != "") {
                initControls()
                setUpMapWithPermission()
            }
            else
            {
                intent = Intent(this, SplashScreen::class.java)
                intent.putExtra("ORIGIN", "")
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }

        }catch (ex: Exception){}

    }

    /**
     * Must run in onCreate so that origin and delTaskId are set before onResume calls
     * checkPermission.
     */
    fun initControls()
    {
        try {
            btnOpenSettings= findViewById<Button>(R.id.btnOpenSettings)
            btnGoback = findViewById<ImageView>(R.id.btnGoback)
            // Requests background location with request code 2; the result is read on the next
            // onResume, which follows when the dialog closes.
            btnOpenSettings.setOnClickListener {
                askPermissionForBackgroundUsage()
            }
            bundle = this.intent.extras
            if(bundle!=null)
            {
                delTaskId = (bundle!!.getString("TASKID") as String?).toString()
                origin = bundle!!.getString("ORIGIN").toString()
            }
            btnGoback.setOnClickListener { backToOrigin() }


        }catch (ex: Exception){}
    }

    // Special permission request for background location updates
    private fun askPermissionForBackgroundUsage() {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                // You can show an explanation to the user here
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    2
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    2
                )
            }
    }

    /**
     * Requests fine location with request code 0, the same code askForLocationPermission uses.
     */
    fun setUpMapWithPermission(){
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    PermissionSet.get(0)
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                allPermissionsGranted = true
            }

            if (!allPermissionsGranted) {
                ActivityCompat.requestPermissions(
                    this,
                    PermissionSet.toTypedArray(),
                    0
                )

            }
        }catch (ex: Exception){}
    }

    /**
     * Only finishes, so the user returns to whatever activity is below this one in the back stack.
     */
    fun backToOrigin(){
        finish()
    }

    /**
     * Runs on first start and after every return from a permission dialog or the settings screen,
     * so the permission state is always checked again.
     */
    override fun onResume() {
        super.onResume()
        handler.postDelayed({
            checkPermission()
        },10)
    }
    // Check if the app granted the required permissions
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Location permission already granted
            // The screen leaves once background location is also granted where it exists (API
            // 29 on), as the Launcher's check asks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Background location permission granted
                if(origin == ConstantValues.LOGIN)
                {
                    finish()
                }
                else if(origin == ConstantValues.SPLASHWITHTOKEN)
                {
                    intent = Intent(this, SplashScreen::class.java)
                    intent.putExtra("ORIGIN", ConstantValues.LOGIN)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                else if(origin == ConstantValues.TASKDET)
                {
                    if(delTaskId!=null)
                    {
                        intent = Intent(this@EnableLocation, DeliveryTasksMap::class.java)
                        intent.putExtra("TASKID", delTaskId)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
                else if(origin == ConstantValues.SPLASH)
                {
                    intent = Intent(this@EnableLocation, LoginDeliveryToken::class.java)
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
            }
        } else {
            // Location permission not granted, ask for permission
            askForLocationPermission()
        }
    }

    // Ask for location permission
    private fun askForLocationPermission() {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // Show a rationale for the permission
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    0
                )
            } else {
                // No rationale needed, ask for permission
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    0
                )
            }

    }
}
