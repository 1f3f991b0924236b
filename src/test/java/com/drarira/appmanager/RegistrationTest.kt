/*
 * Robolectric UI tests for registration through the real MainActivity, with a MockWebServer per
 * test. They check what the first screen shows and that the saved server address is used for the
 * register POST and its body. They also check that an Approved status stores the token and leads
 * to the app list without the token in OkHttp's logs, and that a connection failure shows a
 * dismissable error card.
 */
package com.drarira.appmanager

import android.os.Build
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarira.appmanager.data.settings.AppSettings
import com.google.gson.JsonParser
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1-4: start, server address, registration, status check. */
@RunWith(AndroidJUnit4::class)
class RegistrationTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Nullable because not every test starts a server; tearDown closes only what exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        scenario?.close()
        server?.shutdown()
    }

    @Test
    fun startShowsRegistrationWithAndroidIdAndStoredServerAddress() {
        // Waiting for the stored address to appear in the field shows that the screen has read the
        // DataStore.
        scenario = launchApp(apiUrl = "http://127.0.0.1:8080/")
        composeRule.waitForText("http://127.0.0.1:8080/")
        composeRule.onNodeWithText("Registrácia zariadenia").assertExists()
        composeRule.onNodeWithText("Android ID: $TEST_ANDROID_ID").assertExists()
    }

    @Test
    fun registerWithTheSetAddressSendsFormAndDeviceAndShowsPending() {
        server = startServer(mapOf("POST /api/register" to json("""{"status":"Pending","message":"Čaká na schválenie"}""")))
        scenario = launchApp()
        composeRule.waitForText("Registrácia zariadenia")
        val url = server!!.baseUrl
        // The address is typed into the form here, not preset, so the test covers saving it.
        composeRule.onNodeWithText("Adresa servera").performScrollTo().performTextReplacement(url)
        composeRule.onNodeWithText("Uložiť").performClick()
        // Waits for the DataStore write to land before registering.
        composeRule.waitFor { stored(AppSettings.API_URL_KEY) == url }

        composeRule.onNodeWithText("Meno").performScrollTo().performTextInput("Ján")
        composeRule.onNodeWithText("Priezvisko").performScrollTo().performTextInput("Novák")
        composeRule.onNodeWithText("E-mail").performScrollTo().performTextInput("jan@example.sk")
        composeRule.onNodeWithText("Registrovať").performScrollTo().performClick()
        composeRule.waitForText("Stav: Pending")
        composeRule.onNodeWithText("Čaká na schválenie").assertExists()

        // The register POST is the first recorded request, because saving the address sends
        // nothing to the server.
        val body = JsonParser.parseString(server!!.takeRequest().body.readUtf8()).asJsonObject
        assertEquals("Ján", body["firstName"].asString)
        assertEquals("Novák", body["lastName"].asString)
        assertEquals("jan@example.sk", body["email"].asString)
        assertEquals(TEST_ANDROID_ID, body["androidId"].asString)
        assertEquals(Build.MODEL, body["deviceModel"].asString)
        assertEquals(Build.FINGERPRINT, body["deviceFingerprint"].asString)
    }

    @Test
    fun approvedStatusStoresTokenAndOpensTheAppList() {
        // The status route is keyed with its query, so the app must send exactly this androidId
        // parameter.
        server = startServer(
            mapOf(
                "GET /api/register/status?androidId=$TEST_ANDROID_ID" to
                    json("""{"status":"Approved","deviceToken":"tok-1"}"""),
                "GET /api/apps" to json("[]")
            )
        )
        val logged = mutableListOf<String>()
        // Captures records logged to java.util.logging under OkHttpClient's class name while the
        // check runs.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        scenario = launchApp(apiUrl = server!!.baseUrl)
        composeRule.waitForText("Skontrolovať stav")
        composeRule.onNodeWithText("Skontrolovať stav").performScrollTo().performClick()
        composeRule.waitForText("Žiadne dostupné aplikácie")
        okHttpLog.removeHandler(handler)
        // Logging must have happened, yet no record may contain the token.
        assertTrue(logged.isNotEmpty() && logged.none { "tok-1" in it })
        assertEquals("tok-1", stored(AppSettings.DEVICE_TOKEN_KEY))
        // Skips the status request; the next one, the app list, must carry the new token.
        server!!.takeRequest()
        assertEquals("Bearer tok-1", server!!.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun failingCallShowsErrorWithItsMessageUntilCleared() {
        // Starting and then shutting down a server yields a local address where the connection is
        // refused.
        val closedUrl = startServer(emptyMap()).let { it.shutdown(); it.baseUrl }
        scenario = launchApp(apiUrl = closedUrl)
        composeRule.waitForText("Skontrolovať stav")
        composeRule.onNodeWithText("Skontrolovať stav").performScrollTo().performClick()
        composeRule.waitForText("Stav: Error")
        composeRule.onNodeWithText("Failed to connect", substring = true).assertExists()
        composeRule.onNodeWithText("Zavrieť").performClick()
        composeRule.onNodeWithText("Stav: Error").assertDoesNotExist()
    }
}
