/*
 * Saves callback settings for one community, sending its id and the confirmation string with the
 * session token.
 */
package com.example.vkcontactcenter

internal class SaveCallbackConfirmationBlock(
    private val activity: MainActivity,
    private val community: Community,
    private val confirmation: String
) {
    suspend operator fun invoke() {
        activity.api.saveCallbackSettings(activity.sessionToken, community.id, confirmation)
    }
}
