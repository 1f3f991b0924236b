/*
 * Immutable record of one request: requester, status and time as text, with nullable device
 * identifiers and details.
 */
package com.drarira.appmanager.data.model

/**
 * The generated equals compares all twelve fields.
 */
data class DeviceRequest(
    val id: Int,
    val firstName: String,
    val lastName: String,
    val email: String,
    val status: String,
    val androidId: String?,
    val serialNumber: String?,
    val macAddress: String?,
    val requestedAt: String,
    val deviceBrand: String?,
    val deviceModel: String?,
    val androidVersion: String?
)
