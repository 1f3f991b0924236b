/*
 * Shared helpers for the Robolectric UI tests. launchApp fixes ANDROID_ID, resets the DataStore to
 * the given address and token, and starts MainActivity. startServer answers requests from a fixed
 * route map on a free local port, stored reads one value back, and the wait helpers poll for up to
 * ten seconds.
 */
package com.drarira.appmanager

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarira.appmanager.data.settings.AppSettings
import com.drarira.appmanager.data.settings.dataStore
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

const val TEST_ANDROID_ID = "test-android-id"

/**
 * The application context, which also owns the shared DataStore.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

/** Stores the settings a test starts from (the DataStore outlives a test) and starts the app as the launcher does. */
fun launchApp(apiUrl: String? = null, token: String? = null): ActivityScenario<MainActivity> {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, TEST_ANDROID_ID)
    // Blocks until the edit is written, so the activity starts from it.
    runBlocking {
        // Clearing first drops what earlier tests stored; a null argument leaves its key absent.
        context.dataStore.edit { prefs ->
            prefs.clear()
            apiUrl?.let { prefs[AppSettings.API_URL_KEY] = it }
            token?.let { prefs[AppSettings.DEVICE_TOKEN_KEY] = it }
        }
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { context.dataStore.data.first()[key] }

/** A management server on 127.0.0.1 that answers each request from "METHOD path" (path with its query). */
fun startServer(routes: Map<String, MockResponse>): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        // Keys include the query string, as in GET /api/register/status?androidId=test-android-id;
        // anything unlisted gets 404.
        override fun dispatch(request: RecordedRequest) =
            routes["${request.method} ${request.path}"] ?: MockResponse().setResponseCode(404)
    }
    // Port 0 lets the system pick a free port.
    start(InetAddress.getByName("127.0.0.1"), 0)
}

/**
 * Ends with a slash, matching how the tests store and compare addresses.
 */
val MockWebServer.baseUrl get() = "http://127.0.0.1:$port/"

fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for state outside Compose, letting the main looper run between the checks. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

fun ComposeTestRule.scrollTo(text: String) {
    // Expects exactly one scrollable container on screen, and scrolls it until a node with the
    // text is composed.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
}
