/*
 * Body of the register POST. Name and email are required, while the device fields default to null,
 * which plain Gson leaves out of the JSON.
 */
package com.drarira.appmanager.data.model

data class RegisterRequest(
    val firstName: String,
    val lastName: String,
    val email: String,
    val serialNumber: String? = null,
    val macAddress: String? = null,
    val androidId: String? = null,
    val deviceBrand: String? = null,
    val deviceModel: String? = null,
    val androidVersion: String? = null,
    val deviceFingerprint: String? = null
)
