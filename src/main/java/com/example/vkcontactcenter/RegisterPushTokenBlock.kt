/*
 * Sends the push token to the server together with the activity's current session token.
 */
package com.example.vkcontactcenter

internal class RegisterPushTokenBlock(
    private val activity: MainActivity,
    private val token: String
) {
    suspend operator fun invoke() {
        activity.api.registerPushToken(activity.sessionToken, token)
    }
}
