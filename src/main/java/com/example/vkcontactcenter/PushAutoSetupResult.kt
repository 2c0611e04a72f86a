/*
 * Callback setup outcome: server, mode, enabled and missing events, settings status, optional
 * community.
 */
package com.example.vkcontactcenter

data class PushAutoSetupResult(
    val callbackUrl: String,
    val serverId: Long,
    val mode: String,
    val enabledEvents: List<String>,
    val missingEvents: List<String>,
    val callbackSettingsOk: Boolean,
    val community: Community?
)
