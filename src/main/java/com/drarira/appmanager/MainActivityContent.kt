/*
 * Hosts the main screen: it picks between the app list, the settings screen and the registration
 * form, based on the device token and registration status that the view model exposes as flows. It
 * also watches for a downloaded install file and, once one appears, checks the unknown-sources
 * permission. It then either opens the system permission screen or hands the file to the
 * notification-based installer. Callbacks from each screen are forwarded to the view model or to
 * the activity.
 */
package com.drarira.appmanager

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarira.appmanager.ui.AppListScreen
import com.drarira.appmanager.ui.AppViewModel
import com.drarira.appmanager.ui.RegistrationScreen
import com.drarira.appmanager.ui.SettingsScreen

/**
 * Builds the whole UI tree; it needs the hosting activity for finishing, starting settings and the
 * package manager.
 */
@Composable
fun MainActivityContent(activity: MainActivity) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The factory receives the application context rather than the activity, and viewModel()
        // reuses the same instance across recompositions.
        val viewModel: AppViewModel = viewModel(factory = AppViewModel.Factory(activity.applicationContext))

        // Each collected flow triggers recomposition when it emits, so screen selection and
        // install state always reflect the latest view-model values.
        val apps by viewModel.apps.collectAsState()
        val status by viewModel.status.collectAsState()
        val registerResponse by viewModel.registerResponse.collectAsState()
        val deviceToken by viewModel.deviceToken.collectAsState()
        val apiUrl by viewModel.apiUrl.collectAsState()
        val installFileReady by viewModel.installFileReady.collectAsState()
        val installLoading by viewModel.installLoading.collectAsState()
        val installStatus by viewModel.installStatus.collectAsState()
        val installProgress by viewModel.installProgress.collectAsState()
        val installError by viewModel.installError.collectAsState()

        // وقتی فایل نصب آماده شد، اول چک کن آیا نصب از منابع ناشناخته مجازه
        LaunchedEffect(installFileReady) {
            // The effect restarts whenever installFileReady changes; a null value means nothing is
            // pending, so it exits without clearing anything.
            val file = installFileReady ?: return@LaunchedEffect
            android.util.Log.d("AppVM", "MainActivity: installFileReady changed, file=${file.absolutePath}, size=${file.length()}")
            // Every exit path below that follows a non-null file calls clearInstallFileHandled. An
            // empty or missing file is dropped without any install attempt.
            if (file.length() == 0L || !file.exists()) {
                viewModel.clearInstallFileHandled()
                return@LaunchedEffect
            }
            // Without permission the file is cleared before the settings screen opens, so this
            // effect does not retry; the install must be triggered again after the user grants
            // access.
            if (!canInstallFromUnknownSources(activity)) {
                android.util.Log.d("AppVM", "MainActivity: opening settings to allow install from file manager")
                viewModel.clearInstallFileHandled()
                openInstallPermissionSettings(activity)
                return@LaunchedEffect
            }
            android.util.Log.d("AppVM", "MainActivity: installing via notification")
            // The install is started through a notification rather than launched directly, and the
            // pending file is cleared afterwards.
            NotificationAppInstaller(activity).installApk(file)
            viewModel.clearInstallFileHandled()
        }

        // Held with remember only, so a configuration change that recreates the activity resets it
        // to false and shows the app list again.
        val (showSettings, setShowSettings) = remember { mutableStateOf(false) }

        when {
            // Branches are checked in order, so a non-null device token always wins over any
            // registration status.
            deviceToken != null && !showSettings -> {
                AppListScreen(
                    apps = apps,
                    apiUrl = apiUrl,
                    deviceToken = deviceToken,
                    onInstall = { app, versionCode -> viewModel.installApp(app, versionCode) },
                    getInstalledVersion = { viewModel.getInstalledVersion(it) },
                    getInstalledVersionName = { viewModel.getInstalledVersionName(it) },
                    getVersionsForApp = { viewModel.getVersionsForApp(it) },
                    loadVersions = { viewModel.loadVersions(it) },
                    canInstallFromUnknownSources = { canInstallFromUnknownSources(activity) },
                    onRequestInstallPermission = { openInstallPermissionSettings(activity) },
                    installLoading = installLoading,
                    installStatus = installStatus,
                    installProgress = installProgress,
                    installError = installError,
                    onDismissInstallError = { viewModel.clearInstallError() },
                    onExit = { activity.finish() },
                    onSettingsClick = { setShowSettings(true) }
                )
            }
            // Settings is reachable only while a token exists; logging out goes through the view
            // model.
            deviceToken != null && showSettings -> {
                SettingsScreen(
                    currentUrl = apiUrl,
                    onSave = { newUrl -> viewModel.setApiUrl(newUrl) },
                    onLogout = { viewModel.logoutAndUnregister() },
                    onBack = { setShowSettings(false) }
                )
            }
            // This branch and the else branch pass identical arguments, so without a token every
            // status ends up on the registration form.
            status == "Pending" || status == "Rejected" || status == "NotFound" -> {
                // نمایش نتیجه ثبت‌نام و فرم دوباره برای رد شده/ناشناخته
                RegistrationScreen(
                    onRegister = { viewModel.register(it) },
                    onCheckStatus = { viewModel.checkStatus() },
                    onClearError = { viewModel.clearRegistrationError() },
                    status = status,
                    registerResponse = registerResponse,
                    androidId = viewModel.androidId,
                    apiBaseUrl = apiUrl,
                    onSaveApiUrl = { viewModel.setApiUrl(it) }
                )
            }
            else -> {
                RegistrationScreen(
                    onRegister = { viewModel.register(it) },
                    onCheckStatus = { viewModel.checkStatus() },
                    onClearError = { viewModel.clearRegistrationError() },
                    status = status,
                    registerResponse = registerResponse,
                    androidId = viewModel.androidId,
                    apiBaseUrl = apiUrl,
                    onSaveApiUrl = { viewModel.setApiUrl(it) }
                )
            }
        }
    }
}

/**
 * Reports whether the user has allowed this package to install other apps; it returns false unless
 * the manifest requests install-packages permission.
 */
private fun canInstallFromUnknownSources(activity: MainActivity): Boolean {
    return activity.packageManager.canRequestPackageInstalls()
}

/**
 * The "package:" URI opens the per-app toggle for this package directly, and nothing here waits
 * for or reads the result.
 */
private fun openInstallPermissionSettings(activity: MainActivity) {
    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
        data = Uri.parse("package:${activity.packageName}")
    })
}
