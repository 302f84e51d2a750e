/*
 * Receives push messages, hands every payload to FirebaseMessageStoreService, and builds and posts
 * a notification itself only for message-type pushes. showNotification switches on
 * "notification_type_id" and asks a set of per-type helpers for the title, text, body, large icon,
 * id, tap bundle, channel and whether to show. For alerts, two in-memory maps keyed by group name
 * hold a running count and the latest shortened lines. Successive alerts of one group therefore
 * update a single notification that summarises them. Realm is opened and closed within each helper
 * that reads an alert group's name or mute flag.
 */
package com.lanmenia.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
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

import javax.inject.Inject

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Filled in by onCreate through the app component, so it is set before any message reaches
     * showNotification, which reads vibration, tone and message settings from it.
     */
    @Inject
    lateinit var loginManager: LoginManager
    /**
     * Cap on the stored lines per alert group, and the count up to which getContentBody lists
     * every line instead of a summary.
     */
    private val maxLines = 5
    /**
     * Group name to the number of alerts counted by this service instance. Nothing in this class
     * lowers or clears a count.
     */
    private val notifMap = HashMap<String, Int>()
    /**
     * Group name to shortened alert lines, newest first, trimmed to maxLines by addToTextMap.
     */
    private val textMap = HashMap<String, MutableList<String>>()

    override fun onCreate() {
        super.onCreate()
        (application as App).appComponent.inject(this)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        Timber.d("message received " + message?.data)

        if (message == null)
            return

        Timber.d(message.data.toString())

        val storeIntent =
            Intent(applicationContext, FirebaseMessageStoreService::class.java)
                                .putExtra(
                                    FirebaseMessageStoreService.extraActionKey,
                                    FirebaseMessageStoreService.actionNewNotification
                                )

        // Copied into a HashMap so the payload can travel as a Serializable Intent extra and match
        // showNotification's parameter type.
        val hashMap = HashMap<String, String>()
        message.data.forEach {
            hashMap[it.key] = it.value
        }
        // The store service posts alerts, relays and maintenance and keeps the alert groups'
        // counts between pushes; it posts no messages, so these are posted here.
        startService(storeIntent.putExtra(FirebaseMessageStoreService.dataExtraKey, hashMap))
        // The store service has already received the payload above, so this branch only adds the
        // on-screen notification for messages.
        if (hashMap["notification_type_id"] == FirebaseMessageStoreService.typeMessage)
            showNotification(hashMap)
    }

    /**
     * Each early return ends without posting anything: a missing type id, a null title or a null
     * id. For alerts, the group count and stored lines are updated before the mute check, so a
     * muted group's count still grows.
     */
    fun showNotification(data: HashMap<String, String>) {
        Timber.d("message received $data")


        val typeID = data["notification_type_id"]

        Timber.d("Notification ID: $typeID")

        if (typeID == null)
            return

        val notificationTitle = getNotificationTitle(typeID, data)

        Timber.d("Notification title: $notificationTitle")

        if (notificationTitle == null)
            return

        var notificationTag = ""
        if (typeID == FirebaseMessageStoreService.typeAlert) {
            // Must run before getContentText and getContentBody, which read the updated count. The
            // first alert of a group therefore sees count 1 and shows its own text.
            val groupname = incrementGroupCount(data)
            addToTextMap(data)
            notificationTag = groupname
        }
        val notificationContent = getContentText(typeID, data)

        val largeIconBitmap = getLargeIcon(typeID, data)

        // Alerts of one group share an id, so the new notification replaces the earlier one
        // instead of adding another.
        val notificationId = getNotificationId(typeID, data)
        val contentBody = getContentBody(typeID, data)
        val bundle = createBundle(typeID, data)

        val channelID = getChannelId(typeID)
        Timber.d("Determined Id: " + notificationId + ", Should show: " + shouldShowNotification(typeID, data))
        if (notificationId == null)
            return

        if (shouldShowNotification(typeID, data)) {
            val builder = NotificationCompat.Builder(applicationContext, channelID).apply {
                setContentTitle(notificationTitle)
                setContentText(notificationContent)
                setSmallIcon(R.drawable.ic_notification)
                setLargeIcon(largeIconBitmap)
                setAutoCancel(true)
                setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))

                //VIBRATE
                val selectedVibrPattern = loginManager.getVibratePattern()
                // The vibration pattern and tone come from the user's saved settings on each post,
                // so a changed setting applies to the next notification.
                setVibrate(VibrationPatterns.getPattern(selectedVibrPattern))
                //SOUND
                setSound(loginManager.getToneUri())

                //LED
                setLights(ContextCompat.getColor(
                    applicationContext,
                    R.color.colorPrimary
                ), 1000, 1000)

                //PRIORITY (from Android O on, the channel's importance)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                // Only grouped alerts get a delete intent. On dismissal the store service receives
                // actionClearNotificationCount with the group name under "notification_type_id".
                if (!TextUtils.isEmpty(notificationTag)) {
                    val deleteIntent =
                        Intent(
                            applicationContext,
                            FirebaseMessageStoreService::class.java
                        )

                    deleteIntent.putExtra(
                        FirebaseMessageStoreService.extraActionKey,
                        FirebaseMessageStoreService.actionClearNotificationCount
                    )
                    deleteIntent.putExtra(
                        "notification_type_id",
                        notificationTag
                    )
                    // The request code is the notification id, so each group has its own delete
                    // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras when the group's
                    // notification is posted again.
                    setDeleteIntent(
                        PendingIntent.getService(
                            applicationContext,
                            notificationId,
                            deleteIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }

                //BUNDLE
                if (bundle != null) {
                    val activityIntent = Intent(applicationContext, MenuFragmentActivity::class.java).apply {
                        putExtras(bundle)
                    }
                    // Tapping opens MenuFragmentActivity with the bundle's tab extra. Types that
                    // get no bundle post a notification with no tap action.
                    setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext,
                            notificationId,
                            activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }
            }

            // The channel is created just before posting because, from Android O on, a
            // notification on a missing channel is not shown.
            FirebaseMessageStoreService.createChannel(applicationContext, channelID)
            with(NotificationManagerCompat.from(applicationContext)) {
                // The collapsed view shows the content text, and the expanded BigTextStyle view
                // shows contentBody, which for alerts is the multi-line summary.
                notify(notificationId, NotificationCompat.BigTextStyle(builder).bigText(contentBody).build())
            }
        }

    }

    /**
     * Drops one character at a time from the end until the text plus the dots string fits in 70%
     * of the screen width, measured at the dp_14 text size. For example, a 1000 px wide screen
     * allows 700 px. The dots are appended even when nothing was cut.
     */
    private fun shortenText(text: String): String {
        val dots = getString(R.string.dots)
        var finalText = text
        // measure text width
        val screenWidth = ScreenUtils.getScreenWidth().times(0.7)
        val paint = Paint()
        val textSize = resources.getDimension(R.dimen.dp_14)
        paint.textSize = textSize
        var totalSize = paint.measureText(finalText) + paint.measureText(dots)
        Timber.d("shortenText: width is: $screenWidth total size is: $totalSize")
        while (totalSize > screenWidth) {
            Timber.d("final text is: $finalText total size is $totalSize")
            finalText = finalText.substring(0, finalText.length - 1)
            totalSize = paint.measureText(finalText) + paint.measureText(dots)
        }
        finalText += dots
        return finalText
    }

    /**
     * Relay and maintenance pushes always show, as do unknown types. An alert is hidden only when
     * its group exists in Realm and is muted. A message needs both "shouldShowAlert" equal to
     * "true" and messages enabled in settings.
     */
    private fun shouldShowNotification(typeId: String?, data: HashMap<String, String>): Boolean {
        when (typeId) {
            FirebaseMessageStoreService.typeRelay -> {
                return true
            }
            FirebaseMessageStoreService.typeAlert -> {
                val group = data["groupname"]
                val realm = Realm.getDefaultInstance()
                val alertGroup =
                    realm.where(
                        AlertGroup::class.java
                    ).equalTo(
                        "groupId",
                        group
                    ).findFirst()
                // A group with no Realm record counts as not muted.
                var showNotification = true
                if (alertGroup != null)
                    showNotification = !alertGroup.isMuted
                realm.close()
                return showNotification
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                return true
            }
            FirebaseMessageStoreService.typeMessage -> {
                return data["shouldShowAlert"] == "true" && loginManager.isMessagesEnabled()
            }
        }
        return true
    }

    /**
     * The id decides which notifications replace each other. Relay ids hash car number plus relay
     * title, so a new state for the same relay replaces the old one. Alerts hash the group name,
     * or take a random id when the group is missing. Messages always get a random id, so each
     * stays separate. An unknown type returns null, which stops showNotification.
     */
    private fun getNotificationId(typeId: String?, data: HashMap<String, String>): Int? {

        when (typeId) {
            FirebaseMessageStoreService.typeRelay -> {
                val carNumber = data["car_number"]
                val relayTitle = data["relay_title"]
                // A missing key is rendered as "null" in the template, so the id is still stable
                // for the same pair of values.
                return "$carNumber$relayTitle".hashCode()
            }
            FirebaseMessageStoreService.typeAlert -> {
                val group = data["groupname"]
                return group?.hashCode() ?: (Math.random() * Int.MAX_VALUE).toInt()
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                val carNumber = data["car_number"] ?: ""
                val title = data["service_title"] ?: ""
                return "$carNumber$title".hashCode()
            }
            FirebaseMessageStoreService.typeMessage -> {
                return (Math.random() * Int.MAX_VALUE).toInt()
            }
        }
        return null
    }

    /**
     * Builds the single-line text. Relay: the state is flipped when inverted, so "relay_state"
     * "true" with "relay_is_inverted" "true" reads as off. Alert: the group's own text when the
     * count is 1, otherwise for example "3" plus the new-alerts string. Maintenance and message
     * use "text" and "body".
     */
    private fun getContentText(
        typeId: String?,
        data: HashMap<String, String>
    ): String {

        when (typeId) {
            FirebaseMessageStoreService.typeRelay -> {
                val relayName = data["relay_title"]
                val relayState = data["relay_state"]
                var isOn = relayState == "true"
                val relayInverted = data["relay_is_inverted"]
                if (relayInverted == "true")
                    isOn = !isOn

                val relayType = data["relay_type"]

                val stateText: String
                if (isOn) {
                    // Any type other than Relay.TYPE_BASIC, including a missing one, gets the
                    // engine wording.
                    stateText = if (relayType == Relay.TYPE_BASIC) {
                        applicationContext.getString(R.string.relay_basic_on)
                    } else {
                        applicationContext.getString(R.string.relay_engine_on)
                    }
                } else {
                    stateText = if (relayType == Relay.TYPE_BASIC) {
                        applicationContext.getString(R.string.relay_basic_off)
                    } else {
                        applicationContext.getString(R.string.relay_engine_off)
                    }
                }
                return "$relayName ${getString(R.string.relay_is_now)} $stateText"
            }
            FirebaseMessageStoreService.typeAlert -> {
                val group = data["groupname"]
                val count = notifMap[group] ?: 1
                val content = if (count == 1) {
                    data["text"] ?: ""
                } else {
                    "$count ${applicationContext.getString(R.string.alerts_new_alerts)}"
                }
                return content
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                return data["text"] ?: ""
            }

            FirebaseMessageStoreService.typeMessage -> {
                return data["body"] ?: ""
            }
            else -> return ""
        }
    }

    /**
     * Chooses the tab MenuFragmentActivity opens on tap. Maintenance needs a "notification_type"
     * key, or no bundle is made. "licence" maps to the licence car-detail type and anything else
     * to the other type. The car name is "number label", for example "AB123 Van".
     */
    private fun createBundle(typeId: String?, data: HashMap<String, String>): Bundle? {

        when (typeId) {
            FirebaseMessageStoreService.typeAlert -> {
                return Bundle().apply {
                    putInt(MenuFragmentActivity.extraKey, MenuFragmentActivity.alertTab)
                }
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                if (!data.containsKey("notification_type"))
                    return null
                val maintenanceKind = data["notification_type"] ?: ""

                val maintenanceType =
                    if (maintenanceKind == "licence") {
                        CarDetailKeys.licenceType
                    } else {
                        CarDetailKeys.otherType
                    }
                return Bundle().apply {
                    putInt(
                        MenuFragmentActivity.extraKey,
                        MenuFragmentActivity.maintenanceTab
                    )
                    putString(CarDetailKeys.carIdKey, data["car_id"])
                    putString(CarDetailKeys.carTypeKey, maintenanceType)
                    val carNumber = data["car_number"] ?: ""
                    val carLabel = data["car_label"] ?: ""
                    val fullTitle = "$carNumber $carLabel"
                    putString(CarDetailKeys.carNameKey, fullTitle)

                }
            }
            FirebaseMessageStoreService.typeRelay -> {
                return Bundle().apply {
                    putInt(MenuFragmentActivity.extraKey, MenuFragmentActivity.relayTab)
                }
            }
            FirebaseMessageStoreService.typeMessage -> {
                return Bundle().apply {
                    putInt(MenuFragmentActivity.extraKey, MenuFragmentActivity.messagesTab)
                    putString("title", getString(R.string.messages_new_message).trim())
                }
            }
        }
        return null
    }

    /**
     * Relay titles read "label (number)". Alert titles prefer the Realm group's name, then the
     * push's "typename", and fall back to the unknown-group string. A null return for an unknown
     * type stops showNotification.
     */
    private fun getNotificationTitle(typeId: String?, data: HashMap<String, String>): String? {
        when (typeId) {
            FirebaseMessageStoreService.typeRelay -> {
                return "${data["car_label"]} (${data["car_number"]})"
            }
            FirebaseMessageStoreService.typeAlert -> {
                // Alert notification title
                val realm = Realm.getDefaultInstance()
                val group = data["groupname"]
                val alertGroup =
                    realm.where(
                        AlertGroup::class.java
                    ).equalTo(
                        "groupId",
                        group
                    ).findFirst()
                val title = if (alertGroup != null) {
                    if (alertGroup.name.isNotEmpty()) {
                        alertGroup.name
                    } else {
                        getString(R.string.group_unknown)
                    }
                } else {
                    val typeName = data["typename"]
                    if (typeName == null || typeName.isEmpty()) {
                        getString(R.string.group_unknown)
                    } else {
                        typeName
                    }
                }
                realm.close()
                Timber.d("Determined notification title: $title")

                return title
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                return getString(R.string.maintenance_title)
            }
            FirebaseMessageStoreService.typeMessage -> {
                return getString(R.string.messages_new_message).trim()
            }
        }
        return null
    }

    /**
     * Engine relays get the engine icon and every other relay the basic one. GroupIcons returning
     * 0 means the group has no icon, so no large icon is set. Messages and unknown types get null.
     */
    private fun getLargeIcon(typeId: String?, data: HashMap<String, String>): Bitmap? {
        when (typeId) {
            FirebaseMessageStoreService.typeRelay -> {
                val relayType = data["relay_type"]
                val iconId = if (relayType == Relay.TYPE_ENGINE) {
                    R.drawable.ic_relay_engine
                } else {
                    R.drawable.ic_relay_basic
                }
                return decodeBitmap(applicationContext, iconId)
            }
            FirebaseMessageStoreService.typeAlert -> {
                val groupName = data["groupname"]
                val alertIconId = if (groupName != null) GroupIcons.getGroupIcon(groupName) else 0
                return if (alertIconId != 0) {
                    decodeBitmap(applicationContext, alertIconId)
                } else {
                    null
                }
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                return decodeBitmap(applicationContext, R.drawable.ic_alerts_technical)
            }
        }

        return null
    }

    fun decodeBitmap(context: Context, drawableId: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, drawableId)
    }

    /**
     * Unknown types get an empty channel id.
     */
    private fun getChannelId(typeId: String?): String {
        // Must return a channel id that FirebaseMessageStoreService.createChannel builds, since
        // notify posts to that channel.
        return when (typeId) {
            FirebaseMessageStoreService.typeAlert -> {
                FirebaseMessageStoreService.channelAlerts
            }
            FirebaseMessageStoreService.typeRelay -> {
                FirebaseMessageStoreService.channelRelay
            }
            FirebaseMessageStoreService.typeMaintenance -> {
                FirebaseMessageStoreService.channelMaintenance
            }
            FirebaseMessageStoreService.typeMessage -> {
                FirebaseMessageStoreService.channelMessages
            }
            else -> ""
        }

    }

    /**
     * Stores nothing when the group name or the shortened text is empty. A new line goes to the
     * front, and the list is cut to maxLines. For example, five stored lines plus one new line
     * become six, and the oldest is dropped.
     */
    private fun addToTextMap(data: HashMap<String, String>) {
        val groupName = data["groupname"] ?: ""
        val text = data["text"] ?: ""
        val finalText = shortenText(text)

        if (!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(finalText)) {
            if (textMap.containsKey(groupName)) {
                val alerts = textMap[groupName] ?: mutableListOf()
                alerts.add(0, finalText)
                val alertsCut = if (alerts.size <= maxLines) alerts.subList(
                    0,
                    alerts.size
                ) else alerts.subList(0, maxLines)
                // Copied because subList is a view over the list being replaced.
                textMap[groupName] = alertsCut.toMutableList()
            } else {
                val alerts = mutableListOf<String>()
                alerts.add(finalText)
                textMap[groupName] = alerts
            }
        }
    }

    /**
     * Returns the group name, which showNotification uses as the tag for the delete intent, or ""
     * when the push has no group, which means no delete intent is attached.
     */
    private fun incrementGroupCount(data: HashMap<String, String>): String {
        val groupName = data["groupname"]
        return if (groupName != null) {
            val number = notifMap[groupName] ?: 0
            notifMap[groupName] = number + 1
            Timber.d("count increased for $groupName new count is ${notifMap[groupName]}")
            groupName
        } else {
            ""
        }
    }

    /**
     * Only alerts get a multi-line body; other types reuse the content text. Up to maxLines
     * alerts, every stored line is listed newest first. Above that, the first four lines are kept
     * and the rest are summarised. For example, a count of 7 gives four lines, a blank line, then
     * "and 3" plus the other-new-alerts string.
     */
    private fun getContentBody(typeId: String?, data: HashMap<String, String>): String {

        when (typeId) {
            FirebaseMessageStoreService.typeAlert -> {
                var text = ""
                val groupName = data["groupname"]
                val alerts = textMap[groupName] ?: mutableListOf<String>()
                val alertCount = notifMap[groupName] ?: 0

                if (alertCount <= maxLines) {
                    alerts.forEach { alert ->
                        text += "$alert\n"
                    }
                } else {
                    for (i in 0..3)
                        text = "$text${alerts[i]}\n"
                    val andText = getString(R.string.and)
                    // The 4 matches the four lines listed above, so the remaining number counts
                    // every alert not shown.
                    text = "$text\n$andText ${alertCount - 4} " + getString(R.string.alerts_other_new_alerts)
                }
                return text
            }
            else -> return getContentText(typeId, data)
        }
    }

}
