/*
 * Immutable per-peer conversation summary; timestamps, direction and delivery status are plain
 * strings.
 */
package com.example.vkcontactcenter

data class Conversation(
    val peerId: Long,
    val title: String,
    val avatarUrl: String,
    val lastMessageText: String,
    val lastMessageAt: String,
    val unreadCount: Int,
    val lastMessageDirection: String,
    val lastMessageDeliveryStatus: String
)
