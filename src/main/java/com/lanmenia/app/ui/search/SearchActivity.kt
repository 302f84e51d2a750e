/*
 * Shows a searchable, tab-filtered list of cars and sends user input to SearchViewModel, which
 * calls back through the SearchContractView methods to fill the list, set tab counts, report
 * errors or close the screen. The view model must exist before initViews and initObservers run in
 * onCreate, because the observers and listeners they install call into it. On every change the
 * query text is normalized and sent as the search query. Selecting a tab sends that SearchTab's
 * filter and an analytics event. Car data comes from the app-wide updater, and the screen closes
 * when access data reports it is not online.
 */
package com.lanmenia.app.ui.search

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.inputmethod.EditorInfo

import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.menu_car_map.custom.ClearableEditText
import com.lanmenia.app.ui.search.domain.model.SearchTab
import com.lanmenia.app.ui.search.domain.viewmodel.SearchContractView
import com.lanmenia.app.ui.search.domain.viewmodel.SearchViewModel
import com.lanmenia.app.ui.search.domain.viewmodel.SearchViewModelFactory
import com.lanmenia.app.utils.ColorDividerDecoration
import com.lanmenia.app.utils.KeyboardUtils
import com.lanmenia.app.utils.NetworkUtil
import com.lanmenia.app.utils.SearchUtils

import draugiemgroup.mapon.R

class SearchActivity : BaseActivity(),
    BaseApiViewInterface, SearchContractView {

  override fun closeActivity() {
    finish()
  }

  override fun resolveString(@StringRes stringRes: Int): String {
    return getString(stringRes)
  }

  /**
   * Expects at least four counts, in the order All, Driving, Standing, No data, matching the tab
   * order from createTabs; a shorter list throws IndexOutOfBoundsException, while a missing tab at
   * an index is skipped by the safe call.
   */
  override fun setTabTitles(counts: List<Int>) {
    findViewById<TabLayout>(ViewIds.sliding_tabs).getTabAt(0)?.text =
        "${getString(R.string.search_tab_all)} (${counts[0]})"
    findViewById<TabLayout>(ViewIds.sliding_tabs).getTabAt(1)?.text =
        "${getString(R.string.search_tab_driving)} (${counts[1]})"
    findViewById<TabLayout>(ViewIds.sliding_tabs).getTabAt(2)?.text =
        "${getString(R.string.search_tab_standing)} (${counts[2]})"
    findViewById<TabLayout>(ViewIds.sliding_tabs).getTabAt(3)?.text =
        "${getString(R.string.search_tab_no_data)} (${counts[3]})"
  }

  override fun doLogout() {
    this.logout()
  }

  override fun handleError(throwable: Throwable) {
    apiErrorHandler.handleException(throwable)
  }

  override fun setData(carList: List<BaseAdapterItem>) {
    adapter.setItems(carList)
  }

  /**
   * Built in init rather than onCreate, with this activity passed for all three constructor
   * arguments.
   */
  private val apiErrorHandler: ApiErrorHandler
  /**
   * Runs the delayed connection check on the main thread; its pending posts are cleared in
   * onPause.
   */
  private val handler = Handler()
  private val baseClickListener = SearchItemClickListener()
  private lateinit var adapter: BaseItemAdapter
  private var snackbar: Snackbar? = null

  init {
    apiErrorHandler = ApiErrorHandler(this, this, this)
  }

  private lateinit var viewModel: SearchViewModel
  /**
   * Filled by createTabs; TabLayout positions index into this list, so both must keep the same
   * order.
   */
  private var tabs: MutableList<SearchTab> = mutableListOf()

  companion object {
    // Opens the screen with no transition animation; onPause also zeroes the animation when
    // leaving.
    fun start(activity: Activity) {
      val intent =
          Intent(activity, SearchActivity::class
              .java)
      activity.startActivity(intent)
      activity.overridePendingTransition(0, 0)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStatusBarColor(R.color.status_gray)
    setContentView(R.layout.activity_search)

    val viewModelFactory = SearchViewModelFactory(this)
    viewModel = ViewModelProviders.of(this, viewModelFactory).get(SearchViewModel::class.java)

    initViews()
    initObservers()

    App.getInstance().trackEvent("CarsSearch", "open")
  }

  private fun initObservers() {
    val carDataUpdater = App.getInstance().getAppComponent().getCarDataUpdater()
    // The view model's observer gets car updates only while this activity is at least started, and
    // is removed when it is destroyed.
    carDataUpdater.observe(this, viewModel.getCarsObserver())

    getLoginManager().getAccessLiveData().observe(this, Observer {
      // A null access value is ignored; only an explicit offline state closes the screen.
      if ((it != null) && !it.online) {
        finish()
      }
    })
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      finish()
    }
    return super.onOptionsItemSelected(item)
  }

  private fun initViews() {
    initToolbar()
    initTabs()
    val recyclerView = findViewById<RecyclerView>(ViewIds.recycler)
    adapter = BaseItemAdapter(this, baseClickListener)

    val density = resources.displayMetrics.density
    val decoration = ColorDividerDecoration(
        ContextCompat.getColor(this, R.color.divider_gray), 1).apply {
      // Indents the divider by 72dp converted to pixels with rounding: at density 2.0,
      // 72*2+0.5=144.5, truncated to 144 px.
      setLeftPadding((72 * density + 0.5f).toInt())
    }

    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.setHasFixedSize(true)
    recyclerView.addItemDecoration(decoration)
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Hides the keyboard only when the user starts dragging the list.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          hideKeyboard()
        }
      }
    })
  }

  override fun onPause() {
    super.onPause()
    overridePendingTransition(0, 0)
    // Passing null removes every pending callback, so a scheduled connection check cannot run
    // while paused.
    handler.removeCallbacksAndMessages(null)
  }

  private fun initToolbar() {
    val textWatcher = object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each change, including deletions, sends the whole normalized text to the view model.
        s?.let {
          viewModel.setSearchQuery(SearchUtils.normalize(s.toString()))
        }
      }
    }
    findViewById<ClearableEditText>(ViewIds.searchInput).addTextChangedListener(textWatcher)

    findViewById<ClearableEditText>(ViewIds.searchInput).setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        KeyboardUtils.hideKeyboard(this)
        true
      } else false
    }

    setSupportActionBar(findViewById(ViewIds.toolbar))
    supportActionBar?.let {
      it.setDisplayShowTitleEnabled(false)
      it.setDisplayHomeAsUpEnabled(true)
      it.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_search_back_png))
      it.elevation = 0f
    }
  }

  private fun hideKeyboard() {
    KeyboardUtils.hideKeyboard(this)
  }

  private fun notifyPresenter(position: Int) {
    // Ignores positions beyond the SearchTab list.
    if (position < tabs.size) {
      viewModel.setFilter(tabs[position].filter)
    }
  }

  private fun sendAnalytics(position: Int) {
    if (position < tabs.size) {
      val app = application as App
      app.trackEvent("CarsSearch", tabs[position].analyticsKey)
    }
  }

  private fun checkConnection() {
    // Rechecks after 500 ms; if still offline, showSnackbar shows the bar again, so each action
    // tap retries once.
    handler.postDelayed(checkConnectionRunnable, 500)
  }

  private val checkConnectionRunnable = Runnable {
    if (!NetworkUtil(this).isConnected()) {
      showSnackbar()
    }
  }

  private fun createTabs(): MutableList<SearchTab> {
    // Clearing first keeps repeated calls from duplicating entries; list order sets the positions
    // used by notifyPresenter, sendAnalytics and setTabTitles.
    tabs.clear()
    tabs.add(SearchTab(getString(R.string.search_tab_all), "Filter All", 0))
    tabs.add(SearchTab(getString(R.string.search_tab_driving), "Filter Driving", 1))
    tabs.add(SearchTab(getString(R.string.search_tab_standing), "Filter Standing", 2))
    tabs.add(SearchTab(getString(R.string.search_tab_no_data), "Filter No Data", 4))
    return tabs
  }

  private fun showSnackbar() {
    // Built once and reused; later calls only show it again.
    if (snackbar == null) {
      snackbar = Snackbar.make(
          findViewById(ViewIds.mainLayout), R.string.snackbar_no_network,
          Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.snackbar_no_network_action, {
            // The action schedules a delayed recheck instead of checking at once.
            checkConnection()
          })
          .setActionTextColor(ContextCompat.getColor(this, R.color.snack_green))
      snackbar?.view?.setBackgroundColor(ContextCompat.getColor(this, R.color.main_dark_gray))
    }
    snackbar?.show()
  }

  private fun initTabs() {
    createTabs().forEach {
      findViewById<TabLayout>(ViewIds.sliding_tabs)
          .addTab(findViewById<TabLayout>(ViewIds.sliding_tabs).newTab().setText(it.title))
    }

    // Registered after the tabs are added, so it only sees selections made afterwards.
    findViewById<TabLayout>(ViewIds.sliding_tabs).addOnTabSelectedListener(object : TabLayout
    .OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        // Only selection changes reach the view model and analytics; reselecting the current tab
        // does nothing.
        tab?.let {
          notifyPresenter(tab.position)
          sendAnalytics(tab.position)
        }
      }
    })
  }
}
