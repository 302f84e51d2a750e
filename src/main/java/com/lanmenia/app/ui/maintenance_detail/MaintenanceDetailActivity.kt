/*
 * Shows one car's maintenance details as four swipeable tabs: car, services, repairs and
 * documents. Each tab is a fragment built for the car id passed in the launch intent. start and
 * buildExtras pack the car id, toolbar title and starting tab into extras, which initViews reads
 * back to set up the toolbar, pager and tabs. initObservers then closes the screen whenever an
 * emitted Access has maintenance switched off. Each tab selection is sent as an analytics event
 * through the pager listener.
 */
package com.lanmenia.app.ui.maintenance_detail

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.view.MenuItem

import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.maintenance_detail.fragments.car.MDetailCarFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.documents.MDetailDocumentsFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.repairs.MDetailRepairsFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.service.MDetailServiceFragment
import com.lanmenia.app.utils.listeners.PageChangeListener
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_maintenance_detail.*

class MaintenanceDetailActivity : BaseActivity() {

    //region pageChangeListener

    private val pageChangeListener = object : PageChangeListener {

        override fun onPageSelected(position: Int) {
            // Fires on swipes and tab taps, and also when initViews moves the pager to a starting
            // tab other than the first.
            sendAnalytics(position)
        }
    }

    //endregion

    private fun sendAnalytics(pos: Int) {
        // Positions outside 0..3 send no event.
        when (pos) {
            PAGE_INDEX_CAR -> App.getInstance().trackEvent("MaintenanceDetail", "Car")
            PAGE_INDEX_SERVICE -> App.getInstance().trackEvent("MaintenanceDetail", "Services")
            PAGE_INDEX_REPAIR -> App.getInstance().trackEvent("MaintenanceDetail", "Repairs")
            PAGE_INDEX_DOCUMENTS -> App.getInstance().trackEvent("MaintenanceDetail", "Documents")
        }
    }

    //region initObservers

    private fun initObservers() {
        // The observer is bound to this activity's lifecycle; null Access values are skipped, so
        // the screen stays open.
        prefs().getAccessLiveData().observe(this, Observer<Access> { access ->
            access?.let {
                if (!access.maintenance) finish()
            }
        })
    }

    //endregion

    //region initViews

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            // The title is written into a custom toolbar view because the built-in action bar
            // title is hidden just below.
            tvToolbarTitle.text = intent.getStringExtra(KEY_TITLE)

            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(ContextCompat.getDrawable(this@MaintenanceDetailActivity, R.drawable.ic_action_back_white_png))

            elevation = 0f
        }

        val carId = intent.getStringExtra(KEY_CAR_ID)
        MaintenancePagerAdapter(this, supportFragmentManager, carId).apply {
            viewPager.adapter = this
            // A limit equal to the page count (4) keeps every tab's fragment alive once created,
            // so the observers and state inside tabs survive swiping.
            viewPager.offscreenPageLimit = count
            viewPager.addOnPageChangeListener(pageChangeListener)

            val pos = intent.getIntExtra(KEY_SECTION, 0)
            // Example: initialSection 2 moves the pager off page 0, so onPageSelected(2) sends
            // "Repairs"; a value of 4 or more is ignored, the pager stays on Car and no event is
            // sent.
            if (pos < count) viewPager.currentItem = pos
            // onPageSelected is not dispatched for the page that is already shown
            if (pos == PAGE_INDEX_CAR) sendAnalytics(PAGE_INDEX_CAR)
        }

        // Tab labels come from getPageTitle, so this must run after the adapter is attached.
        tabLayout.setupWithViewPager(viewPager)
    }

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_maintenance_detail)

        initViews()
        initObservers()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar back arrow closes the screen; the item is still passed on to the base
            // class.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private class MaintenancePagerAdapter(
            private val context: Context,
            fm: FragmentManager,
            carId: String
    ) : FragmentStatePagerAdapter(fm) {

        /**
         * Fragments are created once per adapter, all bound to the same car id, and getItem hands
         * them out by index.
         */
        private val fragments = listOf<Fragment>(
                MDetailCarFragment.newInstance(carId),
                MDetailServiceFragment.newInstance(carId),
                MDetailRepairsFragment.newInstance(carId),
                MDetailDocumentsFragment.newInstance(carId)
        )

        /**
         * The page constants equal the list indices, so the order of the fragments list must match
         * them.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                PAGE_INDEX_CAR,
                PAGE_INDEX_SERVICE,
                PAGE_INDEX_REPAIR,
                PAGE_INDEX_DOCUMENTS -> fragments[position]
                else -> throw IllegalArgumentException("illegal position: $position")
            }
        }

        /**
         * Must stay equal to the fragment list size and the number of page constants.
         */
        override fun getCount() = 4

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                PAGE_INDEX_CAR -> context.getString(R.string.maintenance_detail_car_title)
                PAGE_INDEX_SERVICE -> context.getString(R.string.maintenance_detail_services_title)
                PAGE_INDEX_REPAIR -> context.getString(R.string.maintenance_detail_repairs_title)
                PAGE_INDEX_DOCUMENTS -> context.getString(R.string.maintenance_detail_documents_title)
                else -> throw IllegalArgumentException("illegal position: $position")
            }
        }
    }

    companion object {
        private const val KEY_CAR_ID = "carId"
        private const val KEY_TITLE = "title"
        private const val KEY_SECTION = "initialSection"

        /**
         * These values serve as pager positions, list indices and the initialSection values
         * callers pass to start.
         */
        private const val PAGE_INDEX_CAR = 0
        private const val PAGE_INDEX_SERVICE = 1
        private const val PAGE_INDEX_REPAIR = 2
        private const val PAGE_INDEX_DOCUMENTS = 3

        /**
         * Leaving initialSection at its default of 0 opens the Car tab.
         */
        fun start(context: Context, carId: String, title: String, initialSection: Int = 0) {
            val intent = Intent(context, MaintenanceDetailActivity::class.java)
            val extras = buildExtras(carId, title, initialSection)
            intent.putExtras(extras)
            context.startActivity(intent)
        }

        /**
         * Keys here must match the ones initViews reads; the bundle can also be attached to an
         * intent built elsewhere.
         */
        fun buildExtras(carId: String, title: String, initialSection: Int): Bundle {
            val extras = Bundle()
            extras.putString(KEY_CAR_ID, carId)
            extras.putString(KEY_TITLE, title)
            extras.putInt(KEY_SECTION, initialSection)
            return extras
        }
    }
}
