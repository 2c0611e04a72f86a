/*
 * Holds one community as parsed from the server, with its connection and token state, and renders
 * a one-line label for it through toString.
 */
package com.example.vkcontactcenter

data class Community(
    val id: Long,
    val name: String,
    val role: String,
    val isConnected: Boolean,
    val canConnect: Boolean,
    val canReply: Boolean,
    val unreadCount: Int = 0,
    val photo100: String = "",
    val photo200: String = "",
    val tokenStatus: String = "",
    val tokenError: String = "",
    val tokenRevoked: Boolean = false,
) {
    override fun toString(): String {
        // The order of the branches sets precedence: a revoked key wins over an "error" status,
        // which wins over connected, so a connected community with a revoked key shows "ключ
        // отозван".
        val status = when {
            tokenRevoked -> "ключ отозван"
            tokenStatus == "error" -> "проверьте ключ"
            isConnected -> "подключено"
            else -> "нужно подключить"
        }
        return "$name · ${roleLabel(role)} · $status"
    }
}
