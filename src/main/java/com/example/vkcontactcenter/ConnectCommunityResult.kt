/*
 * Outcome of connecting a community: the updated community plus the server's warning and
 * connection mode strings.
 */
package com.example.vkcontactcenter

data class ConnectCommunityResult(
    val community: Community,
    val messagesWarning: String,
    val connectionMode: String,
)
