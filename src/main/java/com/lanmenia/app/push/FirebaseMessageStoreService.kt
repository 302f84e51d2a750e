/*
 * Turns push data maps into system notifications and keeps per-group alert state between them.
 * onStartCommand reads an action extra and does one of two things: it passes a HashMap to
 * showNotification, or it clears a group's stored state. showNotification reads
 * "notification_type_id" and builds a title, stopping if either is missing. For alerts it then
 * bumps the group count and prepends shortened text to the group history, and only after that does
 * it build the content, icon, id, big text, extras and channel. The notification is posted only if
 * it has an id and its group is not muted. The counts and histories live only in this instance's
 * memory, and the delete intent that showNotification attaches is what clears them.
 */
package com.lanmenia.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.cardetail.keys.CarDetailKeys
import com.lanmenia.app.database.model.AlertGroup
import com.lanmenia.app.ui.car_detail.fragments.currently.domain.model.Relay
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.utils.GroupIcons
import com.lanmenia.app.utils.ScreenUtils
import com.lanmenia.app.utils.VibrationPatterns
import draugiemgroup.mapon.R
import io.realm.Realm
import retrofit2.Retrofit
import timber.log.Timber
import java.util.HashMap
import javax.inject.Inject

class FirebaseMessageStoreService: Service() {

    companion object {

        /**
         * These extra keys are read by onStartCommand and also written by the delete intent that
         * showNotification builds.
         */
        val extraActionKey = "draugiemgroup.mapon.extras.action"
        val dataExtraKey = "draugiemgroup.mapon.extra.data"

        val actionNewNotification = "draugiemgroup.maponaction.new_notification"
        val actionClearNotificationCount = "draugiemgroup.maponaction.clear_notification_count"

        /**
         * Values of "notification_type_id". A "message" map gets a title, but buildNotificationId
         * returns null for it, so showNotification posts nothing for it.
         */
        val typeAlert = "alert"
        val typeRelay = "relay"
        val typeMessage = "message"
        val typeMaintenance = "maintenance"

        val channelAlerts = "draugiemgroup.mapon.channel.alerts"
        val channelRelay = "draugiemgroup.mapon.channel.relay"
        val channelMaintenance = "draugiemgroup.mapon.channel.maintenance"
        val channelMessages = "draugiemgroup.mapon.channel.messages"

        /**
         * Creates the channel a notification is posted on: from Android O on, a notification on
         * a channel that does not exist is dropped, and the channel gives its importance.
         */
        fun createChannel(context: Context, channelId: String) {
            // Before Android O there are no channels, and NotificationCompat ignores the channel
            // id it is given.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // Any id not listed here, including the empty id that getChannelId returns for
            // messages, gets the messages name.
            val name = when (channelId) {
                channelAlerts -> R.string.notification_alerts
                channelRelay -> R.string.notification_relays
                channelMaintenance -> R.string.menu_maintenance
                else -> R.string.notification_messages
            }
            // Creating a channel whose id already exists is allowed, so calling this before every
            // notify is harmless.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(channelId, context.getString(name), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * Number of alerts per groupname since the group was last cleared.
     */
    private val notifCountMap = HashMap<String, Int>()
    /**
     * Shortened alert texts per groupname, newest first, capped at maxLinesPerGroup.
     */
    private val textHistoryMap = HashMap<String, MutableList<String>>()
    private val maxLinesPerGroup = 5

    @Inject lateinit var loginManager: LoginManager
    @Inject lateinit var api: Retrofit

    override fun onCreate() {
        super.onCreate()
        (application as App).appComponent.inject(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart can deliver a null intent, and that case is ignored.
        intent?.let {
            val action = intent.getStringExtra(extraActionKey)
            if (!TextUtils.isEmpty(action)) {
                if (action == actionNewNotification) {
                    @Suppress("UNCHECKED_CAST")
                    val data = intent.getSerializableExtra(dataExtraKey) as HashMap<String, String>
                    showNotification(data)
                } else if (action == actionClearNotificationCount) {
                    // The group id travels under the "notification_type_id" extra name, and a
                    // missing value becomes an empty id, which clearCount ignores.
                    val groupId: String = intent.getStringExtra("notification_type_id") ?: ""
                    clearCount(groupId)
                }
            }
        }
        // After the system kills and restarts the service, both maps start out empty.
        return Service.START_STICKY
    }

    /**
     * Returns the groupname, or "" when it is absent; that "" later stops showNotification from
     * attaching a delete intent. For example, the first alert for group G stores 1 and the second
     * stores 2.
     */
    private fun incrementGroupCount(data: HashMap<String, String>) : String {
        val groupId = data["groupname"]
        if (groupId != null) {
            var count = notifCountMap[groupId]
            if (count == null) {
                count = 0
            }
            count++
            notifCountMap[groupId] = count
            Timber.d("count increased for $groupId new count is $count")
            return groupId
        }
        return ""
    }

    private fun addGroupText(data: HashMap<String, String>) {
        val groupId = data["groupname"] ?: ""
        val text = data["text"] ?: ""
        val shortenedText = shortenText(text)
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(shortenedText)) {
            if (textHistoryMap.containsKey(groupId)) {
                // The new text is prepended and the list is cut to its first five entries. With
                // five stored, a sixth makes six, and subList(0, 5) drops the oldest.
                // toMutableList copies the view so the stored list stands alone.
                val history = textHistoryMap[groupId] ?: mutableListOf()
                history.add(0, shortenedText)
                val historyCount = history.size
                val finalHistory = history.subList(0, if (historyCount <= maxLinesPerGroup) history.size else maxLinesPerGroup).toMutableList()
                textHistoryMap[groupId] = finalHistory
            } else {
                val history = mutableListOf<String>()
                history.add(shortenedText)
                textHistoryMap[groupId] = history
            }
        }
    }

    /**
     * Only alerts can be muted. A group missing from the default Realm counts as unmuted, and the
     * Realm is closed before returning.
     */
    private fun shouldShowNotification(type: String?, data: HashMap<String, String>) : Boolean {
        if (type == typeAlert) {
            val groupId = data["groupname"]
            val realm = Realm.getDefaultInstance()
            val group = realm.where(AlertGroup::class.java).equalTo("groupId", groupId).findFirst()
            val muted = group?.isMuted ?: false
            realm.close()
            return !muted
        }
        return true
    }

    private fun buildContentText(type: String?, data: HashMap<String, String>) : String {
        if (type == typeAlert) {
            val groupId = data["groupname"]
            // A missing count falls back to 1. A count of 1 shows the alert's own text, while a
            // count of 3 shows "3" followed by the new-alerts string.
            val count = notifCountMap[groupId] ?: 1
            return if (count == 1) {
                data["text"] ?: ""
            } else {
                count.toString() + " " + applicationContext.getString(R.string.alerts_new_alerts)
            }
        } else if (type == typeRelay) {
            val relayTitle = data["relay_title"]
            // Inversion flips the reported state: relay_state "true" with relay_is_inverted "true"
            // gives isOn false, so the off text is used.
            var isOn = (data["relay_state"] == "true")
            val relayInverted = (data["relay_is_inverted"] == "true")
            if (relayInverted) {
                isOn = !isOn
            }
            val relayType = data["relay_type"]
            val relayTypeText = if (isOn) {
                // Any relay_type other than TYPE_BASIC uses the engine strings.
                if (relayType == Relay.TYPE_BASIC) applicationContext.getString(R.string.relay_basic_on) else applicationContext.getString(R.string.relay_engine_on)
            } else {
                if (relayType == Relay.TYPE_BASIC) applicationContext.getString(R.string.relay_basic_off) else applicationContext.getString(R.string.relay_engine_off)
            }
            return relayTitle + " " + getString(R.string.relay_is_now) + " " + relayTypeText
        } else if (type == typeMaintenance) {
            return data["text"] ?: ""
        }
        return ""
    }

    private fun buildTitle(type: String?, data: HashMap<String, String>) : String? {
        if (type == typeAlert) {
            val realm = Realm.getDefaultInstance()
            val groupId = data["groupname"]
            val group = realm.where(AlertGroup::class.java).equalTo("groupId", groupId).findFirst()
            // Tries the stored group name first, then the payload's typename, then the
            // unknown-group string.
            val title = group?.name ?: data["typename"] ?: getString(R.string.group_unknown)
            realm.close()
            return title
        } else if (type == typeMaintenance) {
            return getString(R.string.maintenance_title)
        } else if (type == typeRelay) {
            // The relay title is the car label followed by the car number in parentheses.
            return data["car_label"] + " (" + data["car_number"] + ")"
        } else if (type == typeMessage) {
            return getString(R.string.messages_new_message)
                    .trim()
        }
        // A null title makes showNotification return before any count or history is touched.
        return null
    }

    private fun buildLargeIcon(type: String?, data: HashMap<String, String>) : Bitmap {
        if (type == typeAlert) {
            val groupId = data["groupname"]
            val iconId = if (groupId != null) GroupIcons.getGroupIcon(groupId) else null
            // An alert group with no icon, or icon id 0, falls through to the launcher icon.
            if (iconId != null && iconId != 0) {
                return loadBitmap(applicationContext, iconId)
            }
        } else if (type == typeMaintenance) {
            return loadBitmap(applicationContext, R.drawable.ic_alerts_technical)
        } else if (type == typeRelay) {
            val relayType = data["relay_type"]
            // Every relay type except TYPE_ENGINE gets the basic icon.
            val resId = if (relayType == Relay.TYPE_ENGINE) R.drawable.ic_relay_engine else R.drawable.ic_relay_basic
            return loadBitmap(applicationContext, resId)
        }
        return BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
    }

    /**
     * Reached through the delete intent when a grouped notification is dismissed; an id that is
     * not stored is a no-op.
     */
    fun clearCount(id: String) {
        if (notifCountMap.containsKey(id)) {
            Timber.d("count cleared for $id")
            notifCountMap.remove(id)
        }
        if (textHistoryMap.containsKey(id)) {
            textHistoryMap.remove(id)
        }
    }

    private fun getChannelId(type: String?) : String {
        return when(type) {
            typeAlert -> channelAlerts
            typeRelay -> channelRelay
            typeMaintenance -> channelMaintenance
            else -> ""
        }
    }

    fun showNotification(data: HashMap<String, String>) {
        Timber.d("message received $data")
        // A map with no type is dropped without any change to state.
        val type = data["notification_type_id"] ?: return
        val title = buildTitle(type, data) ?: return

        // Stays "" for non-alert types, so only alerts get a delete intent.
        var groupId = ""
        if (type == typeAlert) {
            groupId = incrementGroupCount(data)
            addGroupText(data)
        }

        // These are built after the count and history update, so the content text and big text
        // include the new alert.
        val contentText = buildContentText(type, data)
        val largeIcon = buildLargeIcon(type, data)
        // Every alert in a group gets the same id, so each new alert replaces the group's previous
        // notification.
        val notificationId = buildNotificationId(type, data)
        val bigText = buildBigText(type, data)
        val extras = buildExtras(type, data)
        val channelId = getChannelId(type)

        // The count and history have already been updated at this point, so a muted group keeps
        // accumulating them.
        if (notificationId != null && shouldShowNotification(type, data)) {
            val builder = NotificationCompat.Builder(applicationContext, channelId)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(largeIcon)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                    .setVibrate(VibrationPatterns.getPattern(loginManager.getVibratePattern()))
                    .setSound(loginManager.getToneUri())
                    .setLights(ContextCompat.getColor(applicationContext, R.color.colorPrimary), 1000, 1000)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)

            // dismissing the notification clears the stored count and texts of its group
            if (!TextUtils.isEmpty(groupId)) {
                val intent = Intent(applicationContext, FirebaseMessageStoreService::class.java)
                intent.putExtra(FirebaseMessageStoreService.extraActionKey, FirebaseMessageStoreService.actionClearNotificationCount)
                intent.putExtra("notification_type_id", groupId)
                // The request code is the notification id because these intents differ only in
                // extras, and extras do not make PendingIntents distinct. FLAG_UPDATE_CURRENT
                // refreshes the extras of an existing PendingIntent.
                val pendingIntent = PendingIntent.getService(applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.setDeleteIntent(pendingIntent)
            }

            if (extras != null) {
                // Tapping the notification opens the menu activity, with the tab and car details
                // from buildExtras.
                val tapIntent = Intent(applicationContext, MenuFragmentActivity::class.java)
                tapIntent.putExtras(extras)
                builder.setContentIntent(PendingIntent.getActivity(applicationContext, notificationId, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            }

            createChannel(applicationContext, channelId)
            val notificationManager = NotificationManagerCompat.from(applicationContext)
            // BigTextStyle shows bigText when expanded, and contentText when collapsed.
            val style = NotificationCompat.BigTextStyle(builder).bigText(bigText)
            notificationManager.notify(notificationId, style.build())
        }
    }

    /**
     * Alerts and relays open their tab. A maintenance notification opens car details only when
     * "notification_type" is present, using the licence type for "licence" and the other type for
     * anything else. Every other type returns null, which means no content intent.
     */
    private fun buildExtras(type: String?, data: HashMap<String, String>) : Bundle? {
        if (type == typeAlert) {
            val bundle = Bundle()
            bundle.putInt(MenuFragmentActivity.extraKey, MenuFragmentActivity.alertTab)
            return bundle
        } else if (type == typeRelay) {
            val bundle = Bundle()
            bundle.putInt(MenuFragmentActivity.extraKey, MenuFragmentActivity.relayTab)
            return bundle
        } else if (type == typeMaintenance) {
            if (!data.containsKey("notification_type")) {
                return null
            }
            val notifType = data["notification_type"] ?: ""
            val carDetailType = if (notifType == "licence") CarDetailKeys.licenceType else CarDetailKeys.otherType
            val bundle = Bundle()
            bundle.putInt(MenuFragmentActivity.extraKey, MenuFragmentActivity.maintenanceTab)
            bundle.putString(CarDetailKeys.carIdKey, data["car_id"])
            bundle.putString(CarDetailKeys.carTypeKey, carDetailType)
            val carNumber = data["car_number"] ?: ""
            val carLabel = data["car_label"] ?: ""
            bundle.putString(CarDetailKeys.carNameKey, "$carNumber $carLabel")

            return bundle
        } else {
            return null
        }
    }

    /**
     * Allows 70% of the screen width at 14dp text size, removing the last character until the text
     * plus the dots fits. The dots are appended even when the full text already fits.
     */
    private fun shortenText(text: String) : String {
        val dots = getString(R.string.dots)
        val screenWidth = ScreenUtils.getScreenWidth()
        val maxWidth = screenWidth * 0.7

        val paint = Paint()
        paint.textSize = resources.getDimension(R.dimen.dp_14)

        var finalText = text
        var totalWidth = paint.measureText(finalText) + paint.measureText(dots)

        Timber.d("shortenText: width is: $maxWidth total size is: $totalWidth")

        while (totalWidth > maxWidth) {
            Timber.d("final text is: $finalText total size is $totalWidth")
            finalText = finalText.substring(0, finalText.length - 1)
            totalWidth = paint.measureText(finalText) + paint.measureText(dots)
        }

        return finalText + dots
    }

    /**
     * Alert ids hash the groupname, maintenance ids hash car number plus service title, and relay
     * ids hash car number plus relay title. Any other type returns null, which means nothing is
     * posted.
     */
    private fun buildNotificationId(type: String?, data: HashMap<String, String>) : Int? {
        if (type == typeAlert) {
            val groupId = data["groupname"]
            return groupId?.hashCode()
        } else if (type == typeMaintenance) {
            val carNumber = data["car_number"] ?: ""
            val serviceTitle = data["service_title"] ?: ""
            return (carNumber + serviceTitle).hashCode()
        } else if (type == typeRelay) {
            return (data["car_number"] + data["relay_title"]).hashCode()
        }
        return null
    }

    /**
     * Because the history is capped at five, a count of up to five means it holds every alert's
     * text, and all of it is listed. For a count of 7, the result is the four newest lines, then
     * "and 3" followed by the other-alerts string.
     */
    private fun buildBigText(type: String?, data: HashMap<String, String>): String {
        if (type == typeAlert) {
            val groupId = data["groupname"]
            var bigText = ""
            val history = textHistoryMap[groupId] ?: mutableListOf()
            val newCount = notifCountMap[groupId] ?: 0
            if (newCount <= maxLinesPerGroup) {
                history.forEach {
                    bigText += it + "\n"
                }
            } else {
                // 0..3 covers four indices, which is why otherCount subtracts 4.
                for (i in 0..3) {
                    bigText += history[i] + "\n"
                }
                val and = getString(R.string.and)
                val otherCount = newCount - 4
                bigText += "\n" + and + " " + otherCount + " " + getString(R.string.alerts_other_new_alerts)
            }
            return bigText
        } else {
            return buildContentText(type, data)
        }
    }

    fun loadBitmap(context: Context, drawableId: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, drawableId)
    }
}
