/*
 * Community identified by numeric ID; screen name and type may be null.
 */
package com.example.vkcontactcenter

data class ResolvedCommunity(
    val id: Long,
    val screenName: String?,
    val type: String?
)
