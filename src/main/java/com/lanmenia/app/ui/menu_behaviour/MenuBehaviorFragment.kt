/*
 * Hosts a two-page ViewPager with sliding tabs and a toolbar that is set up differently for each
 * supported host activity. onViewCreated turns on the options menu, then sets up the toolbar, then
 * the tabs. Each page change stores the position, shows the search action only on the first page,
 * and sends an analytics event using that page's FragmentInfo key. Search reads its parameters
 * from a BehaviorData object that the owner must pass to setBehaviorDataInterface; until it does,
 * tapping search does nothing.
 */
package com.lanmenia.app.ui.menu_behaviour

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lanmenia.app.adapter.TabsPagerAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.behavior_search.BehaviorSearchActivity
import com.lanmenia.app.ui.behavior_search.model.BehaviorSearchParams
import com.lanmenia.app.ui.car_detail.domain.model.FragmentInfo
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.BehaviorFragment
import com.lanmenia.app.ui.menu_behaviour.fragments.map.BehaviorMapFragment
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.utils.ViewAnimationUtils
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_menu_behavior.*

class MenuBehaviorFragment : Fragment() {
    // Last selected page index, reused by onPrepareOptionsMenu so a rebuilt menu still shows
    // search only on the current first page.
    private var viewpagerPosition: Int = 0
    private var behaviorsDataInterface: BehaviorData? = null
    // Filled by createFragments; onPageSelected looks up analytics keys by position here, so its
    // order must match the adapter's pages.
    private val fragments = mutableListOf<FragmentInfo>()

    // Lazy, so createFragments runs once, when initTabs first reads it after the view exists;
    // childFragmentManager ties the pages to this fragment's lifecycle.
    private val tabsAdapter: TabsPagerAdapter by lazy {
        TabsPagerAdapter(childFragmentManager, createFragments())
    }

    // Appends to the shared fragments list and returns that same list, so the adapter and the page
    // listener index one list: summary at 0, map at 1.
    private fun createFragments(): MutableList<FragmentInfo> {

        val summaryFragmentTitle = getString(R.string.behavior_behaviors_title)
        val summaryFragment = BehaviorFragment.newInstance()
        fragments.add(
            FragmentInfo(
                summaryFragmentTitle,
                summaryFragment,
                "Summary"
            )
        )

        val mapFragmentTitle = getString(R.string.behavior_map_title)
        val mapFragment = BehaviorMapFragment.newInstance()
        fragments.add(
            FragmentInfo(
                mapFragmentTitle,
                mapFragment,
                "Map"
            )
        )

        return fragments
    }

    private fun initTabs() {

        viewpager.adapter = tabsAdapter
        sliding_tabs.setupWithViewPager(viewpager)

        // With only two pages, a limit of 2 keeps both pages alive while the user switches tabs.
        viewpager.offscreenPageLimit = 2

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                viewpagerPosition = position

                toggleSearchButton(position)

                // Guards the list lookup so a position outside the list sends no event.
                if (position < fragments.size) {
                    val fragmentInfo = fragments[position]
                    context?.let {
                        (it.applicationContext as App).trackEvent("DrivingBehavior", fragmentInfo.analyticsKey)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
    }

    private fun initToolbar() {
        // The activity property cannot be smart-cast, so each branch casts again; only
        // MenuHolderActivity gets a back arrow in place of the title.
        when (activity) {
            is MenuFragmentActivity -> {
                activity?.let {
                    (it as MenuFragmentActivity).setSupportActionBar(toolbar)
                }
            }
            is MenuHolderActivity -> {
                activity?.let {
                    (it as MenuHolderActivity).apply {

                        setSupportActionBar(this@MenuBehaviorFragment.toolbar)
                        supportActionBar?.setDisplayShowTitleEnabled(false)
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        context?.let { ctx ->
                            supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(ctx, R.drawable.ic_action_back_white_png))
                        }

                    }
                }
            }
        }
        // Elevation exists only from API 21, the first level above KITKAT_WATCH; this removes the
        // toolbar shadow.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            toolbar.elevation = 0f
        }
    }

    private fun toggleSearchButton(position: Int) {
        val searchVisible = position == 0
        // findItem returns null before the menu is inflated, so visibility is set only when the
        // item exists.
        val menuSearch = toolbar.menu.findItem(R.id.action_search)
        menuSearch?.let {
            it.isVisible = searchVisible
        }
    }

    // Starts search only when the interface, its search params and their response are all
    // non-null; any null skips the call without a message. The toolbar's search action view is
    // passed along with the current text and filters.
    fun openSearchActivity() {
        activity?.let { activity ->
            behaviorsDataInterface ?: return

            val searchParams = behaviorsDataInterface?.getSearchData()
            if (searchParams != null) {
                searchParams.response?.let {
                    BehaviorSearchActivity.start(
                        activity,
                        it,
                        toolbar.findViewById(R.id.action_search),
                        searchParams.searchText,
                        searchParams.filters
                    )
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.messages_search, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_menu_behavior, container, false)

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_search -> {
                openSearchActivity()
                true
            }
            // Up navigation finishes the whole host activity rather than popping a fragment.
            android.R.id.home -> {
                activity?.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        toggleSearchButton(viewpagerPosition)
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            (it.applicationContext as App).trackEvent("DrivingBehavior", "open")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must opt in before its menu callbacks run, and initToolbar makes the
        // toolbar the action bar that receives the inflated search menu.
        setHasOptionsMenu(true)
        initToolbar()
        initTabs()
    }

    //region toolbar

    fun toggleToolbar(show: Boolean) {
        // Hiding uses View.GONE, so the top bar stops taking layout space.
        if (show) {
            ViewAnimationUtils.showView(llTop, 0, null)
        } else {
            ViewAnimationUtils.hideView(llTop, View.GONE, null)
        }
    }

    //endregion

    fun setBehaviorDataInterface(behaviorsData: MenuBehaviorFragment.BehaviorData?) {
        this.behaviorsDataInterface = behaviorsData
    }

    // The owner implements this to supply search input; returning null makes the search action do
    // nothing.
    interface BehaviorData {
        fun getSearchData(): BehaviorSearchParams?
    }

    companion object {
        /**
         * Takes no arguments; the pages and the search data are set up after creation.
         */
        fun newInstance(): Fragment {
            return MenuBehaviorFragment()
        }
    }

}
