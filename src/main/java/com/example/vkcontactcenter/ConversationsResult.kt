/*
 * Conversation list paired with a non-null sync error string, returned alongside the data.
 */
package com.example.vkcontactcenter

data class ConversationsResult(
    val conversations: List<Conversation>,
    val syncError: String
)
