/*
 * Holds the device's registration state, the app catalogue and the progress of an APK download as
 * StateFlows for the UI to observe. On creation it subscribes to the stored address, device token
 * and registration status in AppSettings. When register or checkStatus stores an approved token,
 * the token collector picks it up and loads the app list, so no separate load call is needed.
 * Every network call first builds a fresh AppApi from the current _apiUrl. installApp downloads
 * through InstallHelper and publishes the finished file, which clearInstallFileHandled or the next
 * installApp resets.
 */
package com.drarira.appmanager.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drarira.appmanager.data.api.ApiModule
import com.drarira.appmanager.data.api.AppApi
import com.drarira.appmanager.data.model.App
import com.drarira.appmanager.data.model.AppVersion
import com.drarira.appmanager.data.model.RegisterRequest
import com.drarira.appmanager.data.model.RegisterResponse
import com.drarira.appmanager.data.settings.AppSettings
import com.drarira.appmanager.service.InstallHelper
import com.drarira.appmanager.util.DeviceInfo
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppViewModel(
    private val context: Context,
    private val settings: AppSettings
) : ViewModel() {

    /**
     * Only holds the most recently built instance; each request replaces it, so a changed address
     * applies from the next call on.
     */
    private var api: AppApi? = null

    private val _apps = MutableStateFlow<List<App>>(emptyList())
    val apps: StateFlow<List<App>> = _apps.asStateFlow()

    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    private val _registerResponse = MutableStateFlow<RegisterResponse?>(null)
    val registerResponse: StateFlow<RegisterResponse?> = _registerResponse.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _deviceToken = MutableStateFlow<String?>(null)
    val deviceToken: StateFlow<String?> = _deviceToken.asStateFlow()

    private val _apiUrl = MutableStateFlow("https://app-manager.example/")
    val apiUrl: StateFlow<String> = _apiUrl.asStateFlow()

    private val _installLoading = MutableStateFlow(false)
    val installLoading: StateFlow<Boolean> = _installLoading.asStateFlow()

    private val _installStatus = MutableStateFlow<String?>(null)
    val installStatus: StateFlow<String?> = _installStatus.asStateFlow()

    /**
     * First is bytes received so far, second is the total size or null when it is unknown; the
     * whole pair is null when no download is running.
     */
    private val _installProgress = MutableStateFlow<Pair<Long, Long?>?>(null)
    val installProgress: StateFlow<Pair<Long, Long?>?> = _installProgress.asStateFlow()

    private val _installError = MutableStateFlow<String?>(null)
    val installError: StateFlow<String?> = _installError.asStateFlow()

    /**
     * Non-null only after a successful download, and set back to null by clearInstallFileHandled
     * or the next installApp.
     */
    private val _installFileReady = MutableStateFlow<File?>(null)
    val installFileReady: StateFlow<File?> = _installFileReady.asStateFlow()

    /**
     * Cache keyed by app id, filled by loadVersions and read by getVersionsForApp.
     */
    private val _versions = MutableStateFlow<Map<Int, List<AppVersion>>>(emptyMap())
    val versions: StateFlow<Map<Int, List<AppVersion>>> = _versions.asStateFlow()

    /**
     * Read once at construction; an empty value is sent as null in register and checkStatus.
     */
    val androidId: String = DeviceInfo.getAndroidId(context)

    init {
        viewModelScope.launch {
            // Keeps _apiUrl in step with the stored address, falling back to the default whenever
            // the stored value is empty.
            settings.apiUrl.collect { url ->
                _apiUrl.value = if (url.isEmpty()) "https://app-manager.example/" else url
            }
        }
        viewModelScope.launch {
            // The stored address is applied first, so a stored token never loads the list from the default.
            settings.apiUrl.first().let { url -> if (url.isNotEmpty()) _apiUrl.value = url }
            // Every emitted token replaces _deviceToken, and a non-empty one reloads the list. A
            // null token, as after logout, leaves the current _apps list as it is.
            settings.deviceToken.collect { token ->
                _deviceToken.value = token
                if (!token.isNullOrEmpty()) loadApps(token)
            }
        }
        viewModelScope.launch {
            // register and checkStatus also set _status directly, so it updates before the stored
            // value comes back through this collector.
            settings.registrationStatus.collect { status ->
                _status.value = status
            }
        }
    }

    fun setApiUrl(url: String) {
        // The empty string itself is stored, and the collector in init maps it to the default as
        // well.
        _apiUrl.value = if (url.isEmpty()) "https://app-manager.example/" else url
        viewModelScope.launch { settings.setApiUrl(url) }
    }

    fun register(request: RegisterRequest) {
        viewModelScope.launch {
            _loading.value = true
            try {
                api = ApiModule.createAppApi(_apiUrl.value)
                // Empty device values are sent as null
                val fullRequest = request.copy(
                    serialNumber = DeviceInfo.getSerialNumber(),
                    macAddress = DeviceInfo.getMacAddress(),
                    androidId = request.androidId ?: androidId.takeIf { it.isNotEmpty() },
                    deviceBrand = DeviceInfo.getDeviceBrand().takeIf { it.isNotEmpty() },
                    deviceModel = DeviceInfo.getDeviceModel().takeIf { it.isNotEmpty() },
                    androidVersion = DeviceInfo.getAndroidVersion().takeIf { it.isNotEmpty() },
                    deviceFingerprint = DeviceInfo.getDeviceFingerprint().takeIf { it.isNotEmpty() }
                )
                // A non-successful HTTP response changes nothing except clearing _loading, and no
                // error is published.
                val response = api!!.register(fullRequest)
                if (response.isSuccessful) {
                    val body = response.body()!!
                    _registerResponse.value = body
                    _status.value = body.status
                    settings.setRegistrationStatus(body.status)
                    // The token is stored only when the status is "Approved" and a token is
                    // present; storing it triggers the token collector in init, which loads the
                    // app list.
                    if (body.status == "Approved" && body.deviceToken != null) {
                        settings.setDeviceToken(body.deviceToken)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a null body hitting the !! above, becomes a local
                // "Error" response carrying the exception message, while _status keeps its
                // previous value.
                _registerResponse.value = RegisterResponse(
                    status = "Error",
                    deviceToken = null,
                    message = e.message
                )
            }
            _loading.value = false
        }
    }

    /**
     * The status saved in settings is left untouched, so the status collector does not emit again
     * until the settings change.
     */
    fun clearRegistrationError() {
        _status.value = null
        _registerResponse.value = null
    }

    /**
     * Removes the stored device token; the registration screen shows again.
     */
    fun logoutAndUnregister() {
        viewModelScope.launch { settings.setDeviceToken(null) }
    }

    /**
     * Follows the same path as register but looks the device up by its Android ID, sending null
     * when that ID is empty.
     */
    fun checkStatus() {
        viewModelScope.launch {
            _loading.value = true
            try {
                api = ApiModule.createAppApi(_apiUrl.value)
                val response = api!!.getRegisterStatus(androidId = androidId.takeIf { it.isNotEmpty() })
                if (response.isSuccessful) {
                    val body = response.body()!!
                    _registerResponse.value = body
                    _status.value = body.status
                    settings.setRegistrationStatus(body.status)
                    if (body.status == "Approved" && body.deviceToken != null) {
                        settings.setDeviceToken(body.deviceToken)
                    }
                }
            } catch (e: Exception) {
                _registerResponse.value = RegisterResponse(
                    status = "Error",
                    deviceToken = null,
                    message = e.message
                )
            }
            _loading.value = false
        }
    }

    /**
     * A non-successful response keeps the previous list, while an exception empties it.
     */
    private suspend fun loadApps(token: String) {
        try {
            api = ApiModule.createAppApi(_apiUrl.value)
            val response = api!!.getApps("Bearer $token")
            if (response.isSuccessful) {
                _apps.value = response.body() ?: emptyList()
            }
        } catch (e: Exception) {
            _apps.value = emptyList()
        }
    }

    fun refreshApps() {
        viewModelScope.launch {
            // Does nothing while no token is known.
            val token = deviceToken.value ?: return@launch
            loadApps(token)
        }
    }

    fun installApp(app: App, versionCode: Int) {
        viewModelScope.launch {
            // All four install flows are reset first, so nothing from an earlier attempt stays on
            // screen.
            _installError.value = null
            _installFileReady.value = null
            _installStatus.value = null
            _installProgress.value = null
            val token = deviceToken.value
            if (token == null) {
                _installError.value = "Nie ste prihl\u00e1sen\u00fd"
                return@launch
            }
            _installLoading.value = true
            _installStatus.value = "Pripravujem..."
            // Trimming the slash avoids a double slash; for app id 7 and version 12 this gives
            // ".../api/apps/7/versions/12/download".
            val baseUrl = _apiUrl.value.trimEnd('/')
            val url = "$baseUrl/api/apps/${app.id}/versions/$versionCode/download"
            // For example, package "com.x" and version 12 give "com.x_12.apk".
            val fileName = "${app.packageId}_${versionCode}.apk"
            val result = InstallHelper.downloadApk(
                context = context,
                url = url,
                fileName = fileName,
                token = token,
                onProgress = { bytes, total ->
                    _installProgress.value = bytes to total
                    val mb = bytes / 1024.0 / 1024.0
                    val totalMb = total?.let { it / 1024.0 / 1024.0 }
                    _installStatus.value = if (total != null)
                        "S\u0165ahujem %.1f / %.1f MB".format(mb, totalMb)
                    else
                        "S\u0165ahujem %.1f MB".format(mb)
                }
            )
            // On Success the status text stays and the file is published. On Error the status and
            // progress are cleared and only the error is set; _installLoading is cleared in both
            // cases.
            when (result) {
                is InstallHelper.DownloadResult.Success -> {
                    _installStatus.value = "Stiahnut\u00e9, sp\u00fa\u0161\u0165am in\u0161tal\u00e1ciu"
                    _installProgress.value = null
                    _installFileReady.value = result.file
                }
                is InstallHelper.DownloadResult.Error -> {
                    _installStatus.value = null
                    _installProgress.value = null
                    _installError.value = result.message
                }
            }
            _installLoading.value = false
        }
    }

    fun clearInstallFileHandled() {
        _installFileReady.value = null
        _installStatus.value = null
        _installProgress.value = null
    }

    fun clearInstallError() {
        _installError.value = null
    }

    /**
     * Returns null when the package is not installed. From API 28 the long version code is
     * converted with toInt, and older releases read the deprecated int field.
     */
    fun getInstalledVersion(packageId: String): Int? {
        return try {
            val info = context.packageManager.getPackageInfo(packageId, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getInstalledVersionName(packageId: String): String? {
        return try {
            // versionName can itself be null even when the package exists.
            context.packageManager.getPackageInfo(packageId, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Without a token this returns an empty list without any request. On success the list replaces
     * this id's entry in the cache, and on failure the cache is left unchanged.
     */
    suspend fun loadVersions(appId: Int): List<AppVersion> {
        val token = deviceToken.value ?: return emptyList()
        return try {
            api = ApiModule.createAppApi(_apiUrl.value)
            val response = api!!.getVersions("Bearer $token", appId)
            if (response.isSuccessful) {
                val list = response.body() ?: emptyList()
                _versions.value = _versions.value + (appId to list)
                list
            } else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getVersionsForApp(appId: Int): List<AppVersion> {
        // Reads only the cache, so this is empty until loadVersions has succeeded for that id.
        return _versions.value[appId] ?: emptyList()
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each call builds a new AppSettings from the given context, and the ViewModel keeps
            // that context for its whole lifetime.
            return AppViewModel(context, AppSettings(context)) as T
        }
    }
}
