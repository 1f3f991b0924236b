/*
 * Keeps the server address, device token and registration status as strings in a Preferences
 * DataStore. Each value is read through a Flow mapped from the same data stream, so a write from
 * any setter reaches every collector.
 */
package com.drarira.appmanager.data.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppSettings(private val context: Context) {

    companion object {
        val API_URL_KEY = stringPreferencesKey("api_url")
        val DEVICE_TOKEN_KEY = stringPreferencesKey("device_token")
        val REGISTRATION_STATUS_KEY = stringPreferencesKey("registration_status")
    }

    // Stored addresses of the management server are upgraded to HTTPS
    val apiUrl: Flow<String> = context.dataStore.data.map { it[API_URL_KEY] ?: "" }
        .map { url -> if (url.startsWith("http://console.example")) url.replace("http://", "https://") else url }

    val deviceToken: Flow<String?> = context.dataStore.data.map { it[DEVICE_TOKEN_KEY] }

    val registrationStatus: Flow<String?> = context.dataStore.data.map { it[REGISTRATION_STATUS_KEY] }

    /**
     * apiUrl emits an empty string until this is first called; the url is stored as given, and the
     * https rewrite happens only when it is read.
     */
    suspend fun setApiUrl(url: String) {
        context.dataStore.edit { it[API_URL_KEY] = url }
    }

    suspend fun setDeviceToken(token: String?) {
        context.dataStore.edit {
            // A null token removes the key, so deviceToken emits null again rather than an empty
            // string.
            if (token != null) it[DEVICE_TOKEN_KEY] = token else it.remove(DEVICE_TOKEN_KEY)
        }
    }

    suspend fun setRegistrationStatus(status: String) {
        context.dataStore.edit { it[REGISTRATION_STATUS_KEY] = status }
    }
}
