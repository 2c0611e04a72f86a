package com.example.vkcontactcenter

import android.app.NotificationManager
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : ScreenTest() {
    @Test
    fun startCreatesTheChannelAndTellsOfANewerVersion() {
        System.getProperty("backend.url")?.let { prefs.edit().putString("server_url", it).apply() }
        val screen = launch()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(NotificationChannels.MESSAGES))
        screen.waitForStatus("Доступна новая версия 1.2")
        // Prints the visible texts of the screen in reading order.
        println(screenText(screen.window.decorView).filter { it.isNotBlank() }.joinToString("\n"))
    }

    @Test
    fun versionCheckTellsLatestAndRequiredUpdate() {
        // Published code 1 gives the latest-version line and code 5 gives the required-update
        // line.
        backend.publishedVersionCode = 1
        launch().waitForStatus("Установлена последняя версия")
        backend.publishedVersionCode = 5
        launch().waitForStatus("Нужно обновить приложение до версии 1.5")
    }
}
