/*
 * Carries the authorize URL, state and expiry returned when a community OAuth flow starts.
 */
package com.example.vkcontactcenter

data class CommunityOAuthStart(
    val authorizeUrl: String,
    val state: String,
    val expiresAt: String,
)
