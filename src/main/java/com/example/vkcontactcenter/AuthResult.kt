/*
 * Pairs a session token with the list of communities that came back with it.
 */
package com.example.vkcontactcenter

data class AuthResult(val sessionToken: String, val communities: List<Community>)
