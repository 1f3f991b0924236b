/*
 * Decides what an install tap does and checks the permission callback on every tap. With the
 * permission it calls onInstall with the app and versionCode; without it, it raises the shared
 * hint flag and asks for the permission. versionCode is 0 when the app has no latest version.
 */
package com.drarira.appmanager.ui

import androidx.compose.runtime.MutableState
import com.drarira.appmanager.data.model.App

/**
 * Install click: without the "install unknown apps" permission it shows the hint and opens the
 * system setting; with it, it installs versionCode, by default the app's latest version.
 */
internal class AppInstallClickHandler(
    private val canInstallFromUnknownSources: () -> Boolean,
    private val onRequestInstallPermission: () -> Unit,
    private val app: App,
    private val onInstall: (App, Int) -> Unit,
    private val showPermissionHint: MutableState<Boolean>,
    private val versionCode: Int = app.latestVersion?.versionCode ?: 0,
) : Function0<Unit> {
    override fun invoke() {
        if (canInstallFromUnknownSources()) {
            onInstall(app, versionCode)
        } else {
            showPermissionHint.value = true
            onRequestInstallPermission()
        }
    }
}
