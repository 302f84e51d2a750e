/*
 * Shows the app's settings as a RecyclerView list built from three index-aligned arrays. The list
 * is filtered by the user's access rights, and each item gets a subtitle that sums up its current
 * state. refreshList rebuilds the list on resume, whenever non-null access arrives from
 * LoginManager, and once when the first car data arrives, since vehicle-group visibility and
 * counts depend on that data. Tapping an item opens its screen through one shared click listener;
 * logout first asks for confirmation, and on success stops car updates, wipes the local Realm
 * tables and user data, and restarts MainActivity in a new task. The injected fields are filled in
 * onViewCreated, so nothing may use them before that call.
 */
package com.lanmenia.app.ui.menu_settings

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId

import com.lanmenia.app.MainActivity
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.ApiCallback
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.database.model.AlertEntity
import com.lanmenia.app.database.model.CarEntity
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.database.model.PlaceEntity
import com.lanmenia.app.database.model.RouteEntity
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.app.language.LanguageHelper
import com.lanmenia.app.ui.added_notifications.AddedNotificationsActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.menu_settings.adapter.SettingsAdapterItem
import com.lanmenia.app.ui.menu_settings.domain.model.SettingsItem
import com.lanmenia.app.ui.settings_groups.SettingsCarGroupsActivity
import com.lanmenia.app.ui.settings_language.SettingsLanguageActivity
import com.lanmenia.app.ui.settings_live_map.SettingsLiveMap
import com.lanmenia.app.ui.settings_notification.NotificationSettingsActivity
import com.lanmenia.app.ui.settings_problem.ReportProblemActivity
import com.lanmenia.app.ui.settings_territories.TerritoriesActivity
import com.lanmenia.app.utils.AppUpdater
import com.lanmenia.app.utils.CarDataListBuilder
import com.lanmenia.app.utils.CarGroupUtils

import draugiemgroup.mapon.R

import io.realm.Realm

import java.util.ArrayList

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Retrofit

class SettingsFragment : Fragment() {

    /**
     * ids, titles and icons are read by the same index in createItems, so all three arrays must
     * keep the same length (eight) and order; adding a setting means inserting into each at the
     * same position.
     */
    private val ids = arrayOf(
            SettingsItem.MAP,
            SettingsItem.VEH_GROUPS,
            SettingsItem.TERRITORIES,
            SettingsItem.NOTIFICATION_SETTINGS,
            SettingsItem.ALERTS,
            SettingsItem.LANGUAGE,
            SettingsItem.REPORT,
            SettingsItem.LOGOUT
    )
    private val titles = arrayOf(
            R.string.settings_live_map,
            R.string.settings_veh_groups,
            R.string.settings_teritory,
            R.string.settings_notification,
            R.string.settings_notifications,
            R.string.settings_language,
            R.string.settings_report,
            R.string.settings_logout
    )
    private val icons = arrayOf(
            R.drawable.ic_menu_map,
            R.drawable.ic_settings_veh_groups,
            R.drawable.ic_settings_map,
            R.drawable.ic_settings_notification,
            R.drawable.ic_settings_notifications,
            R.drawable.ic_settings_language,
            R.drawable.ic_settings_report,
            R.drawable.ic_settings_logout
    )

    /**
     * Latest car data pushed by setCarData or the one-shot observer; null until then, in which
     * case group checks see an empty list.
     */
    private var carData: CarDataWrapper? = null

    /**
     * Assigned in initRecycler; refreshList assumes it is set before any refresh runs.
     */
    lateinit var adapter: BaseItemAdapter
    /**
     * Built lazily on the first logout tap and reused afterwards, so repeated taps show the same
     * dialog instead of stacking new ones.
     */
    private var logoutDialog: AlertDialog? = null
    @Inject
    lateinit var carDataUpdated: CarDataUpdaterLiveData
    @Inject
    lateinit var loginManager: LoginManager
    @Inject
    lateinit var appUpdater: AppUpdater
    @Inject
    lateinit var retrofit: Retrofit


    companion object {

        /**
         * Passing null leaves the fragment with no arguments at all, which
         * checkIfShouldLaunchUpdate treats the same as false.
         */
        fun newInstance(languageRefresh: Boolean?): SettingsFragment {
            val fragment = SettingsFragment()
            fragment.arguments = createArguments(languageRefresh)
            return fragment
        }

        /**
         * Returns null for a null flag, so the caller stores no bundle; true or false is stored
         * under "language_refresh".
         */
        fun createArguments(languageRefresh: Boolean?): Bundle? {
            languageRefresh ?: return null
            val args = Bundle()
            args.putBoolean("language_refresh", languageRefresh)
            return args
        }
    }

    /**
     * Only stores the data; the list is not rebuilt here, so callers depend on a later refreshList
     * (for example from onResume) to see the change.
     */
    fun setCarData(carData: CarDataWrapper?) {
        this.carData = carData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * The toolbar home/up arrow closes the whole host activity rather than popping a back stack
     * entry.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            activity?.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Injection must happen first, because the observers and initializers below read the injected
     * fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        App.getInstance().getAppComponent().inject(this)
        // Delivery of LiveData values waits until the fragment is started, which is after
        // initRecycler has set the adapter further down this method.
        carDataUpdated.observe(this, object : Observer<CarDataWrapper> {
            override fun onChanged(carDataWrapper: CarDataWrapper?) {
                setCarData(carDataWrapper)
                // The observer unregisters itself on its first value, so only the first car data
                // update rebuilds the list; later updates are not followed here.
                carDataUpdated.removeObserver(this)
                refreshList()
            }
        })
        setHasOptionsMenu(true)
        initRecycler()
        initToolbar()
        initObservers()
        checkIfShouldLaunchUpdate()
        App.getInstance().trackEvent("Settings", "open")
    }

    override fun onResume() {
        super.onResume()
        // Back from a settings screen, the subtitles show what it changed.
        refreshList()
    }

    /**
     * Rebuilds the list whenever access changes to a non-null value, because shouldShow reads
     * access rights to decide which rows exist.
     */
    private fun initObservers() {
        loginManager.getAccessLiveData().observe(this, object : Observer<Access> {
            override fun onChanged(access: Access?) {
                run {
                    if (access != null) {
                        refreshList()
                    }
                }
            }

        })
    }

    /**
     * Runs the app update check only when the fragment was created with language_refresh set to
     * true.
     */
    private fun checkIfShouldLaunchUpdate() {
        val args = arguments ?: return
        if (args.getBoolean("language_refresh", false)) {
            appUpdater.checkForUpdate(retrofit, loginManager)
        }
    }

    /**
     * Each of the two host activity types installs the layout's toolbar; only MenuHolderActivity
     * also hides the title and shows a back arrow.
     */
    private fun initToolbar() {
        val activity = activity
        if (activity is MenuFragmentActivity) {
            activity.setSupportActionBar(view!!.findViewById<View>(ViewIds.toolbar) as Toolbar?)
        } else if (activity is MenuHolderActivity) {
            activity.setSupportActionBar(view!!.findViewById<View>(ViewIds.toolbar) as Toolbar?)
            activity.supportActionBar?.setDisplayShowTitleEnabled(false)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // Without a context the custom back icon is skipped and the default up indicator
            // stays.
            val ctx = context ?: return
            activity.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(ctx, R.drawable.ic_action_back_white_png))
        }
    }

    /**
     * If there is no context the adapter is never created, so later refreshes depend on this
     * having completed.
     */
    private fun initRecycler() {
        val ctx = context ?: return
        view!!.findViewById<RecyclerView>(ViewIds.settingsRecycler).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(ViewIds.settingsRecycler).layoutManager = LinearLayoutManager(context)
        adapter = BaseItemAdapter(ctx, itemClickListener)
        view!!.findViewById<RecyclerView>(ViewIds.settingsRecycler).adapter = adapter
    }

    /**
     * Builds a fresh item list and replaces the adapter's contents. When
     * CarDataListBuilder.getMode(false) returns 0 and the car list has no groups, the
     * vehicle-groups row is dropped even if access allows it. Example: with access to vehicle
     * groups and no groups in the data, eight candidate rows lose VEH_GROUPS and seven remain.
     */
    private fun refreshList() {
        val items = createItems()
        if (CarDataListBuilder.getMode(false) == 0) {
            // A null carData is treated as an empty list, so before car data arrives this check
            // sees no groups.
            if (!CarGroupUtils.hasGroups(carData?.dataList ?: arrayListOf())) {
                val index = items.indexOfFirst {
                    it.itemId == SettingsItem.VEH_GROUPS
                }
                if (index != -1) {
                    items.removeAt(index)
                }
            }
        }
        adapter.updateItems(items)
    }

    /**
     * Walks the parallel arrays by index and keeps only the rows that shouldShow allows, so hidden
     * rows leave no gaps in the list.
     */
    private fun createItems(): MutableList<BaseAdapterItem> {
        val items = ArrayList<BaseAdapterItem>()
        for (i in titles.indices) {
            if (shouldShow(ids[i])) {
                val item = SettingsItem(ids[i], getString(titles[i]), determineSubtitle(ids[i]), icons[i])
                items.add(SettingsAdapterItem(item))
            }
        }
        return items
    }

    /**
     * Maps an item id to its subtitle; ids with no branch get an empty subtitle.
     */
    private fun determineSubtitle(id: String): String {
        return when {
            id == SettingsItem.VEH_GROUPS -> vehGroupsSubtitle()
            id == SettingsItem.ABOUT -> getString(R.string.settings_about_subtitle) + "  " + "4.2.2"
            id == SettingsItem.REPORT -> getString(R.string.settings_report_subtitle)
            id == SettingsItem.LOGOUT -> getString(R.string.settings_logout_subtitle)
            id == SettingsItem.ALERTS -> alertsSubtitle()
            id == SettingsItem.MAP -> mapSubtitle()
            id == SettingsItem.LANGUAGE -> languageSubtitle()
            id == SettingsItem.NOTIFICATION_SETTINGS -> getString(R.string.settings_notification_subtitle)
            id == SettingsItem.TERRITORIES -> getString(R.string.settings_territory_subtitle)
            else -> ""
        }
    }

    /**
     * LanguageHelper returns R.string.dots when it has no title for the stored language; that case
     * yields an empty subtitle instead of the placeholder text.
     */
    private fun languageSubtitle(): String {
        val lang = LanguageHelper.getTitleRes(loginManager.getLanguage())
        return if (lang != R.string.dots) getString(lang) else ""
    }

    /**
     * Produces text of the form "<grouping label> <on>, <territories label> <off>" from the two
     * LoginManager flags.
     */
    private fun mapSubtitle(): String {
        val grouping = if (loginManager.isGroupingEnabled()) getString(R.string.state_on) else getString(R.string.state_off)
        val terrs = if (loginManager.isTerritoriesEnabled()) getString(R.string.state_on) else getString(R.string.state_off)
        return getString(R.string.settings_live_map_grouping) + " " + grouping + ", " + getString(R.string.settings_live_map_teritorries) + " " + terrs
    }

    /**
     * A count of -1 or lower hides the subtitle; zero still shows, for example "0" followed by the
     * active-alerts label.
     */
    private fun alertsSubtitle(): String {
        val count = loginManager.getActiveAlertsCount()
        return if (count > -1) "$count ${getString(R.string.settings_active_alerts)}" else ""
    }

    /**
     * Counts active CarGroup rows whose cars exist in the current car data, using hasCars on each
     * row. Example: three active groups, one with no matching cars, gives "2" plus the label.
     */
    private fun vehGroupsSubtitle(): String {
        val realm = Realm.getDefaultInstance()
        val listDAO = realm.where(CarGroup::class.java)
        val activeGroups = listDAO
                .equalTo("active", true)
                .findAll()
        var count = 0
        for (item in activeGroups) {
            if (hasCars(item.id)) {
                count++
            }
        }
        // The Realm instance is closed only after the loop, because the query results can't be
        // read once it is closed.
        realm.close()
        return "$count " + getString(R.string.settings_active_veh_groups)
    }

    /**
     * Each id opens its own screen; the logout row opens a confirmation dialog instead. Clicks
     * that arrive while the fragment has no context are ignored.
     */
    private val itemClickListener: BaseItemClickListener = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            val ctx = context ?: return
            when {
                id == SettingsItem.LOGOUT -> showLogoutAlert()
                id == SettingsItem.ALERTS -> AddedNotificationsActivity.start(ctx)
                id == SettingsItem.VEH_GROUPS -> SettingsCarGroupsActivity.start(ctx)
                id == SettingsItem.MAP -> SettingsLiveMap.start(ctx)
                id == SettingsItem.REPORT -> ReportProblemActivity.start(ctx)
                id == SettingsItem.LANGUAGE -> SettingsLanguageActivity.start(ctx)
                id == SettingsItem.TERRITORIES -> TerritoriesActivity.start(ctx)
                id == SettingsItem.NOTIFICATION_SETTINGS -> NotificationSettingsActivity.start(ctx)
            }
        }
    }

    /**
     * Empty or null group ids count as having no cars. The ungrouped and favorites ids need their
     * own CarGroupUtils checks; any other id is looked up as a normal group.
     */
    private fun hasCars(id: String?): Boolean {
        if (id.isNullOrEmpty()) {
            return false
        }
        when (id) {
            CarGroup.UNGROUPED_ID -> {
                return CarGroupUtils.hasUngroupedCars(carData)
            }
            CarGroup.FAVS_ID -> {
                return CarGroupUtils.hasFavorites(carData)
            }
            else -> {
                return CarGroupUtils.hasCarsInGroup(id, carData)
            }
        }
        return false
    }

    /**
     * Four rows depend on access flags in the current Access value, and a null Access hides all
     * four. The remaining rows always show.
     */
    private fun shouldShow(id: String): Boolean {
        return when {
            id == SettingsItem.ALERTS -> {
                loginManager.getAccessLiveData().value?.alertsSettings == true
            }
            id == SettingsItem.TERRITORIES -> {
                loginManager.getAccessLiveData().value?.territories == true
            }
            id == SettingsItem.MAP -> {
                loginManager.getAccessLiveData().value?.online == true
            }
            id == SettingsItem.VEH_GROUPS -> {
                loginManager.getAccessLiveData().value?.vehGroupSettings == true
            }
            else -> {
                true
            }
        }
    }

    /**
     * Callbacks for LoginManager.logout. They switch between the list and a progress bar and run
     * the local cleanup once logout succeeds.
     */
    private val onLogoutListener = object : ApiCallback() {
        override fun onLoading() {
            view!!.findViewById<RecyclerView>(ViewIds.settingsRecycler).visibility = View.GONE
            view!!.findViewById<ProgressBar>(ViewIds.settingsProgressBar).visibility = View.VISIBLE
        }

        // Restores the list and reports a network error; local data is left untouched, so the user
        // stays logged in.
        override fun onError() {
            view!!.findViewById<RecyclerView>(ViewIds.settingsRecycler).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(ViewIds.settingsProgressBar).visibility = View.GONE
            context?.let {
                Toast.makeText(it, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
            }
        }

        // The car data updater is stopped first so it cannot write new rows while the tables below
        // are being cleared.
        override fun onSuccess() {
            ((activity?.application as? App)?.getAppComponent()?.getCarDataUpdater()?.stop())
            val realm: Realm = Realm.getDefaultInstance()
            // All six entity tables are deleted in a single transaction, so the commit removes
            // them together.
            realm.beginTransaction()
            realm.delete(CarEntity::class.java)
            realm.delete(CarGroup::class.java)
            realm.delete(DriverRealm::class.java)
            realm.delete(RouteEntity::class.java)
            realm.delete(PlaceEntity::class.java)
            realm.delete(AlertEntity::class.java)
            realm.commitTransaction()
            realm.close()
            // Stored user data is cleared after the database, before the app is restarted.
            loginManager.clearUserData()

            // Deletes the Firebase instance ID off the main thread; any exception it throws is
            // ignored and logout carries on.
            viewLifecycleOwner.lifecycle.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e: Exception) {
                }
            }
            // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a new task and
            // removes the existing activities beneath it.
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity?.finish()
            startActivity(mainActivityIntent)
        }
    }

    /**
     * Records the logout event, then starts the logout request with onLogoutListener handling its
     * result.
     */
    private fun doLogout() {
        App.getInstance().trackEvent("Settings", "logout")
        loginManager.logout(onLogoutListener)
    }

    /**
     * The positive button starts logout and the negative button only dismisses. Without a context
     * no dialog is built and nothing is shown.
     */
    fun showLogoutAlert() {
        if (logoutDialog == null) {
            logoutDialog = context?.let {
                AlertDialog
                        .Builder(it)
                        .setMessage(R.string.alert_logout_message)
                        .setPositiveButton(R.string.alert_logout_positive) { dialog, which ->
                            doLogout()
                        }
                        .setNegativeButton(R.string.alert_logout_negative) { dialog, which ->
                            dialog.dismiss()
                        }.create()
            }
                    ?.apply {
                        // Applied when the dialog is created, before its first show, because
                        // window features must be requested before the content is set.
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                    }
        }
        logoutDialog?.show()
    }
}
