/*
 * Stores each URL it receives into the shared editedUrl state, overwriting the previous value.
 */
package com.drarira.appmanager.ui

import androidx.compose.runtime.MutableState

internal class SettingsScreenUrlChange(private val editedUrl: MutableState<String>) : Function1<String, Unit> {
  override operator fun invoke(url: String) {
    editedUrl.value = url
  }
}
