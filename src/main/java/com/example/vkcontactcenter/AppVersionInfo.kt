/*
 * Immutable value describing an app release: version numbers, update flags, download links,
 * checksum, size and release notes.
 */
package com.example.vkcontactcenter

data class AppVersionInfo(
    val versionName: String,
    val versionCode: Int,
    val minSupportedVersionCode: Int,
    val requiredUpdateDelta: Int,
    val forceUpdate: Boolean,
    val apkUrl: String,
    val pageUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
)
