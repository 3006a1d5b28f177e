/*
 * Logs a delivery vehicle in from a typed token in two server steps driven by the DeliveryService
 * view model. The Join button validates the input and asks the view model to verify the token, and
 * the mapToken observer receives that answer. On success it saves the returned tracker id, sends
 * the stored push key, drops the GPS table and starts deliveryAppLogin. That second answer arrives
 * in the mapTokenDet observer, which writes the vehicle details to SharedValues and preferences
 * and then opens the next screen. The two steps share state only through SharedValues and
 * SharedPreferences, so the first step must finish before the second is started.
 */
package com.sydalio.avldelivery.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.dao.GPSLocationDao
import com.sydalio.avldelivery.model.DeliveryAppInfo
import com.sydalio.avldelivery.services.APIService
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/**
 * The coroutine scope is delegated to MainScope, so coroutines launched here, such as the push key
 * update, start on the main dispatcher.
 */
class LoginDeliveryToken : AppCompatActivity(),
    CoroutineScope by MainScope() {
    lateinit var edtTokenNo: EditText
    lateinit var txtValidateToken: TextView
    lateinit var pbSpinner: ProgressBar
    lateinit var btnLogin: Button
    /**
     * The view model is bound to this activity, and its three LiveData fields drive every result
     * this screen reacts to.
     */
    private val viewModel: DeliveryService by viewModels()
    var vehInfo: DeliveryAppInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_delivery_token)
        // Keeps the display awake while the screen is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            // Must run before initObserve, because the observers touch the lateinit views, and
            // reading one before it is set would throw.
            initControls()
            SharedValues.clearData(this)
            initObserve()
        } catch (e: Exception) {
            // Any setup failure shows a generic toast rather than ending the activity.
            Toast.makeText(baseContext, "Exception", Toast.LENGTH_SHORT).show()
        }
    }

    fun initControls() {
        try {
            edtTokenNo = findViewById(R.id.edtTokenNo)
            txtValidateToken = findViewById(R.id.txtValidateToken)
            pbSpinner = findViewById(R.id.pbSpinner)
            btnLogin = findViewById(R.id.btnLogin)
            btnLogin.setOnClickListener {
                verifyDeliveryVehicleToken()
            }
            // The spinner stays hidden until a request is in flight; verifyDeliveryVehicleToken
            // shows it and the observers hide it again.
            pbSpinner.visibility = View.INVISIBLE
        } catch (e: Exception) {
            println("***************" + e.message)
        }
    }

    fun initObserve() {
        try {
            // Only the exact value "Y" counts as a network problem; the button label is restored
            // so the user can press Join again.
            viewModel.isNetworkIssue.observe(this) { status: String? ->
                if (status != null && status == "Y") {
                    GeneralUtil.showAlertDialogOnError(
                        this,
                        getString(R.string.app_name),
                        getString(R.string.lang_slow_network),
                        getString(R.string.lang_ok)
                    )

                    pbSpinner.visibility = View.INVISIBLE
                    btnLogin.text = resources.getString(R.string.lang_join)
                }
            }

            // Holds the result of the token check; its status is "S" for success, "E" for a coded
            // error, and any other value gets the generic retry text.
            viewModel.mapToken.observe(this) { map: Map<*, *>? ->
                if (map != null) {
                    val result = map["status"]
                    if (result.toString() == "S") {
                        val pvtPref = getSharedPreferences(
                            ConstantValues.PREF_PVTTOKEN, ConstantValues.PRIVATE_MODE
                        )
                        SharedValues.pvtToken = map["trackerid"].toString()
                        val pvtPrefEditor: SharedPreferences.Editor = pvtPref.edit()
                        // The file is cleared first so that it ends up holding only the new token,
                        // but the clear is applied only together with a non-empty token.
                        pvtPrefEditor.clear()
                        if (SharedValues.pvtToken.isNotEmpty()) {
                            pvtPrefEditor.putString("pvtToken", SharedValues.pvtToken)
                            pvtPrefEditor.apply()

                            val pref = getSharedPreferences(
                                ConstantValues.PREF_FCM, ConstantValues.PRIVATE_MODE
                            )
                            // Falls back to an empty key, which makes
                            // updateDeliveryPushNotificationKey skip the server call.
                            SharedValues.gPushKey =
                                pref.getString("fcmkey", "").toString()
                            updateDeliveryPushNotificationKey()
                            GPSLocationDao(this, null).dropTable()

                            // Starts the second step; its answer arrives in the mapTokenDet
                            // observer below.
                            viewModel.deliveryAppLogin()
                        }

                    } else if (result.toString() == "E") {
                        val errCode = map["errorcode"].toString()
                        // Maps server codes to messages; for example "0002" shows err_ver_0002,
                        // and an unknown code such as "9999" shows err_try_again.
                        val error =
                            when (errCode) {
                                "0001" -> getString(R.string.err_0001)
                                "0002" -> getString(R.string.err_ver_0002)
                                "0003" -> getString(R.string.err_0003)
                                "0004" -> getString(R.string.err_0004)
                                "1001" -> getString(R.string.err_1001)
                                "1002" -> getString(R.string.err_1002)
                                else -> getString(R.string.err_try_again)
                            }

                        txtValidateToken.text = error
                        edtTokenNo.setBackgroundResource(R.drawable.border_red)
                        edtTokenNo.isFocusableInTouchMode = true
                    } else {
                        txtValidateToken.text = resources.getString(R.string.err_try_again)
                        edtTokenNo.setBackgroundResource(R.drawable.border_red)
                        edtTokenNo.isFocusableInTouchMode = true
                    }
                    // Runs for every non-null result, success included, so the button label and
                    // spinner are always reset.
                    btnLogin.text = resources.getString(R.string.lang_join)
                    pbSpinner.visibility = View.INVISIBLE
                }
            }

            // Holds the result of deliveryAppLogin and decides whether this screen is left.
            viewModel.mapTokenDet.observe(this) { map: Map<*, *>? ->
                if (map != null) {

                    val result = map["status"]
                    val pref = this.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                    val prefEditor = pref.edit()

                    if (result.toString() == "S") {
                        SharedValues.expired = map["expired"].toString()
                        SharedValues.plan = map["plan"].toString()
                        // The "vehicle" entry comes back as a generic map, so it is turned back
                        // into JSON and parsed again to get a typed DeliveryAppInfo.
                        SharedValues.vehInfo = Gson().fromJson(
                            Gson().toJson(
                                map["vehicle"],
                                Map::class.java
                            ), DeliveryAppInfo::class.java
                        )

                        val vehInfo = SharedValues.vehInfo

                        // Marks the token as verified with userinfo "1"; the error branch below
                        // writes "N" and "-1" instead.
                        prefEditor.putString("trackid_verified", "Y")
                        prefEditor.putString("trackerId", vehInfo?.vehicleId)
                        prefEditor.putString("userinfo", "1")
                        prefEditor.putString("accorg", vehInfo?.accountOrg)
                        prefEditor.putString("accusr", vehInfo?.accountUser)
                        prefEditor.apply()

                        // Navigation happens only when the vehicle parsed to a non-null object. An
                        // expired value of "Y" opens DeliveryTasksNew, and any other value opens
                        // Launcher. Calling finish first removes this screen from the back stack.
                        if (SharedValues.vehInfo != null) {
                            if (SharedValues.expired == "Y") {
                                intent = Intent(this, DeliveryTasksNew::class.java)
                                finish()
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.left_to_right,
                                    R.anim.right_to_left
                                )
                            } else {
                                intent = Intent(this, Launcher::class.java)
                                finish()
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.left_to_right,
                                    R.anim.right_to_left
                                )
                            }
                        }

                    } else if (result.toString() == "E") {

                        prefEditor.putString("trackid_verified", "N")
                        prefEditor.putString("userinfo", "-1")
                        prefEditor.apply()

                        // Unlike the mapToken observer, this one does not reset the spinner or the
                        // button label.
                        val errCode = map["errorcode"].toString()

                        // Only these codes stop here with a join dialog. Any other error code
                        // shows the generic retry message while the network is up; Join tries
                        // again.
                        if (errCode == "0001" || errCode == "0002" || errCode == "0003" ||
                            errCode == "0004" || errCode == "1002") {
                            GeneralUtil.showAlertDialogShowJoin(
                                this,
                                getString(R.string.app_name),
                                errCode,
                                getString(R.string.lang_ok)
                            )
                        } else {

                            // With a network connection only the retry text is shown; without one,
                            // the restart dialog is shown.
                            if (GeneralUtil.isNetworkAvailable(this)) {
                                txtValidateToken.text = getString(R.string.err_try_again)
                            } else GeneralUtil.showAlertDialogOnNoInternetRestart(this)
                        }
                    }

                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs only when a push key was found; the call is fired in this activity's scope and its
     * result is not awaited.
     */
    fun updateDeliveryPushNotificationKey() {
        try {
            if (SharedValues.gPushKey != "") {
                async { APIService.updateDeliveryPushNotificationKey() }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Connectivity is checked both before and after validation, and each failure shows a different
     * dialog.
     */
    fun verifyDeliveryVehicleToken() {
        try {
            if (GeneralUtil.isNetworkAvailable(this)) {
                if (validateLogin()) {
                    // The label is blanked while the spinner is shown; the observers restore both
                    // once a result comes back.
                    btnLogin.text = ""
                    pbSpinner.visibility = View.VISIBLE
                    if (GeneralUtil.isNetworkAvailable(this)) {
                        // The token is trimmed before it is sent, but validateLogin checks the
                        // untrimmed text.
                        viewModel.verifyDeliveryVehicleToken(edtTokenNo.text.toString().trim())
                    } else GeneralUtil.showAlertDialogOnNoInternet(this)
                }
            } else GeneralUtil.showAlertDialogOnError(
                this,
                getString(R.string.app_name),
                getString(R.string.lang_nointernetconectn),
                getString(R.string.lang_ok)
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Rejects only empty text; it marks the field red, shows the prompt and vibrates for 200 ms
     * before returning false.
     */
    fun validateLogin(): Boolean {
        if (edtTokenNo.text == null || edtTokenNo.text!!.isEmpty()) {
            txtValidateToken.text = resources.getString(R.string.lang_pls_input_token)
            edtTokenNo.setBackgroundResource(R.drawable.border_red)
            edtTokenNo.isFocusableInTouchMode = true

            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // API 26 and later need a VibrationEffect; older versions use the duration-only
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            200,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator.vibrate(200)
                }
            }
            return false
        }
        return true
    }
}
