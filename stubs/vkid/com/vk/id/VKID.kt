// Stand-in for the VK ID sign-in SDK, which no registry here serves: only the one call that the
// app makes. The app signs in with a VK access token that the operator enters instead.
package com.vk.id

import android.content.Context

object VKID {
    fun init(context: Context) {}
}
