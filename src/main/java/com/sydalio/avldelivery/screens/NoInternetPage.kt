package com.sydalio.avldelivery.screens

import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedUtilityFunctions

/**
 * Shown when a screen finds no network. Refresh goes on through SharedUtilityFunctions.startScreens
 * once the network is back; without it the page stays.
 */
class NoInternetPage : AppCompatActivity() {

    lateinit var llRefresh: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_no_internet_page)
            initControls()
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun initControls() {
        try {
            llRefresh = findViewById(R.id.llRefresh)
            llRefresh.setOnClickListener {
                refresh()
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    fun refresh() {
        try {
            // startScreens finishes this page and opens token entry; still offline, the page
            // stays and says so again.
            if (GeneralUtil.isNetworkAvailable(this)) {
                SharedUtilityFunctions.startScreens(this)
            } else {
                GeneralUtil.showAlertDialogOnNoInternet(this)
            }
        } catch (ex: Exception) {
            println("NoInternetPage: refresh : ${ex.message}")
        }
    }
}
