package com.example.vkcontactcenter

/**
 * Unknown roles pass through unchanged; only a blank role becomes "доступ".
 */
internal fun roleLabel(role: String): String {
    return when (role) {
        "owner" -> "владелец"
        "administrator" -> "администратор"
        "editor" -> "редактор"
        "developer" -> "разработчик"
        else -> role.ifBlank { "доступ" }
    }
}
