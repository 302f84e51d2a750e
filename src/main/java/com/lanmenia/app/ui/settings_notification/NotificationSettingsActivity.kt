/*
 * Builds a notification settings screen as a list: a messages toggle, a muted/active alert-group
 * summary, and tone and vibration rows. Row ids are shared across the whole flow: they are set
 * when rows are built, matched on click, and used again by refreshItem to rebuild one row. Each
 * row's subtitle comes from determineSubtitle, which reads the stored choices from loginManager or
 * counts groups in Realm. A dialog result is saved through loginManager and then refreshes its
 * row. From API 26 on, tone and vibration open the system's notification settings for the app
 * instead of the in-app dialogs.
 */
package com.lanmenia.app.ui.settings_notification

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Toast

import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.BaseLanguageActivity
import com.lanmenia.app.database.model.AlertGroup
import com.lanmenia.app.dialogs.ChooseNotificationSoundDialog
import com.lanmenia.app.dialogs.ChooseVibrationPattern
import com.lanmenia.app.interfaces.SoundResultListener
import com.lanmenia.app.interfaces.ToggleListener
import com.lanmenia.app.interfaces.VibrateResultListener
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.notifications.notification_settings.NotificationSettings
import com.lanmenia.app.ui.settings_notification.items.AlertsItem
import com.lanmenia.app.ui.settings_notification.items.MessagesToggleItem
import com.lanmenia.app.ui.settings_notification.items.SpacerItem
import com.lanmenia.app.ui.settings_notification.items.TypeItem
import com.lanmenia.app.utils.PermissionChecker
import com.lanmenia.app.utils.VibrationPatterns
import logging.log.Logger

import draugiemgroup.mapon.R

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_settings_notification.*

import retrofit2.Retrofit

import javax.inject.Inject

class NotificationSettingsActivity : BaseLanguageActivity() {


    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, NotificationSettingsActivity::class.java)
            ctx.startActivity(intent)
        }
    }


    /**
     * Ids are matched by string equality in the click listener, determineSubtitle and refreshItem,
     * so each must be distinct.
     */
    private val TYPE_ID_TONE = "1"
    private val TYPE_ID_VIBRATE = "2"
    private val ID_ALERTS = "4"
    private val ID_MESSAGES = "5"

    /**
     * type_titles and type_ids are parallel arrays, so title i belongs to id i; populateRecycler
     * and refreshItem both depend on this order.
     */
    val type_titles = arrayOf(
        R.string.notif_settings_tone,
        R.string.notif_settings_vibrate
    )
    val type_ids = arrayOf(
        TYPE_ID_TONE,
        TYPE_ID_VIBRATE
    )


    /**
     * Assigned in initRecycler; touching it earlier throws because it is lateinit.
     */
    lateinit var adapter: BaseItemAdapter
    lateinit var retrofit: Retrofit
    @Inject
    lateinit var loginManager: LoginManager

    /**
     * Passed with the VIBRATE request and matched again in onRequestPermissionsResult.
     */
    private val CODE_REQUEST_PERMISSION_VIBRATE = 12110

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_settings_notification)

        (applicationContext as App).getAppComponent().inject(this)


        initToolbar()

        // initRecycler must run first because populateRecycler adds to the adapter, and
        // populateRecycler reads loginManager, which injection sets above.
        initRecycler()
        populateRecycler()

        (application as App).trackEvent("SettingsNotifications", "open")
    }


    /**
     * Home is the back arrow set up in initToolbar; it finishes the screen but still returns
     * whatever super reports.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun initToolbar() {
        setSupportActionBar(toolbar)
        // The built-in title is hidden and tvSettingsTitle shows the text instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))

        tvSettingsTitle.setText(R.string.settings_notification)
    }

    /**
     * A granted VIBRATE request re-enters openChooseVibrate, so the dialog the user asked for
     * opens without a second tap.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            CODE_REQUEST_PERMISSION_VIBRATE -> {
                if (permissionsGranted(grantResults)) {
                    openChooseVibrate()
                } else {
                    Toast.makeText(this, R.string.error_vibrate_no_permission, Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * An empty grantResults array counts as granted, because all returns true when there is
     * nothing to check.
     */
    private fun permissionsGranted(grantResults: IntArray): Boolean {
        return grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }


    private fun initRecycler() {
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(this)
        adapter = BaseItemAdapter(this, itemClickListener)
        recycler.adapter = adapter
    }


    /**
     * The rows land at fixed positions: header 0, messages 1, alerts 2, spacer 3, header 4, then
     * tone at 5 and vibrate at 6.
     */
    private fun populateRecycler() {
        adapter.addItem(HeaderItem(R.string.notification_title_1), 0)

        adapter.addItem(MessagesToggleItem(ID_MESSAGES, getString(R.string.notification_messages), loginManager.isMessagesEnabled(), messagesToggleListener), 1)


        val statusText = determineSubtitle(ID_ALERTS)

        adapter.addItem(AlertsItem(ID_ALERTS, getString(R.string.notification_alerts), statusText), 2)
        adapter.addItem(SpacerItem("MARGIN_1", resources.getDimensionPixelSize(R.dimen.dp_20), null), 3)

        adapter.addItem(HeaderItem(R.string.notification_title_2), 4)

        // Builds one TypeItem per index, pairing each title with the id at the same index.
        val typeItems = type_titles.indices.map {
            val title = getString(type_titles[it])

            val statusText = determineSubtitle(type_ids[it])
            TypeItem(type_ids[it], title, statusText)
        }
        adapter.addItems(typeItems, 5)
    }


    /**
     * Clicks are routed by row id. Headers, the spacer and the messages row fall through and do
     * nothing; the messages row reports changes through messagesToggleListener instead.
     */
    private val itemClickListener = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            when (id) {
                TYPE_ID_TONE -> openChooseTone()
                TYPE_ID_VIBRATE -> openChooseVibrate()
                ID_ALERTS -> openAlertScreen()
            }
        }
    }



    /**
     * Each flip is written straight to loginManager, with no confirmation step.
     */
    private val messagesToggleListener = object : ToggleListener {
        override fun onCheckedChanged(check: Boolean) {
            Logger.log("check changed to: $check")
            loginManager.setMessagesEnabled(check)
        }
    }


    //=================================================================================================================================================
    //=================================================================================================================================================
    // ALERTS
    //=================================================================================================================================================
    private fun openAlertScreen() {

        NotificationSettings.start(this)

    }

    /**
     * Returns the row's status line, with an empty string for ids it does not know.
     */
    private fun determineSubtitle(id: String): String {
        return when (id) {
            TYPE_ID_TONE -> {
                val toneResultUri = loginManager.getToneUri()
                // Uri.EMPTY means no tone has been chosen, so the row shows the default label.
                if (toneResultUri == Uri.EMPTY) {
                    getString(R.string.settings_notification_default)
                } else {
                    // A tone that can no longer be read (deleted, say) shows the default label.
                    val ringtone = RingtoneManager.getRingtone(this, toneResultUri)
                    ringtone?.getTitle(this) ?: getString(R.string.settings_notification_default)
                }
            }
            TYPE_ID_VIBRATE -> {
                val vibrate = loginManager.getVibratePattern()

                // A null or empty pattern shows the default label; a pattern id unknown to
                // VibrationPatterns gives an empty subtitle.
                if (TextUtils.isEmpty(vibrate)) {
                    getString(R.string.settings_notification_default)
                } else {
                    val titleResId = VibrationPatterns.getTitleRes(vibrate)
                    if (titleResId != null) {
                        getString(titleResId)
                    } else {
                        ""
                    }
                }
            }
            ID_ALERTS -> {
                // Counts every AlertGroup and the unmuted ones. For example, 5 groups with 2 muted
                // gives "3/5 " plus the label. The counts are read before the realm is closed.
                val realm = Realm.getDefaultInstance()
                val results = realm.where(AlertGroup::class.java).findAll()
                val totalGroups = results.size
                val activeGroups = results.filter { !it.isMuted }.size
                realm.close()
                "$activeGroups/$totalGroups " + getString(R.string.notifications_active_groups)
            }
            else -> ""
        }
    }

    /**
     * Rebuilds the row with the same id and hands it to updateItem. Ids that are neither type ids
     * nor ID_ALERTS are ignored.
     */
    private fun refreshItem(id: String) {
        if (type_ids.contains(id)) {
            // The contains check above ensures the id is present, so the index is a real position.
            val index = type_ids.indexOfFirst { it == id }
            if (index != null) {
                val resId = type_titles.get(index)
                val statusText = determineSubtitle(id)
                adapter.updateItem(TypeItem(id, getString(resId), statusText))
            }
        } else {
            if (id == ID_ALERTS) {
                adapter.updateItem(AlertsItem(ID_ALERTS, getString(R.string.notification_alerts), determineSubtitle(ID_ALERTS)))
            }

        }
    }


    //=================================================================================================================================================
    //=================================================================================================================================================
    // VIBRATE
    //=================================================================================================================================================
    private var vibrateDialog: ChooseVibrationPattern? = null


    /**
     * On API 26 and later the system notification settings open; older versions use the in-app
     * pattern dialog.
     */
    private fun openChooseVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openNotifSettings()
        } else {
            showVibrateDialog()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun openNotifSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)


        // Guarding with resolveActivity means that if nothing handles the intent, the tap does
        // nothing rather than throwing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun showVibrateDialog() {
        // Without the permission it only asks; the answer comes back through
        // onRequestPermissionsResult.
        val granted = PermissionChecker.hasPermission(Manifest.permission.VIBRATE, this)
        if (granted) {
            val currentPattern = loginManager.getVibratePattern()
            // The dialog is created once and kept. On each later opening it is reseeded with the
            // stored pattern, so it shows the current choice rather than the last one picked.
            if (vibrateDialog == null) {
                vibrateDialog = ChooseVibrationPattern(this, vibrateResultListener)
            }
            vibrateDialog?.setSelectedPattern(currentPattern)
            vibrateDialog?.show()

            (application as App).trackEvent("SettingsNotifications", "VibrateDialog")
        } else {
            requestVibratePermission()
        }

    }

    /**
     * A runtime request is made only above API 22; on older versions nothing is requested here and
     * no dialog opens.
     */
    private fun requestVibratePermission() {
        //request permission
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions(arrayOf(Manifest.permission.VIBRATE), CODE_REQUEST_PERMISSION_VIBRATE)
        }
    }


    /**
     * Cancelling leaves the stored pattern unchanged; a result is saved first, then the vibrate
     * row is redrawn from the stored value.
     */
    private val vibrateResultListener = object : VibrateResultListener {
        override fun onCancel() {
        }

        override fun onResult(selectedPatternId: String) {
            Logger.log("vibrate Result: $selectedPatternId")
            loginManager.setVibratePattern(selectedPatternId)
            refreshItem(TYPE_ID_VIBRATE)
        }
    }


    //=================================================================================================================================================
    //=================================================================================================================================================
    // TONE
    //=================================================================================================================================================
    private fun openChooseTone() {
        (application as App).trackEvent("SettingsNotifications", "ToneDialog")

        // The event is tracked before branching, so both the system-settings path and the dialog
        // path are counted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openNotifSettings()
        } else {
            showToneDialog()
        }
    }

    /**
     * A new dialog is built on each opening, seeded with the currently stored tone.
     */
    private fun showToneDialog() {
        val currentToneUri = loginManager.getToneUri()
        val dialog = ChooseNotificationSoundDialog(this, currentToneUri, toneResult)
        dialog.show()
    }


    private val toneResult = object : SoundResultListener {
        override fun onCancel() {
        }

        // The uri is saved before refreshItem, because determineSubtitle reads the tone back from
        // loginManager.
        override fun onResult(uri: Uri) {
            loginManager.setToneUri(uri)
            refreshItem(TYPE_ID_TONE)
        }
    }


    /**
     * Recounts alert groups whenever the screen returns to the front, so mute changes made on the
     * NotificationSettings screen show up here. This also runs once right after onCreate.
     */
    override fun onResume() {
        super.onResume()
        refreshItem(ID_ALERTS)
    }
}
