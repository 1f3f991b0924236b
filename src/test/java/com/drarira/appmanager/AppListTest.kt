/*
 * Robolectric UI tests for the app list, driven through the real MainActivity. startList stores a
 * token and a server address and points the app at a MockWebServer whose list holds one app,
 * fresh, then waits for it to show. Each test then clicks through cards, the version sheet or the
 * exit dialog, and checks screen text, recorded requests, started intents, posted notifications or
 * cache files. Installed versions are faked in Robolectric's package manager before the list
 * loads.
 */
package com.drarira.appmanager

import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 5-8: the list, installing from a card or a version, exit. */
@RunWith(AndroidJUnit4::class)
class AppListTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Both are set by startList, and tearDown closes both, so every test must call startList.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var server: MockWebServer

    @After
    fun tearDown() {
        scenario.close()
        server.shutdown()
    }

    /**
     * Builds JSON for one app whose latest version has versionCode latest and versionName
     * latest.0; app(1, "fresh", 2), for example, is version 2.0 of com.example.fresh.
     */
    private fun app(id: Int, name: String, latest: Int) =
        """{"id":$id,"name":"$name","packageId":"com.example.$name","description":"Popis $name",
           "latestVersion":{"versionCode":$latest,"versionName":"$latest.0","minSdk":26}}"""

    /**
     * Registers com.example.name as installed with that version code and the name code.0, which
     * the cards compare with the latest version.
     */
    private fun installed(name: String, code: Long) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply { packageName = "com.example.$name"; longVersionCode = code; versionName = "$code.0" }
    )

    private fun startList(canInstall: Boolean, vararg routes: Pair<String, MockResponse>) {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(canInstall)
        // Map plus replaces keys, so a route given by the test overrides the default app list.
        server = startServer(mapOf("GET /api/apps" to json("[${app(1, "fresh", 2)}]")) + routes)
        scenario = launchApp(apiUrl = server.baseUrl, token = "tok")
        composeRule.waitForText("fresh")
    }

    /**
     * Reads the current activity through the scenario on each access.
     */
    private val activity: Activity get() { lateinit var a: Activity; scenario.onActivity { a = it }; return a }

    @Test
    fun eachCardShowsItsAppAndTheLabelForItsInstalledVersion() {
        // Against latest version 2, update has 1, same has 2, newer has 3 and fresh is absent, so
        // the cards need the install, update, reinstall and installed labels checked below.
        installed("update", 1); installed("same", 2); installed("newer", 3)
        val apps = listOf(app(1, "fresh", 2), app(2, "update", 2), app(3, "same", 2), app(4, "newer", 2))
        startList(false, "GET /api/apps" to json(apps.joinToString(",", "[", "]")))
        composeRule.onNodeWithText("Popis fresh").assertExists()
        composeRule.onNodeWithText("Inštalovať").assertExists()
        composeRule.scrollTo("Aktualizovať")
        composeRule.onNodeWithText("Nainštalované: 1.0  •  Dostupná: 2.0").assertExists()
        composeRule.scrollTo("Preinštalovať")
        composeRule.scrollTo("Nainštalované: 3.0  •  Dostupná: 2.0")
        composeRule.onNodeWithText("Nainštalované").assertExists()
    }

    @Test
    fun installWithoutPermissionShowsHintAndOpensTheSetting() {
        startList(false)
        composeRule.onNodeWithText("Inštalovať").performClick()
        composeRule.onNodeWithText("Povoľte", substring = true).assertExists()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.drarira.appmanager", intent.dataString)
        // Only the app list was requested, so no download started without the permission.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun installDownloadsTheApkAndPostsTheInstallerNotification() {
        // The download path uses the app id 1 and its latest versionCode 2.
        startList(true, "GET /api/apps/1/versions/2/download" to MockResponse().setBody("APK-BYTES"))
        composeRule.onNodeWithText("Inštalovať").performClick()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        composeRule.waitFor { shadowOf(manager).allNotifications.isNotEmpty() }

        val opened = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        // The cached file is named packageId_versionCode.apk, here com.example.fresh_2.apk under
        // the provider's apk path.
        assertEquals("content://com.drarira.appmanager.fileprovider/apk/com.example.fresh_2.apk", opened.dataString)
        assertEquals("application/vnd.android.package-archive", opened.type)
        assertEquals("APK-BYTES", File(context.cacheDir, "apk/com.example.fresh_2.apk").readText())
        // The first recorded request is the app list; the second, the download, must carry the
        // stored token.
        server.takeRequest()
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun failedDownloadShowsTheErrorCardUntilDismissed() {
        // No download route is given, so the dispatcher answers 404 and the error card shows that
        // code.
        startList(true)
        composeRule.onNodeWithText("Inštalovať").performClick()
        composeRule.waitForText("Sťahovanie zlyhalo: HTTP 404")
        composeRule.onNodeWithText("Zavrieť").performClick()
        composeRule.onNodeWithText("Sťahovanie zlyhalo: HTTP 404").assertDoesNotExist()
    }

    @Test
    fun sheetListsTheVersionsAndInstallsThePickedOne() {
        installed("fresh", 2)
        startList(
            true,
            "GET /api/apps/1/versions" to json(
                """[{"versionCode":2,"versionName":"2.0","minSdk":26},
                   {"versionCode":1,"versionName":"1.0","releaseNotes":"Prvá verzia","minSdk":26}]"""
            )
        )
        // Tapping the app name opens the sheet; its versions come from the route above.
        composeRule.onNodeWithText("fresh").performClick()
        composeRule.waitForText("1.0 (1)")
        composeRule.onNodeWithText("Prvá verzia").assertExists()
        // Version 2 is installed, so only version 1 offers a plain install; its download is refused here.
        composeRule.onNodeWithText("Inštalovať").performClick()
        composeRule.waitForText("Sťahovanie zlyhalo: HTTP 404")
        // The sheet has closed after the install attempt.
        composeRule.onNodeWithText("1.0 (1)").assertDoesNotExist()
        // Drains every recorded request, so the check does not depend on request order.
        val paths = List(server.requestCount) { server.takeRequest().path }
        assertTrue("/api/apps/1/versions/1/download" in paths)
    }

    @Test
    fun exitAsksFirstAndConfirmingFinishesTheActivity() {
        startList(false)
        composeRule.onNodeWithContentDescription("Ukončiť").performClick()
        composeRule.onNodeWithText("Zrušiť").performClick()
        composeRule.onNodeWithText("Ukončiť aplikáciu?").assertDoesNotExist()
        assertFalse(activity.isFinishing)
        composeRule.onNodeWithContentDescription("Ukončiť").performClick()
        // Captured before confirming, because the getter goes through the scenario; the finishing
        // activity is then checked directly.
        val shown = activity
        composeRule.onNodeWithText("Ukončiť").performClick()
        assertTrue(shown.isFinishing)
    }
}
