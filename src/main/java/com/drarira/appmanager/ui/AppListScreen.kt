/*
 * Draws the screen that lists available apps and stacks its overlays in one Box: the exit dialog,
 * the install progress card, the permission snackbar, the version sheet and the error card, with
 * later children drawing over earlier ones. AppListScreen keeps only UI state: which app's sheet
 * is open, whether the exit dialog shows, and the permission-hint flag. The apps, the version
 * cache and the install progress all come from the caller as values and callbacks. The selection
 * and hint flags go to the list content and the sheet as MutableState objects, so those children
 * can change them. Opening a sheet starts appListVersionsEffect to fill the caller's cache, and
 * the sheet then reads versions through getVersionsForApp.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarira.appmanager.data.model.App
import com.drarira.appmanager.data.model.AppVersion

/**
 * Every list, version and install value is read from the parameters during composition, so changes
 * show only when the caller recomposes this screen with new values. The defaults let a caller
 * leave out version loading and install feedback. With those defaults the sheet finds no versions
 * and canInstallFromUnknownSources answers false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppListScreen(
    apps: List<App>,
    apiUrl: String,
    deviceToken: String?,
    onInstall: (App, Int) -> Unit,
    getInstalledVersion: (String) -> Int?,
    getInstalledVersionName: (String) -> String? = { null },
    getVersionsForApp: (Int) -> List<AppVersion> = { emptyList() },
    loadVersions: suspend (Int) -> List<AppVersion> = { emptyList() },
    canInstallFromUnknownSources: () -> Boolean = { false },
    onRequestInstallPermission: () -> Unit = { },
    installLoading: Boolean = false,
    installStatus: String? = null,
    installProgress: Pair<Long, Long?>? = null,
    installError: String? = null,
    onDismissInstallError: () -> Unit = { },
    onExit: () -> Unit = { },
    onSettingsClick: () -> Unit = { }
) {
    // Kept as the state object because AppListContent takes the MutableState itself. selectedApp
    // below is a delegate over the same object, so a write through either one is seen by both.
    val selectedAppState = remember { mutableStateOf<App?>(null) }
    var selectedApp by selectedAppState
    // Set only by the exit icon in the top bar. Cleared by dismissing the dialog or by either of
    // its buttons.
    var showExitConfirm by remember { mutableStateOf(false) }
    // Same split as selectedAppState: the object goes to the list and the sheet, and the read-only
    // delegate decides whether the snackbar shows.
    val showPermissionHintState = remember { mutableStateOf(false) }
    val showPermissionHint by showPermissionHintState
    Scaffold(
        topBar = {
            TopAppBar(
                title = appListTopBarTitle,
                actions = {
                    appListSettingsAction(onSettingsClick) { showExitConfirm = true }
                }
            )
        },
        content = { paddingValues ->
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // ── Exit confirmation dialog ──────────────────────────────────────────
                if (showExitConfirm) {
                    AlertDialog(
                        onDismissRequest = { showExitConfirm = false },
                        confirmButton = appListExitConfirmButton(onExit) { showExitConfirm = false },
                        dismissButton = appListExitDismissButton { showExitConfirm = false },
                        title = appListExitTitle,
                        text = appListExitText,
                    )
                }

                // The empty message replaces the whole list, but the overlays below still draw, so
                // an install status, the sheet or an error can appear over an empty screen.
                if (apps.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Žiadne dostupné aplikácie")
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = AppListContent(
                            apps = apps,
                            getInstalledVersion = getInstalledVersion,
                            selectedApp = selectedAppState,
                            getInstalledVersionName = getInstalledVersionName,
                            canInstallFromUnknownSources = canInstallFromUnknownSources,
                            onRequestInstallPermission = onRequestInstallPermission,
                            onInstall = onInstall,
                            showPermissionHint = showPermissionHintState
                        )
                    )
                }

                // Installation progress overlay
                if (installLoading || installStatus != null) {
                    // Shown while loading or for as long as a status string remains. For example,
                    // with installLoading false and installStatus non-null the card stays until
                    // the caller sets installStatus back to null.
                    Card(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .fillMaxWidth(0.9f),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        ),
                        content = { InstallStatusContent(
                            installLoading = installLoading,
                            installStatus = installStatus,
                            installProgress = installProgress,
                        ) },
                    )
                }

                // Permission hint snackbar
                if (showPermissionHint) {
                    // Only the hint's own action clears this flag; the list items and the sheet
                    // only set it, through AppInstallClickHandler. It shares the bottom-center slot with
                    // the error card, which is a later child and draws over it.
                    Snackbar(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp),
                        action = { PermissionHintDismissAction(showPermissionHintState) },
                        content = appListPermissionHintText
                    )
                }

                // Version selection bottom sheet
                selectedApp?.let { app ->
                    val versionsLoaded = remember(app.id) { mutableStateOf(false) }
                    // Keyed on app.id, so choosing another app cancels the running load and starts
                    // one for the new id. The remember above also gives the new app a fresh false
                    // flag, so its sheet shows the loading text again.
                    LaunchedEffect(app.id) {
                        appListVersionsEffect(loadVersions, app, versionsLoaded)
                    }
                    // Read from the caller's cache on every recomposition. The flag flip after
                    // loading forces a recomposition, so loaded versions appear even if the cache
                    // is not Compose state.
                    val versions = getVersionsForApp(app.id)
                    // Used only to mark the matching version's button as a reinstall.
                    val installedVersion = getInstalledVersion(app.packageId)

                    // Dismissing the sheet clears the selection, which removes the sheet, its flag
                    // and its effect from composition.
                    ModalBottomSheet(
                        onDismissRequest = { selectedApp = null },
                        content = appListSheetContent(
                            app = app,
                            versions = versions,
                            installedVersion = installedVersion,
                            canInstallFromUnknownSources = canInstallFromUnknownSources,
                            onRequestInstallPermission = onRequestInstallPermission,
                            onInstall = onInstall,
                            showPermissionHint = showPermissionHintState,
                            setSelectedApp = { selectedApp = it },
                            apiUrl = apiUrl,
                            deviceToken = deviceToken,
                            versionsLoaded = versionsLoaded.value,
                        )
                    )
                }

                // Error message display
                installError?.let { error ->
                    Card(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp)
                            .fillMaxWidth(0.95f),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        ),
                        content = appListErrorContent(error, onDismissInstallError),
                    )
                }
            }
        }
    )
}

private val appListTopBarTitle: @Composable () -> Unit = { Text("Aplikácie") }

/**
 * The exit icon only opens the confirmation dialog through onExitClick. onExit itself runs only
 * from the dialog's confirm button.
 */
@Composable
private fun appListSettingsAction(onSettingsClick: () -> Unit, onExitClick: () -> Unit) {
    IconButton(onClick = onSettingsClick) {
        Icon(Icons.Default.Settings, contentDescription = "Nastavenia")
    }
    IconButton(onClick = onExitClick) {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Ukončiť")
    }
}

/**
 * Closes the dialog before calling onExit, so the flag is already false if onExit returns and the
 * screen stays open.
 */
private fun appListExitConfirmButton(onExit: () -> Unit, onClose: () -> Unit): @Composable () -> Unit = {
    TextButton(onClick = { onClose(); onExit() }) { Text("Ukončiť") }
}

private fun appListExitDismissButton(onClose: () -> Unit): @Composable () -> Unit = {
    TextButton(onClick = onClose) { Text("Zrušiť") }
}

private val appListExitTitle: @Composable () -> Unit = { Text("Ukončiť aplikáciu?") }

private val appListExitText: @Composable () -> Unit = { Text("Naozaj chcete aplikáciu zavrieť?") }

private val appListPermissionHintText: @Composable () -> Unit = {
    Text("Povoľte inštaláciu aplikácií z tohto zdroja a skúste to znova.")
}

/**
 * Loads the versions into the caller's cache, then marks them loaded so the sheet reads them again.
 */
private suspend fun appListVersionsEffect(
    loadVersions: suspend (Int) -> List<AppVersion>,
    app: App,
    versionsLoaded: MutableState<Boolean>,
) {
    // If this throws or the effect is cancelled, the line below never runs, and an empty sheet
    // keeps showing the loading text.
    loadVersions(app.id)
    versionsLoaded.value = true
}

/**
 * The sheet: the app and one row per version, each installed through AppInstallClickHandler, the
 * same permission check as a card; a started install closes the sheet. apiUrl and deviceToken are
 * not needed here.
 */
@Suppress("UNUSED_PARAMETER")
private fun appListSheetContent(
    app: App,
    versions: List<AppVersion>,
    installedVersion: Int?,
    canInstallFromUnknownSources: () -> Boolean,
    onRequestInstallPermission: () -> Unit,
    onInstall: (App, Int) -> Unit,
    showPermissionHint: MutableState<Boolean>,
    setSelectedApp: (App?) -> Unit,
    apiUrl: String,
    deviceToken: String?,
    versionsLoaded: Boolean,
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        Text(app.name, style = MaterialTheme.typography.titleLarge)
        // Falls back from the long description to the short one and then to the package id. For
        // example, with no long description but a description present, the description is shown.
        Text(app.longDescription ?: app.description ?: app.packageId, style = MaterialTheme.typography.bodyMedium)
        if (versions.isEmpty()) {
            // With an empty list, the text reads as loading before the effect finishes and as no
            // versions after it. A non-empty list hides both texts.
            Text(if (versionsLoaded) "Žiadne verzie" else "Načítavam verzie…", modifier = Modifier.padding(top = 12.dp))
        }
        versions.forEach { version ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name and notes all the width the button leaves, which keeps
                // every button at the end of its row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("${version.versionName} (${version.versionCode})", style = MaterialTheme.typography.titleSmall)
                    version.releaseNotes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                // Each row's handler carries its own versionCode. The wrapped callback runs
                // onInstall first and only then clears the selection, so the sheet closes after
                // the install has been requested. A row whose code equals the installed one gets
                // the reinstall label (installed 42, row 42). A null installedVersion never
                // matches, so every row then reads install.
                TextButton(
                    onClick = AppInstallClickHandler(
                        canInstallFromUnknownSources,
                        onRequestInstallPermission,
                        app,
                        { picked, code -> onInstall(picked, code); setSelectedApp(null) },
                        showPermissionHint,
                        version.versionCode,
                    ),
                    content = ButtonLabel(if (version.versionCode == installedVersion) "Preinštalovať" else "Inštalovať"),
                )
            }
        }
    }
}

/**
 * Dismiss only calls back to the caller. The card stays until the caller sets installError to
 * null.
 */
private fun appListErrorContent(error: String, onDismiss: () -> Unit): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets long error text wrap inside the remaining width instead of pushing the
        // close button off the card.
        Text(error, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
        TextButton(onClick = onDismiss) { Text("Zavrieť") }
    }
}
