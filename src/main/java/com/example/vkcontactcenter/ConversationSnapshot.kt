/*
 * File-private record holding a last-message timestamp string and an unread count.
 */
package com.example.vkcontactcenter

private data class ConversationSnapshot(
    val lastMessageAt: String,
    val unreadCount: Int
)
