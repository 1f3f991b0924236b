/*
 * Reply to both register and status calls. deviceToken and message are null when the JSON omits
 * them.
 */
package com.drarira.appmanager.data.model

data class RegisterResponse(
    val status: String,
    val deviceToken: String? = null,
    val message: String? = null
)
