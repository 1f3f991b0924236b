/*
 * Renders one clickable card per app into a lazy list. For each app it compares the version code
 * from getInstalledVersion with the app's latest version code, and from that picks a button label
 * and an install flag. It passes these, with the callbacks and showPermissionHint, on to
 * AppCardContent. Clicking a card writes that app into the shared selectedApp state.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drarira.appmanager.data.model.App

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance be passed wherever a
 * LazyListScope.() -> Unit content lambda is expected.
 */
internal class AppListContent(
    private val apps: List<App>,
    private val getInstalledVersion: (String) -> Int?,
    private val selectedApp: MutableState<App?>,
    private val getInstalledVersionName: (String) -> String?,
    private val canInstallFromUnknownSources: () -> Boolean,
    private val onRequestInstallPermission: () -> Unit,
    private val onInstall: (App, Int) -> Unit,
    private val showPermissionHint: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(apps) { app ->
            val installedVersionCode = getInstalledVersion(app.packageId)
            // A missing latest version counts as 0, so an installed code of 0 is then treated as a
            // reinstall.
            val latestVersion = app.latestVersion?.versionCode ?: 0
            val needsUpdate = installedVersionCode != null && installedVersionCode < latestVersion
            val isReinstall = installedVersionCode != null && installedVersionCode == latestVersion
            // With installed 3 and latest 5 the update label is chosen, with 5 and 5 the reinstall
            // label, and both "not installed" and "installed newer than latest" (for example 7 and
            // 5) end with the same first label.
            val buttonText = when {
                installedVersionCode == null -> "In\u0161talova\u0165"
                needsUpdate -> "Aktualizova\u0165"
                isReinstall -> "Prein\u0161talova\u0165"
                else -> "In\u0161talova\u0165"
            }
            Card(
                modifier = Modifier.fillMaxWidth().clickable { selectedApp.value = app },
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // canInstall is false only when the installed code is above the latest, as in the
                // 7 and 5 case.
                with(AppCardContent(
                    canInstall = installedVersionCode == null || needsUpdate || isReinstall,
                    app = app,
                    getInstalledVersionName = getInstalledVersionName,
                    canInstallFromUnknownSources = canInstallFromUnknownSources,
                    onRequestInstallPermission = onRequestInstallPermission,
                    onInstall = onInstall,
                    showPermissionHint = showPermissionHint,
                    buttonText = buttonText
                )) { invoke() }
            }
        }
    }
}
