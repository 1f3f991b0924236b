/*
 * Pairs a token with its expiresAt time, both kept as unparsed strings.
 */
package com.drarira.appmanager.data.model

data class LoginResponse(
    val token: String,
    val expiresAt: String
)
