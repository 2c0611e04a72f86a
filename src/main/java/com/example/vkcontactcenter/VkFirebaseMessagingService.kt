/*
 * Handles Firebase Cloud Messaging events for the app. Each new device token is saved in shared
 * preferences and, when a session token is already stored there, is sent to the backend on a
 * separate thread. Each incoming message becomes a notification that opens MainActivity with the
 * conversation identifiers as extras. The companion constants are the preference keys and intent
 * extras this service reads and writes, and the internal ones can also be used elsewhere in the
 * module.
 */
package com.example.vkcontactcenter

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class VkFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
        // The FCM token is stored first, so it is kept even when no session exists yet and
        // registration is skipped.
        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, "").orEmpty()
        if (sessionToken.isNotBlank()) {
            registerTokenInBackground(sessionToken, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        NotificationChannels.ensureMessages(this)
        // Title and body each fall back from the notification payload to the data payload, then to
        // a fixed text, so a data-only message with no "title" key still shows the app name.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "VK Contact Centre"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "Новое сообщение"
        showPushNotification(message, title, body)
    }

    private fun registerTokenInBackground(sessionToken: String, fcmToken: String) {
        val backendUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(KEY_SERVER_URL, DEFAULT_SERVER_URL).orEmpty()
        Thread {
            // runCatching swallows any network or parsing failure, so a failed registration is
            // silent and is not retried here.
            runCatching {
                ContactCenterApi(normalizeBackendUrl(backendUrl)).registerPushToken(sessionToken, fcmToken)
            }
        }.start()
    }

    private fun showPushNotification(message: RemoteMessage, title: String, body: String) {
        // On Android 13 and above, without POST_NOTIFICATIONS granted, the message is dropped
        // without any notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A missing or non-numeric id becomes 0; for example "abc" gives 0L.
            putExtra(EXTRA_OPEN_COMMUNITY_ID, message.data["community_id"]?.toLongOrNull() ?: 0L)
            putExtra(EXTRA_OPEN_PEER_ID, message.data["peer_id"]?.toLongOrNull() ?: 0L)
            putExtra(EXTRA_OPEN_MESSAGE_ID, message.data["message_id"]?.toLongOrNull() ?: 0L)
            putExtra(EXTRA_FROM_PUSH, true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push, and its
        // extras are replaced by those of the latest message.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, NotificationChannels.MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setPriority(Notification.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setGroup("vkcc_messages")
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .build()
        val manager = getSystemService(NotificationManager::class.java)
        // A fixed ID makes each push replace the previous notification instead of adding another.
        manager.notify(NotificationChannels.MESSAGES_NOTIFICATION_ID, notification)
    }

    // Trims trailing slashes and defaults to http:// when no scheme is given
    private fun normalizeBackendUrl(value: String): String {
        val normalized = value.trim().trimEnd('/')
        return when {
            normalized.startsWith("http://") || normalized.startsWith("https://") -> normalized
            else -> "http://$normalized"
        }
    }

    companion object {
        internal const val PREFS_NAME = "vk_contact_center"
        internal const val KEY_FCM_TOKEN = "fcm_token"
        internal const val KEY_SESSION_TOKEN = "session_token"
        // The server address that the user enters on MainActivity's screen.
        internal const val KEY_SERVER_URL = "server_url"
        /**
         * Used when no server address has been saved yet.
         */
        internal const val DEFAULT_SERVER_URL = "https://backend.example"

        internal const val EXTRA_OPEN_COMMUNITY_ID = "vkcc_open_community_id"
        private const val EXTRA_OPEN_PEER_ID = "vkcc_open_peer_id"
        private const val EXTRA_OPEN_MESSAGE_ID = "vkcc_open_message_id"
        private const val EXTRA_FROM_PUSH = "vkcc_from_push"
    }
}
