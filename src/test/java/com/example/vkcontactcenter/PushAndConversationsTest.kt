package com.example.vkcontactcenter

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.widget.Spinner
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushAndConversationsTest : ScreenTest() {
    private val service by lazy { Robolectric.setupService(VkFirebaseMessagingService::class.java) }
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun syncAndReadConversationsWithTheSyncErrorShown() {
        val screen = launchSignedIn()
        api.connectCommunity(session, 101, "vk1.key")
        screen.click(R.id.sync)
        // The unread count appears only for the first conversation. The second one is outgoing, so
        // it shows the "Вы:" prefix and its delivery status.
        val conversations = "Анна Петрова · 2026-12-17T09:12:00Z · непрочитанных: 2\nЗаказ уже в пути?\n\n" +
            "Олег Смирнов · 2026-12-16T18:40:00Z\nВы: Спасибо, получил! (read)"
        waitUntil("conversations") { screen.text(R.id.conversations) == conversations }
        // Community 102 is not connected, so its sync fails and the status carries the server's
        // error.
        screen.findViewById<Spinner>(R.id.communities).setSelection(1)
        screen.click(R.id.sync)
        screen.waitForStatus("Сообщество не подключено")
    }

    @Test
    fun newPushTokenIsSavedAndRegisteredWhenSignedIn() {
        // Without a kept session, the token is only saved.
        service.onNewToken("fcm-1")
        assertEquals("fcm-1", prefs.getString("fcm_token", ""))
        keepSession()
        service.onNewToken("fcm-2")
        waitUntil("the token at the chosen server") { backend.pushTokens[session] == "fcm-2" }
        // Exactly one token was registered, the one received after the session was kept.
        assertEquals(1, backend.pushTokens.size)
    }

    @Test
    fun pushShowsANotificationWhoseTapOpensTheCommunityConversations() {
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "Тихо").build())
        // Before the permission is granted, nothing is posted.
        assertTrue(notifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(RemoteMessage.Builder("app").build())
        // A push without title or body data gets the default title and text.
        assertEquals("VK Contact Centre", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Новое сообщение", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        val push = RemoteMessage.Builder("app").addData("title", "Мария Иванова").addData("body", "Когда встреча?")
            .addData("community_id", "102").addData("peer_id", "6001").build()
        service.onMessageReceived(push)
        // Still only one notification, now with the push's own title and body.
        val notification = notifications.single()
        assertEquals("Мария Иванова", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Когда встреча?", notification.extras.getString(Notification.EXTRA_TEXT))

        keepSession()
        api.connectCommunity(session, 102, "vk1.key")
        // The launch intent carries community_id 102, so the screen should select that community
        // and show its conversations.
        val screen = launch(shadowOf(notification.contentIntent).savedIntent)
        waitUntil("the community's conversations") { screen.text(R.id.conversations).startsWith("Мария Иванова") }
        assertEquals(102L, (screen.findViewById<Spinner>(R.id.communities).selectedItem as Community).id)
    }
}
