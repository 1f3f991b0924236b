/*
 * Gson model of one app from the apps list. Fields typed nullable come back null when the JSON
 * omits them, and latestVersion nests an AppVersion.
 */
package com.drarira.appmanager.data.model

import com.google.gson.annotations.SerializedName

data class App(
    val id: Int,
    val name: String,
    @SerializedName("packageId") val packageId: String,
    val description: String?,
    @SerializedName("longDescription") val longDescription: String?,
    val iconUrl: String?,
    val screenshots: List<String>?,
    @SerializedName("latestVersion") val latestVersion: AppVersion?
)
