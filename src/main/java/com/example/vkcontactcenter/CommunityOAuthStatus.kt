/*
 * Status of a community OAuth flow identified by its state; community is null when the response
 * omits it.
 */
package com.example.vkcontactcenter

data class CommunityOAuthStatus(
    val status: String,
    val state: String,
    val communityId: Long,
    val community: Community?,
    val error: String,
)
