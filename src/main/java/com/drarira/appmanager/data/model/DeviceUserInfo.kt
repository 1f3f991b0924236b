/*
 * Name and email are required; device and reviewedAt default to null.
 */
package com.drarira.appmanager.data.model

data class DeviceUserInfo(
    val firstName: String,
    val lastName: String,
    val email: String,
    val device: String? = null,
    val reviewedAt: String? = null
)
