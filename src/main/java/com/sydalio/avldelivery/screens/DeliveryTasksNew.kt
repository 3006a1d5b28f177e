/*
 * Shows the driver's delivery tasks in three tabs (new, in progress, completed), backed by a
 * ViewPager2 and TaskListPagerAdapter. It needs a non-empty SharedValues.pvtToken; otherwise it
 * hands off to SplashScreen. Swiping or picking a tab refreshes that page's data through the
 * adapter. Selecting a tab also records its index in the shared position and sets
 * SharedValues.optSelected to the matching status.
 */
package com.sydalio.avldelivery.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.modeladapter.TaskListPagerAdapter
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.utils.ConstantValues

class DeliveryTasksNew : AppCompatActivity() {


    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager2

    lateinit var txtVehicle : TextView

    /**
     * Created when the activity is constructed, but attached to the pager only once the token
     * check passes.
     */
    val adapter = TaskListPagerAdapter(supportFragmentManager, lifecycle)

    companion object {
        // Lives in the companion, so the last selected tab index is shared by all instances and
        // outlives the activity.
        var position = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_tasks_new)

        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)
        txtVehicle = findViewById(R.id.txtVehicle)

        // Without a token, goes to the splash screen and skips the rest of onCreate, since the
        // pager gets no adapter to attach the tabs to.
        if ( SharedValues.pvtToken != "" ){
            initValues()
            fillTaskList()
        } else {
            // Replaces this activity's own intent with the one that opens the splash screen.
            intent = Intent(this@DeliveryTasksNew, SplashScreen::class.java)
            intent.putExtra("ORIGIN", "")
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            return
        }

        // Labels positions 0–2; any other position gets no text.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            when (position) {
                0 -> tab.text = getString(R.string.lang_new)
                1 -> tab.text = getString(R.string.lang_in_prgss)
                2 -> tab.text = getString(R.string.lang_comp)
            }
        }.attach()

        // INVISIBLE keeps the tab row's space in the layout, and the row stays in sync with the
        // pager.
        tabLayout.visibility = View.INVISIBLE

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Called for swipes and tab clicks alike, so both paths refresh the page shown.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                adapter.refreshData(position)
            }
        })

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    position = tab.position
                    when (position) {
                        0 -> SharedValues.optSelected = ConstantValues.NEW
                        1 -> SharedValues.optSelected = ConstantValues.INPROGRESS
                        2 -> SharedValues.optSelected = ConstantValues.COMPLETED
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

    }

    fun initValues() {
        try {
            // If vehInfo or its fields are null, the string concatenation shows "null" in their
            // place rather than failing.
            txtVehicle.text = SharedValues.vehInfo?.vehicleName + "(" + SharedValues.vehInfo?.vehicleTypeName + ")"
        } catch (e: Exception) {}
    }

    fun fillTaskList() {
        try {
            viewPager.adapter = adapter
        } catch (e: Exception) {}
    }

}
