/*
 * Runs the territory settings screen, with the activity acting as the view for a
 * TerritoriesPresenter. onCreate builds the presenter, which supplies the recycler's click
 * listener and later pushes items, removals, loader state, toasts and logout back through the view
 * methods. Adding and editing both open AddTerritoryActivity for a result under the presenter's
 * request code, and that result goes back to the presenter. The screen closes once the login
 * manager reports access without territory rights.
 */
package com.lanmenia.app.ui.settings_territories

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.TerritoryService
import com.lanmenia.app.ui.add_teritory.AddTerritoryActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.Territory
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_territories.*

class TerritoriesActivity : BaseActivity(), TerritoriesView, BaseApiViewInterface {

    private lateinit var presenter: TerritoriesContractPresenter
    lateinit var adapter: BaseItemAdapter
    // True only between onStart and onStop, and isActive reports this value instead of the base
    // one.
    private var active: Boolean = false //custom clone of isActive func

    override fun isActive(): Boolean {
        return active
    }

    private fun initObservers() {
        loginManager.accessLiveData.observe(this, Observer<Access> { access ->
            access ?: return@Observer
            if (!access.territories) {
                finish()
            }
        })
    }

    private fun initRecycler() {
        // The lateinit presenter must already be assigned here, or reading it throws.
        adapter = BaseItemAdapter(this, presenter.getItemClickListener())
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
    }

    private fun initViews() {
        fabAdd.setOnClickListener { openAddTerritory(null) }
    }

    // With null the form opens empty for a new territory, and otherwise the territory travels
    // under the "territory" extra for editing.
    fun openAddTerritory(territory: Territory?) {
        startActivityForResult(Intent(this, AddTerritoryActivity::class.java).apply {
            if (territory != null) {
                putExtra("territory", territory)
            }
        }, presenter.getRequestCode())
    }

    override fun setPresenter(presenter: TerritoriesContractPresenter) {
        this.presenter = presenter
    }

    override fun doLogout() {
        logout()
    }

    override fun setAdapterData(items: List<BaseAdapterItem>) {
        adapter.setItems(items)
    }

    override fun openEditTerritory(item: Territory) {
        openAddTerritory(item)
    }

    override fun removeTerritory(id: String) {
        adapter.removeItem(id)
    }

    override fun toggleLoader(show: Boolean) {
        rlLoaderFull.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun closeActivity() {
        finish()
    }

    override fun showToast(@StringRes stringRes: Int) {
        Toast.makeText(this, stringRes, Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request and result codes are forwarded, and the returned Intent is not passed
        // on.
        presenter.onActivityResult(requestCode, resultCode)
    }

    override fun onStart() {
        super.onStart()
        active = true
    }

    override fun onStop() {
        // Cleared before super.onStop, so the flag is already false while the base class stops.
        active = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_territories)
        // The result is not kept here, so presenter must be assigned through setPresenter during
        // this construction, because initRecycler and presenter.start read it next.
        TerritoriesPresenter(this, retrofit.create(TerritoryService::class.java), loginManager, ApiErrorHandler(this, this, this))
        initToolbar()
        initRecycler()
        initViews()
        initObservers()
        presenter.start()

        App.getInstance().trackEvent("SettingsTerritories", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow finishes the screen, but the item is still passed to super.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object Launcher {
        /**
         * Opens the screen without extras.
         */
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, TerritoriesActivity::class.java))
        }
    }
}
