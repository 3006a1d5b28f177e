/*
 * Shows the delivery task list for the tab picked in the host activity's TabLayout, loading it
 * through the DeliveryService view model and relabelling the tabs with task counts. onCreateView
 * binds the views and registers three observers. onStart and onResume then ask for either the full
 * filtered list or only the counts, and onResume also starts a one-minute count refresh on a
 * main-thread handler that onPause removes. When counts arrive, the selected tab's stored count is
 * compared with the new one: if they match, the cached companion list is shown again; otherwise
 * the list is fetched. When a list arrives, the first non-empty group fills the ListView, is
 * cached, and its count is stored in its tab's tag.
 */
package com.sydalio.avldelivery.screens

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.tabs.TabLayout
import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.model.DeliveryTaskDashboard
import com.sydalio.avldelivery.model.DeliveryTaskMap
import com.sydalio.avldelivery.modeladapter.DeliveryTasksAdapter
import com.sydalio.avldelivery.utils.ConstantValues
import com.sydalio.avldelivery.utils.GeneralUtil
import com.sydalio.avldelivery.utils.SharedValues
import com.sydalio.avldelivery.viewmodel.DeliveryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope lets onResume call launch directly, and its block runs on
 * the main thread, where the handler and views are used.
 */
class TaskListFragment : Fragment(), CoroutineScope by MainScope() {
    lateinit var tabLayout: TabLayout
    /**
     * Scoped to this fragment by viewModels(), so all three LiveData observers below and every
     * request share one DeliveryService instance.
     */
    private val viewModel : DeliveryService by viewModels()
    lateinit var viewPager: ViewPager2
    lateinit var lstDeliveryTasks: ListView
    lateinit var llDeliveryTasks: LinearLayout
    lateinit var emptyDeliveryTasks: RelativeLayout
    /**
     * One flag per tab, but only the index DeliveryTasksNew.position is read and cleared here:
     * true makes onResume fetch the full list, false makes it fetch only counts.
     */
    val isFirstTimeSelected = arrayOf(true, true, true)
    /**
     * Set from the row id the adapter reports for the clicked row, then passed on as the task id.
     */
    var delTaskId: Long = 0
    lateinit var shimmer_view_container : ShimmerFrameLayout
    var isFresh: Boolean = false
    companion object {
        /**
         * Lists kept across fragment instances, one per group; each is written only when a list
         * answer carries that group non-empty, and is reused by the count observer when the count
         * has not changed.
         */
        var lstNew : MutableList<DeliveryTaskDashboard>?=null
        var lstPrgss : MutableList<DeliveryTaskDashboard>?=null
        var lstCompltd : MutableList<DeliveryTaskDashboard>?=null
    }
    /**
     * Both the periodic count runnable and retryTasks are posted to this main-looper handler, so
     * they run on the UI thread and onPause can remove them by reference.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Built anew on each onResume; it reposts itself, so this field must hold the current instance
     * for onPause to stop the loop.
     */
    var runnable: Runnable?=null
    // Asks for the list again a minute after an error answer; one such retry is pending at a time.
    val retryTasks = Runnable { viewModel.getMobileDeliveryTaskListFilter(SharedValues.optSelected) }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_task_list, container, false)
        // initControls must run before initObserve, because the observers use the lateinit tab and
        // list views it assigns.
        initControls(view)
        initObserve()
        return view
    }

    override fun onStart() {
        super.onStart()
        // SharedValues.isFirst stays true until a list answer brings a non-empty group, so only
        // that first load resets the stored selection and shows the shimmer here; later visits are
        // handled in onResume.
        if(SharedValues.isFirst) {
            showShimmer()
            SharedValues.optSelected = ""
            getDeliveryTasks(SharedValues.optSelected)
        }

    }

    fun initControls(view: View) {
        try {
            // The tabs and pager belong to the activity layout, not this fragment's view, so they
            // are looked up through requireActivity; tab 1 is preselected only until the first
            // list answer picks the real tab.
            tabLayout = requireActivity().findViewById(R.id.tab_layout)
            viewPager = requireActivity().findViewById(R.id.view_pager)
            if(SharedValues.isFirst) {
                tabLayout.getTabAt(1)?.select()
            }

            llDeliveryTasks = view.findViewById(R.id.llDeliveryTasks)
            lstDeliveryTasks =  view.findViewById(R.id.lstDeliveryTasks)
            emptyDeliveryTasks =  view.findViewById(R.id.emptyDeliveryTasks)
            shimmer_view_container = view.findViewById(R.id.shimmer_view_container)
            // The listener's id argument is the adapter's row id, taken as the task id to open.
            lstDeliveryTasks.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                delTaskId = id
                showDeliveryTaskDetail(delTaskId)
            }
        } catch (_: java.lang.Exception) {

        }
    }

    /**
     * Only the GPS provider is checked, so a device with only network location on counts as
     * disabled and is sent to EnableLocation.
     */
    fun isLocationEnabled(): Boolean {
        val locationManager: LocationManager =
            requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Opens the map screen, or EnableLocation when GPS is off, with the task id as a string extra
     * and the origin marker; the host activity is finished right after starting it, and the
     * transition override follows so the exit uses the custom animations.
     */
    fun showDeliveryTaskDetail(taskId: Long) {
        try {
            var detailIntent: Intent
            if(isLocationEnabled()) {
                detailIntent = Intent(activity, DeliveryTasksMap::class.java)
            } else {
                detailIntent = Intent(activity, EnableLocation::class.java)
            }
            detailIntent.putExtra("TASKID","${taskId}")
            detailIntent.putExtra("ORIGIN",ConstantValues.TASKDET)
            startActivity(detailIntent)
            requireActivity().finish()
            requireActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (_: java.lang.Exception) {

        }
    }
    /**
     * The list goes INVISIBLE rather than GONE, so it keeps its layout space while the shimmer
     * plays; dismissShimmer reverses these three steps.
     */
    fun showShimmer() {
        try {
            llDeliveryTasks.visibility = View.INVISIBLE
            shimmer_view_container.visibility = View.VISIBLE
            shimmer_view_container.startShimmerAnimation()
        } catch (_: java.lang.Exception) {

        }
    }
    /**
     * With no network, only a dialog is shown and no request is made, so a shimmer started before
     * this call keeps running until some later answer dismisses it.
     */
    fun getDeliveryTasks(filter: String) {
        try {
            if (GeneralUtil.isNetworkAvailable(requireContext())) {
                viewModel.getMobileDeliveryTaskListFilter(filter)
            } else {
                GeneralUtil.showAlertDialogOnNoInternet(requireContext())
            }
        } catch (_: java.lang.Exception) {

        }
    }
    fun initObserve() {
        try {
            // When the view model reports "Y", the user is warned, the shimmer returns, and the
            // list for the current selection is requested again at once; the network check in
            // getDeliveryTasks runs first.
            viewModel.isNetworkIssue.observe(viewLifecycleOwner, Observer {
                if (it != null) {
                    if (it == "Y") {
                        GeneralUtil.showAlertDialogOnError(
                            requireContext(),
                            getString(R.string.app_name),
                            getString(R.string.lang_slow_network_wt),
                            getString(R.string.lang_ok)
                        )
                        showShimmer()
                        getDeliveryTasks(SharedValues.optSelected)
                    }
                }
            })
            // Count answers come as a map; the result decides whether the cached list can be shown
            // again or the list must be fetched.
            viewModel.mapTaskCount.observe(viewLifecycleOwner, Observer { mp ->
                mp?.let {
                    // Values are read with toString, so a missing key yields the text "null"
                    // rather than an exception here.
                    val sts = mp["status"].toString()
                    if(sts.equals("S")) {
                        // All three tabs are first drawn unselected; the branch below redraws only
                        // the selected tab in the app colour, and the completed tab never shows a
                        // number.
                        tabLayout.getTabAt(0)?.setText(setTabTextColor(getString(R.string.lang_new),mp["tasksNewCnt"].toString()))
                        tabLayout.getTabAt(1)?.setText(setTabTextColor(getString(R.string.lang_in_prgss),mp["tasksProgressCnt"].toString()))
                        tabLayout.getTabAt(2)?.setText(setTabTextColor(getString(R.string.lang_comp),""))
                        if(SharedValues.optSelected==ConstantValues.NEW) {
                            tabLayout.getTabAt(0)?.setText(setTabTextColorSelected(getString(R.string.lang_new),mp["tasksNewCnt"].toString()))
                            var isFresh = false
                            // The tag holds the count stored by the last list answer; for example,
                            // tag 5 and tasksNewCnt 5 reshow lstNew with no request, tasksNewCnt 6
                            // fetches the list, and a tab with no tag yet always fetches.
                            if (tabLayout.getTabAt(0)?.tag != null) {
                                val newCnt = mp["tasksNewCnt"]
                                newCnt?.let { cnt ->
                                    isFresh = tabLayout.getTabAt(0)?.tag.toString().toInt() == cnt.toInt()
                                }
                                if (!isFresh)
                                    getDeliveryTasks(SharedValues.optSelected)
                                else
                                    lstNew?.let { fillDeliveryTasks(it) }
                            } else {
                                getDeliveryTasks(SharedValues.optSelected)
                            }
                        } else if(SharedValues.optSelected==ConstantValues.INPROGRESS) {
                            tabLayout.getTabAt(1)?.setText(setTabTextColorSelected(getString(R.string.lang_in_prgss),mp["tasksProgressCnt"].toString()))
                            var isFresh = false
                            if (tabLayout.getTabAt(1)?.tag != null) {
                                val prgssCnt = mp["tasksProgressCnt"]
                                prgssCnt?.let { cnt ->
                                    isFresh = tabLayout.getTabAt(1)?.tag.toString().toInt() == cnt.toString().toInt()
                                }
                                if (!isFresh)
                                    getDeliveryTasks(SharedValues.optSelected)
                                else
                                    lstPrgss?.let { fillDeliveryTasks(it) }
                            } else {
                                getDeliveryTasks(SharedValues.optSelected)
                            }
                        } else if(SharedValues.optSelected==ConstantValues.COMPLETED) {
                            tabLayout.getTabAt(2)?.setText(setTabTextColorSelected(getString(R.string.lang_comp),""))
                            var isFresh = false
                            // The completed tab compares against tasksCompletedCnt even though its
                            // label shows no number.
                            if (tabLayout.getTabAt(2)?.tag != null) {
                                val compltdCnt = mp["tasksCompletedCnt"]
                                compltdCnt?.let { cnt ->
                                    isFresh = tabLayout.getTabAt(2)?.tag.toString().toInt() == cnt.toString().toInt()
                                }
                                if (!isFresh)
                                    getDeliveryTasks(SharedValues.optSelected)
                                else
                                    lstCompltd?.let { fillDeliveryTasks(it) }
                            } else {
                                getDeliveryTasks(SharedValues.optSelected)
                            }
                        }
                    } else if(sts.equals("E")) {
                        // The listed codes show the join dialog and stop; any other code shows the
                        // wait dialog and then asks for the list immediately, unlike the list
                        // observer, which waits a minute.
                        val errcd = mp["errorcode"].toString()
                        when(errcd) {
                            "0001", "0002", "0004", "1002" -> {
                                GeneralUtil.showAlertDialogShowJoin(
                                    requireContext(),
                                    getString(R.string.app_name),
                                    errcd,
                                    getString(R.string.lang_ok)
                                )
                                // Returning from the observer here skips the generic error dialog
                                // and the new request below.
                                return@Observer
                            }
                        }
                        GeneralUtil.showAlertDialogOnError(
                            requireContext(),
                            getString(R.string.app_name),
                            getString(R.string.err_wait),
                            getString(R.string.lang_ok)
                        )
                        // A failed count answer is followed by a full list request for the current
                        // selection, not another count request.
                        viewModel.getMobileDeliveryTaskListFilter(SharedValues.optSelected)
                    }
                }
            })
            // List answers fill the ListView, cache the shown group, and set the tab tags that the
            // count observer later compares against.
            viewModel.mapDelTasks.observe(viewLifecycleOwner, Observer { mp ->
                mp?.let {
                    if (mp.status == "S") {

                        // Clearing this flag makes every later onResume ask only for counts and
                        // leave the list decision to the count observer.
                        isFirstTimeSelected[DeliveryTasksNew.position] = false

                        tabLayout.getTabAt(0)?.setText(setTabTextColor(getString(R.string.lang_new),"${mp.tasksNewCnt}"))
                        tabLayout.getTabAt(1)?.setText(setTabTextColor(getString(R.string.lang_in_prgss),"${mp.tasksProgressCnt}"))
                        tabLayout.getTabAt(2)?.setText(setTabTextColor(getString(R.string.lang_comp),""))
                        tabLayout.visibility = View.VISIBLE
                        // Groups are tried in the order new, in progress, completed; only the
                        // first non-empty one is shown and cached, and only its tab gets a fresh
                        // tag count.
                        if(mp.tasksNew!=null && mp.tasksNew!!.isNotEmpty()) {
                            fillDeliveryTasks(mp.tasksNew!!)
                            lstNew = mp.tasksNew
                            if (SharedValues.isFirst) {
                                tabLayout.getTabAt(0)?.select()
                                tabLayout.getTabAt(0)?.setText(setTabTextColorSelected(getString(R.string.lang_new),"${mp.tasksNewCnt}"))
                                // Clearing isFirst here stops onStart and initControls from
                                // resetting the selection on later visits, and fixes optSelected
                                // to the group just shown.
                                SharedValues.isFirst = false
                                SharedValues.optSelected = ConstantValues.NEW
                            }
                            tabLayout.getTabAt(0)?.tag = mp.tasksNewCnt
                        } else if(mp.tasksProgress!=null && mp.tasksProgress!!.isNotEmpty()) {
                            fillDeliveryTasks(mp.tasksProgress!!)
                            lstPrgss = mp.tasksProgress
                            if (SharedValues.isFirst) {
                                tabLayout.getTabAt(1)?.select()
                                tabLayout.getTabAt(1)?.setText(setTabTextColorSelected(getString(R.string.lang_in_prgss),"${mp.tasksProgressCnt}"))
                                SharedValues.isFirst = false
                                SharedValues.optSelected = ConstantValues.INPROGRESS
                            }
                            tabLayout.getTabAt(1)?.tag = mp.tasksProgressCnt
                        } else if(mp.tasksCompleted!=null && mp.tasksCompleted!!.isNotEmpty()) {
                            fillDeliveryTasks(mp.tasksCompleted!!)
                            lstCompltd = mp.tasksCompleted
                            if (SharedValues.isFirst) {
                                tabLayout.getTabAt(2)?.select()
                                tabLayout.getTabAt(2)?.setText(setTabTextColorSelected(getString(R.string.lang_comp),""))
                                SharedValues.isFirst = false
                                SharedValues.optSelected = ConstantValues.COMPLETED
                            }
                            tabLayout.getTabAt(2)?.tag = mp.tasksCompletedCnt
                        } else {
                            dismissShimmer()
                            lstDeliveryTasks.adapter = null
                            lstDeliveryTasks.emptyView = view?.findViewById<View>(R.id.emptyDeliveryTasks)
                        }
                        // The labels were reset to unselected above, so the tab matching
                        // optSelected is redrawn in the selected style.
                        if(!SharedValues.isFirst) {
                            if(SharedValues.optSelected==ConstantValues.NEW) {
                                tabLayout.getTabAt(0)?.setText(setTabTextColorSelected(getString(R.string.lang_new),"${mp.tasksNewCnt}"))
                            } else if(SharedValues.optSelected == ConstantValues.INPROGRESS) {
                                tabLayout.getTabAt(1)?.setText(setTabTextColorSelected(getString(R.string.lang_in_prgss),"${mp.tasksProgressCnt}"))
                            } else if(SharedValues.optSelected == ConstantValues.COMPLETED) {
                                tabLayout.getTabAt(2)?.setText(setTabTextColorSelected(getString(R.string.lang_comp),""))
                            }
                        }
                    } else if (mp.status == "E") {
                        // Same split as in the count observer: the listed codes show the join
                        // dialog and stop; other codes fall through to the delayed retry.
                        when(mp.errorcode) {
                            "0001", "0002", "0004", "1002" -> {
                                GeneralUtil.showAlertDialogShowJoin(
                                    requireContext(),
                                    getString(R.string.app_name),
                                    mp.errorcode,
                                    getString(R.string.lang_ok)
                                )
                                return@Observer
                            }
                        }
                        GeneralUtil.showAlertDialogOnError(
                            requireContext(),
                            getString(R.string.app_name),
                            getString(R.string.err_wait),
                            getString(R.string.lang_ok)
                        )
                        // The pending retry is removed before a new one is posted, so repeated
                        // errors only push the retry a minute later.
                        handler.removeCallbacks(retryTasks)
                        handler.postDelayed(retryTasks, ConstantValues.ONE_MINUTES)
                    } else {
                        GeneralUtil.showAlertDialogOnError(
                            requireContext(),
                            getString(R.string.app_name),
                            getString(R.string.err_wait),
                            getString(R.string.lang_ok)
                        )
                        handler.removeCallbacks(retryTasks)
                        handler.postDelayed(retryTasks, ConstantValues.ONE_MINUTES)
                    }
                }
            })
        } catch (_: java.lang.Exception) {

        }
    }
    /**
     * Builds "label count", for example "New" and "3" giving "New 3", with both parts in the
     * unselected colour and the count in bold; an empty count leaves only the label and a trailing
     * space.
     */
    fun setTabTextColor(strTxt: String, strVal: String) : SpannableStringBuilder {
        val sTxt: ForegroundColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTxtNonSelected
            )
        )

        val sNum: ForegroundColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTxtNonSelected
            )
        )

        val foSelectedText = SpannableString(strTxt)
        foSelectedText.setSpan(
            sTxt, 0, strTxt.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val foSelectedNum = SpannableString(strVal)
        foSelectedNum.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            0, foSelectedNum.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        foSelectedNum.setSpan(
            sNum, 0, foSelectedNum.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val text = SpannableStringBuilder()
        text.append(foSelectedText)
        text.append(" ")
        text.append(foSelectedNum)
        return text

    }

    /**
     * Same layout as setTabTextColor, but both parts use colorApp to mark the selected tab.
     */
    fun setTabTextColorSelected(strTxt: String, strVal: String) : SpannableStringBuilder {
        val sTxt: ForegroundColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorApp
            )
        )

        val sNum: ForegroundColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorApp
            )
        )

        val foSelectedText = SpannableString(strTxt)
        foSelectedText.setSpan(
            sTxt, 0, strTxt.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val foSelectedNum = SpannableString(strVal)
        foSelectedNum.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            0, foSelectedNum.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        foSelectedNum.setSpan(
            sNum, 0, foSelectedNum.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val text = SpannableStringBuilder()
        text.append(foSelectedText)
        text.append(" ")
        text.append(foSelectedNum)
        return text

    }

    /**
     * A new adapter is built on each call instead of updating the old one; view can be null once
     * the fragment's view is gone, leaving no empty view set.
     */
    fun fillDeliveryTasks(listDelTasks: MutableList<DeliveryTaskDashboard>) {
        try {
            val adapter = DeliveryTasksAdapter(requireContext(), listDelTasks)
            lstDeliveryTasks.adapter = adapter
            adapter.notifyDataSetChanged()

            // The empty view is attached so that an empty list shows the placeholder instead of a
            // blank area.
            lstDeliveryTasks.emptyView = view?.findViewById<View>(R.id.emptyDeliveryTasks)
            dismissShimmer()
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Runs after every fill and for the all-empty answer, so the shimmer shown by showShimmer
     * always ends with the list visible again.
     */
    fun dismissShimmer() {
        try {
            llDeliveryTasks.visibility = View.VISIBLE
            shimmer_view_container.stopShimmerAnimation()
            shimmer_view_container.visibility = View.GONE
        } catch (_: java.lang.Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
        // All loading and the timer are skipped while pvtToken is empty.
        if(SharedValues.pvtToken!="") {
            viewPager.currentItem = DeliveryTasksNew.position
            // The first visit fetches the whole list; later visits fetch only counts, and the
            // count observer then reuses the cached list or fetches it again.
            if(isFirstTimeSelected[DeliveryTasksNew.position]) {
                showShimmer()
                getDeliveryTasks(SharedValues.optSelected)
            } else {
                // The shimmer shown after a tab change is dismissed by the next fill or by the
                // all-empty branch.
                if(SharedValues.tabChange) {
                    showShimmer()
                    SharedValues.tabChange = false
                }
                viewModel.getMobileDeliveryTasksCount()
            }

            // Counts were already requested just above, so the first timed refresh comes one
            // minute after resume; the runnable posts itself again before each request, so the
            // loop continues until onPause removes it.
            launch {
                // Refresh the task counts every minute while resumed
                runnable = Runnable {
                    handler.postDelayed(runnable!!, ConstantValues.ONE_MINUTES)
                    viewModel.getMobileDeliveryTasksCount()
                }
                handler.postDelayed(runnable!!, ConstantValues.ONE_MINUTES)
            }
        }
    }

    /**
     * Each onResume builds a new runnable into the field, so removing it here before the next
     * resume leaves at most one refresh loop running.
     */
    override fun onPause() {
        if(runnable!=null) {
            handler.removeCallbacks(runnable!!)
        }
        // A pending list retry is dropped too; onResume asks for the list or the counts again.
        handler.removeCallbacks(retryTasks)
        super.onPause()
    }
}
