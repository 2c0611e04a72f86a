/*
 * File-private pair of a code verifier and a state string.
 */
package com.example.vkcontactcenter

private data class PendingVkIdLogin(
    val codeVerifier: String,
    val state: String
)
