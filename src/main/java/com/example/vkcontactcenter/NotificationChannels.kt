/*
 * Creates the high-importance channel for incoming-message alerts, with vibration, lights and the
 * default notification sound. ensureMessages must run before anything posts to MESSAGES; the app
 * class calls it at startup.
 */
package com.example.vkcontactcenter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager

object NotificationChannels {
    const val MESSAGES = "vk_contact_center_messages_v2"
    /**
     * Posting again with this ID and the same tag replaces the previous notification instead of
     * adding another.
     */
    const val MESSAGES_NOTIFICATION_ID = 24001
    const val MESSAGES_NOTIFICATION_TAG = "vkcc_messages"

    fun ensureMessages(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            MESSAGES,
            "Сообщения сообществ",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Всплывающие уведомления о новых входящих сообщениях"
            enableVibration(true)
            enableLights(true)
            lightColor = Color.rgb(38, 136, 235)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        // For an existing channel ID, Android only updates name and description; importance, sound
        // and lights stay as first created.
        manager.createNotificationChannel(channel)
    }
}
