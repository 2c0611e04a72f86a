package com.example.vkcontactcenter

import android.content.Intent
import android.os.Looper
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommunitiesTest : ScreenTest() {
    @Test
    fun connectAnExistingCommunity() {
        val screen = launchSignedIn()
        screen.click(R.id.connect)
        // The second line is the messagesWarning that showConnected adds when it is not blank.
        screen.waitForStatus("Магазин у дома: подключено (user)\nДля сообщений нужен ключ сообщества")
        assertEquals("Магазин у дома · владелец · подключено", screen.communityLabels()[0])
    }

    @Test
    fun connectByLinkAndCommunityKey() {
        val screen = launchSignedIn()
        screen.type(R.id.community_link, "https://vk.com/tea_club")
        screen.type(R.id.community_key, "vk1.key")
        screen.click(R.id.connect_by_key)
        screen.waitForStatus("Клуб любителей чая: подключено (community_token)")
        assertEquals("Клуб любителей чая · администратор · подключено", screen.communityLabels()[1])
    }

    @Test
    fun connectThroughVkOAuthFollowsTheGrantUntilDone() {
        val screen = launchSignedIn()
        screen.click(R.id.connect_oauth)
        screen.waitForStatus("Разрешите доступ на странице VK")
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // One poll period passes while the grant is still pending, so the status must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Разрешите доступ на странице VK", screen.text(R.id.status))
        // The test loads the authorize page itself, in place of a person granting access. It then
        // keeps advancing the clock until a poll sees the grant done.
        URL(page.dataString).readText()
        waitUntil("the grant done") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            screen.text(R.id.status) == "Сообщество подключено: Магазин у дома"
        }
        waitUntil("the list reloaded") { screen.communityLabels()[0] == "Магазин у дома · владелец · подключено" }
    }

    @Test
    fun saveTheCallbackConfirmation() {
        val screen = launchSignedIn()
        api.connectCommunity(session, 101, "vk1.key")
        screen.type(R.id.callback_confirmation, "a1b2c3")
        screen.click(R.id.save_callback)
        screen.waitForStatus("Строка подтверждения сохранена")
        assertTrue(api.autoSetupPush(session, 101).callbackSettingsOk)
    }

    @Test
    fun setUpPushDelivery() {
        val screen = launchSignedIn()
        api.connectCommunity(session, 101, "vk1.key")
        screen.click(R.id.setup_push)
        screen.waitForStatus(
            "Push: callback\n${backend.url}/callback/101\nНе хватает событий: message_new, message_reply, message_edit"
        )
    }

    @Test
    fun disconnectACommunity() {
        // The API call below needs a session before the screen is launched. launchSignedIn then
        // signs in again and keeps that session for the screen.
        keepSession()
        api.connectCommunity(session, 101, "vk1.key")
        val screen = launchSignedIn()
        assertEquals("Магазин у дома · владелец · подключено", screen.communityLabels()[0])
        screen.click(R.id.disconnect)
        screen.waitForStatus("Сообщество отключено")
        assertEquals("Магазин у дома · владелец · нужно подключить", screen.communityLabels()[0])
    }
}
