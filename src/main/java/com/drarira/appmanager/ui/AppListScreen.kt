package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarira.appmanager.data.model.App
import com.drarira.appmanager.data.model.AppVersion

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
    installProgress: Pair<Long, Long>? = null,
    installError: String? = null,
    onDismissInstallError: () -> Unit = { },
    onExit: () -> Unit = { },
    onSettingsClick: () -> Unit = { }
) {
    // A non-null selection opens the version sheet, and dismissing the sheet clears it. Plain
    // remember keeps these flags only while this screen stays in composition; a configuration
    // change resets them.
    var selectedApp by remember { mutableStateOf<App?>(null) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var showPermissionHint by remember { mutableStateOf(false) }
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
                    // The dialog opens in its own window, so its position among the Box children
                    // does not affect its stacking. Tapping outside or pressing dismiss only
                    // clears the flag; onExit runs only from the confirm button.
                    AlertDialog(
                        onDismissRequest = { showExitConfirm = false },
                        confirmButton = appListExitConfirmButton(onExit) { showExitConfirm = false },
                        dismissButton = appListExitDismissButton { showExitConfirm = false },
                        title = appListExitTitle,
                        text = appListExitText,
                    )
                }

                // An empty list shows the message instead of an empty LazyColumn. The overlays
                // below still render in either case.
                if (apps.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Žiadne dostupné aplikácie")
                    }
                } else {
                    // The item lambdas write selectedApp and showPermissionHint back into this
                    // screen's state.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = appListItems(
                            apps = apps,
                            getInstalledVersion = getInstalledVersion,
                            setSelectedApp = { selectedApp = it },
                            getInstalledVersionName = getInstalledVersionName,
                            canInstallFromUnknownSources = canInstallFromUnknownSources,
                            onRequestInstallPermission = onRequestInstallPermission,
                            onInstall = onInstall,
                            setShowPermissionHint = { showPermissionHint = it }
                        )
                    )
                }

                // Installation progress overlay
                if (installLoading || installStatus != null) {
                    // Shown while loading or while a status string remains, so a final status
                    // stays visible after loading ends until the caller clears it. Being a later
                    // child of the Box, it draws over the list.
                    Card(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .fillMaxWidth(0.9f),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        ),
                        content = appListInstallCardContent(
                            installLoading = installLoading,
                            installStatus = installStatus,
                            installProgress = installProgress,
                        ),
                    )
                }

                // Permission hint snackbar
                if (showPermissionHint) {
                    // Only the hint's own action clears this flag; the list items and the sheet
                    // can only set it through their setters. It shares the bottom-center slot with
                    // the error card, which is a later child and draws over it.
                    Snackbar(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp),
                        action = appListPermissionHintAction { showPermissionHint = false },
                        content = appListPermissionHintText
                    )
                }

                // Version selection bottom sheet
                selectedApp?.let { app ->
                    val versionsLoaded = remember(app.id) { mutableStateOf(false) }
                    // Keyed on app.id, so picking another app cancels the running load and starts
                    // a new one, and versionsLoaded is recreated for that app.
                    LaunchedEffect(app.id) {
                        appListVersionsEffect(loadVersions, app, versionsLoaded)
                    }
                    // Versions come from getVersionsForApp on every recomposition rather than from
                    // the effect's return value, so the sheet shows whatever the caller currently
                    // holds for this id.
                    val versions = getVersionsForApp(app.id)
                    val installedVersion = getInstalledVersion(app.packageId)

                    ModalBottomSheet(
                        onDismissRequest = { selectedApp = null },
                        content = appListSheetContent(
                            app = app,
                            versions = versions,
                            installedVersion = installedVersion,
                            canInstallFromUnknownSources = canInstallFromUnknownSources,
                            onRequestInstallPermission = onRequestInstallPermission,
                            onInstall = onInstall,
                            setShowPermissionHint = { showPermissionHint = it },
                            setSelectedApp = { selectedApp = it },
                            apiUrl = apiUrl,
                            deviceToken = deviceToken,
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
