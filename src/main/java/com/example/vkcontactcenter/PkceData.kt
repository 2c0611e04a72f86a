/*
 * File-private bundle of a PKCE code verifier, its challenge, and a state string.
 */
package com.example.vkcontactcenter

private data class PkceData(
    val codeVerifier: String,
    val codeChallenge: String,
    val state: String
)
