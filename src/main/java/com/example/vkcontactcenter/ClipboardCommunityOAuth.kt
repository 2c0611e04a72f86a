/*
 * Pairs a community token with an optional authorized user ID; visible only inside this file.
 */
package com.example.vkcontactcenter

private data class ClipboardCommunityOAuth(
    val token: String,
    val authorizedUserId: Long?,
)
