/*
 * Feeds three task-list tabs to a ViewPager2 and records the chosen tab in shared state.
 * createFragment makes a new TaskListFragment for each of positions 0 to 2, and nothing passed to
 * the fragment tells the tabs apart. refreshData writes the matching status constant to
 * SharedValues.optSelected and raises SharedValues.tabChange.
 */
package com.sydalio.avldelivery.modeladapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sydalio.avldelivery.screens.TaskListFragment
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.utils.ConstantValues

class TaskListPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * Positions outside 0 to 2 leave both shared values untouched.
     */
    fun refreshData(position: Int) {
        when (position) {
            0 -> {
                SharedValues.optSelected = ConstantValues.NEW
                SharedValues.tabChange = true
            }
            1 -> {
                SharedValues.optSelected = ConstantValues.INPROGRESS
                SharedValues.tabChange = true
            }
            2 -> {
                SharedValues.optSelected = ConstantValues.COMPLETED
                SharedValues.tabChange = true
            }
        }
    }

    /**
     * The count is fixed at three pages, matching the three positions that refreshData and
     * createFragment handle.
     */
    override fun getItemCount(): Int {
        return 3
    }

    override fun createFragment(position: Int): Fragment {
        // Return a NEW fragment instance in createFragment(int)
        val fragment: Fragment

        // Any position past those three pages is rejected with an IllegalArgumentException.
        when (position) {
            0 -> {
                fragment = TaskListFragment() // New
            }

            1 -> {
                fragment = TaskListFragment() // Pending
            }

            2 -> {
                fragment = TaskListFragment() // Completed
            }
            else -> throw IllegalArgumentException("Invalid option: $position")
        }

        return fragment
    }
}
