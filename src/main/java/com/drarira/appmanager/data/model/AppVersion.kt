/*
 * Gson model of one release, used in the versions list and as App.latestVersion.
 */
package com.drarira.appmanager.data.model

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String?,
    val minSdk: Int,
    val createdAt: String?
)
