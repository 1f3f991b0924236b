package com.drarira.appmanager.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one Preferences DataStore, read and edited by AppSettings.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
