/*
 * Application startup creates the message notification channel first, then initializes the VK ID
 * SDK.
 */
package com.example.vkcontactcenter

import android.app.Application
import com.vk.id.VKID

class VkContactCenterApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationChannels.ensureMessages(this)
        VKID.init(this)
    }
}
