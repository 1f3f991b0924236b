/*
 * Robolectric UI tests for the settings screen. openSettings starts the app with a token against a
 * server listing the app Alfa, waits for it and opens settings. The tests then switch to a second
 * server or log out, and check the screen and the DataStore.
 */
package com.drarira.appmanager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarira.appmanager.data.settings.AppSettings
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 9-10: the server address in settings, logout. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Every server started here is shut down in tearDown.
     */
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun tearDown() {
        scenario.close()
        servers.forEach { it.shutdown() }
    }

    /**
     * The app JSON carries only id, name and packageId.
     */
    private fun serverWithApp(name: String) =
        startServer(mapOf("GET /api/apps" to json("""[{"id":1,"name":"$name","packageId":"com.example.app"}]""")))
            .also { servers += it }

    private fun openSettings(): MockWebServer {
        val first = serverWithApp("Alfa")
        scenario = launchApp(apiUrl = first.baseUrl, token = "tok")
        composeRule.waitForText("Alfa")
        composeRule.onNodeWithContentDescription("Nastavenia").performClick()
        return first
    }

    @Test
    fun saveStoresTheAddressAndTheListReloadsFromIt() {
        val first = openSettings()
        val second = serverWithApp("Beta")
        composeRule.onNodeWithText(first.baseUrl).performTextReplacement(second.baseUrl)
        // The top bar's save action carries the text Save.
        composeRule.onNodeWithText("Save").performClick()
        composeRule.waitForText("Beta")
        assertEquals(second.baseUrl, stored(AppSettings.API_URL_KEY))
        // The token survives the address change and goes to the new server.
        assertEquals("Bearer tok", second.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun logoutRemovesTheTokenAndShowsRegistration() {
        openSettings()
        composeRule.onNodeWithText("Odhlásiť zariadenie").performClick()
        composeRule.waitForText("Registrácia zariadenia")
        // Logout removes the token from the DataStore, not just from the screen.
        assertNull(stored(AppSettings.DEVICE_TOKEN_KEY))
    }
}
