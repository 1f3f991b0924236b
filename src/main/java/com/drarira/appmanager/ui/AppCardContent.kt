/*
 * Renders one app's card row: a phone icon, the app's name, its description (or its package id
 * when there is none), an optional line of version names, and either an install button or a static
 * label. Everything the card needs comes in through the constructor, including callbacks for
 * version lookup, permission checks, permission requests and installing. The composable is an
 * extension operator on ColumnScope, so it is called with a ColumnScope receiver. Click handling
 * and the button label are passed on to AppInstallClickHandler and ButtonLabel, together with the
 * shared showPermissionHint state.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarira.appmanager.data.model.App

internal class AppCardContent(
    private val canInstall: Boolean,
    private val app: App,
    private val getInstalledVersionName: (String) -> String?,
    private val canInstallFromUnknownSources: () -> Boolean,
    private val onRequestInstallPermission: () -> Unit,
    private val onInstall: (App, Int) -> Unit,
    private val showPermissionHint: MutableState<Boolean>,
    private val buttonText: String,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Column(
                modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 16.dp),
            ) {
                Text(
                    text = app.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // When description is null, the package id is shown in its place, and maxLines = 2
                // caps long descriptions.
                Text(
                    text = app.description ?: app.packageId,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
                // The installed version is looked up on every recomposition, and a null result is
                // treated as no installed version.
                val installedVersionName = getInstalledVersionName(app.packageId)
                val availableVersionName = app.latestVersion?.versionName
                // Version info: installed → available
                if (installedVersionName != null || availableVersionName != null) {
                    Text(
                        text = buildString {
                                if (installedVersionName != null) {
                                    append("Nainštalované: $installedVersionName")
                                }
                                // The separator appears only when both parts are present, giving
                                // "Nainštalované: 1.0  •  Dostupná: 1.2".
                                if (installedVersionName != null && availableVersionName != null) {
                                    append("  •  ")
                                }
                                if (availableVersionName != null) {
                                    append("Dostupná: $availableVersionName")
                                }
                            },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // When canInstall is false, a fixed label takes the button's place, so the card has no
            // click path.
            if (canInstall) {
                FilledTonalButton(
                    onClick = AppInstallClickHandler(canInstallFromUnknownSources, onRequestInstallPermission, app, onInstall, showPermissionHint),
                    content = ButtonLabel(buttonText),
                )
            } else {
                Text(
                    text = "Nainštalované",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
