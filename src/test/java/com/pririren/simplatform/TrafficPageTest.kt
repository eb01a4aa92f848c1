package com.pririren.simplatform

import android.app.NotificationManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pririren.simplatform.stubs.FakeNetworkStatsService
import com.pririren.simplatform.stubs.FakeNetworkStatsService.UsageRecord
import com.pririren.simplatform.stubs.StandInServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Traffic page (MainActivity page 2) over the usage stand-in, with one SIM. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wider than 320dp, a dialog holding a text field never gets idle (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class TrafficPageTest {
    @get:Rule
    // Effects resume on the test thread, as on the app's main thread, not on the IO thread that ends a withContext.
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private lateinit var usage: FakeNetworkStatsService
    private lateinit var server: StandInServer
    private val mb = 1_048_576L

    @Before
    fun setUp() {
        usage = TestDevice.readyDevice(consent = false)
        server = TestDevice.startServer()
        val pm = shadowOf(TestDevice.ctx.packageManager)
        pm.setPackagesForUid(10100, "com.example.video")
        pm.setPackagesForUid(10200, "com.example.sync")
        pm.setPackagesForUid(10300, "com.example.maps")
        val t = maxOf(TestDevice.midnight(), System.currentTimeMillis() - 60_000)
        usage.add(
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, t, 100 * mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, false, t, 10 * mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10200, false, false, t, 40 * mb, 10 * mb),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10200, false, true, t, mb, 0),
            UsageRecord(TYPE_MOBILE, "IMSI1", 10300, true, true, t, 14 * mb, 0),
            // Another SIM's and Wi-Fi traffic stay out of this SIM's figures.
            UsageRecord(TYPE_MOBILE, "IMSI2", 10100, false, true, t, 500 * mb, 0),
            UsageRecord(TYPE_WIFI, null, 10100, false, true, t, 300 * mb, 0)
        )
    }

    @After
    fun tearDown() = server.stop()

    private fun launch() = TestDevice.launchMain(compose, 2, 4_000)

    private fun nodes(text: String) = compose.onAllNodesWithText(text)

    /** Advances the clock until [text] is shown [count] times (the usage is read off the main thread). */
    private fun awaitText(text: String, count: Int = 1): SemanticsNodeInteractionCollection {
        TestDevice.advanceUntil(compose) { nodes(text).fetchSemanticsNodes().size == count }
        return nodes(text).assertCountEquals(count)
    }

    @Test
    fun showsTodayAndAppsSplitByStateAndRoamingSideAndFiltersNarrowTheList() {
        launch().use {
            // Today and this month: 161 MB of this SIM at home only; the roaming-only app stays off this tab.
            awaitText("161.0 MB", 2)
            awaitText("Foreground: 100.0 MB · Background: 10.00 MB")
            awaitText("Foreground: 1.00 MB · Background: 50.00 MB")
            awaitText("com.example.maps", 0)
            compose.onNodeWithText("Heavy in background").performClick()
            awaitText("com.example.sync")
            awaitText("com.example.video", 0)
            compose.onNodeWithText("Foreground").performClick()
            awaitText("com.example.video")
            awaitText("com.example.sync", 0)
            compose.onNodeWithText("Roaming").performClick()
            awaitText("com.example.maps")
            awaitText("com.example.video", 0)
        }
    }

    @Test
    fun limitSetOnThePageIsWhatTrafficServiceAlertsOn() {
        launch().use {
            awaitText("161.0 MB", 2)
            compose.onNodeWithText("Set data limit").performClick()
            awaitText("Save")
            compose.onNode(hasSetTextAction()).performTextInput("150")
            compose.onNodeWithText("Save").performClick()
            awaitText("Current limit: 150 MB")
        }
        val key = getSimPrefKey("8999805001", 0, 1, "data_limit_mobile")
        assertEquals("150", TestDevice.prefs.getString(key, null))

        val service = Robolectric.buildService(TrafficService::class.java).create()
        try {
            val nm = shadowOf(TestDevice.ctx.getSystemService(NotificationManager::class.java))
            repeat(100) { if (nm.getNotification(100) == null) Thread.sleep(50) }
            val alert = nm.getNotification(100)
            assertEquals("Mobile limit reached: 150 MB", alert?.extras?.getString("android.title"))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun manualAdjustmentShowsWithUsageSinceItAndLongPressReverts() {
        val key = getSimPrefKey("8999805001", 0, 1, "manual_usage_mobile")
        launch().use {
            awaitText("161.0 MB", 2)[1].performTouchInput { doubleClick() }
            awaitText("Save")
            compose.onNode(hasSetTextAction()).performTextInput("500")
            compose.onNodeWithText("Save").performClick()
            awaitText("500.0 MB")
            awaitText("Manual adjustment")
            assertEquals(500 * mb, TestDevice.prefs.getLong(key, -1))

            // Usage after the baseline is added on the next read (tab switch and back).
            val baseline = TestDevice.prefs.getLong("${key}_baseline", 0)
            usage.add(UsageRecord(TYPE_MOBILE, "IMSI1", 10100, false, true, baseline, 20 * mb, 0))
            compose.onNodeWithText("Wi-Fi").performClick()
            awaitText("Manual adjustment", 0)
            compose.onNodeWithText("Mobile").performClick()
            awaitText("520.0 MB").onFirst().performTouchInput { longClick() }
            awaitText("Manual adjustment", 0)
            awaitText("181.0 MB", 2)
            assertEquals(-1L, TestDevice.prefs.getLong(key, 0))
        }
    }
}
