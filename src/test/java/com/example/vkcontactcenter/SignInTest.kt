package com.example.vkcontactcenter

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : ScreenTest() {
    private val labels = listOf(
        "Магазин у дома · владелец · нужно подключить",
        "Клуб любителей чая · администратор · нужно подключить",
        "Новости района · редактор · нужно подключить",
    )

    @Test
    fun signInKeepsTheSessionListsCommunitiesAndRegistersThePushToken() {
        // Saved before sign-in, so onSignedIn registers it once a session exists.
        prefs.edit().putString("fcm_token", "push-1").apply()
        val screen = launch()
        screen.type(R.id.vk_token, "vk-access")
        screen.click(R.id.sign_in)
        waitUntil("communities") { screen.communityLabels().isNotEmpty() }
        assertEquals(labels, screen.communityLabels())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.sign_in_form).visibility)
        val kept = prefs.getString("session_token", "")!!
        assertEquals(screen.sessionToken, kept)
        waitUntil("push token at the stand-in") { backend.pushTokens[kept] == "push-1" }
    }

    @Test
    fun keptSessionGoesStraightToTheCommunities() {
        val screen = launchSignedIn()
        assertEquals(labels, screen.communityLabels())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.sign_in_form).visibility)
    }

    @Test
    fun refusedSignInShowsTheServerMessage() {
        val screen = launch()
        screen.waitForStatus("Доступна новая версия 1.2")
        screen.click(R.id.sign_in)
        screen.waitForStatus("Не заполнено поле access_token")
        assertEquals("", prefs.getString("session_token", ""))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.sign_in_form).visibility)
    }

    @Test
    fun signInWithVkIdCodeAndWithVkOAuthCode() {
        val byCode = api.loginWithVkCode("code", "device", "verifier", "state")
        val byOAuthCode = api.loginWithVkOAuthCode("oauth-code")
        // Each login method gives its own non-blank session.
        assertTrue(byCode.sessionToken.isNotBlank() && byCode.sessionToken != byOAuthCode.sessionToken)
        assertEquals(labels, byCode.communities.map { it.toString() })
        assertEquals(api.loadCommunities(byOAuthCode.sessionToken), byOAuthCode.communities)
    }

    @Test
    fun communityLabelsRankTheirStatesAndNameTheirRoles() {
        val community = Community(1, "Клуб", "owner", isConnected = true, canConnect = true, canReply = true)
        assertEquals("Клуб · владелец · подключено", community.toString())
        // A revoked key outranks a plain key error in the label.
        assertEquals("Клуб · владелец · проверьте ключ", community.copy(tokenStatus = "error").toString())
        assertEquals("Клуб · владелец · ключ отозван", community.copy(tokenStatus = "error", tokenRevoked = true).toString())
        // An unknown role is shown as given, and a blank role falls back to a general word.
        assertEquals(
            listOf("администратор", "редактор", "разработчик", "moderator", "доступ"),
            listOf("administrator", "editor", "developer", "moderator", " ").map(::roleLabel),
        )
    }
}
