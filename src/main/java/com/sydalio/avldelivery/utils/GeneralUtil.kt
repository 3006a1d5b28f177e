/*
 * Gathers the app's shared helpers as companion functions on GeneralUtil: a connectivity check,
 * several blocking alert dialogs, a progress dialog builder, epoch time conversions and a
 * location-mode read. The dialogs are built with setCancelable(false), so only their button closes
 * them. Some button handlers also move to another screen: they cast the context to Activity and
 * finish it, so callers must pass an Activity. The date helpers reformat through formatters held
 * in SharedValues and change their time zone, so that zone setting stays on those shared objects
 * for later callers.
 */
package com.sydalio.avldelivery.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.screens.LoginDeliveryToken
import com.sydalio.avldelivery.screens.NoInternetPage
import java.util.Calendar
import java.util.TimeZone

class GeneralUtil {

    companion object{

        /**
         * Returns false for a null context. Otherwise it reports whether the active network can be
         * used, by a method that depends on the API level.
         */
        fun isNetworkAvailable(context: Context?):Boolean{
            if (context == null) return false

            var result = false
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 23 it reads the capabilities of the active network. A null result, meaning
            // no active network, leaves the answer false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (networkCapabilities != null) {

                    // Only cellular, Wi-Fi and Ethernet transports count. An active network with
                    // any other transport gives false.
                    when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            result = true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                            result = true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                            result = true
                        }
                    }
                }
            } else {
                // Below API 23 it uses the older NetworkInfo connected flag instead.
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    result = true
                }
            }
            return result
        }

        /**
         * Shows a message with one button that only closes the dialog. Returns true once it is
         * shown, or false with nothing shown when the context is null.
         */
        fun showAlertDialogOnError(context: Context?, title: String, msg: String, buttonText: String):Boolean {
            if (context == null) return false

            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(msg)

            builder.setPositiveButton(buttonText) {dialog: DialogInterface, _: Int ->
                dialog.cancel() }

            val dialog: AlertDialog = builder.create()
            // Back presses and taps outside are ignored, so the button is the only way out.
            dialog.setCancelable(false)
            dialog.show()
            return true
        }

        /**
         * Same one-button notice as showAlertDialogOnError, but its title, message and button text
         * come from string resources.
         */
        fun showAlertDialogOnNoInternet(context: Context):Boolean {
            val ButtonTitle = context.getString(R.string.lang_ok)
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(context.getString(R.string.lang_nointernetconectn))
            builder.setPositiveButton(ButtonTitle) {dialog: DialogInterface, _: Int ->
                dialog.cancel()
            }
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()
            return true
        }

        /**
         * Like showAlertDialogOnNoInternet, except the button also leaves the current screen for
         * NoInternetPage.
         */
        fun showAlertDialogOnNoInternetRestart(context: Context):Boolean {
            val ButtonTitle = context.getString(R.string.lang_ok)
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
            builder.setMessage(context.getString(R.string.lang_nointernetconectn))
            builder.setPositiveButton(ButtonTitle) {dialog: DialogInterface, _: Int ->
                dialog.cancel()
                // Starts the new screen before finishing this one, then sets the slide animation
                // for the switch. The cast requires the context to be an Activity.
                context.startActivity(Intent(context, NoInternetPage::class.java))
                (context as Activity).finish()
                context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()
            return true
        }

        /**
         * Shows an error picked by code, and its button clears the stored session and returns to
         * LoginDeliveryToken.
         */
        fun showAlertDialogShowJoin(context: Context?, title: String, errorcode: String, buttonText: String): Boolean {

            if (context == null) return false
            var Errormsg =""
            // Six codes have their own messages. Any other value, including an empty string, falls
            // back to err_try_again. For example "1002" shows err_1002 and "9999" shows
            // err_try_again.
            when(errorcode) {
                "0001" -> {Errormsg = context.getString(R.string.err_0001)}
                "0002" -> {Errormsg = context.getString(R.string.err_0002)}
                "0003" -> {Errormsg = context.getString(R.string.err_0003)}
                "0004" -> {Errormsg = context.getString(R.string.err_0004)}
                "1001" -> {Errormsg = context.getString(R.string.err_1001)}
                "1002" -> {Errormsg = context.getString(R.string.err_1002)}
                else -> {
                    Errormsg = context.getString(R.string.err_try_again)
                }
            }

            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(Errormsg)
            builder.setPositiveButton(buttonText) { dialog: DialogInterface, _: Int ->
                dialog.cancel()
                // The SharedValues data is cleared before the login screen starts, so that screen
                // opens with nothing kept from the session.
                SharedValues.clearData(context)
                context.startActivity(Intent(context, LoginDeliveryToken::class.java))
                (context as Activity).finish()

                context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()
            return true
        }

        /**
         * Builds a non-cancelable dialog holding a spinning ProgressBar and, when the message is
         * not blank, a label after it. It returns the dialog without showing it, so the caller
         * must call show() and later dismiss().
         */
        fun setProgressDialog(context: Context, message: String): androidx.appcompat.app.AlertDialog {
            // The padding is given in raw pixels, not dp. The spinner reuses it as a right gap
            // before the text.
            val llPadding = 30
            val ll = LinearLayout(context)
            ll.orientation = LinearLayout.HORIZONTAL
            ll.setPadding(llPadding, llPadding, llPadding, llPadding)
            ll.gravity = Gravity.CENTER
            var llParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // The first params object is shared by the row and the spinner. A blank message
            // centers it fully, and a message centers it only horizontally.
            if(!message.isBlank()) {
                llParam.gravity = Gravity.CENTER_HORIZONTAL
            } else {
                llParam.gravity = Gravity.CENTER
            }

            ll.layoutParams = llParam

            val progressBar = ProgressBar(context)
            progressBar.isIndeterminate = true
            progressBar.setPadding(0, 0, llPadding, 0)
            progressBar.layoutParams = llParam

            // The label gets a fresh params object so that setting its gravity does not change the
            // params the spinner already holds.
            llParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            llParam.gravity = Gravity.CENTER

            ll.addView(progressBar)
            if(!message.isBlank()) {
                val tvText = TextView(context)
                tvText.text = message
                tvText.setTextColor(android.graphics.Color.parseColor("#000000"))
                tvText.textSize = 15f
                tvText.layoutParams = llParam
                ll.addView(tvText)
            }
            val builder = androidx.appcompat.app.AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setView(ll)

            val dialog = builder.create()
            val window = dialog.window
            // Copies the window's current attributes and overrides only the size, so the dialog
            // wraps its content and does not stretch to the default width.
            if (window != null) {
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(dialog.window?.attributes)
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                dialog.window?.attributes = layoutParams
            }
            return dialog
        }

        /**
         * Returns whole seconds since the Unix epoch. Integer division drops the milliseconds, so
         * 1700000000999 ms becomes 1700000000.
         */
        fun toEpochTime(): Long {
            val calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            return calendarUTC.timeInMillis/1000
        }


        /**
         * Reads the system location mode setting.
         */
        fun getLocationMode(context: Context?): Int {
            var locationMode : Int = 0
            try {
                locationMode  = Settings.Secure.getInt(context?.contentResolver,
                    Settings.Secure.LOCATION_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                System.out.println(e.message)
                locationMode = 0
            }

            return locationMode
        }

        /**
         * Formats an epoch time given in milliseconds, because it is assigned to timeInMillis. A
         * seconds value from toEpochTime must be multiplied by 1000 first.
         */
        @SuppressLint("SimpleDateFormat")
        fun fromEpochTimeFormattedGMT(timeEpoch: Long): String {
            val date = Calendar.getInstance()
            date[1970, 1, 1, 0, 0] = 0
            date.timeInMillis = timeEpoch
            // The shared formatter is switched to UTC and stays that way for its other users. The
            // text is upper-cased after formatting.
            SharedValues.dateTimeFomat.timeZone = TimeZone.getTimeZone("UTC")
            return SharedValues.dateTimeFomat.format(date.time).uppercase()
        }

        /**
         * Formats the millisecond time through SharedValues.dateFomat_Slash.
         */
        fun fromEpochTime_Date(timeEpoch: Long): String {
            val date = Calendar.getInstance()
            date[1970, 1, 1, 0, 0] = 0
            date.timeInMillis = timeEpoch
            SharedValues.dateTimeFomat.timeZone = TimeZone.getTimeZone("UTC")
            return SharedValues.dateFomat_Slash.format(date.time)
        }

        /**
         * The button closes the dialog and then finishes the calling screen, so the context must
         * be an Activity. Returns false when the context is null.
         */
        fun showAlertDialog(context: Context?, title: String, msg: String, buttonText: String):Boolean {
            if (context == null) return false

            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setPositiveButton(buttonText) {dialog: DialogInterface, _: Int ->
                dialog.cancel()
                (context as Activity).finish()
            }
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()
            return true
        }

    }
}
