/*
 * Splash activity that stops the location service, waits 2000 ms after each resume and then runs a
 * version check at most once per day before logging in. The delayed check either goes straight to
 * startDeliveryApp, when the stored check date equals today's, or requests version info from the
 * view model. The mapVersionInfo observer parses that info into versionInfo and calls
 * checkIfUpdateIsAvailable, which shows a forced or skippable update dialog or calls
 * startDeliveryApp. startDeliveryApp either opens the token login screen or requests a login,
 * whose result reaches the mapTokenDet observer; that observer writes preferences and SharedValues
 * and routes to DeliveryTasksNew or Launcher, or shows an error dialog. Observers are registered
 * in onCreate, before onResume posts the delayed check.
 */
package com.sydalio.avldelivery.screens

import android.content.Context
import android.content.Intent
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryAppInfo
import com.sydalio.avldelivery.model.KeyValuePairs
import com.sydalio.avldelivery.trackservice.LocationService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import java.util.Date

class SplashScreen : AppCompatActivity() {

    /**
     * Shared by every observer and call below, so responses to getVersionInfo and deliveryAppLogin
     * arrive through the LiveData observed in initObserve.
     */
    private val viewModel: DeliveryService by viewModels()
    /**
     * Bound to the main looper, so the delayed check runs on the UI thread; onPause clears all of
     * its pending work.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned only by the mapVersionInfo observer, just before checkIfUpdateIsAvailable and
     * showUpdateAlert read it.
     */
    lateinit var versionInfo: KeyValuePairs
    /**
     * Holds the stored check date when the delayed check reads it, or today's date once
     * checkIfUpdateIsAvailable records a non-forced check.
     */
    var updateCheckdate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_splash_screen)
            FirebaseApp.initializeApp(this)
            // Observers are attached here so that results of requests made later from onResume are
            // delivered.
            initObserve()
            // Entering the splash screen ends any running LocationService.
            stopTracking()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun stopTracking() {
        try {
            stopService(Intent(this, LocationService::class.java))
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun initObserve() {
        try {

            viewModel.mapVersionInfo.observe(this){

                if (it != null) {
                    // The observed map is written back to JSON and read as KeyValuePairs, so its
                    // keys must match that class's field names.
                    versionInfo = Gson().fromJson(Gson().toJson(it, MutableMap::class.java), KeyValuePairs::class.java)
                    checkIfUpdateIsAvailable()
                }
            }

            viewModel.isNetworkIssue.observe(this){
                // Only the exact value "Y" counts; the user sees the slow-network dialog and the
                // login request is sent again.
                if(!it.isNullOrEmpty() && it.equals("Y")) {
                    val msg = getString(R.string.lang_slow_network)
                    val btnOk = getString(R.string.lang_ok)
                    val title = getString(R.string.app_name)
                    GeneralUtil.showAlertDialogOnError(this, title, msg, btnOk)

                    viewModel.deliveryAppLogin()
                }
            }

            viewModel.mapTokenDet.observe(this) {

                if (it != null) {
                    // A missing status becomes the text "null", which matches neither "S" nor "E",
                    // so nothing happens.
                    val status = it["status"].toString()
                    val spf = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                    val editor = spf.edit()

                    if (status == "S") {
                        SharedValues.expired = it["expired"].toString()
                        SharedValues.plan = it["plan"].toString()

                        // The "vehicle" entry goes through the same JSON round trip to become
                        // DeliveryAppInfo; fields absent from the response stay null in the stored
                        // preferences.
                        SharedValues.vehInfo = Gson().fromJson(
                            Gson().toJson(it["vehicle"], MutableMap::class.java),
                            DeliveryAppInfo::class.java)
                        val veh = SharedValues.vehInfo

                        // Preferences are written before any navigation, so the next screen can
                        // read the verified flag and tracker id.
                        editor.putString("trackid_verified", "Y")
                        editor.putString("trackerId", veh?.vehicleId)
                        editor.putString("userinfo", "1")

                        editor.putString("accorg", veh?.accountOrg)
                        editor.putString("accusr", veh?.accountUser)

                        editor.apply()

                        // Navigation happens only when the vehicle info parsed; otherwise the user
                        // stays on this screen with the values stored.
                        if (SharedValues.vehInfo != null) {

                            // An expired value of exactly "Y" leads to DeliveryTasksNew; any other
                            // value, including "null", leads to Launcher.
                            if (SharedValues.expired == "Y") {
                                intent = Intent(this, DeliveryTasksNew::class.java)
                                finish()
                                startActivity(intent)
                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                            } else {
                                intent = Intent(this, Launcher::class.java)
                                finish()
                                startActivity(intent)
                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                            }
                        }
                    } else if (status == "E") {
                        // A failed login clears the verified flag and marks userinfo as -1 before
                        // any dialog is shown.
                        editor.putString("trackid_verified", "N")
                        editor.putString("userinfo", "-1")
                        editor.apply()

                        val errorCode = it["errorcode"].toString()
                        // A missing errorcode becomes "null" and falls to the else branch, which
                        // asks to try again later when the network is available.
                        when (errorCode) {
                            "0001" -> {
                                // Each of the five listed codes shows the join dialog with the
                                // error code itself passed as its third argument.
                                val btnOk = getString(R.string.lang_ok)
                                val title = getString(R.string.app_name)
                                GeneralUtil.showAlertDialogShowJoin(
                                    this,
                                    title,
                                    errorCode,
                                    btnOk
                                )
                            }
                            "0002" -> {
                                val btnOk = getString(R.string.lang_ok)
                                val title = getString(R.string.app_name)
                                GeneralUtil.showAlertDialogShowJoin(
                                    this,
                                    title,
                                    errorCode,
                                    btnOk
                                )
                            }
                            "0003" -> {
                                val btnOk = getString(R.string.lang_ok)
                                val title = getString(R.string.app_name)
                                GeneralUtil.showAlertDialogShowJoin(
                                    this,
                                    title,
                                    errorCode,
                                    btnOk
                                )
                            }
                            "0004" -> {
                                val btnOk = getString(R.string.lang_ok)
                                val title = getString(R.string.app_name)
                                GeneralUtil.showAlertDialogShowJoin(
                                    this,
                                    title,
                                    errorCode,
                                    btnOk
                                )
                            }
                            "1002" -> {
                                val btnOk = getString(R.string.lang_ok)
                                val title = getString(R.string.app_name)
                                GeneralUtil.showAlertDialogShowJoin(
                                    this,
                                    title,
                                    errorCode,
                                    btnOk
                                )
                            }
                            else -> {
                                // Offline devices get the restart dialog; online ones get a plain
                                // try-again message.
                                if (GeneralUtil.isNetworkAvailable(this)) {
                                    GeneralUtil.showAlertDialog(
                                        this,
                                        getString(R.string.app_name),
                                        getString(R.string.err_try_again),
                                        getString(R.string.lang_ok)
                                    )
                                } else {
                                    GeneralUtil.showAlertDialogOnNoInternetRestart(this)
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // This runs on every resume, so returning to this screen repeats the check after 2000
            // ms; onPause drops a check not yet run.
            handler.postDelayed({
                // Preferences are read when the delayed task fires, so a date written by an
                // earlier check on the same day is seen.
                val spf = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
                updateCheckdate = spf.getString("updateCheckdate", "").toString()
                val currentdate = SharedValues.dateFomat_Hyphon.format(Date())
                // An empty stored date means no check was recorded, so version info is requested;
                // a match with today's formatted date skips straight to login.
                if (updateCheckdate.isNotEmpty() && updateCheckdate == currentdate) {
                    startDeliveryApp()
                } else {
                    viewModel.getVersionInfo()
                }
            }, 2000)
        } catch (ex: Exception) {
        }
    }

    override fun onPause() {
        // The check posted by onResume is dropped here; the next resume posts it again.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    fun startDeliveryApp() {

        // The private token lives in its own preferences file and is copied into SharedValues
        // before it is tested.
        val spf = getSharedPreferences(ConstantValues.PREF_PVTTOKEN, ConstantValues.PRIVATE_MODE)
        SharedValues.pvtToken = spf.getString("pvtToken", "").toString()
        // With a token and a network the login result comes back through the mapTokenDet observer;
        // with no token the user goes to LoginDeliveryToken.
        if (!SharedValues.pvtToken.isNullOrEmpty()) {
            if (GeneralUtil.isNetworkAvailable(this)) {
                viewModel.deliveryAppLogin()
            } else {
                GeneralUtil.showAlertDialogOnNoInternetRestart(this)
            }
        } else {
            intent = Intent(this, LoginDeliveryToken::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    fun checkIfUpdateIsAvailable() {
        try {
            if (versionInfo != null) {
                //keyName holds the latest released version number
                val recentversion = if (!versionInfo.keyName.isNullOrEmpty()) versionInfo.keyName.toDoubleOrNull() ?: 0.0 else 0.0

                // The installed version is fixed at 17.0 and is compared only with keyName.
                val appversion = 17.toDouble()

                // An update exists only when the built-in version is strictly lower than the
                // published one. For example, 17.0 against keyName "18" gives 18.0 and an update;
                // an empty or non-numeric keyName gives 0.0 and no update.
                val updateExist = appversion.toString() != recentversion.toString() && appversion < recentversion

                //skipped determines whether the user may skip the update
                val skipped =
                    if (versionInfo.keyTag2.equals("Y") && updateExist) {
                        // A forced update records no check date, so the version is requested again
                        // on every resume until the app is updated.
                        false
                    } else {
                        // Any other case records today's date, so later resumes on the same day
                        // skip the version request.
                        updateCheckdate = SharedValues.dateFomat_Hyphon.format(Date())
                        val spf =
                            getSharedPreferences(
                                ConstantValues.PREF_DEFAULT,
                                ConstantValues.PRIVATE_MODE
                            )
                        val editor = spf.edit()
                        editor.putString("updateCheckdate", updateCheckdate)
                        editor.apply()

                        true
                    }

                // Example: keyTag2 "N" with keyName "18" shows the dialog with a cancel button;
                // keyTag2 "Y" with "18" shows it without one; keyName "17" goes straight to login.
                if (updateExist) {
                    if (skipped) {
                        showUpdateAlert(true)
                    } else {
                        showUpdateAlert(false)
                    }
                } else {
                    startDeliveryApp()
                }
            } else {

                GeneralUtil.showAlertDialog(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.lang_slow_network),
                    getString(R.string.lang_ok)
                )
            }
        } catch (ex: Exception) {
            println("SplashScreen: checkIfUpdateIsAvailable : ${ex.message}")
        }
    }

    /**
     * Builds a non-cancelable dialog, so the user leaves it only through its buttons; withCancel
     * adds the button that continues to login.
     */
    fun showUpdateAlert(withCancel: Boolean) {
        try {
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            // keyTag1 from the version info is the dialog text; a null value gives an empty
            // message.
            val message = versionInfo?.keyTag1

            dialogBuilder.setTitle(resources.getString(R.string.lang_update_header))
            dialogBuilder.setMessage(message)

            // Updating opens the store page and closes this screen, so login is not attempted.
            dialogBuilder.setPositiveButton(resources.getString(R.string.lang_update)) { dialog, _ ->
                openPlayStore()
                finish()
            }

            if (withCancel) {
                // Declining continues to startDeliveryApp as if no update existed.
                dialogBuilder.setNegativeButton(resources.getString(R.string.lang_no_thanks)) { _, _ ->
                    startDeliveryApp()
                }
            }

            val updateDialog: AlertDialog = dialogBuilder.create()
            updateDialog.setCancelable(false)            //dont close on back key press - outside touch
            updateDialog.show()
        } catch (ex: Exception) {
            println("SplashScreen: showUpdateAlert : ${ex.message}")
        }
    }

    fun openPlayStore() {
        try {
            // The market URI is built from this app's own package name; if no app can handle it,
            // startActivity throws ActivityNotFoundException, which is caught and printed.
            val updateIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + this.packageName)
            )
            startActivity(updateIntent)
        } catch (ex: Exception) {
            println("SplashScreen: openPlayStore : ${ex.message}")
        }
    }

}
