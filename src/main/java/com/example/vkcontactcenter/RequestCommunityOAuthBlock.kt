/*
 * Starts OAuth for one community by its id and returns the start data the API gives back.
 */
package com.example.vkcontactcenter

internal class RequestCommunityOAuthBlock(
    private val activity: MainActivity,
    private val community: Community
) {
    suspend operator fun invoke(): CommunityOAuthStart =
        activity.api.startCommunityOAuth(activity.sessionToken, community.id)
}
