/*
 * Connects an existing community by id, then reloads the community list with the same session
 * token and returns both results as a pair.
 */
package com.example.vkcontactcenter

internal class ConnectExistingCommunityBlock(
    private val activity: MainActivity,
    private val community: Community
) {
    suspend operator fun invoke(): Pair<ConnectCommunityResult, List<Community>> {
        val result = activity.api.connectExistingCommunity(activity.sessionToken, community.id)
        val loaded = activity.api.loadCommunities(activity.sessionToken)
        return result to loaded
    }
}
